package com.belrito.android.xsilibrary.client;

/**
 * Holds supported authentication scheme information
 */
public class AuthInfo {
    /**
     * Both flags default to false. fetchAuthInfo sets them by a case-insensitive substring check
     * of the www-authenticate header, and leaves them false when that header is absent.
     */
    private boolean bearer;
    private boolean sso;

    /**
     * Indicates if the bearer authentication scheme is supported
     * @return
     *      Boolean indicating if the bearer authentication scheme is supported or not
     */
    public boolean getBearer() {
        return bearer;
    }

    /**
     * Sets the bearer authentication scheme support
     * @param bearer
     *      New value
     */
    public void setBearer(boolean bearer) {
        this.bearer = bearer;
    }

    /**
     * Indicates if the sso authentication scheme is supported
     * @return
     *      Boolean indicating if the sso authentication scheme is supported or not
     */
    public boolean getSso() {
        return sso;
    }

    /**
     * Sets the sso authentication scheme support
     * @param sso
     *      New value
     */
    public void setSso(boolean sso) {
        this.sso = sso;
    }
}
