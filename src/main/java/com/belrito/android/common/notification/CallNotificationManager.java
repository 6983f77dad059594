package com.belrito.android.common.notification;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;

import com.belrito.android.common.calls.Call;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.log.Logger2;
import com.belrito.android.service.IncallStateNotificationForegroundService;

import org.belrito.calls.resources.CallResources;

import java.util.ArrayList;
import java.util.List;

/**
 * Requests to display and hide call-related notifications.
 */
public class CallNotificationManager {

    private static final String TAG = Logger2.buildCcTag(CallNotificationManager.class);

    /**
     * These ids are saved by the system once a channel exists. Later changes to its sound or
     * importance in code don't reach existing installs unless the id changes.
     */
    static final String CALL_MISSED_VOICEMAIL_CHANNEL_ID = "Call (Missed, VM, RingSplash)";
    static final String ONGOING_CALL_CHANNEL_ID = "Ongoing call";
    /**
     * Each kind of notification has a fixed id. Posting again with the same id replaces the shown
     * notification instead of adding a second one.
     */
    private static final int MISSED_VOICEMAIL_NOTIFICATION_ID = 7;
    private static final int MISSED_CALL_NOTIFICATION_ID = 8;
    private static final int ONGOING_CALL_NOTIFICATION_ID = 9;
    private static final int RING_SPLASH_CALL_NOTIFICATION_ID = 10;
    private static final int INCOMING_CALL_NOTIFICATION_ID = 11;

    private Context context;

    private Class<?> activityClass;

    private NotificationManager notificationManager;

    /**
     * Null listeners are never added, but duplicates are, and a listener added twice is called
     * twice. The callbacks iterate this list directly, so a listener must not add or remove
     * listeners from inside a callback.
     */
    private List<CallNotificationListener> listeners = new ArrayList<>();

    /**
     * Serializes starting the foreground service with the thread that waits to stop it.
     */
    private final Object lock = new Object();

    /**
     * Creates a call notification manager.
     * @param context the application context.
     * @param activityClass the app activity class to be launched from the call related notifications
     * (e.g. voicemail or missed calls).
     */
    public CallNotificationManager(Context context, Class<?> activityClass) {
        Logger2.logMessage(TAG, "CallNotificationManager()#");
        this.context = context;
        this.activityClass = activityClass;
        this.notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Setup notification channel for voicemail
            createVoicemailChannel(notificationManager,
                    CALL_MISSED_VOICEMAIL_CHANNEL_ID,
                    context.getString(CallResources.ResourceStrings.text_call),
                    "android.resource://"
                            + context.getPackageName()
                            + "/" + CallResources.raw.message);

            // Setup notification channel for ongoing call
            createOngoingCallChannel(notificationManager, ONGOING_CALL_CHANNEL_ID,
                    context.getString(CallResources.ResourceStrings.ongoing_call));
        }
    }

    /**
     * Adds/removes notification listener.
     * @param listener the listener.
     */
    public void addListener(CallNotificationListener listener) {
        if (listener != null) {
            listeners.add(listener);
        }
    }

    /**
     * Adds/removes notification listener.
     * @param listener the listener.
     */
    public void removeListener(CallNotificationListener listener) {
        listeners.remove(listener);
    }

    /**
     * Requests voicemail notification.
     * @param count number of messages.
     */
    public void showVoicemailNotification(int count) {
        // Listeners are told about the new count before the notification is posted.
        Notification notification = VoicemailNotificationBuilder.buildVoicemailNotification(context, count, activityClass);
        notifyVoicemailArrived(count);
        this.notificationManager.notify(MISSED_VOICEMAIL_NOTIFICATION_ID, notification);
    }

    /**
     * Requests that voicemail notification is canceled.
     */
    public void cancelVoicemailNotification() {
        this.notificationManager.cancel(MISSED_VOICEMAIL_NOTIFICATION_ID);
        notifyVoicemailRead();
    }

    /**
     * Requests incoming call notification.
     * @param call the incoming call.
     */
    public void showIncomingCallNotification(Call call) {
        Notification notification = CallNotificationBuilder.buildIncomingCallNotification(context, call);
        this.notificationManager.notify(INCOMING_CALL_NOTIFICATION_ID, notification);
    }

    /**
     * Requests that incoming call notification is canceled.
     */
    public void cancelIncomingCallNotification() {
        this.notificationManager.cancel(INCOMING_CALL_NOTIFICATION_ID);
        notifyVoicemailRead();
    }

    /**
     * Requests ongoing call notification.
     * @param call the ongoing call.
     */
    public void startCallingNotificationService(Call call) {
        // Since Android 8 a service started with startForegroundService must call startForeground
        // within a few seconds, or the system stops the app.
        synchronized (this.lock) {
            Logger2.logDebug(TAG, "startCallingNotificationService");
            Intent i = new Intent(this.context, IncallStateNotificationForegroundService.class);
            i.putExtra("call_id_extra", call.getId());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                this.context.startForegroundService(i);
            else
                this.context.startService(i);
        }
    }

    /**
     * Requests that ongoing call notification is canceled.
     */
    public void cancelCallingNotification() {

        Logger2.logDebug(TAG, "cancelCallingNotification");

        // Runs on its own thread because the check may sleep for about five seconds. Stopping a
        // service started with startForegroundService before it has called startForeground makes
        // the system raise an error, so the stop waits until the service is seen in the
        // foreground. After five failed checks, one second apart, it gives up without stopping the
        // service. While it waits it holds lock, so startCallingNotificationService blocks until
        // it ends.
        Thread t = new Thread() {
            @Override
            public void run() {
                // Waits up to five seconds for the service to run in the foreground, then stops it.
                synchronized (lock) {
                    for (int i = 0; i < 5; i++) {
                        boolean isRunning = isServiceRunningInForeground(
                                context, IncallStateNotificationForegroundService.class);
                        if (isRunning) {
                            Intent it = new Intent(context, IncallStateNotificationForegroundService.class);
                            context.stopService(it);
                            return;
                        }
                        try {
                            // An interrupt only shortens this wait; the loop keeps going.
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            // Exception ignored
                        }
                    }
                }
            }
        };
        t.start();
    }

    /**
     * From Android 8, getRunningServices returns only the caller's own services, which is all this
     * check needs. A match needs both the fully qualified class name and the foreground flag.
     */
    private static boolean isServiceRunningInForeground(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if(manager == null) {
            return false;
        }
        // Getting the Services
        List<ActivityManager.RunningServiceInfo> runningServiceInfoList = manager.getRunningServices(Integer.MAX_VALUE);
        if(runningServiceInfoList == null) {
            return  false;
        }
        for (ActivityManager.RunningServiceInfo service : runningServiceInfoList) {
            if (serviceClass.getName().equals(service.service.getClassName()) // Checking the Service Name
                    && service.foreground) { // Checking whether Service is on Foreground
                return true;
            }
        }
        return false;
    }

    /**
     * Requests ongoing XSI call notification.
     */
    public synchronized void showXsiCallingNotification() {
        Logger2.logDebug(TAG, "showXsiCallingNotification");
        // Shares the ongoing-call id, so it replaces any notification already posted under that
        // id.
        this.notificationManager.notify(ONGOING_CALL_NOTIFICATION_ID, XsiCallingNotificationBuilder.buildXsiCallingNotification(context));
    }

    /**
     * Requests that ongoing XSI call notification is canceled.
     */
    public synchronized void cancelXsiCallingNotification() {
        Logger2.logDebug(TAG, "cancelXsiCallingNotification");
        this.notificationManager.cancel(ONGOING_CALL_NOTIFICATION_ID);
    }

    /**
     * Requests missed calls notification.
     * @param number the caller id to be displayed in the notification.
     */
    public void showMissedCallsFromNotification(String number) {
        Logger2.logDebug(TAG, "showMissedCallsNotification");
        // The "from" and "count" variants share one id, so each replaces the other.
        this.notificationManager.notify(MISSED_CALL_NOTIFICATION_ID,
                MissedCallNotificationBuilder.buildMissedCallsFromNotification(this.context, number, activityClass));
        notifyMissedCall();
    }

    /**
     * Requests missed calls notification.
     * @param missedCallCount the number of missed calls to update in the notification.
     */
    public void showMissedCallsCountNotification(int missedCallCount) {
        Logger2.logDebug(TAG, "showMissedCallsNotification");
        this.notificationManager.notify(MISSED_CALL_NOTIFICATION_ID,
                MissedCallNotificationBuilder.buildMissedCallsCountNotification(this.context, missedCallCount, activityClass));
        notifyMissedCall();
    }

    /**
     * Requests that missed call notification is canceled.
     */
    public void clearMissedCallsNotification() {
        // The controller is told first, then the notification is removed, then listeners are
        // informed.
        CallController.getInstance().notifyNewMissedCallsResolved();
        this.notificationManager.cancel(MISSED_CALL_NOTIFICATION_ID);
        notifyMissedCallRead();
    }

    /**
     * Requests ring splash notification.
     */
    public void showRingSplashNotification() {
        // No cancel method exists for this notification; the builder sets auto-cancel, so tapping
        // it removes it.
        this.notificationManager.notify(RING_SPLASH_CALL_NOTIFICATION_ID,
                RingSplashNotificationBuilder.buildRingSplashNotification(this.context, activityClass));
    }

    private void notifyVoicemailArrived(int count) {
        Logger2.logDebug(TAG, "notifyVoicemailArrived# ");

        for (CallNotificationListener cn : listeners) {
            if (cn != null) {
                cn.onVoicemailArrived(count);
            }
        }
    }

    private void notifyVoicemailRead() {
        Logger2.logDebug(TAG, "notifyVoicemailRead#started");

        for (CallNotificationListener cn : listeners) {
            if (cn != null) {
                cn.onVoicemailRead();
            }
        }
        Logger2.logDebug(TAG, "notifyVoicemailRead#finished");
    }

    private void notifyMissedCall() {
        Logger2.logDebug(TAG, "notifyMissedCall# ");

        for (CallNotificationListener cn : listeners) {
            if (cn != null) {
                cn.onMissedCall();
            }
        }
    }

    private void notifyMissedCallRead() {
        Logger2.logDebug(TAG, "notifyMissedCallRead#started");

        for (CallNotificationListener cn : listeners) {
            if (cn != null) {
                cn.onMissedCallRead();
            }
        }
        Logger2.logDebug(TAG, "notifyMissedCallRead#finished");
    }

    /**
     * Creates the Ongoing Call notification channel for Android 8 and above.
     * Channel must be created before a notification can be posted for it
     */
    @TargetApi(Build.VERSION_CODES.O)
    private static void createOngoingCallChannel(NotificationManager mNotificationManager,
            String channelId, String channelName) {

        // Create the NotificationChannel
        NotificationChannel mChannel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_LOW);

        // Lights, vibration, badge and sound are all off, so the long-lived call notification
        // stays silent.
        mChannel.enableLights(false);
        mChannel.enableVibration(false);

        mChannel.setShowBadge(false);

        // A null sound gives the channel no sound at all.
        mChannel.setSound(null, null);
        mChannel.setVibrationPattern(null);
        mChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

        // Register the channel with the system
        mNotificationManager.createNotificationChannel(mChannel);
    }

    /**
     * Creates the Voicemail notification channel for Android 8 and above.
     * Channel must be created before a notification can be posted for it
     */
    @TargetApi(Build.VERSION_CODES.O)
    private static void createVoicemailChannel(NotificationManager mNotificationManager,
            String channelId, String channelName, String soundUri) {

        // Create the NotificationChannel
        NotificationChannel notificationChannel   = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH);

        notificationChannel.enableLights(true);

        notificationChannel.enableVibration(true);

        notificationChannel.setShowBadge(true);

        // The sound plays with notification usage, so it follows the notification volume.
        AudioAttributes att = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .build();
        Uri ringtoneUri = Uri.parse(soundUri);
        notificationChannel.setSound(ringtoneUri, att);
        notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        // Register the channel with the system
        mNotificationManager.createNotificationChannel(notificationChannel);
    }

}
