/*
 * Registers, refreshes and deletes this device's push registration on the server through the XSI
 * manager, keeping the registration ID in EmergencyLocationPrefs as shared state. Public methods
 * delegate to private workers, and the Async variants run them on a new thread through the
 * callback singletons. Replacing a registration goes delete first, and the callback passed to the
 * delete runs the next step, such as registering again. Server replies arrive through
 * IResultCallback and are handled on a fresh thread; success stores the ID and notifies
 * CallController and PushRegistrationNotifier, while failure clears the ID.
 */
package com.belrito.android.common.push;

import android.content.pm.PackageInfo;
import android.os.Build;
import android.provider.Settings;

import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.config.DeviceStatus;
import com.belrito.android.common.config.EmergencyLocationPrefs;
import com.belrito.android.log.Logger2;
import com.belrito.rest.IResultCallback;
import com.belrito.rest.Variant;
import com.belrito.xsicore.XsiManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import kotlin.Unit;
import kotlin.concurrent.ThreadsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

/**
 * Takes care of push notification registration.
 */

public final class PushRegistration {

    public static final void registerPush(String withToken) {
        registerWithToken(withToken);
    }

    public static final void deletePushRegistration(String withToken, Function0<Unit> callback) {
        deletePushRegistration2(withToken, callback);
    }

    public static final void refresh() {
        refreshPushRegistration();
    }

    public static final void deregister() {
        deregisterPushRegistration();
    }

    public static final void forceRefresh() {
        forceRefreshRegistration();
    }

    public static final String getMwiPushId() {
        return getMwiPushIdValue();
    }

    public static final String getPushId() {
        return getPushIdValue();
    }

    public static final void pushRegistrationFailed() {
        pushRegistrationFailed2();
    }

    /**
     * True only when a non-blank registration ID is stored. A successful register sets that ID; a
     * delete or a registration failure clears it.
     */
    public static final boolean hasCallPushToken() {
        String token = EmergencyLocationPrefs.getPushRegistrationId();
        return token != null && !StringsKt.isBlank(token);
    }

    /*
     * The following methods run the matching operation on a new thread.
     */
    public static final void refreshAsync() {
        // The arguments to ThreadsKt.thread are: start at once, not a daemon, default class
        // loader, default name, default priority (-1), and the block to run.
        ThreadsKt.thread(true, false, null, null, -1, RefreshCallback.INSTANCE);
    }

    public static final void deregisterAsync() {
        ThreadsKt.thread(true, false, null, null, -1, DeregisterCallback.INSTANCE);
    }

    public static final void forceRefreshAsync() {
        ThreadsKt.thread(true, false, null, null, -1, ForceRefreshCallback.INSTANCE);
    }

    public static final void refreshPushVoIPOffAsync() {
        ThreadsKt.thread(true, false, null, null, -1, MwiRefreshCallback.INSTANCE);
    }

    private static final void refreshPushRegistration() {
        Logger2.logDebug("CallPushRegistration", "refresh");
        String callRegId = EmergencyLocationPrefs.getPushRegistrationId();
        final String newRegId = getPushIdValue();
        // Three cases. If the stored ID equals the current push ID, nothing is sent. If the stored
        // ID is blank, the current ID is registered directly. Otherwise the stored ID differs, for
        // instance after the username changed, so it is deleted and RefreshDeleteCallback then
        // registers newRegId.
        if (callRegId != null && !StringsKt.isBlank(callRegId)) {
            if (Intrinsics.areEqual((Object) newRegId, (Object) callRegId)) {
                Logger2.logDebug("CallPushRegistration", "Already have an active registration for this Id - no " +
                        "need to refresh it");
                return;
            }

            deletePushRegistration2(callRegId, new RefreshDeleteCallback(newRegId));
        } else {
            registerWithToken(newRegId);
        }
    }

    /**
     * Unlike refresh, this deletes any stored registration even when it matches the current ID,
     * and DeletePushCallback then registers again.
     */
    private static final void forceRefreshRegistration() {
        Logger2.logDebug("CallPushRegistration", "forceRefresh");
        String callRegId = EmergencyLocationPrefs.getPushRegistrationId();
        if (callRegId != null && !StringsKt.isBlank(callRegId)) {
            deletePushRegistration2(callRegId, DeletePushCallback.INSTANCE);
        } else {
            registerWithToken(getPushIdValue());
        }
    }

    /**
     * CallController's XSI manager is cleared either way: directly when nothing is stored, or
     * through DeregisterClearCallback once the delete request finishes.
     */
    private static final void deregisterPushRegistration() {
        Logger2.logDebug("CallPushRegistration", "deregisterPush");
        String pushId = EmergencyLocationPrefs.getPushRegistrationId();
        if (pushId != null && !StringsKt.isBlank(pushId)) {
            deletePushRegistration2(pushId, DeregisterClearCallback.INSTANCE);
        } else {
            CallController.getInstance().clearXsiManager();
        }
    }

    private static final void deletePushRegistration2(final String callRegId, final Function0<Unit> callback) {
        // The stored ID is cleared before the request is sent. It therefore stays cleared even
        // when getting the XSI manager fails and the callback never runs.
        EmergencyLocationPrefs.setPushRegistrationId((String) null);
        XsiManager xsiManager;
        try {
            xsiManager = CallController.getInstance().getXsiManager();
        } catch (Exception err) {
            Logger2.logException("CallPushRegistration", "Cannot delete push registration", err);
            return;
        }
        // The callback runs whatever the status code, so a failed delete still moves on to the
        // next step. It runs on a new thread rather than the reply thread.
        xsiManager.deletePushNotificationRegistration(callRegId, null,

                new IResultCallback() {
                    @Override
                    public final void onRequestFinished(int statusCode, Variant response, int errorCode, Map<String, String> headers) {
                        new Thread() {
                            @Override
                            public void run() {
                                callback.invoke();
                            }
                        }.start();

                    }
                });
    }

    /*
     * Registers/refreshes ID to the server
     */
    private static final void registerWithToken(String withToken) {
        Logger2.logDebug("CallPushRegistration", "register");
        CallController controller = CallController.getInstance();

        String pushToken = controller.getCallPushToken();
        // With no device push token yet, this counts as a registration failure, which clears the
        // stored ID and tells CallController.
        if (pushToken == null || StringsKt.isBlank(pushToken)) {
            pushRegistrationFailed2();
        } else {
            try {
                sendRegistrationToServer(withToken, pushToken);
            } catch (Exception err) {
                Logger2.logException("CallPushRegistration", "Failed to complete token refresh", err);
                pushRegistrationFailed2();
            }
        }
    }

    private static final void sendRegistrationToServer(final String withToken, String token) throws Exception {
        Logger2.logDebug("CallPushRegistration", "sendRegistrationToServer");
        CallController controller = CallController.getInstance();

        ArrayList<String> notificationTypes = new ArrayList<String>();

        // Call events are requested only when audio is on and either keep-alive is off or the
        // device is disconnected. For example, keep-alive on while connected gives no call events.
        if (controller.isAudioEnabled()) {
            boolean keepAlive = controller.getUCConfiguration().isKeepAlive();

            if (!keepAlive || DeviceStatus.isDisconnected()) {
                notificationTypes.addAll(Arrays.asList("NEW_CALL", "CALL_UPD", "RNG_SPLSH"));
            }
        }

        // MWI is added when presence is on and the last call settings offer voice messaging. If
        // neither this nor the call condition holds, the list of event types is sent empty.
        if (controller.getUCConfiguration().isPresenceFlag() && controller.getLastCallSettingsData() != null && controller
                .getLastCallSettingsData()
                .hasVoiceMessaging()) {
            notificationTypes.add("MWI");
        }

        // A single token entry carries the device push token and the chosen event types.
        XsiManager.PushNotificationToken pnToken = new XsiManager.PushNotificationToken();
        pnToken.m_name = token;
        pnToken.m_notificationEvents = notificationTypes;

        XsiManager.PushNotificationToken[] pnTokens = new XsiManager.PushNotificationToken[]{pnToken};

        // getPackageInfo can throw NameNotFoundException, which registerWithToken catches and
        // reports as a failure.
        PackageInfo packageInfo = controller.getContext().getPackageManager().getPackageInfo(controller.getContext
                ().getPackageName(), 0);
        String appVersion = packageInfo.versionName;
        String packageName = packageInfo.packageName;

        // withToken is the registration ID sent to the server, while the device push token goes in
        // pnTokens. The OS version is sent as the SDK level string, for example "33".
        controller.getXsiManager().newPushNotificationRegistration(packageName,
                appVersion,
                withToken,
                "Android", "" + Build.VERSION.SDK_INT, pnTokens, new IResultCallback() {
            @Override
            public final void onRequestFinished(final int statusCode, final Variant response, int errorCode, Map<String, String> headers) {
                new Thread() {
                    @Override
                    public void run() {
                        // Any non-zero status counts as failure. Only on zero is withToken stored
                        // as the registration ID, which is the value later refreshes compare
                        // against.
                        if (statusCode != 0) {
                            pushRegistrationFailed();
                        } else {
                            EmergencyLocationPrefs.setPushRegistrationId(withToken);
                            CallController.getInstance().onPNRegisterSuccesfull();
                            PushRegistrationNotifier.notifyRegistered();
                        }
                        Logger2.logDebug("CallPushRegistration", "Request: newPushNotificationRegistration " +
                                "Code: " + statusCode + "--->" + response);
                    }
                }.start();
            }
        });
    }

    private static final void pushRegistrationFailed2() {
        Logger2.logDebug("CallPushRegistration", "pushRegistrationFailed");
        EmergencyLocationPrefs.setPushRegistrationId(null);
        CallController.getInstance().onPNRegisterFailed();
    }

    /**
     * Builds the call push ID from the Android ID, package name and current username. For example,
     * Android ID a1, package p and user u give "a1p-Android-u", so the ID changes when the user
     * changes.
     */
    private static final String getPushIdValue() {
        String androidId = Settings.Secure.getString(CallController.getInstance().getContext()
                .getContentResolver(), Settings.Secure.ANDROID_ID);
        String appName = CallController.getInstance().getContext().getPackageName();
        String username = CallController.getInstance().getCurrentUsername();
        return androidId + appName + "-Android-" + username;
    }

    /**
     * Same as getPushIdValue with "-MWI" appended, so it differs from the call push ID built from
     * the same values.
     */
    private static final String getMwiPushIdValue() {
        String androidId = Settings.Secure.getString(CallController.getInstance().getContext()
                .getContentResolver(), Settings.Secure.ANDROID_ID);
        String appName = CallController.getInstance().getContext().getPackageName();
        String username = CallController.getInstance().getCurrentUsername();
        return androidId + appName + "-Android-" + username + "-MWI";
    }
}
