package com.belrito.voipclient;

/** An uri that is used to create and manage calls. */
class URI implements IUri {

	/** Native handle, managed by the native code. */
	private long m_handle;

	/**
	 * Each instance allocates a native handle here, and only finalize frees it.
	 */
	public URI(String callNumber) {
		nativeInit(callNumber);
	}

	/** Cleanup. */
	@Override
	protected void finalize() throws Throwable {
		// Release the native handle before the superclass finalizer runs.
		nativeRelease();
		super.finalize();
	}

	/** Gets the uri string. */
	public native String getUriString();

	/** Gets the user name. */
	public native String getUserName();

	/** Gets the phone number. */
	public native String getPhoneNumber();

	/** Gets the display name. */
	public native String getDisplayName();

	/** Gets the domain. */
	public native String getDomain();

	/** Gets the password. */
	public native String getPassword();

	/** Gets the prefix. */
	public native String getPrefix();

	/** Initialize the internal handle / engine object. */
	private native void nativeInit(String uriString);

	/** Destroys the internal handle / engine object. */
	private native void nativeRelease();
}
