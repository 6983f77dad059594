/*
 * Holds a contact list's enabled and locked flags and its entries. getEntries returns the live
 * list, so callers that add or remove entries change this object; setEntries replaces the list
 * reference with the one given.
 */
package com.belrito.android.xsilibrary.core;

import java.util.ArrayList;

public class ContactList
{
    private boolean enabled;
    private boolean locked;
    private ArrayList<DirectoryEntry> entries = new ArrayList<DirectoryEntry>();
    
    public boolean isEnabled()
    {
        return enabled;
    }
    
    public void setEnabled(boolean enabled)
    {
        this.enabled = enabled;
    }
    
    public boolean isLocked()
    {
        return locked;
    }
    
    public void setLocked(boolean locked)
    {
        this.locked = locked;
    }

    public ArrayList<DirectoryEntry> getEntries()
    {
        return entries;
    }

    public void setEntries(ArrayList<DirectoryEntry> entries)
    {
        this.entries = entries;
    }
}
