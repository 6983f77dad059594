package com.belrito.voipclient;

import java.util.HashMap;

/**
 * A VoIP client that can send and receive calls.
 *
 */
public interface IVoIPClient {

	/** Enable regless invites. */
	public static final int REGLESS_ENABLE = 0;

	/** Disable regless invites. */
	public static final int REGLESS_DISABLE = 1;

	/** Use the value that is set in the config. */
	public static final int REGLESS_USE_CONFIG = 2;

	/** The connection is disconnected. */
	public static final int BS_STATE_DISCONNECTED = 0;

	/** The connection is connecting. */
	public static final int BS_STATE_CONNECTING = 1;

	/** The connection is connected. */
	public static final int BS_STATE_CONNECTED = 2;

	/** The connection is disconnecting. */
	public static final int BS_STATE_DISCONNECTING = 3;

	/** The connection is reconnecting. */
	public static final int BS_STATE_RECONNECTING = 4;

	/** Voice message. */
	public static final int BS_MWI_VOICE_MESSAGE = 0;

	/** Video message. */
	public static final int BS_MWI_VIDEO_MESSAGE = 1;

	/** Fax message. */
	public static final int BS_MWI_FAX_MESSAGE = 2;

	/** Pager message. */
	public static final int BS_MWI_PAGER_MESSAGE = 3;

	/** Multimedia message. */
	public static final int BS_MWI_MULTIMEDIA_MESSAGE = 4;

	/** Text message. */
	public static final int BS_MWI_TEXT_MESSAGE = 5;

	/** Call park retrieve. */
	public static final String FAC_CALL_RETRIEVE = "Call Park Retrieve";

	/** Call pull. */
	public static final String FAC_CALL_PULL = "Call Retrieve";

	/** Call park. */
	public static final String FAC_CALL_PARK = "Call Park";

	/** Push Notification Retrieve. */
	public static final String FAC_PN_RETRIEVE = "Push Notification Retrieval";

	/** Unknown message. */
	public static final int BS_MWI_UNKNOWN = 6;

	/** Gets the current connection state. */
	int getConnectionState();

	/** Signs in the client / Connects the client. */
	boolean signIn();

	/** Signs out the client / Disconnects the client. */
	boolean signOut();

	/** Force network update. */
	void forceUpdateNetworkState();

	/** Checks if there is at least one active call on the client. */
	boolean callsAvailable();

	/** Gets the list of all active calls on the client. */
	IVoIPCall[] getCalls();

	/**
	 * Gets the call whose id matches the given callId, the value IVoIPCall.getCallID reports.
	 * IVoIPCall.INVALID_CALL_ID is -1 and is the id of an invalid call, so it should not be passed
	 * here to look up a live call.
	 */
	IVoIPCall getCall(int callId);

	/** Call park. */
	IVoIPCall callPark();

	/** Call park retrieve. */
	IVoIPCall callRetrieve();

	/** Call pull. */
	IVoIPCall callPull();

	/**
	 * Creates and starts a new call to number with type.
	 *
	 * @param number
	 *            The number to call to.
	 * @param callType
	 *            The type of the call - use one of the BS_CALL_TYPE_* enums.
	 */
	IVoIPCall startCallWithUri(String number, int callType);

	/**
	 * Creates and starts a new conference call to uris.
	 *
	 * @param uris
	 *            The list of numbers to call to.
	 * @param isVideoConference
	 *            If it is a video conference.
	 */
	IVoIPConferenceCall startConferenceCallWithUris(IVoIPCall call, IUri[] uris, boolean isVideoConference);

	/**
	 * Creates and starts a new conference call to calls.
	 *
	 * @param callList
	 *            The list of calls to add to the conference.
	 * @param isVideoConference
	 *            If it is a video conference.
	 */
	IVoIPConferenceCall startConferenceCallWithCalls(IVoIPCall call, IVoIPCall[] callList, boolean isVideoConference);

	/**
	 * Resets the VoIPClient with a new configuration.
	 *
	 * @param config
	 *            The new configuration.
	 * @return True if successful, false if not.
	 */
	boolean updateConfig(IVoIPConfig config);

	/** Releases the IVoIPClient. */
	void release();

	/** Gets the security classification level of the client. */
	String getSecurityClassificationLevel();

	/** Gets the assigned security classification level of the client. */
	String getSecurityClassificationAssignedLevel();

	/** Gets the allowed security classification levels of the client. */
	String[] getSecurityClassificationAllowedLevels();

	/** Gets the lowest allowed security classification level of the client. */
	String getSecurityClassificationLowestLevel();

	/** Returns a value indicating if is security classification enabled. */
	boolean isSecurityClassificationEnabled();

	/** Sets the server certificate. */
	void setServerCertificate(byte[] certificate);

	/** Sets the server certificate password. */
	void setServerCertificatePassword(String password);

	/** Gets if use VoIP push notifications. */
	boolean useVoIPPush();

	/** Gets the call recording mode. */
	int getCallRecordingMode();

	/** Gets if call recording is enabled. */
	boolean isCallRecordingEnabled();

	/**
	 * Change the security classification level of the client.
	 *
	 * @param level
	 *            The new security classification level of the client.
	 */
	void changeSecurityClassificationLevel(String level);

	/** Gets if video is enabled. */
	boolean isVideoEnabled();

	/** Sets if video is enabled. */
	void setVideoEnabled(boolean enabled);

	/** Gets if VoIP is enabled. */
	boolean isVoIPEnabled();

	/** Sets if VoIP is enabled. */
	void setVoIPEnabled(boolean enabled);

	/** Sets the regless invites mode - use one of the REGLESS_* values. */
	void setReglessInvites(int reglessInvites);

	/** Sets if video calls start with muted video. */
	void setStartVideoCallMuted(boolean muteVideo);

	/** Gets whether the client should restrict to calls over wifi only. */
	boolean getCallsOnWiFiOnly();

	/** Sets whether the client should restrict to calls over wifi only. */
	void setCallsOnWiFiOnly(boolean wifiOnly);

	/** Gets if video calls start with muted video. */
	boolean isStartVideoCallMuted();

	/** Sets the LM auth token. */
	void setLMAuthToken(String lmAuthToken);

	/** Handles a push notification payload. */
	boolean handlePushNotification(HashMap<String, String> payLoad);

	/** Create URI instance. */
	IUri createUri(String uriString);

	/** Get the FAC value. */
	String getFACNumber(String FAC);

	/** Refresh the local and remote renderers. */
	void refreshRenderers();

	/** Gets if echo tests are enabled. Use only for debug version. */
	boolean nextCallIsEcho();

	/** Sets if echo tests are enabled. Use only for debug version. */
	void setNextCallIsEcho(boolean isEchoEnabled);
}
