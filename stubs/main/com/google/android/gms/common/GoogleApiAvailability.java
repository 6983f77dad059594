// Stand-in for Play services' com.google.android.gms.common.GoogleApiAvailability (not served here). There is
// no Play services app on this host to install or update, so there is no repair dialog to offer.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.Dialog;

public class GoogleApiAvailability {

    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    // The dialog that lets the user repair Play services for errorCode; null when there is nothing to repair.
    public Dialog getErrorDialog(Activity activity, int errorCode, int requestCode) {
        return null;
    }
}
