/*
 * Switches voicemail audio between speakerphone, handset and Bluetooth, and decides whether to
 * hold the proximity wake lock while a voicemail plays. The constructor sets up Bluetooth support
 * only when the device has a Bluetooth adapter. It registers a headset broadcast receiver and a
 * media button receiver, which resetBluetooth later removes. Speaker and handset switches run on a
 * short-lived thread that first hands routing to the Bluetooth manager, then applies the
 * speakerphone state and tells the RouteListener. Proximity handling pairs a one-second delayed
 * check after playback starts with immediate checks whenever the near-ear state changes.
 */
package org.belrito.iris.voicemail;

import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Build;

import com.belrito.android.common.audio.BluetoothDeviceManager;
import com.belrito.android.common.audio.BluetoothEventReceiver;
import com.belrito.android.common.audio.CallAudioListener;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.power.ProximityWakeLock;
import com.belrito.android.log.Logger2;
import com.voicemanagercloud.app.android.R;

public class AudioRouter {

    protected static final String TAG = "b";

    private Context context;
    private AudioManager audioManager;
    private RouteListener routeListener;

    /**
     * Null when the device has no Bluetooth adapter or after resetBluetooth; the Bluetooth queries
     * then return false and the listener calls do nothing.
     */
    private BluetoothDeviceManager bluetoothSco;
    private BluetoothEventReceiver headsetReceiver;
    private ComponentName mediaButtonReceiver;

    private ProximityThread proximityThread = null;
    /**
     * Reset to false by startProximity and updated by setNearEar.
     */
    private boolean nearEar;

    private ProximityWakeLock proximityWakeLock;

    /**
     * Only logs focus changes.
     */
    private AudioManager.OnAudioFocusChangeListener focusListener = focusChange -> logFocusChange(focusChange);

    AudioRouter(Context context,
                AudioManager audioManager,
                RouteListener routeListener) {
        this.context = context;
        this.audioManager = audioManager;
        this.routeListener = routeListener;
        initBluetooth();
        proximityWakeLock = new ProximityWakeLock(this.context);
    }

    private static void logFocusChange(int focusChange) {
        Logger2.logDebug(TAG, "[VM] onAudioFocusChange: " + focusChange);
    }

    void setSpeakerphone(final boolean on) {
        // The AudioManager is called only when the state differs, but the listener is told on
        // every call, even when nothing changed.
        if (on != isSpeakerphoneOn()) {
            Logger2.logDebug(TAG, "[VM] switchSpeakerphone " + on);
            applySpeakerphone(on);
        }
        if (routeListener != null) {
            routeListener.onSpeakerphoneChanged(on);
        }
    }

    boolean isBluetoothConnected() {
        return bluetoothSco != null && bluetoothSco.isBluetoothDeviceAvailable();
    }

    boolean isBluetoothAudioOn() {
        return bluetoothSco != null && bluetoothSco.isAudioThroughBluetooth();
    }

    private void applySpeakerphone(final boolean on) {
        audioManager.setSpeakerphoneOn(on);
    }

    private boolean isSpeakerphoneOn() {
        return audioManager.isSpeakerphoneOn();
    }

    void routeToSpeaker() {
        Logger2.logDebug(TAG, "[VM] audioThroughSpeaker ");
        new SpeakerSwitchThread(true).start();
    }

    void routeToHandset() {
        Logger2.logDebug(TAG, "[VM] audioThroughHandset ");
        new SpeakerSwitchThread(false).start();
    }

    void routeToBluetooth() {
        Logger2.logDebug(TAG, "[VM] audioThroughBluetooth ");
        // Speakerphone is turned off before the manager is asked to route to Bluetooth.
        setSpeakerphone(false);
        if (bluetoothSco != null) {
            bluetoothSco.routeAudioToBluetooth();
        }
    }

    private class SpeakerSwitchThread extends Thread {
        private boolean speakerOn;

        SpeakerSwitchThread(boolean on) {
            speakerOn = on;
            // One device model, matched exactly by Build.MODEL, always gets the speaker, even when
            // the handset was requested.
            if (isSpecialDevice()) {
                speakerOn = true;
            }
        }

        public void run() {
            // Runs off the caller's thread: it hands routing to the Bluetooth manager and waits
            // for its service connection before applying the speakerphone state.
            if (bluetoothSco != null) {
                bluetoothSco.routeAudioToDevice();
                bluetoothSco.waitForServiceConnection();
            }
            setSpeakerphone(speakerOn);
        }
    }

    boolean isSpecialDevice() {
        return Build.MODEL.equals("Lenovo TB3-X70L");
    }

    public interface RouteListener {
        void onSpeakerphoneChanged(boolean on);
    }

    private void initBluetooth() {
        Logger2.logDebug(TAG, "[VM]  Init bluetooth");
        // Creates the manager and registers the receivers at most once. Without an adapter nothing
        // is registered, and resetBluetooth returns early.
        if (bluetoothSco == null && BluetoothAdapter.getDefaultAdapter() != null) {
            bluetoothSco = new BluetoothDeviceManager(context, audioManager);
            headsetReceiver = new BluetoothEventReceiver(bluetoothSco);
            IntentFilter headsetFilter = BluetoothEventReceiver.createIntentFilter();
            context.registerReceiver(headsetReceiver, headsetFilter);
            mediaButtonReceiver = new ComponentName(context.getPackageName(), BluetoothEventReceiver.class.getName());
            audioManager.registerMediaButtonEventReceiver(mediaButtonReceiver);
        }
    }

    void resetBluetooth() {
        Logger2.logDebug(TAG, "[VM] rest bluetooth");
        if (bluetoothSco == null) {
            return;
        }
        // The manager is nulled before the unregister calls, so even if one of them throws, the
        // Bluetooth methods here become no-ops.
        bluetoothSco.releaseManager();
        bluetoothSco = null;
        try {
            Logger2.logDebug(TAG, "[VM] resetBluetooth audio manager mode: " + audioManager.getMode());
            audioManager.setMode(AudioManager.MODE_NORMAL);
            Logger2.logDebug(TAG, "[VM] resetBluetooth audio changed manager mode: " + audioManager.getMode());
            audioManager.unregisterMediaButtonEventReceiver(mediaButtonReceiver);
        } catch (Exception e) {
            Logger2.logException(TAG, "[VM] BT", e);
        }
        // In its own try, so a failure while resetting the mode or the media button receiver still
        // lets the broadcast receiver be unregistered.
        try {
            context.unregisterReceiver(headsetReceiver);
        } catch (Exception e) {
            Logger2.logException(TAG, "[VM] BT", e);
        }
    }

    void addBluetoothListener(CallAudioListener l) {
        if (bluetoothSco != null) {
            bluetoothSco.addListener(l);
        }
    }

    void removeBluetoothListener(CallAudioListener l) {
        if (bluetoothSco != null) {
            bluetoothSco.removeListener(l);
        }
    }

    private class ProximityThread extends Thread {

        private boolean cancelled = false;

        /**
         * Waits one second and then checks proximity unless cancelled. Cancel only sets the flag
         * and does not interrupt the sleep, and an interrupt is ignored.
         */
        @Override public void run() {
            try {
                sleep(1000);
            } catch (InterruptedException e) { }
            if (! cancelled) {
                handleProximity();
            }
        }

        public void cancel() {
            cancelled = true;
        }
    }

    void startProximity() {

        // Each playback starts as not near the ear, and any pending delayed check is replaced.
        nearEar = false;
        cancelProximity();

        proximityThread = new ProximityThread();
        proximityThread.start();
    }

    private void cancelProximity() {

        if (proximityThread != null) {
            proximityThread.cancel();
            proximityThread = null;
        }
    }

    void setNearEar(boolean nearEar) {
        this.nearEar = nearEar;
        handleProximity();
    }

    void handleProximity() {
        Logger2.logDebug(TAG, "[VM] handleProximity");
        // With the screen off, the wake lock is left as it is.
        if (CallController.getInstance() != null && CallController.getInstance().isScreenOff()) {
            Logger2.logDebug(TAG, "[VM] screen is off");
            return;
        }
        cancelProximity();

        // Private means the earpiece would carry the sound: no speakerphone, no Bluetooth audio,
        // no wired headset and no connected Bluetooth device. For example, with the speaker off
        // and a connected headset not yet carrying audio, the result is false.
        boolean privateMode = ! isSpeakerphoneOn() && ! isBluetoothAudioOn() && ! audioManager.isWiredHeadsetOn();
        if (privateMode) {
            privateMode &= ! isBluetoothConnected();
        }

        // The lock is acquired only while a voicemail plays, the phone is near the ear, the device
        // is not a tablet and audio is private; every other case releases it.
        if (AudioPlayer.getInstance() != null && AudioPlayer.getInstance().isPlaying()
                && nearEar && ! context.getResources().getBoolean(R.bool.isTablet) && privateMode) {
            Logger2.logDebug(TAG, "[VM] acquireProximityWakeLock");
            proximityWakeLock.acquire();
        } else {
            Logger2.logDebug(TAG, "[VM] releaseProximityWakeLock");
            proximityWakeLock.release();
        }
    }
}
