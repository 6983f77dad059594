package com.cisco.uc.impl;

import com.cisco.uc.Attachment;
import com.cisco.uc.Contact;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.internal.DoNotInstrument;

/**
 * Stands for the native message of the Webex/Spark engine (libuc_wrapper, not to be had): a text message (type 1)
 * or a space event (type 4: the space renamed, its text the new title) with its sender and the files attached to
 * it (name and size).
 */
@DoNotInstrument
@Implements(MessageImpl.class)
public class ShadowMessageImpl {
    String id, conversationId, text;
    long sentTime;
    int type = 1;
    ContactImpl contact;
    Attachment[] attachments = new Attachment[0];

    @Implementation protected String getConversationIdNative() { return conversationId; }
    @Implementation protected long getSentTimeNative() { return sentTime; }
    @Implementation protected String getMessageIdNative() { return id; }
    @Implementation protected String getMessageTextNative() { return text; }
    @Implementation protected int getTypeNative() { return type; }
    @Implementation protected Contact getContactNative() { return contact; }
    @Implementation protected Attachment[] getAttachmentsNative() { return attachments; }

    /** A file attached to a message, as the engine lists it (type 0: a plain file, none of the typed kinds). */
    static class File implements Attachment {
        final String id, name;
        final long size;

        File(String id, String name, long size) {
            this.id = id;
            this.name = name;
            this.size = size;
        }

        @Override public String getAttachmentId() { return id; }
        @Override public int getType() { return 0; }
        @Override public long getFileSize() { return size; }
        @Override public String getDisplayName() { return name; }
        @Override public String getFileUrl() { return null; }
        @Override public int getPreviewPages() { return 0; }
    }
}
