/*
 * Extends CallEventHandler, so one object handles call events as well as sign-in, sign-out,
 * incoming calls, missed calls and connectivity. Sign-in and sign-out go to the connection
 * manager's onConnected and onDisconnected. Connectivity changes reuse those same two methods, and
 * a failed sign-in passes its reason code through unchanged.
 */
package com.belrito.android.common.sip;

import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.log.Logger2;
import com.belrito.voipclient.IUri;
import com.belrito.voipclient.IVoIPCall;
import com.belrito.voipclient.IVoIPClient;
import com.belrito.voipclient.IVoIPDelegate;

public class SipRegistrationHandler extends CallEventHandler
	implements
		IVoIPDelegate.AllSignInOutHandler,
		IVoIPDelegate.CallReceivedHandler,
		IVoIPDelegate.ConnectivityChangedHandler,
		IVoIPDelegate.MissedCallHandler {

	@Override
	public void onSignIn(IVoIPClient ipClient) {
		CallController.getInstance().getSipConnectionManager().onConnected();
	}

	@Override
	public void onSignInFailed(IVoIPClient ipClient, int failReason) {
		CallController.getInstance().getSipConnectionManager().onConnectionFailed(failReason);
	}

	@Override
	public void onSignOut(IVoIPClient ipClient) {
		CallController.getInstance().getSipConnectionManager().onDisconnected();
	}

	@Override
	public void onForcedSignOut(IVoIPClient ipClient, int i) {
		// The reason code only selects the log text; reason 0, reason 1 and any other code all end
		// in the same forced logout.
		final String logMessage;
		switch (i) {
			case 0:{
				logMessage = "Forced sign out";
			}
			break;
			case 1:{
				logMessage = "You have reached the maximum number of registered applications.This application will be unregistered.";
			} break;
			default: {
				logMessage = "Forced sign out - reason uknknown";
			} break;
		}
		Logger2.logDebug(TAG, logMessage);
		CallController.getInstance().onForceLogout();

	}

	@Override
	public void onCallReceived(IVoIPCall ipCall, boolean hasVideo) {
		// The hasVideo flag is passed through so the call manager can set up the incoming call as
		// a video call.
		CallController.getInstance().getSipCallManager().onIncomingCall2(ipCall, hasVideo);
	}

	@Override
	public void onMissedCall(IUri uri) {
		CallController.getInstance().showMissedCallsNotification(uri);
	}

	@Override
	public void onConnectivityChanged(IVoIPClient ipClient, boolean connected) {
		// A connectivity change is treated the same as a sign-in or sign-out.
		if (connected) {
			CallController.getInstance().getSipConnectionManager().onConnected();
		} else {
			CallController.getInstance().getSipConnectionManager().onDisconnected();
		}
	}

}
