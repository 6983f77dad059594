package com.belrito.android.xsilibrary.exception;

/**
 * The XSI server refused the credentials (HTTP 401).
 */
public class UnauthorizedXsiException extends HttpXsiException {

    public UnauthorizedXsiException() {
        super(401, "Unauthorized");
    }
}
