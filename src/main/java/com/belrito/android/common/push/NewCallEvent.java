/*
 * Holds an incoming-call push event. parseParams keeps the sender and calling number, each empty
 * when missing, and also keeps the whole payload map for readers that need other keys.
 */
package com.belrito.android.common.push;

import java.util.HashMap;

/**
 * New call event
 */

public class NewCallEvent extends PushEvent {
    private String sender;
    private String callingNumber;
    private HashMap<String, String> params;

    public NewCallEvent() {
        super(newCallType);
    }

    public String getSender() {
        return sender;
    }

    public String getCallingNumber() {
        return callingNumber;
    }

    public HashMap<String, String> getParams() {
        return params;
    }

    public void parseParams(HashMap<String, String> params) {
        sender = getParam(params, "sender", "");
        callingNumber = getParam(params, "callingNumber", "");
        // The map is stored by reference, so later changes to it show through getParams.
        this.params = params;
    }
}
