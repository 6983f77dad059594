/*
 * Firebase push payloads are received here and offered first to call, presence and group-chat
 * handlers; anything they leave becomes a badge update, a sync request or a chat notification.
 * Each incoming message is queued on one worker thread, where handleMessage copies the string data
 * map into a Bundle and branches on its "type" value. New-text pushes either start a message fetch
 * whose callback posts the notification, or post it at once from locally stored counts. Both paths
 * meet in notifyNewMessage, which builds the system notification and may start the heads-up
 * overlay service. Notifications are tagged with the thread id under one shared ID, so each thread
 * shows one entry, which read pushes cancel.
 */
package org.belrito.iris.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.app.RemoteInput;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.log.Logger2;
import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.belrito.android.umslibrary.response.MessageResponse;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.voicemanagercloud.app.android.R;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.belrito.iris.analytics.Analytics;
import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.app.IrisApp;
import org.belrito.iris.callback.CallingModuleManager;
import org.belrito.iris.callback2.ScfModuleManager;
import org.belrito.iris.call.ContactsManager;
import org.belrito.iris.call.MucManager;
import org.belrito.iris.call.PermissionManager;
import org.belrito.iris.call.XsiSessionManager;
import org.belrito.iris.text.TextFormatter;
import org.belrito.iris.customviews.AvatarDrawableGenerator;
import org.belrito.iris.datamodel.db.Contact2;
import org.belrito.iris.datamodel.db.DatabaseManager;
import org.belrito.iris.datamodel.db.MessageBean;
import org.belrito.iris.http.HttpManager;
import org.belrito.iris.service.NotificationReplyService;
import org.belrito.iris.util.AppUtils;
import org.belrito.iris.util.DynamicBranding;
import org.belrito.iris.util.PreferenceUtil;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Service for push messages and token refreshes; its single lazily created worker thread handles
 * pushes one at a time in arrival order.
 */
public class GCMListenerService extends FirebaseMessagingService {

    /**
     * Shared notification ID; with the thread id as tag it names one notification per
     * conversation, used both to post and to cancel.
     */
    public static final int MESSAGES_NOTIFICATION_ID = 5001;
    private static final String TAG = "GCMListenerService";
    /**
     * Created on the first push by ensureExecutor and reused for the life of this service
     * instance.
     */
    protected ExecutorService executor;

    @Override
    public void onNewToken(String token) {
        // Registration runs on its own thread with the new token, so this callback returns without
        // waiting for it.
        super.onNewToken(token);
        PushRegistrationThread pushRegistrationThread = new PushRegistrationThread(token);
        pushRegistrationThread.start();
    }

    /**
     * Copies every entry as a string extra; an empty map gives an empty Bundle, and later lookups
     * of absent keys return null or the given default.
     */
    private Bundle toBundle(Map<String, String> map) {
        Bundle bundle = new Bundle();
        for (Map.Entry<String, String> entry : map.entrySet()) {
            bundle.putString(entry.getKey(), entry.getValue());
        }
        return bundle;
    }

    /**
     * Lazy creation of a single-thread executor, so handleMessage calls from this service run
     * strictly one after another rather than concurrently.
     */
    protected void ensureExecutor() {
        if (executor == null) {
            executor = Executors.newSingleThreadExecutor();
        }
    }

    @Override
    public void onMessageReceived(final RemoteMessage message) {
        ensureExecutor();
        Logger2.logDebug(TAG, "onMessageReceived");
        executor.execute(new Runnable() {
            @Override
            public void run() {
                Logger2.logDebug(TAG, "Run inside executor");
                handleMessage(message);
            }
        });
    }

    /**
     * Configuration loading is subscribed on the io scheduler with results delivered on the main
     * thread, but the caller does not wait, so the current push goes on with whatever
     * configuration already exists.
     */
    private void initializeInBackground() {
        Logger2.logDebug(TAG, "doInitializationInBackground");
        IrisApp irisApp = (IrisApp) getApplicationContext();
        irisApp.getNotificationHelper()
                .loadConfigStream()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((Consumer<AppUtils.OptionalValue<ConfigDetailsBean>>) result -> onInitSuccess(result),
                        error -> onInitError(error));
    }

    private static void onInitSuccess(AppUtils.OptionalValue result) throws Exception {
        Logger2.logDebug(TAG, "Initialization done");
    }

    /**
     * Errors are only logged; nothing here retries the load.
     */
    private static void onInitError(Throwable error) throws Exception {
        Logger2.logDebug(TAG, "Initialization error");
        Logger2.logException(TAG, error.getMessage(), error);
    }

    /**
     * Handler order matters: logged-out check, call handler, presence handler, badge, type check,
     * group-chat events, then analytics and per-type actions; a handler that claims the push ends
     * processing.
     */
    private void handleMessage(RemoteMessage message) {
        Logger2.logDebug(TAG, "processMessageReceived");
        final Bundle bundle = toBundle(message.getData());

        // An empty stored password counts as logged out, so the push is dropped before any
        // handler, call pushes included, sees it.
        if (TextUtils.isEmpty(PreferenceUtil.getPassword())) {
            Logger2.logDebug(TAG, "user logged out in offline mode");
            return;
        }

        try {
            CallingModuleManager callingModuleManager = CallingModuleManager.getInstance();
            // Loading is started when configuration is missing but is not awaited before the call
            // handler runs.
            if (!callingModuleManager.hasConfig()) {
                initializeInBackground();
            }

            HashMap<String, String> map = new HashMap<>(message.getData());
            // The call handler receives its own copy of the data map; when it claims the push, no
            // badge or notification work follows.
            boolean isCallPushNotification = CallController.getInstance().onNewPushNotification(map);

            if (isCallPushNotification) {
                Logger2.logDebug(TAG, "Call Related PN received and processed by CallPushNotificationsManager");
                return;
            }

            // Presence handling is tried only when presence is enabled, and receives the data
            // together with the message id.
            if (AppUtils.isPresenceEnabled() && ScfModuleManager.getInstance().register(map, message.getMessageId())) {
                Logger2.logDebug(TAG, "SCF Related PN received and processed by ScfModuleManager");
                return;
            }
        } catch (Exception e) {
            // An exception from either handler is logged and processing falls through to the
            // generic path below instead of dropping the push.
            Logger2.logException(TAG, e.getMessage(), e);
        }

        final String from = message.getFrom();
        final String data = bundle != null ? bundle.toString() : null;
        // The Bundle text is passed through maskContent before it is logged, so the "content"
        // value is shortened in the log.
        final String logdata = !TextUtils.isEmpty(data) ? maskContent(data) : data;
        final String unreadcount = bundle.getString("badge", null);
        Logger2.logDebug(TAG, "onMessageReceived updated badge count received " + unreadcount);
        // A missing or unparsable "badge" gives 0, for example "7" gives 7 and "abc" gives 0. The
        // preference is written only when the key exists, but the parsed value, possibly 0, is
        // still passed to later steps.
        int badge = AppUtils.parseIntOrDefault(unreadcount, 0);
        if (unreadcount != null) {
            PreferenceUtil.setUserInt("notification_unread_count", badge);
        }

        Logger2.logVerbose(TAG, "Received Push message from:" + from + "\t Bundle" + logdata);

        final String type = bundle.getString("type");
        // Pushes without a type stop here, after the badge preference has already been written.
        if (type == null) {
            Logger2.logDebug(TAG, "Received Push message without type. Ignoring");
            return;
        }

        //handling MucEvent
        if (MucManager.getInstance().handleMucEvent(type, bundle)) {
            // A group-chat event consumed by MucManager ends processing before analytics and
            // notifications.
            return;
        }

        Logger2.logDebug(TAG, "Received Push message. Data : " + logdata);
        IrisApp irisApp = (IrisApp) getApplication();
        HttpManager httpManager = HttpManager.getInstance();
        final boolean fromTextEvent;

        //Tracking push notification events...
        String silentAlert = bundle.getString("silent-alert");
        // fromTextEvent is false only for a "NewText" push whose "silent-alert" is not exactly
        // "true". NewText with silent-alert "false" or absent gives false, the sound path; NewText
        // with "true", or any other type such as "MsgRead", gives true, which later picks the
        // silent channel and skips sound. The type comparison ignores case but silent-alert must
        // match exactly.
        if ("NewText".equalsIgnoreCase(type) && (silentAlert == null || !"true".equals(silentAlert))) {
            fromTextEvent = false;
        } else {
            fromTextEvent = true;
        }
        // Every typed push that reaches this point is recorded, whether or not it leads to a
        // notification.
        Analytics.getInstance().getTracker().trackPushNotification(type, fromTextEvent);

        if ("NewText".equalsIgnoreCase(type)) {
            IrisApp irisApp2 = (IrisApp) getApplication();
            // A running home screen also receives the raw bundle by local broadcast, in addition
            // to the notification logic below.
            if (irisApp2.isHomeScreenStarted()) {
                broadcastMessage(bundle);
            }
            final long lastSyncTime = PreferenceUtil.getLastMhSyncTime();
            // The thread falls back to the sender when the push carries no "threadId".
            final String threadId = bundle.getString("threadId", bundle.getString("sender"));

            // Both outcomes notify with a count of -1, which makes buildNotification put msgId on
            // the open intent and keeps msgId in the heads-up bundle; the per-thread stored count
            // is then set to -1, which the local branch later reads as 0.
            Callback<MessageResponse> callback = new Callback<MessageResponse>() {
                @Override
                public void onResponse(Call<MessageResponse> call, Response<MessageResponse> response) {
                    notifyNewMessage(fromTextEvent, bundle, threadId, -1, badge);
                    PreferenceUtil.setUserInt("notification_unread_count_" + threadId, -1);
                }

                @Override
                public void onFailure(Call<MessageResponse> call, Throwable t) {
                    notifyNewMessage(fromTextEvent, bundle, threadId, -1, badge);
                    PreferenceUtil.setUserInt("notification_unread_count_" + threadId, -1);
                }
            };

            long diff = System.currentTimeMillis() - lastSyncTime;
            String username = XsiSessionManager.getInstance().getCredentialUsername();
            DatabaseManager db = irisApp.getDatabase();
            // With no database neither branch below runs, so no notification is posted for this
            // push.
            if (db == null) {
                Logger2.logDebug(TAG, "DatabaseManager is NULL and Logged in UserName : " + username);
            }
            if (db != null) {
                Logger2.logDebug(TAG, "DatabaseManager is NOT NULL and Logged in UserName : " + username);
                int messagesCount = db.countMessagesForWindow(threadId);
                // The server is queried when connected and either the last message sync is over
                // one minute old or this thread has no stored messages. Last sync 90 s ago gives a
                // fetch; last sync 30 s ago with 4 stored messages takes the local branch, as does
                // any case where the HTTP manager is missing or offline.
                if (httpManager != null && httpManager.isConnected() && (diff > TimeUnit.MINUTES.toMillis(1) || messagesCount == 0)) {
                    httpManager.fetchMessages(lastSyncTime, callback);
                } else {
                    // The stored per-thread count is passed on, with the -1 marker left by the
                    // fetch callback reset to 0.
                    int notificationUnreadCount = PreferenceUtil.getUserInt("notification_unread_count_" + threadId, 0);
                    Logger2.logDebug(TAG, "Reading notificationUnreadCount from databaseManager" + notificationUnreadCount);
                    if (notificationUnreadCount == -1) {
                        notificationUnreadCount = 0;
                    }
                    PreferenceUtil.setGlobalBoolean("FORCE_MH", true);
                    notifyNewMessage(fromTextEvent, bundle, threadId, notificationUnreadCount, badge);
                }
            }

        } else if (irisApp.getReady()) {
            if ("vCard".equalsIgnoreCase(type)) {
                if (httpManager != null) {
                    httpManager.requestOwnVCard();
                }
            } else if ("ContactStore".equalsIgnoreCase(type)) {
                Logger2.logDebug(TAG, "SyncIssue::getContactStorage in the GCM Listener");
                if (httpManager != null) {
                    long lastSynctime = PreferenceUtil.getLastContactSyncTime();
                    httpManager.syncContactStorage(lastSynctime);
                }
            } else if ("SelfPresence".equalsIgnoreCase(type)) {
                if (httpManager != null) {
                    // Requested without a callback, so the result is not observed here.
                    httpManager.getUserPresence((Callback) null);
                }
            } else if ("MsgRead".equalsIgnoreCase(type)) {
                // Same one-minute threshold as NewText: a stale sync refetches messages, whose
                // callbacks only log, while a recent sync marks the single message read in the
                // local database.
                final long lastSyncTime = PreferenceUtil.getLastMhSyncTime();
                long diff = System.currentTimeMillis() - lastSyncTime;
                if (diff > TimeUnit.MINUTES.toMillis(1)) {
                    if (httpManager != null) {
                        httpManager.fetchMessages(lastSyncTime, new Callback<MessageResponse>() {
                            @Override
                            public void onResponse(Call<MessageResponse> call, Response<MessageResponse> response) {
                                Logger2.logDebug(TAG, "Get all messages success");
                            }

                            @Override
                            public void onFailure(Call<MessageResponse> call, Throwable t) {
                                Logger2.logDebug(TAG, "Get all message failed :" + t.getMessage());
                            }
                        });
                    }
                } else {
                    IrisApp app = (IrisApp) getApplication();
                    app.getDatabase().markMessageRead(bundle.getString("msgId"));
                }
                // The badge is refreshed with the value parsed at the top, 0 when the push had no
                // "badge".
                setUnreadCount(badge);

                String msgId = bundle.getString("msgId");
                // Cancels the notification of the conversation the read message belongs to, using
                // the same tag and ID that buildNotification posts with.
                if (!TextUtils.isEmpty(msgId)) {
                    MessageBean bean = ((IrisApp) getApplication()).getDatabase().findMessageById(msgId);
                    if (bean != null && !TextUtils.isEmpty(bean.getWindowId())) {
                        Logger2.logDebug(TAG, "Remove notification :" + bean.getWindowId());
                        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                        nm.cancel(bean.getWindowId(), MESSAGES_NOTIFICATION_ID);
                    }
                }

            } else if ("MucInvite".equalsIgnoreCase(type)) {
                // no action
            } else if ("VmUpdate".equalsIgnoreCase(type)) {
                // no action
            }
        }
    }

    /**
     * Updates the application badge, then asks the heads-up overlay to refresh its count.
     */
    void setUnreadCount(int badge) {
        ((IrisApp) getApplication()).updateUnreadBadge(badge);
        updateHeadsUpUnread();
    }

    /**
     * Reached from the fetch callback with count -1 or directly with the stored count. When the
     * home screen is showing this thread it returns at once, leaving even the badge unchanged.
     */
    void notifyNewMessage(boolean fromTextEvent, Bundle bundle, String threadId, int notificationUnreadCount, int badge) {
        IrisApp irisApp2 = (IrisApp) getApplication();
        boolean isActionBar = false;
        // The activity is consulted only when the home screen has started and the calling module
        // holds one; the cast expects that activity to be the home screen.
        if (irisApp2.isHomeScreenStarted() && !CallingModuleManager.getInstance().isActivityUnavailable()) {
            HomeScreenActivity homeScreenActivity =
                    (HomeScreenActivity) CallingModuleManager.getInstance().getActivity();

            isActionBar = homeScreenActivity.isSelectedWindow(threadId);
        }

        if (isActionBar) {
            return;
        }

        ((IrisApp) getApplication()).updateUnreadBadge(badge);

        // The global flag is set to the inverse of fromTextEvent, so it is true for sound-alert
        // pushes.
        AppUtils.enabled = !fromTextEvent;
        // The count returned here becomes the notification number and the heads-up "unreadcount".
        int unreadCount = ((IrisApp) getApplication()).updateUnreadCount(threadId, notificationUnreadCount, MESSAGES_NOTIFICATION_ID);
        buildNotification(bundle, fromTextEvent, unreadCount, notificationUnreadCount);

        if (PreferenceUtil.getGlobalFlag("IS_HEADSUP", false)) {
            if (bundle != null) {
                bundle.putInt("unreadcount", unreadCount);
            }
            // Only the fetched path (-1) keeps msgId in the heads-up extras; the local path
            // removes it.
            if (notificationUnreadCount != -1) {
                bundle.remove("msgId");
            }
            startHeadsUp(bundle);
        }
    }

    private void broadcastMessage(Bundle bundle) {
        // The action name comes from a string resource; receivers get the whole push bundle under
        // "message".
        Intent pushMessageIntent = new Intent(getString(R.string.gcm_broadcast_event_name));
        pushMessageIntent.putExtra("message", bundle);
        LocalBroadcastManager.getInstance(this).sendBroadcast(pushMessageIntent);
    }

    /**
     * Builds and posts the thread's notification from the push bundle: title, text, avatar, reply
     * action and sound, then notifies under the thread tag.
     */
    private void buildNotification(final Bundle bundle, boolean fromTextEvent, int unreadCount, int notificationUnreadCount) {
        final String sender = bundle.getString("sender");
        String threadId = bundle.getString("threadId", sender);

        NotificationManager nm = ((IrisApp) getApplication()).getNotificationManager();
        // A zero unread count removes any current notification for the thread; a new one is still
        // posted below.
        if (unreadCount == 0 && threadId != null) {
            nm.cancel(threadId, MESSAGES_NOTIFICATION_ID);
        }

        Intent notifyIntent = new Intent(this, HomeScreenActivity.class);

        // msgId goes on the open intent only for fetched pushes, marked by -1.
        if (notificationUnreadCount == -1) {
            String msgId = bundle.getString("msgId");
            if (!TextUtils.isEmpty(msgId)) {
                notifyIntent.putExtra("msgId", msgId);
            }
        }

        if (threadId != null) {
            notifyIntent.putExtra("threadId", threadId);
        }

        final String msgType = bundle.getString("msg-type");
        final String customType = bundle.getString("customType");
        if (msgType != null) {
            notifyIntent.putExtra("launch-type", msgType);
        }

        notifyIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // A random request code gives each PendingIntent its own identity, so FLAG_UPDATE_CURRENT
        // does not overwrite the extras of an earlier notification's intent.
        PendingIntent pendingNotifyIntent = PendingIntent.getActivity(this, new SecureRandom().nextInt(),
                notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        String body = bundle.getString("body");
        // "body" is HTML-unescaped while the "content" fallback is used as is; both then pass
        // through TextFormatter below.
        if (TextUtils.isEmpty(body)) {
            body = bundle.getString("content");
        } else {
            body = AppUtils.unescapeHtml(body);
        }

        boolean isLollipopOnwards = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;

        // Silent pushes go to the silent channel, sound-alert pushes to the sound channel.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this,
                fromTextEvent ? "CHAT_NOTIFICATIONS_SILENT" : "CHAT_NOTIFICATIONS_SOUND");
        String contactNameInitials = null;
        Contact2 contact = ContactsManager.getInstance().findContactByImpId(sender);
        // A known contact supplies title and initials; otherwise the title comes from
        // "display-name", then the sender, then a generic string.
        if (contact != null) {
            String displayName = AppUtils.getDbDefaultDisplayName(contact);
            builder.setContentTitle(displayName);
            contactNameInitials = AppUtils.getDbContactDisplayName(contact);
        } else {
            String senderName = bundle.getString("display-name", sender);
            builder.setContentTitle(TextUtils.isEmpty(senderName) ? getString(R.string.notification_new_message) : senderName);

            // Initials fall back to the sender when no display name is available.
            if (TextUtils.isEmpty(senderName)) {
                senderName = sender;
            }
            contactNameInitials = AppUtils.getInitialsForNames(senderName, null);

            // For group chat the title names the room: "my room" when the resolved room id equals
            // the current user name, otherwise the room owner's contact name or, without a
            // contact, the sender name formatted into the others-room string.
            if ("groupchat".equalsIgnoreCase(msgType)) {
                String roomId = MucManager.getInstance().resolveRoomName(sender);
                String title = null;

                if (!TextUtils.isEmpty(roomId) && roomId.equalsIgnoreCase(HttpManager.getInstance().getUsername())) {
                    title = getString(R.string.my_room);
                    contact = ContactsManager.getInstance().findContactByImpId(roomId);
                } else {
                    contact = ContactsManager.getInstance().findContactByImpId(roomId);
                    String roomname = contact != null ? AppUtils.getDbDefaultDisplayName(contact) : senderName;
                    title = String.format(getString(R.string.others_room), roomname);
                }
                builder.setContentTitle(TextUtils.isEmpty(title) ? getString(R.string.notification_new_message) : title);
                contactNameInitials = contact != null ? AppUtils.getDbContactDisplayName(contact) : AppUtils.getInitialsForNames(title, null);
            }
        }

        // Initials are written into the bundle, which is the same object later passed to
        // startHeadsUp, so the overlay receives them.
        bundle.putString("display-letters", contactNameInitials);
        body = TextFormatter.format(body);
        builder.setContentText(body);
        builder.setContentIntent(pendingNotifyIntent);
        builder.setPriority(NotificationCompat.PRIORITY_MAX);
        builder.setLights(Color.WHITE, 500, 500);
        // API 21 and later get the branded accent color and white icon; older versions use the
        // launcher mipmap.
        if (isLollipopOnwards) {
            builder.setColor(DynamicBranding.getColor(getApplicationContext(), R.color.PrimaryBackground));
            builder.setSmallIcon(R.drawable.ic_launcher_white);
        } else {
            builder.setSmallIcon(R.mipmap.ic_launcher);
        }

        Bitmap remoteAvatar = null;
        // Avatar rules: groupalias and groupchatad use a generic group drawable; groupbroadcast
        // and groupalert use the sender's photo or initials; SMS custom type uses a tinted user
        // icon; groupchat uses the resolved room id, else the sender; all others use the sender.
        if (!TextUtils.isEmpty(msgType)) {
            if (msgType.equalsIgnoreCase("groupalias") || msgType.equalsIgnoreCase("groupchatad")) {
                AvatarDrawableGenerator avatarDrawableGenerator = new AvatarDrawableGenerator(getApplicationContext());
                int avatarStyle = AvatarDrawableGenerator.Companion.getTypeDefault();
                Drawable drawable = avatarDrawableGenerator.createResourceDrawable(null, R.drawable.groupconference_12, avatarStyle);
                if (drawable != null) {
                    remoteAvatar = AppUtils.drawableToBitmapFallback(getApplicationContext(), drawable);
                }
            } else if (msgType.equalsIgnoreCase("groupbroadcast") || msgType.equalsIgnoreCase("groupalert")) {
                remoteAvatar = getAvatarBitmap(sender, contactNameInitials);
            } else if ("SMS".equalsIgnoreCase(customType)) {
                Drawable drawable = ContextCompat.getDrawable(getApplicationContext(), R.drawable.native_user_icon);
                if (drawable != null) {
                    // mutate keeps the tint from changing the shared drawable instance used
                    // elsewhere.
                    drawable = drawable.mutate();
                    AppUtils.tintDrawable(drawable, R.color.PrimaryBackground);
                    remoteAvatar = AppUtils.drawableToBitmapFallback(getApplicationContext(), drawable);
                }
            } else if ("groupchat".equalsIgnoreCase(msgType)) {
                String roomId = MucManager.getInstance().resolveRoomName(sender);
                if (!TextUtils.isEmpty(roomId)) {
                    remoteAvatar = getAvatarBitmap(roomId, contactNameInitials);
                } else {
                    remoteAvatar = getAvatarBitmap(sender, contactNameInitials);
                }
            } else {
                remoteAvatar = getAvatarBitmap(sender, contactNameInitials);
            }
        } else {
            remoteAvatar = getAvatarBitmap(sender, contactNameInitials);
        }

        if (remoteAvatar != null) {
            builder.setLargeIcon(remoteAvatar);
        }
        // Vibration pattern: no initial delay, then 600 ms.
        builder.setVibrate(new long[]{0, 600});

        if (isLollipopOnwards) {
            builder.setCategory(NotificationCompat.CATEGORY_MESSAGE);
        }

        boolean isNoughtOrLater = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
        // The inline reply action is added on API 24 and later, except for broadcasts and alerts.
        if (isNoughtOrLater && !"groupbroadcast".equalsIgnoreCase(msgType) && !"groupalert".equalsIgnoreCase(msgType)) {
            String replyLabel = getString(R.string.notification_reply);
            RemoteInput remoteInput = new RemoteInput.Builder("KEY_REPLY")
                    .setLabel(replyLabel)
                    .build();
            Intent replyIntent = new Intent(this, NotificationReplyService.class);
            // fillIn with flags 0 merges notifyIntent's extras, such as threadId, launch-type and
            // msgId when present, into the reply intent; msgId is then set explicitly and may be
            // null.
            replyIntent.fillIn(notifyIntent, 0);
            replyIntent.putExtra("msgId", bundle.getString("msgId"));
            replyIntent.putExtra("sender", sender);

            PendingIntent replyPendingIntent = PendingIntent.getService(this, new SecureRandom().nextInt(),
                    replyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            // Create the reply action and add the remote input.
            NotificationCompat.Action action =
                    new NotificationCompat.Action.Builder(android.R.drawable.ic_menu_share,
                            replyLabel, replyPendingIntent)
                            .addRemoteInput(remoteInput)
                            .build();
            builder.addAction(action);
        }
        Notification notification = builder.build();
        // The badge number on the notification is the unread count returned by updateUnreadCount.
        notification.number = unreadCount;

        boolean playLocalSound = false;
        // Sound applies only to non-silent pushes: a raw resource named after the lowercased type
        // is looked up, so type "NewText" looks for raw "newtext"; when none exists, with id 0,
        // the default sound flag is added instead.
        if (!fromTextEvent) {
            String alert = bundle.getString("type");
            if (alert != null) {
                alert = alert.toLowerCase();
            }
            Resources resources = getResources();
            if (alert != null) {
                String packageName = getApplicationContext().getPackageName();
                int soundId = resources.getIdentifier(alert, "raw", packageName);
                if (soundId != 0) {
                    playLocalSound = true;
                    String path = "android.resource://" + packageName + "/" + soundId;
                    Uri uri = Uri.parse(path);
                    notification.sound = uri;
                }
            }

            if (!playLocalSound) {
                notification.defaults |= Notification.DEFAULT_SOUND;
            }
        }

        // Tapping dismisses the notification; the threadId tag makes it replace any earlier
        // notification for the same thread.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        nm.notify(threadId, MESSAGES_NOTIFICATION_ID, notification);
    }

    /**
     * Tries the stored contact photo first, then generateAvatar; any exception is logged and null
     * is returned, so the notification is posted without a large icon.
     */
    private Bitmap getAvatarBitmap(String sender, String contactNameInitials) {
        try {
            Bitmap bitmap = AppUtils.loadContactPhoto(sender);
            if (bitmap != null) {
                return bitmap;
            }
            bitmap = generateAvatar(sender, contactNameInitials);
            return bitmap;
        } catch (Exception e) {
            Logger2.logException(TAG, e.getMessage(), e);
        }
        return null;
    }

    private Bitmap generateAvatar(String senderName, String contactNameInitials) {
        // Empty initials are recomputed from the trimmed sender name; with both empty the method
        // returns immediately.
        if (TextUtils.isEmpty(contactNameInitials)) {
            if (TextUtils.isEmpty(senderName)) {
                return null;
            }
            contactNameInitials = AppUtils.getInitialsForNames(senderName.trim(), null);
        }

        AvatarDrawableGenerator avatarDrawableGenerator = new AvatarDrawableGenerator(getApplicationContext());
        int avatarStyle = AvatarDrawableGenerator.Companion.getTypeDefault();
        avatarDrawableGenerator.createLetterDrawable(contactNameInitials, avatarStyle);
        return null;
    }

    /**
     * Requires overlay permission and the IS_HEADSUP flag; all bundle extras, including
     * unreadcount and display-letters, are handed to IMHeadService.
     */
    public void startHeadsUp(Bundle bundle) {
        boolean hasPermission = PermissionManager.hasOverlayPermission(getApplicationContext());
        if (hasPermission && PreferenceUtil.getGlobalFlag("IS_HEADSUP", false)) {
            Intent imh = new Intent(this, IMHeadService.class);
            imh.putExtras(bundle);
            startService(imh);
        }
    }

    /**
     * Skipped while the home screen is running; otherwise sends the update action with empty
     * extras.
     */
    public void updateHeadsUpUnread() {
        boolean hasPermission = PermissionManager.hasOverlayPermission(getApplicationContext());
        if (hasPermission && PreferenceUtil.getGlobalFlag("IS_HEADSUP", false)) {
            if (!((IrisApp) getApplication()).isHomeScreenStarted()) {
                Intent imh = new Intent(this, IMHeadService.class);
                imh.setAction(getString(R.string.imhead_update_unreadcount));
                Bundle bundle = new Bundle();
                imh.putExtras(bundle);
                startService(imh);
            }
        }
    }

    /**
     * Rebuilds str with only the given group of each match replaced, keeping all other text.
     * Pattern "(a)(b)", group 2 and "x" on "abab" give "axax"; with no match the result equals the
     * input.
     */
    private String replaceMatches(String str, String pattern, int group, String replacement) {
        Pattern p = Pattern.compile(pattern);
        Matcher m = p.matcher(str);
        StringBuffer replaced = new StringBuffer();
        int lastIndex = 0;
        while (m.find()) {
            replaced.append(str.substring(lastIndex, m.start(group)));
            lastIndex = m.end(group);
            replaced.append(replacement);
        }
        replaced.append(str.substring(lastIndex));
        return replaced.toString();

    }

    /**
     * Shortens the value after "content=" to its first and last character before the comma:
     * "content=Hello there, type=NewText" becomes "content=H...e, type=NewText".
     */
    private String maskContent(String str) {
        String maskedVal = replaceMatches(str, "(?i)(\\s*content\\s*)(\\s*=\\s*)(\\s*.)(.*?)(.,)", 4, "...");
        return maskedVal;
    }
}
