/*
 * Lets refreshAsync run a push refresh on a new thread. The shared INSTANCE calls
 * PushRegistration.refresh when invoked and returns Unit.
 */
package com.belrito.android.common.push;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class RefreshCallback extends Lambda<Unit> implements Function0<Unit> {
    public static final RefreshCallback INSTANCE = new RefreshCallback();

    public final void execute() {
        PushRegistration.refresh();
    }

    RefreshCallback() {
        super(0);
    }

    @Override
    public Unit invoke() {
        execute();
        return Unit.INSTANCE;
    }
}
