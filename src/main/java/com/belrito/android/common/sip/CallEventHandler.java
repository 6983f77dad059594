/*
 * Receives callbacks from the VoIP client and passes each one on to the CallController singleton.
 * Most events go to its SIP call manager, while a few go to the controller itself, the connection
 * manager or CallRecordingManager. The handler keeps no state of its own, and every method looks
 * up CallController.getInstance() when it runs. Integer codes for close reasons and recording
 * states are turned into separate manager calls, and codes without a case are dropped. Debug text
 * and call-started events are ignored.
 */
package com.belrito.android.common.sip;

import android.text.TextUtils;

import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.chat2.CallRecordingManager;
import com.belrito.android.log.Logger2;
import com.belrito.voipclient.IUri;
import com.belrito.voipclient.IVoIPCall;
import com.belrito.voipclient.IVoIPClient;
import com.belrito.voipclient.IVoIPConferenceCall;
import com.belrito.voipclient.IVoIPDelegate;
import com.belrito.voipclient.MWIMessagesInfo;

public class CallEventHandler implements
	IVoIPDelegate.CallClosedHandler,
	IVoIPDelegate.CallHandoverHandler,
	IVoIPDelegate.CallHasBeenHeldByTheOtherSideHandler,
	IVoIPDelegate.CallHasBeenResumedByTheOtherSideHandler,
	IVoIPDelegate.CallInfoUpdatedHandler,
	IVoIPDelegate.CallRecordingModeChangedHandler,
	IVoIPDelegate.CallStartedHandler,
	IVoIPDelegate.ConferenceHandler,
	IVoIPDelegate.DebugHandler,
	IVoIPDelegate.DowngradedToAudioHandler,
	IVoIPDelegate.EarlyMediaHandler,
	IVoIPDelegate.InCallRecordingStateChangedHandler,
	IVoIPDelegate.IncomingVideoStreamHandler,
	IVoIPDelegate.MessageWaitingIndicationHandler,
	IVoIPDelegate.NetworkChangeHandler,
	IVoIPDelegate.RingBackHandler,
	IVoIPDelegate.RingHandler,
	IVoIPDelegate.TransferHandler,
	IVoIPDelegate.UpgradeToVideoRequestedHandler,
	IVoIPDelegate.UpgradedToVideoHandler,
	IVoIPDelegate.VideoRatioChangedHandler
{
	/**
	 * Protected so that SipRegistrationHandler logs under the same tag.
	 */
	protected static final String TAG = "VoipHandler";

	@Override
	public void onUpgradeToVideoRequested(IVoIPCall call) {
		// Only the call ID is passed on, not the IVoIPCall object.
		CallController.getInstance().getSipCallManager().onVideoInviteReceived(call.getCallID());
	}

	@Override
	public void onUpgradedToVideo(IVoIPCall call) {
		CallController.getInstance().getSipCallManager().onVideoInviteReceived(call.getCallID());
	}

	@Override
	public void onDowngradedToAudio(IVoIPCall call) {
		CallController.getInstance().getSipCallManager().onVideoDowngrade(call.getCallID());
	}

	@Override
	public void onVideoRatioChanged(IVoIPCall call, boolean isLocal, float ratio) {
		// The isLocal flag decides which side's aspect ratio is stored, so the ratio itself is
		// passed on unchanged.
		if (isLocal) {
			CallController.getInstance().getSipCallManager().setLocalVideoAspectRatio(ratio);

		} else {
			CallController.getInstance().getSipCallManager().setRemoteVideoAspectRatio(ratio);
		}
	}

	@Override
	public void onIncomingVideoStreamStarted(IVoIPCall call) {
		// Unlike most handlers here, this passes the whole IVoIPCall object rather than only its
		// ID.
		CallController.getInstance().getSipCallManager().onRemoteVideoStarted(call);
	}

	@Override
	public void onIncomingVideoStreamStopped(IVoIPCall call) {
		CallController.getInstance().getSipCallManager().onRemoteVideoStopped(call);
	}

	@Override
	public void onVideoCallDebugTextChanged(String debugText) {
	}

	@Override
	public void onCallHandoverStarted(IVoIPClient ipClient) {
		// Handover events go to the controller itself, not to the call manager, and the client
		// argument is not used.
		CallController.getInstance().onCallHandoverStarted();
	}

	@Override
	public void onCallHandoverCompleted(IVoIPClient ipClient, boolean success) {
		CallController.getInstance().onCallHandoverCompleted(success);
	}

	@Override
	public void onCallHasBeenHeldByTheOtherSide(IVoIPCall call) {
		CallController.getInstance().getSipCallManager().onRemoteHold(call.getCallID());
	}

	@Override
	public void onCallHasBeenResumedByTheOtherSide(IVoIPCall call) {
		CallController.getInstance().getSipCallManager().onRemoteResume(call.getCallID());
	}

	@Override
	public void onIncomingCallAccepted(IVoIPCall call) {
		CallController.getInstance().getSipCallManager().onCallStarted(call);
	}

	@Override
	public void onOutgoingCallAccepted(IVoIPCall call) {
		CallController.getInstance().getSipCallManager().onOutgoingCallAccepted(call);
	}

	@Override
	public void onMessageWaitingIndication(IVoIPClient ipClient, int i, MWIMessagesInfo mWIMessagesInfo) {
		// Message type 0 carries the voice mail count
		if (0 == i ) {
			// Only the newMessages field of the info object is passed on, and messages of any
			// other type cause no notification.
			CallController.getInstance().notifyVoiceMailMessageCountChanged(mWIMessagesInfo.newMessages);
		}
	}

	@Override
	public void onCallClosed(IVoIPCall call, int i) {
		// Forward the close reason to the matching call manager notification
		switch (i) {
			// Codes 0 and 1 both end in a plain termination, 2 reports a rejection, 3 busy, 4
			// completed elsewhere and 5 the ring splash; any other code matches no case, so the
			// call manager is not told that the call closed.
			case 0:
			case 1:
				CallController.getInstance().getSipCallManager().onCallTerminated(call.getCallID());
				break;
			case 2:
				CallController.getInstance().getSipCallManager().onOutgoingCallRejected(call.getCallID());
				break;
			case 3:
				CallController.getInstance().getSipCallManager().onOutgoingCallBusy(call.getCallID());
				break;
			case 4:
				CallController.getInstance().getSipCallManager().onCallCompletedElsewhere(call.getCallID());
				break;
			case 5:
				CallController.getInstance().getSipCallManager().onCallRingSplash(call.getCallID());
				break;
		}
	}

	@Override
	public void onConferenceCallHasBeenCreated(IVoIPConferenceCall call) {
		CallController.getInstance().getSipCallManager().onConferenceCreated(call.getCallID());
	}

	@Override
	public void onConferenceCallHasFailed(IVoIPConferenceCall call) {
		// The failure report carries no call ID, so the manager cannot tell which conference
		// failed.
		CallController.getInstance().getSipCallManager().onConferenceCreateFailed();
	}

	@Override
	public void onConferenceCallParticipantHasBeenAdded(IVoIPConferenceCall call, IUri uri) {
		CallController.getInstance().getSipCallManager().onAddConferenceParticipantSuccess();
	}

	@Override
	public void onConferenceCallParticipantHasFailedToBeAdded(IVoIPConferenceCall call, IUri uri) {
		// Only the user name of the participant's URI reaches the manager.
		CallController.getInstance().getSipCallManager().onAddConferenceParticipantFailed(uri.getUserName());
	}

	@Override
	public void onVoipCallHasBeenTransferred(IVoIPCall call) {
		CallController.getInstance().getSipCallManager().onTransferSuccess();
	}

	@Override
	public void onVoipCallHasNotBeenTransferred(IVoIPCall call) {
		CallController.getInstance().getSipCallManager().onTransferFailed();
	}

	@Override
	public void onEarlyMediaReceived(IVoIPCall call) {
		CallController.getInstance().getSipCallManager().handleEarlyMedia(call.getCallID());
	}

	@Override
	public void onCallInfoUpdated(
			IVoIPCall call,
			String newName,
			String newDisplayName,
			String domain) {

		// The call ID and all three strings are logged before any check, so empty or null values
		// show up in the log as they arrived.
		Logger2.logDebug(TAG, String.format("[voipmanager] Call info updated for call with ID=%d, " +
				"newName=%s, newDisplayName=%s, domain=%s", call.getCallID(), newName, newDisplayName, domain));

		// Builds user@domain when both parts are present, for example newName "1001" with domain
		// "pbx" gives "1001@pbx", and an empty domain gives plain "1001"; an empty newName leaves
		// remoteURI null even when a domain is given.
		String remoteURI = null;
		if (!TextUtils.isEmpty(newName)) {
			remoteURI = !TextUtils.isEmpty(domain)?(newName + "@" + domain):newName;
		}

		// The display name is passed through as received, whether or not a URI could be built.
		CallController.getInstance().getSipCallManager().updateCallerId(call.getCallID(), remoteURI, newDisplayName);
	}

	/**
	 * Accepted calls are reported through onIncomingCallAccepted and onOutgoingCallAccepted, so
	 * this callback does nothing.
	 */
	@Override
	public void onCallStarted(IVoIPCall call) {
	}

	@Override
	public void onSignalLevelChanged(IVoIPCall call, int level) {
		Logger2.logDebug(TAG, "Signal level changed. level=" + level);

		// The level is passed on as received, after being logged.
		CallController.getInstance().getSipCallManager().onCallQualityChanged(call, level);
	}

	@Override
	public void onStartRingBack(IVoIPClient ipClient) {
		CallController.getInstance().startRingBack();
	}

	@Override
	public void onStopRingBack(IVoIPClient ipClient) {
		CallController.getInstance().stopRingBack();
	}

	@Override
	public void onStartRing(IVoIPClient ipClient) {
		CallController.getInstance().startRingtoneAndVibration();
	}

	@Override
	public void onStopRing(IVoIPClient ipClient) {
		CallController.getInstance().stopRingtone();
	}

	@Override
	public void onInCallRecordingStateChanged(IVoIPCall call) {
		// Recording changes on any call other than the current one are ignored.
		if (CallController.getInstance().isCurrentCall(call.getCallID())) {
			int currentState = call.getCallRecordingState();
			CallRecordingManager callRecordingManager = CallRecordingManager.getInstance();
			// States 0 to 2 all count as stopped, 3 as started and 4 as paused; other values
			// change nothing.
			switch (currentState) {
				case 0:
				case 1:
				case 2:
					callRecordingManager.onRecordingStopped();
					break;
				case 3:
					callRecordingManager.onRecordingStarted();
					break;
				case 4:
					callRecordingManager.onRecordingPaused();
					break;
			}
		}
	}

	@Override
	public void onCallRecordingModeChanged(int newMode) {
		// The mode number is passed on unchanged as an index.
		CallRecordingManager.getInstance().setRecordingModeByIndex(newMode);
	}

	@Override
	public void onNetworkAvailabilityChanged(int[] ints, String[] strings) {
		// Neither array is read, so every availability change leads to the same handling.
		CallController.getInstance().getSipConnectionManager().handleNetworkStateChange();
	}
}
