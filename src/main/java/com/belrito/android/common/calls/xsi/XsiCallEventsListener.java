package com.belrito.android.common.calls.xsi;

/**
 * The XSI call event listener.
 *
 */
public interface XsiCallEventsListener {

    /**
     * Should be invoked whenever a hold state of a call changes.
     *
     */
    public void onHoldStateChanged(XsiCall call);

    /**
     * Should be invoked whenever a UI needs to be updated.
     *
     */
    public void updateUI();

    /**
     * Should be invoked whenever a time needs to be updated.
     *
     */
    public void onTimeChanged(final String time);

    /**
     * Should be invoked whenever a waiting call has been terminated.
     *
     */
    public void onWaitingCallTerminated();
}
