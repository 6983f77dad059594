package com.belrito.android.util;

import android.content.Context;
import android.media.RingtoneManager;
import android.net.Uri;

import com.belrito.android.common.config.DeviceStatus;

/**
 * Facts about this device and installation that the servers are told.
 */
public class PhoneInfo {

    public static String getUserAgent(Context context) {
        return AppUtils.getUserAgent(context);
    }

    /** The client id of this installation. */
    public static String getClientId(Context context) {
        return DeviceStatus.getDeviceId();
    }

    /** The SIP instance id (RFC 5626) of this installation. */
    public static String getSipInstanceId(Context context) {
        return "<urn:uuid:" + DeviceStatus.getDeviceId() + ">";
    }

    public static Uri getNotificationSoundUri(Context context) {
        return RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
    }
}
