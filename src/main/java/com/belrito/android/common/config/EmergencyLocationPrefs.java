package com.belrito.android.common.config;

import android.content.SharedPreferences;

/**
 * Stored values of the push registration, the emergency (911) location flow and the outgoing call option.
 */
public class EmergencyLocationPrefs {

    private static final String KEY_PUSH_REGISTRATION_ID = "push_registration_id";
    private static final String KEY_REDIRECT_URL = "e911_redirect_url";
    private static final String KEY_LOCATION_UPDATE_PENDING = "e911_location_update_pending";
    private static final String KEY_OUTGOING_CALL_OPTION = "outgoing_call_option";

    private static SharedPreferences prefs() {
        return PreferenceManager.get().getPreferences();
    }

    public static String getPushRegistrationId() {
        return prefs().getString(KEY_PUSH_REGISTRATION_ID, null);
    }

    public static void setPushRegistrationId(String registrationId) {
        prefs().edit().putString(KEY_PUSH_REGISTRATION_ID, registrationId).apply();
    }

    public static String getRedirectUrl() {
        return prefs().getString(KEY_REDIRECT_URL, null);
    }

    public static void saveRedirectUrl(String redirectUrl) {
        prefs().edit().putString(KEY_REDIRECT_URL, redirectUrl).apply();
    }

    public static boolean isLocationUpdatePending() {
        return prefs().getBoolean(KEY_LOCATION_UPDATE_PENDING, false);
    }

    public static void setLocationUpdatePending(boolean pending) {
        prefs().edit().putBoolean(KEY_LOCATION_UPDATE_PENDING, pending).apply();
    }

    /** The user's outgoing call (dialing) option; -1 when none was chosen. */
    public static int getOutgoingCallOption() {
        return prefs().getInt(KEY_OUTGOING_CALL_OPTION, -1);
    }

    public static void setOutgoingCallOption(int option) {
        prefs().edit().putInt(KEY_OUTGOING_CALL_OPTION, option).apply();
    }
}
