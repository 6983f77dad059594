package com.belrito.android.common.calls;

/**
 * Callback to bring up the Xsi call control UI when calls already exist.
 */
public interface TriggerXsiCallControlUiListener {

    /**
     * Activate Xsi Call Control Ui with previous calls existing.
     */
    void onExistingXsiCalls();
}
