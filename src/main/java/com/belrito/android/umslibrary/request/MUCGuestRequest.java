/*
 * Holds a single iqId string with a getter and a setter.
 */
package com.belrito.android.umslibrary.request;

public class MUCGuestRequest {

    private String iqId;

    public String getIqId() {
        return iqId;
    }

    public void setIqId(String iqId) {
        this.iqId = iqId;
    }
}
