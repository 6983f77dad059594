package com.belrito.android.common.activity;

import com.belrito.android.common.calls.Call;

/**
 * Listening some action needed by handling call.
 */
public interface CallActionListener {

    /**
     * Open UI with dialpad for handling call by dtmf.
     */
    void showDialpad();

    /**
     * Open call UI to handle calls.
     *
     * @param call      to be handled.
     * @param isResumed {@code true} when the call was selected, {@code false} for an
     *                  ongoing call update.
     */
    void showCallScreen(Call call, boolean isResumed);

    /**
     * Open call UI for handling XSI call.
     */
    void showXsiCall();

    /**
     * Open voicemail UI to handle calls.
     */
    void showVoicemail();

    /**
     * Open missed calls UI to handle calls.
     */
    void showMissedCalls();

    /**
     * Open participants UI to handle calls.
     *
     * @param call to be handled.
     */
    void showParticipants(Call call);

}
