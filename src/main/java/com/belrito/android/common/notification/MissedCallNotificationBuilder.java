package com.belrito.android.common.notification;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.util.IntentUtils;
import com.belrito.android.util.PhoneInfo;

import org.belrito.calls.resources.CallResources;

/**
 * Helper class which builds a Notification object for missed call.
 */
public class MissedCallNotificationBuilder {

    /**
     * Builds notification for a new missed calls.
     *
     * @param context
     *            the context.
     * @param missedCallCount
     *            the missed call count to be displayed by the notification.
     * @param activityClass
     *            the main app activity class.
     * @return the notification.
     */
    public static Notification buildMissedCallsCountNotification(Context context, int missedCallCount,
            Class<?> activityClass) {
        String text = null;

        // If formatting with the count throws, the plain text without a count is used.
        try {
            text = context.getString(CallResources.ResourceStrings.missed_calls_count, missedCallCount);
        } catch (Exception e) {
            text = context.getString(CallResources.ResourceStrings.missed_calls);
        }

        return buildMissedCallNotification(text, context, activityClass);
    }

    /**
     * Builds notification for a new missed calls.
     *
     * @param context
     *            the context.
     * @param number
     *            the number to be displayed in the notification. A generic text is used if it is
     *            null or empty.
     * @param activityClass
     *            the main app activity class.
     * @return the notification.
     */
    public static Notification buildMissedCallsFromNotification(Context context, String number, Class<?> activityClass) {
        String text = context.getString(CallResources.ResourceStrings.missed_calls);

        // A null or empty number keeps the generic text. The number is shown only when given.
        if (!TextUtils.isEmpty(number)) {
            try {
                text = context.getString(CallResources.ResourceStrings.missed_calls_from, number);
            }
            catch (Exception e) {
                text = context.getString(CallResources.ResourceStrings.missed_calls);
            }
        }

        return buildMissedCallNotification(text, context, activityClass);
    }

    /**
     * Builds notification for a new missed calls.
     *
     * @param text
     *            the missed calls notification text.
     * @param context
     *            the context.
     * @param activityClass
     *            the main app activity class.
     * @return the notification.
     */
    private static Notification buildMissedCallNotification(String text, Context context, Class<?> activityClass) {
        Intent notificationIntent = IntentUtils.createActivityIntent(context, activityClass);
        // The action keeps this intent apart from the voicemail and ring splash intents. They
        // launch the same activity with request code 0, and without distinct actions they would
        // share one PendingIntent.
        notificationIntent.setAction("action_missed_calls");

        // There is no auto-cancel. The notification stays until clearMissedCallsNotification
        // removes it.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // notification for missed calls
        NotificationCompat.Builder mMissedCallsBuilder = new NotificationCompat.Builder(context,
                CallNotificationManager.CALL_MISSED_VOICEMAIL_CHANNEL_ID)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setSmallIcon(CallResources.drawable.status_icon)
                .setContentTitle(CallController.getInstance().getApplicationName())
                .setContentText(text)
                .setContentIntent(contentIntent)
                .setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                .setSound(PhoneInfo.getNotificationSoundUri(context));

        // From Android 8, the channel's settings govern priority, sound, vibration and lights, and
        // the builder values matter only on older versions.
        return mMissedCallsBuilder.build();
    }

}
