// Stand-in for the xsicore JNI library (the native BroadWorks XSI engine, not in this repository):
// com.belrito.xsicore.XsiSettings, the XSI server and account an XsiManager works with. Serializable, as
// BSVoIPConfig writes it.
package com.belrito.xsicore;

import java.io.Serializable;

public class XsiSettings implements Serializable {

    private static final long serialVersionUID = 1L;

    // Authentication modes
    public static final int AUTHENTICATION_BASIC = 0;
    public static final int AUTHENTICATION_BEARER = 2;

    String xsiDomain;
    String xsiActionsPath = "/com.belrito.xsi-actions";
    String xsiEventsPath = "/com.belrito.xsi-events";
    String userName;
    String password;
    int authentication = AUTHENTICATION_BASIC;
    String userAgent;
    int heartbeatTimeout;
    boolean ignoreSslErrors;
    int requestTimeout;

    // The XSI server: "host[:port]" (https is meant) or "scheme://host[:port]".
    public void setXsiDomain(String xsiDomain) {
        this.xsiDomain = xsiDomain;
    }

    public void setXsiActionsPath(String xsiActionsPath) {
        this.xsiActionsPath = xsiActionsPath;
    }

    public void setXsiEventsPath(String xsiEventsPath) {
        this.xsiEventsPath = xsiEventsPath;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    // The password, or the access token with AUTHENTICATION_BEARER.
    public void setPassword(String password) {
        this.password = password;
    }

    public void setAuthentication(int authentication) {
        this.authentication = authentication;
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    // Milliseconds between the event channel's heartbeats.
    public void setHeartbeatTimeout(int heartbeatTimeout) {
        this.heartbeatTimeout = heartbeatTimeout;
    }

    public void setIgnoreSslErrors(boolean ignoreSslErrors) {
        this.ignoreSslErrors = ignoreSslErrors;
    }

    // Milliseconds a request may take.
    public void setRequestTimeout(int requestTimeout) {
        this.requestTimeout = requestTimeout;
    }
}
