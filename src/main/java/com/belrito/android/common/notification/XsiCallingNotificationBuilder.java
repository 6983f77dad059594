/*
 * Builds the ongoing-call notification for an Xsi call. The title is the show-call-control string,
 * a tap opens the intent that the call controller's helper builds for Xsi calls, and setOngoing
 * keeps the notification from being swiped away.
 */
package com.belrito.android.common.notification;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import com.belrito.android.common.calls.controller.CallController;

import org.belrito.calls.resources.CallResources;

/**
 * Helper class which builds a Notification object for Xsi call type.
 */
public class XsiCallingNotificationBuilder {

    /**
     * Constructs a notification for an ongoing Xsi call
     *
     * @param context
     *            the context.
     */
    public static Notification buildXsiCallingNotification(Context context) {
        String text = context.getString(CallResources.ResourceStrings.accessibility_showcallcontrol);

        Intent notificationIntent = CallController.getInstance().getCallIntentHelper().createXsiCallIntent();

        // The channel set below is the low-importance ongoing-call channel with lights turned off,
        // so DEFAULT_LIGHTS only has an effect before Android 8.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // notification for Xsi call
        NotificationCompat.Builder mCallingBuilder = new NotificationCompat.Builder(context,
                CallNotificationManager.ONGOING_CALL_CHANNEL_ID)
                .setSmallIcon(CallResources.drawable.status_icon)
                .setContentTitle(text)
                .setContentText(context.getString(CallResources.ResourceStrings.ongoing_call))
                .setContentIntent(contentIntent)
                .setOngoing(true)
                .setDefaults(Notification.DEFAULT_LIGHTS);

        return mCallingBuilder.build();
    }

}
