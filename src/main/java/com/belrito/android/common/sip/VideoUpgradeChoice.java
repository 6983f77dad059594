package com.belrito.android.common.sip;

/**
 * Passed to listeners along with a video upgrade request. Exactly one of the two methods answers
 * it.
 */
public interface VideoUpgradeChoice {
	/**
	 * Accept the video upgrade request
	 */
	void accept();

	/**
	 * Decline the video upgrade request
	 */
	void decline();
}
