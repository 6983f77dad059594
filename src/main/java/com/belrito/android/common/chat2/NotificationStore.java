/*
 * Stores the last seen unread count and message time in a private SharedPreferences file and uses
 * them to decide whether a new notification should be shown. shouldUpdate compares the incoming
 * values with the stored ones and then writes the new baseline. reset sets both values back to
 * zero, and the getters read with zero as the default.
 */
package com.belrito.android.common.chat2;

import android.content.Context;
import android.content.SharedPreferences;

import com.belrito.android.log.Logger2;

public class NotificationStore {

    private static final String NOTIFICATION_PREFERENCES = "SCF_NOTIFICATION_PREFERENCES";
    private static final String KEY_UNREAD_COUNT = "key_unread_count";
    private static final String KEY_MESSAGE_TIME = "key_message_time";

    /**
     * Example with stored count 3 and time 100: (5, 100) is ignored, but (2, 100) or (5, 120)
     * returns true and stores both values, even when the new time is older.
     */
    static boolean shouldUpdate(Context context, int unreadCount, long messageTime) {
        int currentUnreadCount = getUnreadCount(context);
        long currentMessageTime = getMessageTime(context);

        Logger2.logDebug("SCF_NOTIFICATION", "check notifiaction update");

        // No update when the count did not drop and no newer message arrived
        if (unreadCount >= currentUnreadCount && currentMessageTime >= messageTime) {
            // The count is written even when the update is ignored, so a rising count raises the
            // baseline and a later drop below it triggers an update.
            saveUnreadCount(context, unreadCount);
            Logger2.logDebug("SCF_NOTIFICATION", "ignore update");
            return false;
        } else {
            saveUnreadCount(context, unreadCount);
            // apply() updates the in-memory preferences at once and writes to disk in the
            // background, so the next call already sees these values.
            saveMessageTime(context, messageTime);
            Logger2.logDebug("SCF_NOTIFICATION", "should update");
            return true;
        }
    }

    static int getUnreadCount(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(NOTIFICATION_PREFERENCES, Context.MODE_PRIVATE);
        // Zero when nothing has been saved or after reset; with both defaults at zero, a first
        // call with count 0 and time 0 is ignored.
        int unreadCount = preferences.getInt(KEY_UNREAD_COUNT, 0);
        return unreadCount;
    }

    static long getMessageTime(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(NOTIFICATION_PREFERENCES, Context.MODE_PRIVATE);
        long messageTime = preferences.getLong(KEY_MESSAGE_TIME, 0);
        return messageTime;
    }

    private static void saveUnreadCount(Context context, int unreadCount) {
        SharedPreferences preferences = context.getSharedPreferences(NOTIFICATION_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = preferences.edit();
        edit.putInt(KEY_UNREAD_COUNT, unreadCount);
        edit.apply();
    }

    private static void saveMessageTime(Context context, long messageTime) {
        SharedPreferences preferences = context.getSharedPreferences(NOTIFICATION_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = preferences.edit();
        edit.putLong(KEY_MESSAGE_TIME, messageTime);
        edit.apply();
    }

    /**
     * Zeroes the baseline, so the next shouldUpdate that carries a positive message time returns
     * true.
     */
    static void reset(Context context) {
        saveUnreadCount(context, 0);
        saveMessageTime(context, 0);
    }
}
