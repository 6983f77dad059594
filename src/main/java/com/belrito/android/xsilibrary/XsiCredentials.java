package com.belrito.android.xsilibrary;

import android.net.Uri;

/**
 * What an XSI session signs in with: the user, the password (or token), the token type, the XSI server
 * root address and the actions path, and whether SSL errors are ignored.
 */
public class XsiCredentials {

    private final String username;
    private final String password;
    private final int tokenType;
    private final String serverUrl;
    private final String actionPath;
    private final boolean ignoreSslErrors;

    public XsiCredentials(String username, String password, int tokenType, String serverUrl, String actionPath, boolean ignoreSslErrors) {
        this.username = username;
        this.password = password;
        this.tokenType = tokenType;
        this.serverUrl = serverUrl;
        this.actionPath = actionPath;
        this.ignoreSslErrors = ignoreSslErrors;
    }

    public XsiCredentials(String username, String password, String serverUrl, String actionPath, boolean ignoreSslErrors) {
        this(username, password, -1, serverUrl, actionPath, ignoreSslErrors);
    }

    public String getUsername() {
        return username;
    }

    public String getUserName() {
        return username;
    }

    /** The BroadWorks user id is the name the user signs in with. */
    public String getUserId() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public int getTokenType() {
        return tokenType;
    }

    public String getServerUrl() {
        return serverUrl;
    }

    public String getXsiRoot() {
        return serverUrl;
    }

    public String getXspUrl() {
        return serverUrl;
    }

    /** @return the XSP server's host (with its port, if any). */
    public String getXsp() {
        return (serverUrl == null) ? null : Uri.parse(serverUrl).getEncodedAuthority();
    }

    public String getActionPath() {
        return actionPath;
    }

    public boolean isIgnoreSslErrors() {
        return ignoreSslErrors;
    }
}
