package org.belrito.iris.widget;

import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;

import com.belrito.android.log.Logger2;

/**
 * The call-control widget: ForegroundNotificationService and AppUtils.updateWidgets send it the call feature state
 * (action = the feature, "connect.widget.REQUEST_TYPE" = the call action type); no widget layout exists in res yet, so it only logs them.
 */
public class CallFeatureWidgetProvider extends AppWidgetProvider {
    private static final String TAG = "CallFeatureWidgetProvider";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action != null && intent.hasExtra("connect.widget.REQUEST_TYPE")) {
            int type = intent.getIntExtra("connect.widget.REQUEST_TYPE", 0);
            Logger2.logDebug(TAG, "call feature " + action + " type " + type);
        }
        super.onReceive(context, intent);
    }
}
