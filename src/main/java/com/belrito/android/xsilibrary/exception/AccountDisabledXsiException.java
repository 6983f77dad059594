package com.belrito.android.xsilibrary.exception;

/**
 * The XSI server refused the request because the account is disabled (HTTP 401, cause 1000).
 */
public class AccountDisabledXsiException extends HttpXsiException {

    public AccountDisabledXsiException() {
        super(401, "Account disabled");
    }
}
