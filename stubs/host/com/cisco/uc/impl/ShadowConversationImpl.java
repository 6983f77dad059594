package com.cisco.uc.impl;

import com.cisco.uc.Contact;
import com.cisco.uc.ConversationManager;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.internal.DoNotInstrument;

/**
 * Stands for the native conversation of the Webex/Spark engine (libuc_wrapper, not to be had): its live state in
 * SparkEngine (the engine hands out one ConversationImpl per conversation), including its messages, oldest first,
 * and the snapshot of them the app last took (freezeAndDifference).
 */
@DoNotInstrument
@Implements(ConversationImpl.class)
public class ShadowConversationImpl {
    String id, title = "";
    boolean oneToOne, read = true, favorite, muted;
    long lastActivity, lastSeen;
    int notifications = ConversationManager.ConversationNotificationsGlobal;
    final List<ContactImpl> members = new ArrayList<>();
    final List<MessageImpl> messages = new ArrayList<>();
    /** The app's snapshot of the message ids, in order (null: none taken yet). */
    List<String> frozenIds;

    @Implementation protected Contact[] getContactListNative() { return members.toArray(new Contact[0]); }
    @Implementation protected String getConversationIdNative() { return id; }
    @Implementation protected boolean getIsFavoriteNative() { return favorite; }
    @Implementation protected int getIsMessageNotificationsNative() { return notifications; }
    @Implementation protected boolean getIsMutedNative() { return muted; }
    @Implementation protected boolean getIsNotifiableNative() { return !muted; }
    @Implementation protected boolean getIsReadNative() { return read; }
    @Implementation protected long getLastReadableActivityDateNative() { return lastActivity; }
    @Implementation protected Contact[] getModeratorListNative() { return new Contact[0]; }
    @Implementation protected boolean getOneToOneNative() { return oneToOne; }
    @Implementation protected String getTitleNative() { return title; }
}
