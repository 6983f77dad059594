/*
 * Sets up the process-wide subsystems when the app starts and holds the shared state that
 * activities and services reach through the Application object. onCreate starts logging, the
 * calling module, notification setup and several managers, then setupLifecycle wires crash
 * handling, notification channels, broadcast receivers, the session library's delegate and
 * branding colors, and an optional SCF session. Activity lifecycle callbacks watch
 * HomeScreenActivity and schedule a one-shot check of whether the app is in the background. The
 * database and notification channels are created lazily on first request. logout, cleanUpData and
 * restartApp tear that state down again.
 */
package org.belrito.iris.app;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.multidex.MultiDex;

import com.belrito.android.common.branding.ThemeColors;
import com.belrito.android.common.calls.CallSettings;
import com.belrito.android.common.chat2.ItemInfo;
import com.belrito.android.common.chat2.SessionCredentials;
import com.belrito.android.common.chat2.SessionManager;
import com.belrito.android.common.chat2.SessionState;
import com.belrito.android.common.chat2.VisibilityListener;
import com.belrito.android.log.Logger2;
import com.belrito.android.umslibrary.response.DynamicBrandingResponse;
import com.belrito.android.util.IntentUtils;
import com.voicemanagercloud.app.android.R;

import io.reactivex.exceptions.UndeliverableException;
import io.reactivex.plugins.RxJavaPlugins;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.belrito.iris.analytics.Analytics;
import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.activity.LoginActivity;
import org.belrito.iris.activity.PreLoginActivity;
import org.belrito.iris.text.TextFormatter;
import org.belrito.iris.call.CallLogManager;
import org.belrito.iris.call.ConnectivityHelper;
import org.belrito.iris.call.ContactsManager;
import org.belrito.iris.call.DialManager;
import org.belrito.iris.call.FeatureFlags;
import org.belrito.iris.call.HubManager;
import org.belrito.iris.call.MessageHistoryManager;
import org.belrito.iris.call.MucManager;
import org.belrito.iris.call.PresenceManager2;
import org.belrito.iris.call.SystemNotificationManager;
import org.belrito.iris.call.XsiSessionManager;
import org.belrito.iris.callback.CallingModuleManager;
import org.belrito.iris.callback2.ScfModuleManager;
import org.belrito.iris.datamodel.db.DatabaseManager;
import org.belrito.iris.logging.LogManager;
import org.belrito.iris.http.DnsResolver;
import org.belrito.iris.http.HttpManager;
import org.belrito.iris.http.UCaaSManager;
import org.belrito.iris.image.ImageCacheManager;
import org.belrito.iris.util.AppUtils;
import org.belrito.iris.util.CacheUtil;
import org.belrito.iris.util.DynamicBranding;
import org.belrito.iris.util.LicenseFeatures;
import org.belrito.iris.util.PreferenceUtil;
import org.belrito.iris.util.StoragePaths;
import org.belrito.iris.widget.CallFeatureWidgetProvider;
import org.belrito.iris.widget.IrisWidgetProvider;

/**
 * This class maintains the state of the application, maintaining database
 * connections, notification subsystems, and the setup of the various subsystems
 * when the application is created.
 */
public class IrisApp extends Application
        implements Application.ActivityLifecycleCallbacks {

    /**
     * Static so the static handleRxError and createSoundChannel paths can log under the same tag
     * as instance methods.
     */
    private static final String logTag = "org.belrito.iris.app.IrisApp";
    /**
     * Created in onCreate before setupLifecycle runs, because startNotifications calls initialize
     * on it; it is null before onCreate.
     */
    private AppInitializer notificationHelper;

    /**
     * Stays null until registerPhoneStateReceiver runs; the null check there keeps the receiver
     * from being registered twice.
     */
    private PhoneStateReceiver phoneStateReceiver;
    /**
     * Built lazily by getDatabase and set back to null by releaseDatabase, so the next getDatabase
     * call opens a fresh instance.
     */
    private DatabaseManager database;

    /**
     * Written through setReady; cleanUpData sets it back to false.
     */
    private boolean ready;
    /**
     * Guards registerWidgetProvider so the receiver is registered at most once per process, and
     * only on Android O and above.
     */
    private IrisWidgetProvider widgetProvider;
    /**
     * Static, so the value is shared by every IrisApp instance; onActivityStarted and
     * onActivityStopped of HomeScreenActivity toggle it.
     */
    private static boolean homeScreenStarted;
    /**
     * Set on pause and cleared on resume of HomeScreenActivity; no other code shown here reads it.
     */
    private boolean homeScreenPaused;
    /**
     * The most recently scheduled ForegroundPollTask; startPollTask cancels it before replacing
     * it.
     */
    private ForegroundPollTask pollTask;
    /**
     * One Timer, and so one background thread, runs every poll task for the life of the app
     * object.
     */
    private Timer pollTimer = new Timer();
    /**
     * Cached mode; null until getAppMode reads the stored preference or setAppMode assigns it.
     */
    private AppMode appMode;
    private NotificationManager notificationManager;

    public boolean getReady() {
        return ready;
    }

    public void setReady(boolean value) {
        ready = value;
    }

    /**
     * Reads the stored ordinal, defaulting to FULL_MODE's ordinal 0, and indexes AppMode.values()
     * with it. For example, a stored 2 yields SOFT_PHONE_MODE. The result is cached, so later
     * preference changes made elsewhere are not seen.
     */
    public AppMode getAppMode() {
        if (appMode == null) {
            int mode = PreferenceUtil.getUserInt("APP_MODE", AppMode.FULL_MODE.ordinal());
            appMode = AppMode.values()[mode];
        }

        return appMode;
    }

    /**
     * Persists the ordinal rather than the name, so reordering the AppMode constants would change
     * how existing stored values are read.
     */
    public void setAppMode(AppMode appMode) {
        PreferenceUtil.setUserInt("APP_MODE", appMode.ordinal());
        Logger2.logDebug(logTag, "Application Mode" + appMode.name());
        this.appMode = appMode;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Start time, used to log how long onCreate took.
        long tick = System.currentTimeMillis();
        Log.d("======== ", "IrisApp onCreate");

        // Runs before the other subsystems are set up, so the AppUtils helpers used later in
        // onCreate have a context.
        AppUtils.init(getApplicationContext());

        // Reads the stored password on a separate maximum-priority thread so the read does not
        // block onCreate; the returned value is discarded.
        Thread getAppPwd = new Thread() {
            public void run() {
                Log.d("======== ", "IrisApp getAppPassword start");
                PreferenceUtil.getPassword();
                Log.d("======== ", "IrisApp getAppPassword end");
            }
        };
        getAppPwd.setPriority(Thread.MAX_PRIORITY);
        getAppPwd.start();
        // Logging is initialized and started before the calling and HTTP managers, so their
        // startup can be logged.
        LogManager logManager = LogManager.getInstance(getApplicationContext());
        logManager.initialize(this, false);
        logManager.start();

        dataService = CallingModuleManager.getInstance();

        // initAsync starts here, and setupLifecycle later calls initialize on the same helper
        // through startNotifications; moving setupLifecycle above this line would hit a null
        // helper.
        notificationHelper = new AppInitializer(this);
        notificationHelper.initAsync();
        // These managers receive the application context rather than an activity context, so they
        // can keep it for the life of the process.
        XsiSessionManager.setAppContext(getApplicationContext());

        HttpManager.setAppContext(getApplicationContext());
        UCaaSManager.setContext(getApplicationContext());

        setupLifecycle();

        Logger2.logDebug("========", "IrisApp Init Ended " + (System.currentTimeMillis() - tick));
    }

    /**
     * Registers this object for activity lifecycle callbacks and installs a chained crash handler.
     * It then initializes notifications and channels, registers receivers, and hands the session
     * library its delegate and theme colors. Finally it resumes an active SCF session and installs
     * the RxJava error handler.
     */
    private void setupLifecycle() {
        TextFormatter.initialize();
        registerActivityLifecycleCallbacks(this);
        // The new handler logs the crash and then passes it to the previous default handler, so
        // the platform's usual crash handling still runs.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {

            // This initializer runs when the anonymous handler is constructed, before
            // setDefaultUncaughtExceptionHandler installs it. It therefore captures the previous
            // handler rather than itself.
            private Thread.UncaughtExceptionHandler defaultExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();

            @Override
            public void uncaughtException(Thread thread,
                    Throwable exception) {
                Logger2.logDebug(logTag, "===========Uncaught Exception===========");
                Logger2.logException(logTag, exception.getMessage(), exception);
                defaultExceptionHandler.uncaughtException(thread, exception);
            }
        });
        // Notification setup comes first. getNotificationManager then creates the channels that
        // notifications posted later depend on.
        startNotifications();
        getNotificationManager();
        registerWidgetProvider();
        registerPhoneStateReceiver();
        updateXsiWidget(getApplicationContext());

        // loginCallbacks is an instance field initializer, so it already exists by the time
        // onCreate reaches this call.
        SessionManager.getInstance().setDelegate(loginCallbacks);
        // Maps each theme role the session library asks for onto a branded color resource. The
        // accent color reuses PrimaryButton, and the alternate background reuses
        // PrimaryBackground.
        SessionManager.getInstance().setClientConfig(new ThemeColors() {
            @Override
            public int getPrimaryButton(Context context) {
                return DynamicBranding.getColor(context, R.color.PrimaryButton);
            }

            @Override
            public int getPrimaryButtonReverse(Context context) {
                return DynamicBranding.getColor(context, R.color.PrimaryButtonReverse);
            }

            public int getAccentColor(Context context) {
                return DynamicBranding.getColor(context, R.color.PrimaryButton);
            }

            @Override
            public int getPrimaryBackground(Context context) {
                return DynamicBranding.getColor(context, R.color.PrimaryBackground);
            }

            @Override
            public int getSecondaryText(Context context) {
                return DynamicBranding.getColor(context, R.color.SecondaryText);
            }

            @Override
            public int getPrimaryBackgroundAlt(Context context) {
                return DynamicBranding.getColor(context, R.color.PrimaryBackground);
            }
        });

        // The SCF module is fetched only when SCF is enabled, and a session is restarted only if
        // one was active; otherwise sessionManager stays null.
        if (AppUtils.isScfEnabled()) {
            sessionManager = ScfModuleManager.getInstance();
            if (AppUtils.isScfSessionActive()) {
                sessionManager
                        .startSession(new VisibilityListener() {
                            @Override
                            public void onHide() {
                                Logger2.logDebug(logTag, "SCF onLoginFailed");

                                AppUtils.setSessionToken(null);
                                Intent loginIntent = new Intent(getApplicationContext(),
                                        HomeScreenActivity.class);
                                loginIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                loginIntent.setAction("action_logout");
                                startActivity(loginIntent);
                            }

                            @Override
                            public void onShow() {
                            }
                        });
            }
        }

        // Routes every error that RxJava cannot deliver to a subscriber through handleRxError.
        RxJavaPlugins
                .setErrorHandler((Throwable error) -> handleRxError(error));
    }

    /**
     * An UndeliverableException is logged and swallowed. Any other error goes to the current
     * thread's uncaught handler; for a thread without its own handler, that is its thread group,
     * which forwards to the default handler installed in setupLifecycle.
     */
    private static void handleRxError(Throwable e) throws Exception {
        if (e instanceof UndeliverableException) {
            Logger2.logException(logTag, "Error UndeliverableException ::", e);
        } else {
            Thread.currentThread()
                    .getUncaughtExceptionHandler()
                    .uncaughtException(Thread.currentThread(), e);
        }
    }

    /**
     * Registers the widget provider dynamically for widget updates and unread-count broadcasts,
     * and requires senders to hold AppUtils.widgetPermission. updateUnreadBadge calls this first
     * so that the receiver exists before its broadcast goes out.
     */
    public void registerWidgetProvider() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && widgetProvider == null) {
            Logger2.logDebug(logTag, "App registerWidgetProvider");
            widgetProvider = new IrisWidgetProvider();
            final IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            intentFilter.addAction("connect.message.UPDATE_UNREAD_COUNT");
            registerReceiver(widgetProvider, intentFilter, AppUtils.widgetPermission, null);
        }
    }

    /**
     * Listens for telephony call-state changes for the life of the process; no unregister call
     * appears in this class.
     */
    private void registerPhoneStateReceiver() {
        if (phoneStateReceiver == null) {
            phoneStateReceiver = new PhoneStateReceiver();
            final IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
            registerReceiver(phoneStateReceiver, intentFilter);
        }
    }

    /**
     * attachBaseContext runs before onCreate, so installing MultiDex here makes classes in
     * secondary dex files loadable by everything onCreate touches.
     */
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(this);
    }

    public boolean isHomeScreenStarted() {
        return homeScreenStarted;
    }

    /**
     * Works under the read lock of AppUtils.databaseLock. It creates the database if there is
     * none. If the signed-in username is non-empty and the current database name does not start
     * with it, it closes that database and opens a new one. For example, user "u2" with a database
     * named "u1..." causes a reopen. If construction throws, the error is logged and the field
     * keeps its previous value, which is null on first use.
     */
    public DatabaseManager getDatabase() {
        AppUtils.databaseLock.readLock().lock();
        if (database == null) {
            try {
                database = new DatabaseManager(this);
            } catch (Exception ex) {
                Logger2.logException(logTag, ex.getMessage(), ex);
            }
        } else {
            String userName = XsiSessionManager.getInstance().getCredentialUsername();
            if (!TextUtils.isEmpty(userName)
                    && database.getDatabaseName() != null && !database.getDatabaseName().startsWith(userName)) {
                database.closeConnections();
                try {
                    database = new DatabaseManager(this);
                } catch (Exception ex) {
                    Logger2.logException(logTag, ex.getMessage(), ex);
                }
            }
        }
        AppUtils.databaseLock.readLock().unlock();

        return database;
    }

    public AppInitializer getNotificationHelper() {
        return notificationHelper;
    }

    /**
     * Unregisters everything on the current database and drops the reference; the next getDatabase
     * call builds a new instance.
     */
    public void releaseDatabase() {
        AppUtils.databaseLock.readLock().lock();
        if (database != null) {
            database.unregisterAll();
        }
        database = null;
        AppUtils.databaseLock.readLock().unlock();
    }

    /**
     * Creates the directories on a new thread so the caller does not wait on file-system work.
     */
    public void prepareVcard(final String vCardLocation) {
        Runnable runnable = () -> setupVcardDirectory(vCardLocation);
        new Thread(runnable).start();
    }

    /**
     * Creates the vCard root and then the per-caller subdirectory, and stores the full path with a
     * trailing slash. With a root of "/r/", a vcard path of "v/" and a directory of "d", it stores
     * "/r/v/d/".
     */
    private static void setupVcardDirectory(final String vCardDirectory) {
        AppUtils.createDirectory(StoragePaths.rootPath, StoragePaths.vcardPath);
        String vcardLocation = StoragePaths.rootPath + StoragePaths.vcardPath;
        AppUtils.createDirectory(vcardLocation, vCardDirectory + "/");
        PreferenceUtil.setUserString("VCARD_LOC", vcardLocation + vCardDirectory + "/");
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // Both the start and the stop of HomeScreenActivity schedule a poll, so each transition
        // gets one foreground/background check about 100 ms later.
        if (activity instanceof HomeScreenActivity) {
            homeScreenStarted = true;
            startPollTask();
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        if (activity instanceof HomeScreenActivity) {
            if (homeScreenPaused) {
                homeScreenPaused = false;
            }
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // Only HomeScreenActivity changes the paused flag; other activities are ignored.
        if (activity instanceof HomeScreenActivity) {
            homeScreenPaused = true;
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (activity instanceof HomeScreenActivity) {
            homeScreenStarted = false;
            startPollTask();
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    /**
     * Recounts unread messages from the database and rebroadcasts the badge count; nothing happens
     * if no database could be opened.
     */
    public void postDeregisterNotification() {
        DatabaseManager db = getDatabase();
        if (db != null) {
            int unreadMessageCount = db.countUnreadMessages();
            updateUnreadBadge(unreadMessageCount);
        }
    }

    /**
     * Stores the count and broadcasts it twice with the same intent. The system broadcast requires
     * the widget permission, and the local broadcast reaches in-process receivers only. The intent
     * carries the package name as the app id.
     */
    public void updateUnreadBadge(int count) {
        registerWidgetProvider();
        Logger2.logDebug(logTag, "unread badge count " + count);
        PreferenceUtil.setUserInt("notification_unread_count", count);

        Intent intent = new Intent();
        intent.setAction("connect.message.UPDATE_UNREAD_COUNT");
        intent.putExtra("unreadcount", count);
        intent.putExtra("connect.app_id", getPackageName());
        sendBroadcast(intent, AppUtils.widgetPermission);

        LocalBroadcastManager broadcaster = LocalBroadcastManager
                .getInstance(this);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Starts from msgId. If the window has no unread rows, it cancels the notification tagged with
     * windowId and numbered currentCount. When msgId is 0, it takes the window's unread count from
     * the database instead. It then adds one and stores the result per window. For example, msgId
     * 0 with 3 unread gives 4, and msgId 7 gives 8. If any step throws, the error is logged and
     * the count is returned as it stood at that point.
     */
    public int updateUnreadCount(String windowId, int msgId,
            int currentCount) {

        int count = msgId;
        try {
            if (!TextUtils.isEmpty(windowId) && getDatabase().countUnreadForWindow(windowId) == 0) {
                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.cancel(windowId, currentCount);
            }

            if (count == 0) {
                count = getDatabase().countUnreadForWindow(windowId);
            }
            count++;
            PreferenceUtil.setUserInt("notification_unread_count_" + windowId, count);
        } catch (Exception ex) {
            Logger2.logException(logTag, ex.getMessage(), ex);
        }

        return count;
    }

    /**
     * One-shot task. In the background it notifies the calling module (only if initialized) and
     * the SCF module (only if a session is active). In the foreground it notifies only the SCF
     * module.
     */
    private class ForegroundPollTask extends TimerTask {

        @Override
        public void run() {
            if (isAppInBackground()) {
                if (CallingModuleManager.isCallManagerInitialized()) {
                    CallingModuleManager.getInstance().notifyApplicationOnBackground();
                }
                if (AppUtils.isScfSessionActive()) {
                    ScfModuleManager.getInstance().onAppBackground();
                }
            } else {
                if (AppUtils.isScfSessionActive()) {
                    ScfModuleManager.getInstance().onAppForeground();
                }
            }
        }

    }

    /**
     * Cancels any pending task first, so rapid start/stop events leave only the latest check
     * pending, and runs the new one once after 100 ms.
     */
    private void startPollTask() {
        stopPollTask();
        pollTask = new ForegroundPollTask();
        pollTimer.schedule(pollTask, 100);
    }

    /**
     * cancel stops the task, and purge removes cancelled tasks from the timer's queue so they are
     * not kept in memory.
     */
    private void stopPollTask() {
        if (pollTask != null) {
            pollTask.cancel();
            pollTimer.purge();
        }
    }

    /**
     * Asks the ActivityManager for the single top task. The app counts as foreground when the
     * class name of that task's top activity can be loaded with Class.forName from this class's
     * loader. No task, or a class that cannot be loaded, counts as background.
     */
    public boolean isAppInBackground() {
        final ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        final List<ActivityManager.RunningTaskInfo> tasksInfo = activityManager
                .getRunningTasks(1);
        if ((tasksInfo != null) && (tasksInfo.size() > 0)) {
            String activityName = tasksInfo.get(0).topActivity.getClassName();
            try {
                Class.forName(activityName);
                return false;
            } catch (ClassNotFoundException e) {
                return true;
            }
        }
        return true;
    }

    /**
     * Relies on notificationHelper, which exists only after onCreate has created it.
     */
    public void startNotifications() {
        notificationHelper.initialize();
    }

    /**
     * The first call creates the channels and, in doing so, assigns the field; later calls return
     * the cached manager.
     */
    public NotificationManager getNotificationManager() {
        if (notificationManager == null) {
            createNotificationChannels();
        }

        return notificationManager;
    }

    /**
     * Assigns notificationManager before anything else, because createWidgetChannel reads that
     * field. On Android O and above it then creates the ongoing-widget channel, the
     * high-importance chat sound channel and a low-importance silent chat channel.
     */
    private void createNotificationChannels() {
        notificationManager = (NotificationManager) getSystemService(
                Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Logger2.logDebug(logTag, "Create notification channel");
            createWidgetChannel();

            // The sound URI uses the android.resource scheme with this package name and a numeric
            // resource id.
            createSoundChannel(
                    notificationManager,
                    "CHAT_NOTIFICATIONS_SOUND",
                    getString(R.string.notification_channel_sound),
                    "android.resource://" + getPackageName() + "/2131689482");

            // Silent chat channel: low importance, lights on, no vibration, no badge, no sound,
            // and shown in full on the lock screen.
            NotificationChannel channelSilent = new NotificationChannel(
                    "CHAT_NOTIFICATIONS_SILENT",
                    getString(R.string.notification_channel_silent),
                    NotificationManager.IMPORTANCE_LOW);
            channelSilent.enableLights(true);
            channelSilent.enableVibration(false);
            channelSilent.setShowBadge(false);
            channelSilent.setSound(null, null);
            channelSilent.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

            notificationManager.createNotificationChannel(channelSilent);
        }
    }

    /**
     * High-importance channel with lights, vibration, badge and white light color. Its sound is
     * played with notification usage attributes, and it is shown in full on the lock screen.
     * buildDeregisterNotification posts to this channel id.
     */
    @TargetApi(Build.VERSION_CODES.O)
    private static void createSoundChannel(NotificationManager notificationManager,
            String id, String name,
            String soundUrl) {
        NotificationChannel channel = new NotificationChannel(
                id,
                name,
                NotificationManager.IMPORTANCE_HIGH);

        channel.enableLights(true);
        channel.enableVibration(true);
        channel.setShowBadge(true);
        channel.setLightColor(Color.WHITE);
        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .build();

        channel.setSound(Uri.parse(soundUrl), audioAttributes);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

        notificationManager.createNotificationChannel(channel);
    }

    /**
     * Public, but it reads the notificationManager field, so it needs createNotificationChannels
     * or getNotificationManager to have run first. It creates a quiet low-importance channel with
     * no lights, sound, vibration or badge.
     */
    @TargetApi(Build.VERSION_CODES.O)
    public void createWidgetChannel() {
        NotificationChannel channelOngoing = new NotificationChannel(
                "WIDGET_NOTIFICATIONS_ONGOING",
                getString(R.string.notification_channel_ongoing_widget),
                NotificationManager.IMPORTANCE_LOW);

        channelOngoing.enableLights(false);
        channelOngoing.enableVibration(false);
        channelOngoing.setShowBadge(false);
        channelOngoing.setSound(null, null);
        channelOngoing.setVibrationPattern(null);
        channelOngoing.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

        notificationManager.createNotificationChannel(channelOngoing);
    }

    /**
     * Delegate given to SessionManager. Each method answers from global or user preferences, from
     * resources, from branding or from analytics, as its body shows. Several setter and getter
     * pairs share a preference key, listed at the setters below.
     */
    private SessionState loginCallbacks = new SessionState() {

        @Override
        public boolean isRegistered() {
            return AppUtils.isScfEnabled();
        }

        // refresh, releaseResources and restartSession only record analytics events.
        @Override
        public void refresh() {
            Analytics.getInstance().trackLoginFinished();
        }

        @Override
        public void releaseResources() {
            Analytics.getInstance().trackScreen("Login");
        }

        @Override
        public void restartSession() {
            Analytics.getInstance().trackLoginStarted();
        }

        // Returns the global "rememberPwd" flag, defaulting to false; setAutoLogin writes the same
        // key, and logout reads it to decide whether to keep credentials.
        @Override
        public boolean isInCall() {
            return PreferenceUtil.getGlobalBoolean("rememberPwd", false);
        }

        @Override
        public String getUserIdentifier() {
            return PreferenceUtil.getPassword();
        }

        // Resets the XSI connection state to 0, removes the stored login configuration and
        // branding, then opens PreLoginActivity and finishes the calling activity so the user
        // cannot return to it.
        @Override
        public void showSettings(final Activity activity) {
            Logger2.logInfo(logTag, "Launching EditLoginConfigurationFragment Screen");
            XsiSessionManager.getInstance().setConnectionState(0);

            // Clear stored login configuration
            PreferenceUtil.removeGlobalKey("BAM_URL");
            PreferenceUtil.removeGlobalKey("SELF_ACTIVATION");
            PreferenceUtil.removeGlobalKey("UCAAS_URL");
            PreferenceUtil.removeGlobalKey("KEY_DYNAMIC_BRANDING");
            PreferenceUtil.removeGlobalKey("SP_CODE");
            PreferenceUtil.removeGlobalKey("uName");
            DynamicBranding.reset();

            Intent intent = new Intent(activity,
                    PreLoginActivity.class);
            activity.startActivity(intent);
            activity.finish();
        }

        @Override
        public Context getContext() {
            return IrisApp.this;
        }

        @Override
        public String getServerUrl() {
            return AppUtils.getClientInfo();
        }

        // Saves the item's title, subtitle, count, timestamp and id as login details, then opens
        // LoginActivity with the DO_LOGIN action.
        @Override
        public void openInfo(ItemInfo info, Activity activity) {

            XsiSessionManager.getInstance().setConnectionState(0);

            PreferenceUtil.getInstance()
                    .saveLoginDetails(info.getTitle(), info.getSubtitle(), info.getCount(),
                            info.getTimestamp(), info.getId());

            Intent loginIntent = new Intent(activity, LoginActivity.class);
            loginIntent.setAction("DO_LOGIN");
            activity.startActivity(loginIntent);
        }

        // True only when SCF is disabled, the saveLoginDisabled resource is false and the session
        // library reports account type 2.
        @Override
        public boolean isOnline() {

            int accountType = SessionManager.getInstance().getAccountType();
            return (!AppUtils.isScfEnabled()) && !getResources().getBoolean(R.bool.saveLoginDisabled)
                    && accountType == 2;
        }

        // Setter and getter pairs share keys: setServerName with getAccountName ("uDomainName"),
        // setPhoneNumber with getServer ("uEnterpriseEmail"), setSessionToken with getSessionToken
        // ("uServerAdd"), and setDomain with getLoginName ("uAction").
        @Override
        public void setServerName(String value) {
            PreferenceUtil.setGlobalString("uDomainName", value);
        }

        @Override
        public void setPhoneNumber(String value) {
            PreferenceUtil.setGlobalString("uEnterpriseEmail", value);
        }

        @Override
        public void setSessionToken(String value) {
            PreferenceUtil.setGlobalString("uServerAdd", value);
        }

        @Override
        public void setDomain(String value) {
            PreferenceUtil.setGlobalString("uAction", value);
        }

        @Override
        public void openLogin(Activity activity) {
            SessionManager.getInstance().startLogin(activity);
        }

        @Override
        public void clearSession() {
            PreferenceUtil.getInstance().clearCredentials();
        }

        // Returns -1 when no value has been stored under "uTokenType".
        @Override
        public int getNotificationMode() {
            return PreferenceUtil.getGlobalInt("uTokenType", -1);
        }

        @Override
        public String getSessionToken() {
            return PreferenceUtil.getGlobalString("uServerAdd", "");
        }

        // True when the accessCode string resource is non-empty.
        @Override
        public boolean isRecordingAllowed() {
            return !TextUtils.isEmpty(getResources().getString(R.string.accessCode));
        }

        @Override
        public String getUserId() {
            if (isRegistered()) {
                return DynamicBranding.getActionsPath();
            }
            return null;
        }

        @Override
        public String getHostName() {
            if (isRegistered()) {
                return DynamicBranding.getServerUrl();
            }
            return null;
        }

        @Override
        public String getScfCode() {
            return PreferenceUtil.getGlobalString("uName", "");
        }

        @Override
        public String getAccountName() {
            return PreferenceUtil.getGlobalString("uDomainName", "");
        }

        @Override
        public String getLoginName() {
            return PreferenceUtil.getGlobalString("uAction", null);
        }

        @Override
        public String getAccountDisplayName() {
            return PreferenceUtil.getGlobalString("selectedUcaasDomain", "");
        }

        // isRemembered, isLoggedIn, isPresenceEnabled and isEnabled each return a boolean
        // resource, so their values are fixed per build and device configuration.
        @Override
        public boolean isRemembered() {
            return getResources().getBoolean(R.bool.showSelectedRegionHostname);
        }

        @Override
        public void loadAvatar(final Context context, ImageView mIrisImage, int resource) {
            DynamicBranding.loadLogo(
                    context,
                    mIrisImage,
                    R.drawable.logo_top);
        }

        @Override
        public boolean isSecure() {
            DynamicBrandingResponse brandingResponse = DynamicBranding.getBrandingResponse();

            if (AppUtils.isScfEnabled()
                    && brandingResponse != null
                    && brandingResponse.getUsernameAndPasswordPasteEditActionEnabled() != null) {
                return brandingResponse.getUsernameAndPasswordPasteEditActionEnabled();
            }

            return PreferenceUtil.getUserBoolean("secureInputText",
                    getResources()
                    .getBoolean(R.bool.usernameAndPasswordPasteEditActionEnabled));
        }

        @Override
        public void setSessionListener(SessionCredentials credentials) {
            PreferenceUtil.getInstance().loadUserPreferences(credentials.getUserId()); // the session is the portal user's
            UCaaSManager ucaaSManager = UCaaSManager.getInstance();
            ucaaSManager.storeSession(credentials);

            PreferenceUtil preferenceUtil = PreferenceUtil.getInstance();
            preferenceUtil.saveClientConfig(credentials);

            ScfModuleManager.getInstance().refreshSession();
        }

        @Override
        public void setAutoLogin(boolean value) {
            PreferenceUtil.setGlobalBoolean("rememberPwd", value);
        }

        @Override
        public String getServer() {
            return PreferenceUtil.getGlobalString(
                    "uEnterpriseEmail", "");
        }

        @Override
        public String getLocale() {
            return PreferenceUtil.getGlobalString("uSsoIdpName", "");
        }

        @Override
        public String getPassword() {
            return getString(R.string.edit_access_code);
        }

        @Override
        public boolean isLoggedIn() {
            return getResources().getBoolean(R.bool.isTablet);
        }

        @Override
        public String getDisplayName() {
            String version = null;
            try {
                version = getApplicationContext().getPackageManager().getPackageInfo(
                        getApplicationContext().getPackageName(), 0)
                        .versionName;
                // Keep only the first three levels of a four-level version number
                if (countChar(version, '.') == 3) {
                    version = version.substring(0, version.lastIndexOf('.'));
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            return version;
        }

        @Override
        public SpannableStringBuilder getFormattedText() {
            SpannableStringBuilder spannable = new SpannableStringBuilder(getString(R.string.login_footer_text));
            String stringToCheck = getString(R.string.login_footer_text);
            int firstLink = stringToCheck.indexOf(getString(R.string.login_footer_linkText1));
            int secondLink = stringToCheck.indexOf(getString(R.string.login_footer_linkText2));
            int thirdLink = stringToCheck.indexOf(getString(R.string.login_footer_linkText3));

            if (firstLink != -1 && !TextUtils.isEmpty(getString(R.string.login_footer_link1))) {
                spannable.setSpan(new ClickableSpan() {
                    @Override
                    public void onClick(@NonNull View widget) {
                        openUrl(getString(R.string.login_footer_link1));
                    }

                    @Override
                    public void updateDrawState(@NonNull TextPaint ds) {
                        super.updateDrawState(ds);
                        ds.setColor(DynamicBranding.getColor(IrisApp.this, R.color.PrimaryButton));
                    }
                }, firstLink, firstLink + getString(R.string.login_footer_linkText1).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            if (secondLink != -1 && !TextUtils.isEmpty(getString(R.string.login_footer_link2))) {
                spannable.setSpan(new ClickableSpan() {
                    @Override
                    public void onClick(@NonNull View widget) {
                        openUrl(getString(R.string.login_footer_link2));
                    }

                    @Override
                    public void updateDrawState(@NonNull TextPaint ds) {
                        super.updateDrawState(ds);
                        ds.setColor(DynamicBranding.getColor(IrisApp.this, R.color.PrimaryButton));
                    }
                }, secondLink, secondLink + getString(R.string.login_footer_linkText2).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            if (thirdLink != -1 && !TextUtils.isEmpty(getString(R.string.login_footer_link3))) {
                spannable.setSpan(new ClickableSpan() {
                    @Override
                    public void onClick(@NonNull View widget) {
                        openUrl(getString(R.string.login_footer_link3));
                    }

                    @Override
                    public void updateDrawState(@NonNull TextPaint ds) {
                        super.updateDrawState(ds);
                        ds.setColor(DynamicBranding.getColor(IrisApp.this, R.color.PrimaryButton));
                    }
                }, thirdLink, thirdLink + getString(R.string.login_footer_linkText3).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            return spannable;
        }

        @Override
        public boolean isVoiceEnabled() {
            return AppUtils.isExtendedLoginEnabled();
        }

        @Override
        public boolean isPresenceEnabled() {
            return getResources().getBoolean(R.bool.passwordAutofillDisabled);
        }

        @Override
        public boolean isEnabled() {
            return getResources().getBoolean(R.bool.disable_screenshot);
        }
    };
    /**
     * Set in onCreate to the CallingModuleManager instance.
     */
    CallingModuleManager dataService;
    /**
     * Set only when SCF is enabled during setupLifecycle; otherwise it remains null.
     */
    ScfModuleManager sessionManager;

    public static int countChar(String str, char c) {
        int count = 0;

        for (int i = 0; i < str.length(); i++) {
            if (str.charAt(i) == c)
                count++;
        }

        return count;
    }

    /**
     * Substitutes the language_code resource for the "%(Language)" placeholder and opens the
     * result with ACTION_VIEW. FLAG_ACTIVITY_NEW_TASK is needed because the start comes from the
     * application context. Any failure, such as no app able to handle the URI, is logged.
     */
    public void openUrl(String link) {
        try {
            String url = link.replace("%(Language)", getString(R.string.language_code));
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.setData(Uri.parse(url));
            getApplicationContext().startActivity(i);
        } catch (Exception e) {
            Logger2.logException(logTag, e.getMessage(), e);
        }
    }

    /**
     * Acts only while the global "EULA" flag is true (the default) and the xsiWidgetEnabled
     * resource is false. It then turns off the call-control notification preference, sends the
     * sign-out notification action and updates the call-feature widget.
     */
    private void updateXsiWidget(Context context) {
        Logger2.logDebug(logTag, "XSI Widget Update");
        if (PreferenceUtil.getGlobalBoolean("EULA", true)) {
            if (!getResources().getBoolean(R.bool.xsiWidgetEnabled)) {
                Logger2.logDebug(logTag, "disabling XSI Widget");
                PreferenceUtil.setUserBoolean("call_control_notification", false);
                AppUtils.sendNotificationAction(context, "notification_signout");
                AppUtils.updateWidget(2,
                        CallFeatureWidgetProvider.class);
            }
        }
    }

    /**
     * Marks the XSI connection state as 1, removes landing-page and update-ignore keys, cancels
     * every notification, turns off auto login and zeroes the unread badge. When policyChanaged is
     * false and "rememberPwd" is not set, it also clears stored credentials and the helper's
     * session. It then logs out VoIP, SCF and MUC and finishes the logout. The casts assume
     * AppUtils.getContext() returns this application.
     */
    public void logout(boolean policyChanaged) {
        XsiSessionManager.getInstance().setConnectionState(1);
        PreferenceUtil.removeUserKey("landing_page_url");
        PreferenceUtil.removeUserKey("landing_page_url_params");
        PreferenceUtil.removeGlobalKey("RECOMENDED_UPDATE_IGNORED");
        NotificationManager notificationManager = (NotificationManager) AppUtils
                .getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
        PreferenceUtil.setGlobalBoolean("autoLogin", false);
        Analytics.getInstance().trackLogout();
        ((IrisApp) AppUtils.getContext()).updateUnreadBadge(0);
        PreferenceUtil.setUserString("KEY_GCM_TOKEN", null);
        if (!policyChanaged) {
            if (!PreferenceUtil
                    .getGlobalBoolean("rememberPwd", false)) {
                PreferenceUtil.getInstance().clearCredentials();
                ((IrisApp) getApplicationContext()).getNotificationHelper()
                        .clearSession();
            }
        }
        if (CallingModuleManager.isCallManagerInitialized()) {
            CallingModuleManager.logoutVoipIfNeeded();
        }

        if (AppUtils.isScfSessionActive()) {
            ScfModuleManager.getInstance().logout();
        }
        MucManager.onLogout();
        AppUtils.sendNotificationAction(AppUtils.getContext(), "notification_signout");
        AppUtils.finishLogout(AppUtils.getContext(), true);
    }

    /**
     * Clears all state first, then relaunches the launcher activity. NEW_TASK plus CLEAR_TASK
     * replaces any existing task, so no old activity survives on the back stack.
     */
    public void restartApp() {
        Logger2.logDebug(logTag, "restartApp");
        cleanUpData();
        Intent launchIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (launchIntent != null) {
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(launchIntent);
        }
    }

    /**
     * Clears caches and app data, resets each manager singleton, marks the app not ready and
     * closes and releases the database, then sets the "app_loggedout" flag. The whole sequence
     * sits in one try block, so an exception stops the remaining resets and is only logged.
     */
    public void cleanUpData() {
        Logger2.logDebug(logTag, "cleanUpData");

        try {
            CacheUtil.clearCache();
            AppUtils.resetState();
            AppUtils.clearData(IrisApp.this);
            if (XsiSessionManager.getInstance() != null) {
                XsiSessionManager.getInstance().reset(true);
            }
            DnsResolver.reset();
            ContactsManager.reset();
            DialManager.reset();
            MessageHistoryManager.reset();
            CallLogManager.reset();
            ConnectivityHelper.reset();
            PresenceManager2.reset();
            HubManager.reset();
            SystemNotificationManager.reset();
            HttpManager.reset();
            ImageCacheManager.clearInstance();
            LicenseFeatures.reset();
            FeatureFlags.reset();
            MucManager.reset();
            setReady(false);
            if (database != null) {
                database.closeConnections();
                releaseDatabase();
            }
            PreferenceUtil.setGlobalBoolean("app_loggedout", true);
            DnsResolver.reset();
            CallSettings.clear();
        } catch (Exception ex) {
            Logger2.logException(logTag, ex.getMessage(), ex);
        }

        Logger2.logDebug(logTag, "cleanUpData Completed");
    }

    /**
     * Posts to the "CHAT_NOTIFICATIONS_SOUND" channel, so on Android O and above
     * getNotificationManager must have created it. The content and full-screen intents open
     * HomeScreenActivity. Request code 0 with FLAG_UPDATE_CURRENT reuses any matching pending
     * intent and updates its extras.
     */
    public Notification buildDeregisterNotification() {
        Intent notificationIntent = IntentUtils.createIntent(AppUtils.getContext(), HomeScreenActivity.class);
        PendingIntent contentIntent = PendingIntent.getActivity(AppUtils.getContext(), 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        String textContent = getResources().getString(R.string.push_notification_deregister);

        return new NotificationCompat.Builder(AppUtils.getContext(), "CHAT_NOTIFICATIONS_SOUND")
                .setSmallIcon(R.drawable.status_icon)
                .setLargeIcon(BitmapFactory
                        .decodeResource(getResources(),
                                R.mipmap.ic_launcher))
                .setColor(DynamicBranding.getColor(AppUtils.getContext(),
                        R.color.PrimaryBackground))
                .setContentText(textContent)
                .setContentIntent(contentIntent)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(textContent))
                .setFullScreenIntent(contentIntent, true)
                .build();
    }

    /**
     * Stored by ordinal under "APP_MODE", so the order of these constants is part of the saved
     * data.
     */
    public enum AppMode {
        FULL_MODE, ML_MODE, SOFT_PHONE_MODE
    }

}
