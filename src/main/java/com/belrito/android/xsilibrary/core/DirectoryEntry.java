/*
 * Mutable record for one directory contact: a name and number plus favorite, hidden, shared and
 * deleted flags, each with plain accessors. ContactList and ContactsState hold these in an
 * ArrayList. The flags start false and the strings start null. No method here derives one field
 * from another, so any link between the flags is up to the caller.
 */
package com.belrito.android.xsilibrary.core;

/**
 * Represents a directory entry
 */
public class DirectoryEntry
{
    private String name;
    private String number;
    private boolean favorite;
    private boolean hidden;
    private boolean shared;
    private boolean deleted;
    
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
    
    public boolean isFavorite()
    {
        return favorite;
    }
    
    public void setFavorite(boolean favorite)
    {
        this.favorite = favorite;
    }

    public boolean isHidden()
    {
        return hidden;
    }
    
    public void setHidden(boolean hidden)
    {
        this.hidden = hidden;
    }
    
    public boolean isShared()
    {
        return shared;
    }
    
    public void setShared(boolean shared)
    {
        this.shared = shared;
    }
    
    public boolean isDeleted()
    {
        return deleted;
    }
    
    public void setDeleted(boolean deleted)
    {
        this.deleted = deleted;
    }
}
