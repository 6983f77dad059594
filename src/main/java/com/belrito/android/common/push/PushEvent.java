/*
 * Base class for parsed push events. Each subclass passes one of the type constants to the
 * constructor and reads payload values through getParam with a fallback.
 */
package com.belrito.android.common.push;

import android.text.TextUtils;

import java.util.HashMap;

/**
 * Event types for push notifications
 */

public abstract class PushEvent {

    public static String newCallType = "NewCall";
    public static String mwiType = "MWI";
    public static String ringSplashType = "RngSplsh";
    public static String callUpdateType = "CallUpd";
    public static String deregType = "Dereg";
    public static String newTextType = "NewText";
    public static String msgReadType = "MsgRead";
    public static String vCardType = "vCard";
    public static String contactStoreType = "ContactStore";
    public static String selfPresenceType = "SelfPresence";
    public static String mucInviteType = "MucInvite";
    public static String gcJoinType = "GcJoin";
    public static String uccType = "UCC";

    /**
     * Set once by the constructor; each subclass passes a constant such as mwiType.
     */
    private String eventType;

    public PushEvent(String eventType) {
        this.eventType = eventType;
    }

    public String getEventType() {
        return eventType;
    }

    /**
     * Returns defValue both when the key is missing and when its value is the empty string, since
     * TextUtils.isEmpty treats null and "" the same. A null params map throws.
     */
    public String getParam(HashMap<String, String> params, String key, String defValue) {
        String value = params.get(key);
        return TextUtils.isEmpty(value) ? defValue : value;
    }

}
