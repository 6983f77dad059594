/*
 * Looks up contacts, either by ID or as the self contact, through native methods that return
 * Contact objects directly, with no caching or null handling in Java.
 */
package com.cisco.uc.impl;

import com.cisco.uc.Contact;
import com.cisco.uc.ContactManager;

class ContactManagerImpl implements ContactManager
{
    private native Contact getContactByIDNative(String contact_id);
    private native Contact getSelfContactNative();

    // The handle member is populated by native code.
    private long m_handle;

    @Override
    public Contact getContactById(String contactId)
    {
        return getContactByIDNative(contactId);
    }

    @Override
    public Contact getSelfContact()
    {
        return getSelfContactNative();
    }
}
