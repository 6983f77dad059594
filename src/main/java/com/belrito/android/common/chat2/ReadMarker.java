/*
 * Tracks the latest message of a conversation and the id of the last message marked read, and
 * decides whether the latest message counts as new. While active is set, incoming messages carry
 * the read mark forward and hasNewMessage returns false.
 */
package com.belrito.android.common.chat2;

import android.content.Context;

import com.cisco.uc.Conversation;
import com.cisco.uc.Message;

/**
 * Helpful class to build read marker functionality.
 */
public class ReadMarker {


    private Conversation conversation;
    private Message message;
    // Read state:
    private String lastReadMessageId = null;
    private boolean active;

    public Conversation getConversation() {
        return conversation;
    }

    public void setConversation(Conversation conv) {
        this.conversation = conv;
    }

    public Message getMessage() {
        return message;
    }

    public void setMessage(Message msg) {
        message = msg;
    }

    /**
     * The read mark moves to the new message only if the previous latest message was the read one
     * and the marker is active. The new message becomes the latest in every case, null included.
     */
    void onMessageReceived(Message message) {
        // While actively reading, move the read marker from the
        // previous message on to the newly received one
        Message existingMessage = getMessage();
        if (existingMessage != null && message != null) {
            if (existingMessage.getMessageId().equals(lastReadMessageId
            )) {
                if (active) {
                    lastReadMessageId = message.getMessageId();
                }
            }
        }

        setMessage(message);
    }

    public void setActive(boolean enable) {
        active = enable;
    }

    /**
     * Needs a message to have been set first.
     */
    public void markRead() {
        lastReadMessageId = message.getMessageId();
    }

    public boolean isUnread() {
        return !active;
    }

    /**
     * A message counts as new when the marker is inactive, the latest message differs from the
     * last read one, and it was sent after the time NotificationStore holds for this context.
     */
    public boolean hasNewMessage(Context context) {
        if (isUnread()) {

            final Message existingMessage = getMessage();
            if (existingMessage != null &&
                    !existingMessage.getMessageId().equals(lastReadMessageId)) {
                return existingMessage.getSentTime().getTime() > NotificationStore.getMessageTime(context);
            }
        }

        return false;
    }
}
