/*
 * Starts a looping vibration pattern when the ringer settings call for one, and stops it on
 * request. The constructor looks up the Vibrator and AudioManager services once, while
 * initVibration reads the ringer mode each time it runs.
 */
package com.belrito.android.common.calls.controller;

import android.content.Context;
import android.media.AudioManager;
import android.os.Vibrator;
import android.provider.Settings;

public class Vibration {

    private Context mContext;
    private Vibrator vibrator;
    private AudioManager audioManager;

    public Vibration(Context context) {

        mContext = context;
        vibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
        audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);

    }

    public void initVibration() {

        if (audioManager != null) {

            int ringerMode = audioManager.getRingerMode();
            boolean threadStarted;

            // Vibrates in vibrate mode, or in normal mode only if the system vibrate-when-ringing
            // setting is nonzero, with 0 assumed when it is unset; silent mode never vibrates.
            if ((ringerMode == AudioManager.RINGER_MODE_VIBRATE)
                    || (ringerMode == AudioManager.RINGER_MODE_NORMAL && Settings.System
                            .getInt(mContext.getContentResolver(),
                                    Settings.System.VIBRATE_WHEN_RINGING, 0) != 0)) {
                threadStarted = true;
            } else {
                threadStarted = false;
            }

            if (threadStarted) {
                // Pattern values alternate off and on times in milliseconds: wait 100, vibrate 10,
                // wait 100, vibrate 100.
                long pattern[] = {100, 10, 100, 100};
                // Repeat index 0 loops the whole pattern until cancelVibrate is called.
                vibrator.vibrate(pattern, 0);
            }
        }
    }

    public void cancelVibrate() {

        if (vibrator != null) {

            vibrator.cancel();
        }
    }

}
