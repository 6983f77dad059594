/*
 * Counts timer ticks. Each run increments the count, formats it as clock text treating the count
 * as seconds, and hands the text to the listener on the Timer's thread. The text reads as real
 * seconds only when the task is scheduled at a one-second period.
 */
package com.belrito.android.common.calls;

import java.util.TimerTask;

public class CallTimerTask extends TimerTask {
    private CallTimerListener listener;
    private int               currentCount = 0;

    public CallTimerTask(CallTimerListener listener) {
        if (listener != null) {
            this.listener = listener;
        }
    }

    @Override
    public void run() {
        // The count increases before formatting, so the first tick reports "00:01".
        currentCount++;
        String result = getClockTimeText(currentCount);
        listener.onTimeChanged(result);
    }

    /**
     * The next run reports `count + 1`.
     */
    public void resetCurrentCount(int count) {
        currentCount = count;
    }

    /**
     * Example: 3725 gives 1 hour, remainder 125 → 2 min, 5 s → "01:02:05". Below one hour, hours
     * are dropped: 59 → "00:59".
     */
    private String getClockTimeText(int time) {
        int hours = time / 3600;
        int remainder = time - hours * 3600;
        int mins = remainder / 60;
        remainder = remainder - mins * 60;
        int secs = remainder;
        String timeNumber = "";

        if (hours > 0) {
            timeNumber = String.format("%s:%s:%s", getNumStr(hours), getNumStr(mins), getNumStr(secs));
        } else {
            timeNumber = String.format("%s:%s", getNumStr(mins), getNumStr(secs));
        }

        return timeNumber;
    }

    /**
     * Pads 0–9 to two digits; 10 and above are printed as they are.
     */
    private String getNumStr(int number) {
        if (number == 0) {
            return "00";
        } else if (number > 0 && number < 10) {
            return "0" + number;
        } else {
            return number + "";
        }
    }
}
