package com.belrito.android.umslibrary.response;

import java.util.List;

import com.belrito.android.umslibrary.model.MUCBaseInfo;

public class MUCQueueResponse extends UMSResponse {

    private List<MUCBaseInfo> mucInfo;
    private List<MUCBaseInfo> mucInviteInfo;
    private List<MUCBaseInfo> mucGCInfo;

    public List<MUCBaseInfo> getMucInfo() {
        return mucInfo;
    }

    public List<MUCBaseInfo> getMucInviteInfo() {
        return mucInviteInfo;
    }

    public List<MUCBaseInfo> getMucGCInfo() {
        return mucGCInfo;
    }
}
