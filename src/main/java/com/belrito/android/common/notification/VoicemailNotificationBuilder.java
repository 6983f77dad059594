/*
 * Builds the new-voicemail notification. Its text states the message count, a tap opens the app's
 * main activity with a voicemail action, and setAutoCancel removes it once tapped.
 */
package com.belrito.android.common.notification;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import com.belrito.android.util.IntentUtils;
import com.belrito.android.util.PhoneInfo;

import org.belrito.calls.resources.CallResources;

public class VoicemailNotificationBuilder {

    /**
     * Constructs a notification for a new voicemail.
     *
     * @param context
     *            the context.
     * @param count
     *            number of voicemails.
     * @param activityClass
     *            the main app activity class.
     * @return the notification, that should be shown to the user.
     */
    public static Notification buildVoicemailNotification(Context context, int count, Class<?> activityClass) {
        Intent notifyIntent = IntentUtils.createActivityIntent(context, activityClass);
        notifyIntent.setAction("action_voicemail");

        // Request code 0 with FLAG_UPDATE_CURRENT reuses any matching PendingIntent and refreshes
        // its extras.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Fills the plural count string with count; for example, 3 gives that string formatted
        // with 3. If formatting throws, the unformatted string is used instead.
        String text;
        try {
            text = context.getString(CallResources.ResourceStrings.notify_new_voicemail_counts, count);
        } catch (Exception e) {
            text = context.getString(CallResources.ResourceStrings.notify_new_voicemail_counts);
        }
        // When there is exactly one message, the singular string replaces whatever the formatting
        // above produced.
        if (count == 1)
            text = context.getString(CallResources.ResourceStrings.notify_new_voicemail_count);

        // notification for voicemail
        NotificationCompat.Builder mVoicemailBuilder = new NotificationCompat.Builder(context,
                CallNotificationManager.CALL_MISSED_VOICEMAIL_CHANNEL_ID)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setSmallIcon(CallResources.drawable.ic_stat_voicemail)
                .setContentTitle(context.getString(CallResources.ResourceStrings.new_voicemail))
                .setContentText(text)
                .setContentIntent(contentIntent)
                .setAutoCancel(true)
                .setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                .setSound(PhoneInfo.getNotificationSoundUri(context));

        // The priority, defaults and sound apply only below Android 8. From Android 8 on, the
        // channel's own settings take their place.
        return mVoicemailBuilder.build();
    }

}
