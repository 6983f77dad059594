/*
 * Holds one directory item's name, number and label. Name and number have getters, while label can
 * only be set. DirectoryInfo keeps these in its entries list.
 */
package com.belrito.android.xsilibrary.core;

public class DirectoryItem
{
    private String name;
    private String number;
    private String label;
    
    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getNumber()
    {
        return number;
    }

    public void setNumber(String number)
    {
        this.number = number;
    }

    public void setLabel(String label)
    {
        this.label = label;
    }
}
