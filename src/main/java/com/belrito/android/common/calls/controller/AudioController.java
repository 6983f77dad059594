/*
 * Coordinates call audio: audio focus, wired headset events, speakerphone state and Bluetooth
 * routing through a BluetoothDeviceManager. prepareForCall must come first: it creates the
 * Bluetooth manager and receivers when absent, requests transient focus and registers the headset
 * receiver. release undoes these only when the SIP call manager reports no calls. Route changes
 * run on short-lived threads that ask the Bluetooth manager to switch, wait for its service
 * connection, then set the speakerphone and notify every registered SpeakerphoneListener, so
 * broadcast callbacks and these threads iterate the copy-on-write listener set concurrently with
 * adds and removes.
 */
package com.belrito.android.common.calls.controller;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;

import com.belrito.android.common.audio.BluetoothDeviceManager;
import com.belrito.android.common.audio.BluetoothEventReceiver;
import com.belrito.android.common.audio.CallAudioListener;
import com.belrito.android.common.sip.SipCallManager;
import com.belrito.android.log.Logger2;
import com.belrito.android.util.AppUtils;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * detailed facade for bluetooth / audiomanager
 */
class AudioController implements IAudioController {

    private static final String TAG = Logger2.buildCcTag(AudioController.class);
    /**
     * Null until initBluetooth finds Bluetooth hardware and again after resetBluetooth; every use
     * checks for null.
     */
    private BluetoothDeviceManager bluetoothManager;
    private Context context;
    private SipCallManager sipCallManager;
    private AudioManager audioManager;
    private BluetoothEventReceiver bluetoothReceiver;
    /**
     * Registered for media button events in initBluetooth and unregistered in resetBluetooth.
     */
    private ComponentName remoteControlResponder;
    /**
     * Last registered headset receiver; not cleared on unregister, so later unregister attempts
     * land in the ignored catch.
     */
    private WiredHeadsetBroadcastReceiver receiver;
    /**
     * Copy-on-write so iteration from receiver callbacks and routing threads is not disturbed by
     * adds and removes.
     */
    private Set<SpeakerphoneListener> speakerphoneListenerSet;

    /**
     * Registers the first speakerphone listener only; Bluetooth, focus and receivers wait for
     * prepareForCall.
     */
    public AudioController(Context context, SipCallManager sipCallManager,
                           AudioManager audioManager, SpeakerphoneListener speakerphoneListener) {
        speakerphoneListenerSet = new CopyOnWriteArraySet<>();
        this.context = context;
        this.sipCallManager = sipCallManager;
        this.audioManager = audioManager;

        speakerphoneListenerSet.add(speakerphoneListener);
    }

    private void setBluetoothListener(CallAudioListener callAudioListener) {
        if (bluetoothManager != null) {
            bluetoothManager.addListener(callAudioListener);
        }
    }

    /**
     * Bluetooth must be initialised before its listener is added, since setBluetoothListener does
     * nothing while the manager is null.
     */
    public void prepareForCall(CallAudioListener callAudioListener) {
        initBluetooth();
        setBluetoothListener(callAudioListener);
        requestAudioFocus();
        registerHeadsetPlugReceiver();
    }

    @Override
    public void prepareForCall(SpeakerphoneListener speakerphoneListener, CallAudioListener callAudioListener) {
        // A set, so adding the same listener for several calls keeps one entry.
        speakerphoneListenerSet.add(speakerphoneListener);
        prepareForCall(callAudioListener);
    }

    /**
     * Only the pre-O focus request uses this listener, and it only logs changes.
     */
    private AudioManager.OnAudioFocusChangeListener audioFocusListener = i -> Logger2.logDebug(TAG, "[audioFocus] onAudioFocusChange: " + i);

    private void requestAudioFocus() {
        int result;
        // From O on the request is an AudioFocusRequest with speech attributes; older releases
        // request focus on the music stream.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            AudioAttributes playbackAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_COMMUNICATION_REQUEST)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build();

            AudioFocusRequest focusRequest =
                    new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                            .setAudioAttributes(playbackAttributes)
                            .build();
            result = audioManager.requestAudioFocus(focusRequest);
        } else {
            result = audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        }
        Logger2.logDebug(TAG, "[audioFocus] requestAudioFocus result from request: " + result);
    }

    @SuppressWarnings("deprecation")
	private void abandonAudioFocus() {
        int result;
        if (audioManager != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                AudioAttributes playbackAttributes = new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION_COMMUNICATION_REQUEST)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build();

                // A fresh request with the same attributes is built for abandoning, as no request
                // object is kept from requestAudioFocus.
                AudioFocusRequest focusRequest =
                        new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                                .setAudioAttributes(playbackAttributes)
                                .build();
                result = audioManager.abandonAudioFocusRequest(focusRequest);
            } else {
                result = audioManager.abandonAudioFocus(audioFocusListener);
            }
            Logger2.logDebug(TAG, "[audioFocus] abandonAudioFocus result from request: " + result);
        }
    }


    private void registerHeadsetPlugReceiver() {
        // Drops any earlier receiver first so repeated prepareForCall calls do not leave duplicate
        // registrations.
        unregisterHeadsetPlugReceiver();
        receiver = new WiredHeadsetBroadcastReceiver();
        context.registerReceiver(receiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
    }

    private void unregisterHeadsetPlugReceiver() {
        if (receiver != null) {
            try {
                context.unregisterReceiver(receiver);
            } catch (Exception e) {
                // ignored when the BroadcastReceiver is not registered
            }
        }
    }

    /**
     * Receives broadcast events fired when wired headset is plugged or unplugged.
     */
    public class WiredHeadsetBroadcastReceiver extends BroadcastReceiver {
        /**
         * {@inheritDoc}
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            Logger2.logDebug(TAG, "[bluetoothDevice] wiredheadset broadcast");
            if (Intent.ACTION_HEADSET_PLUG.equals(intent.getAction())) {
                // States 1 and 2 count as plugged; anything else, including a missing extra that
                // getInt reads as 0, counts as unplugged.
                int state = intent.getExtras().getInt("state");
                if ((state == 1) || (state == 2)) { // plug
                    Logger2.logVerbose(TAG,
                            "[WiredHeadsetBroadcastReceiver] ACTION_HEADSET_PLUG no speaker, headset is plug");
                    for (SpeakerphoneListener listener : speakerphoneListenerSet) {
                        listener.onHeadSetStateChange(true);
                    }
                } else {
                    Logger2.logVerbose(TAG,
                            "[WiredHeadsetBroadcastReceiver] ACTION_HEADSET_PLUG speaker, headset is unplug");
                    for (SpeakerphoneListener listener : speakerphoneListenerSet) {
                        listener.onHeadSetStateChange(false);
                    }
                }
            }
        }
    }

    public void switchSpeakerphone(boolean enable) {
        // The speaker is touched only when the state changes, but listeners are always told the
        // requested value.
        if (enable != getSpeakerOn()) {
            Logger2.logDebug(TAG, "[bluetoothDevice] switchSpeakerphone " + enable);
            setSpeakerOn(enable);
        }
        for (SpeakerphoneListener listener : speakerphoneListenerSet) {
            listener.onSpeakerPhoneSwitched(enable);
        }
    }

    /**
     * Does nothing if a manager already exists or the device lacks Bluetooth hardware.
     */
    public void initBluetooth() {
        CallController controller = CallController.getInstance();
        if (bluetoothManager == null) {
            boolean hasBluetoothHardware = controller.hasBluetoothHardware();
            if (hasBluetoothHardware) {
                bluetoothManager = new BluetoothDeviceManager(context, audioManager);
                bluetoothReceiver = new BluetoothEventReceiver(bluetoothManager);
                IntentFilter intentFilter = BluetoothEventReceiver.getIntentFilter();
                context.registerReceiver(bluetoothReceiver, intentFilter);
                // Points media button events at the BluetoothEventReceiver class in the controller
                // context's package.
                remoteControlResponder = new ComponentName(controller.getContext().getPackageName(),
                        BluetoothEventReceiver.class.getName());
                audioManager.registerMediaButtonEventReceiver(remoteControlResponder);
            }
        }
    }

    @SuppressWarnings("deprecation")
	private void resetBluetooth() {
        if (bluetoothManager == null) {
            return;
        }

        // Each cleanup step after this has its own try, so a failure resetting the mode still lets
        // the receiver be unregistered.
        bluetoothManager.releaseManager();
        bluetoothManager = null;

        try {
            Logger2.logDebug(TAG, "[bluetoothDevice] resetBluetooth audio manager mode: " + audioManager.getMode());
            // Returns the audio mode to normal once Bluetooth handling ends.
            audioManager.setMode(AudioManager.MODE_NORMAL);
            Logger2.logDebug(TAG, "[bluetoothDevice] resetBluetooth audio changed manager mode: " + audioManager.getMode());
			audioManager.unregisterMediaButtonEventReceiver(remoteControlResponder);
        } catch (Exception e) {
            Logger2.logException(TAG, "BT", e);
        }
        try {
            context.unregisterReceiver(bluetoothReceiver);
        } catch (Exception e) {
            Logger2.logException(TAG, "BT", e);
        }
    }

    @Override
    public boolean isBluetoothDeviceAvailable() {
        return bluetoothManager != null && bluetoothManager.isBluetoothDeviceAvailable();
    }

    public boolean isWaitingForAudioRouteChange() {
        return bluetoothManager != null && bluetoothManager.isWaitingForAudioRouteChange();
    }

    @Override
    public boolean isAudioThroughBluetooth() {
        return bluetoothManager != null && bluetoothManager.isAudioThroughBluetooth();
    }

    public void notifyBluetoothRingtoneStarted() {
        if (bluetoothManager != null) {
            bluetoothManager.notifyBluetoothRingtoneStarted();
        }
    }

    public void notifyBluetoothRingtoneStopped() {
        if (bluetoothManager != null) {
            bluetoothManager.notifyBluetoothRingtoneStopped();
        }
    }

    private void setSpeakerOn(boolean on) {
        audioManager.setSpeakerphoneOn(on);
    }

    @Override
    public boolean getSpeakerOn() {
        return audioManager.isSpeakerphoneOn();
    }

    /**
     * Turns the speaker off and notifies the remaining listeners with false.
     */
    private void resetAudioManager() {
        if (audioManager != null) {
            switchSpeakerphone(false);
        }
    }

    @Override
    public void audioThroughSpeaker() {
        Logger2.logDebug(TAG, "[bluetoothDevice] audioThroughSpeaker ");
        // Routing runs on its own thread because waitForServiceConnection can block the caller.
        new RouteAudioToDeviceThread(true).start();
    }

    @Override
    public void audioThroughHandset() {
        Logger2.logDebug(TAG, "[bluetoothDevice] audioThroughHandset ");
        new RouteAudioToDeviceThread(false).start();
    }

    @Override
    public void audioThroughBluetooth() {
        Logger2.logDebug(TAG, "[bluetoothDevice] audioThroughBluetooth ");
        new RouteAudioToBTThread().start();
    }

    /**
     * Waits for the Bluetooth service first so the availability checks below see its current
     * state.
     */
    public void tuneAudioForVideoCall() {
        if (bluetoothManager != null) {
            bluetoothManager.waitForServiceConnection();
        }
        // Example: with a Bluetooth device available and audio already on it nothing changes;
        // otherwise a wired headset gets handset routing and the speaker is used in all other
        // cases.
        if (!isBluetoothDeviceAvailable() || !(isWaitingForAudioRouteChange() || isAudioThroughBluetooth())) {
            Logger2.logDebug(TAG, "[bluetoothDevice] tuneAudioForVideoCall in if");
            if (audioManager.isWiredHeadsetOn()) {
                audioThroughHandset();
            } else {
                audioThroughSpeaker();
            }
        }
    }

    public void release() {
        // Returns at once while any call remains, keeping the shared audio setup for it.
        if (sipCallManager.hasCalls()) {
            return;
        }

        /* unregister bluetooth radio */
        resetBluetooth();
        abandonAudioFocus();
        resetAudioManager();
        unregisterHeadsetPlugReceiver();
    }

    @Override
    public void release(SpeakerphoneListener speakerphoneListener, CallAudioListener callAudioListener) {
        // Removed before release, so this listener is not told about the speaker being switched
        // off during release.
        speakerphoneListenerSet.remove(speakerphoneListener);
        if (bluetoothManager != null) {
            bluetoothManager.removeListener(callAudioListener);
        }
        release();
    }

    public void onMobileCallEnded() {
        // Re-sends the current speaker state to listeners; since it equals the current value, the
        // speaker itself is not toggled.
        switchSpeakerphone(audioManager.isSpeakerphoneOn());
        if (bluetoothManager != null) {
            // Waits one second before notifying; an interrupt only cuts the wait short, and the
            // manager is checked again because resetBluetooth may have cleared it meanwhile.
            new Thread() { // notifies the bluetooth manager after a short delay
                @Override
                public void run() {
                    try {
                        sleep(1000);
                    } catch (InterruptedException e) {
                    }
                    if (bluetoothManager != null) {
                        bluetoothManager.mobileCallEnded();
                    }
                }
            }.start();
        }
    }

    /**
     * True for one listed model or when AppUtils reports the handset disabled; such devices are
     * always routed to the speaker.
     */
    public boolean isHandsetDisabledModel() {
        return Build.MODEL.equals("Lenovo TB3-X70L") || AppUtils.isHandsetDisabled(context);
    }

    private class RouteAudioToDeviceThread extends Thread {
        private boolean switchSpeakerOn;

        public RouteAudioToDeviceThread(boolean speakerOn) {
            // Fixed at construction; on a handset-disabled device even audioThroughHandset turns
            // the speaker on.
            this.switchSpeakerOn = speakerOn || isHandsetDisabledModel();
        }

        /**
         * The device route is requested first and the service connection awaited before the
         * speaker is set and listeners notified.
         */
        public void run() {
            if (bluetoothManager != null) {
                bluetoothManager.routeAudioToDevice();
            }
            if (bluetoothManager != null) {
                bluetoothManager.waitForServiceConnection();
            }
            switchSpeakerphone(switchSpeakerOn);
        }
    }

    private class RouteAudioToBTThread extends Thread {
        public void run() {
            if (bluetoothManager != null) {
                bluetoothManager.routeAudioToBluetooth();
            }
            if (bluetoothManager != null) {
                bluetoothManager.waitForServiceConnection();
            }
            // Bluetooth routing always ends with the speaker off.
            switchSpeakerphone(false);
        }
    }
}
