package com.cisco.uc.impl;

import com.cisco.uc.Attachment;
import com.cisco.uc.Contact;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.internal.DoNotInstrument;

/**
 * Stands for the native message of the Webex/Spark engine (libuc_wrapper, not to be had): a text message (type 1)
 * with its sender. Attachments are not kept.
 */
@DoNotInstrument
@Implements(MessageImpl.class)
public class ShadowMessageImpl {
    String id, conversationId, text;
    long sentTime;
    ContactImpl contact;

    @Implementation protected String getConversationIdNative() { return conversationId; }
    @Implementation protected long getSentTimeNative() { return sentTime; }
    @Implementation protected String getMessageIdNative() { return id; }
    @Implementation protected String getMessageTextNative() { return text; }
    @Implementation protected int getTypeNative() { return 1; }
    @Implementation protected Contact getContactNative() { return contact; }
    @Implementation protected Attachment[] getAttachmentsNative() { return new Attachment[0]; }
}
