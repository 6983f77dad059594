package com.belrito.android.log;

import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

public class ToastUtils {
    public static void showShortToast(final Context context, final String message) {
        Handler mainHandler = new Handler(context.getMainLooper());
        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
                Toast t = Toast.makeText(context, message, Toast.LENGTH_SHORT);
                t.show();
            }
        };
        mainHandler.post(myRunnable);
    }

    public static void showLongToast(final Context context, final String message) {
        Handler mainHandler = new Handler(context.getMainLooper());
        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
                Toast t = Toast.makeText(context, message, Toast.LENGTH_LONG);
                t.show();
            }
        };
        mainHandler.post(myRunnable);
    }
}
