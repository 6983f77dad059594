package com.belrito.android.common.calls.controller;

import androidx.annotation.Nullable;

import com.belrito.android.common.audio.CallAudioListener;

/**
 * Controller that ensures audio is properly controlled.
 *
 * <p>This particularly handles cases where a Bluetooth audio accessory is connected.
 *
 */
public interface IAudioController {

    /**
     * Prepares the Audio Controller for a call.
     *
     * <p>This starts listening for Bluetooth connections.
     *
     * @param speakerphoneListener The speaker phone listener, may be null.
     * @param callAudioListener The call audio listener, may be null.
     */
    void prepareForCall(@Nullable SpeakerphoneListener speakerphoneListener, @Nullable CallAudioListener callAudioListener);

    /**
     * Releases the controller.
     *
     * <p>This is the bookend action to {@link #prepareForCall(SpeakerphoneListener, CallAudioListener)}
     */
    void release(@Nullable SpeakerphoneListener speakerphoneListener, @Nullable CallAudioListener callAudioListener);

    /**
     * Initiates audio through bluetooth headset and stops all the routing to speaker or handset.
     */
    void audioThroughBluetooth();

    /**
     * Stops the bluetooth scoConnection and routes the Audio to either to speaker or handset.
     */
    void audioThroughHandset();

    /**
     * Starts the audio to route through speaker phone and stops any audio being routed through bluetooth headset
     */
    void audioThroughSpeaker();

    /**
     * Check if audio is being routed through speaker
     *
     * @return true if audio is being routed through speaker.
     */
    boolean getSpeakerOn();

    /**
     * Check to see if Audio is being routed through bluetooth device.
     *
     * @return true if audio is being routed through bluetooth device, false otherwise.
     */
    boolean isAudioThroughBluetooth();

    /**
     * Check to see if bluetooth headset is connected.
     *
     * @return true if bluetooth headset is connected, false otherwise.
     */
    boolean isBluetoothDeviceAvailable();

    /**
     * Listener passed to prepareForCall and release, where either may be null. Reports Bluetooth
     * headset connection and speakerphone switches as booleans.
     */
    interface SpeakerphoneListener {

        /**
         * Callback for monitoring changes to headset state.
         *
         * <p>{@code isBluetoothHeadsetConnected} with a value of <code>true</code>
         * indicates that a headset has connected and audio has been routed to that headset.
         *
         * <p><b>Note</b>: This does not guarantee that audio will continue to play on that headset.
         * Additional calls must be made.
         *
         * @param isBluetoothHeadsetConnected Whether the headset is connected
         */
        void onHeadSetStateChange(boolean isBluetoothHeadsetConnected);

        /**
         * Callback for monitoring changes to speaker phone state.
         *
         * <p>{@code isSpeakerOn} with a value of <code>true</code> indicates that audio
         * is being routed through the phone speaker.
         *
         * @param isSpeakerOn Whether speaker phone is turned on.
         */
        void onSpeakerPhoneSwitched(boolean isSpeakerOn);
    }
}
