package com.belrito.android.xsilibrary.exception;

/**
 * An XSI request answered with an HTTP error status.
 */
public class HttpXsiException extends XsiException {

    private final int statusCode;
    private final String reasonPhrase;

    public HttpXsiException(int statusCode, String reasonPhrase) {
        super(statusCode + " " + reasonPhrase);
        this.statusCode = statusCode;
        this.reasonPhrase = reasonPhrase;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getReasonPhrase() {
        return reasonPhrase;
    }
}
