/*
 * Lets deregisterAsync run push deregistration on a new thread. The shared INSTANCE calls
 * PushRegistration.deregister when invoked and returns Unit.
 */
package com.belrito.android.common.push;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class DeregisterCallback extends Lambda<Unit> implements Function0<Unit> {
    public static final DeregisterCallback INSTANCE = new DeregisterCallback();

    public final void execute() {
        PushRegistration.deregister();
    }

    DeregisterCallback() {
        super(0);
    }

    @Override
    public Unit invoke() {
        execute();
        return Unit.INSTANCE;
    }
}
