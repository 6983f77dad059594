/*
 * Runs after refreshPushRegistration deletes a stale registration, and registers the new push ID
 * captured in newRegId when the refresh began, so the ID used is the one computed before the
 * delete.
 */
package com.belrito.android.common.push;

import com.belrito.android.log.Logger2;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class RefreshDeleteCallback extends Lambda<Unit> implements Function0<Unit> {
    final String newRegId;

    public final void execute() {
        Logger2.logDebug("CallPushRegistration",
                "Request: deletePushNotificationRegistration from refresh");
        PushRegistration.registerPush(newRegId);
    }

    RefreshDeleteCallback(String newRegId) {
        super(0);
        this.newRegId = newRegId;
    }

    @Override
    public Unit invoke() {
        execute();
        return Unit.INSTANCE;
    }
}
