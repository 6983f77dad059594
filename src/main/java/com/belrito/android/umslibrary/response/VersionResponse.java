package com.belrito.android.umslibrary.response;

import com.belrito.android.umslibrary.model.FeatureBean;

public class VersionResponse extends UMSResponse {

    private FeatureBean features;

    public FeatureBean getFeatures() {
        return features;
    }
}
