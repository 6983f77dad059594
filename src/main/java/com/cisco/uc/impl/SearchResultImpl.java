/*
 * Read-only view of one search hit. Each getter delegates to a private native method, and native
 * cleanup runs through destructor when the object is finalized.
 */
package com.cisco.uc.impl;

import com.cisco.uc.SearchResult;

public class SearchResultImpl implements SearchResult {
	protected long m_handle;

	/**
	 * Ties the release of native resources to garbage collection. This class offers no explicit
	 * close.
	 */
	protected void finalize() {
		destructor();
	}

	public native void destructor();

	public String getItemId() {
		return getItemIdNative();
	}

	public String getSecondaryId() {
		return getSecondaryIdNative();
	}

	public int getHitType() {
		return getHitTypeNative();
	}

	public String getHitString() {
		return getHitStringNative();
	}

	public String getSecondaryHitString() {
		return getSecondaryHitStringNative();
	}

	private final native String getItemIdNative();

	private final native String getSecondaryIdNative();

	private final native int getHitTypeNative();

	private final native String getHitStringNative();

	private final native String getSecondaryHitStringNative();
}
