package com.belrito.android.common.login;

import com.belrito.android.common.chat2.ItemInfo;

import java.io.Serializable;

/**
 * What a sign-in carries to SessionManager: user name, password (or the session token that replaced it), login
 * type (0 password, 1 enterprise SSO, 2 secure token), the SSO identity provider and the token's expiry.
 */
public class SignInUserInfo implements Serializable, ItemInfo {

    private final String username;
    private String password;
    private final int loginType;
    private String ssoIdpName;
    private long tokenExpiration;

    public SignInUserInfo(String username, String password, int loginType) {
        this.username = username;
        this.password = password;
        this.loginType = loginType;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public int getLoginType() {
        return loginType;
    }

    public void setSsoIdpName(String ssoIdpName) {
        this.ssoIdpName = ssoIdpName;
    }

    public void setTokenExpiration(long tokenExpiration) {
        this.tokenExpiration = tokenExpiration;
    }

    @Override
    public String getTitle() {
        return username;
    }

    @Override
    public String getSubtitle() {
        return password;
    }

    @Override
    public int getCount() {
        return loginType;
    }

    @Override
    public long getTimestamp() {
        return tokenExpiration;
    }

    @Override
    public String getId() {
        return ssoIdpName;
    }
}
