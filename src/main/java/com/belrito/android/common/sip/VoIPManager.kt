/*
 * Runs two SIP clients from the voipclient library side by side: a registered client that signs in
 * and handles push notifications, and a registration-less client that exists only while the call
 * controller's configuration has retry enabled. Both share one background looper thread, and each
 * has its own delegate and storage object. `init` has to run first: it builds the config, replaces
 * the registered client and rebuilds the registration-less one, while `updateConfig` later pushes
 * new settings into the clients that already exist. `connectSip` or `connectSipRegless` decides
 * which client becomes `activeClient`, and most in-call commands go through that field, while
 * answering, rejecting, push handling and URI creation go only to the registered client.
 */
package com.belrito.android.common.sip

import android.view.View
import android.widget.RelativeLayout

import com.belrito.android.common.calls.controller.CallController
import com.belrito.android.common.calls.xsi.XsiCallManager
import com.belrito.android.common.config.DeviceStatus
import com.belrito.android.log.Logger2
import com.belrito.android.util.ExternalStorage
import android.os.HandlerThread
import com.belrito.voipclient.BSVoIPConfig
import com.belrito.voipclient.IUri
import com.belrito.voipclient.IVoIPCall
import com.belrito.voipclient.IVoIPClient
import com.belrito.voipclient.IVoIPConferenceCall
import com.belrito.voipclient.IVoIPDelegate
import com.belrito.voipclient.VoIPFactory

import java.util.HashMap

/**
 * Manages the registered and the registration-less SIP clients
 */
class VoIPManager {
    /**
     * These are per class, so every instance shares them; each kind of client gets a separate
     * storage object.
     */
    companion object {
        private const val TAG = "VoIPManager"
        private val externalStorage = ExternalStorage("reg")
        private val regLessexternalStorage = ExternalStorage("regLess")
    }

    /**
     * Both delegates are built on this thread's looper.
     */
    private val looperThread: HandlerThread = HandlerThread("VoIPManagerLooperThread")
    /**
     * Delegate for the registered client, which gets a SipRegistrationHandler.
     */
    private val voipDelegate: IVoIPDelegate
    /**
     * Delegate for the registration-less client, which gets a CallEventHandler instead.
     */
    private val oneTimeVoipDelegate: IVoIPDelegate
    private var voipClient: IVoIPClient? = null
    private var oneTimeVoipClient: IVoIPClient? = null
    /**
     * Target of in-call commands. connectSip and connectSipRegless set it, and init and unload
     * clear it. updateConfig also clears it when it points at a registration-less client that is
     * about to be released. While it is null, those commands do nothing.
     */
    private var activeClient: IVoIPClient? = null

    /**
     * The thread must be started before its looper is read, because HandlerThread.getLooper
     * returns null on a thread that has not started.
     */
    init {
        looperThread.start()
        voipDelegate = IVoIPDelegate.Factory.createDelegate(looperThread.looper)
        voipDelegate.registerHandler(SipRegistrationHandler())

        oneTimeVoipDelegate = IVoIPDelegate.Factory.createDelegate(looperThread.looper)
        oneTimeVoipDelegate.registerHandler(CallEventHandler())
    }

    /**
     * True while a registered client exists. init sets it and unload clears it.
     */
    val isInitialized: Boolean
        get() = voipClient != null

    /**
     * Only connection state 2 counts as connected. A missing client reads as 0, so the result is
     * false before init.
     */
    fun isSipConnected(): Boolean {
        val conState = voipClient?.connectionState ?: 0
        val connected: Boolean = (conState == 2)
        Logger2.logDebug(TAG, "[reconnectSip] isSipConnected ${connected} conState $conState")
        return connected
    }

    /**
     * Same test on the registration-less client, so it is false while retry is disabled and no
     * such client exists.
     */
    fun isOneTimeVoipReady(): Boolean {
        val conState = oneTimeVoipClient?.connectionState ?: 0
        val connected: Boolean = (conState == 2)
        Logger2.logDebug(TAG, "[reconnectSip] isOneTimeVoipReady ${connected} conState $conState")
        return connected
    }

    /**
     * Feature access codes are looked up by label on the registered client. Each of these getters
     * returns null when there is no client.
     */
    fun getFacPNRetrieve(): String? {
        return voipClient?.getFACNumber("Push Notification Retrieval")
    }

    fun getFacCallPull(): String? {
        return voipClient?.getFACNumber("Call Retrieve")
    }

    fun getFacCallPark(): String? {
        return voipClient?.getFACNumber("Call Park")
    }

    fun getFacCallRetrieve(): String? {
        return voipClient?.getFACNumber("Call Park Retrieve")
    }

    /**
     * Unlike init, this keeps existing clients instead of recreating them. The registered client
     * only takes the new config. Any exception is logged and swallowed, so the caller gets no
     * failure signal.
     */
    fun updateConfig(configXml: String,
                     userAgent: String,
                     deviceLinePort: String,
                     uniqueID: String) {
        try {
            val xsiSettings = XsiCallManager.createXsiSettings()
            val config: BSVoIPConfig = BSVoIPConfig(configXml, userAgent, deviceLinePort,
                    xsiSettings, uniqueID)
            voipClient?.updateConfig(config)
            val ucConfiguration = CallController.getInstance().ucConfiguration
            if (ucConfiguration?.isRetryEnabled() == true) {
                // For example, if retry has just been turned on and there is no registration-less
                // client yet, one is created. Otherwise the existing one is updated and its invite
                // setting is reapplied from the mute flag.
                if (null == oneTimeVoipClient) {
                    initOneTimeVoipClient(config)
                } else {
                    oneTimeVoipClient?.updateConfig(config)
                    val ucConfiguration = CallController.getInstance().ucConfiguration
                    if (ucConfiguration?.isNotMuted() == true) {
                        oneTimeVoipClient?.setReglessInvites(0)
                    } else {
                        oneTimeVoipClient?.setReglessInvites(2)
                    }
                }
            } else {
                // activeClient is cleared before the release so that later in-call commands cannot
                // reach a released client.
                if (activeClient === oneTimeVoipClient) {
                    activeClient = null
                }
                releaseOneTimeVoipClient()
            }
        } catch (e1: Exception) {
            Logger2.logException(TAG, "Can't intit sip with new config", e1)
        }
    }

    /**
     * The client is built with the registration-less delegate and storage. Its invite setting is
     * changed only when the configuration reports not muted.
     */
    private fun initOneTimeVoipClient(config: BSVoIPConfig) {
        oneTimeVoipClient = VoIPFactory.createVoIPClient(config,
                config.isVoIPPushNotificationsEnabled,
                oneTimeVoipDelegate,
                regLessexternalStorage)

        val ucConfiguration = CallController.getInstance().ucConfiguration
        if (ucConfiguration?.isNotMuted() == true) {
            oneTimeVoipClient?.setReglessInvites(0)
        }
    }

    /**
     * Returns false only if building the config or a client throws. The old registered client is
     * released and activeClient cleared before the replacement is made.
     */
    fun init(
        configXml: String,
        userAgent: String,
        deviceLinePort: String,
        uniqueID: String
    ): Boolean {
        var initialized: Boolean = true
        try {
            val xsiSettings = XsiCallManager.createXsiSettings()
            val config: BSVoIPConfig = BSVoIPConfig(configXml, userAgent, deviceLinePort,
                    xsiSettings, uniqueID)
            activeClient = null
            voipClient?.release()
            voipClient = VoIPFactory.createVoIPClient(config,
                    config.isVoIPPushNotificationsEnabled,
                    voipDelegate,
                    externalStorage)
            // The old client is dropped even when retry is still on, so the new one is built from
            // the fresh config.
            releaseOneTimeVoipClient()
            val ucConfiguration = CallController.getInstance().ucConfiguration
            if (ucConfiguration?.isRetryEnabled() == true) {
                initOneTimeVoipClient(config)
            }
            // This runs after both clients exist, because setVOIPOverCellularState only reaches
            // clients that are not null.
            setVOIPOverCellularState(DeviceStatus.isVoipOverCellularEnabled())
        } catch (e1: Exception) {
            Logger2.logException(TAG, "Error", e1)
            initialized = false
        }
        Logger2.logDebug(TAG, "[reconnectSip] initSip ${initialized}")
        return initialized
    }

    /**
     * The registered client becomes active before signing in, so it stays active even when signIn
     * returns false. The result is also false when there is no client.
     */
    fun connectSip(): Boolean {
        activeClient = voipClient
        val conntected: Boolean = voipClient?.signIn() ?: false
        Logger2.logDebug(TAG, "[reconnectSip] connectSip ${conntected}")
        return conntected
    }

    /**
     * Signs in again only when the state is none of 1, 2 or 4. For example, state 0 or 3 triggers
     * signIn and state 2 does nothing. With no client the state reads as 0, but the signIn call is
     * skipped.
     */
    fun reconnectSip() {
        val conState = voipClient?.connectionState ?: 0
        if ((conState != 4) &&
            (conState != 2) &&
            (conState != 1)) {
            voipClient?.signIn()
        }
    }

    /**
     * Releases both clients. Afterwards isInitialized is false and every call-level method does
     * nothing until init runs again.
     */
    fun unload() {
        voipClient?.release()
        voipClient = null
        releaseOneTimeVoipClient()
        activeClient = null
    }

    private fun releaseOneTimeVoipClient() {
        oneTimeVoipClient?.release()
        oneTimeVoipClient = null
    }

    fun disconnectSip(): Boolean {
        val disconnected: Boolean = voipClient?.signOut() ?: false
        return disconnected
    }

    /**
     * Only the registered client handles the push. Returns false when there is no client.
     */
    fun onPushNotification(data: HashMap<String, String>): Boolean {
        var sipStarted: Boolean = false
        val status: Boolean = voipClient?.handlePushNotification(data) ?: false
        sipStarted = status
        return sipStarted
    }

    fun createUri(uri: String): IUri? {
        return voipClient?.createUri(uri)
    }

    fun setLMAuthToken(token: String) {
        voipClient?.setLMAuthToken(token)
    }

    /**
     * Goes to the active client, so it takes effect only after one of the connect methods has run.
     */
    fun setInitialMuteVideo(state: Boolean) {
        activeClient?.setStartVideoCallMuted(state)
    }

    fun muteVideo(callNumber: Int, state: Boolean) {
        if (state) {
            activeClient?.getCall(callNumber)?.muteVideo()
        } else {
            activeClient?.getCall(callNumber)?.unmuteVideo()
        }
    }

    fun swapCamera(callNumber: Int) {
        activeClient?.getCall(callNumber)?.swapCamera()
    }

    fun transferCall(callNumber: Int, sipUri: String) {
        activeClient?.getCall(callNumber)?.transferCallToUri(createUri(sipUri))
    }

    fun transferCall(first: Int, second: Int) {
        activeClient?.getCall(first)?.transferCallToCall(activeClient?.getCall(second))
    }

    fun holdCallWithListener(callNumber: Int, holdListener: IVoIPCall.HoldResumeFinish) {
        activeClient?.getCall(callNumber)?.holdCall(holdListener)
    }

    /**
     * Accept and reject use the registered client even while the registration-less one is active.
     * The 0 here and the 1 in the video variant match the 0/1 audio/video choice in
     * startOutgoingCall.
     */
    fun acceptIncomingAudioCall(callNumber: Int) {
        voipClient?.getCall(callNumber)?.acceptCall(0)
    }

    fun acceptIncomingVideoCall(callNumber: Int) {
        voipClient?.getCall(callNumber)?.acceptCall(1)
    }

    fun rejectCall(callNumber: Int) {
        voipClient?.getCall(callNumber)?.rejectCall()
    }

    fun muteCall(callNumber: Int) {
        activeClient?.getCall(callNumber)?.muteAudio()
    }

    fun unmuteCall(callNumber: Int) {
        activeClient?.getCall(callNumber)?.unmuteAudio()
    }

    fun sendDTMF(callNumber: Int, dtmf: Char) {
        activeClient?.getCall(callNumber)?.sendDtmfSymbol(dtmf)
    }

    fun startOutgoingCall(uri: String, videoCall: Boolean): IVoIPCall? {
        val startedCall: IVoIPCall? = activeClient?.startCallWithUri(uri,
                if (videoCall) { 1 } else { 0 })
        return startedCall
    }

    /**
     * Declining a video invite accepts with the audio value 0 instead of rejecting, so the call
     * itself stays up.
     */
    fun rejectVideoInvite(callNumber: Int) {
        activeClient?.getCall(callNumber)?.acceptCall(0)
    }

    fun acceptVideoInvite(callNumber: Int) {
        activeClient?.getCall(callNumber)?.acceptCall(1)
    }

    fun removeVideo(callNumber: Int) {
        activeClient?.getCall(callNumber)?.downgradeCallToAudio()
    }

    fun addVideo(callNumber: Int) {
        activeClient?.getCall(callNumber)?.upgradeCallToVideo()
    }

    fun resumeCall(callNumber: Int, listener: IVoIPCall.HoldResumeFinish) {
        activeClient?.getCall(callNumber)?.resumeCall(listener)
    }

    /**
     * Each id is resolved on the active client. An id with no matching call leaves a null entry at
     * its index.
     */
    fun addParticipantToConferenceWithID(conferenceID: Int, callIds: IntArray) {
        val conferenceCall: IVoIPConferenceCall
        var calls: Array<IVoIPCall?> = arrayOfNulls<IVoIPCall?>(callIds.size)

        callIds.forEachIndexed { idx, elem ->
            calls[idx] = activeClient?.getCall(elem)
        }
        conferenceCall = activeClient?.getCall(conferenceID) as IVoIPConferenceCall
        conferenceCall.addParticipantToConferenceWithCalls(calls)
    }

    fun hangupCall(callNumber: Int) {
        activeClient?.getCall(callNumber)?.endCall()
    }

    fun addParticipantToConferenceWithURI(conferenceID: Int, uris: Array<IUri>) {
        (activeClient?.getCall(conferenceID) as IVoIPConferenceCall)
                .addParticipantToConferenceWithUris(uris)
    }

    /**
     * Passing nulls detaches both views and the click listener, and the zoom setting is still
     * reapplied.
     */
    fun clearVideoViews(callNumber: Int) {
        setVideoViews(callNumber, null,null, null)
    }

    fun setVideoViews(
            callNumber: Int,
            local: RelativeLayout?,
            remote: RelativeLayout?,
            listener: View.OnClickListener?
    ) {
        // An unknown call number returns here, before any view is set or renderers are refreshed.
        val call = activeClient?.getCall(callNumber) ?: return
        call.setLocalViewHolder(local)
        call.setRemoteViewHolder(remote)
        call.setRemoteViewClickListener(listener)
        call.setRemoteViewZoomEnabled(CallController.getInstance().isVideoRemoteViewZoomEnabled)
        activeClient?.refreshRenderers()
    }

    fun setNextCallIsEcho() {
        activeClient?.setNextCallIsEcho(true)
    }

    /**
     * The mapping is inverted: enabling VoIP over cellular turns off WiFi-only calls on both
     * clients.
     */
    fun setVOIPOverCellularState(state: Boolean) {
        voipClient?.setCallsOnWiFiOnly(!state)
        oneTimeVoipClient?.setCallsOnWiFiOnly(!state)
    }

    /**
     * Returns null when no client is active. If the transferred number matches no call, the null
     * call is passed on as is.
     */
    fun startConferenceCallWithUris(transferedCallNumber: Int, participantList: Array<IUri>,
            videoConference: Boolean): IVoIPConferenceCall? {
        var conferenceCall: IVoIPConferenceCall? = null
        if (null != activeClient) {
            val transferedCall: IVoIPCall? = activeClient?.getCall(transferedCallNumber)
            conferenceCall = activeClient?.startConferenceCallWithUris(transferedCall,
                    participantList, videoConference)
        }
        return conferenceCall
    }

    /**
     * Works like startConferenceCallWithUris, but the participants are existing calls, resolved
     * index by index.
     */
    fun startConferenceCallWithCalls(transferedCallNumber: Int, participantIds: IntArray,
            videoConference: Boolean): IVoIPConferenceCall? {
        var conferenceCall: IVoIPConferenceCall? = null
        if (null != activeClient) {
            val calls = arrayOfNulls<IVoIPCall>(participantIds.size)

            participantIds.forEachIndexed { idx, elem ->
                calls[idx] = activeClient?.getCall(elem)
            }
            val host: IVoIPCall? = activeClient?.getCall(transferedCallNumber)
            conferenceCall = activeClient?.startConferenceCallWithCalls(host,
                    calls, videoConference)
        }
        return conferenceCall
    }

    fun startCallRecording(callId: Int) {
        activeClient?.getCall(callId)?.startCallRecording()
    }

    fun stopCallRecording(callId: Int) {
        activeClient?.getCall(callId)?.stopCallRecording()
    }

    fun pauseCallRecording(callId: Int) {
        activeClient?.getCall(callId)?.pauseCallRecording()
    }

    fun resumeCallRecording(callId: Int) {
        activeClient?.getCall(callId)?.resumeCallRecording()
    }

    fun forceUpdateNetworkState() {
        voipClient?.forceUpdateNetworkState()
    }

    /**
     * The registration-less client becomes active before signing in. Later commands therefore go
     * to it even if sign-in fails, and activeClient becomes null when no such client exists.
     */
    fun connectSipRegless() {
        activeClient = oneTimeVoipClient
        val conntected: Boolean = oneTimeVoipClient?.signIn() ?: false
        Logger2.logDebug(TAG, "[reconnectSip] connectSipRegless ${conntected}")
    }

    /**
     * Leaves activeClient unchanged.
     */
    fun disconnectSipRegless() {
        val disconntected: Boolean = oneTimeVoipClient?.signOut() ?: false
        Logger2.logDebug(TAG, "[reconnectSip] disconnectSipRegless ${disconntected}")
    }
}
