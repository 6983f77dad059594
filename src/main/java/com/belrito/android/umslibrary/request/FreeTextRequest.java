package com.belrito.android.umslibrary.request;

public class FreeTextRequest {

    private String freeText;

    public void setFreeText(String freeText) {
        this.freeText = freeText;
    }
}
