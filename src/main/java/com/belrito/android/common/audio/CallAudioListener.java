package com.belrito.android.common.audio;

/**
 * Audio route and Bluetooth headset events of a call.
 */
public interface CallAudioListener {

    /** Bluetooth SCO audio state (AudioManager.SCO_AUDIO_STATE_*). */
    void onAudioStateChanged(int state);

    void onBluetoothCallButtonPressed();

    void onBluetoothCallButtonLongPressed();

    void onBluetoothHeadsetConnected();

    void onBluetoothHeadsetDisconnected();
}
