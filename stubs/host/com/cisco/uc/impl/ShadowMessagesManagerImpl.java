package com.cisco.uc.impl;

import com.cisco.uc.Message;
import com.cisco.uc.MessagesManager;
import com.cisco.uc.SendFile;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.internal.DoNotInstrument;
import org.robolectric.shadow.api.Shadow;

/**
 * Stands for the native messages manager of the Webex/Spark engine (libuc_wrapper, not to be had): each
 * conversation's messages in SparkEngine, oldest first, read by index or id; a sent text message is added at
 * once and confirmed through SendMessageComplete, and arrivals are told to the MessagesManagerDelegateImpl it is
 * handed, which asks freezeAndDifference for the indexes new since the app's last snapshot. Attachments are not sent.
 * A deleted message leaves its conversation; the delegate is told its messages changed, and freezeAndDifference
 * (freezeAndUpdate is not stood for) finds one gone.
 */
@DoNotInstrument
@Implements(MessagesManagerImpl.class)
public class ShadowMessagesManagerImpl {
    SparkEngine engine;

    @Implementation
    protected void setDelegateNative(@ClassName("com.cisco.uc.impl.MessagesManagerImpl$MessagesManagerDelegateImpl") Object delegate) {
        engine.messagesDelegate = delegate;
    }

    private List<MessageImpl> messages(String conversationId) {
        ShadowConversationImpl c = engine.state(conversationId);
        return c == null ? new ArrayList<MessageImpl>() : c.messages;
    }

    @Implementation
    protected void postMessageToConversation(String conversationId, String text, SendFile[] attachments, final MessagesManager.SendMessageComplete listener) {
        ConversationImpl conversation = engine.conversation(conversationId);
        if (conversation == null) {
            SparkEngine.post(() -> listener.onFailed(MessagesManager.SendMessageComplete.SendMessageFailedUnknownConversation));
            return;
        }
        final String id = engine.addMessage(conversation, engine.self, text).getMessageId();
        engine.messagesEvent("onMessagesArrived", conversationId, id);
        SparkEngine.post(() -> listener.onSuccess(id));
        engine.conversationsChanged(conversationId);
    }

    @Implementation
    protected void deleteMessage(String messageId) {
        for (ConversationImpl conversation : engine.conversations.values()) {
            ShadowConversationImpl c = Shadow.extract(conversation);
            if (c.messages.removeIf(m -> m.getMessageId().equals(messageId))) {
                engine.messagesEvent("onMessagesChanged", c.id, messageId);
                engine.conversationsChanged(c.id);
            }
        }
    }

    @Implementation protected int getMessagesCount(String conversationId) { return messages(conversationId).size(); }

    @Implementation
    protected Message getMessageAtNative1(String conversationId, int index) {
        List<MessageImpl> list = messages(conversationId);
        return index >= 0 && index < list.size() ? list.get(index) : null;
    }

    @Implementation
    protected Message getMessageAtNative2(String conversationId, String messageId) {
        return engine.message(conversationId, messageId);
    }

    @Implementation
    protected Message getRealTimeMessage(String conversationId, String messageId) {
        return engine.message(conversationId, messageId);
    }

    @Implementation
    protected Message getLastMessage(String conversationId) {
        List<MessageImpl> list = messages(conversationId);
        return list.isEmpty() ? null : list.get(list.size() - 1);
    }

    @Implementation
    protected Message[] getMessageRangeNative1(String conversationId, int start, int count) {
        List<MessageImpl> list = messages(conversationId);
        int from = Math.max(0, Math.min(start, list.size()));
        return list.subList(from, Math.min(list.size(), from + Math.max(0, count))).toArray(new Message[0]);
    }

    @Implementation
    protected Message[] getMessageRangeNative2(String conversationId, String messageId, int count) {
        int start = getMessagePosition(conversationId, messageId);
        return start < 0 ? null : getMessageRangeNative1(conversationId, start, count);
    }

    @Implementation
    protected int getMessagePosition(String conversationId, String messageId) {
        List<MessageImpl> list = messages(conversationId);
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).getMessageId().equals(messageId)) {
                return i;
            }
        }
        return -1;
    }

    /** {arrived indexes, null} against the last snapshot, then a new snapshot; null when a message has gone. */
    @Implementation
    protected int[][] freezeAndDifference(String conversationId) {
        ShadowConversationImpl c = engine.state(conversationId);
        if (c == null) {
            return null;
        }
        List<String> ids = new ArrayList<>();
        for (MessageImpl m : c.messages) {
            ids.add(m.getMessageId());
        }
        List<String> before = c.frozenIds;
        c.frozenIds = ids;
        if (before != null && !ids.containsAll(before)) {
            return null;
        }
        List<Integer> arrived = new ArrayList<>();
        for (int i = 0; i < ids.size(); i++) {
            if (before == null || !before.contains(ids.get(i))) {
                arrived.add(i);
            }
        }
        if (arrived.isEmpty()) {
            return new int[2][];
        }
        int[] indexes = new int[arrived.size()];
        for (int i = 0; i < indexes.length; i++) {
            indexes[i] = arrived.get(i);
        }
        return new int[][] {indexes, null};
    }
}
