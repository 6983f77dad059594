/*
 * Tracks loaded and syncing flags alongside the current call preferences and contact list.
 * Questions about auto-answer, whether the contact list is enabled, and the contacts themselves
 * are passed on to those two objects, which both start as fresh instances.
 */
package com.belrito.android.xsilibrary.core;

import java.util.ArrayList;

/**
 * Represents contacts information, including Call Preferences
 * and Contact List
 */
public class ContactsState
{
    private CallPreferences preferences = new CallPreferences();
    private ContactList contactList = new ContactList();
    private boolean loaded;
    private boolean syncing;
    
    public boolean isLoaded()
    {
        return loaded;
    }
    
    public void setLoaded(boolean loaded)
    {
        this.loaded = loaded;
    }
    
    public boolean isAutoAnswerEnabled()
    {
        return preferences.isAutoAnswer();
    }
    
    public void setPreferences(CallPreferences preferences)
    {
        this.preferences = preferences;
    }
    
    public CallPreferences getPreferences()
    {
        return preferences;
    }
    
    public boolean isSyncing()
    {
        return syncing;
    }
    
    public void setSyncing(boolean syncing)
    {
        this.syncing = syncing;
    }
    
    public boolean isContactListEnabled()
    {
        return contactList.isEnabled();
    }
    
    public void setContactList(ContactList contactList)
    {
        // A null argument is ignored and the previous list kept, so this setter never leaves
        // contactList null.
        if (contactList != null)
            this.contactList = contactList;
    }
    
    public boolean hasContacts()
    {
        // Reads the held list's entries; a fresh ContactList starts with an empty list, giving
        // false.
        return !contactList.getEntries().isEmpty();
    }
    
    public ArrayList<DirectoryEntry> getContacts()
    {
        return contactList.getEntries();
    }
}
