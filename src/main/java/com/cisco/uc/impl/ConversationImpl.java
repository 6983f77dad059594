/*
 * Wraps a native conversation object reached through m_handle and exposes its identity, title,
 * flags, participants, moderators, notification settings and last readable activity time. Most
 * getters forward directly to a private native method. The two list getters copy a native Contact
 * array into an ArrayList, and the activity getter turns a native long into a Date. The native
 * object is released through destructor when the wrapper is finalized.
 */
package com.cisco.uc.impl;

import com.cisco.uc.Contact;
import com.cisco.uc.Conversation;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ConversationImpl implements Conversation
{
    private final native Contact[] getContactListNative();
    private final native String getConversationIdNative();
    private final native boolean getIsAnnouncementNative();
    private final native boolean getIsEncryptedNative();
    private final native boolean getIsEphemeralNative();
    private final native boolean getIsFavoriteNative();
    private final native int getIsMentionNotificationsNative();
    private final native int getIsMessageNotificationsNative();
    private final native boolean getIsModeratedNative();
    private final native boolean getIsMutedNative();
    private final native boolean getIsNotifiableNative();
    private final native boolean getIsReadNative();
    private final native long getLastReadableActivityDateNative();
    private final native Contact[] getModeratorListNative();
    private final native boolean getOneToOneNative();
    private final native String getTitleNative();
    public native void destructor();

    // The handle member is populated by native code.
    protected long m_handle;

    /**
     * Frees the native conversation when the garbage collector finalizes this wrapper. destructor
     * is public and can also be called directly.
     */
    @Override
    protected void finalize()
    {
        destructor();
    }

    @Override
    public String getConversationId()
    {
        return getConversationIdNative();
    }

    @Override
    public String getTitle()
    {
        return getTitleNative();
    }

    @Override
    public boolean getOneToOne()
    {
        return getOneToOneNative();
    }

    @Override
    public boolean getIsRead()
    {
        return getIsReadNative();
    }

    @Override
    public boolean getIsEncrypted()
    {
        return getIsEncryptedNative();
    }

    @Override
    public boolean getIsMuted()
    {
        return getIsMutedNative();
    }

    @Override
    public boolean getIsFavorite()
    {
        return getIsFavoriteNative();
    }

    @Override
    public boolean getIsModerated()
    {
        return getIsModeratedNative();
    }

    /**
     * Returns null rather than an empty list when the native side gives no array. Otherwise it
     * builds a new ArrayList of the same length that holds the contacts in array order, so changes
     * to the list do not alter the array.
     */
    @Override
    public List<Contact> getContactList()
    {
        List<Contact> contactList = null;
        Contact[] array = getContactListNative();
        if(array != null)
        {
            int arrayLen = array.length;
            contactList = new ArrayList<>(arrayLen);
            for(int i = 0; i < arrayLen; i++)
                contactList.add(i, array[i]);
        }
        return contactList;
    }

    @Override
    public List<Contact> getModeratorList()
    {
        // Uses the same conversion as getContactList: null when there is no native array,
        // otherwise an ArrayList copy in the original order.
        List<Contact> moderatorList = null;
        Contact arr[] = getModeratorListNative();
        if(arr != null)
        {
            int arrLen = arr.length;
            moderatorList = new ArrayList<>(arrLen);
            for(int i = 0; i < arrLen; i++)
                moderatorList.add(i, arr[i]);
        }
        return moderatorList;
    }

    @Override
    public boolean getIsNotifiable()
    {
        return getIsNotifiableNative();
    }

    /**
     * Returns the raw int setting from native code rather than a boolean, and passes its values
     * through unchanged.
     */
    @Override
    public int getIsMentionNotifications()
    {
        return getIsMentionNotificationsNative();
    }

    @Override
    public int getIsMessageNotifications()
    {
        return getIsMessageNotificationsNative();
    }

    @Override
    public boolean getIsEphemeral()
    {
        return getIsEphemeralNative();
    }

    @Override
    public Date getLastReadableActivityDate()
    {
        // The native long goes to the Date(long) constructor, so it is read as milliseconds since
        // the epoch. A value of 0 yields the epoch itself, not null.
        return new Date(getLastReadableActivityDateNative());
    }

    @Override
    public boolean getIsAnnouncement()
    {
        return getIsAnnouncementNative();
    }

}
