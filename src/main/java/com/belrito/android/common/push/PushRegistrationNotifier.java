package com.belrito.android.common.push;

/**
 * Tells the app that the call push registration is in place: the call settings that depend on
 * push (mobility, remote office, anywhere) are synced to it.
 */
public final class PushRegistrationNotifier {

    private PushRegistrationNotifier() {
    }

    public static void notifyRegistered() {
        PushCallSettingsSync.syncCallSettings();
    }
}
