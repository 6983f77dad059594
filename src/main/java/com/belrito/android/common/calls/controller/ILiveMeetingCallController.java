/*
 * Call-control interface for live meetings, returned by CallingModule.initLiveMeeting from the
 * same CallController.init that ICallController uses. It covers registering fragment listeners,
 * starting a VoIP call to an address, mute, camera swap and video mute. It also handles routing
 * audio among speaker, handset and Bluetooth, tracking native calls, and teardown through
 * disconnectSip and deinit.
 */
package com.belrito.android.common.calls.controller;

import com.belrito.android.common.calls.Call;
import com.belrito.android.common.calls.TelephonyStateListener;
import com.belrito.android.common.calls.VideoViewsAspectRatioListener;
import com.belrito.android.common.chat2.CallInfoObserver;

public interface ILiveMeetingCallController {

    /**
     * Registered listeners receive the timer, call-quality and video-upgrade updates defined by
     * CallEventsListener, and removeFragmentListener unregisters them.
     */
    void setFragmentListener(CallEventsListener serviceListener);

    void removeFragmentListener(CallEventsListener serviceListener);

    boolean isTablet();

    boolean hasNetworkConnectivity();

    void setMediaListener(VideoViewsAspectRatioListener listener);

    void setLoggingInfo(boolean isDebuggable, boolean isLogToFile, String loggingDirectory);

    void startVoIPCall(String address, String logPrefix, String name, boolean isAudioEnabled);

    void swapCamera();

    void disconnectSip();

    void deinit();

    void setRejectOnNativeCallAnswered();

    Call getCurrentCall();

    void endCall();

    void executeMute();

    boolean isNativeCallInProgress();

    void addNativeCallListener(TelephonyStateListener listener);

    void audioThroughSpeaker();

    void audioThroughHandset();

    void audioThroughBluetooth();

    boolean getSpeakerOn();

    boolean isAudioThroughBluetooth();

    boolean isBluetoothDeviceAvailable();

    boolean isWaitingForAudioRouteChange();

    void muteVideo(boolean mute);

    void configureLiveMeeting(CallInfoObserver callInfoObserver, Class<?> callActivityClass, String synergyServerAddress);
}
