package com.belrito.android.umslibrary.response;

import com.belrito.android.umslibrary.model.PresenceBean;

public class SetPresenceInfoResponse extends UMSResponse {

    private PresenceBean presence;

    public PresenceBean getPresence() {
        return presence;
    }
}
