/*
 * Plain holder for an attachment's name, MIME type and raw bytes. The setters store values as
 * given, and getData returns the same array reference that setData stored, so any changes to it
 * are shared.
 */
package com.belrito.android.xsilibrary.core;

/**
 * Holds an attachment's name, MIME type and data
 */
public class Attachment2
{
    private String name;
    private String mimeType;
    private byte[] data;

    public void setName(String name)
    {
        this.name = name;
    }
    
    public String getMimeType()
    {
        return mimeType;
    }

    public void setMimeType(String mimeType)
    {
        this.mimeType = mimeType;
    }

    public byte[] getData()
    {
        return data;
    }

    public void setData(byte[] data)
    {
        this.data = data;
    }
}
