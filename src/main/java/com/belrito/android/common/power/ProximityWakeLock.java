package com.belrito.android.common.power;

import android.content.Context;
import android.os.PowerManager;

/**
 * Turns the screen off while the proximity sensor is covered (the phone held to the ear).
 */
public class ProximityWakeLock {

    private final PowerManager.WakeLock wakeLock;

    public ProximityWakeLock(Context context) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        wakeLock = pm.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK)
                ? pm.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "iris:proximity")
                : null;
    }

    public void acquire() {
        if (wakeLock != null && !wakeLock.isHeld()) {
            wakeLock.acquire();
        }
    }

    public void release() {
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
    }
}
