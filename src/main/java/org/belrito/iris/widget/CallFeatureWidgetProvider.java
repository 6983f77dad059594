package org.belrito.iris.widget;

import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;

import com.belrito.android.log.Logger2;

import org.belrito.iris.util.PreferenceUtil;

/**
 * The call-control widget: ForegroundNotificationService and AppUtils.updateWidgets send it the call feature state
 * (action = the feature, "connect.widget.REQUEST_TYPE" = the call action type); it keeps the last state of each.
 */
public class CallFeatureWidgetProvider extends AppWidgetProvider {
    private static final String TAG = "CallFeatureWidgetProvider";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action != null && intent.hasExtra("connect.widget.REQUEST_TYPE")) {
            int type = intent.getIntExtra("connect.widget.REQUEST_TYPE", 0);
            Logger2.logDebug(TAG, "call feature " + action + " type " + type);
            PreferenceUtil.setUserInt("widget_" + action, type);
        }
        super.onReceive(context, intent);
    }
}
