package com.belrito.android.common.connection;

/**
 * The connection event listener.
 *
 */
public interface ConnectionListener {

    /**
     * Should be invoked whenever sip login has been completed.
     *
     */
    public void onSipLoginCompleted();

    /**
     * Should be invoked whenever sip quick login has been completed.
     *
     */
    public void onSipQuickLoginCompleted();

    /**
     * Should be invoked whenever sip logout has been completed.
     *
     */
    public void onSipLogoutCompleted();

    /**
     * Should be invoked whenever call functionality becomes available.
     *
     */
    public void onCallFunctionalityAvailable();

    /**
     * Should be invoked whenever call functionality becomes unavailable.
     *
     */
    public void onCallFunctionalityUnavailable();
}
