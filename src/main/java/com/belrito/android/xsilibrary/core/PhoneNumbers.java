/*
 * Holds a primary and a secondary number plus a label. All three start null, and the label can be
 * set but not read back through this class.
 */
package com.belrito.android.xsilibrary.core;

public class PhoneNumbers
{
    private String primaryNumber;
    private String secondaryNumber;
    private String label;
    
    public String getPrimaryNumber()
    {
        return primaryNumber;
    }

    public void setPrimaryNumber(String primaryNumber)
    {
        this.primaryNumber = primaryNumber;
    }

    public String getSecondaryNumber()
    {
        return secondaryNumber;
    }

    public void setSecondaryNumber(String secondaryNumber)
    {
        this.secondaryNumber = secondaryNumber;
    }

    public void setLabel(String label)
    {
        this.label = label;
    }
}
