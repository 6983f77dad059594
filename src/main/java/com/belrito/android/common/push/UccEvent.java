/*
 * Holds a UCC push event that keeps the raw payload map, set through setParams rather than parsed
 * into fields.
 */
package com.belrito.android.common.push;

import java.util.HashMap;

/**
 * UCC push notification event
 */

public class UccEvent extends PushEvent {
    private HashMap<String, String> params;

    public UccEvent() {
        super(uccType);
    }

    public HashMap<String, String> getParams() {
        return params;
    }

    public void setParams(HashMap<String, String> params) {
        this.params = params;
    }
}
