/*
 * Runs after an old registration is deleted during the MWI refresh. It registers the MWI push ID
 * only when hasMWI, captured when the refresh started, is true; otherwise the device is left with
 * no push registration.
 */
package com.belrito.android.common.push;

import com.belrito.android.log.Logger2;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class MwiRegisterCallback extends Lambda<Unit> implements Function0<Unit> {
    final boolean hasMWI;

    public final void execute() {
        Logger2.logDebug("CallPushRegistration", "Request: deletePushNotificationRegistration for Call, register " +
                "for MWI if needed");

        if (hasMWI) {
            PushRegistration.registerPush(PushRegistration.getMwiPushId());
        }
    }

    MwiRegisterCallback(boolean hasMWI) {
        super(0);
        this.hasMWI = hasMWI;
    }

    @Override
    public Unit invoke() {
        execute();
        return Unit.INSTANCE;
    }
}
