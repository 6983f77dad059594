package com.belrito.android.xsilibrary.exception;

/**
 * An XSI request was asked for while no credentials are known.
 */
public class MissingCredentialsException extends XsiException {

    public MissingCredentialsException() {
        super("Missing credentials");
    }
}
