/*
 * Dispatches lifecycle events to an AppLifecycleObserver: ON_START runs onMoveToForeground and
 * ON_STOP runs onMoveToBackground; the any-event pass and all other events call nothing.
 */
package com.belrito.android.common.calls.controller;

import androidx.lifecycle.GeneratedAdapter;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MethodCallsLogger;

public class CallController_AppLifecycleObserver_LifecycleAdapter implements GeneratedAdapter {
    final CallController.AppLifecycleObserver receiver;

    CallController_AppLifecycleObserver_LifecycleAdapter(CallController.AppLifecycleObserver receiver) {
        this.receiver = receiver;
    }

    @Override
    public void callMethods(LifecycleOwner owner, Lifecycle.Event event, boolean onAny,
                            MethodCallsLogger logger) {
        boolean hasLogger = logger != null;
        if (onAny) {
            return;
        }
        if (event == Lifecycle.Event.ON_START) {
            // Without a logger the method always runs; with one, approveCall can block a repeated
            // call of the same method during one dispatch.
            if (!hasLogger || logger.approveCall("onMoveToForeground", 1)) {
                this.receiver.onMoveToForeground();
            }
            return;
        }
        if (event == Lifecycle.Event.ON_STOP) {
            if (!hasLogger || logger.approveCall("onMoveToBackground", 1)) {
                this.receiver.onMoveToBackground();
            }
            return;
        }
    }
}
