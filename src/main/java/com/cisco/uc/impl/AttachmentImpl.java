/*
 * Wraps a native attachment object reached through m_handle and exposes its ID, type, display
 * name, file size, preview page count and file URL. Each getter forwards straight to a matching
 * private native method, with no caching or conversion in Java.
 */
package com.cisco.uc.impl;

import com.cisco.uc.Attachment;

public class AttachmentImpl implements Attachment
{
    private final native String getAttachmentIdNative();
    private final native String getDisplayNameNative();
    private final native long getFileSizeNative();
    private final native String getFileUrlNative();
    private final native int getPreviewPagesNative();
    private final native int getTypeNative();
    public native void destructor();

    // The handle member is populated by native code.
    protected long m_handle;

    /**
     * Frees the native attachment through destructor when the garbage collector finalizes this
     * wrapper. destructor is public, so it can also be called earlier.
     */
    @Override
    protected void finalize()
    {
        destructor();
    }

    @Override
    public String getAttachmentId()
    {
        return getAttachmentIdNative();
    }

    @Override
    public int getType()
    {
        return getTypeNative();
    }

    @Override
    public String getDisplayName()
    {
        return getDisplayNameNative();
    }

    @Override
    public long getFileSize()
    {
        return getFileSizeNative();
    }

    @Override
    public int getPreviewPages()
    {
        return getPreviewPagesNative();
    }

    @Override
    public String getFileUrl()
    {
        return getFileUrlNative();
    }
}
