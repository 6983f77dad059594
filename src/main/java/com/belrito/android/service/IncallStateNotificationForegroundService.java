/*
 * Keeps an ongoing-call notification in the foreground while the service runs. On creation it
 * shows a generic ongoing-call notification from Android O onward. Each start command then
 * replaces it with one built for the call whose id arrives in the intent, or falls back to the
 * generic one when no such call is found. Both paths use the same notification id, so each
 * startForeground call swaps that one notification rather than adding another.
 */
package com.belrito.android.service;

import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import com.belrito.android.common.calls.Call;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.notification.CallNotificationBuilder;
import com.belrito.android.log.Logger2;

public class IncallStateNotificationForegroundService extends Service {

    private static final String logTag = Logger2.buildCcTag(IncallStateNotificationForegroundService.class);

    @Override
    public void onCreate() {
        Logger2.logDebug(logTag, "[maintenance]  onCreate");
        super.onCreate();
        startForegroundNotification();
    }

    private void startForegroundNotification() {
        // Only from O on; on older versions creation posts nothing until a start command finds a
        // call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForeground(8202213, CallNotificationBuilder.buildGenericOngoingCallNotification(this));
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger2.logDebug(logTag, "[maintenance]  onStartCommand");
        startForegroundForCall(intent);
        // The inherited return value lets Android restart the service sticky, which can deliver a
        // null intent, and startForegroundForCall handles that case.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        Logger2.logDebug(logTag, "[maintenance]  onDestroy");
        // true removes the notification as well as the foreground state.
        stopForeground(true);
        super.onDestroy();
    }

    private void startForegroundForCall(Intent intent) {
        if (intent == null) {
            startForegroundNotification();
            return;
        }
        // -1 is the lookup key when the extra is missing.
        int call_id = intent.getIntExtra("call_id_extra", -1);
        Call call;
        try {
            call = CallController.getInstance().getCall(call_id);
        } catch (Exception e) {
            call = null;
        }
        if (call == null) {
            startForegroundNotification();
            return;
        }
        startForeground(8202213, CallNotificationBuilder.buildOngoingCallNotification(this, call));
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can only be started, never bound.
        return null;
    }
}
