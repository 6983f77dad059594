/*
 * Describes a pending number-chooser request: call type (none, XSI, SIP), request kind (new call,
 * transfer, conference) and target call id.
 */
package com.belrito.android.common.calls.controller;

public interface ICallRequestMode
{
    int CALL_TYPE_NONE = 0;
    int CALL_TYPE_XSI = 1;
    int CALL_TYPE_SIP = 2;

    int REQUEST_NEW_CALL = 1;
    int REQUEST_TRANSFER = 2;
    int REQUEST_CONFERENCE = 3;

    boolean isModeChooser();

    int getCallType();

    int getRequestType();

    int getCallId();
}
