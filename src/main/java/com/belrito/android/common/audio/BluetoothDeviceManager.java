/*
 * Tracks whether a Bluetooth headset is connected and moves call audio between the SCO link and
 * the device's own audio path, passing connection, button and audio-state events on to registered
 * CallAudioListener objects. Two one-permit semaphores order the work: serviceSemaphore is held
 * from a headset-profile proxy request until its callback or a 3 second check finishes, and
 * routeSemaphore is held from a SCO start or stop until the system reports the new audio state or
 * a 15 second ControlThread gives up. Routing calls, ringtone notifications and
 * waitForServiceConnection all pass through these permits, so they wait behind any of these
 * operations still in progress.
 */
package com.belrito.android.common.audio;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.media.AudioManager;
import android.os.Build;

import com.belrito.android.log.Logger2;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.Semaphore;

import kotlin.Unit;
import kotlin.concurrent.ThreadsKt;
import kotlin.jvm.functions.Function0;

/**
 * This class manages bluetooth headset connection changes and audio routing
 * changes.<br />
 * 
 * This class uses semaphores to serialize the profile service connection and
 * the audio route changes.<br />
 * 
 */
public final class BluetoothDeviceManager implements CallAudioListener {

    private static final String TAG = Logger2.buildCcTag(BluetoothDeviceManager.class);

    /**
     * Taken once in the constructor; initHeadset and resetHeadset use it to open and close the
     * headset profile proxy.
     */
    private final BluetoothAdapter bluetoothAdapter;

    /**
     * Set by ServiceListener.onServiceConnected and handed back to closeProfileProxy in
     * resetHeadset.
     */
    private BluetoothHeadset bluetoothHeadset;

    /**
     * Becomes true only when the profile callback finds a device in STATE_CONNECTED, and false
     * again in resetHeadset; the connect and disconnect callbacks check it so a repeated event
     * does nothing.
     */
    private boolean headsetConnected;

    /**
     * Set by routeAudioToBluetooth and by a found headset, cleared by routeAudioToDevice;
     * mobileCallEnded reads it to decide whether to start SCO again.
     */
    private volatile boolean routeToBluetoothRequested;

    // SCO audio state: 0 disconnected, 1 connected, 2 connecting, 4 disconnecting
    private volatile int connectionState;
    /**
     * Only the most recently started timer matters, because startControlThread cancels the
     * previous one before creating a new one.
     */
    private ControlThread controlThread;
    private ServiceListener serviceListener;
    /**
     * Held while the profile proxy connects, while a route request runs, and between the two
     * ringtone notifications.
     */
    private final Semaphore serviceSemaphore;
    /**
     * Held from the moment SCO is asked to start or stop until onAudioStateChanged or the
     * ControlThread timeout reports the result.
     */
    private final Semaphore routeSemaphore;

    private Context context;
    private AudioManager audioManager;

    /**
     * A copy-on-write set, so listeners can be added or removed from other threads while a
     * notification loop runs, and adding the same listener twice keeps one entry.
     */
    private Set<CallAudioListener> listeners;

    /**
     * Creates an instance of the bluetooth device manager.
     * 
     * @param newContext The context.
     * @param newAudioManager The audio manager.
     */
    public BluetoothDeviceManager(final Context newContext, final AudioManager newAudioManager) {
        // Context and listeners are assigned before initHeadset runs, because getProfileProxy
        // needs the context and the profile callbacks it triggers loop over the listeners.
        context = newContext;
        audioManager = newAudioManager;
        serviceSemaphore = new Semaphore(1);
        routeSemaphore = new Semaphore(1);
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        listeners = new CopyOnWriteArraySet<>();
        initHeadset();
    }

    /**
     * @return true if the audio stream is being routed through the bluetooth
     *         device, false otherwise.
     */
    public boolean isAudioThroughBluetooth() {
        Logger2.logDebug(TAG, "[bluetoothDevice] isAudioThroughBluetooth " + (connectionState == 1));
        // Value 1 is stored only after the system reports SCO connected in onAudioStateChanged, so
        // a start that is still pending returns false here.
        return connectionState == 1;
    }

    /**
     * @return true if a bluetooth device is connected, false otherwise.
     */
    public boolean isBluetoothDeviceAvailable() {
        Logger2.logDebug(TAG, "[bluetoothDevice] isBluetoothDeviceAvailable " + headsetConnected);
        return headsetConnected;
    }

    /**
     * @return true if the system is setting up or disconnecting the audio
     *         route through the SCO channel, false otherwise.
     */
    public boolean isWaitingForAudioRouteChange() {
        // A state of 2 is set when SCO is asked to start and 4 when it is asked to stop; both stay
        // until onAudioStateChanged or the ControlThread replaces them.
        boolean waiting = connectionState == 2
                || (connectionState == 4);
        Logger2.logDebug(TAG, "[bluetoothDevice] isWaitingForAudioRouteChange " + waiting);
        return waiting;
    }

    /**
     * Adds a new listener.
     * 
     * @param listener CallAudioListener
     */
    public void addListener(final CallAudioListener listener) {
        listeners.add(listener);
    }

    /**
     * Removes the listener.
     * 
     * @param listener CallAudioListener
     */
    public void removeListener(final CallAudioListener listener) {
        listeners.remove(listener);
    }

    /**
     * Release the references to optimize memory usage.
     */
    public void releaseManager() {
        // The listener set is replaced before resetHeadset so its disconnect notification reaches
        // no listener, while audioManager is cleared only afterwards so resetHeadset can still
        // stop SCO.
        context = null;
        listeners = new CopyOnWriteArraySet<>();
        resetHeadset();
        stopControlThread();
        audioManager = null;

        // Both permits are freed last so threads blocked in a routing call or
        // waitForServiceConnection can go on after shutdown.
        releaseServiceSemaphore();
        Logger2.logDebug(TAG, "[bluetoothDevice-semaphore] releaseManager release serviceSemaphore");
        releaseRouteSemaphore();
        Logger2.logDebug(TAG, "[bluetoothDevice-semaphore] releaseManager release routeSemaphore");
    }

    /**
     * Release the route semaphore in case it has not been released already.
     */
    private void releaseRouteSemaphore() {
        // Releasing only when no permit is left keeps each semaphore at no more than one permit,
        // so calling this more than once, or when the permit was never taken, does nothing.
        if (routeSemaphore.availablePermits() == 0) {
            routeSemaphore.release();
            Logger2.logDebug(TAG, "[bluetoothDevice-semaphore] releaseRouteSemaphore");
        }
    }

    /**
     * Release the service semaphore in case it has not been released already.
     */
    private void releaseServiceSemaphore() {
        if (serviceSemaphore.availablePermits() == 0) {
            serviceSemaphore.release();
            Logger2.logDebug(TAG, "[bluetoothDevice-semaphore] releaseServiceSemaphore");
        }
    }

    @Override
    public void onBluetoothHeadsetConnected() {
        Logger2.logDebug(TAG, "[bluetoothDevice] onBluetoothHeadsetConnected");
        // A second connect event while a headset is known would otherwise open another profile
        // proxy and take the service permit again.
        if (headsetConnected) {
            Logger2.logDebug(TAG, "[bluetoothDevice] already connected");
            return;
        }
        initHeadset();
    }

    @Override
    public void onBluetoothHeadsetDisconnected() {
        Logger2.logDebug(TAG, "[bluetoothDevice] onBluetoothHeadsetDisconnected");
        // Skipping here means resetHeadset runs only once per connection; releaseManager calls
        // resetHeadset directly, without this check.
        if (!headsetConnected) {
            Logger2.logDebug(TAG, "[bluetoothDevice] already disconnected");
            return;
        }
        resetHeadset();
    }

    @Override
    public void onBluetoothCallButtonPressed() {
        // Button events are passed on unchanged to every registered listener.
        for (CallAudioListener listener : listeners) {
            listener.onBluetoothCallButtonPressed();
        }
    }

    @Override
    public void onBluetoothCallButtonLongPressed() {
        for (CallAudioListener listener : listeners) {
            listener.onBluetoothCallButtonLongPressed();
        }
    }

    /**
     * Block the method waiting for a serviceSemaphore. This is useful to make
     * the method wait for the service connection. The call must be released
     * with notifyBluetoothRingtoneStopped.
     */
    public void notifyBluetoothRingtoneStarted() {
        try {
            Logger2.logDebug(TAG, "[bluetoothDevice-semaphore] notifyBluetoothRingtoneStarted get serviceSemaphore");
            // The permit stays held after this returns, so initHeadset, the routing calls and
            // waitForServiceConnection block until notifyBluetoothRingtoneStopped; a second call
            // made before that blocks on itself.
            serviceSemaphore.acquire();
        } catch (final InterruptedException e) {
            Logger2.logDebug(TAG, "[bluetoothDevice-semaphore] notifyBluetoothRingtoneStarted serviceSemaphore acquire interrupted");
        }
    }

    /**
     * Release the serviceSemaphore to "wake" the thread waiting in
     * waitForServiceConnection.
     */
    public void notifyBluetoothRingtoneStopped() {
        releaseServiceSemaphore();
        Logger2.logDebug(TAG, "[bluetoothDevice-semaphore] notifyBluetoothRingtoneStopped release serviceSemaphore");
    }

    /**
     * Wait for the bluetooth profile service connection. Each semaphore is
     * acquired and released immediately, so the call only blocks while another
     * operation holds it.
     */
    public void waitForServiceConnection() {
        try {
            Logger2.logDebug(TAG, "[bluetoothDevice-semaphore] waiteForServiceConnection get serviceSemaphore");
            // If the wait is interrupted the method logs it and carries on to the release below.
            serviceSemaphore.acquire();
        } catch (final InterruptedException e) {
            Logger2.logDebug(TAG, "[bluetoothDevice-semaphore] waitForServiceConnection serviceSemaphore acquire interrupted");
        }
        releaseServiceSemaphore();
        Logger2.logDebug(TAG, "[bluetoothDevice-semaphore] waiteForServiceConnection release serviceSemaphore");
        try {
            Logger2.logDebug(TAG, "[bluetoothDevice-semaphore] waiteForServiceConnection get routeSemaphore");
            // The route permit is waited for only after the service permit has been freed, so a
            // route change started during a pending proxy connection has begun before this waits
            // on it.
            routeSemaphore.acquire();
        } catch (final InterruptedException e) {
            Logger2.logDebug(TAG, "[bluetoothDevice-semaphore] waitForServiceConnection routeSemaphore acquire interrupted");
        }
        releaseRouteSemaphore();
        Logger2.logDebug(TAG, "[bluetoothDevice-semaphore] waiteForServiceConnection release routeSemaphore");
    }

    /**
     * Route audio to the device.
     */
    public void routeAudioToDevice() {
        // Clearing the request stops mobileCallEnded from sending audio back to the headset after
        // the caller chose the device.
        routeToBluetoothRequested = false;
        routeAudioToDeviceLocked();
    }

    /**
     * Route audio to the device while holding the service semaphore.
     */
    private void routeAudioToDeviceLocked() {
        try {
            Logger2.logDebug(TAG, "[bluetoothDevice-semaphore] routeAudioToDevice get serviceSemaphore");
            // Waiting here keeps a switch to the device from starting before a pending profile
            // connection or ringtone has finished.
            serviceSemaphore.acquire();
        } catch (final InterruptedException e) {
            Logger2.logDebug(TAG, "[bluetoothDevice-semaphore] routeAudioToDevice serviceSemaphore acquire interrupted");
        }
        Logger2.logDebug(TAG, "[bluetoothDevice] routeAudioToDevice");
        // Only a link reported as connected is stopped; in states 0, 2 or 4 the method just frees
        // the service permit.
        if (connectionState == 1) {
            Logger2.logDebug(TAG, "[bluetoothDevice] routeAudioToDevice in if");
            try {
                Logger2.logDebug(TAG, "[bluetoothDevice-semaphore] routeAudioToDevice get routeSemaphore");
                routeSemaphore.acquire();
            } catch (final InterruptedException e) {
                Logger2.logDebug(TAG, "[bluetoothDevice-semaphore] routeAudioToDevice routeSemaphore acquire interrupted");
            }
            // Setting 4 before stopping SCO makes isWaitingForAudioRouteChange true and lets the
            // ControlThread report a disconnect if the system never answers.
            connectionState = 4;
            if (audioManager != null) {
                audioManager.stopBluetoothSco();
            }
            if (audioManager != null) {
                audioManager.setBluetoothScoOn(false);
            }
            //Set a delayed callback in case we won't get any other callback
            //to release the semaphore
            startControlThread();
        }
        // The service permit is freed at once, but the route permit taken above stays held until
        // the audio state changes.
        releaseServiceSemaphore();
        Logger2.logDebug(TAG, "[bluetoothDevice-semaphore] routeAudioToDevice release serviceSemaphore");
    }

    /**
     * Try to route audio to the bluetooth device.
     */
    public void routeAudioToBluetooth() {
        // The request flag is set even when the routing conditions fail, so mobileCallEnded can
        // try again later.
        routeToBluetoothRequested = true;
        routeAudioToBluetoothLocked();
    }

    /**
     * Try to route audio to the bluetooth device while holding the service
     * semaphore.
     */
    private void routeAudioToBluetoothLocked() {
        try {
            Logger2.logDebug(TAG, "[bluetoothDevice-semaphore] routeAudioToBluetooth get serviceSemaphore");
            serviceSemaphore.acquire();
        } catch (final InterruptedException e) {
            Logger2.logDebug(TAG, "[bluetoothDevice-semaphore] routeAudioToBluetooth serviceSemaphore acquire interrupted");
        }
        // The shared routing step runs here with the service permit already held; the delayed
        // thread in onServiceConnected calls it under the permit that initHeadset took instead.
        routeAudioToBluetoothSemaphoreless();
        releaseServiceSemaphore();
        Logger2.logDebug(TAG, "[bluetoothDevice-semaphore] routeAudioToBluetooth release serviceSemaphore");
    }

    /**
     * Try to route audio to the bluetooth device.
     */
    private void routeAudioToBluetoothSemaphoreless() {
        Logger2.logDebug(TAG, "[bluetoothDevice] routeAudioToBluetooth isBluetoothScoConnected: "
                + headsetConnected + " isBluetoothScoAvailableOffCall: "
                + (audioManager != null && audioManager.isBluetoothScoAvailableOffCall())
                + " connectionState: "
                + connectionState);
        // All four must hold: a connected headset, an audio manager, SCO usable outside a phone
        // call, and no SCO link already up or in progress; for example a state of 2 from an
        // earlier start skips the whole block.
        if (headsetConnected && audioManager != null
                && audioManager.isBluetoothScoAvailableOffCall() && connectionState == 0) {
            Logger2.logDebug(TAG, "[bluetoothDevice] routeAudioToBluetooth in if");
            try {
                Logger2.logDebug(TAG, "[bluetoothDevice-semaphore] routeAudioToBluetoothSemaphoreless get routeSemaphore");
                routeSemaphore.acquire();
            } catch (final InterruptedException e) {
                Logger2.logDebug(TAG, "[bluetoothDevice-semaphore] routeAudioToBluetoothSemaphoreless routeSemaphore "
                        + "acquire interrupted");
            }
            // Marking the state as connecting before startBluetoothSco keeps a second call from
            // starting SCO again while this one is pending.
            connectionState = 2;
            if (audioManager != null) {
                audioManager.setBluetoothScoOn(true);
            }
            if (audioManager != null) {
                audioManager.startBluetoothSco();
            }
            //Set a delayed callback in case we won't get any other callback
            //to release the semaphore
            startControlThread();
        }
    }

    @SuppressWarnings("deprecation")
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void initHeadset() {
        // With the adapter off no proxy is requested and the service permit is not taken; the
        // disconnect path runs instead.
        if (bluetoothAdapter.isEnabled()) {
            Logger2.logDebug(TAG, "[bluetoothDevice] initHeadset");
            try {
                Logger2.logDebug(TAG, "[bluetoothDevice-semaphore] initHeadset get serviceSemaphore");
                // This permit is released by onServiceConnected, onServiceDisconnected, the 3
                // second check, or the failure branch below, so routing calls wait until the proxy
                // answers.
                serviceSemaphore.acquire();
            } catch (final InterruptedException e) {
                Logger2.logDebug(TAG, "[bluetoothDevice-semaphore] initHeadset serviceSemaphore acquire interrupted");
            }
            serviceListener = new ServiceListener();
            // A true result only means the request was accepted; the headset check timer starts so
            // a callback that never arrives still frees the permit after 3 seconds.
            if (bluetoothAdapter.getProfileProxy(context,
                    serviceListener, BluetoothProfile.HEADSET)) {
                if (serviceListener != null) {
                    serviceListener.scheduleHeadsetCheck();
                }
            } else {
                // When the proxy request is refused there will be no callback, so the disconnect
                // handling and the permit release happen here.
                onBluetoothHeadsetDisconnected();
                releaseServiceSemaphore();
                Logger2.logDebug(TAG, "[bluetoothDevice-semaphore] initHeadset release serviceSemaphore - getProfileProxy "
                        + "error");
            }
        } else {
            onBluetoothHeadsetDisconnected();
        }
    }

    @SuppressWarnings("deprecation")
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void resetHeadset() {
        Logger2.logDebug(TAG, "[bluetoothDevice] resetHeadset");
        // Marking the listener as connected keeps its pending 3 second check from handling the
        // disconnect again or releasing a permit.
        if (serviceListener != null) {
            serviceListener.markConnected();
        }
        headsetConnected = false;
        bluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, bluetoothHeadset);
        bluetoothHeadset = null;

        // Both permits are freed first so routeAudioToDeviceLocked below can take them instead of
        // blocking on a start or proxy connection still in progress.
        releaseServiceSemaphore();
        releaseRouteSemaphore();
        // If SCO was connected this stops it and sets state 4, taking the route permit and
        // starting a ControlThread.
        routeAudioToDeviceLocked();
        // Forcing 0 afterwards ends any connecting or disconnecting state, so a ControlThread
        // started above finds nothing to wait for when it wakes unless a later call changes the
        // state.
        connectionState = 0;
        // The route permit taken inside routeAudioToDeviceLocked is given back here because no
        // state report is awaited any more.
        releaseRouteSemaphore();

        for (CallAudioListener listener : listeners) {
            listener.onBluetoothHeadsetDisconnected();
        }
    }

    /**
     * Notification that a mobile call has ended, so the manager can react
     * properly.
     */
    public void mobileCallEnded() {
        Logger2.logDebug(TAG, "[bluetoothDevice] mobileCallEnded");
        // Only when Bluetooth routing is still wanted; after routeAudioToDevice nothing is done.
        if (routeToBluetoothRequested) {
            Logger2.logDebug(TAG, "[bluetoothDevice] mobileCallEnded in if");
            // The state is forced to 0 because the routing step only starts SCO from that state;
            // for example a state of 1 left from before the call would otherwise skip the restart.
            connectionState = 0;
            routeAudioToBluetoothLocked();
        }
    }

    /**
     * Synchronized because both system audio callbacks and the ControlThread timeout call it, and
     * each must update the state and free the route permit in one step.
     */
    @Override
    public synchronized void onAudioStateChanged(final int systemState) {
        Logger2.logDebug(TAG, "[bluetoothDevice] onAudioStateChanged systemState " + systemState
                + " our connectionState " + connectionState);

        final boolean isConnectedToBluetooth = systemState == AudioManager.SCO_AUDIO_STATE_CONNECTED;
        // A state of -1, the SCO error value, is handled the same way as a disconnect.
        final boolean isDisconnectedFromBluetooth = systemState == AudioManager.SCO_AUDIO_STATE_DISCONNECTED
                || systemState == -1;
        // The raw value is stored first; for any other value, such as 2 while connecting, only
        // this assignment happens, listeners are not told and the route permit stays held.
        connectionState = systemState;

        if (isConnectedToBluetooth) {
            stopControlThread();
            connectionState = 1;
            for (CallAudioListener listener : listeners) {
                listener.onAudioStateChanged(systemState);
            }
            // Freeing the route permit here ends the wait begun when SCO was started or stopped.
            releaseRouteSemaphore();
            Logger2.logDebug(TAG, "[bluetoothDevice-semaphore] onAudioStateChanged release routeSemaphore");
        } else if (isDisconnectedFromBluetooth) {
            stopControlThread();
            connectionState = 0;
            for (CallAudioListener listener : listeners) {
                listener.onAudioStateChanged(systemState);
            }
            releaseRouteSemaphore();
            Logger2.logDebug(TAG, "[bluetoothDevice-semaphore] onAudioStateChanged release routeSemaphore");
        }

        Logger2.logDebug(TAG, "[bluetoothDevice] onAudioStateChanged isUsingBluetoothAudioRoute: "
                + (connectionState == 1));
    }

    private void startControlThread() {
        // The previous timer is cancelled so that an older 15 second timeout cannot end a newer
        // route change.
        stopControlThread();
        controlThread = new ControlThread();
        if (controlThread != null) {
            controlThread.start();
        }
    }

    private void stopControlThread() {
        if (controlThread != null) {
            controlThread.cancel();
        }
    }

    private final class ControlThread extends Thread {
        /**
         * Cancelling only sets this flag; the thread still sleeps its full time, then does
         * nothing.
         */
        private boolean canceled;

        public ControlThread() {
        }

        public void cancel() {
            canceled = true;
        }

        @Override
        public void run() {
            try {
                // 15 seconds is how long a SCO start or stop may take before it is treated as
                // failed.
                Thread.sleep(15000L);
            } catch (final InterruptedException e) {
                Logger2.logDebug(TAG, "[bluetoothDevice] sleep interruption");
            }
            // Acts only if no state report has arrived; a report calls stopControlThread and moves
            // the state to 0 or 1.
            if (!canceled && isWaitingForAudioRouteChange()) {
                Logger2.logDebug(TAG, "[bluetoothDevice] ControlThread isNotCanceled");
                // Only a pending start needs SCO stopped; in state 4 the stop has already been
                // requested.
                if (connectionState == 2) {
                    if (audioManager != null) {
                        audioManager.stopBluetoothSco();
                    }
                    if (audioManager != null) {
                        audioManager.setBluetoothScoOn(false);
                    }
                }
                // Reporting a disconnect sets the state to 0, tells the listeners and frees the
                // route permit, as a real system report would.
                onAudioStateChanged(AudioManager.SCO_AUDIO_STATE_DISCONNECTED);
            }
        }
    }

    @SuppressWarnings("deprecation")
    final class ServiceListener implements BluetoothProfile.ServiceListener {
        /**
         * Set by any profile callback or by markConnected; the 3 second check treats the service
         * as disconnected only while this is false.
         */
        private boolean connected;

        public ServiceListener() {
        }

        public boolean isConnected() {
            return connected;
        }

        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        @Override
        public void onServiceConnected(final int profile, final BluetoothProfile proxy) {
            connected = true;
            boolean hasHeadset = false;
            // Any other profile, an empty device list or a missing audio manager leaves hasHeadset
            // false.
            if (profile == BluetoothProfile.HEADSET) {
                bluetoothHeadset = (BluetoothHeadset) proxy;
                final List<BluetoothDevice> devices = proxy.getConnectedDevices();
                if (audioManager != null && !devices.isEmpty()) {
                    BluetoothDevice connectedDevice = null;
                    for (final BluetoothDevice device : devices) {
                        final int deviceConnectionState = proxy.getConnectionState(device);
                        Logger2.logDebug(TAG, "[bluetoothDevice] initHeadset: has device: " + device.getName()
                                + " deviceConnectionState " + deviceConnectionState);
                        // The first device in STATE_CONNECTED is taken; devices still connecting
                        // or disconnecting are skipped.
                        if (deviceConnectionState == BluetoothProfile.STATE_CONNECTED) {
                            connectedDevice = device;
                            break;
                        }
                    }
                    hasHeadset = connectedDevice != null;
                }
            }
            if (hasHeadset) {
                Logger2.logDebug(TAG, "[bluetoothDevice] initHeadset: has headset");
                headsetConnected = true;
                // A found headset counts as a request for Bluetooth audio, so mobileCallEnded will
                // route to it again later.
                routeToBluetoothRequested = true;
                for (CallAudioListener listener : listeners) {
                    listener.onBluetoothHeadsetConnected();
                }
                // Starts a non-daemon thread at once with the default name and priority, so the
                // callback thread is not held during the 500 ms wait.
                ThreadsKt.thread(true, false, null, null, -1, new Function0<Unit>() {
                    @Override
                    public Unit invoke() {
                        try {
                            Thread.sleep(500L);
                        } catch (final InterruptedException e) {
                            Logger2.logDebug(TAG, "[bluetoothDevice] sleep interruption");
                        }
                        // This runs while the permit taken by initHeadset is still held, which is
                        // why the variant that does not acquire it is used; releasing it
                        // afterwards lets waiting routing calls go on.
                        routeAudioToBluetoothSemaphoreless();
                        releaseServiceSemaphore();
                        Logger2.logDebug(TAG, "[bluetoothDevice-semaphore] initHeadset release serviceSemaphore");
                        return Unit.INSTANCE;
                    }
                });
            } else {
                Logger2.logDebug(TAG, "[bluetoothDevice] initHeadset: has no headset");
                // With no connected headset the disconnect handling runs, which does nothing
                // unless a headset had been marked connected before.
                onBluetoothHeadsetDisconnected();
                releaseServiceSemaphore();
                Logger2.logDebug(TAG, "[bluetoothDevice-semaphore] initHeadset release serviceSemaphore");
            }
        }

        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        @Override
        public void onServiceDisconnected(final int profile) {
            connected = true;
            // A lost service is handled as a headset disconnect, and the permit held by
            // initHeadset is freed.
            onBluetoothHeadsetDisconnected();
            releaseServiceSemaphore();
            Logger2.logDebug(TAG, "[bluetoothDevice-semaphore] initHeadset release serviceSemaphore");
        }

        /**
         * Check if the service is not connected for 3 sec and call
         * onBluetoothHeadsetDisconnected.
         */
        public void scheduleHeadsetCheck() {
            ThreadsKt.thread(true, false, null, null, -1, new Function0<Unit>() {
                @Override
                public Unit invoke() {
                    try {
                        // 3 seconds is how long the profile proxy may take to answer
                        // getProfileProxy.
                        Thread.sleep(3000L);
                    } catch (final InterruptedException e) {
                        Logger2.logDebug(TAG, "[bluetoothDevice] sleep interruption");
                    }
                    // Still false means neither profile callback nor markConnected ran, so the
                    // headset is treated as gone and the permit initHeadset took is freed.
                    if (!isConnected()) {
                        onBluetoothHeadsetDisconnected();
                        releaseServiceSemaphore();
                    }
                    return Unit.INSTANCE;
                }
            });
        }

        /**
         * Marks the listener as done, so the delayed check does not report a
         * disconnection.
         */
        public void markConnected() {
            connected = true;
        }
    }
}
