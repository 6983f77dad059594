package com.belrito.android.common.chat2;

/**
 * Notified by CallRecordingManager after each confirmed start, stop or pause.
 */
public interface RecordingStateListener {
	/** Called when call recording state changes */
	public void onRecordingStateChanged();
}
