package org.belrito.iris.call;

import android.app.Activity;

import com.belrito.android.umslibrary.model.ConfigDetailsBean;

import org.belrito.iris.util.AppUtils;
import org.belrito.iris.util.LoginHelper;
import org.belrito.iris.util.PreferenceUtil;

import io.reactivex.Flowable;

/**
 * The activation step after the configuration is loaded: a UCaaS account that allows self activation and
 * was not activated on this device goes to the access-code screen first.
 */
public class ActivationManager {

    public static final int ACTIVATED = 1000;
    public static final int ACTIVATION_REQUIRED = 1001;
    public static final int ACTIVATION_FAILED = 1002;

    private static ActivationManager instance;
    private static ConfigDetailsBean config;

    public static synchronized ActivationManager getInstance() {
        if (instance == null) {
            instance = new ActivationManager();
        }
        return instance;
    }

    public static void setConfig(ConfigDetailsBean configDetails) {
        config = configDetails;
    }

    public Flowable<Integer> checkActivation(Activity activity) {
        return Flowable.fromCallable(() -> {
            if (config == null && AppUtils.getConfigDetails() == null) {
                return ACTIVATION_FAILED;
            }
            if (AppUtils.isUcaasMode() && AppUtils.isUcaasSelfActivationEnabled()
                    && !PreferenceUtil.getGlobalBoolean("SELF_ACTIVATION", false)) {
                return ACTIVATION_REQUIRED;
            }
            return ACTIVATED;
        });
    }

    public void onActivationRequired(Activity activity) {
        LoginHelper.startWithAccessCode(activity);
    }

    public void onActivationFailed(Activity activity) {
        LoginHelper.startLoginFlow(activity);
    }
}
