package com.belrito.android.common.wakelock;

import android.content.Context;
import android.os.PowerManager;

import com.belrito.android.common.power.ProximityWakeLock;

/**
 * Keeps the CPU running during a call, and the proximity screen-off lock while the call is at the ear.
 */
public class WakeLockManager {

    private final PowerManager.WakeLock wakeLock;
    private final ProximityWakeLock proximityLock;

    public WakeLockManager(Context context) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "iris:call");
        wakeLock.setReferenceCounted(false);
        proximityLock = new ProximityWakeLock(context);
    }

    public void acquire() {
        wakeLock.acquire();
    }

    public void release() {
        if (wakeLock.isHeld()) {
            wakeLock.release();
        }
        proximityLock.release();
    }

    public void acquireProximityLock() {
        proximityLock.acquire();
    }

    public void releaseProximityLock() {
        proximityLock.release();
    }
}
