/*
 * Serializable holder for a pending number-chooser request, made of a call type, a request type
 * and an optional call id. The chooser counts as active whenever the call type is not
 * CALL_TYPE_NONE, and resetting clears only the type, so the request type and call id keep their
 * old values.
 */
package com.belrito.android.common.calls.controller;

import java.io.Serializable;

public class ChooserMode
implements ICallRequestMode, Serializable
{
    private static final long serialVersionUID = -3845236737987778144L;

    private int callType = CALL_TYPE_NONE;

    private int requestType;

    /**
     * -1 means no call id was given, and the two-argument setModeChooser stores exactly that.
     */
    private int callId = -1;

    public ChooserMode()
    {
    }

    public ChooserMode(ChooserMode other)
    {
        // Copies through the getters, so the new instance has the same active state as the source.
        setModeChooser(other.getCallType(), other.getRequestType(), other.getCallId());
    }

    @Override
    public boolean isModeChooser()
    {
        return callType != CALL_TYPE_NONE;
    }

    @Override
    public int getCallId()
    {
        return callId;
    }

    @Override
    public int getCallType()
    {
        return callType;
    }

    @Override
    public int getRequestType()
    {
        return requestType;
    }

    public void resetModeChooser()
    {
        callType = CALL_TYPE_NONE;
    }

    public void setModeChooser(int callType, int callRequest)
    {
        setModeChooser(callType, callRequest, -1);
    }

    public void setModeChooser(int callType, int callRequest, int callId)
    {
        this.callType = callType;
        this.requestType = callRequest;
        this.callId = callId;
    }
}
