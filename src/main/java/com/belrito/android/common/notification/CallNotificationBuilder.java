/*
 * Builds the notifications for a call in progress, a call in progress with no Call object at hand,
 * and a ringing call. Each method starts from a default title string, replaces it with the call's
 * display name when one is set, and wraps intents from the call controller's intent helper in
 * PendingIntents so that a tap opens the call screen. CallNotificationManager's constructor
 * creates both channels used here on Android 8 and above, so it must run before these
 * notifications are posted.
 */
package com.belrito.android.common.notification;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.belrito.android.common.calls.Call;
import com.belrito.android.common.calls.controller.CallController;

import org.belrito.calls.resources.CallResources;

/**
 * Helper class which builds a Notification object for a specified call.
 */
public class CallNotificationBuilder {

    /**
     * Constructs a notification for an ongoing call
     *
     * @param context
     *              The application context for the notification
     * @param call
     *              The call to create the notification for
     * @return The notification for the given call
     */
    public static Notification buildOngoingCallNotification(Context context, Call call) {
        // giving a default caller name
        String callerName = context.getString(CallResources.ResourceStrings.call_calling);
        // TextUtils.isEmpty is true for both null and "", so a call without a display name keeps
        // the default calling text as its title.
        String name = call.getDisplayName();
        if (!TextUtils.isEmpty(name)) {
            callerName = name;
        }

        // A tap opens the screen for this call id. Request code 0 with FLAG_UPDATE_CURRENT reuses
        // a matching existing PendingIntent and replaces its extras with this intent's.
        Intent callingIntent = CallController.getInstance().getCallIntentHelper().createVoipCallIntent(call.getId());
        PendingIntent callingPendingIntent = PendingIntent.getActivity(context, 0,
                callingIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // setOngoing stops the user from swiping the notification away, so it stays until code
        // cancels it.
        NotificationCompat.Builder b =
                new NotificationCompat.Builder(context,
                        CallNotificationManager.ONGOING_CALL_CHANNEL_ID)
                        .setSmallIcon(CallResources.drawable.status_icon)
                        .setLargeIcon(CallController.getInstance().getCallNotificationDisplayImage(call))
                        .setContentTitle(callerName)
                        .setContentText(context.getString(CallResources.ResourceStrings.ongoing_call))
                        .setContentIntent(callingPendingIntent)
                        .setOngoing(true);

        return b.build();
    }

    /**
     * Variant for when no Call is at hand. It uses no display name or large icon, and passes -1
     * where a call id would go.
     */
    public static Notification buildGenericOngoingCallNotification(Context context) {
        // giving a default caller name
        String callerName = context.getString(CallResources.ResourceStrings.call_calling);

        // Stays null if building the intent throws. The notification is still built, but without a
        // tap action.
        PendingIntent callingPendingIntent = null;
        try {
            Intent callingIntent = CallController.getInstance().getCallIntentHelper().createVoipCallIntent(-1);
            callingPendingIntent = PendingIntent.getActivity(context, 0,
                    callingIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        } catch (Exception e) {
        }

        NotificationCompat.Builder b =
                new NotificationCompat.Builder(context,
                        CallNotificationManager.ONGOING_CALL_CHANNEL_ID)
                        .setSmallIcon(CallResources.drawable.status_icon)
                        .setContentTitle(callerName)
                        .setContentText(context.getString(CallResources.ResourceStrings.ongoing_call))
                        .setContentIntent(callingPendingIntent)
                        .setOngoing(true);

        return b.build();
    }

    /**
     * Constructs a notification for an incoming call
     *
     * @param context
     *              The application context for the notification
     * @param call
     *              The call to create the notification for
     * @return The notification for the given call
     */
    public static Notification buildIncomingCallNotification(Context context, Call call) {
        // giving a default caller name
        String callerName = context.getString(CallResources.ResourceStrings.incoming_call);
        String name = call.getDisplayName();
        if (!TextUtils.isEmpty(name)) {
            callerName = name;
        }

        Intent callingIntent = CallController.getInstance().getCallIntentHelper().createVoipCallIntent(call.getId());

        PendingIntent callingPendingIntent = PendingIntent.getActivity(context, 0, callingIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Accept opens an activity. Decline, below, is a broadcast to
        // DeclineCallBroadcastReceiver, which declines through the call controller without
        // starting an activity.
        Intent acceptIntent = CallController.getInstance().getCallIntentHelper().createAcceptAudioCallIntent();
        PendingIntent acceptPendingIntent = PendingIntent.getActivity(context, 0,
                acceptIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        Intent declineIntent = new Intent(context, DeclineCallBroadcastReceiver.class);

        // This action string must match the one DeclineCallBroadcastReceiver compares against,
        // because that receiver ignores any other action.
        declineIntent.setAction("decline");
        PendingIntent declinePendingIntent = PendingIntent.getBroadcast(context, 0, declineIntent, 0);

        // Posted on the high-importance missed-call/voicemail channel. The call category and the
        // full-screen intent with the high-priority flag let the system bring up the call screen,
        // for example over the lock screen.
        NotificationCompat.Builder b =
                new NotificationCompat.Builder(context,
                        CallNotificationManager.CALL_MISSED_VOICEMAIL_CHANNEL_ID)
                        .setSmallIcon(CallResources.drawable.status_icon)
                        .setLargeIcon(CallController.getInstance().getCallNotificationDisplayImage(call))
                        .setContentTitle(callerName)
                        .setContentText(context.getString(CallResources.ResourceStrings.incoming_call))
                        .setContentIntent(callingPendingIntent)
                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                        .setCategory(NotificationCompat.CATEGORY_CALL)
                        .setFullScreenIntent(callingPendingIntent, true);

        // Actions appear in the order they are added, so decline comes before accept.
        b.addAction(CallResources.drawable.button_incomingcall_decline,
                context.getString(CallResources.ResourceStrings.decline),
                declinePendingIntent);

        b.addAction(CallResources.drawable.button_incomingcall_voice,
                context.getString(CallResources.ResourceStrings.accept),
                acceptPendingIntent);

        return b.build();
    }

}
