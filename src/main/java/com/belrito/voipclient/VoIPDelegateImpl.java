/*
 * Delivers VoIP client events to registered listener objects, always on the thread of one Looper.
 * Each event method captures its arguments in a Runnable and posts it to a single Handler. The
 * caller therefore returns at once, and the listeners run later, in the order the events were
 * posted from any one thread. When a posted Runnable runs, it walks the shared listener list and
 * calls only the listeners whose class implements the matching callback interface, logging a begin
 * and an end line around the walk. Listeners enter and leave that list through registerHandler and
 * unregisterHandler, which change it only through CopyOnWriteArrayList operations.
 */
package com.belrito.voipclient;

import android.os.Handler;
import android.os.Looper;

import com.belrito.core.Logger;

import java.util.Arrays;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The event methods have package access, so only code in this package can raise events, while
 * registerHandler and unregisterHandler are public.
 */
class VoIPDelegateImpl implements IVoIPDelegate {
    /**
     * Log tag for every begin and end line written by the dispatch runnables.
     */
    private static final String TAG = "BSVoIPDelegate";
    /**
     * Bound to the Looper given to the constructor, and never reassigned. Because every event is
     * posted rather than called directly, a listener runs after the current message finishes, even
     * when the caller is already on that Looper's thread.
     */
    private Handler m_handler;
    /**
     * Registered listeners in insertion order, which is also the order they are notified. Each
     * for-each loop below walks the array as it stood when the loop began, so a listener that
     * registers or unregisters from inside a callback doesn't disturb the current event; the
     * change shows from the next dispatch on. Which listeners get an event is decided when its
     * Runnable runs, not when the event was raised.
     */
    private CopyOnWriteArrayList<IBaseHandler> m_delegateList = new CopyOnWriteArrayList<IVoIPDelegate.IBaseHandler>();

    /**
     * The Looper passed here, whatever thread it belongs to, decides where every callback of this
     * object runs.
     */
    VoIPDelegateImpl(Looper mainLooper) {
        m_handler = new Handler(mainLooper);
    }

    /**
     * Skips the add when an equal entry (by equals) is already present, so registering the same
     * object again doesn't make it receive each event twice. Returns true both when added and when
     * already present; for example, registering A twice leaves the list as [A] and both calls
     * return true.
     */
    public boolean registerHandler(IBaseHandler handler) {
        if (!m_delegateList.contains(handler)) {
            return m_delegateList.add(handler);
        }
        return true;
    }

    /**
     * Removes the first equal entry and returns false if the listener wasn't registered. An event
     * that was already posted but hasn't run yet won't reach a listener removed in the meantime,
     * since the list is read only inside run.
     */
    public boolean unregisterHandler(IBaseHandler handler) {
        return m_delegateList.remove(handler);
    }

    /**
     * voipClient is forwarded as given, null included; unlike the call-based events further down,
     * the client-based events have no null guard.
     */
    void onSignIn(final IVoIPClient voipClient) {
        m_handler.post(new Runnable() {
            @Override
            public void run() {
                Logger.d(TAG, "onSignIn begin");
                // A listener whose class doesn't implement the matching interface is skipped, and
                // one object implementing several callback interfaces gets each event through its
                // own method. If a listener throws, the exception leaves run on the looper thread,
                // so the listeners after it miss this event and the end line isn't logged.
                for (IBaseHandler delegate : m_delegateList) {
                    if (delegate instanceof SignInHandler) {
                        ((SignInHandler) delegate).onSignIn(voipClient);
                    }
                }
                Logger.d(TAG, "onSignIn end");
            }
        });
    }

    /**
     * errorCode is forwarded unchanged and isn't written to the log; the begin line carries no
     * arguments.
     */
    void onSignInFailed(final IVoIPClient voipClient, final int errorCode) {
        m_handler.post(new Runnable() {
            @Override
            public void run() {
                Logger.d(TAG, "onSignInFailed begin");
                for (IBaseHandler delegate : m_delegateList) {
                    if (delegate instanceof SignInFailedHandler) {
                        ((SignInFailedHandler) delegate).onSignInFailed(voipClient, errorCode);
                    }
                }
                Logger.d(TAG, "onSignInFailed end");
            }
        });
    }

    /**
     * Posted to the same Handler as onSignIn, so a listener implementing both interfaces sees
     * sign-in and sign-out in the order they were raised from one thread.
     */
    void onSignOut(final IVoIPClient voipClient) {
        m_handler.post(new Runnable() {
            @Override
            public void run() {
                Logger.d(TAG, "onSignOut begin");
                for (IBaseHandler delegate : m_delegateList) {
                    if (delegate instanceof SignOutHandler) {
                        ((SignOutHandler) delegate).onSignOut(voipClient);
                    }
                }
                Logger.d(TAG, "onSignOut end");
            }
        });
    }

    /**
     * reason is logged in the begin line and forwarded with no range check, so any int the caller
     * passes reaches the listeners.
     */
    void onForcedSignOut(final IVoIPClient voipClient, final int reason) {
        m_handler.post(new Runnable() {
            @Override
            public void run() {
                Logger.d(TAG, "onForcedSignOut(reason=" + reason + ") begin");
                for (IBaseHandler delegate : m_delegateList) {
                    if (delegate instanceof ForcedSignOutHandler) {
                        ((ForcedSignOutHandler) delegate).onForcedSignOut(voipClient, reason);
                    }
                }
                Logger.d(TAG, "onForcedSignOut end");
            }
        });
    }

    /**
     * Same client-only pattern as onSignIn, for UpdatePushRegistrationHandler listeners.
     */
    void onUpdatePushRegistration(final IVoIPClient voipClient) {
        m_handler.post(new Runnable() {
            @Override
            public void run() {
                Logger.d(TAG, "onUpdatePushRegistration begin");
                for (IBaseHandler delegate : m_delegateList) {
                    if (delegate instanceof UpdatePushRegistrationHandler) {
                        ((UpdatePushRegistrationHandler) delegate).onUpdatePushRegistration(voipClient);
                    }
                }
                Logger.d(TAG, "onUpdatePushRegistration end");
            }
        });
    }

    void onCallsAvailabilityChanged(final IVoIPClient client) {
        m_handler.post(new Runnable() {
            @Override
            public void run() {
                // callsAvailable() is read inside run on the looper thread, so the flag reflects
                // the client's state when the Runnable runs, not when the event was raised; it is
                // computed once and the same value goes to every listener. A null client
                // short-circuits to false without the call, so listeners receive
                // onConnectivityChanged(null, false).
                boolean connected =  (client != null && client.callsAvailable());
                Logger.d(TAG, "onCallsAvailabilityChanged begin");
                for (IBaseHandler delegate : m_delegateList) {
                    if (delegate instanceof ConnectivityChangedHandler) {
                        ((ConnectivityChangedHandler) delegate).onConnectivityChanged(client, connected);
                    }
                }
                Logger.d(TAG, "onCallsAvailabilityChanged end");
            }
        });
    }

    void onMessageWaitingIndicationReceived(final IVoIPClient voipClient, final int type, final int newMessages, final int oldMessages, final int newUrgentMessages, final int oldUrgentMessages) {
        m_handler.post(new Runnable() {
            @Override
            public void run() {
                // Built inside run, once per event, and the same instance is handed to every
                // listener; type is not stored in it but passed beside it. Example: counts 3, 5,
                // 0, 1 give new MWIMessagesInfo(3, 5, 0, 1) and a begin line listing each count by
                // name.
                MWIMessagesInfo info = new MWIMessagesInfo(newMessages, oldMessages, newUrgentMessages, oldUrgentMessages);
                Logger.d(TAG, "onMessageWaitingIndicationReceived(type=" + type
                        + ",newMessages=" + newMessages
                        + ",oldMessages=" + oldMessages
                        + ",newUrgentMessages=" + newUrgentMessages
                        + ",oldUrgentMessages=" + oldUrgentMessages
                        + ")  begin");
                for (IBaseHandler delegate : m_delegateList) {
                    if (delegate instanceof MessageWaitingIndicationHandler) {
                        ((MessageWaitingIndicationHandler) delegate).onMessageWaitingIndication(voipClient, type, info);
                    }
                }
                Logger.d(TAG, "onMessageWaitingIndicationReceived end");
            }
        });
    }

    void onRingSplashReceived(final IVoIPClient voipClient, final String user, boolean isVideo, final String from, String fromName, IUri fromUri) {
        // Built on the caller's thread before posting, so isVideo, fromName and fromUri, which
        // aren't final, never need to be captured by the Runnable; every listener receives this
        // one instance. Only user and from appear in the log.
        final RingSplashInfo ringSplashInfo = new RingSplashInfo(user, isVideo, from, fromName, fromUri);
        m_handler.post(new Runnable() {
            @Override
            public void run() {
                Logger.d(TAG, "onRingSplashReceived(user=" + user
                        + ",from=" + from + ") begin");
                for (IBaseHandler delegate : m_delegateList) {
                    if (delegate instanceof RingSplashHandler) {
                        ((RingSplashHandler) delegate).onRingSplashReceived(voipClient, ringSplashInfo);
                    }
                }
                Logger.d(TAG, "onRingSplashReceived end");
            }
        });
    }

    /**
     * The only event that carries just a URI and no client or call.
     */
    void onMissedCall(final IUri uri) {
        m_handler.post(new Runnable() {
            @Override
            public void run() {
                // getUriString is called only for a non-null uri; a null uri logs the text null
                // instead.
                Logger.d(TAG, "onMissedCall(uri=" + (uri == null ? "null" : uri.getUriString()) + ") begin");
                // A null uri still produces the begin and end lines but reaches no listener.
                if (uri != null) {
                    for (IBaseHandler delegate : m_delegateList) {
                        if (delegate instanceof MissedCallHandler) {
                            ((MissedCallHandler) delegate).onMissedCall(uri);
                        }
                    }
                }
                Logger.d(TAG, "onMissedCall end");
            }
        });
    }

    /**
     * CallHandoverHandler receives both the start and the completion of a handover, each through
     * its own post, so start is seen first when it was raised first.
     */
    void onCallHandoverStarted(final IVoIPClient voipClient) {
        m_handler.post(new Runnable() {
            @Override
            public void run() {
                Logger.d(TAG, "onCallHandoverStarted begin");
                   for (IBaseHandler delegate : m_delegateList) {
                        if (delegate instanceof CallHandoverHandler) {
                            ((CallHandoverHandler) delegate).onCallHandoverStarted(voipClient);
                        }
                }
                Logger.d(TAG, "onCallHandoverStarted end");
            }
        });
    }

    void onCallHandoverCompleted(final IVoIPClient voipClient, final boolean result) {
        m_handler.post(new Runnable() {
            @Override
            public void run() {
                // result is logged under the name success and forwarded unchanged.
                Logger.d(TAG, "onCallHandoverCompleted(success=" + result + ") begin");
                for (IBaseHandler delegate : m_delegateList) {
                    if (delegate instanceof CallHandoverHandler) {
                        ((CallHandoverHandler) delegate).onCallHandoverCompleted(voipClient, result);
                    }
                }
                Logger.d(TAG, "onCallHandoverCompleted end");
            }
        });
    }

    /**
     * RingHandler receives both onStartRing and onStopRing; since both are posted to the same
     * Handler, a start raised before a stop reaches each listener before that stop.
     */
    void onStartRing(final IVoIPClient voipClient) {
        m_handler.post(new Runnable() {
            @Override
            public void run() {
                Logger.d(TAG, "onStartRing begin");
                for (IBaseHandler delegate : m_delegateList) {
                    if (delegate instanceof RingHandler) {
                        ((RingHandler) delegate).onStartRing(voipClient);
                    }
                }
                Logger.d(TAG, "onStartRing end");
            }
        });
    }

    void onStopRing(final IVoIPClient voipClient) {
        m_handler.post(new Runnable() {
            @Override
            public void run() {
                Logger.d(TAG, "onStopRing begin");
                for (IBaseHandler delegate : m_delegateList) {
                    if (delegate instanceof RingHandler) {
                        ((RingHandler) delegate).onStopRing(voipClient);
                    }
                }
                Logger.d(TAG, "onStopRing end");
            }
        });
    }

    /**
     * RingBackHandler is a separate interface from RingHandler; a listener that wants both ringing
     * and ring-back must implement both.
     */
    void onStartRingBack(final IVoIPClient voipClient) {
        m_handler.post(new Runnable() {
            @Override
            public void run() {
                Logger.d(TAG, "onStartRingBack begin");
                for (IBaseHandler delegate : m_delegateList) {
                    if (delegate instanceof RingBackHandler) {
                        ((RingBackHandler) delegate).onStartRingBack(voipClient);
                    }
                }
                Logger.d(TAG, "onStartRingBack end");
            }
        });
    }

    void onStopRingBack(final IVoIPClient voipClient) {
        m_handler.post(new Runnable() {
            @Override
            public void run() {
                Logger.d(TAG, "onStopRingBack begin");
                for (IBaseHandler delegate : m_delegateList) {
                    if (delegate instanceof RingBackHandler) {
                        ((RingBackHandler) delegate).onStopRingBack(voipClient);
                    }
                }
                Logger.d(TAG, "onStopRingBack end");
            }
        });
    }

    void onCallReceived(final IVoIPCall call, final boolean isVideoCall) {
        m_handler.post(new Runnable() {
            @Override
            public void run() {
                // The ternary yields either the String null or a boxed Integer, and string
                // concatenation calls toString on the result; getCallID is read at run time on the
                // looper thread. Example: call id 12 with video gives callid=12,isVideo=true in
                // the begin line.
                Logger.d(TAG, "onCallReceived(callid=" + (call == null ? "null" : Integer.valueOf(call.getCallID())) + ",isVideo="+ isVideoCall +") begin");
                // A null call still logs begin and end but notifies no listener; every call-based
                // event below follows the same guard.
                if (call != null) {
                    for (IBaseHandler delegate : m_delegateList) {
                        if (delegate instanceof CallReceivedHandler) {
                            ((CallReceivedHandler) delegate).onCallReceived(call, isVideoCall);
                        }
                    }
                }
                Logger.d(TAG, "onCallReceived end");
            }
        });
    }

    /**
     * CallStartedHandler receives three events: onIncomingCallAccepted, onOutgoingCallAccepted and
     * onCallStarted, each through its own post.
     */
    void onIncomingCallAccepted(final IVoIPCall call) {
        m_handler.post(new Runnable() {
            @Override
            public void run() {
                Logger.d(TAG, "onIncomingCallAccepted(callid=" + (call == null ? "null" : Integer.valueOf(call.getCallID())) + ") begin");
                if (call != null) {
                    for (IBaseHandler delegate : m_delegateList) {
                        if (delegate instanceof CallStartedHandler) {
                            ((CallStartedHandler) delegate).onIncomingCallAccepted(call);
                        }
                    }
                }
                Logger.d(TAG, "onIncomingCallAccepted end");
            }
        });
    }

    /**
     * Same guard and listener interface as onIncomingCallAccepted; only the callback method
     * differs.
     */
    void onOutgoingCallAccepted(final IVoIPCall call) {
        m_handler.post(new Runnable() {
            @Override
            public void run() {
                Logger.d(TAG, "onOutgoingCallAccepted(callid=" + (call == null ? "null" : Integer.valueOf(call.getCallID())) + ") begin");
                if (call != null) {
                    for (IBaseHandler delegate : m_delegateList) {
                        if (delegate instanceof CallStartedHandler) {
                            ((CallStartedHandler) delegate).onOutgoingCallAccepted(call);
                        }
                    }
                }
                Logger.d(TAG, "onOutgoingCallAccepted end");
            }
        });
    }

    /**
     * Third event of CallStartedHandler; listeners get it separately from the accepted events, in
     * post order.
     */
    void onCallStarted(final IVoIPCall call) {
        m_handler.post(new Runnable() {
            @Override
            public void run() {
                Logger.d(TAG, "onCallStarted(callid=" + (call == null ? "null" : Integer.valueOf(call.getCallID())) + ") begin");
                if (call != null) {
                    for (IBaseHandler delegate : m_delegateList) {
                        if (delegate instanceof CallStartedHandler) {
                            ((CallStartedHandler) delegate).onCallStarted(call);
                        }
                    }
                }
                Logger.d(TAG, "onCallStarted end");
            }
        });
    }

    /**
     * reason is logged and forwarded with no range check; listeners get the call object itself,
     * whose state they read at callback time.
     */
    void onCallClosed(final IVoIPCall call, final int reason) {
        m_handler.post(new Runnable() {
            @Override
            public void run() {
                Logger.d(TAG, "onCallClosed(callid=" + (call == null ? "null" : Integer.valueOf(call.getCallID())) + ",reason="+ reason +") begin");
                if (call != null) {
                    for (IBaseHandler delegate : m_delegateList) {
                        if (delegate instanceof CallClosedHandler) {
                            ((CallClosedHandler)delegate).onCallClosed(call, reason);
                        }
                    }
                }
                Logger.d(TAG, "onCallClosed end");
            }
        });
    }

    void onVideoRatioChanged(final IVoIPCall call, final boolean isLocalVideo, final float videoRatio) {
        m_handler.post(new Runnable() {
            @Override
            public void run() {
                // Floats and booleans are appended through string concatenation, so a ratio of 1.5
                // is logged as ratio=1.5.
                Logger.d(TAG, "onVideoRatioChanged(callid=" + (call == null ? "null" : Integer.valueOf(call.getCallID())) + ",isLocal="+ isLocalVideo +",ratio="+videoRatio+") begin");
                if (call != null) {
                    for (IBaseHandler delegate : m_delegateList) {
                        if (delegate instanceof VideoRatioChangedHandler) {
                            ((VideoRatioChangedHandler)delegate).onVideoRatioChanged(call, isLocalVideo, videoRatio);
                        }
                    }
                }
                Logger.d(TAG, "onVideoRatioChanged end");
            }
        });
    }

    /**
     * Each video change (request, upgrade, downgrade) has its own listener interface; a listener
     * that follows all three must implement each one.
     */
    void onUpgradeToVideoRequested(final IVoIPCall call) {
        m_handler.post(new Runnable() {
            @Override
            public void run() {
                Logger.d(TAG, "onUpgradeToVideoRequested(callid=" + (call == null ? "null" : Integer.valueOf(call.getCallID())) + ") begin");
                if (call != null) {
                    for (IBaseHandler delegate : m_delegateList) {
                        if (delegate instanceof UpgradeToVideoRequestedHandler) {
                            ((UpgradeToVideoRequestedHandler)delegate).onUpgradeToVideoRequested(call);
                        }
                    }
                }
                Logger.d(TAG, "onUpgradeToVideoRequested end");
            }
        });
    }

    /**
     * Dispatched only to UpgradedToVideoHandler, not to UpgradeToVideoRequestedHandler.
     */
    void onUpgradedToVideo(final IVoIPCall call) {
        m_handler.post(new Runnable() {
            @Override
            public void run() {
                Logger.d(TAG, "onUpgradedToVideo(callid=" + (call == null ? "null" : Integer.valueOf(call.getCallID())) + ") begin");
                if (call != null) {
                    for (IBaseHandler delegate : m_delegateList) {
                        if (delegate instanceof UpgradedToVideoHandler) {
                            ((UpgradedToVideoHandler)delegate).onUpgradedToVideo(call);
                        }
                    }
                }
                Logger.d(TAG, "onUpgradedToVideo end");
            }
        });
    }

    /**
     * Dispatched only to DowngradedToAudioHandler.
     */
    void onDowngradedToAudio(final IVoIPCall call) {
        m_handler.post(new Runnable() {
            @Override
            public void run() {
                Logger.d(TAG, "onDowngradedToAudio(callid=" + (call == null ? "null" : Integer.valueOf(call.getCallID())) + ") begin");
                if (call != null) {
                    for (IBaseHandler delegate : m_delegateList) {
                        if (delegate instanceof DowngradedToAudioHandler) {
                            ((DowngradedToAudioHandler)delegate).onDowngradedToAudio(call);
                        }
                    }
                }
                Logger.d(TAG, "onDowngradedToAudio end");
            }
        });
    }

    /**
     * isSuccessful is logged and forwarded unchanged to CallHoldStatusHandler listeners.
     */
    void onCallHoldStatus(final IVoIPCall call, final boolean isSuccessful) {
        m_handler.post(new Runnable() {
            @Override
            public void run() {
                Logger.d(TAG, "onCallHoldStatus(callid=" + (call == null ? "null" : Integer.valueOf(call.getCallID())) + "isSuccessful=" + (isSuccessful) + ") begin");
                if (call != null) {
                    for (IBaseHandler delegate : m_delegateList) {
                        if (delegate instanceof CallHoldStatusHandler) {
                            ((CallHoldStatusHandler)delegate).onCallHoldStatus(call, isSuccessful);
                        }
                    }
                }
                Logger.d(TAG, "onCallHoldStatus end");
            }
        });
    }

    /**
     * Resume outcome goes to CallResumeStatusHandler, an interface separate from the hold one.
     */
    void onCallResumeStatus(final IVoIPCall call, final boolean isSuccessful) {
        m_handler.post(new Runnable() {
            @Override
            public void run() {
                Logger.d(TAG, "onCallResumeStatus(callid=" + (call == null ? "null" : Integer.valueOf(call.getCallID())) + "isSuccessful=" + (isSuccessful) + ") begin");
                if (call != null) {
                    for (IBaseHandler delegate : m_delegateList) {
                        if (delegate instanceof CallResumeStatusHandler) {
                            ((CallResumeStatusHandler)delegate).onCallResumeStatus(call, isSuccessful);
                        }
                    }
                }
                Logger.d(TAG, "onCallResumeStatus end");
            }
        });
    }

    /**
     * Reports a hold started by the remote side, through its own interface.
     */
    void onCallHasBeenHeldByTheOtherSide(final IVoIPCall call) {
        m_handler.post(new Runnable() {
            @Override
            public void run() {
                Logger.d(TAG, "onCallHasBeenHeldByTheOtherSide(callid=" + (call == null ? "null" : Integer.valueOf(call.getCallID())) + ") begin");
                if (call != null) {
                    for (IBaseHandler delegate : m_delegateList) {
                        if (delegate instanceof CallHasBeenHeldByTheOtherSideHandler) {
                            ((CallHasBeenHeldByTheOtherSideHandler)delegate).onCallHasBeenHeldByTheOtherSide(call);
                        }
                    }
                }
                Logger.d(TAG, "onCallHasBeenHeldByTheOtherSide end");
            }
        });
    }

    /**
     * Counterpart of onCallHasBeenHeldByTheOtherSide, with its own listener interface.
     */
    void onCallHasBeenResumedByTheOtherSide(final IVoIPCall call) {
        m_handler.post(new Runnable() {
            @Override
            public void run() {
                Logger.d(TAG, "onCallHasBeenResumedByTheOtherSide(callid=" + (call == null ? "null" : Integer.valueOf(call.getCallID())) + ") begin");
                if (call != null) {
                    for (IBaseHandler delegate : m_delegateList) {
                        if (delegate instanceof CallHasBeenResumedByTheOtherSideHandler) {
                            ((CallHasBeenResumedByTheOtherSideHandler)delegate).onCallHasBeenResumedByTheOtherSide(call);
                        }
                    }
                }
                Logger.d(TAG, "onCallHasBeenResumedByTheOtherSide end");
            }
        });
    }

    /**
     * Per-call security classification change; the three client-wide security events below take no
     * call and have no null guard.
     */
    void onInCallSecurityClassificationChanged(final IVoIPCall call) {
        m_handler.post(new Runnable() {
            @Override
            public void run() {
                Logger.d(TAG, "onInCallSecurityClassificationChanged(callid=" + (call == null ? "null" : Integer.valueOf(call.getCallID())) + ") begin");
                if (call != null) {
                    for (IBaseHandler delegate : m_delegateList) {
                        if (delegate instanceof InCallSecurityClassificationChangedHandler) {
                            ((InCallSecurityClassificationChangedHandler)delegate).onInCallSecurityClassificationChanged(call);
                        }
                    }
                }
                Logger.d(TAG, "onInCallSecurityClassificationChanged end");
            }
        });
    }

    /**
     * No arguments, so the Runnable captures nothing and every
     * SecurityClassificationIndicationFailedHandler is called.
     */
    void onSecurityClassificationIndicationFailed() {
        m_handler.post(new Runnable() {
            @Override
            public void run() {
                Logger.d(TAG, "onSecurityClassificationIndicationFailed begin");
                for (IBaseHandler delegate : m_delegateList) {
                    if (delegate instanceof SecurityClassificationIndicationFailedHandler) {
                        ((SecurityClassificationIndicationFailedHandler)delegate).onSecurityClassificationIndicationFailed();
                    }
                }
                Logger.d(TAG, "onSecurityClassificationIndicationFailed end");
            }
        });
    }

    /**
     * Argument-free like onSecurityClassificationIndicationFailed, for
     * SecurityClassificationUpdatedHandler.
     */
    void onSecurityClassificationUpdated() {
        m_handler.post(new Runnable() {
            @Override
            public void run() {
                Logger.d(TAG, "onSecurityClassificationUpdated begin");
                for (IBaseHandler delegate : m_delegateList) {
                    if (delegate instanceof SecurityClassificationUpdatedHandler) {
                        ((SecurityClassificationUpdatedHandler)delegate).onSecurityClassificationUpdated();
                    }
                }
                Logger.d(TAG, "onSecurityClassificationUpdated end");
            }
        });
    }

    /**
     * Argument-free like onSecurityClassificationIndicationFailed, for
     * SecurityClassificationDisabledHandler.
     */
    void onSecurityClassificationDisabled() {
        m_handler.post(new Runnable() {
            @Override
            public void run() {
                Logger.d(TAG, "onSecurityClassificationDisabled begin");
                for (IBaseHandler delegate : m_delegateList) {
                    if (delegate instanceof SecurityClassificationDisabledHandler) {
                        ((SecurityClassificationDisabledHandler)delegate).onSecurityClassificationDisabled();
                    }
                }
                Logger.d(TAG, "onSecurityClassificationDisabled end");
            }
        });
    }

    /**
     * recordingMode is logged and forwarded unchanged; the listener method is
     * onCallRecordingModeChanged, without the Received suffix.
     */
    void onCallRecordingModeChangedReceived(final int recordingMode) {
        m_handler.post(new Runnable() {
            @Override
            public void run() {
                Logger.d(TAG, "onCallRecordingModeChangedReceived(mode=" + recordingMode + ") begin");
                for (IBaseHandler delegate : m_delegateList) {
                    if (delegate instanceof CallRecordingModeChangedHandler) {
                        ((CallRecordingModeChangedHandler)delegate).onCallRecordingModeChanged(recordingMode);
                    }
                }
                Logger.d(TAG, "onCallRecordingModeChangedReceived end");
            }
        });
    }

    /**
     * Per-call recording state change; the call object, not a state value, is forwarded.
     */
    void onInCallRecordingStateChanged(final IVoIPCall call) {
        m_handler.post(new Runnable() {
            @Override
            public void run() {
                Logger.d(TAG, "onInCallRecordingStateChanged(callid=" + (call == null ? "null" : Integer.valueOf(call.getCallID())) + ") begin");
                if (call != null) {
                    for (IBaseHandler delegate : m_delegateList) {
                        if (delegate instanceof InCallRecordingStateChangedHandler) {
                            ((InCallRecordingStateChangedHandler)delegate).onInCallRecordingStateChanged(call);
                        }
                    }
                }
                Logger.d(TAG, "onInCallRecordingStateChanged end");
            }
        });
    }

    /**
     * ConferenceHandler receives four events: created, failed, participant added and participant
     * failed to be added.
     */
    void onConferenceCallHasBeenCreated(final IVoIPConferenceCall call) {
        m_handler.post(new Runnable() {
            @Override
            public void run() {
                Logger.d(TAG, "onConferenceCallHasBeenCreated(callid=" + (call == null ? "null" : Integer.valueOf(call.getCallID())) + ") begin");
                if (call != null) {
                    for (IBaseHandler delegate : m_delegateList) {
                        if (delegate instanceof ConferenceHandler) {
                            ((ConferenceHandler)delegate).onConferenceCallHasBeenCreated(call);
                        }
                    }
                }
                Logger.d(TAG, "onConferenceCallHasBeenCreated end");
            }
        });
    }

    /**
     * Same guard and interface as onConferenceCallHasBeenCreated, through
     * onConferenceCallHasFailed.
     */
    void onConferenceCallHasFailed(final IVoIPConferenceCall call) {
        m_handler.post(new Runnable() {
            @Override
            public void run() {
                Logger.d(TAG, "onConferenceCallHasFailed(callid=" + (call == null ? "null" : Integer.valueOf(call.getCallID())) + ") begin");
                if (call != null) {
                    for (IBaseHandler delegate : m_delegateList) {
                        if (delegate instanceof ConferenceHandler) {
                            ((ConferenceHandler)delegate).onConferenceCallHasFailed(call);
                        }
                    }
                }
                Logger.d(TAG, "onConferenceCallHasFailed end");
            }
        });
    }

    void onConferenceCallParticipantHasBeenAdded(final IVoIPConferenceCall call, final IUri uri) {
        m_handler.post(new Runnable() {
            @Override
            public void run() {
                Logger.d(TAG, "onConferenceCallParticipantHasBeenAdded(callid=" + (call == null ? "null" : Integer.valueOf(call.getCallID())) + ",uri="+(uri == null ? "null" : uri.getUriString())+") begin");
                // Both call and uri must be non-null; if either is null, only the begin and end
                // lines are written.
                if (call != null && uri != null) {
                    for (IBaseHandler delegate : m_delegateList) {
                        if (delegate instanceof ConferenceHandler) {
                            ((ConferenceHandler)delegate).onConferenceCallParticipantHasBeenAdded(call, uri);
                        }
                    }
                }
                Logger.d(TAG, "onConferenceCallParticipantHasBeenAdded end");
            }
        });
    }

    void onConferenceCallParticipantHasFailedToBeAdded(final IVoIPConferenceCall call, final IUri uri) {
        m_handler.post(new Runnable() {
            @Override
            public void run() {
                Logger.d(TAG, "onConferenceCallParticipantHasFailedToBeAdded(callid=" + (call == null ? "null" : Integer.valueOf(call.getCallID())) + ",uri="+(uri == null ? "null" : uri.getUriString())+") begin");
                // Same two-sided null guard as the participant-added event.
                if (call != null && uri != null) {
                    for (IBaseHandler delegate : m_delegateList) {
                        if (delegate instanceof ConferenceHandler) {
                            ((ConferenceHandler)delegate).onConferenceCallParticipantHasFailedToBeAdded(call, uri);
                        }
                    }
                }
                Logger.d(TAG, "onConferenceCallParticipantHasFailedToBeAdded end");
            }
        });
    }

    /**
     * TransferHandler receives both the success and the failure of a transfer; the listener
     * methods carry an on prefix that these raising methods lack.
     */
    void voipCallHasBeenTransferred(final IVoIPCall call) {
        m_handler.post(new Runnable() {
            @Override
            public void run() {
                Logger.d(TAG, "voipCallHasBeenTransferred(callid=" + (call == null ? "null" : Integer.valueOf(call.getCallID())) + ") begin");
                if (call != null) {
                    for (IBaseHandler delegate : m_delegateList) {
                        if (delegate instanceof TransferHandler) {
                            ((TransferHandler)delegate).onVoipCallHasBeenTransferred(call);
                        }
                    }
                }
                Logger.d(TAG, "voipCallHasBeenTransferred end");
            }
        });
    }

    /**
     * Failure counterpart of voipCallHasBeenTransferred.
     */
    void voipCallHasNotBeenTransferred(final IVoIPCall call) {
        m_handler.post(new Runnable() {
            @Override
            public void run() {
                Logger.d(TAG, "voipCallHasNotBeenTransferred(callid=" + (call == null ? "null" : Integer.valueOf(call.getCallID())) + ") begin");
                if (call != null) {
                    for (IBaseHandler delegate : m_delegateList) {
                        if (delegate instanceof TransferHandler) {
                            ((TransferHandler)delegate).onVoipCallHasNotBeenTransferred(call);
                        }
                    }
                }
                Logger.d(TAG, "voipCallHasNotBeenTransferred end");
            }
        });
    }

    /**
     * Forwarded only for a non-null call, to EarlyMediaHandler listeners.
     */
    void onEarlyMediaReceived(final IVoIPCall call) {
        m_handler.post(new Runnable() {
            @Override
            public void run() {
                Logger.d(TAG, "onEarlyMediaReceived(callid=" + (call == null ? "null" : Integer.valueOf(call.getCallID())) + ") begin");
                if (call != null) {
                    for (IBaseHandler delegate : m_delegateList) {
                        if (delegate instanceof EarlyMediaHandler) {
                            ((EarlyMediaHandler)delegate).onEarlyMediaReceived(call);
                        }
                    }
                }
                Logger.d(TAG, "onEarlyMediaReceived end");
            }
        });
    }

    void onCallInfoUpdated(final IVoIPCall call, final String newName, final String newDisplayName, final String domain) {
        m_handler.post(new Runnable() {
            @Override
            public void run() {
                // The three strings are null-checked only for the log line; listeners receive them
                // exactly as passed, nulls included.
                Logger.d(TAG, "onCallInfoUpdated(callid=" + (call == null ? "null" : Integer.valueOf(call.getCallID())) + ",newName="+(newName == null ? "null" : newName)+",newDisplayName="+(newDisplayName == null ? "null" : newDisplayName) +",domain="+(domain == null ? "null" : domain)+") begin");
                if (call != null) {
                    for (IBaseHandler delegate : m_delegateList) {
                        if (delegate instanceof CallInfoUpdatedHandler) {
                            ((CallInfoUpdatedHandler)delegate).onCallInfoUpdated(call, newName, newDisplayName, domain);
                        }
                    }
                }
                Logger.d(TAG, "onCallInfoUpdated end");
            }
        });
    }

    /**
     * The one event with no begin or end log line and no null guard, so a null debugText reaches
     * the listeners as is.
     */
    void onVideoCallDebugTextChanged(final String debugText) {
        m_handler.post(new Runnable() {
            @Override
            public void run() {
                for (IBaseHandler delegate : m_delegateList) {
                    if (delegate instanceof DebugHandler) {
                        ((DebugHandler)delegate).onVideoCallDebugTextChanged(debugText);
                    }
                }
            }
        });
    }

    /**
     * DebugHandler also receives onVideoCallDebugTextChanged; here level is forwarded unchanged,
     * but only for a non-null call.
     */
    void onSignalLevelChanged(final IVoIPCall call, final int level) {
        m_handler.post(new Runnable() {
            @Override
            public void run() {
                Logger.d(TAG, "onSignalLevelChanged(callid=" + (call == null ? "null" : Integer.valueOf(call.getCallID())) + ",level="+level+") begin");
                if (call != null) {
                    for (IBaseHandler delegate : m_delegateList) {
                        if (delegate instanceof DebugHandler) {
                            ((DebugHandler)delegate).onSignalLevelChanged(call, level);
                        }
                    }
                }
                Logger.d(TAG, "onSignalLevelChanged end");
            }
        });
    }

    /**
     * IncomingVideoStreamHandler receives both start and stop, each through its own post.
     */
    void onIncomingVideoStreamStarted(final IVoIPCall call) {
        m_handler.post(new Runnable() {
            @Override
            public void run() {
                Logger.d(TAG, "onIncomingVideoStreamStarted(callid=" + (call == null ? "null" : Integer.valueOf(call.getCallID())) + ") begin");
                if (call != null) {
                    for (IBaseHandler delegate : m_delegateList) {
                        if (delegate instanceof IncomingVideoStreamHandler) {
                            ((IncomingVideoStreamHandler)delegate).onIncomingVideoStreamStarted(call);
                        }
                    }
                }
                Logger.d(TAG, "onIncomingVideoStreamStarted end");
            }
        });
    }

    /**
     * Stop counterpart of onIncomingVideoStreamStarted.
     */
    void onIncomingVideoStreamStopped(final IVoIPCall call) {
        m_handler.post(new Runnable() {
            @Override
            public void run() {
                Logger.d(TAG, "onIncomingVideoStreamStopped(callid=" + (call == null ? "null" : Integer.valueOf(call.getCallID())) + ") begin");
                if (call != null) {
                    for (IBaseHandler delegate : m_delegateList) {
                        if (delegate instanceof IncomingVideoStreamHandler) {
                            ((IncomingVideoStreamHandler)delegate).onIncomingVideoStreamStopped(call);
                        }
                    }
                }
                Logger.d(TAG, "onIncomingVideoStreamStopped end");
            }
        });
    }

    /**
     * Both arrays are passed by reference, and every listener receives the same two instances, so
     * a change one listener makes to them is seen by the listeners after it. Their lengths are not
     * compared, and neither array is checked for null.
     */
    void notifyNetworkAvailabilityChanged(final int[] networkStatuses, final String[] networkIdentifiers) {
        m_handler.post(new Runnable() {
            @Override
            public void run() {
                // Only the identifiers are logged; Arrays.toString prints null for a null array,
                // and {"a","b"} as [a, b].
                Logger.d(TAG, "onNetworkAvailabilityChanged(networkIDs=" + (Arrays.toString(networkIdentifiers)) + ") begin");
                for (IBaseHandler delegate : m_delegateList) {
                    if (delegate instanceof NetworkChangeHandler) {
                        ((NetworkChangeHandler)delegate).onNetworkAvailabilityChanged(networkStatuses, networkIdentifiers);
                    }
                }
                Logger.d(TAG, "onNetworkAvailabilityChanged end");
            }
        });
    }
}
