package com.belrito.android.umslibrary.response;

/** The BAM discovery answer: code 0 with the redirect URL, 404 for an unknown access code. */
public class DiscoverBAMResponse {

    private int code;
    private String message;
    private String bamRedirectURL;

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public String getBamRedirectURL() {
        return bamRedirectURL;
    }
}
