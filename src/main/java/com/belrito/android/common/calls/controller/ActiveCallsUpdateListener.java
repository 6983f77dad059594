package com.belrito.android.common.calls.controller;

import com.belrito.android.common.calls.Call;

/**
 * The Interface ActiveCallsUpdateListener.
 * <p>
 * Implementation of this Listener will be notified about calls updates.
 */
public interface ActiveCallsUpdateListener {

    /**
     * Update the information about the call.
     *
     * @param call
     *             the updated call
     */
    void onCallInfoUpdated(Call call);

    /**
     * Start fragment with Room Participants Tab.
     */
    void showRoomParticipants(Call call);

    /**
     * Start fragment with Dialpad Tab if not started already.
     */
    void showDialpadTab();

    /**
     * Informs that the incoming call has been terminated.
     */
    void onIncomingCallTerminated();

    /**
     * Informs that the waiting call has been terminated.
     */
    void onWaitingCallTerminated();

    /**
     * Answers the call via a Bluetooth headset button.
     */
    void onAnswerCallViaBluetooth();

    /**
     * Declines the call via a Bluetooth headset button. This is the counterpart of
     * onAnswerCallViaBluetooth.
     */
    void onDeclineCallViaBluetooth();
}
