/*
 * Callback invoked when a call ends, carrying no call details.
 */
package com.belrito.android.common.calls.controller;

public interface EndCallListener {

	void onCallEnded();
}
