/*
 * Connects the app to a chat core manager in both directions. It is the AvatarCache callback
 * object the core calls into, and it is also the facade whose public methods cover conversations,
 * presence, participants, avatars and the chat notification. A lazily built singleton initializes
 * the core with this object, storage paths and a branded color scheme. Sign-in reads stored
 * credentials and profile data into a client config. Conversation updates pass through a throttled
 * callback into collectScfConversations, which turns each read marker into a MessageBean, raises
 * or cancels one notification, and feeds mergeConversations' sorted list. Contact lookups that
 * miss locally push the email into an RxJava subject, which is resolved in batches of 50, with a
 * directory search as the fallback.
 */
package org.belrito.iris.callback2;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.text.Spannable;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.belrito.android.common.branding.ColorScheme;
import com.belrito.android.common.branding.SystemMessageFormatter;
import com.belrito.android.common.chat2.AvatarCache;
import com.belrito.android.common.chat2.AvatarListener;
import com.belrito.android.common.chat2.ChangeListener;
import com.belrito.android.common.chat2.ChatManager;
import com.belrito.android.common.chat2.FeatureFlags;
import com.belrito.android.common.chat2.PresenceTracker;
import com.belrito.android.common.chat2.ReadMarker;
import com.belrito.android.common.chat2.VisibilityListener;
import com.belrito.android.common.spans.GroupMentionSpan;
import com.belrito.android.common.spans.HtmlFormatter;
import com.belrito.android.log.AppVersion;
import com.belrito.android.log.Logger2;
import com.belrito.android.umslibrary.model.MUCParticipant;
import com.belrito.android.umslibrary.model.PresenceBean;
import com.belrito.android.umslibrary.request.SubscriberDetailsRequest;
import com.belrito.android.umslibrary.response.DynamicBrandingResponse;
import com.belrito.android.umslibrary.response.SubscriberDetailsResponse;
import com.belrito.android.umslibrary.response.UMSResponse;
import com.belrito.android.xsilibrary.core.DirectoryType;
import com.belrito.android.xsilibrary.core.UserProfileData;
import com.belrito.android.xsilibrary.directory.DirectoryEntry;
import com.belrito.android.xsilibrary.directory.DirectoryListener;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.cisco.uc.Contact;
import com.cisco.uc.Conversation;
import com.cisco.uc.ConversationManager;
import com.cisco.uc.Message;
import com.cisco.uc.Presence;
import com.cisco.uc.PresenceManager;
import com.cisco.uc.SearchResult;
import com.cisco.uc.impl.SparkClientContext;
import com.google.gson.Gson;
import com.voicemanagercloud.app.android.R;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.app.IrisApp;
import org.belrito.iris.call.ContactsManager;
import org.belrito.iris.call.DialManager;
import org.belrito.iris.call.MucManager;
import org.belrito.iris.call.PresenceManager2;
import org.belrito.iris.call.RoomManager;
import org.belrito.iris.customviews.AvatarBitmapDrawableBuilder;
import org.belrito.iris.customviews.AvatarDrawableGenerator;
import org.belrito.iris.datamodel.db.MessageBean;
import org.belrito.iris.datamodel.db.SubscriberDetails;
import org.belrito.iris.text.TextFormatter;
import org.belrito.iris.http.HttpManager;
import org.belrito.iris.http.UCaaSManager;
import org.belrito.iris.image.ImageCacheManager;
import org.belrito.iris.listeners.ContactsListener;
import org.belrito.iris.util.AppUtils;
import org.belrito.iris.util.DynamicBranding;
import org.belrito.iris.util.PreferenceUtil;
import org.belrito.iris.util.StoragePaths;

/**
 * Manages SCF conversations and operations.
 */

public class ScfModuleManager implements AvatarCache  {
    /**
     * Created on the first getInstance call and kept until resetInstance logs out and drops it.
     */
    private static ScfModuleManager instance;
    /**
     * Throttle flags for clearCache. updateInProgress stays true for about one second after an
     * update is handled. updatePending records that one or more further updates arrived during
     * that window, so a single replay follows.
     */
    private boolean updateInProgress = false;
    private boolean updatePending = false;
    /**
     * The application context from AppUtils. showNotification casts it to IrisApp, so it must be
     * that application object.
     */
    private Context context;
    private ChatManager coreManager;
    private AvatarListener avatarCallback;
    private AvatarDrawableGenerator avatarLoader;
    /**
     * When set, update handling is handed to this listener through onLoadStart, and it also
     * receives search results, progress and load-finish calls. When null, clearCache collects
     * conversations itself.
     */
    private org.belrito.iris.listeners.MessageListener conversationListener;
    /**
     * findContact2 pushes the imId of every local lookup miss here, and subscribeIncomingContacts
     * consumes them in batches. Repeated misses for the same email are pushed again; duplicates
     * are collapsed only inside one batch.
     */
    private io.reactivex.subjects.PublishSubject<String> contactEmailSubject;
    /**
     * Emails whose directory search came back empty. searchUnknownContact skips them until logout
     * clears the set.
     */
    private HashSet<String> notFoundEmails = new HashSet<>();
    /**
     * Emails with a directory search in flight. Each is removed when a result or result page
     * arrives for it, or all at once by clearPending().
     */
    private HashSet<String> pendingEmailSearches = new HashSet<>();
    private ParticipantCallback mucListener;
    private ChangeListener changeListener;

    /**
     * Order matters here. The subject exists before initialize hands this object to the core, so a
     * callback reaching findContact2 can push into it. Because a PublishSubject does not replay,
     * emails pushed before subscribeIncomingContacts subscribes on the last line never reach the
     * batcher.
     */
    private ScfModuleManager(Context context) {
        this.context = context;
        avatarLoader = new AvatarDrawableGenerator(context);
        coreManager = ChatManager.getInstance();
        contactEmailSubject = io.reactivex.subjects.PublishSubject.create();
        coreManager.initialize(this, AppUtils.getLogsDirectory(), StoragePaths.getStorageDirectory(context).getPath(), new ScfColors());
        subscribeIncomingContacts();
    }

    /**
     * Lazily creates the single instance with the app context. Later calls return the same object
     * until resetInstance clears it.
     */
    public static ScfModuleManager getInstance() {
        if (instance == null) {
            instance = new ScfModuleManager(AppUtils.getAppContext());
        }
        return instance;
    }

    @Override
    public boolean isReady() {
        // Reports whatever AppUtils.isArcDevice returns; no state of this class is consulted.
        return AppUtils.isArcDevice();
    }

    /**
     * Conversation update callback, handled at most once per second; an update arriving meanwhile is replayed afterwards
     */
    @Override
    public synchronized void clearCache() {
        // Trace: an update at t=0 is handled at once and starts the one-second worker. Updates at
        // t=0.2s and t=0.7s only set updatePending. Near t=1s the worker clears updateInProgress
        // and calls clearCache once, which handles the update and opens a new window.
        if (!updateInProgress) {
            updateInProgress = true;
            Logger2.logDebug("[scf]", "onConversationUpdated");
            if (conversationListener != null) {
                // With a listener attached, the rebuild is left to it. Without one,
                // collectScfConversations runs only for its notification side effects, and its
                // returned list is discarded.
                conversationListener.onLoadStart();
            } else {
                collectScfConversations();
            }

            // The worker writes both flags outside this object's monitor. It then re-enters
            // clearCache, which takes the lock again. An interrupt only ends the sleep early.
            new Thread() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {

                    }
                    updateInProgress = false;
                    if (updatePending) {
                        updatePending = false;
                        // Runs once no matter how many updates were coalesced while the window was
                        // open.
                        clearCache();
                    }
                }
            }.start();
        } else {
            updatePending = true;
        }
    }

    /**
     * AvatarCache - store avatar
     *
     * @param uri    - key
     * @param bitmap - avatar
     */
    @Override
    public void putAvatarBitmap(String uri, Bitmap bitmap) {
        // A null bitmap is ignored entirely, so nothing is cached and the avatar callback is not
        // fired.
        if (bitmap != null) {
            ImageCacheManager.getInstance(context).addBitmap(uri, new BitmapDrawable(context.getResources(), bitmap), null, null, null);

            if (avatarCallback != null) {
                // One-shot: the callback fires for the first stored avatar after setAvatarCallback
                // and is then cleared, so later stores do not notify it.
                avatarCallback.onAvatarForceUpdated();
                avatarCallback = null;
            }
        }
    }

    @Override
    public void storeSearchResults(String conversationId, SearchResult[] results) {
        // Search results are dropped when no conversation listener is set.
        if (conversationListener != null) {
            conversationListener.onMessagesLoaded(conversationId, toMessageBeans(results));
        }
    }

    /**
     * Each hit is matched to a conversation by its item id, then by its secondary id; hits
     * matching neither are skipped. The message is looked up inside that conversation with the
     * same two ids. If neither matches, the bean is built from a marker with no message.
     */
    private ArrayList<MessageBean> toMessageBeans(SearchResult[] results) {
        ArrayList<MessageBean> messages = new ArrayList<>();
        for (SearchResult item : results) {
            ReadMarker readMark = getConversation(item.getItemId());
            if (readMark == null) {
                readMark = getConversation(item.getSecondaryId());
            }
            if (readMark != null) {
                // The hit's message is attached to a separate marker, not to the one the core
                // returned. The active flag is the inverse of the stored unread state.
                ReadMarker temp = new ReadMarker();
                temp.setConversation(readMark.getConversation());
                temp.setActive(!readMark.isUnread());
                Message msg = getMessage(readMark.getConversation().getConversationId(), item.getItemId());
                if (msg == null) {
                    msg = getMessage(readMark.getConversation().getConversationId(), item.getSecondaryId());
                }
                if (msg != null) {
                    temp.setMessage(msg);
                }

                MessageBean bean = toMessageBean(temp);
                messages.add(bean);
            }
        }
        return messages;
    }

    /**
     * REGISTRATION
     *
     * @param listener - visibility callback
     */
    public void startSession(VisibilityListener listener) {
        // Name resolution order: the stored value first, then the CI email from the JSON profile
        // saved under PROFILE_DATA. If neither exists and a listener is given, presence is
        // disabled, onShow fires and sign-in stops. With a null listener, the empty name goes on
        // to authenticate, whose own empty check stops it.
        String username = AppUtils.getStoredValue();
        if (TextUtils.isEmpty(username)) {
            UserProfileData profile = null;
            try {
                final String profileItem = PreferenceUtil.getUserString("PROFILE_DATA", null);
                if (!TextUtils.isEmpty(profileItem)) {
                    profile = new Gson().fromJson(profileItem, UserProfileData.class);
                }
                if (profile != null && profile.getCiEmail() != null) {
                    username = profile.getCiEmail();
                } else if (listener != null) {
                    AppUtils.setPresenceEnabled(false);
                    listener.onShow();
                    return;
                }
            } catch (Exception e) {
                // A profile parse failure calls onHide, then falls through to authenticate with
                // the still-empty name, where the credential check ends it.
                if (listener != null) {
                    listener.onHide();
                }
            }
        }

        authenticate(listener, username);
    }

    /**
     * The username is saved before the checks below, so it is stored even when sign-in stops. All
     * four stored CI values and the user id must be non-empty to continue.
     */
    private void authenticate(VisibilityListener listener, String userId) {
        AppUtils.saveUsername(userId);

        String clientId = PreferenceUtil.getInstance().getCiClientId();
        String clientSecret = PreferenceUtil.getInstance().getCiClientSecret();
        String refreshToken = PreferenceUtil.getInstance().getCiRefreshToken();
        String apiUrl = PreferenceUtil.getInstance().getCiUrl();

        // If any value is missing, presence is turned off and onShow fires when there is a
        // listener; the core is never contacted.
        if (TextUtils.isEmpty(clientId) || TextUtils.isEmpty(clientSecret) || TextUtils.isEmpty(refreshToken) || TextUtils.isEmpty(apiUrl) || TextUtils.isEmpty(userId)) {
            AppUtils.setPresenceEnabled(false);
            if (listener != null) {
                listener.onShow();
            }
            return;
        }

        // The device-registration URL comes from the branding response and stays null when no
        // branding is loaded; it is passed through unchanged.
        DynamicBrandingResponse brandingResponse = DynamicBranding.getBrandingResponse();
        String wdmUrl = null;
        if (brandingResponse != null) {
            wdmUrl = brandingResponse.getWdmUrl();
        }
        SparkClientContext config = new SparkClientContext();
        config.clientId = clientId;
        config.clientSecret = clientSecret;
        config.dbPath = context.getFilesDir().getAbsolutePath();
        config.wdmDeviceType = "UCONE_ANDROID";
        config.appVersion = AppVersion.getAppVersion(context);
        config.osVersion = Build.VERSION.RELEASE;
        config.osLang = Locale.getDefault().getLanguage();
        config.platformInfo = "";
        config.appType = "Android";
        config.productName = context.getString(R.string.app_name);
        config.wdmUrl = wdmUrl;
        config.ciUrl = apiUrl;
        config.userAgent = AppUtils.getUserAgent();

        // The config, refresh token, user id, listener and current presence availability are
        // handed to the core in one sign-in call.
        coreManager.signIn(context, config, refreshToken, userId, listener, AppUtils.isPresenceAvailable());
    }

    /**
     * Clearing notFoundEmails means emails that were unknown before will be searched again after
     * the next sign-in. The core is released last.
     */
    public void logout() {
        AppUtils.saveUsername(null);
        notFoundEmails.clear();
        PreferenceUtil.getInstance().clearClientConfig();
        coreManager.release(context);
    }

    /**
     * Converts an SCF conversation to a MessageBean
     */
    public MessageBean toMessageBean(ReadMarker item) {
        // The type is "chat" for one-to-one conversations and "groupchat" otherwise; group
        // conversations keep displayName null. For one-to-one, each non-self participant is tried
        // in order.
        String from = coreManager.getCurrentUserEmail();
        String contactId = item.getConversation().getConversationId();
        String type = "groupchat";
        String displayName = null;
        List<Contact> contacts = item.getConversation().getContactList();
        if (item.getConversation().getOneToOne()) {
            type = "chat";
            // resolveAvatarUrl returns a local contact's formatted name. A miss also queues the
            // email for batch lookup. On a miss, the loop falls back to the core display name and
            // stops; a resolved local name does not stop it, so a later non-self participant can
            // replace it.
            for (Contact one : contacts) {
                if (!one.getEmail().equals(from)) {
                    displayName = resolveAvatarUrl(one.getContactId(), one.getEmail());
                    if (TextUtils.isEmpty(displayName)) {
                        displayName = one.getDisplayName();
                        break;
                    }
                }
            }
            // A one-to-one conversation with no usable peer name is labelled "Unknown".
            if (TextUtils.isEmpty(displayName)) {
                displayName = "Unknown";
            }
        }

        // The last readable activity time is used as both timestamps of the bean.
        long timeStamp = item.getConversation().getLastReadableActivityDate().getTime();
        // A message-less conversation gets a fresh random id on every call; a conversation with a
        // message uses the message id instead.
        String uuid = UUID.randomUUID().toString();
        boolean isActive = false;
        String fromDisplayName = null;
        String body = "";
        // The view type starts at 2 and becomes 4 only for an unread conversation that has a
        // message. collectScfConversations later overrides it to 1.
        int messageViewType = 2;
        Message msg = item.getMessage();


        if (msg != null) {
            uuid = msg.getMessageId();

            // For the user's own last message, isActive is true and fromDisplayName holds the
            // user's email. from becomes the peer name for one-to-one, or the conversation title
            // for groups. For anyone else's message, from stays the user's email and
            // fromDisplayName comes from the local contact or the sender's core display name.
            if (from.equals(msg.getContact().getEmail())) {
                isActive = true;
                fromDisplayName = from;
                if (item.getConversation().getOneToOne()) {
                    from = displayName;
                } else {
                    from = getConversationTitle(item);
                }
            } else {
                fromDisplayName = resolveAvatarUrl(msg.getContact().getContactId(), msg.getContact().getEmail());
                if (TextUtils.isEmpty(fromDisplayName)) {
                    fromDisplayName = msg.getContact().getDisplayName();
                }
            }

            // The body is first formatted as a system message where applicable, then highlighted,
            // and only its plain text is kept.
            Spannable spannable = HtmlFormatter.toHighlightedSpannable(context, SystemMessageFormatter.formatSystemMessage(msg, context), false, null);
            body = spannable.toString();

            if (item.isUnread()) {
                messageViewType = 4;
            } else {
                messageViewType = 2;
            }
        } else {
            // With no message, the names are swapped as on the own-message one-to-one path:
            // fromDisplayName is the user's email and from is the peer name, which is null for
            // groups.
            fromDisplayName = from;
            from = displayName;
        }
        // The conversation id goes in the contact-id position. The same timestamp fills both time
        // fields, and the two empty strings are passed as they stand.
        return new MessageBean(uuid, from, displayName, contactId, body, AppUtils.getCurrentLanguage(), fromDisplayName, type, messageViewType, isActive, "", "", timeStamp, timeStamp);
    }

    /**
     * An explicit title wins. Otherwise the non-self participants are joined with " + ": a local
     * contact adds its first name, or its formatted db name when the first name is empty. An
     * unknown participant displayed as "Alpha Beta" adds "Alpha", giving for example "Sam +
     * Alpha".
     */
    public String getConversationTitle(ReadMarker item) {
        String title = item.getConversation().getTitle();
        if (!TextUtils.isEmpty(title)) {
            return title;
        }

        StringBuilder builder = new StringBuilder();
        List<Contact> contacts = item.getConversation().getContactList();
        for (Contact one : contacts) {
            if (!one.getEmail().equals(coreManager.getCurrentUserEmail())) {

                org.belrito.iris.datamodel.db.Contact2 contact2 = findContact2(one.getContactId(), one.getEmail());
                if (builder.length() != 0) {
                    builder.append(" + ");
                }
                if (contact2 != null) {
                    if (!TextUtils.isEmpty(contact2.getFirstname())) {
                        builder.append(contact2.getFirstname());
                    } else {
                        builder.append(AppUtils.formatDbContactName(contact2, true));
                    }
                } else {
                    // Trimming first keeps leading spaces from producing an empty first token; an
                    // empty display name adds an empty string.
                    builder.append(one.getDisplayName().trim().split(" ")[0]);
                }
            }
        }
        return builder.toString();
    }

    public Fragment getContactsFragment() {
        return coreManager.createHomeFragment();
    }

    public void showFragment(String uuid, FragmentManager manager) {
        coreManager.showConversationDialog(uuid, manager);
    }

    public void hideFragment(String uuid, FragmentManager manager) {
        coreManager.showParticipantsDialog(uuid, manager);
    }

    public int getStatus() {
        return coreManager.getPendingCount();
    }

    public void setListener(org.belrito.iris.listeners.MessageListener listener) {
        conversationListener = listener;
    }

    /**
     * Returns the core's read marker for the id. Every caller in this class checks the result for
     * null.
     */
    public ReadMarker getConversation(String windowId) {
        return coreManager.getReadMarker(windowId);
    }

    private boolean shouldNotify(String id, String text) {
        // A message counts as a mention only if it carries the mention marker and either the
        // current user's object-id attribute or the all-mention group attribute.
        boolean mentioned = text != null && text.contains("spark-mention") && (text.contains(HtmlFormatter.objectIdAttribute(getUserId())) || text.contains(HtmlFormatter.groupTypeAttribute(GroupMentionSpan.ALL_MENTION_KEYWORD)));
        // Decision table: a per-conversation value of 0 defers to the global core value. A mention
        // then returns true only when the global value is 2, and a plain message returns true when
        // it is non-zero. A non-zero per-conversation value returns true for a mention only at 3,
        // and for a plain message unless it is 1. Example: value 2 with a mention gives false;
        // without one it gives true.
        int mode = coreManager.getMessageCount(id);

        if (mode == 0) {
            if (mentioned) {
                return coreManager.getPendingCount() == 2;
            }
            return coreManager.getPendingCount() != 0;
        }
        if (mentioned) {
            return mode == 3;
        }
        return mode != 1;
    }

    /**
     * True only for per-conversation values 3 and 2.
     */
    public boolean isActive(String windowId) {
        int mode = coreManager.getMessageCount(windowId);
        return mode == 3 || mode == 2;
    }

    private Message getMessage(String conversationId, String messageId) {
        return coreManager.findMessage(conversationId, messageId);
    }

    public void markConversationRead(String windowId) {
        coreManager.deleteConversation(windowId);
    }

    /**
     * Collect conversations models and return them as list of MessageBeans
     */
    private ArrayList<MessageBean> collectScfConversations() {
        // Conversations with no contacts are skipped. Every remaining bean is forced to view type
        // 1. Only unread conversations with a message are counted in add, and those for which
        // shouldNotify is true are also counted in remove.
        ArrayList<MessageBean> items = new ArrayList<>();
        ArrayList<ReadMarker> data = coreManager.getConversationList();

        int add = 0;
        int unread = 0;
        MessageBean last = null;
        int remove = 0;
        long time = 0;
        boolean active = false;

        for (ReadMarker track : data) {
            if (track.getConversation().getContactList().isEmpty()) continue;
            MessageBean bean = toMessageBean(track);
            bean.setMessageViewType(1);
            items.add(bean);

            if (track.isUnread() && track.getMessage() != null) {
                add++;
                // A false result makes the conversation a candidate for the notification's
                // content; a true result only adds to remove.
                active = shouldNotify(track.getConversation().getConversationId(), track.getMessage().getMessageText());
                if (!active) {
                    // Keeps the newest candidate by creation time, and on a tie the first one seen
                    // stays. time follows whichever bean is chosen.
                    if (last == null || last.getCreatedTs() < bean.getCreatedTs()) {
                        last = bean;
                        time = bean.getCreatedTs();
                    }

                    // Only new messages of type 1 raise unread, which decides whether the
                    // notification sounds. The marker is marked read after it has been checked.
                    if (track.hasNewMessage(context)) {
                        if (track.getMessage().getType() == 1) {
                            unread++;
                        }
                        track.markRead();
                    }
                } else {
                    remove++;
                }
            }
        }
        // With no conversations at all, the notification is neither updated nor cancelled. The
        // count passed is add minus remove. Example: 5 unread conversations, 2 with shouldNotify
        // true, gives 3. One new type-1 message makes it audible. A count above zero implies at
        // least one candidate, so last is non-null whenever showNotification builds a
        // notification.
        if (!data.isEmpty()) {
            boolean isNew = unread > 0;
            if (coreManager.checkNotificationWindow(context, add, time) || isNew) {
                showNotification(last, !isNew, add - remove);
            }
        }
        Logger2.logDebug("[scf]", "getSCFConversations: " + items.size());
        return items;
    }

    public int getPendingCount() {
        return coreManager.getNotificationCount(context);
    }

    public void reset() {
        coreManager.markAllConversationsRead();
    }

    /**
     * NOTIFICATION
     *
     * @param item       - conversation
     * @param silentMode - no sound when true
     * @param unread     - number of conversations with unread messages
     */
    private void showNotification(MessageBean item, boolean silentMode, int unread) {
        // All chat messages share notification id 15001, and a count of 0 cancels it. For any
        // other count, item must be non-null.
        NotificationManager notificationManager = ((IrisApp) context).getNotificationManager();
        if (unread == 0) {
            Logger2.logDebug("SCF_NOTIFICATION", "canceling notification");
            notificationManager.cancel(15001);
            return;
        }
        Logger2.logDebug("SCF_NOTIFICATION", "updating notification");

        Intent i = new Intent(context, HomeScreenActivity.class);
        i.putExtra("threadId", item.getWindowId());
        if (item.getType() != null) {
            i.putExtra("launch-type", item.getType());
        }
        i.putExtra("launch-action", "message");
        // A random request code gives each PendingIntent a distinct identity, so
        // FLAG_UPDATE_CURRENT never reuses an earlier one that carries another thread's extras.
        SecureRandom random = new SecureRandom();
        PendingIntent pending = PendingIntent.getActivity(context, random.nextInt(), i, PendingIntent.FLAG_UPDATE_CURRENT);

        String body = item.getBody();

        boolean isLollipop = android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;

        // The channel is picked by silentMode, so sound on newer Android versions follows the
        // chosen channel.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, silentMode ? "CHAT_NOTIFICATIONS_SILENT" : "CHAT_NOTIFICATIONS_SOUND");

        // Title order: the directory contact found by the sender id, then the raw sender string,
        // then a generic new-message string.
        org.belrito.iris.datamodel.db.Contact2 cm = ContactsManager.getInstance().findContactByImpId(item.getFrom());
        if (cm != null) {
            builder.setContentTitle(AppUtils.getDbDefaultDisplayName(cm));
        } else if (!TextUtils.isEmpty(item.getFrom())) {
            builder.setContentTitle(item.getFrom());
        } else {
            builder.setContentTitle(context.getString(com.voicemanagercloud.app.android.R.string.notification_new_message));
        }
        builder.setContentText(TextFormatter.format(body));
        builder.setContentIntent(pending);
        builder.setPriority(Notification.PRIORITY_MAX);
        builder.setLights(Color.WHITE, 500, 500);
        // From API 21, a branded accent color and a white icon are used; older versions use the
        // launcher mipmap.
        if (isLollipop) {
            builder.setColor(DynamicBranding.getColor(context, com.voicemanagercloud.app.android.R.color.PrimaryBackground));
            builder.setSmallIcon(com.voicemanagercloud.app.android.R.drawable.ic_launcher_white);
        } else {
            builder.setSmallIcon(com.voicemanagercloud.app.android.R.mipmap.ic_launcher);
        }
        Notification notification = builder.build();
        // The badge number is set on the built object because the builder call above does not
        // carry it.
        notification.number = unread;

        if (!silentMode) {
            // The lowercased bean type, such as "chat" or "groupchat", is looked up as a raw
            // resource. getIdentifier returns 0 when none exists, and the default sound is used
            // instead.
            String type = item.getType() == null ? null : item.getType().toLowerCase();
            if (type != null) {
                String name = context.getPackageName();
                int id = context.getResources().getIdentifier(type, "raw", name);
                if (id != 0) {
                    notification.sound = Uri.parse("android.resource://" + name + "/" + id);
                } else {
                    type = null;
                }
            }
            if (type == null) {
                notification.defaults |= Notification.DEFAULT_SOUND;
            }
        }
        // Tapping the notification removes it.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        notificationManager.notify(15001, notification);
    }

    public void createChat(String userName, String userEmail, ConversationManager.ConversationCreate listener) {
        coreManager.createConversation(userName, userEmail, listener);
    }

    public void createGroupChat(String userName, String userEmail, ConversationManager.ConversationCreate listener) {
        coreManager.createDirectConversation(userName, userEmail, listener);
    }

    public void createRoom(String roomName, String[] memberIds, String roomDescription, ConversationManager.ConversationCreate listener) {
        coreManager.createGroupConversation(roomName, memberIds, roomDescription, listener);
    }

    @NonNull
    public List<MessageBean> mergeConversations(List<MessageBean> beans) {
        // Collecting SCF conversations here also updates the notification. Caller beans may be
        // null; the result is always a new, non-null sorted list.
        List<MessageBean> items = collectScfConversations();

        if (beans != null) {
            items.addAll(beans);
        }
        Collections.sort(items, (one, two) -> compareBeans(one, two));
        return items;
    }

    /**
     * Beans of equal view type sort newest first. Otherwise a bean of view type 2 goes ahead of
     * any other type, and other mixed pairs sort newest first. Example: (type 1, ts 100) against
     * (type 2, ts 50) puts the type 2 bean first; (type 1, ts 100) against (type 4, ts 200) puts
     * the type 4 bean first.
     */
    private static int compareBeans(MessageBean item1, MessageBean item2) {
        if (item1.getMessageViewType() == item2.getMessageViewType()) {
            return Long.compare(item2.getTimeStamp(), item1.getTimeStamp());
        } else {
            if (item1.getMessageViewType() == 2) {
                return -1;
            } else {
                if (item2.getMessageViewType() == 2) {
                    return 1;
                } else {
                    return Long.compare(item2.getTimeStamp(), item1.getTimeStamp());
                }
            }
        }
    }

    public Bitmap getAvatar(String windowId) {
        return coreManager.getConversationAvatar(windowId);
    }

    public void setAvatarBitmap(Bitmap bitmap) {
        // Uploads through the core; the two integer result values it reports are discarded by
        // noOp.
        coreManager.uploadAvatar(bitmap, (key, value) -> noOp(key, value));
    }

    private static void noOp(int key, int value) {

    }

    /**
     * Stores a one-shot listener, then asks the core for the user's image. When the image reaches
     * putAvatarBitmap, the listener fires once.
     */
    public void setAvatarCallback(AvatarListener listener) {
        avatarCallback = listener;
        coreManager.getConversationImage(getUserId());
    }

    @Override
    public void loadAvatarInto(ImageView image, String name, Bitmap bitmap, String showKey, String impId, boolean isGroup) {
        // The contact lookup runs on every branch, so a miss queues impId for batch lookup even
        // when the contact is not used. Every branch uses the group avatar type.
        org.belrito.iris.datamodel.db.Contact2 contact2 = findContact2(showKey, impId);
        int mode = AvatarDrawableGenerator.Companion.getTypeGroup();

        if (isGroup) {
            PresenceBean presenceBean = null;
            // Presence comes from the core by showKey when presence is available. Otherwise it
            // comes from PresenceManager2 through the local contact, fetched when nothing is
            // cached; with no contact, no presence is shown.
            if (AppUtils.isPresenceAvailable()) {
                presenceBean = getPresenceBean(showKey);
            } else if (contact2 != null) {
                presenceBean = PresenceManager2.getInstance().getPresenceByJid(contact2.getContactId());
                if (presenceBean == null) {
                    presenceBean = PresenceManager2.getInstance().fetchContactPresence(contact2, null);
                }
            }
            Drawable avatar;
            if (bitmap != null) {
                avatar = AvatarBitmapDrawableBuilder.fromBitmap(new BitmapDrawable(context.getResources(), bitmap)).presence(presenceBean).avatarType(mode).build();
            } else {
                // Without a bitmap, a fixed-size initials avatar is drawn on the branded avatar
                // background.
                String initials = AppUtils.getInitialsForNames(name, null);
                avatar = AvatarBitmapDrawableBuilder.withSize(context.getResources().getDimensionPixelSize(com.voicemanagercloud.app.android.R.dimen.RestrictiveLabelStyle)).presence(presenceBean).avatarType(mode).buildWithLetter(initials, DynamicBranding.getColor(AppUtils.getAppContext(), com.voicemanagercloud.app.android.R.color.AvatarBackground));
            }
            image.setImageDrawable(avatar);
        } else if (bitmap != null) {
            image.setImageBitmap(AppUtils.makeCircular(bitmap));
        } else {
            avatarLoader.loadAvatarWithNames(null, image, name, null, mode, null);
        }
    }

    /**
     * Loading progress callback
     *
     * @param progress - loading progress
     */
    @Override
    public void setCacheSize(int progress) {
        if (conversationListener != null) {
            conversationListener.onProgress(progress);
        }
    }

    public synchronized boolean register(HashMap<String, String> sendData, String groupId) {
        // Synchronized so concurrent sends do not both trigger a session restart. When the core
        // neither sent nor queued the message and is not ready, sign-in restarts with no listener.
        // The message itself is not retried here, and false is still returned.
        boolean sent = coreManager.sendOrQueueMessage(sendData, groupId);
        if (!sent) {
            if (!coreManager.isReady()) {
                startSession(null);
            }
        }
        return sent;
    }

    /**
     * SCF capi push token
     */
    @Override
    public String getCacheDirectory() {
        // Returns null when no push token has been stored.
        return PreferenceUtil.getUserString("KEY_GCM_TOKEN", null);
    }

    @Override
    public String resolveAvatarUrl(String id, String imp) {
        // Returns the local contact's formatted display name, or null. A miss also queues imp for
        // batch lookup through findContact2.
        org.belrito.iris.datamodel.db.Contact2 contact2 = findContact2(id, imp);
        if (contact2 != null) {
            return AppUtils.formatDbContactName(contact2, true);
        }
        return null;
    }

    /**
     * Contact data to feature flag
     *
     * @param id - contact id
     * @return set of flags
     */
    @Override
    public FeatureFlags findContact(String id, String impId) {
        // An unknown contact gets default flags. For a known one, audio and muted are always set,
        // video follows DialManager, and locked is set when the room type is 1.
        FeatureFlags flags = new FeatureFlags();
        org.belrito.iris.datamodel.db.Contact2 contact2 = findContact2(id, impId);
        if (contact2 != null) {
            flags.setAudioEnabled(true);
            flags.setVideoEnabled(DialManager.getInstance().canCallNow());
            flags.setMuted(true);
            String chatId = RoomManager.getInstance().getChatId(contact2.getContactId(), contact2.getResolvedImpId());

            // visible and active are mutually exclusive: a chat id without a room gives visible, a
            // chat id with a room gives active, and no chat id gives neither.
            flags.setVisible(!TextUtils.isEmpty(chatId) && !MucManager.getInstance().hasRoom(chatId));
            flags.setActive(!TextUtils.isEmpty(chatId) && MucManager.getInstance().hasRoom(chatId));
            flags.setLocked(RoomManager.getInstance().getRoomTypeFor(contact2.getContactId()) == 1);
        }
        return flags;
    }

    public void notifyChanged() {
        coreManager.notifyChanged();
    }

    @Override
    public void pruneCache() {
        // Re-uploads the cached avatar stored under the current username; nothing happens when
        // none is cached.
        BitmapDrawable drawable = ImageCacheManager.getInstance(context).getBitmap(HttpManager.getInstance().getUsername());
        if (drawable != null) {
            setAvatarBitmap(drawable.getBitmap());
        }
    }

    @Override
    public void saveCache() {
        if (conversationListener != null) {
            conversationListener.onLoadFinish();
        }
    }

    @Override
    public void loadCache() {
        if (changeListener != null) {
            changeListener.onChange();
        }
    }

    @Override
    public Bitmap getAvatarBitmap(String uri) {
        // Two-level lookup: the shared image cache first, then the core thumbnail, which is stored
        // back under the same uri. Returns null when both miss.
        Bitmap bitmap;
        BitmapDrawable drawable = ImageCacheManager.getInstance(context).getBitmap(uri);
        if (drawable == null) {
            bitmap = coreManager.getThumbnail(uri);

            if (bitmap != null) {
                ImageCacheManager.getInstance(context).addBitmap(uri, new BitmapDrawable(context.getResources(), bitmap), null, null, null);
            }
        } else {
            bitmap = drawable.getBitmap();
        }
        return bitmap;
    }

    @Override
    public Bitmap getCachedAvatar(String uri) {
        // Same two-level lookup using the core's full image. The uri keys are shared with
        // getAvatarBitmap, so whichever bitmap was cached first under a uri is returned by both.
        Bitmap bitmap;
        BitmapDrawable drawable = ImageCacheManager.getInstance(context).getBitmap(uri);
        if (drawable == null) {
            bitmap = coreManager.getImage(uri);

            if (bitmap != null) {
                ImageCacheManager.getInstance(context).addBitmap(uri, new BitmapDrawable(context.getResources(), bitmap), null, null, null);
            }
        } else {
            bitmap = drawable.getBitmap();
        }
        return bitmap;
    }

    @Override
    public void invalidateCache() {
        Logger2.logDebug("ScfModuleManager", " onReAuthRequired");
        Intent i = new Intent(context, HomeScreenActivity.class);
        i.setAction("action_logout");
        // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from the application
        // context rather than from an activity.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(i);
    }

    /**
     * Update change listener instance
     *
     * @param listener - callback to use
     */
    public void setChangeListener(ChangeListener listener) {
        changeListener = listener;
    }

    /**
     * Get current user's contact id
     *
     * @return id string
     */
    public String getUserId() {
        return coreManager.getCurrentUserContactId();
    }

    /**
     * Returns the first participant whose email differs from the user's, as a local contact. The
     * result is null when that participant is not found locally (it is then queued for lookup),
     * when no such participant exists, or when the conversation is unknown.
     */
    public org.belrito.iris.datamodel.db.Contact2 getPeerContact(String windowId) {
        ReadMarker readMark = getConversation(windowId);
        if (readMark != null) {
            List<Contact> contacts = readMark.getConversation().getContactList();
            for (Contact one : contacts) {
                if (!one.getEmail().equals(ChatManager.getInstance().getCurrentUserEmail())) {
                    return findContact2(one.getContactId(), one.getEmail());

                }
            }
        }
        return null;
    }

    public void dismissConversation(String windowId) {
        coreManager.archiveConversation(windowId);
    }

    public boolean hasConversation(String windowId) {
        return coreManager.isArchived(windowId);
    }

    public org.belrito.iris.datamodel.db.Contact2 findContact2(String userId, String imId) {
        // Lookup order: the contacts cache by id, then the database by CI user id. Only when both
        // miss is imId pushed for batch lookup, and the caller gets null.
        org.belrito.iris.datamodel.db.Contact2 contact = ContactsManager.getInstance().getCachedContact(userId);
        if (contact == null) {
            contact = lookupContactByUserId(userId);
        }

        if (contact != null) {
            return contact;
        } else {
            contactEmailSubject.onNext(imId);
        }
        return null;
    }

    /**
     * Search for contact by CI userId (if contact exists)
     *
     * @param id - user id
     * @return contact object
     */
    public org.belrito.iris.datamodel.db.Contact2 lookupContactByUserId(String id) {
        try {
            // Any exception, including a failed cast or a database error, is swallowed, and null
            // is returned.
            String itemId = ((org.belrito.iris.app.IrisApp) AppUtils.getAppContext().getApplicationContext()).getDatabase().findContactIdByCiUserId(id);

            if (!TextUtils.isEmpty(itemId)) {
                return ContactsManager.getInstance().findContactById(itemId);
            }
        } catch (Exception e) {

        }
        return null;
    }

    /**
     * For a one-to-one conversation, returns the first participant id that is not the user's. In
     * every other case, including unknown or group conversations, the window id itself is
     * returned.
     */
    public String getOtherContactId(String windowId) {
        ReadMarker marker = getConversation(windowId);
        if (marker != null) {
            Conversation conversation = marker.getConversation();
            if (conversation != null && conversation.getOneToOne()) {
                List<Contact> contacts = conversation.getContactList();
                for (Contact one : contacts) {
                    if (!one.getContactId().equals(coreManager.getCurrentUserContactId())) {
                        return one.getContactId();
                    }
                }
            }
        }
        return windowId;
    }

    /**
     * Caches the contacts found by a directory search
     *
     * @param array - responses
     */
    private void verifyContacts(ArrayList<DirectoryEntry> array) {
        // Entries without a CI detail id are skipped. A non-null list always triggers
        // notifyChanged, even when nothing was cached.
        if (array != null) {
            for (DirectoryEntry info : array) {
                if (info != null && info.getCiDetailId() != null) {
                    Logger2.logDebug("[ SCF ]", "Contact Found verifyCIFound " + info.getCiDetailEmail());
                    ContactsManager.getInstance().cacheUserContact(info, info.getCiDetailId());
                }
            }
            coreManager.notifyChanged();
        }
    }

    public void reloadConversations() {
        coreManager.refreshSession();
    }

    public void enableNotifications() {
        // Same core call as onAppBackground.
        coreManager.setSyncMode(true);
    }

    public void disableNotifications() {
        coreManager.setSyncMode(false);
    }

    /**
     * Reports each participant of the conversation to the participant listener
     *
     * @param windowId
     */
    public void addParticipants(String windowId) {
        // Each participant is converted even when no listener is set, though nothing is then
        // reported. The current user is marked "owner".
        ReadMarker conversation = getConversation(windowId);
        if (conversation != null) {

            List<Contact> contacts = conversation.getConversation().getContactList();
            MUCParticipant current;
            for (Contact one : contacts) {
                current = toParticipant(one);
                if (one.getContactId().equals(getUserId())) {
                    current.setAffiliation("owner");
                }
                if (mucListener != null) {
                    mucListener.onParticipantChanged(windowId, current);
                }
            }
        }
    }

    public boolean isGroupChat(String windowId) {
        return coreManager.hasExternalParticipants(windowId);
    }

    public void setListener(ParticipantCallback listener) {
        mucListener = listener;
    }

    public void clearMucListener() {
        mucListener = null;
    }

    private MUCParticipant toParticipant(Contact one) {
        // Looks only in the database by CI user id, not in the contacts cache, and queues nothing
        // on a miss. The phone id is always the core contact id; the names come from the local
        // contact or from the core contact.
        org.belrito.iris.datamodel.db.Contact2 contact2 = lookupContactByUserId(one.getContactId());
        MUCParticipant participant = new MUCParticipant();
        participant.setPhoneId(one.getContactId());

        if (contact2 != null) {
            participant.setFirstName(AppUtils.formatDbContactName(contact2, true));
            participant.setNickname(contact2.getContactId());
        } else {
            participant.setFirstName(one.getDisplayName());
            participant.setNickname(one.getEmail());
        }
        return participant;
    }

    public void clearPending() {
        // Clears the in-flight email set; the overload taking an id instead starts a core search.
        pendingEmailSearches.clear();
    }

    public void clearPending(String contactId) {
        coreManager.startSearch(contactId);
    }

    public int getPresenceCount() {
        return coreManager.getNetworkStatus();
    }

    /**
     * @param conversationId - conversation id
     * @param contactId - contact id
     */
    public void removeParticipant(String conversationId, String contactId) {
        // The listener is told through onNicknameChanged only when the core reports success.
        coreManager.performAction(conversationId, contactId, result -> onParticipantRemoved(conversationId, contactId, result));
    }

    private void onParticipantRemoved(String conversationId, String contactId, boolean result) {
        if (result && mucListener != null) {
            mucListener.onNicknameChanged(conversationId, contactId);
        }
    }

    public void subscribeContacts(String conversationId, ArrayList<String> contactId) {
        for (String item : contactId) {
            // One core call per id. On success the core contact is converted and reported; the
            // error code and message are ignored.
            coreManager.performActionWithError(conversationId, item, (success, code, error) -> onParticipantUpdated(item, conversationId, success, code, error));
        }
    }

    private void onParticipantUpdated(String contactId, String windowId, boolean success, int code, String error) {
        if (success && mucListener != null) {
            Contact one = getContact(contactId);
            if (one != null) {
                MUCParticipant participant = toParticipant(one);
                mucListener.onParticipantChanged(windowId, participant);
            }
        }
    }

    public Contact getContact(String contactId) {
        return coreManager.getContact(contactId);
    }

    /**
     * Converts SCF presence to a PresenceBean
     *
     * @param contactId
     * @return
     */
    public PresenceBean getPresenceBean(String contactId) {
        // Returns null for a missing presence or any state outside 2 to 8. Each handled state sets
        // its own priority and status string; states 3 and 4 also carry a date, the last-active
        // and the expiry time.
        Presence presence = coreManager.getPresence(contactId);
        if (presence != null) {
            int presenceState = presence.getPresenceState();
            PresenceBean item = null;
            switch (presenceState) {
                case 2:
                    item = new PresenceBean();
                    item.setPriority(-10);
                    item.setShow(context.getString(com.voicemanagercloud.app.android.R.string.internal_status_online));
                    return item;
                case 3:
                    item = new PresenceBean();
                    item.setPriority(-30);
                    item.setShow(context.getString(com.voicemanagercloud.app.android.R.string.internal_status_away));
                    item.setScfDate(presence.getLastActiveTime());
                    return item;
                case 4:
                    item = new PresenceBean();
                    item.setPriority(100);
                    item.setShow(context.getString(com.voicemanagercloud.app.android.R.string.internal_status_dnd));
                    item.setScfDate(presence.getExpiresTime());
                    return item;
                case 5:
                    item = new PresenceBean();
                    item.setPriority(105);
                    item.setShow(context.getString(com.voicemanagercloud.app.android.R.string.internal_status_away));
                    return item;
                case 6:
                    item = new PresenceBean();
                    item.setPriority(80);
                    item.setShow(context.getString(com.voicemanagercloud.app.android.R.string.internal_status_dnd));
                    return item;

                case 7:
                    item = new PresenceBean();
                    item.setPriority(60);
                    item.setShow(context.getString(com.voicemanagercloud.app.android.R.string.internal_status_dnd));
                    return item;
                case 8:
                    item = new PresenceBean();
                    item.setPriority(128);
                    item.setShow(context.getString(com.voicemanagercloud.app.android.R.string.internal_status_dnd));
                    return item;
            }
        }
        return null;
    }

    public void refresh() {
        coreManager.clearSignInListener();
    }

    public void setPresence(PresenceBean presenceBean, PresenceManager.SetPresenceCallback callback) {
        // Each duration label maps to hours × 60 × 60; two hours gives 7200. A label matching none
        // of them leaves 0.
        int millis = 0;

        if (presenceBean.getShow().equals(context.getString(com.voicemanagercloud.app.android.R.string.scf_presence_time_half))) {
            millis = 30 * 60;
        } else if (presenceBean.getShow().equals(context.getString(com.voicemanagercloud.app.android.R.string.scf_presence_time_one))) {
            millis = 60 * 60;
        } else if (presenceBean.getShow().equals(context.getString(com.voicemanagercloud.app.android.R.string.scf_presence_time_two))) {
            millis = 2 * 60 * 60;
        } else if (presenceBean.getShow().equals(context.getString(com.voicemanagercloud.app.android.R.string.scf_presence_time_four))) {
            millis = 4 * 60 * 60;
        } else if (presenceBean.getShow().equals(context.getString(com.voicemanagercloud.app.android.R.string.scf_presence_time_eight))) {
            millis = 8 * 60 * 60;
        } else if (presenceBean.getShow().equals(context.getString(com.voicemanagercloud.app.android.R.string.scf_presence_time_day))) {
            millis = 24 * 60 * 60;
        }

        coreManager.setPresence(millis, callback);
    }

    public boolean isDoNotDisturb() {
        Presence current = coreManager.getPresence(coreManager.getCurrentUserContactId());
        // False when the user's presence is unknown; true only for state 4.
        return current != null && current.getPresenceState() == 4;
    }

    public void addPresenceListener(PresenceManager.PresenceNotification listener) {
        coreManager.addPresenceListener(listener);
    }

    public void removePresenceListener(PresenceManager.PresenceNotification listener) {
        coreManager.removePresenceListener(listener);
    }
    /**
     * Resolve phone presence from email and register callback
     *
     * @param email - contact email
     * @param presenceTracker - callback
     */
    public void requestPresence(final String email, final PresenceTracker presenceTracker) {
        Logger2.logDebug("[scf presence]", "requestContactPresence");

        // When local subscriber details already have a CI id, the tracker subscribes and receives
        // the current presence at once. Otherwise a directory search by email runs first.
        SubscriberDetails original = AppUtils.findContact((String) null, email);
        if (original == null || TextUtils.isEmpty(original.getCiDetailId())) {
            org.belrito.iris.call.ContactsManager.getInstance().searchContacts(true, email, org.belrito.iris.call.ContactsManager.getInstance().getDefaultSources(), new DirectoryListener() {

                @Override
                public void onError2(XsiException ex) {
                }

                @Override
                public void onResult(ArrayList<DirectoryEntry> contacts, String term) {

                    SubscriberDetails temp = null;
                    if (contacts != null && contacts.size() > 0) {
                        // The first hit's id and email are used to resolve the details; with no
                        // hits, the lookup is retried by email alone. Errors from the search are
                        // ignored.
                        temp = AppUtils.findContact(contacts.get(0).getId(), contacts.get(0).getEmailAddress());
                    } else {
                        temp = AppUtils.findContact((String) null, email);
                    }
                    if (temp != null && !TextUtils.isEmpty(temp.getCiDetailId())) {
                        List<String> list = new ArrayList<>();
                        list.add(temp.getCiDetailId());
                        presenceTracker.subscribe(list);
                        presenceTracker.onPresenceChanged(coreManager.getPresence(temp.getCiDetailId()));
                    } else {
                        Logger2.logError("[scf presence]", "Can't monitor presence!");
                    }
                }

                @Override
                public void onResultPage(ArrayList<DirectoryEntry> contacts, String term, DirectoryType directoryType, int count) {
                    // Every result page repeats the whole resolution, so the tracker can be
                    // subscribed once per page.
                    onResult(contacts, term);
                }
            }, -1, true);
        } else {
            List<String> ids = new ArrayList<>();
            ids.add(original.getCiDetailId());
            presenceTracker.subscribe(ids);
            presenceTracker.onPresenceChanged(coreManager.getPresence(original.getCiDetailId()));
        }
    }

    /**
     * Looks up unknown contact emails in batches of 50 and caches the matching contacts;
     * a batch whose lookup fails is skipped, so later ones are still looked up
     */
    private void subscribeIncomingContacts() {
        // buffer(50) emits only after 50 emails have gathered, so fewer misses wait until the
        // batch fills. Example: 49 misses sit buffered, and the 50th triggers one request. Empty
        // lists are filtered out, and failed requests become empty streams instead of errors.
        contactEmailSubject.buffer(50).filter(list -> isNotEmpty(list)).flatMap(list -> fetchSubscriberDetails(list)).flatMap(subContactsList -> createContactObservable(subContactsList)).subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.schedulers.Schedulers.io()).subscribe(new io.reactivex.observers.ResourceObserver<List<DirectoryEntry>>() {
            @Override
            public void onNext(List<DirectoryEntry> contacts) {
                processResults(contacts);
            }

            @Override
            public void onError(Throwable contacts) {
                Logger2.logDebug("SCFModuleManager", contacts.getMessage() != null ? contacts.getMessage() : "");
            }

            @Override
            public void onComplete() {
            }

            public void processResults(List<DirectoryEntry> contacts) {
                Logger2.logDebug("SCFModuleManager", "processed result " + contacts.size());
                // An entry needs a CI id or a CI email to be cached; it is keyed by the id when
                // present, otherwise by the email. notifyChanged runs once per non-empty batch.
                if (contacts.size() > 0) {
                    for (DirectoryEntry oneContact : contacts) {
                        if (oneContact.getCiDetailId() != null || oneContact.getCiDetailEmail() != null) {
                            org.belrito.iris.call.ContactsManager.getInstance().cacheUserContact(oneContact, oneContact.getCiDetailId() == null ? oneContact.getCiDetailEmail() : oneContact.getCiDetailId());
                        }
                    }
                    coreManager.notifyChanged();
                }
            }
        });
    }

    private static boolean isNotEmpty(List<String> list) throws Exception {
        return list.size() > 0;
    }

    private static io.reactivex.ObservableSource<List<SubscriberDetailsResponse>> fetchSubscriberDetails(List<String> contacts) throws Exception {
        Logger2.logDebug("SCFModuleManager", "subContactIds size " + contacts.size());
        // The HashSet removes duplicate emails within one batch. A failed request completes
        // without emitting, so the outer chain keeps running.
        return UCaaSManager.getInstance().getSubscriberDetails(new HashSet<>(contacts), SubscriberDetailsRequest.SearchType.EMAIL).onErrorResumeNext(io.reactivex.Observable.empty());
    }

    private io.reactivex.Observable<List<DirectoryEntry>> createContactObservable(List<SubscriberDetailsResponse> subContactsList) {
        return io.reactivex.Observable.create(emitter -> emitContacts(subContactsList, emitter));
    }

    private void emitContacts(List<SubscriberDetailsResponse> subContactsList, io.reactivex.ObservableEmitter<List<DirectoryEntry>> emitter) throws Exception {
        List<DirectoryEntry> results = new ArrayList<>();
        for (SubscriberDetailsResponse oneContact : subContactsList) {
            // A "Not Found" response with CI details starts a directory search by its CI email.
            // Every other response, including a "Not Found" without details, is mapped to a
            // DirectoryEntry.
            if (oneContact.getMessage() != null && "Not Found".equalsIgnoreCase(oneContact.getMessage()) && oneContact.getCiDetails() != null) {
                // Search the unknown contact
                Logger2.logDebug("[ SCF ]", "Contact Not Found on subscriberDetails" + oneContact.getCiDetails().getEmail());
                searchUnknownContact(oneContact.getCiDetails().getEmail());
            } else {
                DirectoryEntry oneDM = new DirectoryEntry();
                oneDM.setImpId(oneContact.getImpid());
                oneDM.setId(oneContact.getBwuserid());
                oneDM.setFirstName(oneContact.getFirstname());
                oneDM.setLastName(oneContact.getLastname());
                oneDM.setEmailAddress(oneContact.getEmailAddress());
                oneDM.setExtension(oneContact.getExtension());
                oneDM.setNumber(oneContact.getPrimaryphonenumber());
                if (oneContact.getCiDetails() != null) {
                    oneDM.setCiDetailEmail(oneContact.getCiDetails().getEmail());
                    oneDM.setCiDetailId(oneContact.getCiDetails().getId());
                }
                results.add(oneDM);
            }
        }
        // Emits exactly one list, possibly empty, then completes.
        emitter.onNext(results);
        emitter.onComplete();
    }

    private void searchUnknownContact(String userId) {
        // Search the contact if we don't have it
        if (!notFoundEmails.contains(userId) && !pendingEmailSearches.contains(userId)) {
            pendingEmailSearches.add(userId);

            org.belrito.iris.call.ContactsManager.getInstance().startSearchWithSources(2, userId, org.belrito.iris.call.ContactsManager.getInstance().getDefaultSources(), new ContactsListener() {
                @Override
                public void onResult(ArrayList<DirectoryEntry> array, String queryText) {
                    verifyContacts(array);
                    if (array == null || array.size() == 0) {
                        Logger2.logDebug("[ SCF ]", "Contact Not Found onSearchCompleted " + queryText);
                        notFoundEmails.add(queryText);
                    }
                    // The pending entry is removed by the query string the callback reports, so it
                    // is released only when that string matches the email added here.
                    pendingEmailSearches.remove(queryText);
                }

                @Override
                public void onResultPage(ArrayList<DirectoryEntry> arrayList, String value, DirectoryType directoryType, int count) {
                    verifyContacts(arrayList);
                    if (arrayList == null || arrayList.size() == 0) {
                        Logger2.logDebug("[ SCF ]", "Contact Not Found onSearchUpdated " + value);
                        notFoundEmails.add(value);
                    }
                    pendingEmailSearches.remove(value);
                }

                @Override
                public void onContactsLoaded(ArrayList<DirectoryEntry> arrayList, String s) {
                    // Caches whatever was loaded but leaves both tracking sets unchanged.
                    verifyContacts(arrayList);
                }

                @Override
                public void onError2(XsiException xsiException) {
                }
            }, false, 0);
        }
    }

    /**
     * The scheme handed to the core at initialization. Each color getter resolves a branded
     * resource color for the given context.
     */
    public static class ScfColors extends ColorScheme {
        @Override
        public void styleEditText(EditText editText) {
            com.belrito.android.common.branding.DynamicBranding.applyEditTextBranding2(editText);
        }

        @Override
        public void styleButton(Button button) {
            com.belrito.android.common.branding.DynamicBranding.applyDisabledButtonStyle(button.getContext(), button);
        }

        @Override
        public Drawable getPlaceholderDrawable() {
            return AppUtils.getTintedDrawable(com.voicemanagercloud.app.android.R.drawable.dialpad_call, com.voicemanagercloud.app.android.R.color.ContentBackground);
        }

        @Override
        public int getContentBackground(Context context) {
            return DynamicBranding.getColor(context, com.voicemanagercloud.app.android.R.color.ContentBackground);
        }

        @Override
        public int getPrimaryContentText(Context context) {
            return DynamicBranding.getColor(context, com.voicemanagercloud.app.android.R.color.PrimaryContentText);
        }

        @Override
        public int getSecondaryContentText(Context context) {
            return DynamicBranding.getColor(context, com.voicemanagercloud.app.android.R.color.SecondaryContentText);
        }

        @Override
        public int getTertiaryContentText(Context context) {
            return DynamicBranding.getColor(context, com.voicemanagercloud.app.android.R.color.TertiaryContentText);
        }

        @Override
        public int getDimmedText(Context context) {
            return DynamicBranding.getColor(context, com.voicemanagercloud.app.android.R.color.DimmedText);
        }

        @Override
        public int getChatBackground(Context context) {
            return DynamicBranding.getColor(context, com.voicemanagercloud.app.android.R.color.ChatBackground);
        }

        @Override
        public int getIncomingChatBalloonBackground(Context context) {
            return DynamicBranding.getColor(context, com.voicemanagercloud.app.android.R.color.IncomingChatBalloonBackground);
        }

        @Override
        public int getOutgoingChatBalloonBackground(Context context) {
            return DynamicBranding.getColor(context, com.voicemanagercloud.app.android.R.color.OutgoingChatBalloonBackground);
        }

        @Override
        public int getPrimaryText(Context context) {
            return DynamicBranding.getColor(context, com.voicemanagercloud.app.android.R.color.PrimaryText);
        }

        @Override
        public int getPrimaryButton(Context context) {
            return DynamicBranding.getColor(context, com.voicemanagercloud.app.android.R.color.PrimaryButton);
        }

        @Override
        public int getPrimaryBackground(Context context) {
            return DynamicBranding.getColor(context, com.voicemanagercloud.app.android.R.color.PrimaryBackground);
        }

        @Override
        public int getSeparators(Context context) {
            return DynamicBranding.getColor(context, com.voicemanagercloud.app.android.R.color.Separators);
        }

        @Override
        public int getSymbolicRed(Context context) {
            return DynamicBranding.getColor(context, com.voicemanagercloud.app.android.R.color.SymbolicOrange);
        }
    }

    /**
     * Logs the current instance out before dropping it, so the next getInstance initializes a
     * fresh core.
     */
    public static void resetInstance() {
        if (instance != null) {
            instance.logout();
        }
        instance = null;
    }

    /** Told when a presence change is done: true when the server took it. */
    public interface ProgressIndicatorListener {
        void onResult(boolean status);
    }

    /** Publishes the user's presence to the messaging gateway. */
    public void setPresence(PresenceBean presence, ProgressIndicatorListener listener) {
        // Uses version 4 when AlertMeFirst is available, otherwise 3. The listener gets true only
        // for a response with a body that is not an error; a non-success status, whose body is
        // null, or a network failure gives false.
        int version = AppUtils.isAlertMeFirstAvailable() ? 4 : 3;
        PresenceManager2.getInstance().updatePresence(version, presence, new retrofit2.Callback<UMSResponse>() {
            @Override
            public void onResponse(retrofit2.Call<UMSResponse> call, retrofit2.Response<UMSResponse> response) {
                UMSResponse body = response.body();
                listener.onResult(body != null && !body.isErrorResponse());
            }

            @Override
            public void onFailure(retrofit2.Call<UMSResponse> call, Throwable t) {
                listener.onResult(false);
            }
        });
    }

    public void onAppBackground() {
        // Same core call as enableNotifications, and onAppForeground matches disableNotifications.
        coreManager.setSyncMode(true);
    }

    public void onAppForeground() {
        coreManager.setSyncMode(false);
    }

    public void refreshSession() {
        // Same core call as reloadConversations.
        coreManager.refreshSession();
    }
}
