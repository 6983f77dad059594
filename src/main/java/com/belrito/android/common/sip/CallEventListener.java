/*
 * Callback interface through which call state changes reach the rest of the app. It covers video
 * upgrades and downgrades, handover, remote hold and resume, call lifecycle and quality,
 * conference and transfer results, accepting a waiting call, and swapping calls.
 */
package com.belrito.android.common.sip;

import com.belrito.android.common.calls.Call;

/**
 * Provides a means for classes to listen to call updates
 */
public interface CallEventListener
{
	void onDowngradedToAudio();
	/**
	 * The listener answers the request through VideoUpgradeChoice, by calling accept or decline.
	 */
	void askForVideoUpgrade(Call call, VideoUpgradeChoice videoUpgradeChoice);
	void onStartHandover();
	void onHandoverCompleted();
	void onRemoteHold();
	void onRemoteResume();
	public void onCallInfoGathered(Call call);
	/**
	 * Reports both normal and failed endings, with failed telling them apart.
	 */
	public void onCallTerminated(boolean failed, Call call);
	public void onCallQualityChanged(int bars);
	public void onCallUpdated(Call call);
	public void onEarlyMediaReceived(Call call);
	public void onCallRinging();
	public void onNewIncomingCall(Call call);
	public void onNewOutgoingCall(Call call);
	public void onCallAdded(Call newCall, Call currentCall);
	public void onMobileCallEnded();
	public void onExecuteCurrentCallHold();
	public void onExecuteCurrentCallResume();
	public void onCreateConferenceSuccess();
	public void onCreateConferenceFailed();
	public void onAddConferenceParticipantSuccess();
	public void onAddConferenceParticipantFailed();
	public void onTransferFailed();
	/**
	 * Each success callback passes the call that is now current together with the other call
	 * involved.
	 */
	public void onAcceptWaitingCallSuccess(Call currentCall, Call endedCall);
	public void onAcceptWaitingCallFailed();
	public void onSwapSuccess(Call currentCall,Call onHoldCall);
	public void onSwapFailed();
	public void onVideoInviteAnswered(Call call, boolean video);
	public void onCallEstablished(Call call);

}
