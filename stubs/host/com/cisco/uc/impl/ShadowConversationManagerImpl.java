package com.cisco.uc.impl;

import com.cisco.uc.Conversation;
import com.cisco.uc.ConversationManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.internal.DoNotInstrument;
import org.robolectric.shadow.api.Shadow;

/**
 * Stands for the native conversation manager of the Webex/Spark engine (libuc_wrapper, not to be had): lists,
 * finds or makes conversations in SparkEngine, marks them read, renames (the rename also an event among the
 * space's messages), favours, adds/removes participants and leaves them; results come back on the main looper
 * through the ConversationCreate/Generic callbacks and the ConversationManagerDelegateImpl it is handed.
 */
@DoNotInstrument
@Implements(ConversationManagerImpl.class)
public class ShadowConversationManagerImpl {
    SparkEngine engine;

    @Implementation
    protected void setDelegateNative(@ClassName("com.cisco.uc.impl.ConversationManagerImpl$ConversationManagerDelegateImpl") Object delegate) {
        engine.conversationDelegate = delegate;
    }

    @Implementation
    protected Conversation[] getListNative() {
        return engine.conversations.values().toArray(new Conversation[0]);
    }

    @Implementation
    protected Conversation getConversationByID(String conversationId) {
        return engine.conversation(conversationId);
    }

    @Implementation
    protected void getConversationByEmailNative(String email, boolean createIfMissing, ConversationManagerImpl.ConversationCreate callback) {
        oneToOne(email == null ? null : engine.contact(email), createIfMissing, callback);
    }

    @Implementation
    protected void getConversationByContactNative(String contactId, boolean createIfMissing, ConversationManagerImpl.ConversationCreate callback) {
        oneToOne(engine.contactById(contactId), createIfMissing, callback);
    }

    private void oneToOne(ContactImpl other, boolean create, ConversationManagerImpl.ConversationCreate callback) {
        ConversationImpl c = other == null ? null : engine.oneToOne(other);
        if (c == null && other != null && create) {
            c = engine.newConversation("", true, Collections.singletonList(other));
        }
        created(c, callback);
    }

    @Implementation
    protected void getGroupConversation(String title, String[] participants, boolean createIfMissing, ConversationManagerImpl.ConversationCreate callback) {
        List<ContactImpl> others = new ArrayList<>();
        for (String p : participants) {
            others.add(engine.contactById(p));
        }
        created(createIfMissing ? engine.newConversation(title, false, others) : null, callback);
    }

    private void created(ConversationImpl c, final ConversationManagerImpl.ConversationCreate callback) {
        final String id = c == null ? null : c.getConversationId();
        SparkEngine.post(() -> {
            if (id != null) {
                callback.onSuccess(id);
            } else {
                callback.onError(ConversationManager.ConversationCreate.ConversationCreateErrorFailed);
            }
        });
    }

    @Implementation
    protected boolean markConversationAsRead(String conversationId) {
        ShadowConversationImpl c = engine.state(conversationId);
        if (c == null) {
            return false;
        }
        c.read = true;
        c.lastSeen = System.currentTimeMillis();
        engine.conversationsChanged(conversationId);
        return true;
    }

    @Implementation
    protected long getConversationLastSeenNative(String conversationId) {
        ShadowConversationImpl c = engine.state(conversationId);
        return c == null ? 0 : c.lastSeen;
    }

    @Implementation
    protected void toggleConversationFavorite(String conversationId, boolean enable) {
        change(conversationId, c -> c.favorite = enable);
    }

    @Implementation
    protected void renameConversation(String conversationId, String title) {
        change(conversationId, c -> c.title = title);
        ConversationImpl conversation = engine.conversation(conversationId);
        if (conversation != null) {
            // the space's new title is an event in it, from the one who renamed it
            MessageImpl event = engine.addMessage(conversation, engine.self, title);
            ((ShadowMessageImpl) Shadow.extract(event)).type = 4;
            engine.messagesEvent("onMessagesArrived", conversationId, event.getMessageId());
        }
    }

    private void change(String conversationId, Consumer<ShadowConversationImpl> change) {
        ShadowConversationImpl c = engine.state(conversationId);
        if (c != null) {
            change.accept(c);
            engine.conversationsChanged(conversationId);
        }
    }

    @Implementation
    protected void addParticipant(String conversationId, String contactId, final ConversationManager.GenericCallbackWithError done) {
        ShadowConversationImpl c = engine.state(conversationId);
        ContactImpl contact = engine.contactById(contactId);
        final boolean ok = c != null && contact != null && !c.oneToOne;
        if (ok && !c.members.contains(contact)) {
            c.members.add(contact);
            engine.conversationsChanged(conversationId);
        }
        SparkEngine.post(() -> done.onCompleted(ok, ok ? 0 : ConversationManager.GenericCallbackWithError.AddParticipantFailed, null));
    }

    @Implementation
    protected void removeParticipant(String conversationId, String contactId, final ConversationManager.GenericCallback done) {
        ShadowConversationImpl c = engine.state(conversationId);
        final boolean ok = c != null && !c.oneToOne && c.members.remove(engine.contactById(contactId));
        if (ok) {
            engine.conversationsChanged(conversationId);
        }
        SparkEngine.post(() -> done.onCompleted(ok));
    }

    @Implementation
    protected void leaveConversation(final String conversationId, final ConversationManager.GenericCallbackWithError done) {
        final boolean ok = engine.conversations.remove(conversationId) != null;
        SparkEngine.post(() -> {
            if (ok) {
                SparkEngine.call(engine.conversationDelegate, "onConversationsRemoved", new String[] {conversationId}, true);
            }
            done.onCompleted(ok, 0, conversationId);
        });
    }

    @Implementation
    protected int getConversationNotificationsSettings(String conversationId) {
        ShadowConversationImpl c = engine.state(conversationId);
        return c == null ? ConversationManager.ConversationNotificationsGlobal : c.notifications;
    }

    @Implementation
    protected void setConversationNotificationsSettings(String conversationId, int notificationsType) {
        ShadowConversationImpl c = engine.state(conversationId);
        if (c != null) {
            c.notifications = notificationsType;
        }
    }

    @Implementation protected int getGlobalNotificationsSettings() { return engine.globalNotifications; }
    @Implementation protected void setGlobalNotificationsSettings(int notifications) { engine.globalNotifications = notifications; }
}
