/*
 * Schedules delayed or repeating calls into native timerFired on a shared static Handler, with
 * timerRunnable marking the one live runnable.
 */
package com.belrito.core;

import android.os.Handler;

public class UCTimer {

    private native void timerFired(boolean createTimerIfNotExists);
    private Runnable timerRunnable = null;
    /**
     * Created when the class loads, so it binds to the Looper of the thread that first loads
     * UCTimer; initialize() exists to force that load.
     */
    private static Handler timerHandler = new Handler();

    private long m_handle = 0;
    private long milliseconds = 0;
    private boolean repeat = false;

    private void startTimer(final long milliseconds, final boolean repeat)
    {
        this.milliseconds = milliseconds;
        this.repeat = repeat;

        timerRunnable = new Runnable() {
            @Override
            public void run() {

                // A runnable replaced by stopTimer or restartTimer finds it is no longer
                // timerRunnable and returns without firing.
                if (!this.equals(timerRunnable))
                    return;

                timerFired(repeat);

                // Checked again after timerFired, so a timer stopped during the callback is not
                // posted again.
                if (repeat && this.equals(timerRunnable))
                    timerHandler.postDelayed(this, milliseconds);
            }
        };

        timerHandler.postDelayed(timerRunnable, milliseconds);
    }

    private void stopTimer()
    {
        Runnable toRemove = timerRunnable;
        timerRunnable = null;
        timerHandler.removeCallbacks(toRemove);
    }

    private void restartTimer()
    {
        stopTimer();
        startTimer(milliseconds, repeat);
    }

    public static void initialize(){
        //Do nothing, just initialize the Timer class.
    }

    private UCTimer()
    {
    }
}
