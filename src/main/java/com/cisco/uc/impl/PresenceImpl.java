package com.cisco.uc.impl;

import com.cisco.uc.Presence;

import java.util.Date;

/**
 * The Presence class holds presence information of a contact
 */
public class PresenceImpl implements Presence
{
	// the handle to the object maintained by the core layer
	protected long m_handle;
	/**
	 * Called by the garbage collector; passes the core object held in m_handle to the native
	 * destructor.
	 */
	protected void finalize()
	{
		destructor();
	}
	
	/**
	 * Get contact id
	 * @return presential contact id
	 */
	@Override
	public String getContactId()
	{
		return getContactIdNative();
	}
	/**
	 * Get presential contact presence state
	 * @return presence state
	 */
	@Override
	public int getPresenceState()
	{
		return getPresenceStateNative();
	}
	/**
	 * Get presential contact presence category
	 * @return presence category
	 */
	@Override
	public int getPresenceCategory()
	{
		return getPresenceCategoryNative();
	}
	/**
	 * Get last online date and time
	 * @return date and time
	 */
	@Override
	public Date getLastActiveTime()
	{
		// Native times are read as milliseconds since the epoch by Date(long). The same applies to
		// the state-set and expiry times below.
		return new Date(getLastActiveTimeNative());
	}
	/**
	 * Get time this presence state was set
	 * @return date and time
	 */
	@Override
	public Date getStateSetTime()
	{
		return new Date(getStateSetTimeNative());
	}
	/**
	 * Get expiry date and time for current state
	 * @return date and time
	 */
	@Override
	public Date getExpiresTime()
	{
		return new Date(getExpiresTimeNative());
	}
	
	private final native String getContactIdNative();
	private final native int getPresenceStateNative();
	private final native int getPresenceCategoryNative();
	private final native long getLastActiveTimeNative();
	private final native long getStateSetTimeNative();
	private final native long getExpiresTimeNative();

	public native void destructor();
}
