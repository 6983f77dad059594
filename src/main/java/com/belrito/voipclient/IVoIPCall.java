package com.belrito.voipclient;

import android.view.View;
import android.widget.RelativeLayout;

import java.util.Date;

/** A call that is run by {@link IVoIPClient}. */
public interface IVoIPCall {

	/** Accept as audio only. */
	public static final int BS_CALL_ACCEPT_AUDIO_ONLY = 0;

	/** Accept as requested. */
	public static final int BS_CALL_ACCEPT_AS_REQUESTED = 1;

	/** No recording available. */
	public static final int BS_CALL_RECORDING_STATE_NONE = 0;

	/** Call recording error. */
	public static final int BS_CALL_RECORDING_STATE_ERROR = 1;

	/** Call recording has stopped. */
	public static final int BS_CALL_RECORDING_STATE_STOPPED = 2;

	/** Call recording has started. */
	public static final int BS_CALL_RECORDING_STATE_STARTED = 3;

	/** Call recording has been paused. */
	public static final int BS_CALL_RECORDING_STATE_PAUSED = 4;

	/** Invalid call state. */
	public static final int BS_CALL_STATE_INVALID = -1;

	/** Closed call state. */
	public static final int BS_CALL_STATE_CLOSED = 0;

	/** The local side is requesting a call. */
	public static final int BS_CALL_STATE_REQUESTING = 1;

	/** Waiting for the remote side response. */
	public static final int BS_CALL_STATE_WAITING_FOR_THEM = 2;

	/** Waiting for the local side response. */
	public static final int BS_CALL_STATE_WAITING_FOR_US = 3;

	/** The local side is responding to a call. */
	public static final int BS_CALL_STATE_RESPONDING = 4;

	/** Open call state. */
	public static final int BS_CALL_STATE_OPEN = 5;

	/** The call is on hold. */
	public static final int BS_CALL_STATE_ON_HOLD = 6;

	/** The call is being set on hold. */
	public static final int BS_CALL_STATE_PUTTING_ON_HOLD = 7;

	/** The call is being resumed from hold. */
	public static final int BS_CALL_STATE_RELEASING_HOLD = 8;

	/** Updating the video parameters of a call. */
	public static final int BS_CALL_STATE_UPDATING_VIDEO = 9;

	/** The call is on hold by the peer. */
	public static final int BS_CALL_STATE_ON_HOLD_BY_PEER = 10;

	/** The type of the call is invalid. */
	public static final int BS_CALL_TYPE_INVALID = -1;

	/** The call is audio only. */
	public static final int BS_CALL_TYPE_AUDIO = 0;

	/** The call is video. */
	public static final int BS_CALL_TYPE_VIDEO = 1;

	/** Unknown reason. */
	public static final int BS_REASON_UNKNOWN = 0;

	/** Terminate. */
	public static final int BS_REASON_TERMINATE = 1;

	/** Decline. */
	public static final int BS_REASON_DECLINE = 2;

	/** Outgoing call busy here. */
	public static final int BS_REASON_OUTGOING_CALL_BUSY_HERE = 3;

	/** Complete elsewhere - a.k.a. mobility. */
	public static final int BS_REASON_COMPLETED_ELSEWHERE = 4;

	/** Splash. */
	public static final int BS_REASON_RING_SPLASH = 5;

	/** Hand over. */
	public static final int BS_REASON_HANDOVER = 6;

	/** Use the configured reason. */
	public static final int BS_REASON_USE_CONFIG = 0;

	/** Terminated. */
	public static final int BS_REASON_TERMINATED = 1;

	/** The outgoing call has been rejected. */
	public static final int BS_REASON_OUTGOING_CALL_REJECTED = 2;

	/** Camera rotation 0 degrees. */
	public static final int BS_CAMERA_ROTATION_0 = 0;

	/** Camera rotation 90 degrees. */
	public static final int BS_CAMERA_ROTATION_90 = 1;

	/** Camera rotation 180 degrees. */
	public static final int BS_CAMERA_ROTATION_180 = 2;

	/** Camera rotation 270 degrees. */
	public static final int BS_CAMERA_ROTATION_270 = 3;

	/** Invalid call id. */
	public static final int INVALID_CALL_ID = -1;

	/** Operation succeeded. */
	public static final int BS_STATUS_SUCCESS = 0;

	/** Operation already done. */
	public static final int BS_STATUS_SUCCESS_ALREADY_DONE = 1;

	/** Operation failed. */
	public static final int BS_STATUS_FAILED = 2;

	/** Returns the id of the call. */
	int getCallID();

	/** Gets if the call instance is valid. */
	boolean isValid();

	/** Call state. Use the BS_CALL_STATE_* enums. */
	int getCallState();

	/** Call type. Use the BS_CALL_TYPE_* enums. */
	int getCallType();

	/** The security classification level of the call. */
	String getSecurityLevel();

	/** Gets the time that the call was started. */
	Date getCallStartTime();

	/** Get the call duration. */
	long getCallDuration();

	/** Gets if the call is an outgoing call. */
	boolean isOutgoingCall();

	/** Gets if the local video of the call is muted. */
	boolean isMutedVideo();

	/** Gets if the local audio of the call is muted. */
	boolean isMutedAudio();

	/** Gets if the call is put on hold. */
	boolean isHeld();

	/** Gets if the call has been put on hold by the peer. */
	boolean isHeldByTheRemote();

	/** Gets if the local video stream is on hold. */
	boolean isHeldLocalRenderer();

	/** Gets if the remote video stream is on hold. */
	boolean isHeldRemoteRenderer();

	/** Gets if the call has started video. */
	boolean isStartedVideo();

	/** Gets the redirecting number. */
	String getRedirectingNumber();

	/**
	 * Accept the call.
	 *
	 * @param callType
	 *            The type of the call - use one of the BS_CALL_ACCEPT_* enums.
	 */
	boolean acceptCall(int callType);

	/** Reject the call. */
	boolean rejectCall();

	/**
	 * Reject the call with a reason.
	 *
	 * @param reason
	 *            The reason to reject the call - use one of the BS_REASON_* enums.
	 */
	boolean rejectCallWithReason(int reason);

	/** End the call. */
	boolean endCall();

	/**
	 * Send dtmf to a call.
	 *
	 * @param dtmf
	 *            The symbol to send.
	 */
	boolean sendDtmfSymbol(char dtmf);

	/**
	 * Transfers the current call to URI.
	 *
	 * @param uri
	 *            The uri to transfer the call to.
	 */
	boolean transferCallToUri(IUri uri);

	/**
	 * Transfers the current call to call.
	 *
	 * @param call
	 *            The call to transfer the call to.
	 */
	boolean transferCallToCall(IVoIPCall call);

	/** Upgrades the call to video. */
	boolean upgradeCallToVideo();

	/** Downgrades the call to audio. */
	boolean downgradeCallToAudio();

	/** Change camera for the video call. */
	boolean swapCamera();

	/** Mutes the local audio of the call. */
	boolean muteAudio();

	/** Un-mutes the local audio of the call. */
	boolean unmuteAudio();

	/** Mutes the local video of the call. */
	boolean muteVideo();

	/** Un-mutes the local video of the call. */
	boolean unmuteVideo();

	/** Holds the call. */
	boolean holdCall(HoldResumeFinish finish);

	/** Resumes the call. */
	boolean resumeCall(HoldResumeFinish finish);

	/** Gets if the remote view is zoomable. */
	boolean isRemoteViewZoomEnabled();

	/** Sets if the remote view is zoomable. */
	void setRemoteViewZoomEnabled(boolean zoomable);

	/** Sets the remote video view holder. */
	void setRemoteViewHolder(RelativeLayout holder);

	/** Sets the local video view holder. */
	void setLocalViewHolder(RelativeLayout holder);

	/** Gets the remote video view holder relative layout. */
	RelativeLayout getRemoteViewHolder();

	/** Gets the local video view holder relative layout. */
	RelativeLayout getLocalViewHolder();

	/** Sets the listener that receives the remote video click events. */
	void setRemoteViewClickListener(View.OnClickListener listener);

	/** Gets the listener that receives the remote video click events. */
	View.OnClickListener getRemoteViewClickListener();

	/** Gets the remote width to height ratio. */
	float getRemoteRatio();

	/** Gets the local width to height ratio. */
	float getLocalRatio();

	/**
	 * Rotates the camera.
	 * 
	 * @param orientation
	 *            The rotation - use one of the BS_CAMERA_ROTATION_* enums.
	 */
	boolean rotateCamera(int orientation);

	/** Gets the current call recording state. */
	int getCallRecordingState();

	/** Gets the uri of the call. */
	IUri callUri();

	/** Gets the current call recording mode. */
	int getCallRecordingMode();

	/** Starts call recording. */
	boolean startCallRecording();

	/** Stops the call recording. */
	boolean stopCallRecording();

	/** Holds the local renderer of the call. */
	boolean holdLocalRenderer();

	/** Holds the remote renderer of the call. */
	boolean holdRemoteRenderer();

	/** Resumes the local renderer of the call. */
	boolean unholdLocalRenderer();

	/** Resumes the remote renderer of the call. */
	boolean unholdRemoteRenderer();

	/** Pause the call recording. */
	boolean pauseCallRecording();

	/** Resume the call recording. */
	boolean resumeCallRecording();

	/** Callback to handle the hold and resume finish events. */
	public interface HoldResumeFinish {

		/** Called when the request has been executed. */
		void Complete(int result);
	}
}
