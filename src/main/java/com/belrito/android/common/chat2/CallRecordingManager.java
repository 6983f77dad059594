/*
 * Keeps the call recording mode plus recording and paused flags in one shared instance. Commands
 * such as startRecording only forward to CallController. The flags change only when the matching
 * on-callbacks are called, and those callbacks then notify the single registered listener.
 */
package com.belrito.android.common.chat2;

import android.text.TextUtils;

import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.config.AccountSettings;
import com.belrito.android.log.Logger2;

public class CallRecordingManager {
	/**
	 * Created on the first getInstance call and reused afterwards.
	 */
	private static CallRecordingManager INSTANCE;

	private static final String TAG = Logger2.buildCcTag(CallRecordingManager.class);

	private String recordingMode;
	private RecordingStateListener listener;
	private boolean recording;
	private boolean paused;

	public static CallRecordingManager getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new CallRecordingManager();
		}

		return INSTANCE;
	}

	private CallRecordingManager() {
		Logger2.logMessage(TAG, "CallRecordingManager()#");

		// A new instance starts in "never" mode, not recording, not paused and with no listener.
		this.recordingMode = "never";
		this.listener = null;
		this.recording = false;
		this.paused = false;
	}

	public void reset() {
		this.recording = false;
		this.paused = false;
	}

	/**
	 * Matches case-insensitively and stores the lower-case form. Null or empty counts as "never",
	 * and an unrecognised value leaves the previous mode unchanged.
	 */
	public void setRecordingMode(String recordingMode) {
		if (TextUtils.isEmpty(recordingMode) || recordingMode.equalsIgnoreCase("never")) {
			this.recordingMode = "never";
		} else if (recordingMode.equalsIgnoreCase("always")) {
			this.recordingMode = "always";
		} else if (recordingMode.equalsIgnoreCase("always-pause-resume")) {
			this.recordingMode = "always-pause-resume";
		} else if (recordingMode.equalsIgnoreCase("on-demand")) {
			this.recordingMode = "on-demand";
		} else if (recordingMode.equalsIgnoreCase("on-demand-user-start")) {
			this.recordingMode = "on-demand-user-start";
		}
	}

	public String getRecordingMode() {
		return this.recordingMode;
	}

	/**
	 * Only one listener is kept; a new one replaces the old, and null turns notifications off.
	 */
	public void setListener(RecordingStateListener listener) {
		this.listener = listener;
	}

	/**
	 * True only when CallController has a configuration, that configuration enables recording, and
	 * the mode is anything but "never".
	 */
	public boolean isRecordingAvailable() {
		boolean available = false;

		AccountSettings config = CallController.getInstance().getUCConfiguration();
		if (config != null && config.isRecordEnabled() && !"never".equals(this.recordingMode)) {
			available = true;
		}

		return available;
	}

	public void startRecording() {
		Logger2.logDebug(TAG, "[callRecording] startRecording");
		CallController.getInstance().startCallRecording();
	}

	/**
	 * Started clears paused, paused keeps recording true, and stopped resets both flags; each
	 * callback notifies the listener if one is set.
	 */
	public void onRecordingStarted() {
		Logger2.logDebug(TAG, "[callRecording] onRecordingStarted");

		this.recording = true;
		this.paused = false;
		if (this.listener != null) {
			this.listener.onRecordingStateChanged();
		}
	}

	public void stopRecording() {
		Logger2.logDebug(TAG, "[callRecording] stopRecording");
		CallController.getInstance().stopCallRecording();
	}

	public void onRecordingStopped() {
		Logger2.logDebug(TAG, "[callRecording] onRecordingStopped");

		this.reset();
		if (this.listener != null) {
			this.listener.onRecordingStateChanged();
		}
	}

	public void pauseRecording() {
		Logger2.logDebug(TAG, "[callRecording] pauseRecording");
		CallController.getInstance().pauseCallRecording();
	}

	public void onRecordingPaused() {
		Logger2.logDebug(TAG, "[callRecording] onRecordingPause");
		this.recording = true;
		this.paused = true;
		if (this.listener != null) {
			this.listener.onRecordingStateChanged();
		}
	}

	public void resumeRecording() {
		Logger2.logDebug(TAG, "[callRecording] resumeRecording");
		CallController.getInstance().resumeCallRecording();
	}

	public boolean isRecording() {
		return this.recording;
	}

	public boolean isPaused() {
		return this.paused;
	}

	/**
	 * Indexes 0 to 4 follow the order never, always, always-pause-resume, on-demand,
	 * on-demand-user-start; any other index leaves the mode unchanged.
	 */
	public void setRecordingModeByIndex(int index) {
		switch (index) {
		case 0: {
			this.recordingMode = "never";
			break;
		}
		case 1: {
			this.recordingMode = "always";
			break;
		}
		case 2: {
			this.recordingMode = "always-pause-resume";
			break;
		}
		case 3: {
			this.recordingMode = "on-demand";
			break;
		}
		case 4: {
			this.recordingMode = "on-demand-user-start";
			break;
		}
		}
	}
}
