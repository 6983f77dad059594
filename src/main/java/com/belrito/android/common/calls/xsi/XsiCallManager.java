/*
 * Mirrors the XSI calls that the server reports for this phone's own endpoint and drives
 * call-control requests on them: hold, resume, swap, transfer, merge, add participant, answer,
 * decline and end. Server events arrive through onEventReceived and request results arrive through
 * IResultCallback. Both are posted to a one-thread executor, so their handling runs one at a time
 * in arrival order. Calls live in xsiCallsMap keyed by call id, and a conference is kept under the
 * fixed key "XSI_CONFERENCE"; currentCall and backgroundCall pick at most two of these entries for
 * the UI. A native phone-state listener fetches calls and opens the event channel when the phone
 * is off-hook or ringing, and clears all of this state through releaseXsiCallLogic when the phone
 * goes idle.
 */
package com.belrito.android.common.calls.xsi;

import android.app.Activity;
import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.belrito.android.common.config.AccountSettings;
import com.belrito.android.common.calls.CallSettings;
import com.belrito.android.common.calls.CallTimerListener;
import com.belrito.android.common.calls.CallTimerTask;
import com.belrito.android.common.calls.PhoneCallStateHandler;
import com.belrito.android.common.calls.TelephonyStateListener;
import com.belrito.android.common.calls.TriggerXsiCallControlUiListener;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.calls.controller.EndCallListener;
import com.belrito.android.common.notification.CallNotificationManager;
import com.belrito.android.log.Logger2;
import com.belrito.android.log.ToastUtils;
import com.belrito.android.util.PhoneInfo;
import com.belrito.rest.IResultCallback;
import com.belrito.rest.Variant;
import com.belrito.rest.Variant.TypeException;
import com.belrito.xsicore.IXsiEventCallback;
import com.belrito.xsicore.XsiManager;
import com.belrito.xsicore.XsiSettings;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.PhoneNumberUtil.MatchType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import org.belrito.android.common.R;

/**
 * Controls XSI calls.
 */
public class XsiCallManager implements IXsiEventCallback {

  /**
   * Prefix added to this class's debug messages so they can be picked out within the shared TAG.
   */
  private static final String SUB_TAG = "[xsi-call-manager] ";
  // XSI event types
  private static final String XSI_CALL_SUBSCRIPTION_RESYNC_EVENT = "xsi:CallSubscriptionResyncEvent";
  /**
   * The resync event and the plain subscription event are both routed to handleSubscriptionEvent,
   * which builds calls and any conference from the event's full call list.
   */
  private static final String XSI_CALL_SUBSCRIPTION_EVENT = "xsi:CallSubscriptionEvent";

  /**
   * onEventReceived compares these names against the incoming event type without regard to case;
   * an event type that matches none of them is dropped without any action.
   */
  private static final String XSI_CALL_ORIGINATED_EVENT = "xsi:CallOriginatedEvent";
  private static final String XSI_CALL_RECEIVED_EVENT = "xsi:CallReceivedEvent";
  private static final String XSI_CALL_HELD_EVENT = "xsi:CallHeldEvent";
  private static final String XSI_CALL_RETRIEVED_EVENT = "xsi:CallRetrievedEvent";
  private static final String XSI_CALL_REDIRECTED_EVENT = "xsi:CallRedirectedEvent";
  private static final String XSI_CALL_TRANSFERRED_EVENT = "xsi:CallTransferredEvent";
  private static final String XSI_CALL_RELEASED_EVENT = "xsi:CallReleasedEvent";
  private static final String XSI_CALL_ANSWERED_EVENT = "xsi:CallAnsweredEvent";
  private static final String XSI_CONFERENCE_STARTED_EVENT = "xsi:ConferenceStartedEvent";
  private static final String XSI_CONFERENCE_UPDATED_EVENT = "xsi:ConferenceUpdatedEvent";
  private static final String XSI_CONFERENCE_HELD_EVENT = "xsi:ConferenceHeldEvent";
  private static final String XSI_CONFERENCE_RETRIEVED_EVENT = "xsi:ConferenceRetrievedEvent";
  private static final String XSI_CONFERENCE_RELEASED_EVENT = "xsi:ConferenceReleasedEvent";
  // error codes
  private static final int NO_CALL_PRESENT = 101002;
  /**
   * Values compared with ErrorInfo/errorCode in failed responses. handleErrorCode maps most of
   * them to dedicated toast strings, and onEndCallFinished treats NO_CALL_PRESENT and
   * NO_CONFERENCE_PRESENT as meaning the call is already gone.
   */
  private static final int EMERGENCY_CALL_PRESENT = 110581;
  private static final int BLOCKED_BY_SESSION_ADMIN = 100026;
  private static final int BLOCKED_BY_ZONE_CALLING_RESTRICTIONS = 100022;
  private static final int NO_CONFERENCE_PRESENT = 110640;
  private static final int CALL_NOT_FOUND = 101002;
  private static final int ENDPOINT_STATE_FOR_CALL_NOT_VALID = 100021;
  private static final int ALREADY_AT_MAX_PARTICIPANTS = 110649;
  private static final int CALL_ALREADY_IN_CONFERENCE = 110648;
  // endpoints
  private static final String ENDPOINT_ANYWHERE = "xsi:BroadWorksAnywhereEndpoint";
  private static final String ENDPOINT_MOBILITY = "xsi:BroadWorksMobilityEndpoint";
  private static final String TAG = Logger2.buildCcTag(XsiCallManager.class);
  /**
   * Concurrent map because public methods such as getWaitingCall and hasConference read it on the
   * caller's thread while the events executor writes it. Conference participants keep their own
   * entries next to the conference entry.
   */
  private ConcurrentHashMap<String, XsiCall> xsiCallsMap = new ConcurrentHashMap<String, XsiCall>();
  /**
   * Left null when construction failed and set to null by clearXsiManager; nearly every request
   * method returns early when it is null, so those requests then do nothing.
   */
  private XsiManager xsiManager;
  private XsiPhoneStateListener xsiPhoneStateListener;
  private Context ctx;
  private XsiCallEventsListener uiListener;
  /**
   * The call the UI treats as active; it may be an XsiConference. backgroundCall holds at most one
   * other call, and waiting calls are tracked only through the map.
   */
  private XsiCall currentCall;
  private XsiCall backgroundCall;
  private TriggerXsiCallControlUiListener triggerUiListener;
  // thread pool for handling events
  private ThreadPoolExecutor eventsPool = new ThreadPoolExecutor(1, 1, 1, TimeUnit.SECONDS,
      new LinkedBlockingQueue<Runnable>());
  // call clock
  private EndCallListener endCallListener;
  /**
   * Held for the whole of onCallEnded(String), so a removal and the pointer shift that follows it
   * finish before the next ended-call update starts.
   */
  private ReentrantLock endCallLock = new ReentrantLock();
  /**
   * Set back to null by cancelCallTimer and rebuilt lazily in initCallTimer, because a cancelled
   * java.util.Timer cannot schedule new tasks.
   */
  private Timer callTimer = new Timer();
  private CallTimerTask callTimerTask;
  /**
   * Forwards each clock tick's formatted time to uiListener; ticks that arrive while no UI
   * listener is attached are dropped.
   */
  private CallTimerListener callClockListener = new CallTimerListener() {
    @Override
    public void onTimeChanged(String time) {
      if (uiListener != null) {
        uiListener.onTimeChanged(time);
      }
    }
  };

  /**
   * The XsiManager is built only when the CallController singleton exists. Any exception while
   * building settings or the manager is logged and leaves xsiManager null, which turns later
   * requests into no-ops. The phone-state listener is registered in every case and is detached
   * again in clearXsiCallLogic.
   */
  public XsiCallManager(Context context, PhoneCallStateHandler phoneStateHandler) {
    try {
      if (CallController.getInstance() != null) {
        XsiSettings xsiSettings =
            createXsiSettings();
        xsiManager = new XsiManager(xsiSettings);
        xsiManager.registerEventChannelCallback(this);
      }
    } catch (Exception e) {
      Logger2.logException(XsiCallManager.TAG, "", e);
    }
    this.ctx = context;
    xsiPhoneStateListener = new XsiPhoneStateListener();
    phoneStateHandler.addListener(xsiPhoneStateListener);
  }

  /**
   * Starts a one-second repeating tick on first use. When answerTime lies strictly between 0 and
   * Long.MAX_VALUE, it then resets the tick count to the whole seconds since the answer. Example:
   * an answer time 90,500 ms before now gives (int) 90500 / 1000 = 90. An answer time of 0 leaves
   * the count as it was.
   */
  private void initCallTimer(final long answerTime) {
    if (callTimer == null) {
      callTimer = new Timer();
    }
    // The task is created only once per timer lifetime, so the repeated calls that come from
    // updateCallsOnUi only re-sync the count and never stack extra tasks.
    if (callTimerTask == null) {
      callTimerTask = new CallTimerTask(callClockListener);
      callTimer.schedule(callTimerTask, 0, 1000);
    }

    Date now = new Date();
    if (answerTime > 0 && answerTime < Long.MAX_VALUE) {
      int currentCount = (int) (now.getTime() - answerTime) / 1000;
      callTimerTask.resetCurrentCount(currentCount);
    }
  }

  /**
   * Cancels and nulls both the timer and the task, so the next initCallTimer starts fresh.
   * Exceptions are swallowed so that teardown in releaseXsiCallLogic always goes on to its later
   * steps.
   */
  private void cancelCallTimer() {
    if (callTimer != null) {
      try {
        callTimer.cancel();
        callTimer = null;
      } catch (Exception e) {
        // ignore
      }
    }
    if (callTimerTask != null) {
      try {
        callTimerTask.cancel();
        callTimerTask = null;
      } catch (Exception e) {
        // ignore
      }
    }
  }

  /**
   * Creates XSI settings from the current account.
   */
  public static XsiSettings createXsiSettings() {
    // Picks the server location from one of three sources, then applies credentials and transport
    // options that are the same in every branch. Callers must make sure the CallController
    // singleton exists, because it is dereferenced without a check.
    CallController cc = CallController.getInstance();
    XsiSettings xsiSettings = new XsiSettings();

    AccountSettings ucConfig = cc.getUCConfiguration();
    // With a UC configuration whose first-name field is set, that field supplies the domain, the
    // last-name field the actions path and the display-name field the events path; each path is
    // set only when it is non-empty.
    if (cc.hasUCConfiguration() && !TextUtils.isEmpty(ucConfig.getFirstName())) {
      xsiSettings.setXsiDomain(ucConfig.getFirstName());

      String actionsPath = ucConfig.getLastName();
      if (!TextUtils.isEmpty(actionsPath)) {
        xsiSettings.setXsiActionsPath(actionsPath);
      }

      String eventsPath = ucConfig.getDisplayName();
      if (!TextUtils.isEmpty(eventsPath)) {
        xsiSettings.setXsiEventsPath(eventsPath);
      }
    } else if (cc.isOldLoginProcedure()) {
      if (cc.hasUCConfiguration()) {
        xsiSettings.setXsiDomain(ucConfig.getConferenceUri());
      }
    } else {
      // Otherwise the controller's current domain and actions path are used, and the events path
      // is left as it was.
      xsiSettings.setXsiDomain(cc.getCurrentDomain());
      xsiSettings.setXsiActionsPath(cc.getCurrentActionsPath());
    }

    xsiSettings.setUserName(cc.getCurrentUsername());
    xsiSettings.setPassword(cc.getCurrentPassword());
    // isOauth holds whenever the token type is anything other than -1; setAuthentication then gets
    // 2, and 0 otherwise.
    boolean isOauth = (cc.getTokenType() != -1);
    xsiSettings.setAuthentication(isOauth ? 2 : 0);
    xsiSettings.setUserAgent(PhoneInfo.getUserAgent(cc.getContext()));
    xsiSettings.setHeartbeatTimeout(ucConfig.getSessionTimeout());
    xsiSettings.setIgnoreSslErrors(cc.areAllHTTPCertificatesAllowed());
    // The request timeout is the fixed value 30000 for every account, while the heartbeat timeout
    // follows the account's session timeout.
    xsiSettings.setRequestTimeout(30000);
    return xsiSettings;
  }

  public void setUIListener(XsiCallEventsListener listener) {
    uiListener = listener;
  }

  public void removeUIListener() {
    uiListener = null;
  }

  public void setTriggerUIListener(TriggerXsiCallControlUiListener listener) {
    triggerUiListener = listener;
  }

  public void removeTriggerUIListener() {
    triggerUiListener = null;
  }

  /**
   * Synchronized together with onCallEnded(), so swapping the listener cannot interleave with a
   * notification being delivered.
   */
  public synchronized void setEndCallListener(EndCallListener listener) {
    endCallListener = listener;
  }

  /**
   * Clears the field only when it still holds the same instance, so a UI that is going away cannot
   * remove a listener registered after it.
   */
  public synchronized void removeEndCallListener(EndCallListener listener) {
    if (endCallListener == listener) {
      endCallListener = null;
    }
  }

  @Override
  public void onEventChannelOpened() {
    Logger2.logDebug(TAG, SUB_TAG + "onEventChannelOpened " + "class:" + this.toString() + " hash: "
        + hashCode());
  }

  @Override
  public void onEventChannelClosed() {
    Logger2.logDebug(TAG, SUB_TAG + "onEventChannelClosed");
  }

  @Override
  public void onEventChannelOpenFailed() {
    Logger2.logDebug(TAG, SUB_TAG + "onEventChannelOpenFailed");
  }

  public XsiCall getCurrentCall() {
    return currentCall;
  }

  public XsiCall getBackgroundCall() {
    return backgroundCall;
  }

  /**
   * Returns the first map entry marked waiting. The map's iteration order is unspecified, so if
   * several calls were waiting, which one comes back is not fixed; onEventReceived declines new
   * calls while one is waiting.
   */
  public XsiCall getWaitingCall() {
    Collection<XsiCall> allCalls = xsiCallsMap.values();
    for (XsiCall call : allCalls) {
      if (call.isWaiting()) {
        return call;
      }
    }
    return null;
  }

  @Override
  public void onEventReceived(final String eventType, final Variant eventData) {
    eventsPool.execute(new Runnable() {
      public void run() {
        Logger2.logDebug(TAG, SUB_TAG + "onEventReceived " + eventType + " " + eventData);
        if (!CallController.getInstance().isNativeCallInProgress()) {
          Logger2.logDebug(TAG, SUB_TAG + "close CCView - no CS calls ");
          releaseXsiCallLogic();
          return;
        }
        try {
          if (XsiCallManager.XSI_CALL_HELD_EVENT.equalsIgnoreCase(eventType)
              || XsiCallManager.XSI_CALL_RETRIEVED_EVENT.equalsIgnoreCase(eventType)) {
            // Held and retrieved events only update the state of a call already in the map;
            // unknown call ids are ignored, and the UI is told through onHoldStateChanged.
            String callId = eventData.getSubValue("call/callId").getString(); // $NON-NLS-1$
            String state = eventData.getSubValue("call/state").getString(); // $NON-NLS-1$

            Logger2.logDebug(TAG, SUB_TAG + "state " + state);
            XsiCall call = xsiCallsMap.get(callId);
            if (call != null) {
              call.setState(state);
              if (uiListener != null) {
                uiListener.onHoldStateChanged(call);
              }
            }
          } else if (XsiCallManager.XSI_CALL_RELEASED_EVENT.equalsIgnoreCase(eventType)) {
            String callId = eventData.getSubValue("call/callId").getString();
            onCallEnded(callId);
          } else if (XsiCallManager.XSI_CALL_REDIRECTED_EVENT.equalsIgnoreCase(eventType)) {
            // Every call listed under calls/call* is treated as ended here, one at a time through
            // onCallEnded.
            Variant callList = eventData.getSubValue("calls/call*", 4);
            if (callList != null) {
              List<Variant> calls = callList.getList();
              for (Variant call : calls) {
                String callId = call.getSubValue("callId").getString(); // $NON-NLS-1$
                onCallEnded(callId);
              }
            }
          } else if (XsiCallManager.XSI_CALL_ORIGINATED_EVENT.equalsIgnoreCase(eventType)) {
            Variant call = eventData.getSubValue("call");
            handleOriginatedCall(call);
          } else if (XsiCallManager.XSI_CALL_ANSWERED_EVENT.equalsIgnoreCase(eventType)) {
            Variant call = eventData.getSubValue("call"); // $NON-NLS-1$
            XsiCall xsiCall2 = updateCall(call);
            if (xsiCall2 == null) {
              return;
            }
            long answerTime;
            Variant answerTimeValue = eventData.getSubValue("call/answerTime");
            if (answerTimeValue == null) {
              answerTime = System.currentTimeMillis();
            } else {
              answerTime = answerTimeValue.getInt();
            }
            xsiCall2.setAnswerTime(answerTime);
            // If there is no current call, the answered call becomes current. If it is a different
            // call, the old current call moves to the background and replaces whatever background
            // call was there before.
            if (currentCall == null) {
              currentCall = xsiCall2;
            } else {
              if (!currentCall.equals(xsiCall2)) {
                backgroundCall = currentCall;
                currentCall = xsiCall2;
              }
            }
            updateCallsOnUi();
          } else if (XsiCallManager.XSI_CALL_TRANSFERRED_EVENT.equalsIgnoreCase(eventType)) {
            Variant call = eventData.getSubValue("call"); // $NON-NLS-1$
            XsiCall xsiCall2 = updateCall(call);
            if (xsiCall2 == null) {
              return;
            }
            long answerTime;
            Variant answerTimeValue = eventData.getSubValue("call/answerTime");
            if (answerTimeValue == null) {
              answerTime = System.currentTimeMillis();
            } else {
              answerTime = answerTimeValue.getInt();
            }
            xsiCall2.setAnswerTime(answerTime);
            updateCallsOnUi();
          } else if (XsiCallManager.XSI_CALL_RECEIVED_EVENT.equalsIgnoreCase(eventType)) {
            // isCallControlEnabled is false when there is no current call, so an incoming call
            // that arrives with no active XSI call is ignored here and is picked up only through
            // subscription events.
            if (!isCallControlEnabled()) {
              return;
            }
            Variant receivedCallInfo = eventData.getSubValue("call");
            if (backgroundCall != null || getWaitingCall() != null) {
              // only two call supported
              // and only one waiting call supported
              String callId = receivedCallInfo.getSubValue("callId").getString();
              declineIncomingCall(callId);
            } else {
              handleReceivedCall(receivedCallInfo);
            }
          } else if (XsiCallManager.XSI_CALL_SUBSCRIPTION_RESYNC_EVENT.equalsIgnoreCase(eventType)
              || XsiCallManager.XSI_CALL_SUBSCRIPTION_EVENT.equalsIgnoreCase(eventType)) {
            handleSubscriptionEvent(eventData);
          } else if (XsiCallManager.XSI_CONFERENCE_STARTED_EVENT.equalsIgnoreCase(eventType)) {
            onConferenceStarted(eventData);
          } else if (XsiCallManager.XSI_CONFERENCE_HELD_EVENT.equalsIgnoreCase(eventType)) {
            onConferenceHeld(0);
          } else if (XsiCallManager.XSI_CONFERENCE_RETRIEVED_EVENT.equalsIgnoreCase(eventType)) {
            onConferenceResumed(0);
          } else if (XsiCallManager.XSI_CONFERENCE_UPDATED_EVENT.equalsIgnoreCase(eventType)) {
            onConferenceUpdated(eventData);
          } else if (XsiCallManager.XSI_CONFERENCE_RELEASED_EVENT.equalsIgnoreCase(eventType)) {
            onConferenceReleased();
          }
        } catch (TypeException e) {
          Logger2.logException(TAG, "onEventReceived exception", e); // $NON-NLS-1$
        }
      }
    });
  }

  /**
   * Re-syncs the clock to the current call's answer time and shows the calling notification, then
   * hides the spinner and refreshes the UI. With no current call, only the spinner and UI steps
   * run.
   */
  private void updateCallsOnUi() {
    XsiCall xsiCall = currentCall;
    if (xsiCall != null) {
      initCallTimer(xsiCall.getAnswerTime());
      CallController.getInstance().getAppNotificationManager().showXsiCallingNotification();
    }
    onCallsUpdated();
  }

  private void onCallsUpdated() {
    hideBlockingSpinner();
    if (uiListener != null) {
      uiListener.updateUI();
    }
  }

  /**
   * Drops calls whose endpoint is not this phone's, and drops call ids already tracked, so a call
   * first added by a subscription event is not demoted. A new call becomes current and pushes the
   * previous current call, even a null one, into the background.
   */
  private void handleOriginatedCall(Variant callInfo) throws TypeException {
    Endpoint endpoint = getEndpoint(callInfo);
    if (!endpoint.endpointMatch) {
      return;
    }
    String callId = callInfo.getSubValue("callId").getString(); // $NON-NLS-1$
    XsiCall existingCall = xsiCallsMap.get(callId);
    if (existingCall != null) {
      return;
    }
    XsiCall newCall = extractCallDetails(callInfo, endpoint.endPointNumber, callId);
    backgroundCall = currentCall;
    currentCall = newCall;
    updateCallsOnUi();
  }

  /**
   * Unlike handleOriginatedCall, this overwrites an existing entry for the same id and leaves
   * current/background selection to the caller.
   */
  private XsiCall updateCall(Variant callInfo) throws TypeException {
    Endpoint endpoint = getEndpoint(callInfo);
    if (!endpoint.endpointMatch) {
      return null;
    }
    String callId = callInfo.getSubValue("callId").getString();
    XsiCall xsiCall = extractCallDetails(callInfo, endpoint.endPointNumber, callId);
    return xsiCall;
  }

  /**
   * Once any tracked call has call control, getEndpoint stops matching numbers and accepts every
   * call as belonging to this phone.
   */
  private boolean isEndpointOnMobile() {
    Collection<XsiCall> calls = xsiCallsMap.values();
    for (XsiCall call : calls) {
      if (call.hasCallControl()) {
        // if one of the calls has call control then all have
        return true;
      }
    }
    return false;
  }

  /**
   * A new incoming call is stored and marked waiting instead of becoming current; the call intent
   * then brings up the UI, where acceptWaitingCall or declineIncomingCall settles it. Repeated
   * events for an id that is already tracked are ignored.
   */
  private void handleReceivedCall(Variant callInfo) throws TypeException {
    Endpoint endpoint = getEndpoint(callInfo);
    if (!endpoint.endpointMatch) {
      return;
    }
    String callId = callInfo.getSubValue("callId").getString(); // $NON-NLS-1$
    XsiCall existingCall = xsiCallsMap.get(callId);
    if (existingCall != null) {
      return;
    }
    XsiCall xsiCall = extractCallDetails(callInfo, endpoint.endPointNumber, callId);

    xsiCall.waiting();

    CallController.getInstance().getCallIntentHelper().sendXsiCallIntent();
  }

  /**
   * In the shortcut branch endPointNumber stays null, and extractCallDetails reads a null number
   * as "grant call control".
   */
  private Endpoint getEndpoint(Variant callInfo) throws TypeException {
    Endpoint endpointInfo = new Endpoint();
    if (isEndpointOnMobile()) {
      // the phone is already in xsi call mode - don't need to check the number
      endpointInfo.endpointMatch = true;
    } else {
      endpointInfo = getEndpointInfo(callInfo);
    }
    return endpointInfo;
  }

  /**
   * SCA accounts match when endpoint/addressOfRecord appears in the incoming or outgoing line-port
   * list. Other accounts compare endpoint/address with the own number using libphonenumber's
   * isNumberMatch, and any result other than NO_MATCH or NOT_A_NUMBER counts. Example: own
   * "+14155550100" against "4155550100" gives NSN_MATCH, which is a match. A missing field returns
   * the default: no match and no number.
   */
  private Endpoint getEndpointInfo(Variant callInfo) throws TypeException {
    Endpoint endpointInfo = new Endpoint();
    CallController controller = CallController.getInstance();
    boolean isMnoSca = controller.getUCConfiguration().isMnoScaAccount();
    if (isMnoSca) {
      Variant info = callInfo.getSubValue("endpoint/addressOfRecord");
      if (info == null) {
        return endpointInfo;
      }
      String phoneAddress = info.getString();
      List<String> incomingLinePorts = controller.getScaIncomingLinePort();
      List<String> outgoingLinePorts = controller.getScaOutgoingLinePort();
      if (incomingLinePorts.contains(phoneAddress) || outgoingLinePorts.contains(phoneAddress)) {
        endpointInfo.endPointNumber = phoneAddress;
        endpointInfo.endpointMatch = true;
      }
    } else {
      Variant info = callInfo.getSubValue("endpoint/address");
      if (info == null) {
        return endpointInfo;
      }
      String phoneNumber = info.getString();
      // For non-SCA accounts the number is recorded even when it turns out not to match; only
      // endpointMatch tells the caller whether to use it.
      endpointInfo.endPointNumber = phoneNumber;

      String ownPhoneNumber = CallSettings.getInstance().getOwnPhoneNumber();
      MatchType match =
          PhoneNumberUtil.getInstance().isNumberMatch(ownPhoneNumber, phoneNumber);
      boolean endpointMatch =
          (!MatchType.NO_MATCH.equals(match) && !MatchType.NOT_A_NUMBER.equals(match));
      endpointInfo.endpointMatch = endpointMatch;
    }
    return endpointInfo;
  }

  /**
   * Builds the call state in five steps. A conference on a matching endpoint is stored with bare
   * participant calls. Without a call list, everything is released. Each call without an endpoint
   * element is a remote leg: it is merged into the conference or set aside. Each call with a
   * matching endpoint is stored and can turn on callControlAvailable. The set-aside legs are kept
   * only when control is available, and then current and background are chosen.
   */
  private void handleSubscriptionEvent(Variant eventData) throws TypeException {
    XsiConference xsiConference = null;
    boolean callControlAvailable = false;
    Variant conferenceInfo = eventData.getSubValue("conference");
    if (conferenceInfo != null) {
      Endpoint endpointInfo = getEndpointInfo(conferenceInfo);
      if (endpointInfo.endpointMatch) {
        String endpointType =
            conferenceInfo.getSubValue("endpoint").getSubValue("@args/type").getString();
        if (ENDPOINT_MOBILITY.equals(endpointType)) {
          callControlAvailable = CallSettings.getInstance().hasMobilityCallControl();
        } else if (ENDPOINT_ANYWHERE.equals(endpointType)) {
          callControlAvailable = CallSettings.getInstance().hasAnywhereCallControl(
              endpointInfo.endPointNumber);
        }
        Variant conferenceParticipantListValue =
            conferenceInfo.getSubValue("conferenceParticipantList/conferenceParticipant*", 4);
        if (conferenceParticipantListValue != null) {
          List<Variant> conferenceParticipantsList =
              conferenceParticipantListValue.getList();
          xsiConference = new XsiConference();
          xsiCallsMap.put("XSI_CONFERENCE", xsiConference);
          for (Variant participant : conferenceParticipantsList) {
            String callId = participant.getSubValue("callId").getString(); // $NON-NLS-1$
            XsiCall call = new XsiCall(callId);
            call.setCallControl(callControlAvailable);
            xsiConference.addParticipant(call);
          }
        }
      }
    }

    Variant callListValue = eventData.getSubValue("calls/call*", 4);
    if (callListValue == null) {
      releaseXsiCallLogic();
      return;
    }
    List<Variant> callsList = callListValue.getList();

    ArrayList<XsiCall> ordinaryCalls = new ArrayList<XsiCall>();
    for (Variant call : callsList) {
      String callId = (call.getSubValue("callId")).getString();
      if (call.getSubValue("endpoint") == null) {
        XsiCall newCall = extractCallDetails(call, callId);
        if (xsiConference != null && xsiConference.hasParticipant(newCall)) {
          // conference participant call
          newCall.setCallControl(callControlAvailable);
          xsiConference.updateParticipant(newCall);
          long conferenceAnswerTime = xsiConference.getAnswerTime();
          long callAnswerTime = newCall.getAnswerTime();
          // The conference keeps the earlier of its own answer time and this participant's.
          // Example: a conference at 5,000 and a participant at 3,000 give 3,000.
          if (conferenceAnswerTime > callAnswerTime) {
            conferenceAnswerTime = callAnswerTime;
          }
          xsiConference.setAnswerTime(conferenceAnswerTime);
          xsiCallsMap.put(callId, newCall);
        } else {
          // ordinary call
          ordinaryCalls.add(newCall);
        }
      } else {
        // call on Xsi
        Endpoint endpointInfo = getEndpointInfo(call);
        if (endpointInfo.endpointMatch) {
          XsiCall xsiCall = extractCallDetails(call, endpointInfo.endPointNumber, callId);
          if (xsiCall.hasCallControl()) {
            callControlAvailable = true;
          }
        }
      }
    }
    // Remote-only legs are stored only if the conference or some matched endpoint call grants call
    // control; otherwise they are discarded and may leave the map empty.
    if (callControlAvailable) {
      for (XsiCall newCall : ordinaryCalls) {
        newCall.setCallControl(true);
        xsiCallsMap.put(newCall.getCallId(), newCall);
      }
    }
    if (xsiCallsMap.isEmpty()) {
      releaseXsiCallLogic();
      return;
    }
    setInitialCurrentAndBackgroundCall(xsiConference);
    onActiveXsiCall();
  }

  /**
   * Works from the existing currentCall and backgroundCall values, since they are not reset first.
   * With more than one call, every alerting call is turned into a waiting call. With a conference,
   * the conference goes to the background and a non-participant call becomes current. Without one,
   * the first call becomes current, and a second call is ordered so that a held or
   * earlier-answered call ends up in the background.
   */
  private void setInitialCurrentAndBackgroundCall(XsiConference xsiConference) {
    boolean hasConference = (xsiConference != null);
    if (hasConference) {
      currentCall = xsiConference;
    }
    Collection<XsiCall> allCalls = xsiCallsMap.values();
    for (XsiCall call : allCalls) {
      if (allCalls.size() > 1 && call.isAlerting()) {
        // only one call can be alerting at a time
        call.waiting();
      }
      if (call.equals(currentCall) || call.equals(backgroundCall) || call.isWaiting()) {
        continue;
      }
      if (hasConference) {
        if (!xsiConference.hasParticipant(call) && !call.isConference()) {
          // second call (Conference is first)
          currentCall = call;
          backgroundCall = xsiConference;
        }
        // third call (conference and second are already set) - lost
      } else {
        if (currentCall == null) {
          // first call
          currentCall = call;
        } else if (backgroundCall != null) {
          // already have two calls - lost
          Logger2.logDebug(TAG, SUB_TAG + "already have two calls - call is lost ");
        } else {
          // second call
          if (currentCall.isHeld()) {
            backgroundCall = currentCall;
            currentCall = call;
          } else if (currentCall.getAnswerTime() > call.getAnswerTime()) {
            backgroundCall = call;
          } else {
            backgroundCall = currentCall;
            currentCall = call;
          }
        }
      }
    }
    // An alerting current call gets no clock; the timer starts once the call is answered and
    // updateCallsOnUi runs.
    if (currentCall != null && !currentCall.isAlerting()) {
      initCallTimer(currentCall.getAnswerTime());
    }
  }

  /**
   * A null number only comes from getEndpoint's shortcut and grants control directly; otherwise
   * the endpoint type decides. The fresh object replaces the map entry, and current/background are
   * re-pointed to it when XsiCall.equals reports them as the same call, so later state changes
   * land on the stored instance.
   */
  private XsiCall extractCallDetails(Variant info, String endPointNumber, String callId)
      throws TypeException {
    XsiCall call = extractCallDetails(info, callId);
    if (endPointNumber == null) {
      call.setCallControl(true);
    } else {
      String endpointType =
          info.getSubValue("endpoint").getSubValue("@args/type").getString();
      if (ENDPOINT_MOBILITY.equals(endpointType)) {
        call.setCallControl(CallSettings.getInstance().hasMobilityCallControl());
      } else if (ENDPOINT_ANYWHERE.equals(endpointType)) {
        call.setCallControl(CallSettings.getInstance().hasAnywhereCallControl(endPointNumber));
      }
    }
    xsiCallsMap.put(callId, call);
    if (currentCall != null && currentCall.equals(call)) {
      currentCall = call;
    } else if (backgroundCall != null && backgroundCall.equals(call)) {
      backgroundCall = call;
    }
    return call;
  }

  /**
   * A missing remote name or address becomes an empty string. The state field is read without a
   * null check, and answerTime is set only when it is present, so a call without one keeps
   * XsiCall's default.
   */
  private XsiCall extractCallDetails(Variant info, String callId) throws TypeException {
    XsiCall xsiCall = new XsiCall(callId);
    Variant name = info.getSubValue("remoteParty/name");
    if (name == null) {
      xsiCall.setName("");
    } else {
      xsiCall.setName(name.getString());
    }
    Variant address = info.getSubValue("remoteParty/address");
    if (address == null) {
      xsiCall.setAddress("");
    } else {
      xsiCall.setAddress(address.getString());
    }
    String state = info.getSubValue("state").getString(); // $NON-NLS-1$
    xsiCall.setState(state);
    Variant value = info.getSubValue("answerTime"); // $NON-NLS-1$
    if (value != null) {
      long answerTime = value.getInt();
      xsiCall.setAnswerTime(answerTime);
    }
    return xsiCall;
  }

  /**
   * With no current call, a hold toggle instead tears down the XSI state, since there is nothing
   * left to control.
   */
  public void toggleHold() {
    Logger2.logDebug(TAG, SUB_TAG + "toggleHold");
    if (currentCall == null) {
      releaseXsiCallLogic();
      return;
    }
    if (currentCall.isConference()) {
      toggleConferenceHold();
    } else {
      toggleCallHold();
    }
  }

  /**
   * The direction comes from the local held flag. On failure the handlers still notify the UI,
   * which puts its hold control back to the unchanged state.
   */
  private void toggleConferenceHold() {
    if (xsiManager == null) {
      return;
    }
    if (currentCall.isHeld()) {
      xsiManager.unholdConference(new IResultCallback() {
        @Override
        public void onRequestFinished(final int responseCode, final Variant data, int arg2,
            Map<String, String> arg3) {
          eventsPool.execute(new Runnable() {
            public void run() {
              onConferenceResumed(responseCode);
            }
          });
        }
      });
    } else {
      xsiManager.holdConference(new IResultCallback() {
        @Override
        public void onRequestFinished(final int responseCode, final Variant data, int arg2,
            Map<String, String> arg3) {
          eventsPool.execute(new Runnable() {
            public void run() {
              onConferenceHeld(responseCode);
            }
          });
        }
      });
    }
  }

  /**
   * Local hold state changes only after the server answers 0. A resume failure with response code
   * 4 is passed to handleResumeError; other failures, and every hold failure, change nothing and
   * show nothing. The callbacks act on whatever currentCall is when they run.
   */
  private void toggleCallHold() {
    if (xsiManager == null) {
      return;
    }
    if (currentCall.isHeld()) {
      xsiManager.talk(currentCall.getCallId(), new IResultCallback() {
        @Override
        public void onRequestFinished(final int responseCode, final Variant data, int arg2,
            Map<String, String> arg3) {
          eventsPool.execute(new Runnable() {
            public void run() {
              Logger2.logDebug(TAG, SUB_TAG + "resume onRequestFinished " + responseCode + " "
                  + data);
              if (responseCode == 0) {
                currentCall.resume();
                if (uiListener != null) {
                  uiListener.onHoldStateChanged(currentCall);
                }
              } else if (responseCode == 4) {
                handleResumeError(data);
              }
            }

          });
        }
      });
    } else {
      xsiManager.hold(currentCall.getCallId(), new IResultCallback() {
        @Override
        public void onRequestFinished(final int responseCode, final Variant data, int arg2,
            Map<String, String> arg3) {
          eventsPool.execute(new Runnable() {
            public void run() {
              Logger2.logDebug(TAG, SUB_TAG + "hold onRequestFinished " + responseCode + " " + data);
              if (responseCode == 0) {
                currentCall.hold();
                if (uiListener != null) {
                  uiListener.onHoldStateChanged(currentCall);
                }
              }
            }
          });
        }
      });
    }
  }

  /**
   * ENDPOINT_STATE_FOR_CALL_NOT_VALID gets a long toast of its own plus a hold-state refresh; a
   * missing error code, an unreadable one or any other code gets the generic failure toast.
   */
  private void handleResumeError(Variant data) {
    boolean wasParsed = false;
    long errorCode = 0;
    Variant errorCodeValue = data.getSubValue("ErrorInfo/errorCode", 1);
    if (errorCodeValue != null) {
      try {
        errorCode = errorCodeValue.getInt();
        wasParsed = true;
      } catch (TypeException e) {
        ToastUtils.showShortToast(ctx, ctx.getResources().getString(R.string.operation_failed));
        wasParsed = false;
      }
    }

    if (!wasParsed) {
      ToastUtils.showShortToast(ctx, ctx.getResources().getString(R.string.operation_failed));
    } else if (errorCode == ENDPOINT_STATE_FOR_CALL_NOT_VALID) {
      ToastUtils.showLongToast(ctx, ctx.getResources().getString(R.string.bw_error_100021));
      if (uiListener != null) {
        uiListener.onHoldStateChanged(currentCall);
      }
    } else {
      ToastUtils.showShortToast(ctx, ctx.getResources().getString(R.string.operation_failed));
    }

  }

  /**
   * The spinner is shown before the checks, so every early path below must hide it, which
   * releaseXsiCallLogic and onCallsUpdated both do. A conference is handed to
   * startAddParticipantCall. An active call with control is held first, and newCall is sent only
   * after the hold succeeds; otherwise the number is dialled directly.
   */
  public void startNewCall(final Activity activity, final String number) {
    Logger2.logDebug(TAG, SUB_TAG + "startNewCall");
    if (xsiManager == null) {
      return;
    }
    showBlockingSpinner(activity, R.string.dialing);
    if (currentCall == null) {
      releaseXsiCallLogic();
      return;
    } else if (currentCall.isConference()) {
      startAddParticipantCall(activity, number);
      return;
    }
    if (!currentCall.isHeld() && isCallControlEnabled()) {
      xsiManager.hold(currentCall.getCallId(), new IResultCallback() {
        @Override
        public void onRequestFinished(final int responseCode, final Variant data, int arg2,
            Map<String, String> arg3) {
          eventsPool.execute(new Runnable() {
            public void run() {
              startNewCallHoldFinished(number, responseCode, data);
            }
          });
        }
      });
    } else {
      startNewCallAfterHold(number);
    }
  }

  /**
   * Both spinner methods are synchronized, so a show on the caller's thread and a hide from the
   * executor do not interleave.
   */
  private synchronized void showBlockingSpinner(Activity activity, int message) {
    CallController.getInstance().showBlockingSpinner(activity, message);
  }

  private synchronized void hideBlockingSpinner() {
    CallController.getInstance().hideBlockingSpinner();
  }

  /**
   * The conference is put on hold before dialling. The new call then arrives through an originated
   * event as the current call, with the conference in the background, ready for
   * startTransferToBackgroundCall to join it.
   */
  public void startAddParticipantCall(final Activity activity, final String number) {
    if (xsiManager == null) {
      return;
    }
    showBlockingSpinner(activity, R.string.conferencing);
    Logger2.logDebug(TAG, SUB_TAG + "startAddParticipantCall");
    if (currentCall == null) {
      releaseXsiCallLogic();
      return;
    }
    if (currentCall.isHeld()) {
      startNewCallAfterHold(number);
    } else {
      xsiManager.holdConference(new IResultCallback() {
        @Override
        public void onRequestFinished(final int responseCode, final Variant data, int arg2,
            Map<String, String> arg3) {
          eventsPool.execute(new Runnable() {
            public void run() {
              startNewCallHoldFinished(number, responseCode, data);
            }
          });
        }
      });
    }
  }

  /**
   * Only failure is handled here. On success the new call and the spinner hide come from the later
   * XSI_CALL_ORIGINATED_EVENT, which runs updateCallsOnUi.
   */
  private void startNewCallAfterHold(String number) {
    Logger2.logDebug(TAG, SUB_TAG + "startNewCallAfterHold");
    if (xsiManager == null) {
      return;
    }
    xsiManager.newCall(number, null, null, null, null, null, null, new IResultCallback() {
      @Override
      public void onRequestFinished(final int responseCode, final Variant data, int arg2,
          Map<String, String> arg3) {
        eventsPool.execute(new Runnable() {
          public void run() {
            Logger2.logDebug(TAG, SUB_TAG + "startNewCall onRequestFinished "
                + responseCode + " " + data);
            if (responseCode != 0) {
              ToastUtils.showShortToast(ctx,
                  ctx.getResources().getString(R.string.operation_failed));
              updateCallsOnUi();
            }
          }
        });
      }
    });
  }

  /**
   * Runs in two steps: hold the current call unless it is already held, then resume the background
   * call. The pointers are exchanged only after both succeed. If the hold succeeds but the resume
   * fails, the current call stays held and the pointers stay unchanged.
   */
  public void swap(final Activity activity) {
    if (xsiManager == null) {
      return;
    }
    showBlockingSpinner(activity, R.string.swapping);
    Logger2.logDebug(TAG, SUB_TAG + "swap");
    if (currentCall == null) {
      releaseXsiCallLogic();
      return;
    }
    if (backgroundCall == null) {
      onCallsUpdated();
      return;
    }
    if (currentCall.isHeld()) {
      swapResumeBackgroundCall();
    } else {
      xsiManager.hold(currentCall.getCallId(), new IResultCallback() {
        @Override
        public void onRequestFinished(final int responseCode, final Variant data, int arg2,
            Map<String, String> arg3) {
          eventsPool.execute(new Runnable() {
            public void run() {
              Logger2.logDebug(TAG, SUB_TAG + "swap hold currentCall onRequestFinished "
                  + responseCode + " " + data);
              if (responseCode == 0) {
                currentCall.hold();
                if (uiListener != null) {
                  uiListener.onHoldStateChanged(currentCall);
                }
                swapResumeBackgroundCall();
              } else {
                ToastUtils.showShortToast(ctx,
                    ctx.getString(R.string.operation_failed));
                onCallsUpdated();
              }
            }
          });
        }
      });
    }
  }

  /**
   * When the background entry is the conference, the current call is added to it instead of being
   * transferred. Otherwise the current and background calls are joined by consult transfer, and
   * success clears all XSI state, since neither leg remains on this phone. The method relies on a
   * background call existing.
   */
  public void startTransferToBackgroundCall(final Activity activity) {
    if (xsiManager == null) {
      return;
    }
    showBlockingSpinner(activity, R.string.transferring);
    Logger2.logDebug(TAG, SUB_TAG + "startTransferToBackgroundCall");
    if (currentCall == null) {
      releaseXsiCallLogic();
      return;
    }
    if (backgroundCall.isConference()) {
      addParticipant(activity);
    } else {
      xsiManager.consultTransfer(currentCall.getCallId(), backgroundCall.getCallId(),
          new IResultCallback() {
            @Override
            public void onRequestFinished(final int responseCode, final Variant data, int arg2,
                Map<String, String> arg3) {
              eventsPool.execute(new Runnable() {
                public void run() {
                  Logger2.logDebug(TAG, SUB_TAG + "attendedTransfer onRequestFinished "
                      + responseCode + " " + data);
                  onTransferToBackgroundCallCompleted(responseCode);
                }
              });
            }
          });
    }
  }

  /**
   * The call id is captured before the request, so the completion ends the call that was
   * transferred even if currentCall has changed in the meantime.
   */
  public void startDirectTransfer(final Activity activity, final String number) {
    Logger2.logDebug(TAG, SUB_TAG + "startDirectTransfer");
    if (xsiManager == null) {
      return;
    }
    showBlockingSpinner(activity, R.string.transferring);
    if (currentCall == null) {
      releaseXsiCallLogic();
      return;
    }
    final String transferredCallId = currentCall.getCallId();
    xsiManager.blindTransfer(transferredCallId, number, false, new IResultCallback() {
      @Override
      public void onRequestFinished(final int responseCode, final Variant data, int arg2,
          Map<String, String> arg3) {
        eventsPool.execute(new Runnable() {
          public void run() {
            Logger2.logDebug(TAG, SUB_TAG + "blindTransfer onRequestFinished "
                + responseCode + " " + data);
            onTransferCompleted(transferredCallId, responseCode);
          }
        });
      }
    });
  }

  /**
   * Needs two calls; with only one, it just refreshes the UI. On success a local conference is
   * built from both calls with the earlier answer time (5,000 and 3,000 give 3,000). It is stored
   * under the conference key and becomes the only current call, while both participants keep their
   * own map entries.
   */
  public void merge(final Activity activity) {
    if (xsiManager == null) {
      return;
    }
    showBlockingSpinner(activity, R.string.merging);
    Logger2.logDebug(TAG, SUB_TAG + "merge");
    if (currentCall == null) {
      releaseXsiCallLogic();
      return;
    }
    if (backgroundCall == null) {
      onCallsUpdated();
      return;
    }
    String[] calls = {
        currentCall.getCallId(), backgroundCall.getCallId()};
    xsiManager.startConference(calls, new IResultCallback() {
      @Override
      public void onRequestFinished(final int responseCode, final Variant data, int arg2,
          Map<String, String> arg3) {
        eventsPool.execute(new Runnable() {
          public void run() {
            Logger2.logDebug(TAG, SUB_TAG + "startConference onRequestFinished "
                + responseCode + " " + data);
            if (responseCode == 0) {
              XsiConference xsiConference = new XsiConference();
              xsiConference.addParticipant(currentCall);
              xsiConference.addParticipant(backgroundCall);
              long answerTime = currentCall.getAnswerTime();
              long backgroundAnswerTime = backgroundCall.getAnswerTime();
              if (answerTime > backgroundAnswerTime) {
                answerTime = backgroundAnswerTime;
              }
              xsiConference.setAnswerTime(answerTime);
              xsiCallsMap.put("XSI_CONFERENCE", xsiConference);
              backgroundCall = null;
              currentCall = xsiConference;
              updateCallsOnUi();
            } else {
              handleErrorCode(data);
              onCallsUpdated();
            }
          }
        });
      }
    });
  }

  /**
   * Adds the current call to the tracked conference. On success the background entry, which is the
   * conference when called from startTransferToBackgroundCall, becomes current again. The
   * conference is looked up without a null check.
   */
  public void addParticipant(final Activity activity) {
    if (xsiManager == null) {
      return;
    }
    showBlockingSpinner(activity, R.string.conferencing);
    Logger2.logDebug(TAG, SUB_TAG + "addParticipant");
    if (currentCall == null) {
      releaseXsiCallLogic();
      return;
    }
    String addedParticipantCallId = currentCall.getCallId();
    xsiManager.addParticipantToConference(addedParticipantCallId, new IResultCallback() {
      @Override
      public void onRequestFinished(final int responseCode, final Variant data, int arg2,
          Map<String, String> arg3) {
        eventsPool.execute(new Runnable() {
          public void run() {
            Logger2.logDebug(TAG, SUB_TAG + "addParticipant onRequestFinished "
                + responseCode + " " + data);
            if (responseCode == 0) {
              XsiConference xsiConference =
                  (XsiConference) xsiCallsMap.get("XSI_CONFERENCE");
              xsiConference.addParticipant(currentCall);
              currentCall = backgroundCall;
              backgroundCall = null;
              updateCallsOnUi();
            } else {
              handleErrorCode(data);
              onCallsUpdated();
            }
          }
        });
      }
    });
  }

  /**
   * With no current call, nothing is sent. A waiting call keeps the state alive so it can still be
   * answered or declined; otherwise everything is released. A conference is ended as a whole under
   * its map key, so onCallEnded also drops its participants.
   */
  public void endCall(final Activity activity) {
    if (xsiManager == null) {
      return;
    }
    showBlockingSpinner(activity, R.string.ending);
    Logger2.logDebug(TAG, SUB_TAG + "endCall");
    if (currentCall == null) {
      if (getWaitingCall() == null) {
        releaseXsiCallLogic();
      }
      return;
    }
    if (currentCall.isConference()) {
      xsiManager.endConference(new IResultCallback() {
        @Override
        public void onRequestFinished(final int responseCode, final Variant data, int arg2,
            Map<String, String> arg3) {
          eventsPool.execute(new Runnable() {
            public void run() {
              onEndCallFinished("XSI_CONFERENCE", responseCode, data);
            }
          });
        }
      });
    } else {
      final String endedCallId = currentCall.getCallId();
      xsiManager.releaseCall(endedCallId, false, 0, new IResultCallback() {
        @Override
        public void onRequestFinished(final int responseCode, final Variant data, int arg2,
            Map<String, String> arg3) {
          eventsPool.execute(new Runnable() {
            public void run() {
              onEndCallFinished(endedCallId, responseCode, data);
            }
          });
        }
      });
    }
  }

  /**
   * False when there is no current call. This gates received calls in onEventReceived, the hold
   * step in startNewCall and the resume step in unholdBackgroundCallOnCallEnd.
   */
  public boolean isCallControlEnabled() {
    return currentCall != null && (currentCall.hasCallControl());
  }

  public boolean hasCall() {
    return currentCall != null;
  }

  public boolean hasBackgroundCall() {
    return backgroundCall != null;
  }

  /**
   * Checks the map and not currentCall, so it is true even while the conference sits in the
   * background.
   */
  public boolean hasConference() {
    return xsiCallsMap.get("XSI_CONFERENCE") != null;
  }

  /**
   * Skipped when no native call is in progress or when an XSI call is already tracked. The
   * response is only checked for a non-empty call list before handleCalls opens the event channel;
   * the call objects come from events delivered later on that channel.
   */
  private void getCalls() {
    // send a request for an active call
    if (xsiManager == null) {
      return;
    }
    if (!CallController.getInstance().isNativeCallInProgress() || hasCall()) {
      Logger2.logDebug(TAG, SUB_TAG + "getCalls return - no CS calls or already in xsi call "
          + "class:" + this.toString() + " hash: " + hashCode());
      return;
    }
    Logger2.logDebug(TAG, SUB_TAG + "getCalls  " + "class:"
        + this.toString() + " hash: " + hashCode());
    xsiManager.getCalls(new IResultCallback() {
      @Override
      public void onRequestFinished(final int responseCode, final Variant data, int arg2,
          Map<String, String> arg3) {
        eventsPool.execute(new Runnable() {
          public void run() {
            Logger2.logDebug(TAG, SUB_TAG + "getCalls onRequestFinished " + data);
            if (responseCode == 0) {
              handleCalls(data);
            }
          }

        });
      }
    });
  }

  /**
   * The trigger listener fires once and is then cleared, so only the first subscription after
   * setTriggerUIListener opens the call-control UI.
   */
  private void onActiveXsiCall() {
    Logger2.logDebug(TAG, SUB_TAG + "onActiveXsiCall");
    if (triggerUiListener != null) {
      Logger2.logDebug(TAG, SUB_TAG + "notifyUI");
      triggerUiListener.onExistingXsiCalls();
      triggerUiListener = null;
    }
    updateCallsOnUi();
  }

  /**
   * If a call is already tracked and a trigger listener is waiting, the listener is told at once
   * and no fetch happens; unlike onActiveXsiCall, this path keeps the listener. Calls are fetched
   * only for OTT-registered configurations.
   */
  public void initXsiCallLogic() {
    Logger2.logDebug(TAG, SUB_TAG + "initXsiCallLogic");
    if (hasCall() && triggerUiListener != null) {
      triggerUiListener.onExistingXsiCalls();
      return;
    }
    if (CallController.getInstance().getUCConfiguration().isOttRegistered()) {
      getCalls();
    }
  }

  /**
   * Network changes are passed to XsiManager and ignored when there is none.
   */
  public void internetAvailable() {
    if (xsiManager == null) {
      return;
    }
    xsiManager.networkAvailable();
  }

  public void internetUnavailable() {
    if (xsiManager == null) {
      return;
    }
    xsiManager.networkUnavailable();
  }

  /**
   * Called only after the current call is held. On success the resumed background call and the
   * held current call trade places.
   */
  private void swapResumeBackgroundCall() {
    if (xsiManager == null) {
      return;
    }
    xsiManager.talk(backgroundCall.getCallId(), new IResultCallback() {
      @Override
      public void onRequestFinished(final int responseCode, final Variant data, int arg2,
          Map<String, String> arg3) {
        eventsPool.execute(new Runnable() {
          public void run() {
            Logger2.logDebug(TAG, SUB_TAG + "swap resume backgroundCall onRequestFinished "
                + responseCode + " " + data);
            if (responseCode == 0) {
              backgroundCall.resume();
              XsiCall temp = currentCall;
              currentCall = backgroundCall;
              backgroundCall = temp;
              updateCallsOnUi();
            } else {
              ToastUtils.showShortToast(ctx,
                  ctx.getString(R.string.operation_failed));
              onCallsUpdated();
            }
          }
        });
      }
    });
  }

  /**
   * Removes the call first; ending the conference key also drops every participant entry. Then a
   * conference participant is only taken out of the conference. An ended current call is replaced
   * by the background call, which is resumed if held. An ended background call is cleared, and any
   * other id is reported as a terminated waiting call. Finally an empty map releases everything,
   * no current call fires the end listener, and otherwise the UI is refreshed.
   */
  private void onCallEnded(String endedCallId) {
    Logger2.logDebug(TAG, SUB_TAG + "callEnded " + endedCallId);
    endCallLock.lock();
    try {
      XsiConference xsiConference =
          (XsiConference) xsiCallsMap.get("XSI_CONFERENCE");
      XsiCall endedCall = xsiCallsMap.remove(endedCallId);
      if (xsiConference != null && endedCallId.equals("XSI_CONFERENCE")) {
        List<XsiCall> participants = xsiConference.getParticipants();
        for (XsiCall participant : participants) {
          xsiCallsMap.remove(participant.getCallId());
        }
      }
      if (xsiConference != null && xsiConference.hasParticipant(endedCall)) {
        Logger2.logDebug(TAG, SUB_TAG + "callEnded confernece participant removed");
        xsiConference.removeParticipant(endedCall);
      } else if (currentCall != null && endedCallId.equals(currentCall.getCallId())) {
        currentCall = backgroundCall;
        backgroundCall = null;
        if (currentCall != null) {
          Logger2.logDebug(TAG, SUB_TAG
              + "callEnded currentCall ended, backgroundCall set to current");
          unholdBackgroundCallOnCallEnd();
        }
      } else if (backgroundCall != null && endedCallId.equals(backgroundCall.getCallId())) {
        Logger2.logDebug(TAG, SUB_TAG + "callEnded backgroundCall ended");
        backgroundCall = null;
      } else if (uiListener != null) {
        uiListener.onWaitingCallTerminated();
      }
      if (xsiCallsMap.isEmpty()) {
        releaseXsiCallLogic();
      } else if (currentCall == null) {
        hideBlockingSpinner();
        onCallEnded();
      } else {
        updateCallsOnUi();
      }
    } catch (Exception e) {
      // Any exception is logged instead of thrown, and the finally block always unlocks, so one
      // bad update cannot block later ones.
      Logger2.logException(TAG, "onCallEnded - unexpected exception", e);
    } finally {
      endCallLock.unlock();
    }
  }

  /**
   * Cancels the notification, hides the spinner, empties the map and pointers, stops the clock,
   * unregisters the event channel unless it is disconnected and then fires the end listener. It
   * repeats these steps on every call, even when nothing is tracked.
   */
  public void releaseXsiCallLogic() {
    Logger2.logDebug(TAG, SUB_TAG + "releaseXsiCallLogic");
    CallController controller = CallController.getInstance();
    if (controller != null) {
      CallNotificationManager notificationManager =
          controller.getAppNotificationManager();
      if (notificationManager != null) {
        notificationManager.cancelXsiCallingNotification();
      }
      hideBlockingSpinner();
    }
    xsiCallsMap.clear();
    currentCall = null;
    backgroundCall = null;
    cancelCallTimer();

    if (xsiManager != null && xsiManager.getEventChannelStatus() != 0) { // 0 - disconnected
      Logger2.logDebug(TAG, SUB_TAG + "close event channel");
      xsiManager.unregisterForEventPackage(2);
    }
    onCallEnded();
  }

  /**
   * Synchronized with setEndCallListener and removeEndCallListener, so the listener cannot be
   * swapped while it is being notified.
   */
  private synchronized void onCallEnded() {
    if (endCallListener != null) {
      Logger2.logDebug(TAG, SUB_TAG + "onAllCallsEnded close UI ");
      endCallListener.onCallEnded();
    }
  }

  /**
   * Detaches the phone listener first, so an off-hook or ringing change cannot start the logic
   * again during teardown, then releases the state and shuts down the manager. After this,
   * xsiManager is null and requests do nothing.
   */
  public void clearXsiCallLogic() {
    CallController.getInstance().removePhoneStateListener(xsiPhoneStateListener);
    releaseXsiCallLogic();
    clearXsiManager();
  }

  /**
   * The field is nulled under a class-wide lock before logout starts, so concurrent callers see no
   * manager. release runs in the logout callback, whatever the response code.
   */
  private void clearXsiManager() {
    synchronized (XsiCallManager.class) {
      if (xsiManager != null) {
        final XsiManager xsiManagerFinal = xsiManager;
        xsiManager = null;
        xsiManagerFinal.jLogout(new IResultCallback() {
          @Override
          public void onRequestFinished(int responseCode, Variant data, int arg2,
              Map<String, String> arg3) {
            xsiManagerFinal.release();
          }
        });
      }
    }
  }

  /**
   * A successful blind transfer ends the transferred call locally; a failure leaves every call in
   * place and only refreshes the UI.
   */
  private void onTransferCompleted(String transferredCallId, int responseCode) {
    if (responseCode == 0) {
      onCallEnded(transferredCallId);
    } else { // failed
      ToastUtils.showShortToast(ctx, ctx.getString(R.string.operation_failed));
      onCallsUpdated();
    }
  }

  /**
   * Runs after the background call has been promoted to current, so a call that was on hold
   * resumes automatically once the other call ends.
   */
  private void unholdBackgroundCallOnCallEnd() {
    if (isCallControlEnabled() && currentCall.isHeld()) {
      toggleCallHold();
    }
  }

  /**
   * A successful consult transfer leaves neither call on this phone, so everything is released
   * instead of ending the calls one by one.
   */
  private void onTransferToBackgroundCallCompleted(int responseCode) {
    if (responseCode == 0) {
      releaseXsiCallLogic();
    } else { // failed
      ToastUtils.showShortToast(ctx, ctx.getString(R.string.operation_failed));
      onCallsUpdated();
    }
  }

  /**
   * Idle releases all XSI state; off-hook and ringing start it. Repeated starts make no request,
   * because getCalls returns early once a call is tracked.
   */
  private class XsiPhoneStateListener implements TelephonyStateListener {
    @Override
    public void onCallStateChanged(int state, String incomingNumber) {
      switch (state) {
        case TelephonyManager.CALL_STATE_IDLE: {
          releaseXsiCallLogic();
          break;
        }
        case TelephonyManager.CALL_STATE_OFFHOOK:
        case TelephonyManager.CALL_STATE_RINGING: {
          initXsiCallLogic();
          break;
        }
        default:
          break;
      }
    }
  }

  /**
   * A success, or an error code saying the call or conference no longer exists, removes the call
   * locally. If the code cannot be read, it stays -1 and the failure path shows the ending-failed
   * toast and hides the spinner.
   */
  private void onEndCallFinished(String endedCallId, int responseCode, Variant data) {
    Logger2.logDebug(TAG, SUB_TAG + "onEndCallFinished onRequestFinished "
        + responseCode + " " + data);
    if (responseCode == 0) {
      onCallEnded(endedCallId);
    } else {
      long errorCode = -1;
      try {
        errorCode = data.getSubValue("ErrorInfo/errorCode", 1).getInt();
      } catch (Exception e) {
        Logger2.logException(TAG, "onEndCallFinished exception", e);
      }
      boolean isCallAlreadyEnded =
          (errorCode == NO_CALL_PRESENT || errorCode == NO_CONFERENCE_PRESENT);
      if (isCallAlreadyEnded) {
        onCallEnded(endedCallId);
      } else {
        ToastUtils.showShortToast(ctx, ctx.getString(R.string.ending_failed));
        hideBlockingSpinner();
      }
    }
  }

  /**
   * Shared by the single-call and conference paths. On a successful hold the current call is
   * marked held locally before dialling; on failure nothing is dialled and the UI is refreshed.
   */
  private void startNewCallHoldFinished(String number, int responseCode, Variant data) {
    Logger2.logDebug(TAG, SUB_TAG + "startNewCall hold currentCall onRequestFinished "
        + responseCode + " " + data);
    if (responseCode == 0) {
      currentCall.hold();
      if (uiListener != null) {
        uiListener.onHoldStateChanged(currentCall);
      }
      startNewCallAfterHold(number);
    } else {
      ToastUtils.showShortToast(ctx,
          ctx.getResources().getString(R.string.operation_failed));
      updateCallsOnUi();
    }
  }

  /**
   * Opens the event channel only when the response lists at least one call and the channel is
   * disconnected, so an existing channel is never registered twice.
   */
  private void handleCalls(Variant data) {
    if (xsiManager == null) {
      return;
    }
    Variant callList = data.getSubValue("Calls/call*", 4);
    if (callList == null) {
      return;
    }
    if (xsiManager.getEventChannelStatus() == 0) { // 0 - disconnected
      Logger2.logDebug(TAG, SUB_TAG + "open event channel ");
      xsiManager.registerForEventPackage(2);
    }
  }

  /**
   * An unknown call id only refreshes the UI. The call is marked alerting before the request. On
   * success the previous current call moves to the background and the answered call becomes
   * current, and when there was no current call the call intent opens the UI. The UI is refreshed
   * on both outcomes.
   */
  public void acceptWaitingCall(Activity activity, String callId) {
    if (xsiManager == null) {
      return;
    }
    final XsiCall callToAnswer = xsiCallsMap.get(callId);
    if (callToAnswer == null) {
      updateCallsOnUi();
      return;
    }
    showBlockingSpinner(activity, R.string.answering);
    callToAnswer.alerting();
    xsiManager.talk(callId, new IResultCallback() {
      @Override
      public void onRequestFinished(final int responseCode, final Variant data,
          int arg2, Map<String, String> arg3) {
        eventsPool.execute(new Runnable() {
          public void run() {
            Logger2.logDebug(TAG, SUB_TAG + "acceptWaitingCall onRequestFinished "
                + responseCode + " " + data);
            if (responseCode == 0) {
              boolean isNoCurrentCall = (currentCall == null);
              backgroundCall = currentCall;
              currentCall = callToAnswer;
              if (isNoCurrentCall) {
                CallController.getInstance().getCallIntentHelper().sendXsiCallIntent();
              }
            } else {
              ToastUtils.showShortToast(ctx,
                  ctx.getResources().getString(R.string.operation_failed));
            }
            updateCallsOnUi();
          }

        });
      }
    });
  }

  /**
   * The entry is dropped from the map before the server replies, so later events no longer see it
   * as waiting; the UI is refreshed once the reply arrives, whatever its code.
   */
  public void declineIncomingCall(String declinedCallId) {
    if (xsiManager == null) {
      return;
    }
    xsiCallsMap.remove(declinedCallId);
    xsiManager.releaseCall(declinedCallId, true, 0, new IResultCallback() {
      @Override
      public void onRequestFinished(final int responseCode, final Variant data, int arg2,
          Map<String, String> arg3) {
        eventsPool.execute(new Runnable() {
          public void run() {
            updateCallsOnUi();
          }
        });
      }
    });
    if (currentCall == null) {
      // currentCall and backgroundCall may never be initiated if there are two
      // incoming calls
      releaseXsiCallLogic();
    }
  }

  /**
   * Used by the merge and add-participant failure paths. Each known error code maps to its own
   * message string, and null data, a missing code, an unknown code or a parse exception all fall
   * back to the generic failure toast.
   */
  private void handleErrorCode(Variant data) {
    Logger2.logDebug(TAG, SUB_TAG + "handleErrorCode data " + data);
    if (data == null) {
      ToastUtils.showShortToast(ctx, ctx.getResources().getString(R.string.operation_failed));
      return;
    }
    try {
      Variant errorValue = data.getSubValue("ErrorInfo/errorCode", 1);
      if (errorValue == null) {
        ToastUtils.showShortToast(ctx, ctx.getResources().getString(R.string.operation_failed));
        return;
      }
      long errorCode = errorValue.getInt();
      if (errorCode == ALREADY_AT_MAX_PARTICIPANTS) {
        ToastUtils
            .showShortToast(ctx, ctx.getResources().getString(R.string.bw_error_110649));
      } else if (errorCode == BLOCKED_BY_SESSION_ADMIN) {
        ToastUtils
            .showShortToast(ctx, ctx.getResources().getString(R.string.bw_error_100026));
      } else if (errorCode == BLOCKED_BY_ZONE_CALLING_RESTRICTIONS) {
        ToastUtils
            .showShortToast(ctx, ctx.getResources().getString(R.string.bw_error_100022));
      } else if (errorCode == EMERGENCY_CALL_PRESENT) {
        ToastUtils
            .showShortToast(ctx, ctx.getResources().getString(R.string.bw_error_110581));
      } else if (errorCode == NO_CONFERENCE_PRESENT) {
        ToastUtils
            .showShortToast(ctx, ctx.getResources().getString(R.string.bw_error_110640));
      } else if (errorCode == NO_CALL_PRESENT) {
        ToastUtils
            .showShortToast(ctx, ctx.getResources().getString(R.string.bw_error_101002));
      } else if (errorCode == CALL_ALREADY_IN_CONFERENCE) {
        ToastUtils
            .showShortToast(ctx, ctx.getResources().getString(R.string.bw_error_110648));
      } else {
        ToastUtils.showShortToast(ctx, ctx.getResources().getString(R.string.operation_failed));
      }
    } catch (Exception e) {
      ToastUtils.showShortToast(ctx, ctx.getResources().getString(R.string.operation_failed));
      Logger2.logException(TAG, "handleErrorCode exception", e);
    }
  }

  /**
   * Ignored when a conference is already tracked, for example one built locally by merge. Only
   * participant ids already in the map join, each taking the conference's call-control flag. The
   * answer time starts at the current clock and falls to the earliest participant's; example:
   * clock 10,000 with participants at 4,000 and 6,000 gives 4,000. The conference becomes the only
   * current call.
   */
  private void onConferenceStarted(Variant eventData) throws TypeException {
    if (xsiCallsMap.get("XSI_CONFERENCE") != null) {
      // already exists - ignore
      return;
    }
    Variant conferenceInfo = eventData.getSubValue("conference");
    boolean callControlAvailable = false;
    if (conferenceInfo != null) {
      Endpoint endpointInfo = getEndpointInfo(conferenceInfo);
      if (endpointInfo.endpointMatch) {
        String endpointType =
            conferenceInfo.getSubValue("endpoint").getSubValue("@args/type").getString();
        if (ENDPOINT_MOBILITY.equals(endpointType)) {
          callControlAvailable = CallSettings.getInstance().hasMobilityCallControl();
        } else if (ENDPOINT_ANYWHERE.equals(endpointType)) {
          callControlAvailable = CallSettings.getInstance().hasAnywhereCallControl(
              endpointInfo.endPointNumber);
        }
        Variant conferenceParticipantListValue =
            conferenceInfo.getSubValue("conferenceParticipantList/conferenceParticipant*", 4);
        if (conferenceParticipantListValue != null) {
          List<Variant> conferenceParticipantsList =
              conferenceParticipantListValue.getList();
          XsiConference xsiConference = new XsiConference();
          long conferenceAnswerTime = System.currentTimeMillis();
          for (Variant participant : conferenceParticipantsList) {
            String callId = participant.getSubValue("callId").getString(); // $NON-NLS-1$
            XsiCall call = xsiCallsMap.get(callId);
            if (call != null) {
              long callAnswerTime = call.getAnswerTime();
              if (conferenceAnswerTime > callAnswerTime) {
                conferenceAnswerTime = callAnswerTime;
              }
              call.setCallControl(callControlAvailable);
              xsiConference.addParticipant(call);
            }
          }
          xsiConference.setAnswerTime(conferenceAnswerTime);
          xsiCallsMap.put("XSI_CONFERENCE", xsiConference);
          backgroundCall = null;
          currentCall = xsiConference;
          updateCallsOnUi();
        }
      }
    }
  }

  /**
   * Used for both events and request results and acts on currentCall as the conference. On failure
   * the hold state stays as it was, but the UI is still refreshed so it shows the unchanged state.
   */
  private void onConferenceResumed(int responseCode) {
    Logger2.logDebug(TAG, SUB_TAG + "onConferenceResumed " + responseCode);
    if (responseCode == 0) {
      currentCall.resume();
    }
    if (uiListener != null) {
      uiListener.onHoldStateChanged(currentCall);
    }
  }

  private void onConferenceHeld(int responseCode) {
    Logger2.logDebug(TAG, SUB_TAG + "onConferenceHeld " + responseCode);
    if (responseCode == 0) {
      currentCall.hold();
    }
    if (uiListener != null) {
      uiListener.onHoldStateChanged(currentCall);
    }
  }

  /**
   * If the conference endpoint no longer matches this phone, the conference is ended locally with
   * all its participants. Otherwise its participants are reconciled with the listed call ids: ids
   * no longer listed are removed and listed ones are looked up in the map and added.
   */
  private void onConferenceUpdated(Variant eventData) throws TypeException {
    XsiConference xsiConference =
        (XsiConference) xsiCallsMap.get("XSI_CONFERENCE");
    if (xsiConference == null) {
      return;
    }
    Variant conferenceInfo = eventData.getSubValue("conference");
    if (conferenceInfo != null) {
      Endpoint endpointInfo = getEndpointInfo(conferenceInfo);
      if (!endpointInfo.endpointMatch) {
        onCallEnded("XSI_CONFERENCE");
        return;
      }
      Variant conferenceParticipantListValue =
          conferenceInfo.getSubValue("conferenceParticipantList/conferenceParticipant*", 4);
      if (conferenceParticipantListValue != null) {
        List<Variant> conferenceParticipantsList = conferenceParticipantListValue.getList();
        ArrayList<String> callIds = new ArrayList<String>();
        for (Variant participant : conferenceParticipantsList) {
          String callId = participant.getSubValue("callId").getString();
          callIds.add(callId);
        }
        List<XsiCall> participants = xsiConference.getParticipants();
        for (XsiCall participant : participants) {
          // remove all that are not found in the new data
          if (!callIds.contains(participant.getCallId())) {
            xsiConference.removeParticipant(participant);
          }
        }
        for (String callId : callIds) {
          // add new ones
          XsiCall participant = xsiCallsMap.get(callId);
          if (!xsiConference.hasParticipant(participant)) {
            xsiConference.addParticipant(participant);
          }
        }
        updateCallsOnUi();
      }
    }
  }

  /**
   * With exactly one participant left, that call takes the conference's slot, current or
   * background, and keeps its own map entry. With any other count, the conference and all its
   * participants are ended through onCallEnded.
   */
  private void onConferenceReleased() {
    XsiConference xsiConference =
        (XsiConference) xsiCallsMap.get("XSI_CONFERENCE");
    if (xsiConference == null) {
      return;
    }
    List<XsiCall> participants = xsiConference.getParticipants();
    int size = participants.size();
    if (size == 1) {
      xsiCallsMap.remove("XSI_CONFERENCE");
      if (xsiConference.equals(currentCall)) {
        currentCall = participants.get(0);
      } else {
        backgroundCall = participants.get(0);
      }
      updateCallsOnUi();
    } else {
      onCallEnded("XSI_CONFERENCE");
    }
  }

  /**
   * Result of an endpoint check; the defaults mean "not this phone" with no number. A match with a
   * null number marks getEndpoint's shortcut, which makes extractCallDetails grant call control.
   */
  private static class Endpoint {
    boolean endpointMatch = false;
    String endPointNumber = null;
  }
}
