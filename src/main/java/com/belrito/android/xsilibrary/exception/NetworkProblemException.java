package com.belrito.android.xsilibrary.exception;

/**
 * The XSI server could not be reached or gave no readable answer.
 */
public class NetworkProblemException extends XsiException {

    public NetworkProblemException() {
        super("Network problem");
    }
}
