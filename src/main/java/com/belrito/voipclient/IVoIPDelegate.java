package com.belrito.voipclient;

import android.os.Looper;

/** A communication class for a {@link IVoIPClient}. Use {@link Factory} for a new instance. */
public interface IVoIPDelegate {

	/** Register for a notification handler. */
	boolean registerHandler(IBaseHandler handler);

	/** Unregister for a notification handler. */
	boolean unregisterHandler(IBaseHandler handler);

	/** The factory for creating a new {@link IVoIPDelegate}. */
	public static final class Factory {

		/**
		 * Creates a new {@link IVoIPDelegate}.
		 *
		 * @param looper
		 *            is the Looper on which all the notifications will be called. If null then the main looper is used.
		 */
		public static final IVoIPDelegate createDelegate(Looper looper) {
			// A null looper falls back to the main looper, so every registered handler is then
			// called on the application's main thread. Handlers that touch views, such as the
			// holders given to IVoIPCall.setLocalViewHolder and setRemoteViewHolder, depend on
			// that. Long work inside a handler would then stall the UI. Pass another looper to
			// receive the notifications on that looper's thread instead.
			return new VoIPDelegateImpl(looper == null ? Looper.getMainLooper() : looper);
		}
	}

	/** The base class for all handler classes. */
	public interface IBaseHandler {
	}

	/** A handler that is notified when the client starts or begins a call either incoming or outgoing. */
	public interface CallStartedHandler extends IBaseHandler {
		/** A call has been started by the client - either as an incoming or an outgoing call. */
		void onCallStarted(IVoIPCall call);

		/** An outgoing call has been accepted. */
		void onOutgoingCallAccepted(IVoIPCall call);

		/** An incoming call has been accepted. */
		void onIncomingCallAccepted(IVoIPCall call);
	}

	/** A handler that is notified when a call is received. */
	public interface CallReceivedHandler extends IBaseHandler {
		/** There is a new incoming call. */
		void onCallReceived(IVoIPCall call, boolean isAutoAnswer);
	}

	/** A handler that is notified of message waiting indications. */
	public interface MessageWaitingIndicationHandler extends IBaseHandler {

		/** The phone had voice messages. */
		public static final int MWI_VOICE_MESSAGE = 0;

		/** The phone had video messages. */
		public static final int MWI_VIDEO_MESSAGE = 1;

		/** The phone had fax messages. */
		public static final int MWI_FAX_MESSAGE = 2;

		/** The phone had pager messages. */
		public static final int MWI_PAGER_MESSAGE = 3;

		/** The phone had multimedia messages. */
		public static final int MWI_MULTIMEDIA_MESSAGE = 4;

		/** The phone had text messages. */
		public static final int MWI_TEXT_MESSAGE = 5;

		/** The phone had unknown messages. */
		public static final int MWI_UNKNOWN = 6;

		/** The phone has received a message waiting indication. */
		void onMessageWaitingIndication(IVoIPClient vioipClient, int messageType, MWIMessagesInfo messageWaitingInfo);
	}

	/** A handler that is notified of call handovers. */
	public interface CallHandoverHandler extends IBaseHandler {
		/** The call handover has been started on the client. */
		void onCallHandoverStarted(IVoIPClient vioipClient);

		/** The call handover has been complete on the client. */
		void onCallHandoverCompleted(IVoIPClient vioipClient, boolean success);
	}

	/** A handler that is notified when a ring has begun. */
	public interface RingHandler extends IBaseHandler {
		/** The client has started playing the ring. */
		void onStartRing(IVoIPClient voipClient);

		/** The client has stopped playing the ring. */
		void onStopRing(IVoIPClient voipClient);
	}

	/** A handler that is notified when a ring back has begun. */
	public interface RingBackHandler extends IBaseHandler {
		/** The client has started playing the ring back. */
		void onStartRingBack(IVoIPClient voipClient);

		/** The client has stopped playing the ring back. */
		void onStopRingBack(IVoIPClient voipClient);
	}

	/** A handler that is notified when the client is forcibly signed out. */
	public interface ForcedSignOutHandler extends IBaseHandler {

		/** Forced logout. */
		public static final int REASON_FORCED_LOGOUT = 0;

		/** Forced push notification deregistration. */
		public static final int RESON_FORCED_PN_DEREGISTRATION = 1;

		/** The client has been forcibly signed out. */
		void onForcedSignOut(IVoIPClient voipClient, int reason);
	}

	/** A handler that is notified when the client has signed out. */
	public interface SignOutHandler extends IBaseHandler {
		/** The client has been signed out successfully. */
		void onSignOut(IVoIPClient vioipClient);
	}

	/** A handler that is notified when the client has signed in. */
	public interface SignInHandler extends IBaseHandler {
		/** The client has been signed in successfully. */
		void onSignIn(IVoIPClient vioipClient);
	}

	/** A handler that is notified when the client receives a network state update. */
	public interface NetworkChangeHandler extends IBaseHandler {

		/** Wifi network is connected. */
		public static final int NETWORK_WIFI = 0;

		/** Mobile network is connected. */
		public static final int NETWORK_MOBILE = 1;

		/** Any other connection is connected. */
		public static final int NETWORK_OTHER = 2;

		/** The network state has changed. */
		void onNetworkAvailabilityChanged(int[] type, String[] name);
	}

	/** A handler that is notified when the client sign in has failed. */
	public interface SignInFailedHandler extends IBaseHandler {

		/** Unknown fail reason. */
		public static final int UNKNOWN = 0;

		/** Out of memory fail reason. */
		public static final int OUT_OF_MEMORY = 1;

		/** There is no sip host fail reason. */
		public static final int NO_SIP_HOST = 2;

		/** There are no credentials fail reason. */
		public static final int NULL_CREDENTIALS = 3;

		/** The sign in failed because the user is not found. */
		public static final int USER_NOT_FOUND = 4;

		/** The sign in has been aborted. */
		public static final int SIGN_IN_ABORTED = 5;

		/** The client has failed signing in because of a reason. */
		void onSignInFailed(IVoIPClient voipClient, int reasonID);
	}

	/** A handler that is notified when the connectivity changes. */
	public interface ConnectivityChangedHandler extends IBaseHandler {
		/** The connectivity has changed. */
		void onConnectivityChanged(IVoIPClient voipClient, boolean connected);
	}

	/** A handler that is notified when a call has been closed. */
	public interface CallClosedHandler extends IBaseHandler {

		/** The call closing reason is unknown. */
		public static final int REASON_UNKNOWN = 0;

		/** The call closing reason terminated. */
		public static final int REASON_TERMINATED = 1;

		/** The call closing reason outgoing rejected. */
		public static final int REASON_OUTGOING_CALL_REJECTED = 2;

		/** The call closing reason outgoing call busy here. */
		public static final int REASON_OUTGOING_CALL_BUSY_HERE = 3;

		/** The call closing reason completed elsewhere. */
		public static final int REASON_COMPLETED_ELSEWHERE = 4;

		/** The call closing reason ring splash. */
		public static final int REASON_RING_SPLASH = 5;

		/** The call closing reason hand over. */
		public static final int REASON_HANDOVER = 6;

		/** A call has been closed on the client. */
		void onCallClosed(IVoIPCall call, int reason);
	}

	/** A handler that is notified when the client receives early media. */
	public interface EarlyMediaHandler extends IBaseHandler {
		/** Early media has been received on the client. */
		void onEarlyMediaReceived(IVoIPCall call);
	}

	/** A handler that is notified when the client updates the call information. */
	public interface CallInfoUpdatedHandler extends IBaseHandler {
		/** Call info update has been received on the client. */
		void onCallInfoUpdated(IVoIPCall call, String newDisplayName, String newName, String newReason);
	}

	/** A handler that is notified when the client has received a missed call indication. */
	public interface MissedCallHandler extends IBaseHandler {
		/** Missed call indication has been received on the client. */
		void onMissedCall(IUri uri);
	}

	/** A handler that is notified when one of the video ratios are changed on a call. */
	public interface VideoRatioChangedHandler extends IBaseHandler {
		/** The client has decoded a local or remote ratio on the call. */
		void onVideoRatioChanged(IVoIPCall call, boolean local, float ratio);
	}

	/** A handler that is notified when a call requests upgrade to video from an audio call. */
	public interface UpgradeToVideoRequestedHandler extends IBaseHandler {
		/** The call is being upgraded to video. */
		void onUpgradeToVideoRequested(IVoIPCall call);
	}

	/** A handler that is notified when a call is being upgraded to video from an audio call. */
	public interface UpgradedToVideoHandler extends IBaseHandler {
		/** The call was upgraded to video. */
		void onUpgradedToVideo(IVoIPCall call);
	}

	/** A handler that is notified when a call is being downgraded to audio from a video call. */
	public interface DowngradedToAudioHandler extends IBaseHandler {
		/** The call was downgraded to audio. */
		void onDowngradedToAudio(IVoIPCall call);
	}

	/** A handler that is notified when a call is being placed on hold / un hold. */
	public interface CallHoldStatusHandler extends IBaseHandler {
		/** The call requested a call on or off hold operation. */
		void onCallHoldStatus(IVoIPCall call, boolean onHold);
	}

	/** A handler that is notified when a call is being placed on resume / un placed on resume. */
	public interface CallResumeStatusHandler extends IBaseHandler {
		/** The call requested a call on or off resume operation. */
		void onCallResumeStatus(IVoIPCall call, boolean onResumed);
	}

	/** A handler that is notified when a call is being place on hold by the remote peer. */
	public interface CallHasBeenHeldByTheOtherSideHandler extends IBaseHandler {
		/** The call has been placed on hold by the remote peer. */
		void onCallHasBeenHeldByTheOtherSide(IVoIPCall call);
	}

	/** A handler that is notified when a call was resumed by the remote peer. */
	public interface CallHasBeenResumedByTheOtherSideHandler extends IBaseHandler {
		/** The call has been resumed by the remote peer. */
		void onCallHasBeenResumedByTheOtherSide(IVoIPCall call);
	}

	/** A handler that is notified when the call security classification level has been changed. */
	public interface InCallSecurityClassificationChangedHandler extends IBaseHandler {
		/** The security classification level has been changed on the in call the client. */
		void onInCallSecurityClassificationChanged(IVoIPCall call);
	}

	/** A handler that is notified when a security classification level indication has failed. */
	public interface SecurityClassificationIndicationFailedHandler extends IBaseHandler {
		/** The security classification level indication was not sent. */
		void onSecurityClassificationIndicationFailed();
	}

	/** A handler that is notified when the client's security classification has been updated. */
	public interface SecurityClassificationUpdatedHandler extends IBaseHandler {
		/** The security classification level has been changed on the client. */
		void onSecurityClassificationUpdated();
	}

	/** A handler that is notified when the client's security classification has been disabled. */
	public interface SecurityClassificationDisabledHandler extends IBaseHandler {
		/** The security classification level has been disabled on the client. */
		void onSecurityClassificationDisabled();
	}

	/** A handler that is notified when the client's call recording mode has been changed. */
	public interface CallRecordingModeChangedHandler extends IBaseHandler {

		/** Never mode. */
		public static final int BS_CALL_RECORDING_MODE_NEVER = 0;

		/** Always mode. */
		public static final int BS_CALL_RECORDING_MODE_ALWAYS = 1;

		/** Always mode with controls. */
		public static final int BS_CALL_RECORDING_MODE_ALWAYS_CONTROLS = 2;

		/** On demand mode. */
		public static final int BS_CALL_RECORDING_MODE_ON_DEMAND = 3;

		/** On demand mode started by the user. */
		public static final int BS_CALL_RECORDING_MODE_ON_DEMAND_USER_START = 4;

		/** The call recording mode of the in call has been changed. */
		void onCallRecordingModeChanged(int recordingMode);
	}

	/** A handler that is notified when the client changes the call recording state. */
	public interface InCallRecordingStateChangedHandler extends IBaseHandler {
		/** The call recording state on the in call has been changed. */
		void onInCallRecordingStateChanged(IVoIPCall call);
	}

	/** A handler for all sign in and sign out notifications. */
	public interface AllSignInOutHandler extends SignInHandler, SignOutHandler, ForcedSignOutHandler, SignInFailedHandler {
	}

	/** A handler that is notified when the client receives a splash notification. */
	public interface RingSplashHandler extends IBaseHandler {
		/** Notify the client for a splash call, passing the info. */
		void onRingSplashReceived(IVoIPClient voipClient, RingSplashInfo ringSplashInfo);
	}

	/** A handler that is notified when the push registration needs to be updated. */
	public interface UpdatePushRegistrationHandler extends IBaseHandler {
		/** Updates the push registration on the server. */
		void onUpdatePushRegistration(IVoIPClient voipClient);
	}

	/** A handler that is notified of conference call events. */
	public interface ConferenceHandler extends IBaseHandler {
		/** Called when the conference hosted on this participant is created. */
		void onConferenceCallHasBeenCreated(IVoIPConferenceCall call);

		/** Called when the conference hosted on this participant has failed. */
		void onConferenceCallHasFailed(IVoIPConferenceCall call);

		/** Called when another participant has joined the hosted conference. */
		void onConferenceCallParticipantHasBeenAdded(IVoIPConferenceCall call, IUri participant);

		/** Called when another participant has failed to join the hosted conference. */
		void onConferenceCallParticipantHasFailedToBeAdded(IVoIPConferenceCall call, IUri participant);
	}

	/** A handler that is notified when the client transfers a call. */
	public interface TransferHandler extends IBaseHandler {
		/** Called when the call has been transferred. */
		void onVoipCallHasBeenTransferred(IVoIPCall call);

		/** Called when the call has not been transferred. */
		void onVoipCallHasNotBeenTransferred(IVoIPCall call);
	}

	/** A handler that notifies the client which incoming stream is being received. */
	public interface IncomingVideoStreamHandler extends IBaseHandler {
		/** Called when an incoming video streaming is started. */
		void onIncomingVideoStreamStarted(IVoIPCall call);

		/** Called when an incoming video streaming is stopped. */
		void onIncomingVideoStreamStopped(IVoIPCall call);
	}

	/** A handler that notifies the client that the signal connection has changed. */
	public interface DebugHandler extends IBaseHandler {

		/** Signal connection is bad. */
		public static final int SIGNAL_BAD = 0;

		/** Signal connection is good. */
		public static final int SIGNAL_GOOD = 2;

		/** Signal connection is o.k. */
		public static final int SIGNAL_MIDLE = 1;

		/** Called when the video call signal connection changes. */
		void onSignalLevelChanged(IVoIPCall call, int level);

		/** Called when the video call debug text changes. */
		void onVideoCallDebugTextChanged(String text);
	}
}
