package com.belrito.voipclient;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.internal.DoNotInstrument;
import org.robolectric.shadow.api.Shadow;

/**
 * Stands for the native SIP engine behind BSVoIPClient (libBSVoIPClient and the TP2 stack, not to be had):
 * an in-memory state machine. Sign-in registers at once; calls get ids and step through their states, and
 * every change is reported through the same VoIPDelegateImpl callbacks the engine calls. No SIP is sent.
 */
@DoNotInstrument
@Implements(BSVoIPClient.class)
public class ShadowBSVoIPClient {
    @RealObject BSVoIPClient client;
    VoIPDelegateImpl delegate;
    private BSVoIPConfig config;
    private int connectionState; // 0 disconnected, 1 connecting, 2 connected, 3 disconnecting
    final Map<Integer, BSVoIPCall> calls = new LinkedHashMap<>();
    private static int nextCallId = 1;
    /** The client signed in to the SIP server last: the one calls to the user come in on. */
    private static ShadowBSVoIPClient registered;
    private boolean voipEnabled = true, callsOnWiFiOnly, startVideoCallMuted, nextCallIsEcho;

    @Implementation protected static boolean initNativeEnvironment(PowerManager.WakeLock wakeLock) { return true; }
    @Implementation protected static void runEventLoop() { }
    @Implementation protected static boolean enableFIPS(boolean enable) { return true; }
    @Implementation protected static String getVersion() { return "stand-in"; }

    @Implementation
    protected boolean nativeInit(Context context, BSVoIPConfig config, boolean videoEnabled, VoIPDelegateImpl delegate) {
        this.config = config;
        this.delegate = delegate;
        return true;
    }

    @Implementation protected boolean nativeUpdateConfig(BSVoIPConfig config) { this.config = config; return true; }

    @Implementation protected void nativeRelease() { calls.clear(); delegate = null; }

    @Implementation
    protected boolean nativeSignIn() {
        connectionState = 1;
        registered = this;
        post(() -> {
            connectionState = 2;
            client.onSignedIn();
            if (delegate != null) {
                delegate.onSignIn(client);
                delegate.onCallsAvailabilityChanged(client);
            }
        });
        return true;
    }

    @Implementation
    protected boolean nativeSignOut() {
        connectionState = 3;
        post(() -> {
            connectionState = 0;
            client.onSignedOut();
            if (delegate != null) {
                delegate.onSignOut(client);
            }
            if (delegate != null) { // the app may release the engine on its sign-out: no calls back after that
                delegate.onCallsAvailabilityChanged(client);
            }
        });
        return true;
    }

    @Implementation protected int getConnectionState() { return connectionState; }
    @Implementation protected boolean callsAvailable() { return connectionState == 2 && voipEnabled; }
    @Implementation protected IVoIPCall getCall(int callId) { return calls.get(callId); }
    @Implementation protected IVoIPCall[] getCalls() { return calls.values().toArray(new IVoIPCall[0]); }

    /** An outgoing call: requesting (1), then ringing at the far end (2), answered (5) on the next turn of the looper. */
    @Implementation
    protected IVoIPCall startCallWithUri(String uri, int callType) {
        BSVoIPCall call = newCall(new BSVoIPCall(nextCallId++), uri, true, callType == IVoIPCall.BS_CALL_TYPE_VIDEO);
        ShadowBSVoIPCall state = Shadow.extract(call);
        state.state = IVoIPCall.BS_CALL_STATE_WAITING_FOR_THEM;
        delegate.onStartRingBack(client);
        post(() -> {
            if (state.state != IVoIPCall.BS_CALL_STATE_WAITING_FOR_THEM) return;
            state.answered(IVoIPCall.BS_CALL_STATE_OPEN);
            delegate.onStopRingBack(client);
            delegate.onOutgoingCallAccepted(call);
        });
        return call;
    }

    /** A call coming in from {@code uri} on the signed-in client: state 3 until the app accepts or rejects it. */
    public static IVoIPCall receiveCall(String uri, boolean video) {
        return registered.receive(uri, video);
    }

    /** The index-th call (in the order started) of the signed-in client, as the engine holds it. */
    public static ShadowBSVoIPCall call(int index) {
        return Shadow.extract(registered.calls.values().toArray()[index]);
    }

    /** The network's signal level on the signed-in client's first call changes (0 low, 1 medium, 2 high). */
    public static void signalLevel(int level) {
        registered.post(() -> registered.delegate.onSignalLevelChanged(registered.calls.values().iterator().next(), level));
    }

    private IVoIPCall receive(String uri, boolean video) {
        BSVoIPCall call = newCall(new BSVoIPCall(nextCallId++), uri, false, video);
        ((ShadowBSVoIPCall) Shadow.extract(call)).state = IVoIPCall.BS_CALL_STATE_WAITING_FOR_US;
        delegate.onCallReceived(call, video);
        delegate.onStartRing(client);
        return call;
    }

    @Implementation
    protected IVoIPConferenceCall startConferenceCallWithCalls(IVoIPCall host, IVoIPCall[] others, boolean video) {
        List<IUri> parties = new ArrayList<>();
        for (IVoIPCall c : others) parties.add(c.callUri());
        IVoIPConferenceCall conf = conference(host, parties, video);
        // the merged calls go over into the conference: each of them ends
        for (IVoIPCall c : others) ((ShadowBSVoIPCall) Shadow.extract(c)).closed(IVoIPCall.BS_REASON_TERMINATE);
        if (host != null) ((ShadowBSVoIPCall) Shadow.extract(host)).closed(IVoIPCall.BS_REASON_TERMINATE);
        return conf;
    }

    @Implementation
    protected IVoIPConferenceCall startConferenceCallWithUris(IVoIPCall host, IUri[] uris, boolean video) {
        List<IUri> parties = new ArrayList<>();
        for (IUri u : uris) parties.add(u);
        return conference(host, parties, video);
    }

    private IVoIPConferenceCall conference(IVoIPCall host, List<IUri> parties, boolean video) {
        BSVoIPConferenceCall conf = new BSVoIPConferenceCall(nextCallId++);
        newCall(conf, null, true, video);
        ShadowBSVoIPConferenceCall state = Shadow.extract(conf);
        if (host != null) state.participants.add(host.callUri());
        state.participants.addAll(parties);
        state.answered(IVoIPCall.BS_CALL_STATE_OPEN);
        delegate.onConferenceCallHasBeenCreated(conf);
        return conf;
    }

    private BSVoIPCall newCall(BSVoIPCall call, String uri, boolean outgoing, boolean video) {
        ShadowBSVoIPCall state = Shadow.extract(call);
        state.owner = this;
        state.uri = uri == null ? null : new URI(uri);
        state.outgoing = outgoing;
        state.video = video;
        state.state = IVoIPCall.BS_CALL_STATE_REQUESTING;
        state.markValid();
        calls.put(call.getCallID(), call);
        return call;
    }

    void post(Runnable r) {
        Handler h = BSVoIPClient.getHandler();
        (h != null ? h : new Handler(Looper.getMainLooper())).post(r);
    }

    /** A call push (key, value, ...): the pushed call (its sender and calling number) comes in once the engine is signed in, as its INVITE does. */
    @Implementation
    protected boolean handlePushNotification(String[] dataAsMap) {
        Map<String, String> push = new LinkedHashMap<>();
        for (int i = 0; i + 1 < dataAsMap.length; i += 2) push.put(dataAsMap[i], dataAsMap[i + 1]);
        if ("NewCall".equals(push.get("type"))) {
            post(() -> receive("\"" + push.getOrDefault("sender", "") + "\" <sip:" + push.get("callingNumber") + ">", false));
        }
        return true;
    }
    @Implementation protected String getFACNumber(String fac) { return null; }
    @Implementation protected void setVoIPEnabled(boolean enable) { voipEnabled = enable; }
    @Implementation protected boolean isVoIPEnabled() { return voipEnabled; }
    @Implementation protected boolean getCallsOnWiFiOnly() { return callsOnWiFiOnly; }
    @Implementation protected void setCallsOnWiFiOnly(boolean v) { callsOnWiFiOnly = v; }
    @Implementation protected void setStartVideoCallMuted(boolean v) { startVideoCallMuted = v; }
    @Implementation protected boolean isStartVideoCallMuted() { return startVideoCallMuted; }
    @Implementation protected void setNextCallIsEcho(boolean v) { nextCallIsEcho = v; }
    @Implementation protected boolean nextCallIsEcho() { return nextCallIsEcho; }
}
