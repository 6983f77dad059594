/*
 * Lets forceRefreshAsync run a forced refresh on a new thread. The shared INSTANCE calls
 * PushRegistration.forceRefresh when invoked and returns Unit.
 */
package com.belrito.android.common.push;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class ForceRefreshCallback extends Lambda<Unit> implements Function0<Unit> {
    public static final ForceRefreshCallback INSTANCE = new ForceRefreshCallback();

    public final void execute() {
        PushRegistration.forceRefresh();
    }

    ForceRefreshCallback() {
        super(0);
    }

    @Override
    public Unit invoke() {
        execute();
        return Unit.INSTANCE;
    }
}
