package com.belrito.call911;

/**
 * Events of the native 911 location verification.
 */
public interface ICall911EventsListener {

    void onVerificationSuccessful();

    void onVerificationFailed(int errorCode);

    void onRedirectUrl(String url);

    void onWaitingForStatus();
}
