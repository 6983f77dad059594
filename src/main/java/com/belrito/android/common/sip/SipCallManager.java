/*
 * Keeps the app's VoIP calls and tracks which one is current. User actions become VoIPManager
 * requests, and VoIPManager call events become Call state changes and CallEventListener
 * notifications. Calls live in a CallInfoHolder looked up by id, and currentCallId (-1 for none)
 * picks the call that mute, hold, DTMF, video and transfer act on. Hold, swap, waiting-call accept
 * and hold-before-dial all start with holdCurrentCallWithListener, whose HoldResumeFinish result
 * code picks a follow-up that runs on a new thread. Mobile phone state changes come in through a
 * TelephonyStateListener and reject, hang up or hold VoIP calls.
 */
package com.belrito.android.common.sip;

import android.content.Context;
import android.media.AudioManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;

import com.belrito.android.common.calls.Call;
import com.belrito.android.common.calls.CallHelper;
import com.belrito.android.common.calls.CallInfoHolder;
import com.belrito.android.common.calls.CallInfoUpdateListener;
import com.belrito.android.common.calls.PhoneCallStateHandler;
import com.belrito.android.common.calls.TelephonyStateListener;
import com.belrito.android.common.calls.VideoViewsAspectRatioListener;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.chat2.CallInfoObserver;
import com.belrito.android.common.chat2.CallRecordingManager;
import com.belrito.android.common.config.TestNumber;
import com.belrito.android.common.permission.PermissionChecker;
import com.belrito.android.log.Logger2;
import com.belrito.android.log.ToastUtils;
import com.belrito.android.util.AppUtils;
import com.belrito.android.util.StringUtils;
import com.belrito.android.xsilibrary.directory.DirectoryEntry;
import com.belrito.voipclient.IUri;
import com.belrito.voipclient.IVoIPCall;
import com.belrito.voipclient.IVoIPCall.HoldResumeFinish;

import org.belrito.app.res.AppResources;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class SipCallManager
{
	/**
	 * Engine facade that every call request goes through; the ids passed to it are the same ids
	 * used as keys in callInfoHolder.
	 */
	private VoIPManager voipManager;
	/**
	 * Receiver of UI-facing call events; most notifications check it for null, so events raised
	 * before setListener are dropped.
	 */
	private CallEventListener listener;
	private CallController callController;
	private AudioManager audioManager;
	private Context context;
	public static final String logTag = Logger2.buildCcTag(SipCallManager.class);
	/**
	 * True only when Build.MODEL is one of the model strings listed in the constructor;
	 * onPhoneIdle then re-applies the communication audio mode.
	 */
	private boolean audioModeResetNeeded;
	/**
	 * Receives aspect-ratio and remote video start/stop events for the current call; while null
	 * those events are dropped.
	 */
	private VideoViewsAspectRatioListener videoListener;
	/**
	 * Per-number lookup service; the listener that lookupCallerInfo registers with it fills a
	 * DirectoryEntry in place and triggers notifyCallInfoGathered.
	 */
	private CallInfoObserver contactLookup;

	/**
	 * Every direct access to this holder in the class is made from a synchronized method or a
	 * synchronized(this) block.
	 */
	private CallInfoHolder callInfoHolder = new CallInfoHolder();

	/**
	 * -1 means no current call; updateCurrentCallId writes it when the list empties, and
	 * isCurrentCallVideo and getCurrentCall read it.
	 */
	private int currentCallId = -1;

	/**
	 * Set by markReleased and never cleared here; while true, onPhoneOffHook hangs up an accepted
	 * current call instead of holding it.
	 */
	private boolean released = false;

	/**
	 * Registers for phone state changes at construction, so telephony events can reach this
	 * manager before setListener is called.
	 */
	public SipCallManager(Context context, CallController callController, VoIPManager voipManager, PhoneCallStateHandler handler, CallInfoObserver contactLookup)
	{
		this.context = context;
		this.callController = callController;
		this.contactLookup = contactLookup;
		this.voipManager = voipManager;
		this.audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);

		handler.addListener(new CallStateListener());
		
		// Devices whose audio mode is reset when a mobile call ends
		
		String  [] afflictedPhones = new String  [] { "SM-G870A","SM-G900A","SM-G900F","SM-G900FD","SM-G900H","SM-G900P","SM-G900T","SM-G900V","SM-G900W8","SM-G900S", "SM-G906S","SM-G900K","SM-G906K","SM-G900L","SM-G906L","SM-G903F"};
		String thisPhone = Build.MODEL;
	    
		// The match is an exact, case-sensitive string comparison: "SM-G900F" matches, but a model
		// string with an extra suffix does not.
		audioModeResetNeeded = Arrays.asList(afflictedPhones).contains(thisPhone);
		

	}

	/**
	 * Maps the three TelephonyManager call states onto the private handlers; any other state value
	 * is ignored.
	 */
	private class CallStateListener implements TelephonyStateListener
	{
		@Override
		public void onCallStateChanged(int state, String incomingNumber)
		{
			if (state == TelephonyManager.CALL_STATE_RINGING)
			{
				onPhoneRinging();
			}
			else if (state == TelephonyManager.CALL_STATE_OFFHOOK)
			{
				onPhoneOffHook();
			}
			else if (state == TelephonyManager.CALL_STATE_IDLE)
			{
				onPhoneIdle();
			}
		}
	}

	public synchronized boolean hasCalls()
	{
		return !callInfoHolder.getCallsList().isEmpty();
	}

	public void setListener(CallEventListener listener)
	{
		this.listener = listener;
	}

	/**
	 * Only an accepted or handed-over call gets terminateCall here; either way the call leaves the
	 * list. If it was current, the first remaining call takes over: with calls [7, 9] and current
	 * 7, endCall(7) leaves current 9.
	 */
	public synchronized void endCall(int callId)
	{
		Call call = getCall(callId);
		if (call != null && call.isAcceptedOrHandover())
		{
			call.terminateCall();
			callInfoHolder.removeCall(callId);
		}
		else
		{
			callInfoHolder.removeCall(callId);
		}

		if (currentCallId == callId)
		{
			updateCurrentCallId();
		}
	}

	/**
	 * Marks the current call's transfer as completed before asking the engine to transfer it to
	 * phoneNumber; does nothing without a current call.
	 */
	public void transferCall(String phoneNumber)
	{
		Call call = getCurrentCall();
		if (call == null)
		{
			return;
		}
		call.transferCompleted();
		voipManager.transferCall(call.getId(), phoneNumber);
	}

	/**
	 * The engine reject goes first and the local Call is terminated next; endCall then removes it
	 * and, if it was current, moves the current id.
	 */
	public void rejectCall(int callId)
	{
		Logger2.logDebug(logTag, "2call rejectCall");
		voipManager.rejectCall(callId);
		Call call = getCall(callId);
		if (call != null)
		{
			call.terminateCall();
		}
		endCall(callId);
	}

	/**
	 * The local video flag is set before the engine request, so listeners that read Call.isVideo
	 * see the new value at once.
	 */
	public void enableVideo()
	{
		Call call = getCurrentCall();
		if (call != null)
		{
			enableVideoForCall(call.getId());
			voipManager.addVideo(call.getId());
		}
	}

	public void disableVideo()
	{
		Call call = getCurrentCall();
		if (call != null)
		{
			disableVideoForCall(call.getId());
			voipManager.removeVideo(call.getId());
		}
	}

	/**
	 * The isTerminated guard stops a second hangup request for a call already marked terminated;
	 * the call stays in the list until endCall runs, for example from onCallTerminated.
	 */
	public void hangupCurrentCall()
	{
		Call call = getCurrentCall();
		if (call != null && !call.isTerminated())
		{
			call.terminateCall();
			voipManager.hangupCall(call.getId());
		}
	}

	public void hangupCall(int callId)
	{
		Call call = getCall(callId);
		if (call != null && !call.isTerminated())
		{
			call.terminateCall();
			voipManager.hangupCall(callId);
		}
	}

	/**
	 * Chooses by the local hold flag: a held current call is resumed, any other current call is
	 * held.
	 */
	public void toggleHold()
	{
		Call call = getCurrentCall();
		if (call != null)
		{
			if (call.isOnHold())
			{
				resumeHeldCall();
			}
			else
			{
				holdCurrentCall();
			}
		}
	}

	/**
	 * Result codes 0 and 1 take the thread named for success, 2 the one named for failure, and
	 * other codes do nothing.
	 */
	private void holdCurrentCall()
	{
		holdCurrentCallWithListener(new HoldResumeFinish()
		{
			@Override public void Complete(int operationResult)
			{
				
				switch (operationResult)
				{

				case 0:
				case 1:
				{
					// The thread looks up the current call again because currentCallId can change
					// between the hold request and its completion.
					new Thread("ExplicitHoldOperationSuccessThread")
					{
						@Override public void run()
						{
							Call call = getCurrentCall();
							if (call != null)
							{
								// shouldn't hold if remote already hold
								if (call.isRemoteHold())
								{
									if (listener != null)
									{
										listener.onRemoteHold();
									}
								}
								else
								{
									call.holdCall();
									if (listener != null)
									{
										listener.onExecuteCurrentCallHold();
									}
								}
							}
						}
					}.start();
				}
				break;
				case 2:
				{
					// On failure the call's resumed state is restored so the UI does not show it
					// as held, unless the remote side holds it.
					new Thread("ExplicitHoldOperationFailedThread")
					{
						@Override public void run()
						{
							Call call = getCurrentCall();
							if (call != null)
							{
								// shouldn't hold if remote already hold
								if (call.isRemoteHold())
								{
									if (listener != null)
									{
										listener.onRemoteHold();
									}
								}
								else
								{
									call.resumeCall();
									if (listener != null)
									{
										listener.onExecuteCurrentCallResume();
									}
								}
							}
						}
					}.start();
				}
				break;
				
				default:
					break;
				}
			}
		});
	}

	/**
	 * Refuses with a toast while a mobile call is in progress and sends nothing to the engine.
	 * Otherwise it resumes currentCallId; on success the audio mode is switched back to
	 * MODE_IN_COMMUNICATION (onPhoneOffHook sets MODE_NORMAL) before the call is marked resumed.
	 */
	private void resumeHeldCall()
	{
		if (CallController.getInstance().isNativeCallInProgress())
		{
			String msg = context.getString(AppResources.ResourceStrings.autohold_by_mobile_call_in_progress);
			ToastUtils.showShortToast(context, msg);
		}
		else
		{
			IVoIPCall.HoldResumeFinish resumeListener = new HoldResumeFinish()
			{
				@Override public void Complete(int operationResult)
				{
					switch (operationResult)
					{

					case 0:
					case 1:
					{
						new Thread("ExplicitResumeOperationSuccessThread")
						{
							@Override public void run()
							{
								Call call = getCurrentCall();
								if (call != null)
								{
									audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
									call.resumeCall();
									if (listener != null)
									{
										listener.onExecuteCurrentCallResume();
									}
								}
							}
						}.start();
					}
					break;
					case 2:
					{
						// A failed resume leaves the Call's state unchanged and only tells the
						// listener whether the call is held remotely or locally.
						new Thread("ExplicitResumeOperationFailedThread")
						{
							@Override public void run()
							{
								Call call = getCurrentCall();
								if (call != null)
								{
									if (call.isRemoteHold())
									{
										if (listener != null)
										{
											listener.onRemoteHold();
										}
									}
									else
									{

										if (listener != null)
										{
											listener.onExecuteCurrentCallHold();
										}

									}
								}
							}
						}.start();
					}
					break;
					
					default:
						break;
					}
				}
			};
			// The current call is checked when the request is sent, and the id read here is the
			// one the engine resumes.
			if (getCurrentCall() != null)
			{
				voipManager.resumeCall(currentCallId, resumeListener);
			}
		}
	}

	/**
	 * The local flag and the engine request both target currentCallId, so a call that stops being
	 * current between them is not muted.
	 */
	public void muteCurrentCall()
	{
		Call call = getCurrentCall();
		if (call != null)
		{
			call.muteCall();
			voipManager.muteCall(currentCallId);
		}
	}

	public void unmuteCurrentCall()
	{
		Call call = getCurrentCall();
		if (call != null)
		{
			call.unmuteCall();
			voipManager.unmuteCall(currentCallId);
		}
	}

	public synchronized Call getCurrentCall()
	{
		return callInfoHolder.getCall(currentCallId);
	}

	public synchronized boolean hasMultipleCalls()
	{
		return callInfoHolder.getCallsList().size() > 1;
	}

	public synchronized ArrayList<Call> getCallsList()
	{
		return callInfoHolder.getCallsList();
	}

	/**
	 * With no current call every call is returned; with calls [3, 5, 8] and current 5 the result
	 * is [3, 8].
	 */
	public synchronized ArrayList<Call> getOtherCalls()
	{
		ArrayList<Call> otherCalls = new ArrayList<Call>();
		ArrayList<Call> calls = callInfoHolder.getCallsList();
		Call current = getCurrentCall();
		for (Call call : calls)
		{
			if (current != null && current.getId() == call.getId())
			{
				continue;
			}
			otherCalls.add(call);
		}
		return otherCalls;
	}

	/**
	 * True when the current call is flagged talk-first, or when two or more calls exist and some
	 * non-current call is flagged talk-first.
	 */
	public synchronized boolean hasTransferCandidate()
	{
		if (getCurrentCall() != null && getCurrentCall().isTransferTalkFirst())
		{
			return true;
		}
		if (hasMultipleCalls())
		{
			ArrayList<Call> callsList = callInfoHolder.getCallsList();
			for (int i = 0, size = callsList.size(); i < size; ++i)
			{
				Call call = callsList.get(i);
				if (call != null && call.getId() != currentCallId && call.isTransferTalkFirst())
				{
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Returns the first call in list order whose isConference is true, or null.
	 */
	public synchronized Call getConferenceCall()
	{
		ArrayList<Call> callsList = callInfoHolder.getCallsList();
		for (int i = 0, size = callsList.size(); i < size; ++i)
		{
			Call call = callsList.get(i);
			if (call != null && call.isConference())
			{
				return call;
			}
		}
		return null;
	}

	/**
	 * currentCallId is set before the engine accept so getCurrentCall resolves to the answered
	 * call. A call that arrived as video has its video flag cleared, so it is answered as audio
	 * only.
	 */
	public void acceptIncomingAudioCall(int callId)
	{
		Logger2.logError(logTag, "[videocall] 2call acceptIncoming " + callId);
		CallController.getInstance().notifyInCall();
		currentCallId = callId;
		audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
		Call currentCall = getCurrentCall();
		if (currentCall != null && currentCall.isVideo())
		{
			disableVideoForCall(callId);
		}
		voipManager.acceptIncomingAudioCall(callId);
		Logger2.logError(logTag, "[videocall] 2call after acceptIncoming ");

	}

	/**
	 * Same order as the audio accept: current id, audio mode, then the engine accept, with the
	 * video flag left as it arrived.
	 */
	public void acceptIncomingVideoCall(int callId)
	{
		Logger2.logDebug(logTag, "[videocall] acceptIncomingVideoCall");
		CallController.getInstance().notifyInCall();
		currentCallId = callId;
		audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
		voipManager.acceptIncomingVideoCall(callId);
	}

	/**
	 * Synchronized so the DTMF thread in sendWaitingDtmfs and UI calls send digits one at a time.
	 */
	public synchronized void sendDtmf(char dtmf)
	{
		Call call = getCurrentCall();
		if (call == null)
		{
			return;
		}
		voipManager.sendDTMF(call.getId(), dtmf);
	}

	/**
	 * Holds the current call before answering callId. Code 0 marks the held call locally and then
	 * falls through; code 1, which holdCurrentCallWithListener passes for a call already held
	 * remotely, skips the local mark.
	 */
	public void acceptWaitingCall(final boolean isVideo, final int callId)
	{
		Logger2.logDebug(logTag, "[videocall] acceptWaitingCall " + callId);
		holdCurrentCallWithListener(new HoldResumeFinish()
		{
			@Override public void Complete(int operationResult)
			{
				switch (operationResult)
				{
				case 0:
				{
					Call call = getCurrentCall();
					if (call != null)
					{
						call.holdCall();
					}
				}
				// falls through to start the success thread
				case 1:
				{
					new Thread("ExplicitHoldOperationSuccessThread")
					{
						@Override public void run()
						{
							// Captured before the accept, which moves currentCallId to callId, so
							// the listener gets the old call first and the new call second.
							Call bgCall = getCurrentCall();
							Logger2.logDebug(logTag, "[videocall] operationSuccessed");
							if (isVideo)
							{
								acceptIncomingVideoCall(callId);
							}
							else
							{
								acceptIncomingAudioCall(callId);
							}
							Call newCurrentCall = getCurrentCall();
							if (newCurrentCall != null)
							{
								listener.onAcceptWaitingCallSuccess(bgCall, newCurrentCall);
							}
						}
					}.start();
				}
				break;
				case 2:
				{
					new Thread("ExplicitHoldOperationFailedThread")
					{
						@Override public void run()
						{
							listener.onAcceptWaitingCallFailed();
						}
					}.start();
				}
				break;
				default:
					break;
				}
			}
		});
	}

	/**
	 * With no current call the listener is never invoked, so no follow-up runs. A remote-held call
	 * gets Complete(1) at once on the caller's thread with no engine request.
	 */
	private void holdCurrentCallWithListener(HoldResumeFinish listener)
	{
		Call call = getCurrentCall();
		if (call != null)
		{
			if (call.isRemoteHold())
			{
				listener.Complete(1);
			}
			else
			{
				voipManager.holdCallWithListener(currentCallId, listener);
			}
		}
	}

	/**
	 * After the current call is held, targetCall becomes current and is resumed unless the remote
	 * side holds it. With current 4 and target 6: hold 4, set current to 6, resume 6, then
	 * onSwapSuccess(call 4, call 6). Nothing happens if the target left the list meanwhile.
	 */
	public void swapCall(final Call targetCall)
	{
		holdCurrentCallWithListener(new HoldResumeFinish()
		{
			@Override public void Complete(int operationResult)
			{
				switch (operationResult)
				{
				case 0:
				{
					Call call = getCurrentCall();
					if (call != null)
					{
						call.holdCall();
					}
				}
				// falls through to start the success thread
				case 1:
				{
					new Thread("ExplicitHoldOperationSuccessThread")
					{
						@Override public void run()
						{
							Logger2.logDebug(logTag, "[videocall] operationSuccessed is called holdListener");
							if (targetCall != null && getCall(targetCall.getId()) != null)
							{
								Call bgCall = getCurrentCall();
								currentCallId = targetCall.getId();
								if (!getCurrentCall().isRemoteHold())
								{
									resumeHeldCall();
								}
								listener.onSwapSuccess(bgCall, targetCall);
							}
						}
					}.start();
				}
				break;
				case 2:
				{
					new Thread("ExplicitHoldOperationFailedThread")
					{
						@Override public void run()
						{
							Logger2.logDebug(logTag, "[videocall] onExplicitHoldFail is called");
							listener.onSwapFailed();
						}
					}.start();
				}
				break;
				
				default:
					break;
				}
			}
		});
	}

	/**
	 * Has three outcomes. With SIP inactive, only a missed-call notification is shown and the call
	 * is neither added nor rejected. When the manager is busy, the call is rejected and a
	 * missed-call notification is shown. Otherwise the call is added and announced. A null remote
	 * URI drops the event before any of these.
	 */
	void onIncomingCall2(IVoIPCall call, boolean isVideo)
	{
		IUri remoteUri = call.callUri();

		if (remoteUri == null) {
			Logger2.logDebug(logTag, "[videocall] onIncomingCall uri is null no meaningful info to display");
			return;
		}
	
		int callID = call.getCallID();
		Logger2.logDebug(logTag, "[videocall] onIncomingCall " + callID);

		String paiName = remoteUri.getDisplayName();
		String paiNumber = remoteUri.getUserName();
		String domain = remoteUri.getDomain();
		String redirectingNumber = call.getRedirectingNumber();

		if (!CallController.getInstance().isSipActive())
		{
			callController.showMissedCallsNotification(remoteUri);
	
		}
		else if (hasIncomingCall() || hasWaitingCall() || CallController.getInstance().isNativeCallInProgress() || CallController.getInstance().hasXsiCall() || hasAtLeastTwoCalls() || !PermissionChecker.hasAudioPermission())
		{

			if (!PermissionChecker.hasAudioPermission()) {
				ToastUtils.showShortToast(context, String.format(
						context.getString(AppResources.ResourceStrings.permission_error),
						context.getString(
								AppResources.ResourceStrings.permission_group_audio)));
			}

			rejectCall(callID);
			callController.showMissedCallsNotification(remoteUri);
		}
		else
		{

			if (CallController.getInstance().shouldShowVoipCallWarning())
			{
				ToastUtils.showShortToast(context, context.getString(AppResources.ResourceStrings.voip_over_celluar_warn));
			}

			// This entry is shared with the new Call, so a later lookup fills the call's contact
			// info in place.
			DirectoryEntry callContactInfo = new DirectoryEntry();
			Call incomingCall;
			if (hasCurrentCall())
			{
				// waiting call
				incomingCall = new Call(callID, callContactInfo, 4, isVideo, redirectingNumber);
			}
			else
			{
				// ringing incoming call
				incomingCall = new Call(callID, callContactInfo, 2, isVideo, redirectingNumber);
				// The recording state is reset only for a first call, not for a waiting call that
				// joins an existing one.
				CallRecordingManager.getInstance().reset();
			}

			// The call is added before the lookup so notifyCallInfoGathered can find it by id.
			synchronized (this)
			{
				callInfoHolder.addCall(incomingCall);
			}

			incomingCall.setPaiName(paiName);
			incomingCall.setPaiNumber(paiNumber);
			incomingCall.updateDisplayInformation();

			// lookup before show to user
			if (!TextUtils.isEmpty(paiNumber))
			{
				// With user "1001" and domain "host" the lookup key is "1001@host";
				// lookupCallerInfo then pulls the number out with AppUtils.extractNumber.
				String fullNumber = paiNumber;
				if (!TextUtils.isEmpty(domain))
				{
					fullNumber = fullNumber + "@" + domain;
				}
				// if a lookup's taking place, callback onCallInfoGathered()
				// will be called afterwards
				lookupCallerInfo(fullNumber, callContactInfo, callID);
			}

			listener.onNewIncomingCall(incomingCall);
			Logger2.logStatus(logTag, "onIncomingCall()#finished");
		}
	}


	/**
	 * Ignored for calls with a redirecting number. A new number replaces both name and number.
	 * With a single remote party, that party's display name is cleared and looked up again by the
	 * new number. A name alone only updates the displayed name.
	 */
	void updateCallerId(int callId, String number, String name)
	{
		Call call;
		synchronized (this)
		{
			call = callInfoHolder.getCall(callId);
		}
		if (call == null)
		{
			return;
		}
		if (!TextUtils.isEmpty(call.getRedirectingNumber()))
		{
			return;
		}
		boolean hasNumber = !TextUtils.isEmpty(number);
		boolean hasName = !TextUtils.isEmpty(name);
		if (hasNumber)
		{
			call.setPaiName(name);
			call.setPaiNumber(number);

			// with a single remote party, clear its display name and look it up again by the new number
			DirectoryEntry contactInfo = null;
			if (call.getRemoteContactInfosList().size() == 1)
			{
				contactInfo = call.getCallContactInfo();
				contactInfo.setDisplayName("");
			}
			call.updateDisplayInformation();

			if (listener != null)
			{
				listener.onCallUpdated(call);
				listener.onCallEstablished(call);
			}
			if (contactInfo != null)
			{
				lookupCallerInfo(number, contactInfo, callId);
			}
		}
		else if (hasName)
		{
			call.setPaiName(name);
			call.updateDisplayInformation();

			if (listener != null)
			{
				listener.onCallInfoGathered(call);
			}
		}
	}

	/**
	 * Writes the extracted number into entry. An empty result sets the unknown-caller string as
	 * both number and display name. FAC numbers skip the directory lookup. Listeners are notified
	 * right away in every case, and a lookup answer later triggers a second notification.
	 */
	private void lookupCallerInfo(String userName, final DirectoryEntry entry, final int callId)
	{
		String paiNumber = AppUtils.extractNumber(userName);
		Logger2.logVerbose(logTag, "[lookup] extract info for number: " + paiNumber);
		boolean isNumberEmpty = TextUtils.isEmpty(paiNumber);
		entry.setNumber(paiNumber);

		if (isNumberEmpty)
		{
			String unknownUser = context.getString(AppResources.ResourceStrings.call_unknown);
			entry.setNumber(unknownUser);
			entry.setDisplayName(unknownUser);
		}
		else if (!CallHelper.isFACNumber(paiNumber))
		{
			contactLookup.registerCallInfoListener(paiNumber, new CallInfoUpdateListener()
			{
				@Override
				public void onCallInfoUpdated(String displayName, String firstName, String lastName)
				{
					entry.setDisplayName(displayName);
					entry.setFirstName(firstName);
					entry.setLastName(lastName);
					notifyCallInfoGathered(callId);
				}
			});
		}
		
		notifyCallInfoGathered(callId);
	}

	/**
	 * Display information is rebuilt under the lock and the listener is called outside it; if the
	 * call has ended meanwhile, nothing is reported.
	 */
	private void notifyCallInfoGathered(int callId)
	{
		Call call;
		synchronized (this)
		{
			call = callInfoHolder.getCall(callId);
			if (call == null)
			{
				return;
			}
			call.updateDisplayInformation();
		}

		if (listener != null)
		{
			listener.onCallInfoGathered(call);
		}
	}


	public synchronized Call getCall(int callId)
	{
		return callInfoHolder.getCall(callId);
	}

	public synchronized boolean hasIncomingCall()
	{
		return hasCallInState(2);
	}

	public synchronized boolean hasWaitingCall()
	{
		return hasCallInState(4);
	}

	/**
	 * Compares Call.getState against the given value and stops at the first match; null entries
	 * are skipped.
	 */
	private synchronized boolean hasCallInState(int state)
	{
		ArrayList<Call> callsList = callInfoHolder.getCallsList();
		for (int i = 0, size = callsList.size(); i < size; ++i)
		{
			Call call = callsList.get(i);
			if ((call != null) && (call.getState() == state))
			{
				return true;
			}
		}
		return false;
	}

	private Call getIncomingCall()
	{
		return getCallInState(2);
	}

	private Call getWaitingCall()
	{
		return getCallInState(4);
	}

	private synchronized Call getCallInState(int state)
	{
		ArrayList<Call> callsList = callInfoHolder.getCallsList();
		for (int i = 0, size = callsList.size(); i < size; ++i)
		{
			Call call = callsList.get(i);
			if ((call != null) && (call.getState() == state))
			{
				return call;
			}
		}
		return null;
	}

	/**
	 * Same test as hasMultipleCalls, written as >= 2.
	 */
	public synchronized boolean hasAtLeastTwoCalls()
	{
		return callInfoHolder.getCallsList().size() >= 2;
	}

	private boolean hasCurrentCall()
	{
		return getCurrentCall() != null;
	}

	/**
	 * Passes -1 as callType, which startOutgoingCall stores on the new Call unchanged.
	 */
	public void makeCall(boolean isVideo, String number, boolean isConference, ArrayList<String> dtmfToSend, boolean explAuth, String explAuthTag)
	{
		makeCallWithHold(isVideo, number, -1, isConference, dtmfToSend, explAuth, explAuthTag);
	}

	/**
	 * With a current call, dialing waits until the hold completes; a failed hold (code 2) shows an
	 * error toast and dials nothing. The call held here is passed on as bgCall so the new call is
	 * reported as added beside it.
	 */
	public void makeCallWithHold(final boolean isVideo, final String number, final int callType, final boolean isConference, final ArrayList<String> dtmfToSend, final boolean explAuth, final String explAuthTag)
	{
		if (CallController.getInstance().shouldShowVoipCallWarning())
		{
			ToastUtils.showShortToast(context, context.getString(AppResources.ResourceStrings.voip_over_celluar_warn));
		}
		final Call currentCall = getCurrentCall();
		if (currentCall != null)
		{
			holdCurrentCallWithListener(new HoldResumeFinish()
			{
				@Override public void Complete(int operationResult)
				{
					switch (operationResult)
					{
					case 0:
					{
						Call call = getCurrentCall();
						if (call != null)
						{
							call.holdCall();
						}
					}
					// falls through to start the success thread
					case 1:
					{
						new Thread("ExplicitHoldOperationSuccessThread")
						{
							@Override public void run()
							{
								Logger2.logDebug(logTag, "[videocall] operationSuccessed is called holdListener");
								startOutgoingCall(isVideo, number, currentCall, callType, isConference, dtmfToSend, explAuth, explAuthTag);
							}
						}.start();
					}
					break;
					case 2:
					{
						new Thread("ExplicitHoldOperationFailedThread")
						{
							@Override public void run()
							{
								Logger2.logDebug(logTag, "[videocall] onExplicitHoldFail is called");
								ToastUtils.showShortToast(context, context.getString(AppResources.ResourceStrings.call_establish_failure));
							}
						}.start();
					}
					break;
					
					default:
						break;
					}
				}
			});
		}
		else
		{
			startOutgoingCall(isVideo, number, null, callType, isConference, dtmfToSend, explAuth, explAuthTag);
		}
	}

	/**
	 * A null engine call shows a toast, and notifyNoCall runs only if no current call remains.
	 * Otherwise the new call, created in state 1, becomes current. It is announced as added beside
	 * bgCall (FAC calls are not announced), or as a new outgoing call when it is the first call.
	 */
	private synchronized void startOutgoingCall(boolean isVideo, String number, Call bgCall, int callType, boolean isConference, ArrayList<String> delayedDtmf, boolean explAuth, String explAuthTag)
	{
		String sipNumber = AppUtils.toSipNumber(number);
		IVoIPCall outgoingCall = voipManager.startOutgoingCall(sipNumber, isVideo);
		if (outgoingCall == null)
		{
			ToastUtils.showShortToast(context, context.getString(AppResources.ResourceStrings.call_establish_failure));

			if (!hasCurrentCall())
			{
				CallController.getInstance().notifyNoCall();
			}
			return;
		}
		CallController.getInstance().notifyInCall();
		if (listener != null)
		{
			listener.onCallRinging();
		}
		DirectoryEntry callContactInfo = new DirectoryEntry();
		int callID = outgoingCall.getCallID();
		currentCallId = callID;

		// outgoing call
		Call call = new Call(callID, callContactInfo, 1, isVideo, callType, isConference, delayedDtmf, explAuth, explAuthTag);
		callInfoHolder.addCall(call);

		if (bgCall != null)
		{
			if (!call.isFAC() && listener != null)
			{
				listener.onCallAdded(bgCall, call);
			}
		}
		else
		{	// new call is the first call
			audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
			CallRecordingManager.getInstance().reset();
			if (listener != null)
			{
				listener.onNewOutgoingCall(call);
			}
		}
		// The lookup runs last, with the SIP-formatted number, so the listener has already seen
		// the call when caller details arrive.
		lookupCallerInfo(sipNumber, callContactInfo, callID);
	}

	/**
	 * Takes the partner id from the current call. When that is -1, it searches for a talk-first
	 * call pointing back at the current one: with current 12 holding -1 and call 10 holding 12,
	 * firstCallId is 10 and the engine gets transferCall(10, 12).
	 */
	public synchronized void completeTalkFirstTransfer()
	{
		Call call = getCurrentCall();
		if (call == null)
		{
			return;
		}
		int firstCallId = call.getTransferTalkFirstId();
		int secondCallId = currentCallId;
		if (firstCallId == -1)
		{
			ArrayList<Call> callsList = callInfoHolder.getCallsList();
			for (int i = 0, size = callsList.size(); i < size; ++i)
			{
				Call c = callsList.get(i);
				if (c != null && c.getId() != currentCallId && c.isTransferTalkFirst() && c.getTransferTalkFirstId() == currentCallId)
				{
					firstCallId = c.getId();
					break;
				}
			}
		}
		if (firstCallId != -1)
		{
			call.transferCompleted();
			Call c = getCall(firstCallId);
			if (c != null)
			{
				c.transferCompleted();
			}
			voipManager.transferCall(firstCallId, secondCallId);
		}
	}

	/**
	 * Pairs the current call with the first other call in list order: with calls [2, 5] and
	 * current 5, secondCallId is 2 and the engine gets transferCall(2, 5).
	 */
	public synchronized void completeTransfer()
	{
		Call call = getCurrentCall();
		if (call == null)
		{
			return;
		}
		int firstCallId = call.getId();
		int secondCallId = -1;
		ArrayList<Call> callsList = callInfoHolder.getCallsList();
		for (int i = 0, size = callsList.size(); i < size; ++i)
		{
			Call c = callsList.get(i);
			if (c != null && c.getId() != currentCallId)
			{
				secondCallId = c.getId();
				break;
			}
		}
		if (secondCallId != -1)
		{
			call.transferCompleted();
			Call c = getCall(secondCallId);
			if (c != null)
			{
				c.transferCompleted();
			}
			voipManager.transferCall(secondCallId, firstCallId);
		}
	}

	private synchronized void disableVideoForCall(int callId)
	{
		Call call = callInfoHolder.getCall(callId);
		if (call != null)
		{
			call.setVideo(false);
		}
	}

	private synchronized void enableVideoForCall(int callId)
	{
		Call call = callInfoHolder.getCall(callId);
		if (call != null)
		{
			call.setVideo(true);
		}
	}

	private synchronized boolean isOutgoingCall(int callId)
	{
		Call call = callInfoHolder.getCall(callId);
		return call != null && call.isOutgoing();
	}

	/**
	 * With no current id, the answer falls back to the first call's video flag, or false when
	 * there are no calls.
	 */
	public synchronized boolean isCurrentCallVideo()
	{
		if (currentCallId == -1)
		{
			ArrayList<Call> callsList = callInfoHolder.getCallsList();
			if (callsList.isEmpty())
			{
				return false;
			}
			else
			{
				return callsList.get(0).isVideo();
			}
		}
		return isVideoCall(currentCallId);
	}

	/**
	 * The new participant's entry is added and the conference is marked as starting on the current
	 * call before the engine request is sent.
	 */
	public void addConferenceParticipant(String phoneNumber, boolean makeBold)
	{
		Logger2.logDebug(logTag, "conf: addConfParticipant");
		Call call = getCurrentCall();
		if (call != null)
		{
			String sipNumber = AppUtils.toSipNumber(phoneNumber);
			IUri uri = voipManager.createUri(sipNumber);

			DirectoryEntry callContactInfo = new DirectoryEntry();
			callContactInfo.setNumber(AppUtils.extractNumber(phoneNumber));
			call.addRemoteContactInfo(callContactInfo);
			call.initConference();

			IUri[] uris = {uri};
			voipManager.startConferenceCallWithUris(currentCallId, uris, makeBold);
		}
	}

	/**
	 * Each other call is marked as a pending participant and its contact entry is added to the
	 * current call. Ids follow getOtherCalls order: calls [1, 2, 3] with current 2 give {1, 3}.
	 */
	public void mergeCallsIntoConference(boolean makeBold)
	{
		Logger2.logDebug(logTag, "conf: addConfParticipant");
		Call call = getCurrentCall();
		if (hasMultipleCalls() && call != null)
		{
			ArrayList<Call> allCallsExceptCurrent = getOtherCalls();
			int[] callIds = new int[allCallsExceptCurrent.size()];
			for (int i = 0; i < callIds.length; ++i)
			{
				Call c = allCallsExceptCurrent.get(i);
				c.setPendingParticipant();
				callIds[i] = c.getId();
				DirectoryEntry info = c.getCallContactInfo();
				call.addRemoteContactInfo(info);
			}
			call.initConference();
			voipManager.startConferenceCallWithCalls(currentCallId, callIds, makeBold);
		}
	}

	/**
	 * Needs an existing conference call; lookup results are reported against that call's id, while
	 * the engine request uses currentCallId.
	 */
	public void addParticipantByUri(String phoneNumber)
	{
		Logger2.logDebug(logTag, "conf: addConfParticipant");
		Call call = getConferenceCall();
		if (call == null)
		{
			return;
		}

		DirectoryEntry callContactInfo = new DirectoryEntry();
		callContactInfo.setNumber(AppUtils.extractNumber(phoneNumber));
		call.addRemoteContactInfo(callContactInfo);
		lookupCallerInfo(callContactInfo.getFormattedNumber(), callContactInfo, call.getId());

		String sipNumber = AppUtils.toSipNumber(phoneNumber);
		IUri uri = voipManager.createUri(sipNumber);
		Logger2.logDebug(logTag, "Trying to conference: " + uri);
		IUri[] uris = {uri};
		voipManager.addParticipantToConferenceWithURI(currentCallId, uris);
	}

	/**
	 * Each participant's lookup is keyed to the conference id, so resolved names refresh the
	 * conference call's display rather than the participant call's.
	 */
	public void addParticipantsById(int[] callIds)
	{
		Logger2.logDebug(logTag, "conf: addConfParticipantWithID");
		Call call = getConferenceCall();
		if (call == null)
		{
			return;
		}
		int confId = call.getId();

		for (int id : callIds)
		{
			Call partipantCall = getCall(id);
			DirectoryEntry callContactInfo = partipantCall.getCallContactInfo();
			lookupCallerInfo(callContactInfo.getFormattedNumber(), callContactInfo, confId);
		}
		voipManager.addParticipantToConferenceWithID(confId, callIds);
	}

	private synchronized boolean isVideoCall(int callId)
	{
		Call call = callInfoHolder.getCall(callId);
		return call != null && call.isVideo();
	}

	/**
	 * Two separate lock acquisitions; the call can change between the outgoing check and the video
	 * check.
	 */
	private boolean isOutgoingVideoCall(int callId)
	{
		return isOutgoingCall(callId) && isVideoCall(callId);
	}

	/**
	 * Picks the first call in list order with no preference for held or active calls, or -1 when
	 * the list is empty.
	 */
	private synchronized void updateCurrentCallId()
	{
		ArrayList<Call> callsList = callInfoHolder.getCallsList();
		if (callsList.isEmpty())
		{
			currentCallId = -1;
		}
		else
		{
			currentCallId = callsList.get(0).getId();
		}
	}

	/**
	 * Early media is acted on only for outgoing calls not yet accepted; anything else is ignored.
	 */
	synchronized void handleEarlyMedia(int callId)
	{
		Call call = callInfoHolder.getCall(callId);
		if (call == null)
		{
			return;
		}
		if (call.isOutgoing() && !call.isAccepted())
		{
			call.startEarlyMedia();
			if (listener != null)
			{
				listener.onEarlyMediaReceived(call);
			}
		}
	}

	synchronized void onCallStarted(IVoIPCall outgoingCall)
	{
		Call call = getCall(outgoingCall.getCallID());
		if (call == null)
		{
			return;
		}
		call.startCall();
		if (listener != null)
		{
			listener.onCallEstablished(call);
		}
	}

	/**
	 * Runs in this order: caller id from the engine's URI, startCall and established, then the
	 * video check. An outgoing video call answered without video has its flag cleared before
	 * onVideoInviteAnswered(false).
	 */
	synchronized void onOutgoingCallAccepted(IVoIPCall call)
	{
		int callId = call.getCallID();
		Logger2.logVerbose(logTag, "CallEventDispatcher#onOutgoingCallAccepted#");
		final Call outgoingCall = callInfoHolder.getCall(callId);
		if (outgoingCall == null)
		{
			return;
		}

		boolean isVideoAccepted = call.isStartedVideo();

		IUri pai = call.callUri();
		if (pai != null)
		{
			updateCallerId(callId, pai.getUserName(), pai.getDisplayName());
		}

		outgoingCall.startCall();
		if (listener != null)
		{
			listener.onCallEstablished(outgoingCall);
		}

		if (isOutgoingVideoCall(callId))
		{
			if (!isVideoAccepted)
			{
				disableVideoForCall(callId);
			}
			if (listener != null)
			{
				listener.onVideoInviteAnswered(outgoingCall, isVideoAccepted);
			}
		}
		if (outgoingCall.hasWaitingDTMFs())
		{
			final ArrayList<String> waitingDTMFs = outgoingCall.getWaitingDTMFs();
			// Queued DTMF strings go out on their own thread because sendWaitingDtmfs sleeps
			// between strings.
			Thread sendCallStartedDTMF = new Thread("DialPinsThread")
			{
				@Override public void run()
				{
					sendWaitingDtmfs(outgoingCall, waitingDTMFs);
				}
			};
			sendCallStartedDTMF.start();
		}
	}

	/**
	 * Before each string it waits 3000 ms, then sends its characters one by one. It stops as soon
	 * as the call is no longer current: ["123", "#"] sends 1, 2, 3 after 3 s and # after 6 s.
	 */
	private void sendWaitingDtmfs(Call call, ArrayList<String> delayedDTMFs)
	{
		int size = 0;
		for (String dtmf : delayedDTMFs)
		{
			try
			{
				Thread.sleep(3000);
			}
			catch (InterruptedException e1)
			{
			}
			Call ccall = getCurrentCall();
			int currentCallId2 = call.getId();
			if (ccall != null && currentCallId2 == currentCallId)
			{
				int pos = 0;
				size = dtmf.length();
				for (pos = 0; pos < size; ++pos)
				{
					sendDtmf(dtmf.charAt(pos));
				}
			}
			else
			{
				break;
			}
		}
	}

	/**
	 * The call is removed first, so the listener gets a Call no longer held here, with true as the
	 * first argument.
	 */
	void onOutgoingCallRejected(int callId)
	{
		Logger2.logVerbose(logTag, "onOutgoingCallRejected#");
		final Call call = getCall(callId);
		if (call == null)
		{
			return;
		}
		endCall(callId);
		if (listener != null)
		{
			listener.onCallTerminated(true, call);
		}
	}

	/**
	 * Shows the busy toast, then takes the same removal and notification path as a rejected call.
	 */
	void onOutgoingCallBusy(int callId)
	{
		Logger2.logVerbose(logTag, "onOutgoingCallRejected#");
		ToastUtils.showShortToast(context, context.getString(AppResources.ResourceStrings.user_busy));
		onOutgoingCallRejected(callId);
	}

	/**
	 * The call is removed, then marked completed elsewhere, then reported with false and a toast.
	 */
	void onCallCompletedElsewhere(int callId)
	{
		Logger2.logVerbose(logTag, "onCallCompletedElsewhere#");
		Call call = getCall(callId);
		if (call == null)
		{
			return;
		}
		endCall(callId);
		call.completeElsewhere();
		if (listener != null)
		{
			listener.onCallTerminated(false, call);
		}
		ToastUtils.showShortToast(context, context.getString(AppResources.ResourceStrings.call_completed_elsewhere));
	}

	/**
	 * Same steps as a call completed elsewhere, but reported with true and no toast.
	 */
	void onCallRingSplash(int callId)
	{
		Logger2.logVerbose(logTag, "onCallRingSplash#");
		Call call = getCall(callId);
		if (call == null)
		{
			return;
		}
		endCall(callId);
		call.completeElsewhere();
		if (listener != null)
		{
			listener.onCallTerminated(true, call);
		}
	}

	synchronized void onCallTerminated(int callId)
	{
		Logger2.logVerbose(logTag, "[videocall] onCallTerminated " + callId);
		Call call = callInfoHolder.getCall(callId);
		if (call == null)
		{
			return;
		}
		endCall(callId);
		if (listener != null)
		{
			listener.onCallTerminated(false, call);
		}
	}

	/**
	 * After a remote hold or resume, a call that is not held locally is held again if a mobile
	 * call is in progress or the call is not current. A background call is held only locally; the
	 * current call goes through holdCurrentCall and the engine. Example: remote resumes background
	 * call 8 while 3 is current, so 8 is marked held again.
	 */
	private void onCallHoldUpdated(int callId)
	{
		Logger2.logDebug(logTag, "onCallHoldUpdated#" + callId);
		Call call = getCall(callId);
		if (call == null)
		{
			return;
		}
		boolean gsmCallOnHold = CallController.getInstance().isNativeCallInProgress();
		if (!call.isOnHold() && (gsmCallOnHold || callId != currentCallId))
		{
			Logger2.logDebug(logTag, "onCallHoldUpdated# puts background call on hold if remote resumed or puts current call on hold if gsm call is active");
			Logger2.logDebug(logTag, "onCallHoldUpdated# currentCall " + currentCallId + " bgCall " + callId);
			if (callId != currentCallId)
			{
				call.holdCall();
			}
			else
			{
				holdCurrentCall();
			}
			if (gsmCallOnHold)
			{
				String onHoldMsg = context.getString(AppResources.ResourceStrings.autohold_by_mobile_call_in_progress);
				ToastUtils.showShortToast(context, onHoldMsg);
			}
		}
	}

	/**
	 * When a mobile call rings, a waiting VoIP call is rejected, an unaccepted current call is
	 * hung up, and a ringing VoIP call is rejected; an accepted current call is left alone.
	 */
	private void onPhoneRinging()
	{
		if (hasCurrentCall())
		{
			if (hasWaitingCall())
			{
				rejectAndTerminate(getWaitingCall());
			}
			// Checked again because rejecting the waiting call runs endCall, which can change the
			// current call.
			if (hasCurrentCall())
			{
				if (!getCurrentCall().isAcceptedOrHandover())
				{
					hangupCurrentCall();
				}
			}
		}
		if (hasIncomingCall())
		{
			rejectAndTerminate(getIncomingCall());
		}
	}

	/**
	 * When a mobile call goes off-hook, an accepted current call is held and the audio mode set to
	 * MODE_NORMAL; an unaccepted current call, or any current call after markReleased, is hung up.
	 */
	private void onPhoneOffHook()
	{
		if (hasCurrentCall())
		{
			if (hasWaitingCall())
			{
				rejectAndTerminate(getWaitingCall());
			}

			Call call = getCurrentCall();

			// hold a call only while active and not during outgoing
			if (call != null && call.isAcceptedOrHandover() && !released)
			{
				audioManager.setMode(AudioManager.MODE_NORMAL);

				if (!call.isOnHold())
				{
					holdCurrentCall();
				}
			}
			else
			{
				hangupCurrentCall();
			}
		}
		if (hasIncomingCall())
		{
			rejectAndTerminate(getIncomingCall());
		}
	}

	public void markReleased()
	{
		released = true;
	}

	/**
	 * Unlike rejectCall, no terminateCall is made on the Call; it is rejected in the engine,
	 * removed, and reported with true.
	 */
	private void rejectAndTerminate(Call call)
	{
		if (call == null)
		{
			return;
		}
		int callId = call.getId();
		voipManager.rejectCall(callId);
		endCall(callId);
		if (listener != null)
		{
			listener.onCallTerminated(true, call);
		}
	}

	/**
	 * Only the current call reacts. If it is already video, the invite counts as answered;
	 * otherwise the user is asked.
	 */
	void onVideoInviteReceived(int callId)
	{
		Call call = getCall(callId);
		if (call == null)
		{
			return;
		}
		if (currentCallId == callId)
		{
			if (call.isVideo())
			{
				if (listener != null)
				{
					listener.onVideoInviteAnswered(call, true);
				}
			}
			else
			{
				askVideoUpgrade(callId);
			}
		}
	}

	/**
	 * A video call drops to audio and the listener is told. A call already marked audio reports
	 * the pending invite as declined. Only the current call also gets onCallUpdated.
	 */
	void onVideoDowngrade(int callId)
	{
		Call call = getCall(callId);
		if (call == null)
		{
			return;
		}
		if (call.isVideo())
		{
			disableVideoForCall(callId);
			if (listener != null)
			{
				listener.onDowngradedToAudio();
			}
		}
		else
		{
			if (listener != null)
			{
				listener.onVideoInviteAnswered(call, false);
			}
		}
		if (listener != null && callId == currentCallId)
		{
			listener.onCallUpdated(call);
		}
	}

	/**
	 * When video is unavailable the invite is rejected without asking. Otherwise the user's choice
	 * sets the local video flag before the engine accept or reject.
	 */
	void askVideoUpgrade(final int callId)
	{
		final Call call = getCall(callId);
		if (call == null)
		{
			return;
		}
		if (!CallController.getInstance().isVideoAvailable())
		{
			Logger2.logVerbose(logTag, "reject upgrade to video");
			voipManager.rejectVideoInvite(callId);
		}
		else
		{
			if (listener != null)
			{
				listener.askForVideoUpgrade(call, new VideoUpgradeChoice()
				{
					@Override
					public void accept()
					{
						enableVideoForCall(callId);
						voipManager.acceptVideoInvite(callId);
					}

					@Override
					public void decline()
					{
						disableVideoForCall(callId);
						voipManager.rejectVideoInvite(callId);
					}
				});
			}
		}
	}

	/**
	 * Marks the remote hold and notifies, then lets onCallHoldUpdated decide whether the call must
	 * also be held locally.
	 */
	synchronized void onRemoteHold(int callId)
	{
		Call call = callInfoHolder.getCall(callId);
		if (call == null)
		{
			return;
		}
		call.remoteHoldCall();
		if (listener != null)
		{
			listener.onRemoteHold();
		}
		onCallHoldUpdated(callId);
	}

	/**
	 * onRemoteResume reaches the listener only for the current call with no mobile call active;
	 * onCallHoldUpdated may then hold the call again.
	 */
	synchronized void onRemoteResume(int callId)
	{
		Call call = callInfoHolder.getCall(callId);
		if (call == null)
		{
			return;
		}
		call.resumeCall();
		if (listener != null)
		{
			if (callId == currentCallId && !CallController.getInstance().isNativeCallInProgress())
			{
				listener.onRemoteResume();
			}
		}
		onCallHoldUpdated(callId);
	}

	/**
	 * The current call is removed under its old id and re-added after startConference gives it
	 * confCallId, so lookups by the new id find it. It then becomes current and is unmuted.
	 */
	synchronized void onConferenceCreated(int confCallId)
	{
		Logger2.logDebug(logTag, "[videocall] onConferenceCreateSuccess()");
		Call call = getCurrentCall();
		if (call == null)
		{
			return;
		}

		// re-register the current call under the conference call id
		callInfoHolder.removeCall(call.getId());
		call.startConference(confCallId);

		currentCallId = confCallId;
		callInfoHolder.addCall(call);
		call.unmuteCall();

		if (listener != null)
		{
			listener.onCreateConferenceSuccess();
		}
	}

	/**
	 * Clears the pending-participant mark on every non-current call, records the failure on the
	 * current call and tries to resume it.
	 */
	synchronized void onConferenceCreateFailed()
	{
		ArrayList<Call> callsList = getOtherCalls();
		for (Call call : callsList)
		{
			call.resetPendingParticipant();
		}

		Call call = getCurrentCall();
		if (call == null)
		{
			return;
		}
		call.initConferenceFailed();
        
		resumeHeldCall();

		if (listener != null)
		{
			listener.onCreateConferenceFailed();
		}
	}

	void onAddConferenceParticipantSuccess()
	{
		Call call = getConferenceCall();
		if (call == null)
		{
			return;
		}
		if (listener != null)
		{
			listener.onAddConferenceParticipantSuccess();
		}
	}

	/**
	 * The failed participant's entry is removed by phone number and the display rebuilt; listeners
	 * get both the failure and the refreshed call.
	 */
	void onAddConferenceParticipantFailed(String phoneNumber)
	{
		ArrayList<Call> callsList = getOtherCalls();
		for (Call call : callsList)
		{
			call.resetPendingParticipant();
		}

		Call call = getConferenceCall();
		if (call == null)
		{
			return;
		}
		call.removeRemoteContactInfo(phoneNumber);
		call.updateDisplayInformation();

		if (listener != null)
		{
			listener.onAddConferenceParticipantFailed();
			listener.onCallInfoGathered(call);
		}
	}

	/**
	 * The failure is reported only while a current call exists.
	 */
	void onTransferFailed()
	{
		if (!hasCurrentCall())
		{
			return;
		}
		if (listener != null)
		{
			listener.onTransferFailed();
		}
	}

	void onTransferSuccess()
	{
		Logger2.logDebug(logTag, "transfer is successful");
		ToastUtils.showShortToast(context, context.getString(AppResources.ResourceStrings.transfer_completed));
	}

	void onCallQualityChanged(IVoIPCall call, int quality)
	{
		int callId = call.getCallID();
		if (currentCallId == callId)
		{
			if (listener != null)
			{
				listener.onCallQualityChanged(quality);
			}
		}
	}

	/**
	 * On the listed models, while a VoIP call exists, the audio mode is set to MODE_NORMAL and
	 * back to MODE_IN_COMMUNICATION after the mobile call ends.
	 */
	private void onPhoneIdle()
	{
		if (audioModeResetNeeded && hasCurrentCall())
		{
			audioManager.setMode(AudioManager.MODE_NORMAL);
			audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
		}
		if (listener != null)
		{
			listener.onMobileCallEnded();
		}
	}

	/**
	 * Compares number against each configured TestNumber using StringUtils.isPhoneNumberMatch;
	 * false when none match or the list is empty.
	 */
	public boolean isNumberInConfiguration(String number)
	{
		for (TestNumber testNumber : callController.getUCConfiguration().getListeners())
		{
			if (StringUtils.isPhoneNumberMatch(testNumber.getNumber(), number))
			{
				return true;
			}
		}
		return false;
	}

	public void clearVideoListener()
	{
		videoListener = null;
	}

	/**
	 * Replacing the listener also clears the engine's video views for the current call, so
	 * setVideoViews is needed afterwards.
	 */
	public void setVideoListener(VideoViewsAspectRatioListener listener)
	{
		videoListener = listener;
		Call call = getCurrentCall();
		if (call != null)
		{
			voipManager.clearVideoViews(call.getId());
		}
	}

	public void setVideoViews(RelativeLayout ownView, RelativeLayout rmtView, View.OnClickListener clickListener)
	{
		Call call = getCurrentCall();
		if (call == null)
		{
			return;
		}
		voipManager.setVideoViews(call.getId(), ownView, rmtView, clickListener);
	}

	void setLocalVideoAspectRatio(float aspectRatio)
	{
		if (videoListener != null)
		{
			videoListener.setLocalVideoViewAspectRatio(aspectRatio);
		}
	}

	void setRemoteVideoAspectRatio(float aspectRatio)
	{
		if (videoListener != null)
		{
			videoListener.setRemoteVideoViewAspectRatio(aspectRatio);
		}
	}

	/**
	 * Remote video start and stop events are forwarded only for the current call.
	 */
	void onRemoteVideoStarted(IVoIPCall call)
	{
		int callId = call.getCallID();
		if (currentCallId == callId)
		{
			if (videoListener != null)
			{
				videoListener.onRemoteVideoStarted();
			}
		}
	}

	void onRemoteVideoStopped(IVoIPCall call)
	{
		int callId = call.getCallID();
		if (currentCallId == callId)
		{
			if (videoListener != null)
			{
				videoListener.onRemoteVideoStopped();
			}
		}
	}

	public void onPushNotification(HashMap<String, String> payload)
	{
		voipManager.onPushNotification(payload);
	}

	/**
	 * A held current call blocks handover with a toast. With other calls present a warning toast
	 * is shown, but the handover still starts.
	 */
	public void startHandover()
	{
		Call call = getCurrentCall();
		if (call == null)
		{
			return;
		}
		if (call.isOnHold())
		{
			String msg = context.getString(AppResources.ResourceStrings.handover_error_all_calls);
			ToastUtils.showShortToast(context, msg);
			return;
		}
		if (hasMultipleCalls())
		{
			String msg = context.getString(AppResources.ResourceStrings.handover_error_bg_call);
			ToastUtils.showShortToast(context, msg);
		}
		call.startHandover();
		if (listener != null)
		{
			listener.onStartHandover();
		}
	}

	/**
	 * The listener is told the handover finished whether it succeeded or not; only a failure shows
	 * a toast.
	 */
	public void onHandoverResult(boolean success)
	{
		if (!success)
		{
			String msg = context.getString(AppResources.ResourceStrings.handover_error_failed);
			ToastUtils.showShortToast(context, msg);
		}
		if (listener != null)
		{
			listener.onHandoverCompleted();
		}
	}


}
