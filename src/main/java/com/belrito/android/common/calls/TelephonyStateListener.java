package com.belrito.android.common.calls;

/**
 * The TelephonyStateListener allows to implement custom
 * callback based on changes observed for a phone call.
 */
public interface TelephonyStateListener {

    /**
     * The callback executed when phone call state changes.
     *
     * @param state  state changed to
     * @param number incoming phone number
     */
    void onCallStateChanged(int state, String number);
}
