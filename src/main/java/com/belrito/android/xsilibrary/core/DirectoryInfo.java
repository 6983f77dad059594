/*
 * Describes one directory by name, URL and description, together with its item list and a
 * separately stored count. The count is set on its own and is not derived from the size of
 * entries. entries starts as an empty list, and setEntries swaps in the given reference.
 */
package com.belrito.android.xsilibrary.core;

import java.util.ArrayList;

public class DirectoryInfo
{
    private String name;
    private String url;
    private String description;
    private int count;
    private ArrayList<DirectoryItem> entries = new ArrayList<DirectoryItem>();
    
    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }
    
    public String getUrl()
    {
        return url;
    }
    
    public void setUrl(String url)
    {
        this.url = url;
    }

    public String getDescription()
    {
        return description;
    }
    
    public void setDescription(String description)
    {
        this.description = description;
    }

    public ArrayList<DirectoryItem> getEntries()
    {
        return entries;
    }
    
    public void setEntries(ArrayList<DirectoryItem> entries)
    {
        this.entries = entries;
    }
    
    public void setCount(int count)
    {
        this.count = count;
    }
}
