package com.belrito.android.screen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.PowerManager;

/**
 * Follows the screen turning on and off (one instance for the app, through Holder).
 */
public class ScreenReceiver extends BroadcastReceiver {

    private volatile boolean screenOff;
    private boolean registered;

    public static class Holder {
        private static final ScreenReceiver INSTANCE = new ScreenReceiver();

        public static ScreenReceiver getInstance() {
            return INSTANCE;
        }
    }

    public void register(Context context) {
        if (registered) {
            return;
        }
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        screenOff = !pm.isInteractive();
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        context.getApplicationContext().registerReceiver(this, filter);
        registered = true;
    }

    public boolean isScreenOff() {
        return screenOff;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
            screenOff = true;
        } else if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
            screenOff = false;
        }
    }
}
