package com.belrito.android.umslibrary.response;

import java.util.List;

import com.belrito.android.umslibrary.model.PresenceBean;

public class PresenceInfoResponse extends UMSResponse {

    private List<PresenceBean> users;

    public List<PresenceBean> getUsers() {
        return users;
    }
}
