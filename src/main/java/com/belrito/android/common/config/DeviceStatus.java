package com.belrito.android.common.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.PowerManager;

import com.belrito.android.log.Logger2;

import java.util.UUID;

/**
 * The device's state as the calls module sees it: network, the user's VoIP and logging choices, the own phone
 * number and the dual persona option. Values are kept in PreferenceManager's SharedPreferences.
 */
public class DeviceStatus {

    private static final String KEY_DEVICE_ID = "device_unique_id";
    private static final String KEY_OWN_PHONE_NUMBER = "own_phone_number";
    private static final String KEY_VOIP_MODE = "voip_mode_enabled";
    private static final String KEY_VOIP_OVER_CELLULAR = "voip_over_cellular_enabled";
    private static final String KEY_LOGGING = "logging_enabled";
    private static final String KEY_FILE_LOGGING = "file_logging_enabled";
    private static final String KEY_DUAL_PERSONA_OPTION = "dual_persona_option";

    private static SharedPreferences prefs() {
        return PreferenceManager.get().getPreferences();
    }

    private static NetworkInfo activeNetwork() {
        ConnectivityManager cm = (ConnectivityManager) PreferenceManager.get().getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo();
    }

    /** A unique id of this installation, made once; the SIP engine's instance id. */
    public static String getDeviceId() {
        String id = prefs().getString(KEY_DEVICE_ID, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs().edit().putString(KEY_DEVICE_ID, id).apply();
        }
        return id;
    }

    public static boolean isNetworkAvailable() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected();
    }

    public static boolean isDisconnected() {
        return !isNetworkAvailable();
    }

    /** The network can carry the app's data now: connected and not held back by Data Saver. */
    public static boolean isAvailable() {
        return isNetworkAvailable() && !isDataRestricted(true);
    }

    /**
     * Data Saver holds back this app's background data on a metered network.
     * @param ignoreUnmetered true to report no restriction while on an unmetered network
     */
    public static boolean isDataRestricted(boolean ignoreUnmetered) {
        ConnectivityManager cm = (ConnectivityManager) PreferenceManager.get().getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (ignoreUnmetered && !cm.isActiveNetworkMetered()) {
            return false;
        }
        return cm.getRestrictBackgroundStatus() == ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED;
    }

    /** SIP keep-alive is held back: background data is restricted. */
    public static boolean isSipRestricted() {
        return isDataRestricted(false);
    }

    /** SIP may run on the current network: Wi-Fi, or cellular with VoIP over cellular allowed. */
    public static boolean isSipAllowedOnNetwork() {
        NetworkInfo info = activeNetwork();
        return info == null || info.getType() != ConnectivityManager.TYPE_MOBILE || isVoipOverCellularEnabled();
    }

    /** The device is in use (interactive). */
    public static boolean isActive() {
        PowerManager pm = (PowerManager) PreferenceManager.get().getContext().getSystemService(Context.POWER_SERVICE);
        return pm.isInteractive();
    }

    /** The user chose VoIP on Wi-Fi only. */
    public static boolean isWifiOnly() {
        return !isVoipOverCellularEnabled();
    }

    public static boolean isVoipOverCellularEnabled() {
        return prefs().getBoolean(KEY_VOIP_OVER_CELLULAR, true);
    }

    public static void setVoipOverCellularEnabled(boolean enabled) {
        prefs().edit().putBoolean(KEY_VOIP_OVER_CELLULAR, enabled).apply();
    }

    public static boolean isVoipModeEnabled() {
        return prefs().getBoolean(KEY_VOIP_MODE, true);
    }

    public static void setVoipModeEnabled(boolean enabled) {
        prefs().edit().putBoolean(KEY_VOIP_MODE, enabled).apply();
    }

    /** VoIP calling is on: the user's VoIP mode. */
    public static boolean isVoipEnabled() {
        return isVoipModeEnabled();
    }

    public static String getOwnPhoneNumber() {
        return prefs().getString(KEY_OWN_PHONE_NUMBER, null);
    }

    public static void setOwnPhoneNumber(String number) {
        prefs().edit().putString(KEY_OWN_PHONE_NUMBER, number).apply();
    }

    /** The dual persona call option the server reports (3: ask on each call). */
    public static int getDualPersonaCallOption() {
        return prefs().getInt(KEY_DUAL_PERSONA_OPTION, 0);
    }

    public static void setDualPersonaOption(Integer option) {
        prefs().edit().putInt(KEY_DUAL_PERSONA_OPTION, option).apply();
    }

    public static boolean isLoggingEnabled() {
        return prefs().getBoolean(KEY_LOGGING, false);
    }

    public static void setLoggingEnabled(boolean enabled) {
        prefs().edit().putBoolean(KEY_LOGGING, enabled).apply();
    }

    public static boolean isFileLoggingEnabled() {
        return prefs().getBoolean(KEY_FILE_LOGGING, false);
    }

    public static void setFileLoggingEnabled(boolean enabled) {
        prefs().edit().putBoolean(KEY_FILE_LOGGING, enabled).apply();
    }

    public static void setDebugLogs(boolean enabled) {
        if (enabled) {
            Logger2.enableDebug();
        } else {
            Logger2.disableDebug();
        }
    }

    /** Info logs go through the same switch as debug logs in Logger2. */
    public static void setInfoLogs(boolean enabled) {
        setDebugLogs(enabled);
    }

    /** Verbose logs go through the same switch as debug logs in Logger2. */
    public static void setVerboseLogs(boolean enabled) {
        setDebugLogs(enabled);
    }

    public static void setFileLogs(boolean enabled) {
        if (enabled) {
            Logger2.enableFileLogging();
        } else {
            Logger2.disableFileLogging();
        }
    }
}
