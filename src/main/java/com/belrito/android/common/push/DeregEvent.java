/*
 * Holds a deregistration push event. parseParams fills user and reason from the payload map, and
 * each falls back to an empty string when it is missing or empty.
 */
package com.belrito.android.common.push;

import java.util.HashMap;

/**
 * Dereg event
 */

public class DeregEvent extends PushEvent {
    private String user;
    private String reason;

    public DeregEvent() {
        super(deregType);
    }

    public String getReason() {
        return reason;
    }

    public void parseParams(HashMap<String, String> params) {
        user = getParam(params, "user", "");
        reason = getParam(params, "reason", "");
    }
}
