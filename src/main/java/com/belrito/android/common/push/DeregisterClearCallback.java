/*
 * Runs after the server request to delete the call push registration finishes during
 * deregistration, and then clears the XSI manager held by CallController.
 */
package com.belrito.android.common.push;

import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.log.Logger2;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class DeregisterClearCallback extends Lambda<Unit> implements Function0<Unit> {
    public static final DeregisterClearCallback INSTANCE = new DeregisterClearCallback();

    public final void execute() {
        Logger2.logDebug("CallPushRegistration",
                "Request: deletePushNotificationRegistration from deregister");
        // Clearing happens in this callback, after the delete request has been sent through the
        // XSI manager, so the manager is not cleared before it is used.
        CallController.getInstance().clearXsiManager();
    }

    DeregisterClearCallback() {
        super(0);
    }

    @Override
    public Unit invoke() {
        execute();
        return Unit.INSTANCE;
    }
}
