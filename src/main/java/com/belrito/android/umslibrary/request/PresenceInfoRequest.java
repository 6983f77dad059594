package com.belrito.android.umslibrary.request;

import java.util.List;

public class PresenceInfoRequest {

    private List<String> jids;

    public void setJids(List<String> jids) {
        this.jids = jids;
    }
}
