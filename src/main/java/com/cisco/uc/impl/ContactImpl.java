/*
 * Wraps a native contact object reached through m_handle and exposes its ID, display name, email
 * and external flag, with each getter forwarding straight to a private native method.
 */
package com.cisco.uc.impl;

import com.cisco.uc.Contact;

public class ContactImpl implements Contact
{
    private final native String getContactIdNative();
    private final native String getDisplayNameNative();
    private final native String getEmailNative();
    private final native boolean getIsExternalNative();
    public native void destructor();

    // The handle member is populated by native code.
    protected long m_handle;

    /**
     * Releases the native contact through destructor when the garbage collector finalizes this
     * wrapper.
     */
    @Override
    protected void finalize()
    {
        destructor();
    }

    @Override
    public String getContactId()
    {
        return getContactIdNative();
    }

    @Override
    public String getDisplayName()
    {
        return getDisplayNameNative();
    }

    @Override
    public String getEmail()
    {
        return getEmailNative();
    }

    @Override
    public boolean getIsExternal()
    {
        return getIsExternalNative();
    }
}
