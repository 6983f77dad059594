package com.belrito.android.common.calls.xsi;

import android.text.TextUtils;

import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.util.AppUtils;

import org.belrito.app.res.AppResources;

/**
 * XSI call data
 *
 */
public class XsiCall {

    /**
     * Server call-state strings matched case-insensitively by setState; other values are ignored.
     */
    private static final String CALL_STATE_ACTIVE = "active"; //$NON-NLS-1$
    private static final String CALL_STATE_HELD = "held"; //$NON-NLS-1$
    private static final String CALL_STATE_REMOTE_HELD = "remote held"; //$NON-NLS-1$
    private static final String CALL_STATE_ALERTING = "alerting"; //$NON-NLS-1$

    /**
     * Internal state codes, only compared for equality, so their values need only be distinct.
     */
    private static final int ACTIVE = 1;
    private static final int HELD = 2;
    private static final int REMOTE_HOLD = 3;
    private static final int ALERTING = 4;

    /** Waiting call */
    private static final int WAITING = 5;

    private String callId = ""; //$NON-NLS-1$

    private String name = ""; //$NON-NLS-1$
    private String address = ""; //$NON-NLS-1$

    /** Name that is displayed on screen */
    private String displayName = ""; //$NON-NLS-1$
    /** Number/address that is displayed on screen */
    private String displayNumber = ""; //$NON-NLS-1$
    /** Time when this call has been attended */
    private long answerTime = Long.MAX_VALUE;
    /** The state of this call */
    private int state = ACTIVE;
    /** Indicates whether this call supports control events */
    private boolean hasCallControl;

    /**
     * Only the id is set here; display fields stay empty until setName or setAddress is called.
     */
    public XsiCall(String callId) {
        this.callId = callId;
    }

    /**
     * Display info is rebuilt from the new name and the current address, so the two setters can be
     * called in either order.
     */
    public void setName(String name) {
        this.name = name;
        updateDisplayInfo(name, address);
    }

    public void setAddress(String address) {
        this.address = address;
        updateDisplayInfo(name, address);
    }

    /**
     * Update display data of this call
     *
     */
    private void updateDisplayInfo(String name, String address) {
        // A conference shows the localized "conference" text in place of its address. This class
        // always answers false, so only subclasses overriding isConference reach this branch.
        if (isConference()) {
            address = CallController.getInstance().getContext().getString(
                    AppResources.ResourceStrings.conference);
        }

        // The name is preferred, with the address as the number. Example: name "" and address
        // "100" gives displayName "100" and displayNumber "".
        if (!TextUtils.isEmpty(name)) {
            displayName = AppUtils.formatDisplayText(name);
            displayNumber = AppUtils.formatDisplayText(address);
        } else if (!TextUtils.isEmpty(address)) {
            displayName = AppUtils.formatDisplayText(address);
            displayNumber = ""; //$NON-NLS-1$
        } else {
            // With neither name nor address, the localized unknown-caller text is shown. This
            // needs CallController to hold a context.
            displayName = CallController.getInstance().getContext().getString(
                    AppResources.ResourceStrings.call_unknown);
            displayNumber = ""; //$NON-NLS-1$
        }
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getDisplayNumber() {
        return displayNumber;
    }

    /**
     * @return true if this call is conference; false otherwise
     */
    public boolean isConference() {
        return false;
    }

    /**
     * Set the state of this call based on the incoming its state value
     *
     * @param state
     *            - new state
     */
    public void setState(String state) {

        // A null or unrecognised state leaves the current state unchanged. WAITING is never set
        // from here.
        if (CALL_STATE_ACTIVE.equalsIgnoreCase(state)) {
            resume();
        } else if (CALL_STATE_HELD.equalsIgnoreCase(state)) {
            hold();
        } else if (CALL_STATE_REMOTE_HELD.equalsIgnoreCase(state)) {
            remoteHold();
        } else if (CALL_STATE_ALERTING.equalsIgnoreCase(state)) {
            alerting();
        }
    }

    /**
     * @return time when this call has been attended
     */
    public long getAnswerTime() {
        return answerTime;
    }

    /**
     * Set the time when this call has been attended
     *
     */
    public void setAnswerTime(long answerTime) {
        this.answerTime = answerTime;
    }

    public String getCallId() {
        return callId;
    }

    /**
     * True for both local and remote hold.
     */
    public boolean isHeld() {
        return (state == REMOTE_HOLD || state == HELD);
    }

    public boolean isRemotelyHeld() {
        return state == REMOTE_HOLD;
    }

    public boolean isAlerting() {
        return state == ALERTING;
    }

    public boolean isActive() {
        return state == ACTIVE;
    }

    /**
     * @return true if this call is waiting; false otherwise
     *
     */
    public boolean isWaiting() {
        // Only waiting() sets this state.
        return state == WAITING;
    }

    public void hold() {
        state = HELD;
    }

    public void resume() {
        state = ACTIVE;
    }

    public void alerting() {
        state = ALERTING;
    }

    public void remoteHold() {
        state = REMOTE_HOLD;
    }

    /**
     * Change state of the call to: {@link #waiting}.
     *
     */
    public void waiting() {
        state = WAITING;
    }

    /**
     * Set the value indicating whether the call supports call control events.
     *
     * @param hasCallControl
     *            - true if it supports call control events; false otherwise
     */
    public void setCallControl(boolean hasCallControl) {
        this.hasCallControl = hasCallControl;
    }

    /**
     * @return true if this call supports control events; false otherwise
     */
    public boolean hasCallControl() {
        return hasCallControl;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(Object obj) {

        if (this == obj) {
            return true;
        } else if (!(obj instanceof XsiCall)) {
            return false;
        }

        XsiCall otherCall = (XsiCall) obj;
        // Calls are identified by callId alone; name, address and state are ignored.
        return isFieldEqual(callId, otherCall.callId);
    }

    private boolean isFieldEqual(String value0, String value1) {

        // Null and empty ids count as equal. Example: null and "" match, but "" and "7" do not.
        if ((TextUtils.isEmpty(value0) && TextUtils.isEmpty(value1))
                || (!TextUtils.isEmpty(value0) && value0.equals(value1))) {
            return true;
        }

        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        // Depends only on callId, matching equals for non-empty ids. callId must be non-null here.
        return 6887 + callId.hashCode();
    }
}
