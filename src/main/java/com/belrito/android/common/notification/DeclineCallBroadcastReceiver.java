/*
 * Handles the decline button of the incoming-call notification: a broadcast whose action is
 * "decline" makes the call controller decline the incoming call. The Companion holds no state.
 */
package com.belrito.android.common.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.belrito.android.common.calls.controller.CallController;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class DeclineCallBroadcastReceiver extends BroadcastReceiver {

	public static final Companion companion = new Companion(null);

	@Override
	public void onReceive(Context context, Intent intent) {
		// The comparison is null-safe, so a null intent, or any action other than the one the
		// notification sets, does nothing.
		if (Intrinsics.areEqual(intent != null ? intent.getAction() : null, "decline"))
			CallController.getInstance().declineIncomingCall();
	}

	public static final class Companion {

		private Companion() {
		}

		public Companion(DefaultConstructorMarker marker) {
			this();
		}

	}
}
