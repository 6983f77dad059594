/*
 * A single shared object that sits in front of a SparkClientWrapper session and connects it to the
 * app's AvatarCache delegate and UI. initialize must run first, because nearly every method reads
 * sparkSession or delegate. signIn starts a fast sign-in, falls back to a refresh-token sign-in,
 * and ends in onShow or onHide. On success, this object registers itself as the session's message,
 * conversation and image delegate and loads the conversation list. Session callbacks then keep the
 * conversations map of ReadMarker entries current and call notifyChanged or notifyIfCurrent to
 * refresh the delegate and the single Controllable listener. Push messages that arrive while
 * disconnected are queued and replayed in onSignedIn; downloads are tracked in a PageState map;
 * searches run on a delayed SearchThread.
 */
package com.belrito.android.common.chat2;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.belrito.android.common.AppResources;
import com.belrito.android.common.branding.ColorScheme;
import com.belrito.android.common.chat.ChatFragment;
import com.belrito.android.common.chat.NotificationFragment;
import com.belrito.android.common.chat.SpaceNameDialog;
import com.belrito.android.common.giphy.GiphyClient;
import com.belrito.android.common.giphy.GiphyRepository;
import com.belrito.android.common.spark.SparkClientWrapper;
import com.belrito.android.log.Logger2;
import com.cisco.uc.Contact;
import com.cisco.uc.Conversation;
import com.cisco.uc.ConversationManager;
import com.cisco.uc.Image;
import com.cisco.uc.ImageManager;
import com.cisco.uc.Message;
import com.cisco.uc.MessagesManager;
import com.cisco.uc.Presence;
import com.cisco.uc.PresenceManager;
import com.cisco.uc.SearchHelper;
import com.cisco.uc.SearchResult;
import com.cisco.uc.SendFile;
import com.cisco.uc.SparkClient;
import com.cisco.uc.impl.SparkClientContext;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * The session calls back into the implemented interfaces only after signIn registers this object
 * and onShow sets the message, conversation and image delegates.
 */
public class ChatManager implements VisibilityListener, ConversationManager.ConversationManagerDelegate,  ImageManager.ImageManagerDelegate, MessagesManager.MessagesManagerDelegate, SparkClient.SparkClientDelegate {
    /**
     * The one open conversation view, if any. notifyChanged calls its stop on every change, and
     * notifyIfCurrent calls start only when its getName equals the changed conversation id.
     * onSignedOut and a failed onHide set it to null.
     */
    private Controllable conversationListener;
    /**
     * Created eagerly when the class loads, so its fields stay null until initialize is called.
     */
    private static final ChatManager instance = new ChatManager();
    private String userId;
    private AvatarCache delegate;
    private SparkClientWrapper sparkSession;
    private VisibilityListener signInListener;
    /**
     * Tracked conversations, keyed by conversation id. Compound read-then-put steps in this class
     * lock on this map itself, and new code that updates it should do the same.
     */
    private final HashMap<String, ReadMarker> conversations = new HashMap<>();
    // Downloads are keyed by conversation id, message id and attachment index.
    private final HashMap<String, PageState> downloads = new HashMap<>();
    /**
     * Set by initialize to the package name plus a Downloads folder, for example "app" gives
     * "app/Downloads" where the separator is "/".
     */
    private String downloadDirectory = null;
    private SearchThread searchThread;
    /**
     * Push payloads received while disconnected. A concurrent queue is used because
     * sendOrQueueMessage may add while onSignedIn drains it. Each map carries its remote id under
     * the key REMOTE_MESSAGE_ID_LOCAL.
     */
    private Queue<HashMap<String, String>> pendingMessages = new ConcurrentLinkedQueue<>();
    /**
     * Holds 5 until onSignedIn sets it to 7. onNetworkStatusChanged accepts only these two values,
     * and signIn resets it to 5.
     */
    private int networkStatus = 5;
    /**
     * Overwritten by every signIn call, including calls that return early. release reads it to
     * decide whether to unsubscribe.
     */
    private boolean presenceEnabled = true;
    private ColorScheme dataStore;
    /**
     * Listeners are notified in the order they were added. add does not check for duplicates, and
     * remove drops only the first match.
     */
    private ArrayList<PresenceManager.PresenceNotification> presenceNotifications = new ArrayList<>();
    private GiphyClient giphyClient = null;
    private GiphyRepository giphyController = null;
    /**
     * Passes each presence change on to every registered PresenceNotification. onSignedIn
     * subscribes it with the current user's contact id, and release unsubscribes it. onRefresh
     * does nothing.
     */
    private PresenceTracker presenceListener = new PresenceTracker() {
        @Override
        public void onPresenceChanged(Presence presence) {
            for (PresenceManager.PresenceNotification notification: presenceNotifications) {
                notification.onPresenceUpdated(presence);
            }
        }

        @Override
        public void onRefresh() {

        }
    };

    public static ChatManager getInstance() {
        return instance;
    }

    /**
     * Each call replaces the session with a new SparkClientWrapper, so it should run before signIn
     * and not in the middle of an active session.
     */
    public void initialize(AvatarCache delegate, String packageName, String userId, ColorScheme dataStore) {
        this.delegate = delegate;
        downloadDirectory = packageName + File.separator + "Downloads";
        this.userId = userId;
        this.dataStore = dataStore;
        sparkSession = new SparkClientWrapper();
    }

    /**
     * Needs initialize to have run, because sparkSession is null before that.
     */
    public boolean isReady() {
        return sparkSession.isConnected();
    }
    public boolean isPresenceEnabled() {
        return presenceEnabled;
    }

    /**
     * The success path of sign-in, also reached from onHide when the session is still authorized.
     * It registers the delegates before syncConversations so that later callbacks reach this
     * object.
     */
    @Override
    public void onShow() {
        sparkSession.setMessagesDelegate(this);
        sparkSession.setConversationDelegate(this);
        sparkSession.setImageDelegate(this);

        // getCurrentUserContactId returns an empty string when the session is not connected. In
        // either case, a null image for the current user makes the delegate prune its cache.
        Bitmap currentUserImage = getConversationImage(getCurrentUserContactId());
        if (currentUserImage == null) {
            delegate.pruneCache();
        }
        syncConversations();

        if (signInListener != null) {
            signInListener.onShow();
        }
        // Clearing the listener after notifying it lets a later signIn go ahead, because signIn
        // returns early while a listener is pending.
        signInListener = null;
    }

    /**
     * This is a failure report, but it first checks authorization: if the session is still
     * authorized, it is treated as success and onShow runs. Otherwise it reports failure and drops
     * the listener, the open view and all tracked conversations.
     */
    @Override
    public void onHide() {
        if (sparkSession.isAuthorized2()) {
            onShow();
        } else {
            if (signInListener != null) {
                signInListener.onHide();
            }
            signInListener = null;
            conversationListener = null;

            conversations.clear();
        }
    }
    public void addPresenceListener(PresenceManager.PresenceNotification notification) {
        presenceNotifications.add(notification);

    }
    public void removePresenceListener(PresenceManager.PresenceNotification notification) {
        presenceNotifications.remove(notification);
    }
    /**
     * Returns whatever delegate.resolveAvatarUrl gives for the two ids. getDisplayName treats an
     * empty or null result as no name and falls back to the contact's own display name.
     */
    public String resolveName(String phoneNumber, String altId) {
        return delegate.resolveAvatarUrl(phoneNumber, altId);
    }
    public String getDownloadDirectory() {
        return downloadDirectory;
    }
    public String getUserId() {
        return userId;
    }
    public void refresh() {
        delegate.saveCache();
    }
    public boolean isConnected() {
        return delegate.isReady();
    }

    /**
     * Lazily creates a default ColorScheme when initialize was given null, so this getter never
     * returns null.
     */
    public ColorScheme getDataStore() {
        if (dataStore == null) {
            dataStore = new ColorScheme();
        }
        return dataStore;
    }

    public Fragment createHomeFragment() {
        return new ChatFragment();
    }
    /**
     * Does nothing when there is no FragmentManager. Otherwise it shows a full-screen
     * NotificationFragment for the conversation, tagged so the FragmentManager can find it.
     */
    public void showConversationDialog(String conversationId, FragmentManager fragmentManager) {
        if (fragmentManager == null) {
            return;
        }
        NotificationFragment notificationsDialog = NotificationFragment.newInstance(conversationId);
        notificationsDialog.setStyle(DialogFragment.STYLE_NORMAL, AppResources.StyleResources.Dialog_FullScreen);
        notificationsDialog.show(fragmentManager, NotificationFragment.TAG);
    }
    /**
     * Same pattern as showConversationDialog, but with SpaceNameDialog.
     */
    public void showParticipantsDialog(String conversationId, FragmentManager fragmentManager) {
        if (fragmentManager == null) {
            return;
        }
        SpaceNameDialog dialog = SpaceNameDialog.newInstance(conversationId);
        dialog.setStyle(DialogFragment.STYLE_NORMAL, AppResources.StyleResources.Dialog_FullScreen);
        dialog.show(fragmentManager, SpaceNameDialog.TAG);
    }

    public void refreshViews() {
        delegate.loadCache();
    }

    /**
     * Tears down local state at once: the pending sign-in, queued pushes, the notification store
     * and the presence subscription. Deauthorization runs only if the session is connected.
     */
    public void release(Context context) {
        signInListener = null;
        pendingMessages.clear();
        NotificationStore.reset(context);
        if (presenceEnabled) {
            presenceListener.unsubscribe();
        }

        if (sparkSession != null && sparkSession.isConnected()) {
            // deauthorize2 runs on its own thread, so release returns without waiting for it.
            new Thread() {
                @Override
                public void run() {
                    sparkSession.deauthorize2();
                }
            }.start();
        }
    }
    /**
     * The whole method is synchronized, so two sign-ins cannot interleave. While one is pending,
     * later calls return without ever calling their listener. If the session is already
     * authorized, the listener is told at once and onSignedIn runs directly. That path skips
     * onShow, so the delegates are not set again here.
     */
    public synchronized void signIn(Context context, SparkClientContext sparkContext, String loginId, String authToken, VisibilityListener listener, boolean enablePresence) {
        presenceEnabled = enablePresence;
        if (signInListener != null) {
            return;
        }
        if (sparkSession.isAuthorized2()) {
            listener.onShow();
            onSignedIn();
            return;
        }
        // Conversations from any earlier session are dropped before the session is reinitialized
        // and this object is registered as its delegate.
        conversations.clear();
        sparkSession.initialize(context, sparkContext);
        sparkSession.registerDelegate(this);

        networkStatus = 5;
        signInListener = listener;
        // The login id and token are captured so that onAuthComplete can retry with them if the
        // fast sign-in fails.
        sparkSession.signInFast(success -> onAuthComplete(loginId, authToken, success));
    }

    /**
     * The userId parameter holds the loginId passed to signIn, not the field. A failed fast
     * sign-in retries with the refresh token only when that id is non-empty; otherwise the failure
     * is reported and the pending listener is cleared.
     */
    private void onAuthComplete(String userId, String authToken, boolean success) {
        if (success) {
            onShow();
        } else {
            if (!TextUtils.isEmpty(userId)) {
                sparkSession.signInWithRefreshToken(userId, authToken, success1 -> onSignInResult(success1));
            } else {
                signInListener.onHide();
                signInListener = null;
            }
        }
    }
    /**
     * A failure goes through onHide, which checks authorization again before it reports failure.
     */
    private void onSignInResult(boolean success) {
        if (success) {
            onShow();
        } else {
            onHide();
        }
    }

    public boolean checkNotificationWindow(Context context, int newCount, long messageTime) {
        return NotificationStore.shouldUpdate(context, newCount, messageTime);
    }
    public int getNotificationCount(Context context) {
        return NotificationStore.getUnreadCount(context);
    }
    public String getCurrentUserEmail() {
        return sparkSession.getSelfEmail();
    }
    /**
     * Returns an empty string instead of asking the session when it is not connected.
     */
    public String getCurrentUserContactId() {
        if (isReady()) {
            return sparkSession.getSelfContactId();
        }
        return "";
    }

    public FeatureFlags getContactDetails(Contact contact) {
        return delegate.findContact(contact.getContactId(), contact.getEmail());
    }

    /**
     * For a one-to-one conversation, returns the display name of the first participant whose email
     * differs from the user's own, or "Unknown" if there is none. For a group, returns the group's
     * title. If that title is empty, it joins the other participants' non-empty names with " + ":
     * for example, Ann and Bob give "Ann + Bob", and no named participants give "".
     */
    public String getConversationTitle(ReadMarker marker) {
        boolean oneToOne = marker.getConversation().getOneToOne();
        String selfEmail = getCurrentUserEmail();
        String title = "Unknown";
        if (oneToOne) {
            for (Contact contact : marker.getConversation().getContactList()) {
                if (!contact.getEmail().equals(selfEmail)) {
                    return getDisplayName(contact);
                }
            }
            return title;
        }
        title = marker.getConversation().getTitle();
        if (title.isEmpty()) {
            // Build a title from the other participants' names.
            StringBuilder builder = new StringBuilder();
            for (Contact contact : marker.getConversation().getContactList()) {
                if (!contact.getEmail().equals(selfEmail)) {
                    String name = getDisplayName(contact);
                    if (!TextUtils.isEmpty(name)) {
                        if (builder.length() != 0) {
                            builder.append(" + ");
                        }
                        builder.append(name);
                    }
                }
            }
            title = builder.toString();
        }
        return title;
    }

    /**
     * Returns false both when the conversation is not tracked and when its marker has no
     * conversation.
     */
    public boolean hasExternalParticipants(String conversationId) {
        ReadMarker marker = getReadMarker(conversationId);
        if (marker != null && marker.getConversation() != null) {
            for (Contact contact : marker.getConversation().getContactList()) {
                if (contact.getIsExternal()) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    /**
     * Prefers the name from the delegate and uses the contact's own display name only when that is
     * empty or null.
     */
    private String getDisplayName(Contact contact) {
        String name = getInstance().resolveName(contact.getContactId(), contact.getEmail());
        return TextUtils.isEmpty(name) ? contact.getDisplayName() : name;
    }

    /**
     * Returns null for a conversation id that is not tracked.
     */
    public ReadMarker getReadMarker(String conversationId) {
        synchronized (conversations) {
            return conversations.get(conversationId);
        }
    }


    /**
     * Runs after authorization. Presence is subscribed first, for the user's own contact id only,
     * and the push token is registered before queued pushes are replayed, so the session can
     * handle them. Only then are the status 7 and the delegate update applied.
     */
    @Override
    public void onSignedIn() {
        Logger2.logDebug("[scf]", "onSignedIn");
        if (presenceEnabled) {
            ArrayList<String> contactIds = new ArrayList<>();
            contactIds.add(getCurrentUserContactId());
            presenceListener.subscribe(contactIds);
        }

        sparkSession.registerPushToken(delegate.getCacheDirectory());

        // Drains the queue in arrival order until poll returns null. Messages added while the loop
        // runs are handled in the same loop.
        while (true) {
            HashMap<String, String> message = pendingMessages.poll();
            if (message == null) {
                break;
            }
            String messageId = message.get("REMOTE_MESSAGE_ID_LOCAL");
            sparkSession.handlePushNotification(message, messageId);
        }
        networkStatus = 7;
        delegate.setCacheSize(networkStatus);
    }

    /**
     * Drops the local conversation state only; the session and its delegates stay registered.
     */
    @Override
    public void onSignedOut() {
        Logger2.logDebug("[scf]", "onSignedOut");
        conversations.clear();
        conversationListener = null;
    }

    @Override
    public void onReAuthRequired() {
        Logger2.logDebug("[scf] ", "onReAuthRequired");
        delegate.invalidateCache();
    }

    @Override
    public void onNetworkStatusChanged(int status) {
        Logger2.logDebug("[scf] ", "onNetworkStatusChanged");
        // Any status other than 7 or 5 is ignored. An accepted status is stored, triggers a change
        // notification and is passed on to the delegate.
        if (status == 7 || status == 5) {
            networkStatus = status;
            notifyChanged();
            delegate.setCacheSize(status);
        }
    }

    public int getNetworkStatus() {
        return networkStatus;
    }

    @Override
    public void onInitializationFailed(int errorCode) {
        Logger2.logError("[scf] onInitializationFailed", "code:" + errorCode);
    }

    @Override
    public void onReceivedMessage(String senderImageUrl, String senderDisplayName, String conversationId, String messageText, String remoteMessageId) {
        notifyChanged();
    }

    /**
     * Registers the push token again, but only while connected.
     */
    public void refreshSession() {
        if (sparkSession.isConnected()) {
            sparkSession.registerPushToken(delegate.getCacheDirectory());
        }
    }

    /**
     * When connected, the payload is handled at once and the session's result is returned.
     * Otherwise the remote id is written into the caller's map under REMOTE_MESSAGE_ID_LOCAL and
     * the map is queued for onSignedIn, and the method returns false, the same result a failed
     * handling would give.
     */
    public boolean sendOrQueueMessage(HashMap<String, String> message, String remoteMessageId) {
        if (sparkSession.isConnected()) {
            return sparkSession.handlePushNotification(message, remoteMessageId);
        } else {
            message.put("REMOTE_MESSAGE_ID_LOCAL", remoteMessageId);
            pendingMessages.add(message);
            return false;
        }
    }

    /**
     * true sets power state 0 and false sets power state 1.
     */
    public void setSyncMode(boolean background) {
        if (background) {
             sparkSession.setPowerState(0);
        } else {
            sparkSession.setPowerState(1);
        }
    }


    /**
     * The local entry is removed before leaving, so listings built right after this call no longer
     * show the conversation.
     */
    public void deleteConversation(String conversationId) {
        Logger2.logDebug("[scf] ConversationUpdate", "deleteConversation");
        synchronized (conversations) {
            conversations.remove(conversationId);
        }
        sparkSession.leaveConversation2(conversationId);
        notifyChanged();
    }

    /**
     * Each call starts a new thread for delegate.clearCache, then calls stop on the open view on
     * the caller's thread. Several callers hold the conversations lock when they call this, so
     * stop can run under that lock.
     */
    public void notifyChanged() {
        new Thread() {
            @Override
            public void run() {
                delegate.clearCache();
            }
        }.start();
        if (conversationListener != null) {
            conversationListener.stop();
        }
    }


    /**
     * An empty or null email fails with -1 without contacting the session.
     */
    public void createConversation(String email, String message, ConversationManager.ConversationCreate callback) {
        if ( TextUtils.isEmpty(email)) {
            callback.onError(-1);
            return;
        }
        sparkSession.getConversationByEmail2(email, true, wrapCreateCallback(message, callback));
    }
    /**
     * An empty or null contact id fails with -1 without contacting the session.
     */
    public void createDirectConversation(String contactId, String message, ConversationManager.ConversationCreate callback) {
        if ( TextUtils.isEmpty(contactId)) {
            callback.onError(-1);
            return;
        }
        sparkSession.getConversationByContact2(contactId, true, wrapCreateCallback(message, callback));
    }
    /**
     * An empty contactIds array fails with -1. The title is passed through as given.
     */
    public void createGroupConversation(String title, String[] contactIds, String message, ConversationManager.ConversationCreate callback) {
        if (contactIds.length < 1) {
            callback.onError(-1);
            return;
        }
        sparkSession.getGroupConversation2(title, contactIds, true, wrapCreateCallback(message, callback));
    }

    @NonNull
    private ConversationManager.ConversationCreate wrapCreateCallback(String message, ConversationManager.ConversationCreate callback) {
        return new ConversationManager.ConversationCreate() {
            @Override
            public void onSuccess(Conversation conversation) {
                synchronized (conversations) {
                    ReadMarker marker = conversations.get(conversation.getConversationId());
                    if (marker == null) {
                        marker = new ReadMarker();
                    }
                    marker.setConversation(conversation);
                    conversations.put(conversation.getConversationId(),marker);
                }
                if (message != null) {
                    new Thread() {
                        @Override
                        public void run() {
                            sendInitialMessage(conversation, message, callback);
                        }
                    }.start();
                } else {
                    callback.onSuccess(conversation);
                    notifyChanged();
                }
            }

            @Override
            public void onError(int reason) {
                callback.onError(reason);
            }
        };
    }
    /**
     * A failed post still reports the conversation as created through onSuccess. Only a successful
     * post also stores the latest message in the marker.
     */
    private void sendInitialMessage(Conversation conversation, String message, ConversationManager.ConversationCreate callback) {
        sparkSession.postMessage(conversation.getConversationId(), message, new SendFile[0], new MessagesManager.SendMessageComplete() {
            @Override
            public void onSuccess(String messageText) {
                synchronized (conversations) {
                    ReadMarker marker = conversations.get(conversation.getConversationId());
                    if (marker == null) {
                        marker = new ReadMarker();
                    }
                    marker.setConversation(conversation);
                    marker.setMessage(sparkSession.getLastMessage2(conversation.getConversationId()));
                    conversations.put(conversation.getConversationId(), marker);
                }
                callback.onSuccess(conversation);
                Logger2.logDebug("[scf] ConversationUpdate", "sendInitialMessage");
                notifyChanged();
            }

            @Override
            public void onFailed(int statusCode) {
                callback.onSuccess(conversation);
                Logger2.logDebug("[scf] ConversationUpdate", "sendInitialMessage");
                notifyChanged();
            }
        });
    }
    public int getUnreadCount(String conversationId) {
        return sparkSession.getMessagesCount2(conversationId);
    }
    public Message getMessage(String conversationId, int index) {
        return sparkSession.getMessageAt2(conversationId, index);
    }
    public Message findMessage(String conversationId, String remoteId) {
        return sparkSession.getRealTimeMessage2(conversationId, remoteId);

    }

    /**
     * The array passed in is not used; syncConversations reads the full list from the session
     * again.
     */
    @Override
    public void onConversationsReceived(Conversation[] conversations) {
        Logger2.logDebug("[scf] ConversationUpdate", "onConversationsReceived");
        syncConversations();
    }

    @Override
    public void onReadersChange(Conversation conversation) {
        Logger2.logDebug("[scf] ConversationUpdate", "onReadersChange");
    }

    @Override
    public void onConversationsRemoved(String[] conversationIds, boolean leave) {
        Logger2.logDebug("[scf] ConversationUpdate", "onConversationsRemoved");
        for (String id: conversationIds) {
            synchronized (conversations) {
                conversations.remove(id);
            }
        }
        syncConversations();
    }

    @Override
    public void onConversationsChanged(String[] conversationIds) {
        Logger2.logDebug("[scf] ConversationUpdate", "onConversationsChanged");
        for (String conversationId : conversationIds) {
            refreshConversation(conversationId);
        }
    }

    /**
     * The entry keyed by the second argument is removed. The resync then tracks whatever ids
     * getConversations reports, so the conversation reappears under its current id.
     */
    @Override
    public void onConversationIdChanged(String s, String s1) {
        synchronized (conversations) {
            conversations.remove(s1);
        }
        Logger2.logDebug("[scf] ConversationUpdate", "onConversationIdChanged");

        syncConversations();
    }

    @Override
    public void onConversationErrorHappened(String username, String conversationId, int errorType) {
        Logger2.logDebug("[scf] ConversationUpdate", "onConversationErrorHappened");
        syncConversations();
    }

    @Override
    public void onUnreadCountersChanged() {
        Logger2.logDebug("[scf] ConversationUpdate", "onUnreadCountersChanged");
        syncConversations();
    }
    @Override
    public void onMessagesArrived(String conversationId, int[] messageIndex) {
        Logger2.logDebug("[scf] ConversationUpdate", "onMessagesArrived");
        refreshConversation(conversationId);
    }
    @Override
    public void onMessagesUpdated(String conversationId, int[] messageIndex) {
        Logger2.logDebug("[scf] ConversationUpdate", "onMessagesUpdated");
        refreshConversation(conversationId);
    }

    @Override
    public void onMessageSent(String username, int messageIndex, String messageText, String remoteMessageId) {
        Logger2.logDebug("[scf] ConversationUpdate", "onMessageSent");
        refreshConversation(username);
    }
    @Override
    public void onAllMessagesInvalidated(String conversationId) {
        Logger2.logDebug("[scf] ConversationUpdate", "onAllMessagesInvalidated");
        refreshConversation(conversationId);
    }


    @Override
    public void onDownloadProgress(String conversationId, String s1, int position, int progress) {
        String key = conversationId + s1 + position;
        PageState state = downloads.get(key);
        if (state != null) {
            state.setLimit(progress);
        }
        notifyIfCurrent(conversationId);
    }

    /**
     * Upload progress uses the same key and PageState map as downloads.
     */
    @Override
    public void onUploadProgress(String conversationId, String s1, int position, int progress) {
        String key = conversationId + s1 + position;
        PageState state = downloads.get(key);
        if (state != null) {
            state.setLimit(progress);
        }
        notifyIfCurrent(conversationId);
    }

    @Override
    public void onDownloadComplete(String conversationId, String s1, int attachIndex, String filePath) {
        String key = conversationId + s1 + attachIndex;
        PageState state = downloads.get(key);
        if (state != null) {
            state.setPosition(3);
            state.setName(filePath);
        }
        notifyIfCurrent(conversationId);
    }

    @Override
    public void onDownloadFailed(String conversationId, String s1, int attachmentIndex, int code) {
        String key = conversationId + s1 + attachmentIndex;
        PageState state = downloads.get(key);
        if (state != null) {
            state.setPosition(4);
            state.setVersion(code);
        }
        notifyChanged();
    }
    @Override
    public void onThumbnailPreviewChanged(String username,
                                          String messageIndex,
                                          int attachmentIndex,
                                          int previewIndex,
                                          Image thumbnail,
                                          boolean isLegacy) {

    }

    /**
     * The state is registered with position 1 before the download starts, so progress and
     * completion callbacks can find it by key.
     */
    public void startDownload(String conversationId, String s1, int attachIndex, String filePath) {
        PageState state = new PageState();
        state.setPosition(1);
        registerDownload(conversationId,s1,attachIndex,state);
        sparkSession.downloadAttachment2(conversationId,s1, attachIndex, filePath);

    }
    /**
     * A second registration for the same three values replaces the earlier state.
     */
    public void registerDownload(String conversationId, String s1, int attachIndex, PageState state) {
        String key = conversationId + s1 + attachIndex;
        downloads.put(key, state);
    }

    public PageState getDownload(String conversationId, String s1, int attachIndex) {
        String key = conversationId + s1 + attachIndex;
        return downloads.get(key);
    }

    public Image getAttachmentImage(String conversationId, String messageId, int index) {
        return sparkSession.getAttachmentThumbnail(conversationId, messageId, index);
    }

    /**
     * Updates only conversations that are already tracked and that the session still knows. Under
     * the lock, it copies the conversation, passes the latest message to the marker and sets
     * active from the read flag. notifyIfCurrent runs afterwards, outside the lock, whether or not
     * anything changed.
     */
    private void refreshConversation(String conversationId) {
        synchronized (conversations) {
            ReadMarker marker = conversations.get(conversationId);
            Conversation conversation = sparkSession.getConversationById(conversationId);
            if (marker !=null && conversation != null) {
                marker.setConversation(conversation);
                marker.onMessageReceived(sparkSession.getLastMessage2(conversationId));
                marker.setActive(conversation.getIsRead());
                notifyChanged();
            }
        }
        notifyIfCurrent(conversationId);
    }
    public Date getLastUpdated(String conversationId) {
        return sparkSession.getConversationLastSeen2(conversationId);
    }
    /**
     * conversationId must be non-null, because equals is called on it.
     */
    private void notifyIfCurrent(String conversationId) {
        if (conversationListener!= null) {
            if (conversationId.equals(conversationListener.getName())) {
                conversationListener.start();
            }
        }
    }
    public void setConversationListener(Controllable controllable) {
        this.conversationListener = controllable;
    }

    /**
     * addConversation runs on a new thread. It also asks the session for older messages, which the
     * caller does not have to wait for.
     */
    public void onConversationCreated(Conversation conversation) {
        new Thread() {
            @Override
            public void run() {
                addConversation(conversation);
            }
        }.start();
    }
    /**
     * Has an effect only when the conversation is tracked and its marker already has a message. In
     * that case it sets the marker active, marks the conversation read at the session, and
     * notifies.
     */
    public void onConversationRead(Conversation conversation) {
        synchronized (conversations) {
            ReadMarker marker = conversations.get(conversation.getConversationId());
            if (marker != null && marker.getMessage() != null) {
                marker.setActive(true);
                sparkSession.markConversationAsRead2(conversation.getConversationId());
                notifyChanged();
            }
        }
    }
    /**
     * Works on a copied list, so the session call for each conversation runs without the map lock.
     * Every listed conversation is marked read at the session, but only markers with a message are
     * set active locally. A single notification is sent at the end.
     */
    public void markAllConversationsRead() {
        for (ReadMarker conversation : getConversationList()) {
            synchronized (conversations) {
                if (conversation.getMessage() != null) {
                    conversation.setActive(true);
                }
            }

            sparkSession.markConversationAsRead2(conversation.getConversation().getConversationId());
        }
        Logger2.logDebug("[scf] ConversationUpdate", "notifyAllConversationsRead");
        notifyChanged();
    }
    /**
     * Returns null unless the conversation is tracked and known to the session. A group uses the
     * delegate's cached avatar for the conversation id. A one-to-one conversation uses the avatar
     * of the first participant who is not the current user.
     */
    public Bitmap getConversationAvatar(String conversationId) {
        ReadMarker marker = conversations.get(conversationId);
        if (marker != null) {
            Conversation conversation = sparkSession.getConversationById(conversationId);

            if (conversation != null) {
                if (!conversation.getOneToOne()) {
                    return delegate.getCachedAvatar(conversationId);

                } else {
                    for (Contact participant : conversation.getContactList()) {
                        if (!participant.getContactId().equals(getCurrentUserContactId())) {
                            return getAvatar( participant.getContactId());
                        }
                    }
                }
            }
        }
        return null;
    }
    public Bitmap getImage(String conversationId) {
        Image avatar = sparkSession.getConversationAvatar2(conversationId);
        if (avatar != null ) {
            return avatar.getImage();
        } else {
            return null;
        }
    }
    /**
     * The marker used to choose group or one-to-one is looked up by conversationType, while
     * conversationId is only passed on to the delegate.
     */
    public void loadAvatar(ImageView view, String conversationId, String contactId, String conversationType) {
        Bitmap avatar = getAvatar(contactId);
        ReadMarker conversation = conversations.get(conversationType);
        boolean isGroupConversation = false;
        if (conversation != null && conversation.getConversation() != null) {
            isGroupConversation = !conversation.getConversation().getOneToOne();
        }
        applyAvatar(view, conversationId, avatar, contactId, isGroupConversation);
    }
    /**
     * The email stays empty when the contact is unknown, and nothing is loaded when there is no
     * delegate.
     */
    private void applyAvatar(ImageView view, String conversationId, Bitmap conversationImage, String contactId, boolean isGroup) {
        String email = "";
        Contact contact = getContact(contactId);
        if (contact != null) {
            email = contact.getEmail();
        }
        if (delegate != null) {
            delegate.loadAvatarInto(view, conversationId, conversationImage, contactId, email, isGroup);
        }
    }

    private Bitmap getAvatar(String contactId) {
        return delegate.getAvatarBitmap(contactId);
    }
    /**
     * Uses the session's avatar-with-default call and returns null only when the session gives no
     * image.
     */
    public Bitmap getConversationImage(String conversationId) {
        final Image avatar = sparkSession.getAvatarWithDefault(conversationId);
        if (avatar != null ) {
            return avatar.getImage();
        } else {
            return null;
        }
    }
    /**
     * Unlike getConversationImage, it uses the call without a default and returns null while
     * disconnected.
     */
    public Bitmap getThumbnail(String conversationId) {
        if (sparkSession != null && sparkSession.isConnected()) {

            final Image avatar = sparkSession.getAvatarWithoutDefault(conversationId);
            if (avatar != null) {
                return avatar.getImage();
            }
        }
        return null;
    }
    public void uploadAvatar(Bitmap image, ImageManager.UploadAvatarProgress callback) {
        sparkSession.uploadAvatar2(image, callback);
    }

    /**
     * Notifies first, then stores a fresh thumbnail in the delegate. The stored thumbnail can be
     * null if the session is disconnected or has no image.
     */
    @Override
    public void onAvatarChanged(String conversationId) {
        Logger2.logDebug("[scf] ConversationUpdate", "onAvatarChanged");
        notifyChanged();
        if (delegate != null) {
            delegate.putAvatarBitmap(conversationId, getThumbnail(conversationId));
        }
    }
    @Override
    public void onThumbnailChanged(String messageId, String messagePart, int attachmentIndex) {
        notifyChanged();
    }
    @Override
    public void onThumbnailDownloadFailed(String messageId, String messagePart, int attachmentIndex) {
        notifyChanged();
    }
    /**
     * Same as onAvatarChanged, but the image comes from getImage, the session's conversation
     * avatar.
     */
    @Override
    public void onConversationAvatarChanged(String conversationId) {
        Logger2.logDebug("[scf] ConversationUpdate", "onConversationAvatarChanged");
        notifyChanged();
        if (delegate != null) {
            delegate.putAvatarBitmap(conversationId, getImage(conversationId));
        }
    }
    public int getMessageCount(String conversationId) {
        return sparkSession.getConversationNotificationsSetting(conversationId);
    }
    public int getPendingCount() {
        return sparkSession.getGlobalNotificationsSetting();
    }
    public void setSyncInterval(int selection) {
        sparkSession.setGlobalNotificationsSetting(selection);
    }
    public void updateMessageStatus(String conversationId, int selection) {
        sparkSession.setConversationNotificationsSetting(conversationId, selection);
    }
    /**
     * Returns a copy made under the lock. Later changes to the map do not affect it, but the
     * ReadMarker objects inside are the same shared instances.
     */
    public ArrayList<ReadMarker> getConversationList() {
        synchronized (conversations) {
            return new ArrayList<>(conversations.values());
        }
    }
    /**
     * On success, a marker is added only when the conversation is not yet tracked. An already
     * tracked one is left for the message callbacks to update. Failures are ignored.
     */
    public void sendMessage(Conversation conversation, String text, SendFile[] files) {
        sparkSession.postMessage(conversation.getConversationId(), text, files, new MessagesManager.SendMessageComplete() {
            @Override
            public void onSuccess(String s1) {
                synchronized (conversations) {
                    ReadMarker marker = conversations.get(conversation.getConversationId());
                    if (marker == null) {
                        marker = new ReadMarker();
                        marker.setConversation(conversation);
                        marker.setMessage(sparkSession.getLastMessage2(conversation.getConversationId()));
                        conversations.put(conversation.getConversationId(), marker);
                        Logger2.logDebug("[scf] ConversationUpdate", "sendMessage");
                        notifyChanged();
                    }
                }
            }
            @Override
            public void onFailed(int code) { }
        });
    }
    /**
     * Adds a marker only if none exists, but asks the session for older messages in every case.
     */
    private void addConversation(Conversation conversation){
        synchronized (conversations) {
            ReadMarker marker = conversations.get(conversation.getConversationId());
            if (marker == null) {
                marker = new ReadMarker();
                marker.setConversation(conversation);
                marker.setMessage(sparkSession.getLastMessage2(conversation.getConversationId()));
                conversations.put(conversation.getConversationId(), marker);
                notifyChanged();
                Logger2.logDebug("[scf] ConversationUpdate", "updateMessagesForConversation");
            }
        }
        sparkSession.fetchOlderMessages(conversation.getConversationId());
    }
    /**
     * The session's list is read before the lock is taken. Ephemeral conversations are skipped. A
     * new marker gets the latest message, while an existing one keeps its message but has its
     * conversation and active flag updated. Conversations missing from the list are not removed
     * here.
     */
    private void syncConversations() {

        boolean notify = false;
        Conversation[] list = sparkSession.getConversations();
        synchronized (conversations) {
            for (Conversation conversation : list) {
                ReadMarker marker = conversations.get(conversation.getConversationId());
                if (!conversation.getIsEphemeral()) {
                    if (marker == null) {
                        marker = new ReadMarker();
                        marker.setMessage(sparkSession.getLastMessage2(conversation.getConversationId()));
                        notify = true;
                    }

                    marker.setActive(conversation.getIsRead());
                    marker.setConversation(conversation);
                    conversations.put(conversation.getConversationId(), marker);
                    Logger2.logDebug("[scf] ConversationUpdate", "updateConversation");
                }
            }
        }

        // Only a newly added conversation triggers a notification; updates to existing markers do
        // not.
        if (notify) {
            Logger2.logDebug("[scf] ConversationUpdate", "updateConversations");

            notifyChanged();
        }
    }
    public void hideConversation(String conversationId) {
        sparkSession.deleteMessage2(conversationId);
    }

    /**
     * Does nothing unless the session exists and is authorized. The previous thread's searches are
     * cancelled before a new thread replaces it.
     */
    public void startSearch(String searchTerm) {
        if (sparkSession == null) {
            return;
        }
        if (!sparkSession.isAuthorized2()) {
            return;
        }
        if (searchThread != null) {
            searchThread.cancelSearches();
        }
        searchThread = new SearchThread(searchTerm);
        searchThread.start();
    }

    /**
     * Starts two searches, of types 2 and 1, each limited to 10 results and sharing one completion
     * handler. It returns their ids so that cancelSearches can stop them.
     */
    private ArrayList<String> searchAll(final String query) {
        SearchHelper helper = sparkSession.getSearchHelper();
        ArrayList<String> searches = new ArrayList<>();
        SearchHelper.SearchComplete complete = (searchId, results, error, moreAvailable) -> onSearchResults(query,searchId,results, error, moreAvailable);
        searches.add(helper.search(2,query, 10, true,complete, null));
        searches.add(helper.search(1,query, 10, true,complete, null));

        return searches;
    }

    /**
     * Results are stored under the query that produced them. The search id, error and
     * more-available flags are not used.
     */
    private void onSearchResults(String query, String searchId, SearchResult[] results, boolean error, boolean moreAvailable) {
        delegate.storeSearchResults(query, results);
    }

    public boolean isArchived(String conversationId) {
        return sparkSession.isConversationFavorite(conversationId);
    }

    public void setConversationTitle(String conversationId, String title) {
        sparkSession.toggleMessageFlag2(conversationId, title);
    }

    public void archiveConversation(String conversationId) {
        sparkSession.toggleConversationFavorite2(conversationId);
    }

    /**
     * Returns a new empty list when the session does not know the conversation.
     */
    public List<Contact> getModerators(String conversationId) {
        Conversation conversation =  sparkSession.getConversationById(conversationId);
        if (conversation != null) {
            return conversation.getModeratorList();
        }
        return new ArrayList<>();
    }

    /**
     * Removes the contact from the conversation through removeParticipant2.
     */
    public void performAction(String conversationId, String contactId, ConversationManager.GenericCallback callback) {
        sparkSession.removeParticipant2(conversationId,contactId, callback);
    }

    /**
     * Adds the contact to the conversation through addParticipant2.
     */
    public void performActionWithError(String conversationId, String contactId, ConversationManager.GenericCallbackWithError callback) {
        sparkSession.addParticipant2(conversationId,contactId, callback);
    }

    public Contact getContact(String contactId) {
        return sparkSession.getContactById2(contactId);
    }

    public void setContactAlias(String conversationId, String alias) {
        sparkSession.renameConversation2(conversationId, alias);
    }

    public void clearSignInListener() {
        signInListener = null;
    }

    public GiphyClient getGiphyClient() {
        return giphyClient;
    }

    public GiphyRepository getGiphyController() {
        return giphyController;
    }
    public Presence getPresence(String conversationId){
        return sparkSession.getCachedPresence2(conversationId);
    }
    String subscribePresence(List<String> conversationIds,final PresenceManager.PresenceNotification notification) {
        return sparkSession.startWatching2(conversationIds, notification);
    }
    void unsubscribePresence(String subscriptionId) {
        sparkSession.stopWatching2(subscriptionId);
    }
    /**
     * The first argument is fixed at 4 and the third is null; only the type comes from the caller.
     */
    public void setPresence(int type, PresenceManager.SetPresenceCallback callback) {
        sparkSession.setPresence2(4, type, null, callback);
    }


    /**
     * cancelled and searchIds are guarded by this thread's own monitor. A cancel that arrives
     * during the delay stops the search from starting, and a later cancel stops the ids that
     * searchAll returned.
     */
    class SearchThread extends Thread {
        private ArrayList<String> searchIds;
        private String query;
        private boolean cancelled;

        SearchThread(String query) {
            this.query = query;
        }

        synchronized void cancelSearches() {
            cancelled = true;
            if (searchIds != null) {
                for (String searchId : searchIds) {
                    sparkSession.getSearchHelper().cancelSearch(searchId);
                }
            }
            searchIds = null;
        }
        @Override
        public void run() {
            // Short delay so that a newer search term can cancel this one first.
            try {
                sleep(250);
            } catch (InterruptedException e) {
                // An interrupt is only logged; the search still starts unless it has been
                // cancelled.
                Logger2.logError("[scf] Search Thread","Sleep Error: "+e);
            }
            // Holding the monitor while starting the searches means cancelSearches either runs
            // before and sets cancelled, or runs after and sees the stored ids.
            synchronized (this) {
                if (!cancelled) {
                    searchIds = searchAll(query);
                }
            }
        }
    }
}
