package com.belrito.android.common.connection;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.TextUtils;

import com.belrito.android.common.calls.CallSettings;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.calls.xsi.XsiCallManager;
import com.belrito.android.common.chat2.CallRecordingManager;
import com.belrito.android.common.config.DeviceStatus;
import com.belrito.android.common.push.PushRegistration;
import com.belrito.android.log.Logger2;
import com.belrito.android.log.ToastUtils;
import com.belrito.android.util.AppUtils;
import com.belrito.android.util.PhoneInfo;
import com.belrito.android.util.StringUtils;
import com.belrito.android.xsilibrary.XsiClient;
import com.belrito.android.xsilibrary.core.CallSettingsData;
import com.belrito.android.xsilibrary.core.IdentityData;
import com.belrito.android.xsilibrary.exception.XsiException;
import org.belrito.uc.app.R;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Connection manager
 */
public class SipConnectionManager implements MessageListener {

    private static final String TAG = Logger2.buildCcTag(SipConnectionManager.class);

    private static final int SIP_STATE_CONNECTING = 0;
    private static final int SIP_STATE_CONNECTED = 1;
    private static final int SIP_STATE_DISCONNECTED = 3;
    private static final int SIP_STATE_DISCONNECTING_PUSH = 7;
    private static final int SIP_STATE_CONNECTED_PUSH = 9;
    private static final int SIP_STATE_DISCONNECTING_RELOGIN = 11;
    private static final int SIP_STATE_DISCONNECTING = 13;

    private volatile int sipState = SIP_STATE_DISCONNECTED;

    private ReconnectThread reconnectThread;

    private boolean quickLoginEnabled;
    private String sipConfig;

    private final CopyOnWriteArrayList<ConnectionListener> listeners = new CopyOnWriteArrayList<>();
    private ConnectivityManager connectivityManager;
    private Context context;

    private boolean onMobileNetwork;
    private String networkId = null;
    private boolean previousNetworkConnected = false;

    public SipConnectionManager(Context context, String sipConfig) {
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        this.context = context;
        this.sipConfig = sipConfig;
        quickLoginEnabled = !TextUtils.isEmpty(sipConfig);
    }


    public void addListener(ConnectionListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(ConnectionListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void onMessage(String xmlBody) {
        Logger2.logVerbose(TAG, "[reconnectSip] initSIP with config");

        boolean configChanged = xmlBody != null && !xmlBody.equals(sipConfig);

        CallController callController = CallController.getInstance();
        boolean connected = callController.getVoipManager().isSipConnected();
        if (connected && !configChanged) {
            // connection reuse
            sipState = SIP_STATE_CONNECTED;
            notifyLoginCompleted();
        } else {
            sipConfig = xmlBody;
            // if SIP is initialized already - just update config
            // if not - initialize it and connect to server
            callController.recreateXsiManager();
            if (!callController.getUCConfiguration().isNatTraversal() && PushRegistration.a()) {
                PushRegistration.c();
            }
            if (connected) {
                Logger2.logVerbose(TAG, "[reconnectSip] initSIP updateConfig");
                callController.getVoipManager().updateConfig(xmlBody, PhoneInfo.getUserAgent(context), callController.getOwnLinePort(), DeviceStatus.getDeviceId());
            } else {
                initSip();
            }
        }
    }

    public void initSipFromPush() {
        Logger2.logVerbose(TAG, "[reconnectSip] initSIPFromPush");
        initSip();
    }

    // init engine for SIP communication
    // if initialization is successful - it will make a call to connect,
    // otherwise listeners will receive onLoginCompleted call
    private void initSip() {
        if (sipState == SIP_STATE_CONNECTING) {
            return;
        }
        Logger2.logVerbose(TAG, "[reconnectSip] initSIP");
        sipState = SIP_STATE_CONNECTING;
        CallController callController = CallController.getInstance();

        if (!callController.getVoipManager().init(sipConfig,
                PhoneInfo.getUserAgent(context),
                callController.getOwnLinePort(),
                DeviceStatus.getDeviceId())) {
            // failed to initialize with XML config
            sipState = SIP_STATE_DISCONNECTED;
            notifyLoginCompleted();
            return;
        }

        if (!callController.isAudioEnabled() || (callController.getUCConfiguration().isCellularDataVoipUserControl() &&
                !DeviceStatus.isSipAllowedOnNetwork())) {
            // audio is disabled or not allowed now
            if (CallController.getInstance().getUCConfiguration().isRetryEnabled()) {
                callController.getVoipManager().connectSipRegless();
            }
            sipState = SIP_STATE_DISCONNECTED;
            notifyLoginCompleted();
            return;
        }

        startLoginThread();
    }

    private void unloadSip() {
        stopReconnectThread();
        sipConfig = null;
        CallController callController = CallController.getInstance();
        callController.getVoipManager().unload();
    }

    // connects SIP
    // state listener will return either connected or connectionFailed
    private void startLoginThread() {
        Thread loginSIPThread = new Thread("loginSIPThread") {
            @Override
            public void run() {
                Logger2.logVerbose(TAG, "[reconnectSip] connectSip");
                if (sipState == SIP_STATE_CONNECTED_PUSH &&
                        CallController.getInstance().getUCConfiguration().isRetryEnabled()) {
                    // suspend regless re-logins when moving from suspended state to known state
                    // we need to disconnect it directly , otherwise it will try to re-login
                    // before SIP will become really connected
                    CallController.getInstance().getVoipManager().disconnectSipRegless();
                }
                if (CallController.getInstance().getVoipManager().connectSip()) {
                    // just log , do not notify listeners
                    Logger2.logDebug(TAG, "[reconnectSip] connectSip executed!");
                } else {
                    // technical error
                    sipState = SIP_STATE_DISCONNECTED;
                    notifyLoginCompleted();
                }
            }
        };
        loginSIPThread.start();
    }

    // called from the reconnect thread when SIP is not connected,
    // skipped while connecting or logging out
    private void reconnectSipIfNeeded() {
        if (sipState == SIP_STATE_DISCONNECTING_PUSH || sipState == SIP_STATE_CONNECTING ||
                sipState == SIP_STATE_DISCONNECTING) {
            return;
        }
        Logger2.logDebug(TAG, "[reconnectSip] reconnectSIP: oldSipState = " + sipState);

        sipState = SIP_STATE_DISCONNECTED;
        CallController callController = CallController.getInstance();

        if (!callController.getVoipManager().isInitialized()) {
            initSip();
        }
        callController.getVoipManager().reconnectSip();
        for (ConnectionListener listener : listeners) {
            listener.onCallFunctionalityUnavailable();
        }
    }

    public void onConnectionFailed(int errorCode) {
        Logger2.logVerbose(TAG, "[reconnectSip] onConnectionFailed: oldSipState = " +
                sipState + " , error = " + errorCode);
        int oldState = sipState;
        sipState = SIP_STATE_DISCONNECTED;
        if (oldState == SIP_STATE_CONNECTING) {
            notifyLoginCompleted();
            if (errorCode == 3 || errorCode == 4) {
                ToastUtils.showShortToast(context, context.getString(R.string.wrong_sip_credentials_message));
            }
        }
        quickLoginEnabled = false;
    }

    public void onConnected() {
        Logger2.logVerbose(TAG, "[reconnectSip] onConnected: oldSipState = " + sipState);
        int oldState = sipState;
        sipState = SIP_STATE_CONNECTED;

        if (oldState == SIP_STATE_CONNECTING) {
            if (quickLoginEnabled) {
                for (ConnectionListener listener : listeners) {
                    listener.onSipQuickLoginCompleted();
                }
            }
            Logger2.logVerbose(TAG, "[reconnectSip] onConnected - SIP connected");
            notifyLoginCompleted();
        } else if (oldState == SIP_STATE_DISCONNECTED || oldState == SIP_STATE_CONNECTED_PUSH) {
            Logger2.logDebug(TAG, "[reconnectSip] sip reconnected");
            for (ConnectionListener listener : listeners) {
                listener.onCallFunctionalityAvailable();
            }
        } else if (oldState == SIP_STATE_DISCONNECTING) {
            // SIP disconnection procedure was interrupted by SIP connected
            // need to start SIP disconnect procedure again
            sipState = SIP_STATE_DISCONNECTING_PUSH;
            CallController.getInstance().getVoipManager().disconnectSip();
        }
        quickLoginEnabled = false;
    }

    public void onDisconnected() {
        Logger2.logVerbose(TAG, "[reconnectSip] onDisconnected: oldSipState = " + sipState);
        int oldState = sipState;
        sipState = SIP_STATE_DISCONNECTED;

        if (oldState == SIP_STATE_CONNECTING) {
            startReconnectThread();
            notifyLoginCompleted();
        } else if (oldState == SIP_STATE_DISCONNECTING_PUSH ||
                oldState == SIP_STATE_DISCONNECTING) {
            for (ConnectionListener listener : listeners) {
                listener.onSipLogoutCompleted();
            }
            unloadSip();
        } else if (oldState == SIP_STATE_CONNECTED) {
            // start reconnect thread only if we were CONNECTED before.
            // if we were connecting previously - reconnection will be done in previous step
            // if we were DISCONNECTED before - better to wait for the push
            startReconnectThread();
            for (ConnectionListener listener : listeners) {
                listener.onCallFunctionalityUnavailable();
            }
        } else if (oldState == SIP_STATE_DISCONNECTING_RELOGIN) {
            for (ConnectionListener listener : listeners) {
                listener.onCallFunctionalityUnavailable();
            }
        }
        quickLoginEnabled = false;
    }

    private synchronized void notifyLoginCompleted() {
        if (sipState == SIP_STATE_CONNECTED &&
                CallController.getInstance().getUCConfiguration().isNatTraversal()) {
            try {
                CallController.getInstance().getXsiManager();
            } catch (Exception e) {
                // XsiManager failed to initialize for any reason. Can not relogin
            }
            CallController.getInstance().storeRestoreInfo(sipConfig);
            PushRegistration.b();
        }
        for (ConnectionListener listener : listeners) {
            listener.onSipLoginCompleted();
        }
    }

    public boolean isSipConnected2() {
        return sipState == SIP_STATE_CONNECTED;
    }

    public boolean isOnMobileNetwork() {
        return onMobileNetwork;
    }

    public void initXsi() {
        if (AppUtils.isMainThread()) {
            Thread initXSIThread = new Thread("InitXSIThread") {

                @Override
                public void run() {
                    loadCallSettings();
                }
            };
            initXSIThread.start();
        } else {
            loadCallSettings();
        }
    }

    // Method must be called from background thread
    private void loadCallSettings() {
        CallController callController = CallController.getInstance();
        CallSettingsData callSettings = callController.getCachedCallSettingsData();
        if (callSettings == null) {
            try {
                callSettings = callController.getCallSettingsData();
            } catch (XsiException e) {
                // ignore
            }
        }
        if (callSettings == null) {
            return;
        }
        XsiClient xsiRequestManager = callController.getXsiRequestManager();
        CallSettings.getInstance().setServiceInfo(xsiRequestManager.
                getContactsState(callSettings, CallSettings.getInstance().isBroadWorksVersionAbove20()));
        if (CallSettings.getInstance().hasMobility() && CallSettings.getInstance().
                isBroadWorksVersionAbove21()) {
            try {
                List<IdentityData> identities = xsiRequestManager.getMobileIdentities();
                for (IdentityData i : identities) {
                    if (StringUtils.isPhoneNumberMatch(i.getPhoneNumber(), CallSettings.getInstance().
                            getOwnPhoneNumber())) {
                        CallSettings.getInstance().setIdentityEnabled(i.isEnabled());
                    }
                }
            } catch (XsiException e) {
                // ignore
            }
        }
        if (callSettings.isFeatureSupported(219)) {
            try {
                CallRecordingManager.getInstance().setRecordingMode(xsiRequestManager.getCallRecordingMode());
            } catch (XsiException e) {
                // We only can skip this call
            }
        }
    }


    /**
     * Called periodically from the reconnect thread
     */
    private void checkConnectivityState() {
        Logger2.logDebug(TAG, "[reconnectSip] checkConnectivityState");

        if (hasNetwork()) {
            boolean isSipDisconnected = !CallController.getInstance().getVoipManager().isSipConnected() &&
                    (!CallController.getInstance().getUCConfiguration().isCellularDataVoipUserControl() ||
                            DeviceStatus.isSipAllowedOnNetwork());
            boolean arePNDisconnected = CallController.getInstance().getUCConfiguration().isNatTraversal() &&
                    !PushRegistration.a();
            Logger2.logDebug(TAG, "[reconnectSip] checkConnectivityState isSipDisconnected " + isSipDisconnected + " arePNDisconnected " + arePNDisconnected);
            if (isSipDisconnected || arePNDisconnected) {
                if (isSipDisconnected) {
                    reconnectSipIfNeeded();
                }
                if (arePNDisconnected) {
                    reconnectPushNotification();
                }
            } else {
                stopReconnectThread();
            }
        } else if (!CallController.getInstance().isCallHandoverInProgress()) {
            for (ConnectionListener listener : listeners) {
                listener.onCallFunctionalityUnavailable();
            }
            stopReconnectThread();
        }
    }

    public boolean hasNetwork() {
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        boolean isConnected = networkInfo != null && networkInfo.isConnected();
        Logger2.logVerbose(TAG, "[reconnectSip] hasNetwork " + isConnected);
        return isConnected;
    }

    private synchronized void startReconnectThread() {
        Logger2.logVerbose(TAG, "[reconnectSip] startReconnectThread");
        if (reconnectThread == null) {
            reconnectThread = new ReconnectThread();
            reconnectThread.start();
        }
    }

    private synchronized void stopReconnectThread() {
        Logger2.logVerbose(TAG, "[reconnectSip] stopReconnectThread");
        if (reconnectThread != null) {
            reconnectThread.requestStop();
            reconnectThread = null;
        }
    }

    // re-register for push notifications
    private void reconnectPushNotification() {
        Logger2.logDebug(TAG, "[reconnectSip] reconnectPN");
        PushRegistration.b();
    }

    public void notifyCallFunctionalityAvailable() {
        for (ConnectionListener listener : listeners) {
            listener.onCallFunctionalityAvailable();
        }
    }

    // SIP is not connected - start reconnecting and notify listeners
    public void handleConnectionLost() {
        startReconnectThread();

        for (ConnectionListener listener : listeners) {
            listener.onCallFunctionalityUnavailable();
        }
    }

    public boolean isPushNotificationEnabled() {
        return PushRegistration.a();
    }

    // Push Logic
    public void onLoginPushReceived() {
        sipState = SIP_STATE_CONNECTED_PUSH;
        if (CallController.getInstance().getUCConfiguration().isNatTraversal()) {
            PushRegistration.b();
        }

        startLoginThread();
    }

    public void onLogoutForRelogin() {
        sipState = SIP_STATE_DISCONNECTING_RELOGIN;
        logoutSip();
    }

    public void onLogoutPushReceived() {
        sipState = SIP_STATE_DISCONNECTING_PUSH;
        logoutSip();
    }

    private void logoutSip() {
        stopReconnectThread();

        final boolean relogin = sipState == SIP_STATE_DISCONNECTING_RELOGIN;
        if (CallController.getInstance().getUCConfiguration().isNatTraversal()) {
            if (relogin) {
                // keep restore info for the relogin
                PushRegistration.e();
            } else {
                CallController.getInstance().clearRestoreInfo();
                PushRegistration.c();
            }
        } else {
            try {
                CallController.getInstance().clearXsiManager();
            } catch (Exception e) {
                // ignore
            }
        }

        Thread logoutSIPThread = new Thread("logoutSIPThread") {
            @Override
            public void run() {
                Logger2.logDebug(TAG, "[reconnectSip] logoutSIP");

                if (CallController.getInstance().getVoipManager().isSipConnected()) {
                    CallController.getInstance().getVoipManager().disconnectSip();
                } else {
                    onDisconnected();
                }

                if (relogin && CallController.getInstance().getUCConfiguration().isRetryEnabled()) {
                    CallController.getInstance().getVoipManager().connectSipRegless();
                }
            }
        };
        logoutSIPThread.start();
    }

    public void forceUpdateNetworkState2() {
        synchronized (this) {
            if (reconnectThread == null && CallController.getInstance().isAudioEnabled() && !isSipConnected2()) {
                // startReconnectThread was not called before and SIP is not connected
                // start reconnection now
                handleNetworkStateChange();
            }
            CallController.getInstance().getVoipManager().forceUpdateNetworkState();
        }
    }

    public void handleNetworkStateChange() {
        Logger2.logVerbose(TAG, "[reconnectSip] onNetwork State change Receive");
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        boolean isConnected = networkInfo != null && networkInfo.isConnected();
        String currentId = getNetworkId();
        boolean isChanged = !currentId.equals(networkId) || isConnected != previousNetworkConnected;

        Logger2.logVerbose(TAG, "[reconnectSip] updateNetworkState -> isConnected: " +
                isConnected + ", previousNetworkConnectedState: " + previousNetworkConnected +
                ", networkID: " + currentId + ", previousNetworkID: " + networkId);
        if (isChanged) {
            Logger2.logVerbose(TAG, "[reconnectSip] onNetwork State change Receive: send net "
                    + (isConnected ? "available" : "unavailable"));
            XsiCallManager xsiCallManager = CallController.getInstance().getXsiCallManager();
            XsiClient xsiRequestManager = CallController.getInstance().getXsiRequestManager();
            if (xsiCallManager != null) {
                xsiCallManager.internetUnavailable();
            }
            if (xsiRequestManager != null) {
                xsiRequestManager.notifyNetworkUnavailable();
            }
            if (isConnected) {
                if (xsiCallManager != null) {
                    xsiCallManager.internetAvailable();
                }
                if (xsiRequestManager != null) {
                    xsiRequestManager.notifyNetworkAvailable();
                }
                onMobileNetwork = networkInfo.getType() == ConnectivityManager.TYPE_MOBILE;
            }
            // do not start SIP reconnection while logging out
            if (sipState != SIP_STATE_DISCONNECTING_PUSH) {
                startReconnectThread();
            }
            networkId = currentId;
            previousNetworkConnected = isConnected;
        }
    }

    /// Returns network id as "TYPE:NAME", or an empty string without a connected network
    private String getNetworkId() {
        String networkId = "";
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P &&
                    ConnectivityManager.TYPE_WIFI == networkInfo.getType()) {
                WifiManager wifiManager = (WifiManager) context.getApplicationContext().
                        getSystemService(Context.WIFI_SERVICE);
                WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                networkId = networkInfo.getTypeName() + ":" + wifiInfo.getSSID();
            } else {
                networkId = networkInfo.getTypeName() + ":" + networkInfo.getExtraInfo();
            }
        }
        return networkId;
    }

    // periodically checks SIP and push connectivity and reconnects, doubling the interval up to a minute
    private class ReconnectThread extends Thread {
        private int retryInterval = 5000;
        private boolean isStopRequested = false;

        void requestStop() {
            Logger2.logVerbose(TAG, "[reconnectSip] stopReconnectThread");
            this.isStopRequested = true;
            interrupt();
        }

        @Override
        public void run() {
            while (!isStopRequested) {
                Logger2.logVerbose(TAG, "[reconnectSip] runReconnectThread loop");
                try {
                    Thread.sleep(retryInterval);
                } catch (InterruptedException ex) {
                    // ignore
                }

                if (isStopRequested) {
                    return;
                }
                checkConnectivityState();
                if (isStopRequested) {
                    return;
                }
                if (retryInterval < 60000) {
                    Logger2.logDebug(TAG, "[reconnectSip] ReconnectThread - increment timeout");
                    retryInterval *= 2;
                    if (retryInterval > 60000) {
                        retryInterval = 60000;
                    }
                }
            }
        }
    }
}
