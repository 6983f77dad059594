package com.belrito.voipclient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.internal.DoNotInstrument;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stands for the native side of one call of the SIP engine (BSVoIPCall's natives): its state, kept in memory,
 * steps as the engine's would (hold 5→7→6, resume 6→8→5, answer 3→5, hang-up 0) and each step is reported
 * through BSVoIPCall's own completion methods and the client's VoIPDelegateImpl.
 */
@DoNotInstrument
@Implements(BSVoIPCall.class)
public class ShadowBSVoIPCall {
    @RealObject BSVoIPCall call;
    ShadowBSVoIPClient owner;
    URI uri;
    boolean outgoing, mutedAudio, mutedVideo, videoAsked;
    public boolean video;
    int state = IVoIPCall.BS_CALL_STATE_INVALID;
    private int recordingState = IVoIPCall.BS_CALL_RECORDING_STATE_NONE;
    private long startSecs;
    /** The DTMF digits sent on the call, and the camera in use (the front one first), as the far end would see. */
    public final StringBuilder dtmf = new StringBuilder();
    public boolean backCamera;
    /** Where the call was transferred to (the other call's address or the URI), as the far end would be told. */
    public String transferredTo;

    void markValid() { ReflectionHelpers.setField(BSVoIPCall.class, call, "m_handle", (long) call.getCallID()); }

    void answered(int newState) {
        state = newState;
        startSecs = System.currentTimeMillis() / 1000;
    }

    void closed(int reason) {
        state = IVoIPCall.BS_CALL_STATE_CLOSED;
        owner.calls.remove(call.getCallID());
        owner.delegate.onCallClosed(call, reason);
    }

    @Implementation protected int getCallState() { return state; }
    @Implementation protected boolean isOutgoingCall() { return outgoing; }
    @Implementation protected int getCallType() { return video ? IVoIPCall.BS_CALL_TYPE_VIDEO : IVoIPCall.BS_CALL_TYPE_AUDIO; }
    @Implementation protected boolean isStartedVideo() { return video; }
    @Implementation protected URI callUri() { return uri; }
    @Implementation protected String getRedirectingNumber() { return null; }
    @Implementation protected String getSecurityLevel() { return null; }
    @Implementation protected long getCallStartTimeAsSecsFromEpoch() { return startSecs; }
    @Implementation protected long getCallDuration() { return startSecs == 0 ? 0 : System.currentTimeMillis() / 1000 - startSecs; }
    @Implementation protected boolean isHeld() { return state == IVoIPCall.BS_CALL_STATE_ON_HOLD; }
    @Implementation protected boolean isHeldByTheRemote() { return state == IVoIPCall.BS_CALL_STATE_ON_HOLD_BY_PEER; }

    /** The far end asks to take this open call up to video; the app's acceptCall answers it. */
    public void askForVideo() {
        videoAsked = true;
        owner.post(() -> owner.delegate.onUpgradeToVideoRequested(call));
    }

    @Implementation
    protected boolean acceptCall(int callType) {
        if (videoAsked) {
            videoAsked = false;
            video = callType == IVoIPCall.BS_CALL_ACCEPT_AS_REQUESTED;
            return true;
        }
        if (state != IVoIPCall.BS_CALL_STATE_WAITING_FOR_US) return false;
        video = video && callType == IVoIPCall.BS_CALL_ACCEPT_AS_REQUESTED;
        answered(IVoIPCall.BS_CALL_STATE_OPEN);
        owner.delegate.onStopRing(owner.client);
        owner.delegate.onIncomingCallAccepted(call);
        return true;
    }

    @Implementation
    protected boolean rejectCallWithReason(int rejectReason) {
        if (state != IVoIPCall.BS_CALL_STATE_WAITING_FOR_US) return false;
        owner.delegate.onStopRing(owner.client);
        closed(IVoIPCall.BS_REASON_TERMINATE);
        return true;
    }

    @Implementation
    protected boolean endCall() {
        if (state == IVoIPCall.BS_CALL_STATE_CLOSED) return false;
        if (state == IVoIPCall.BS_CALL_STATE_WAITING_FOR_US) owner.delegate.onStopRing(owner.client);
        if (state == IVoIPCall.BS_CALL_STATE_WAITING_FOR_THEM) owner.delegate.onStopRingBack(owner.client);
        closed(IVoIPCall.BS_REASON_TERMINATE);
        return true;
    }

    @Implementation
    protected boolean holdCallNative() {
        state = IVoIPCall.BS_CALL_STATE_PUTTING_ON_HOLD;
        owner.post(() -> {
            state = IVoIPCall.BS_CALL_STATE_ON_HOLD;
            call.onCallHoldStatus(true);
            owner.delegate.onCallHoldStatus(call, true);
        });
        return true;
    }

    @Implementation
    protected boolean resumeCallNative() {
        state = IVoIPCall.BS_CALL_STATE_RELEASING_HOLD;
        owner.post(() -> {
            state = IVoIPCall.BS_CALL_STATE_OPEN;
            call.onCallResumeStatus(true);
            owner.delegate.onCallResumeStatus(call, true);
        });
        return true;
    }

    @Implementation protected boolean isMutedAudio() { return mutedAudio; }
    @Implementation protected boolean muteAudio() { mutedAudio = true; return true; }
    @Implementation protected boolean unmuteAudio() { mutedAudio = false; return true; }
    @Implementation protected boolean isMutedVideo() { return mutedVideo; }
    @Implementation protected boolean muteVideo() { mutedVideo = true; return true; }
    @Implementation protected boolean unmuteVideo() { mutedVideo = false; return true; }
    @Implementation
    protected boolean sendDtmfSymbol(char dtmfCharacter) {
        if (state != IVoIPCall.BS_CALL_STATE_OPEN) return false;
        dtmf.append(dtmfCharacter);
        return true;
    }

    @Implementation protected boolean swapCamera() { backCamera = !backCamera; return video; }

    @Implementation
    protected boolean upgradeCallToVideo() {
        video = true;
        owner.delegate.onUpgradedToVideo(call);
        return true;
    }

    @Implementation
    protected boolean downgradeCallToAudio() {
        video = false;
        owner.delegate.onDowngradedToAudio(call);
        return true;
    }

    @Implementation protected boolean transferCallToCall(IVoIPCall transferToCall) { return transferred(transferToCall.callUri().getUriString()); }
    @Implementation protected boolean transferCallToUri(IUri uri) { return transferred(uri.getUriString()); }

    private boolean transferred(String to) {
        transferredTo = to;
        owner.delegate.voipCallHasBeenTransferred(call);
        closed(IVoIPCall.BS_REASON_TERMINATE);
        return true;
    }

    @Implementation protected int getCallRecordingState() { return recordingState; }
    @Implementation protected boolean startCallRecording() { return recording(IVoIPCall.BS_CALL_RECORDING_STATE_STARTED); }
    @Implementation protected boolean resumeCallRecording() { return recording(IVoIPCall.BS_CALL_RECORDING_STATE_STARTED); }
    @Implementation protected boolean pauseCallRecording() { return recording(IVoIPCall.BS_CALL_RECORDING_STATE_PAUSED); }
    @Implementation protected boolean stopCallRecording() { return recording(IVoIPCall.BS_CALL_RECORDING_STATE_STOPPED); }

    private boolean recording(int newState) {
        recordingState = newState;
        owner.delegate.onInCallRecordingStateChanged(call);
        return true;
    }
}
