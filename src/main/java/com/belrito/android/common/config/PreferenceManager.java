package com.belrito.android.common.config;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The calls module's preference store: the SharedPreferences that DeviceStatus and EmergencyLocationPrefs keep
 * their values in. Created once by CallController with the application context.
 */
public class PreferenceManager {

    private static final String PREFS_NAME = "calls_preferences";

    private static PreferenceManager instance;

    private final Context context;
    private final SharedPreferences preferences;

    public PreferenceManager(Context context) {
        this.context = context.getApplicationContext();
        this.preferences = this.context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        instance = this;
    }

    static PreferenceManager get() {
        return instance;
    }

    Context getContext() {
        return context;
    }

    SharedPreferences getPreferences() {
        return preferences;
    }
}
