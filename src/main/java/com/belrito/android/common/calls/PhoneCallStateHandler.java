package com.belrito.android.common.calls;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;

import com.belrito.android.log.Logger2;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The Class PhoneCallStateHandler is a wrapper for a
 * {@link PhoneStateListener}, used for detecting active mobile calls.
 */
public class PhoneCallStateHandler extends BroadcastReceiver {

    private static final String TAG = "TelephoneCallStateHandler";

    private boolean isPhoneCallInProgress;

    private boolean canCallEmergencyNumbers;

    private boolean isPhoneCallRinging;

    /**
     * Copy-on-write so listeners can be added or removed while a state change is being delivered.
     */
    private List<TelephonyStateListener> listeners = new CopyOnWriteArrayList<>();

    /**
     * Serves as default phone state listener. Handles phone call status
     * changes.
     */
    private class DefaultPhoneStateListener extends PhoneStateListener {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            super.onCallStateChanged(state, incomingNumber);
            
            // Check to see the call state has actually changed
            if (state == callState) {
                return;
            } else {
                callState = state;
            }

            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE:
                    Logger2.logDebug(TAG, "CALL_STATE_IDLE");
                    PhoneCallStateHandler.this.isPhoneCallInProgress = false;
                    PhoneCallStateHandler.this.isPhoneCallRinging = false;
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    Logger2.logDebug(TAG, "CALL_STATE_OFFHOOK");
                    PhoneCallStateHandler.this.isPhoneCallInProgress = true;
                    PhoneCallStateHandler.this.isPhoneCallRinging = false;
                    break;
                case TelephonyManager.CALL_STATE_RINGING:
                    Logger2.logDebug(TAG, "CALL_STATE_RINGING");
                    // RINGING leaves isPhoneCallInProgress as it was, so a call ringing during an
                    // active one keeps it true.
                    PhoneCallStateHandler.this.isPhoneCallRinging = true;
            }
            for (TelephonyStateListener listener : PhoneCallStateHandler.this.listeners) {
                listener.onCallStateChanged(state, incomingNumber);
            }
        }

        @Override
        public void onServiceStateChanged(ServiceState serviceState) {
            int state = serviceState.getState();
            // Emergency calls count as possible both in full service and in emergency-only
            // service.
            PhoneCallStateHandler.this.canCallEmergencyNumbers = (state == ServiceState.STATE_EMERGENCY_ONLY || ServiceState.STATE_IN_SERVICE == state);
        }
    }

    private DefaultPhoneStateListener phoenStateListener;

    /** The call state. */
    private volatile int callState = TelephonyManager.CALL_STATE_IDLE;

    /**
     * Instantiates a new phone call state handler.
     */
    public PhoneCallStateHandler(Context context) {
        super();
        this.phoenStateListener = new DefaultPhoneStateListener();
    	TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    	// Call and service state are tracked from construction on.
    	telephonyManager.listen(phoenStateListener, PhoneStateListener.LISTEN_CALL_STATE | PhoneStateListener.LISTEN_SERVICE_STATE);
    }

    /**
     * Adds the listener.
     *
     * @param listener
     *                 the listener
     */
    public void addListener(TelephonyStateListener listener) {
        // A listener added twice is kept once and notified once.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * Removes the listener.
     *
     * @param listener
     *                 the listener
     */
    public void removeListener(TelephonyStateListener listener) {
        listeners.remove(listener);
    }

    /**
     * Checks if is phone call in progress.
     *
     * @return true, if is phone call in progress
     */
    public boolean isPhoneCallInProgress() {
        return isPhoneCallInProgress;
    }

    /**
     * Signals if emergency number can be called.
     *
     * @return {@code true} if emergency number can be called otherwise {@code false}.
     */
    public boolean canCallEmergencyNumbers() {
        return canCallEmergencyNumbers;
    }

    /**
     * Checks if is phone call ringing.
     *
     * @return true, if is phone call ringing
     */
    public boolean isPhoneCallRinging() {
        return isPhoneCallRinging;
    }

	@Override
	public void onReceive(Context context, Intent intent) {
		Logger2.logDebug(TAG, "CALL_STATE Broadcast receive");
		TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// Polls the current call state on broadcast. No number is available here, so an empty one
		// is passed and the state filter above applies.
		phoenStateListener.onCallStateChanged(telephony.getCallState(), "");
	}
	
}
