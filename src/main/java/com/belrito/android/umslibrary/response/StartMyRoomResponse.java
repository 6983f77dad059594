package com.belrito.android.umslibrary.response;

/** Answer to starting the subscriber's own room: the meeting URL; statusCode is the HTTP code, set by the caller. */
public class StartMyRoomResponse {

    private String lmsUrl;
    private int statusCode;

    public String getLmsUrl() {
        return lmsUrl;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }
}
