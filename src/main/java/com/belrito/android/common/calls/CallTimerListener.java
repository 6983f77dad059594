/*
 * Receives the formatted elapsed-time text on each CallTimerTask tick.
 */
package com.belrito.android.common.calls;

public interface CallTimerListener {
    public void onTimeChanged(String result);
}
