package org.belrito.iris.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.belrito.android.log.Logger2;


/**
 * The home-screen widget of the app: on "connect.message.UPDATE_UNREAD_COUNT" (sent by IrisApp.updateUnreadBadge)
 * it asks the widget host to redraw the app's widgets.
 */
public class IrisWidgetProvider extends AppWidgetProvider {
    private static final String TAG = "IrisWidgetProvider";
    public static final String ACTION_UPDATE_UNREAD_COUNT = "connect.message.UPDATE_UNREAD_COUNT";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (ACTION_UPDATE_UNREAD_COUNT.equals(intent.getAction())) {
            int count = intent.getIntExtra("unreadcount", 0);
            Logger2.logDebug(TAG, "unread count " + count);
            AppWidgetManager manager = AppWidgetManager.getInstance(context);
            int[] ids = manager.getAppWidgetIds(new ComponentName(context, getClass()));
            if (ids != null && ids.length > 0) onUpdate(context, manager, ids);
            return;
        }
        super.onReceive(context, intent);
    }
}
