package com.belrito.android.common.notification;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import com.belrito.android.util.IntentUtils;
import com.belrito.android.util.PhoneInfo;

import org.belrito.calls.resources.CallResources;

/**
 * Helper class which builds a Notification object for RingSplash service.
 */
public class RingSplashNotificationBuilder {

    /**
     * Constructs a notification for RingSplash notification
     *
     * @param context
     *            the context.
     * @param activityClass
     *            the main app activity class.
     * @return the notification, that should be shown to the user.
     */
    public static Notification buildRingSplashNotification(Context context, Class<?> activityClass) {
        String title = context.getString(CallResources.ResourceStrings.ring_splash_notification_title);
        String message = context.getString(CallResources.ResourceStrings.ring_splash_notification_content);

        Intent notifyIntent = IntentUtils.createActivityIntent(context, activityClass);
        // The distinct action keeps this PendingIntent from merging with the missed-call and
        // voicemail ones, which share the activity and request code 0.
        notifyIntent.setAction("action_ring_splash");

        // Auto-cancel is set, so tapping removes the notification. The manager has no separate
        // cancel for it.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // notification for ring splash
        NotificationCompat.Builder mRingSplashBuilder = new NotificationCompat.Builder(
                context,
                CallNotificationManager.CALL_MISSED_VOICEMAIL_CHANNEL_ID)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setSmallIcon(CallResources.drawable.status_icon)
                .setContentText(message)
                .setContentTitle(title)
                .setContentIntent(contentIntent)
                .setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                .setSound(PhoneInfo.getNotificationSoundUri(context))
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH);

        // From Android 8, the channel decides sound and priority, so the builder values take
        // effect only on older versions.
        return mRingSplashBuilder.build();
    }
}
