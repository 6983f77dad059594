package org.belrito.iris.util;

import android.content.Context;

import com.belrito.android.util.BaseColorProvider;
import com.voicemanagercloud.app.android.R;

/** The app's branded colours for the calling screens. */
public class AppColorProvider extends BaseColorProvider {

    @Override
    public int getButtonColor(Context context) {
        return DynamicBranding.getColor(context, R.color.PrimaryButton);
    }
}
