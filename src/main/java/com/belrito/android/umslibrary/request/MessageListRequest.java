/*
 * Serializes as a "readMessages" array of msgid objects plus a "from" string; for example, one
 * MessageId built from "m1" with from set to "x" gives
 * {"readMessages":[{"msgid":"m1"}],"from":"x"}.
 */
package com.belrito.android.umslibrary.request;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class MessageListRequest {

    @SerializedName("readMessages")
    private List<MessageId> messages;
    @SerializedName("from")
    private String from;

    public List<MessageId> getMessages() {
        return messages;
    }

    public void setMessages(final List<MessageId> messages) {
        this.messages = messages;
    }

    public void setFrom(final String from) {
        this.from = from;
    }

    public String getFrom() {
        return from;
    }

    /**
     * Wraps one id so each list element becomes a one-key object rather than a bare string.
     */
    public static class MessageId {

        @SerializedName("msgid")
        private String msgId;

        public MessageId(final String msgId) {
            this.msgId = msgId;
        }

        public String getMsgId() {
            return msgId;
        }

        public void setMsgId(final String msgId) {
            this.msgId = msgId;
        }
    }
}
