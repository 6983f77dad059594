package com.belrito.android.xsilibrary.exception;

/**
 * Root of the XSI errors: every failure of an XSI request is one of these.
 */
public class XsiException extends Exception {

    public XsiException() {
        super();
    }

    public XsiException(String message) {
        super(message);
    }

    public XsiException(String message, Throwable cause) {
        super(message, cause);
    }
}
