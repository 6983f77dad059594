package org.belrito.iris.call;

import android.database.ContentObserver;
import android.net.Uri;

import com.belrito.android.log.Logger2;
import com.belrito.android.umslibrary.model.JID;
import com.belrito.android.umslibrary.model.Message;
import com.belrito.android.umslibrary.request.MessageListRequest;
import com.voicemanagercloud.app.android.R;

import org.belrito.iris.app.AppInitializer;
import org.belrito.iris.app.IrisApp;
import org.belrito.iris.datamodel.db.DatabaseManager;
import org.belrito.iris.datamodel.db.MUCInfo;
import org.belrito.iris.datamodel.db.MessageBean;
import org.belrito.iris.http.HttpManager;
import org.belrito.iris.util.AppUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The message history of the messaging gateway (UMS): conversations ("windows") and their messages in the
 * database, unread counts, messages received and sent, reads made offline.
 */
public class MessageHistoryManager {

    private static final String TAG = "MessageHistoryManager";
    private static final int WINDOW_LIMIT = 500;
    private static MessageHistoryManager instance;

    private final List<MessageListRequest.MessageId> offlineReads = new ArrayList<>();

    public static synchronized MessageHistoryManager getInstance() {
        if (instance == null) {
            instance = new MessageHistoryManager();
        }
        return instance;
    }

    public static synchronized void reset() {
        instance = null;
    }

    private DatabaseManager db() {
        return ((IrisApp) AppUtils.getAppContext()).getDatabase();
    }

    /** Observers of the message store (messages, contacts, vCards), by name. */
    public void addObserver(String key, ContentObserver observer) {
        if (db() != null) {
            db().registerNamedObserver(key, observer);
        }
    }

    public void removeObserver(String key) {
        if (db() != null) {
            db().unregisterNamedObserver(key);
        }
    }

    public MessageBean getMessage(String msgId) {
        return db() == null ? null : db().findMessageById(msgId);
    }

    /** The conversation of a new message: the other party's address (the room for a group chat). */
    public void assignWindow(MessageBean message) {
        if (message.getWindowId() == null && message.getMembers() != null) {
            // a group message's window: the thread id the app gives a group of these members (deep links too)
            List<String> others = new ArrayList<>();
            for (JID member : message.getMembers()) {
                if (!member.getJid().equalsIgnoreCase(HttpManager.getInstance().getUsername())) {
                    others.add(member.getJid());
                }
            }
            String type = "groupalias".equalsIgnoreCase(message.getType()) ? "chat" : "groupalert".equalsIgnoreCase(message.getType()) ? "broadcast" : message.getType();
            message.setWindowId(AppInitializer.buildThreadId(type, others));
        }
        if (message.getWindowId() == null) {
            String peer = AppUtils.isOwnMessage(message) ? message.getTo() : message.getFrom();
            message.setWindowId(peer == null ? null : peer.toLowerCase());
        }
    }

    /** The latest message of each conversation. */
    public List<MessageBean> getAllMessages() {
        return db() == null ? Collections.emptyList() : db().getConversationList();
    }

    /** The messages of the conversation the message belongs to (getWindowMessages would add a room's opening placeholder). */
    public ArrayList<MessageBean> getMessages(String msgId) {
        String windowId = windowOf(msgId);
        return windowId == null || db() == null ? new ArrayList<>() : db().getMessagesByWindowLike(windowId);
    }

    public ArrayList<MUCInfo> getRooms(String msgId) {
        String windowId = windowOf(msgId);
        return windowId == null || db() == null ? new ArrayList<>() : db().getMucInfosByRoom(windowId);
    }

    private String windowOf(String msgId) {
        MessageBean message = db() == null ? null : db().findMessageById(msgId);
        return message != null ? message.getWindowId() : msgId;
    }

    public int getUnreadCount() {
        return db() == null ? 0 : db().countUnreadMessages();
    }

    public int getUnreadCount(String windowId) {
        return db() == null ? 0 : db().countUnreadForWindow(windowId);
    }

    public int getCountFor(String windowId) {
        return getUnreadCount(windowId);
    }

    /** Marks the conversation read (state 2: read on this device) and tells the gateway. */
    public void markWindowRead(String windowId, int state) {
        if (db() == null) {
            return;
        }
        ArrayList<MessageBean> messages = db().getWindowMessages(windowId, HttpManager.getInstance().getUsername(),
                WINDOW_LIMIT);
        if (!messages.isEmpty()) {
            // marks the window of the message given
            db().markConversationRead(messages.get(0).getMsgId());
        }
        List<MessageListRequest.MessageId> ids = new ArrayList<>();
        for (MessageBean message : messages) {
            ids.add(new MessageListRequest.MessageId(message.getMsgId()));
        }
        if (!ids.isEmpty() && state == 2) {
            MessageListRequest request = new MessageListRequest();
            request.setFrom(HttpManager.getInstance().getUsername());
            request.setMessages(ids);
            HttpManager.getInstance().markMessagesRead(request);
        }
        ((IrisApp) AppUtils.getAppContext()).updateUnreadBadge(getUnreadCount());
    }

    /** Deletes the conversation's messages; returns how many there were. */
    public int deleteMessages(String windowId) {
        int count = db() == null ? 0 : db().countMessagesForWindow(windowId);
        deleteWindow(windowId);
        return count;
    }

    public boolean deleteWindow(String windowId) {
        return db() != null && db().deleteMessagesAndMucs(windowId);
    }

    /** Stores the messages fetched from the gateway. */
    public void processMessages(List<Message> messages) {
        List<MessageBean> beans = new ArrayList<>();
        for (Message message : messages) {
            MessageBean bean = new MessageBean(message);
            // a message received and not read yet counts as unread (4, what the unread counts look for)
            bean.setMsgStatus(!message.isSender() && !message.isRead() ? 4 : 2);
            beans.add(bean);
        }
        if (db() != null) {
            db().saveMessages(beans, new ArrayList<>());
        }
        sendOfflineReads();
        ((IrisApp) AppUtils.getAppContext()).updateUnreadBadge(getUnreadCount());
    }

    /** Stores a message being sent (shown at once, with the sender's address without the client part). */
    public void sendMessage(Message message, String from) {
        MessageBean bean = new MessageBean(message);
        bean.setFrom(from);
        assignWindow(bean);
        if (db() != null) {
            db().saveMessages(Collections.singletonList(bean), new ArrayList<>());
            db().dispatchChange(false, Uri.parse(AppUtils.getAppContext().getString(R.string.messageupdate)));
        }
    }

    /** Marks the messages read here and keeps the request to send when the network is back. */
    public synchronized void saveOfflineReads(MessageListRequest request) {
        if (request.getMessages() == null) {
            return;
        }
        for (MessageListRequest.MessageId id : request.getMessages()) {
            if (db() != null) {
                db().markMessageRead(id.getMsgId());
            }
            offlineReads.add(id);
        }
    }

    private synchronized void sendOfflineReads() {
        if (offlineReads.isEmpty()) {
            return;
        }
        Logger2.logDebug(TAG, "Sending " + offlineReads.size() + " reads made offline");
        MessageListRequest request = new MessageListRequest();
        request.setFrom(HttpManager.getInstance().getUsername());
        request.setMessages(new ArrayList<>(offlineReads));
        offlineReads.clear();
        HttpManager.getInstance().markMessagesRead(request);
    }
}
