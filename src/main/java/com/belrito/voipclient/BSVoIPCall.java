/*
 * Java side of a call object whose operations are mostly native methods. Hold and resume share one
 * list of HoldResumeFinish callbacks, guarded by the object's monitor. holdCall and resumeCall
 * check the native call state and then complete, queue or submit the request. onCallHoldStatus and
 * onCallResumeStatus post to BSVoIPClient's handler, complete every queued callback with 0 or 2
 * and empty the list. The remaining fields only store view holders, ratios, a click listener and a
 * zoom flag for UI code.
 */
package com.belrito.voipclient;

import android.view.View;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

class BSVoIPCall implements IVoIPCall
{
	private static final String TAG = "BSVoIPCall";

	private int m_callID;
	/**
	 * isValid treats a nonzero value as a usable call.
	 */
	private long m_handle;
	/**
	 * Shared by hold and resume requests, so one status notification completes callbacks queued by
	 * either.
	 */
	private List<HoldResumeFinish> m_holdResumeCompletionBlockArr = new ArrayList<HoldResumeFinish>();

	/**
	 * Both ratios start at 1 until set.
	 */
	private float m_localRatio = 1; 
	private float m_remoteRatio = 1;

	private RelativeLayout m_localViewHolder;
	private RelativeLayout m_remoteViewHolder;
	private View.OnClickListener remoteViewClickListener;
	
	private boolean isRemoteViewZoomEnabled; 
	
	/**
	 * BSVoIPCall constructor.
	 * 
	 * @param id
	 *            call id
	 */
	public BSVoIPCall(int id)
	{
		this.m_callID = id;
	}

	/* (non-Javadoc)
	 * @see com.belrito.voipclient.IVoIPCall#getCallID()
	 */
	@Override
	public int getCallID()
	{
		return m_callID;
	}

	/* (non-Javadoc)
	 * @see com.belrito.voipclient.IVoIPCall#isValid()
	 */
	@Override
	public boolean isValid()
	{
		return m_handle != 0;
	}

	/* (non-Javadoc)
	 * @see com.belrito.voipclient.IVoIPCall#getCallStartTime()
	 */
	@Override
	public Date getCallStartTime()
	{
		long time = getCallStartTimeAsSecsFromEpoch();
		// Converts seconds to milliseconds for Date, so 1000 becomes 1000000; a zero time yields
		// null.
		return time != 0 ? new Date(time * 1000) : null;
	}

	/* (non-Javadoc)
	 * @see com.belrito.voipclient.IVoIPCall#rejectCall()
	 */
	@Override
	public boolean rejectCall()
	{
		// Rejects with reason code 0.
		return rejectCallWithReason(0);
	}

	/* (non-Javadoc)
	 * @see com.belrito.voipclient.IVoIPCall#holdCall(com.belrito.voipclient.IVoIPCall.HoldResumeFinish)
	 */
	@Override
	public synchronized boolean holdCall(HoldResumeFinish holdFinish)
	{
		boolean retVal = true;

		// In state 8 the caller's callback gets 2 at once and false is returned; in state 7 it is
		// only queued; in state 6 every queued callback, including ones from an earlier resume,
		// gets 1. Otherwise the native hold is started.
		int callState = getCallState();
		if (callState == 8)
		{
			if (holdFinish != null)
				holdFinish.Complete(2);
			retVal = false;
		}
		else
		{
			if (holdFinish != null)
			{
				// A callback registered twice is stored once, so it is completed only once.
				if (!m_holdResumeCompletionBlockArr.contains(holdFinish))
				{
					m_holdResumeCompletionBlockArr.add(holdFinish);
				}
			}

			if (callState == 7)
				return true;

			if (callState == 6)
			{
				for (HoldResumeFinish hRFinish : m_holdResumeCompletionBlockArr)
					hRFinish.Complete(1);

				m_holdResumeCompletionBlockArr.clear();
				return true;
			}

			// On failure the callback stays queued until a later status notification or state-6
			// path clears the list.
			retVal = holdCallNative();
			if (retVal)
				return true;
		}

		return retVal;
	}

	/*
	 * Used by the native call to indicate completion status of the "hold" request to the remote party
	 */
	void onCallHoldStatus(final boolean holdStatusSucesss)
	{
		// Runs on the client handler's thread, and locks this call so that holdCall and resumeCall
		// cannot change the list during iteration.
		BSVoIPClient.getHandler().post(new Runnable()
		{
			@Override
			public void run()
			{
				synchronized (BSVoIPCall.this)
				{
					for (HoldResumeFinish hRFinish : m_holdResumeCompletionBlockArr)
					{
						// Success maps to 0 and failure to 2.
						hRFinish.Complete(holdStatusSucesss ? 0 : 2);
					}

					m_holdResumeCompletionBlockArr.clear();
				}
			}
		});
	}

	/* (non-Javadoc)
	 * @see com.belrito.voipclient.IVoIPCall#resumeCall(com.belrito.voipclient.IVoIPCall.HoldResumeFinish)
	 */
	@Override
	public synchronized boolean resumeCall(HoldResumeFinish resumeFinish)
	{
		boolean retVal = true;
		int callState = getCallState();

		// Mirrors holdCall with 7 and 8 swapped, but any state other than 6 completes the whole
		// list with 1, and only state 6 reaches the native resume.
		if (callState == 7)
		{
			if (resumeFinish != null)
				resumeFinish.Complete(2);

			retVal = false;
		}
		else
		{
			if (resumeFinish != null)
			{
				if (!m_holdResumeCompletionBlockArr.contains(resumeFinish))
				{
					m_holdResumeCompletionBlockArr.add(resumeFinish);
				}
			}

			if (callState == 8)
				return true;

			if (callState != 6)
			{
				for (HoldResumeFinish hRFinish : m_holdResumeCompletionBlockArr)
					hRFinish.Complete(1);

				m_holdResumeCompletionBlockArr.clear();
				return true;
			}

			retVal = resumeCallNative();
			if (retVal)
				return true;
		}

		return retVal;
	}

	/*
	 * Used by the native call to indicate completion status of the "resume" request
	 */
	void onCallResumeStatus(final boolean resumeStatusSucesss)
	{
		// Same delivery and locking as the hold notification.
		BSVoIPClient.getHandler().post(new Runnable()
		{
			@Override
			public void run()
			{
				synchronized (BSVoIPCall.this)
				{
					for (HoldResumeFinish hRFinish : m_holdResumeCompletionBlockArr)
					{
						hRFinish.Complete(resumeStatusSucesss ? 0 : 2);
					}

					m_holdResumeCompletionBlockArr.clear();
				}
			}
		});
	}

	/**
	 * The view holders, ratios, listener and zoom flag are stored as given and read back
	 * unchanged.
	 */
	@Override
	public RelativeLayout getLocalViewHolder() {
		return this.m_localViewHolder;
	}
	
	@Override
	public void setLocalViewHolder(RelativeLayout localView) {
		this.m_localViewHolder=localView;
	}
	
	@Override
	public RelativeLayout getRemoteViewHolder() {
		return this.m_remoteViewHolder;
	}
	
	@Override
	public void setRemoteViewHolder(RelativeLayout remoteView) {
		this.m_remoteViewHolder=remoteView;
	}

	@Override
	public float getLocalRatio() {
		
		return m_localRatio;
	}

	public void setLocalRatio(float m_localRatio) {
		this.m_localRatio = m_localRatio;
	}

	@Override
	public float getRemoteRatio() {
		
		return m_remoteRatio;
	}

	public void setRemoteRatio(float m_remoteRatio) {
		this.m_remoteRatio = m_remoteRatio;
	}

	@Override
	public void setRemoteViewClickListener(View.OnClickListener onClickListener) {
		this.remoteViewClickListener=onClickListener;		
	}
	
	@Override
	public View.OnClickListener getRemoteViewClickListener() {
		return this.remoteViewClickListener;
	}
	
	@Override
	public void setRemoteViewZoomEnabled(boolean enabled) {
		this.isRemoteViewZoomEnabled=enabled;
	}
	
	@Override
	public boolean isRemoteViewZoomEnabled() {
		return this.isRemoteViewZoomEnabled;
	}
	
	
	// Native methods
	@Override
	public native boolean acceptCall(int callType);
	
	@Override
	public native boolean rejectCallWithReason(int rejectReason);
	

	@Override
	public native boolean swapCamera();

	@Override
	public native boolean rotateCamera(int degrees);

	
	@Override
	public native boolean isOutgoingCall();

	@Override
	public native int getCallState();

	@Override
	public native long getCallDuration();

	@Override
	public native boolean isMutedAudio();

	@Override
	public native boolean muteAudio();

	@Override
	public native boolean unmuteAudio();

	@Override
	public native boolean isMutedVideo();

	@Override
	public native boolean muteVideo();
	
	@Override
	public native boolean startCallRecording();

	@Override
	public native boolean pauseCallRecording();

	@Override
	public native boolean resumeCallRecording();

	@Override
	public native boolean stopCallRecording();

	
	@Override
	public native boolean unmuteVideo();

	@Override
	public native boolean isStartedVideo();
	
	@Override
	public native boolean holdLocalRenderer();
	
	@Override
	public native boolean unholdLocalRenderer();

	@Override
	public native boolean holdRemoteRenderer();
	
	@Override
	public native boolean unholdRemoteRenderer();

	@Override
	public native boolean isHeldLocalRenderer();

	@Override
	public native boolean isHeldRemoteRenderer();
	
	@Override
	public native boolean isHeld();

	@Override
	public native boolean isHeldByTheRemote();

	@Override
	public native int getCallType();

	@Override
	public native URI callUri();

	@Override
	public native boolean transferCallToCall(IVoIPCall transferToCall);
	
	@Override
	public native boolean transferCallToUri(IUri uri);

	@Override
	public native boolean upgradeCallToVideo();

	@Override
	public native boolean downgradeCallToAudio();

	@Override
	public native String getRedirectingNumber();

	@Override
	public native int getCallRecordingState();

	@Override
	public native int getCallRecordingMode();

	@Override
	public native String getSecurityLevel();

	@Override
	public native boolean sendDtmfSymbol(char dtmfCharacter);

	@Override
	public native boolean endCall();
	
	/**
	 * Read by getCallStartTime, which treats 0 as no start time.
	 */
	private native long getCallStartTimeAsSecsFromEpoch();

	/**
	 * Called only from holdCall, after the state checks.
	 */
	private native boolean holdCallNative();

	/**
	 * Called only from resumeCall, when the state is 6.
	 */
	private native boolean resumeCallNative();
	
	public native void refreshCapturer();
}
