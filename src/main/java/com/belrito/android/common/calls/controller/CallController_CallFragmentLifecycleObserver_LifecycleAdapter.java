/*
 * Forwards lifecycle events from a LifecycleOwner to the wrapped CallFragmentLifecycleObserver:
 * ON_RESUME calls resume and ON_PAUSE calls pause, and every other event does nothing. When a
 * MethodCallsLogger is passed, each call runs only if the logger approves it, which keeps one
 * method from running twice for the same event.
 */
package com.belrito.android.common.calls.controller;

import androidx.lifecycle.GeneratedAdapter;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MethodCallsLogger;

public class CallController_CallFragmentLifecycleObserver_LifecycleAdapter implements GeneratedAdapter {
    final CallController.CallFragmentLifecycleObserver mReceiver;

    CallController_CallFragmentLifecycleObserver_LifecycleAdapter(CallController.CallFragmentLifecycleObserver receiver) {
        this.mReceiver = receiver;
    }

    @Override
    public void callMethods(LifecycleOwner owner, Lifecycle.Event event, boolean onAny, MethodCallsLogger logger) {
        boolean hasLogger = logger != null;
        // The on-any pass is skipped, because the receiver handles only the resume and pause
        // events.
        if (onAny) {
            return;
        }
        if (event == Lifecycle.Event.ON_RESUME) {
            if (!hasLogger || logger.approveCall("resume", 1)) {
                mReceiver.resume();
            }
            return;
        }
        if (event == Lifecycle.Event.ON_PAUSE) {
            if (!hasLogger || logger.approveCall("pause", 1)) {
                mReceiver.pause();
            }
            return;
        }
    }
}
