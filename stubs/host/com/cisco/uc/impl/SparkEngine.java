package com.cisco.uc.impl;

import android.os.Handler;
import android.os.Looper;

import com.cisco.uc.Authenticator;
import com.cisco.uc.Contact;
import com.cisco.uc.PresenceManager;
import com.cisco.uc.SearchHelper;
import com.cisco.uc.SearchResult;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONObject;
import org.robolectric.annotation.internal.DoNotInstrument;
import org.robolectric.shadow.api.Shadow;

/**
 * Stands for the state of the native Webex/Spark engine (libuc_wrapper and its servers, not to be had) behind one
 * SparkClientImpl: sign-in, contacts, conversations, messages, presence and avatars kept in memory. Every change
 * is reported, on the main looper as the engine's own thread would, through the delegate objects the Java side
 * handed to the natives (SparkClientDelegateImpl, ConversationManagerDelegateImpl, MessagesManagerDelegateImpl,
 * ImageManagerDelegateImpl, the presence watchers). Nothing is sent anywhere. A test plays the far end with
 * receiveMessage, setContactPresence and setContactAvatar on {@link #last()}.
 */
@DoNotInstrument
public class SparkEngine {
    /** The sign-in the engine keeps in its database (dbPath), as a fast sign-in restores it: dbPath → email. */
    private static final Map<String, String> storedSessions = new HashMap<>();
    private static SparkEngine last;

    private final String dbPath;
    Authenticator authenticator;
    Object clientDelegate, conversationDelegate, messagesDelegate, imageDelegate;
    boolean loggedIn;
    ContactImpl self;
    final Map<String, ContactImpl> contacts = new LinkedHashMap<>();
    final Map<String, ConversationImpl> conversations = new LinkedHashMap<>();
    final Map<String, byte[]> avatars = new HashMap<>();
    final Map<String, ShadowPresenceImpl> presences = new HashMap<>();
    final Map<String, Object[]> watchers = new LinkedHashMap<>(); // subscription id → {String[] ids, PresenceNotificationImpl}
    int globalNotifications = 0;
    private int nextId = 1;

    SparkEngine(String dbPath) {
        this.dbPath = dbPath;
        last = this;
    }

    /** The engine of the SparkClientImpl made last. */
    public static SparkEngine last() {
        return last;
    }

    String newId(String prefix) {
        return prefix + (nextId++);
    }

    static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    /** Calls back into the Java side: the delegate classes and their methods are package-private or private. */
    static void call(Object target, String name, Object... args) {
        if (target == null) {
            return;
        }
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    try {
                        m.setAccessible(true);
                        m.invoke(target, args);
                    } catch (ReflectiveOperationException e) {
                        throw new IllegalStateException(name, e);
                    }
                    return;
                }
            }
        }
    }

    // ---- sign-in

    public boolean isLoggedIn() {
        return loggedIn;
    }

    /** Fast sign-in restores the session stored for this dbPath by an earlier sign-in that was not logged out. */
    public void tryFastLogin(final Authenticator.Complete handler) {
        post(() -> {
            String email = storedSessions.get(dbPath);
            if (email != null) {
                signedIn(email);
            }
            handler.complete(email != null);
            if (email != null) {
                signedInEvents();
            }
        });
    }

    /** Token or refresh-token sign-in: any non-empty token is taken. */
    public void login(final String token, final String email) {
        post(() -> {
            if (token == null || token.isEmpty() || email == null) {
                call(authenticator, "onSignInFailed", "invalid token");
                return;
            }
            signedIn(email);
            storedSessions.put(dbPath, email);
            call(authenticator, "onSignInSuccess");
            signedInEvents();
        });
    }

    public void verifyUserName(final String email) {
        post(() -> call(authenticator, "onEmailVerificationSuccessful", ""));
    }

    public void logout() {
        loggedIn = false;
        storedSessions.remove(dbPath);
        post(() -> call(clientDelegate, "onSignedOut"));
    }

    private void signedIn(String email) {
        self = contact(email);
        loggedIn = true;
    }

    private void signedInEvents() {
        call(clientDelegate, "onSignedIn");
        call(clientDelegate, "onNetworkStatusChanged", 7);
    }

    void internetAvailabilityChanged(final boolean available) {
        if (loggedIn) {
            post(() -> call(clientDelegate, "onNetworkStatusChanged", available ? 7 : 5));
        }
    }

    // ---- contacts

    /** The contact for an email, made on first use (ids are stable per email). */
    ContactImpl contact(String email) {
        String key = email.toLowerCase();
        for (ContactImpl c : contacts.values()) {
            if (key.equals(c.getEmail().toLowerCase())) {
                return c;
            }
        }
        ContactImpl c = new ContactImpl();
        ShadowContactImpl s = Shadow.extract(c);
        s.id = UUID.nameUUIDFromBytes(key.getBytes()).toString();
        s.email = email;
        s.displayName = email.contains("@") ? email.substring(0, email.indexOf('@')) : email;
        contacts.put(s.id, c);
        return c;
    }

    /** A contact by id, or by email when the caller passes one. */
    ContactImpl contactById(String id) {
        if (id == null) {
            return null;
        }
        ContactImpl c = contacts.get(id);
        return c != null || !id.contains("@") ? c : contact(id);
    }

    // ---- conversations

    ConversationImpl conversation(String id) {
        return id == null ? null : conversations.get(id);
    }

    ShadowConversationImpl state(String conversationId) {
        ConversationImpl c = conversation(conversationId);
        return c == null ? null : (ShadowConversationImpl) Shadow.extract(c);
    }

    ConversationImpl oneToOne(ContactImpl other) {
        for (ConversationImpl c : conversations.values()) {
            ShadowConversationImpl s = Shadow.extract(c);
            if (s.oneToOne && s.members.contains(other)) {
                return c;
            }
        }
        return null;
    }

    ConversationImpl newConversation(String title, boolean oneToOne, List<ContactImpl> others) {
        ConversationImpl c = new ConversationImpl();
        ShadowConversationImpl s = Shadow.extract(c);
        s.id = UUID.randomUUID().toString();
        s.title = title == null ? "" : title;
        s.oneToOne = oneToOne;
        s.members.add(self);
        for (ContactImpl o : others) {
            if (o != null && !s.members.contains(o)) {
                s.members.add(o);
            }
        }
        s.lastActivity = System.currentTimeMillis();
        conversations.put(s.id, c);
        final String[] ids = {s.id};
        post(() -> call(conversationDelegate, "onConversationsReceived", (Object) ids));
        return c;
    }

    void conversationsChanged(final String... ids) {
        post(() -> call(conversationDelegate, "onConversationsChanged", (Object) ids));
    }

    // ---- messages

    MessageImpl addMessage(ConversationImpl conversation, ContactImpl from, String text) {
        ShadowConversationImpl c = Shadow.extract(conversation);
        MessageImpl m = new MessageImpl();
        ShadowMessageImpl s = Shadow.extract(m);
        s.id = UUID.randomUUID().toString();
        s.conversationId = c.id;
        s.sentTime = System.currentTimeMillis();
        s.text = text;
        s.contact = from;
        c.messages.add(m);
        c.lastActivity = s.sentTime;
        return m;
    }

    MessageImpl message(String conversationId, String messageId) {
        ShadowConversationImpl c = state(conversationId);
        if (c != null) {
            for (MessageImpl m : c.messages) {
                if (m.getMessageId().equals(messageId)) {
                    return m;
                }
            }
        }
        return null;
    }

    /** Tells the messages delegate (and so the app) that a conversation's messages arrived or changed. */
    void messagesEvent(final String event, final String conversationId, final String... messageIds) {
        post(() -> call(messagesDelegate, event, conversationId, messageIds));
    }

    /** The avatar the engine's avatar service holds for the signed-in user (as uploaded), or null. */
    public byte[] ownAvatar() {
        return self == null ? null : avatars.get(self.getContactId());
    }

    /** A contact (by email) sets his avatar (an encoded picture) at the avatar service, as his own client does. */
    public void setContactAvatar(String email, byte[] picture) {
        final String id = contact(email).getContactId();
        avatars.put(id, picture);
        post(() -> call(imageDelegate, "onAvatarChanged", id));
    }

    /**
     * A message from {@code fromEmail} reaches the signed-in user, in their one-to-one conversation (made if
     * missing). Returns the message id.
     */
    public String receiveMessage(String fromEmail, String text) {
        ContactImpl from = contact(fromEmail);
        ConversationImpl conversation = oneToOne(from);
        if (conversation == null) {
            conversation = newConversation("", true, java.util.Collections.singletonList(from));
        }
        return receive(conversation, from, text);
    }

    /** Like receiveMessage, the message carrying a file of that name and size. Returns the message id. */
    public String receiveFile(String fromEmail, String text, String fileName, long size) {
        String id = receiveMessage(fromEmail, text);
        ShadowMessageImpl m = Shadow.extract(message(oneToOne(contact(fromEmail)).getConversationId(), id));
        m.attachments = new com.cisco.uc.Attachment[] {new ShadowMessageImpl.File(newId("file"), fileName, size)};
        return id;
    }

    /**
     * A message from {@code fromEmail} reaches the signed-in user in the group space of that title, which the
     * sender makes (with the signed-in user and the others) if it has none yet. Returns the message id.
     */
    public String receiveSpaceMessage(String title, String fromEmail, String text, String... otherEmails) {
        ContactImpl from = contact(fromEmail);
        for (ConversationImpl c : conversations.values()) {
            ShadowConversationImpl s = Shadow.extract(c);
            if (!s.oneToOne && s.title.equals(title)) {
                return receive(c, from, text);
            }
        }
        List<ContactImpl> members = new ArrayList<>();
        members.add(from);
        for (String email : otherEmails) {
            members.add(contact(email));
        }
        return receive(newConversation(title, false, members), from, text);
    }

    private String receive(ConversationImpl conversation, ContactImpl from, final String text) {
        final MessageImpl m = addMessage(conversation, from, text);
        final ShadowConversationImpl c = Shadow.extract(conversation);
        c.read = false;
        messagesEvent("onMessagesArrived", c.id, m.getMessageId());
        conversationsChanged(c.id);
        final String name = from.getDisplayName(), senderId = from.getContactId();
        post(() -> call(clientDelegate, "onReceivedMessage", text, name, c.id, senderId, "full"));
        return m.getMessageId();
    }

    /** A push of a comment activity (objectType "comment"): the message it carries is received once. */
    void processPushNotification(String json) {
        try {
            JSONObject activity = new JSONObject(json).getJSONObject("data").getJSONObject("activity");
            String text = activity.getJSONObject("object").optString("displayName");
            ContactImpl from = contact(activity.getJSONObject("actor").getString("emailAddress"));
            JSONObject target = activity.optJSONObject("target");
            ConversationImpl conversation = conversation(target == null ? null : target.optString("id"));
            if (conversation == null) {
                conversation = oneToOne(from);
            }
            if (conversation == null) {
                conversation = newConversation("", true, java.util.Collections.singletonList(from));
            }
            receive(conversation, from, text);
        } catch (Exception e) {
            // not a message this engine can read: ignored, as the engine drops unknown pushes
        }
    }

    // ---- presence

    /** The presence of a contact (by email) changes, as the presence service would tell. */
    public void setContactPresence(String email, int state) {
        updatePresence(contact(email).getContactId(), state, 0);
    }

    ShadowPresenceImpl presence(String contactId) {
        ShadowPresenceImpl p = presences.get(contactId);
        if (p != null && p.expires > 0 && p.expires < System.currentTimeMillis()) {
            p.state = PresenceManager.PresenceStateActive;
            p.expires = 0;
        }
        return p;
    }

    void updatePresence(String contactId, int state, long expires) {
        ShadowPresenceImpl p = presences.get(contactId);
        if (p == null) {
            p = Shadow.extract(new PresenceImpl());
            p.contactId = contactId;
            presences.put(contactId, p);
        }
        long now = System.currentTimeMillis();
        p.state = state;
        p.category = state == PresenceManager.PresenceStateActive ? PresenceManager.PresenceCategoryActive
                : state == PresenceManager.PresenceStateInactive ? PresenceManager.PresenceCategoryAway : PresenceManager.PresenceCategoryBusy;
        p.stateSet = now;
        p.lastActive = now;
        p.expires = expires;
        for (Object[] w : watchers.values()) {
            for (String id : (String[]) w[0]) {
                if (contactId.equals(id) || id.equalsIgnoreCase(emailOf(contactId))) {
                    notifyWatcher(w[1], p);
                }
            }
        }
    }

    private String emailOf(String contactId) {
        ContactImpl c = contacts.get(contactId);
        return c == null ? null : c.getEmail();
    }

    void notifyWatcher(final Object notification, final ShadowPresenceImpl p) {
        post(() -> call(notification, "onPresenceUpdated", p.presence));
    }

    // ---- search

    /** Runs a search and hands its results, in one final chunk, to {@code done} unless cancelled first. */
    public void searchLater(final String searchId, final int type, final String pattern, final int max,
                            final SearchHelper.SearchComplete done, final Set<String> cancelled) {
        post(() -> {
            if (!cancelled.contains(searchId)) {
                done.searchCallback(searchId, search(type, pattern, max), true, false);
            }
        });
    }

    /** type 1 (conversations: title or participant), 2 (message text); a hit contains the pattern, any case. */
    SearchResult[] search(int type, String pattern, int max) {
        String q = pattern == null ? "" : pattern.toLowerCase();
        List<SearchResult> hits = new ArrayList<>();
        for (ConversationImpl c : conversations.values()) {
            ShadowConversationImpl s = Shadow.extract(c);
            if (type == SearchHelper.CONVERSATIONS) {
                boolean hit = s.title.toLowerCase().contains(q);
                for (Contact m : s.members) {
                    hit |= m != self && (m.getDisplayName().toLowerCase().contains(q) || m.getEmail().toLowerCase().contains(q));
                }
                if (hit) {
                    String lastId = s.messages.isEmpty() ? null : s.messages.get(s.messages.size() - 1).getMessageId();
                    hits.add(ShadowSearchResultImpl.result(s.id, lastId, type, s.title));
                }
            } else if (type == SearchHelper.MESSAGES) {
                for (MessageImpl m : s.messages) {
                    String text = m.getMessageText();
                    if (text != null && text.toLowerCase().contains(q)) {
                        hits.add(ShadowSearchResultImpl.result(m.getMessageId(), s.id, type, text));
                    }
                }
            }
        }
        return hits.subList(0, Math.min(max, hits.size())).toArray(new SearchResult[0]);
    }
}
