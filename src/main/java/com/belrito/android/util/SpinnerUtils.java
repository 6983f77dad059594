package com.belrito.android.util;

import android.app.Activity;
import android.app.ProgressDialog;

/**
 * One progress dialog ("spinner") shown over an activity while the calls module waits.
 */
public class SpinnerUtils {

    private static ProgressDialog spinner;

    public static void showSpinner(Activity activity, int messageId, boolean cancellable) {
        hideSpinner();
        spinner = new ProgressDialog(activity);
        spinner.setMessage(activity.getString(messageId));
        spinner.setIndeterminate(true);
        spinner.setCancelable(cancellable);
        spinner.show();
    }

    public static void hideSpinner() {
        if (spinner != null) {
            if (spinner.isShowing()) {
                spinner.dismiss();
            }
            spinner = null;
        }
    }
}
