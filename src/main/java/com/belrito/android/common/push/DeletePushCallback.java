/*
 * Runs once the old call push registration has been deleted during a forced refresh, and registers
 * again under the current push ID. The shared INSTANCE is what forceRefreshRegistration passes as
 * the delete callback.
 */
package com.belrito.android.common.push;

import com.belrito.android.log.Logger2;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class DeletePushCallback extends Lambda<Unit> implements Function0<Unit> {
    public static final DeletePushCallback INSTANCE = new DeletePushCallback();

    public final void execute() {
        Logger2.logDebug("CallPushRegistration",
                "Request: deletePushNotificationRegistration from forceRefresh");
        PushRegistration.registerPush(PushRegistration.getPushId());
    }

    DeletePushCallback() {
        super(0);
    }

    @Override
    public Unit invoke() {
        execute();
        return Unit.INSTANCE;
    }
}
