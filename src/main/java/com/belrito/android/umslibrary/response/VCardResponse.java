package com.belrito.android.umslibrary.response;

import java.util.List;

import com.belrito.android.umslibrary.model.VCardBean;

public class VCardResponse extends UMSResponse {

    private List<VCardBean> vcards;

    public List<VCardBean> getVcards() {
        return vcards;
    }
}
