package com.belrito.android.common.audio;

import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.view.KeyEvent;
import android.view.ViewConfiguration;

import com.belrito.android.log.Logger2;

/**
 * Hands Bluetooth headset connection, SCO audio state and headset call button events to the
 * BluetoothDeviceManager. Also registered as the media button receiver during calls.
 */
public class BluetoothEventReceiver extends BroadcastReceiver {

    private static final String TAG = Logger2.buildCcTag(BluetoothEventReceiver.class);

    /** The manager of the current call; a receiver the system creates for a media button uses it. */
    private static CallAudioListener current;

    private final CallAudioListener listener;

    public BluetoothEventReceiver() {
        this.listener = current;
    }

    public BluetoothEventReceiver(CallAudioListener listener) {
        this.listener = listener;
        current = listener;
    }

    public static IntentFilter getIntentFilter() {
        IntentFilter filter = new IntentFilter(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
        filter.addAction(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
        filter.addAction(Intent.ACTION_MEDIA_BUTTON);
        return filter;
    }

    public static IntentFilter createIntentFilter() {
        return getIntentFilter();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (listener == null) {
            return;
        }
        String action = intent.getAction();
        Logger2.logDebug(TAG, "onReceive " + action);
        if (BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED.equals(action)) {
            int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED);
            if (state == BluetoothProfile.STATE_CONNECTED) {
                listener.onBluetoothHeadsetConnected();
            } else if (state == BluetoothProfile.STATE_DISCONNECTED) {
                listener.onBluetoothHeadsetDisconnected();
            }
        } else if (AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED.equals(action)) {
            listener.onAudioStateChanged(intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1));
        } else if (Intent.ACTION_MEDIA_BUTTON.equals(action)) {
            KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            if (event != null && event.getAction() == KeyEvent.ACTION_UP
                    && (event.getKeyCode() == KeyEvent.KEYCODE_HEADSETHOOK
                    || event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)) {
                if (event.getEventTime() - event.getDownTime() >= ViewConfiguration.getLongPressTimeout()) {
                    listener.onBluetoothCallButtonLongPressed();
                } else {
                    listener.onBluetoothCallButtonPressed();
                }
            }
        }
    }
}
