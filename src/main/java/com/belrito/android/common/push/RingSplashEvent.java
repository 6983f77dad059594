/*
 * Holds a ring-splash push event. parseParams reads the user, sender, asserted identity, privacy
 * flag and calling number, and turns the number into display text.
 */
package com.belrito.android.common.push;

import android.text.TextUtils;

import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.util.AppUtils;
import org.belrito.common.resources.AppResources;

import java.util.HashMap;

/**
 * Ring splash event
 */

public class RingSplashEvent extends PushEvent {
    private String user;
    private String sender;
    private String passertedIdentity;
    private boolean privacy;
    private String callingNumber;

    public RingSplashEvent() {
        super(ringSplashType);
    }

    public void parseParams(HashMap<String, String> params) {
        user = getParam(params, "user", "");
        sender = getParam(params, "sender", "");
        passertedIdentity = getParam(params, "passertedIdentity", "");
        // parseBoolean gives true only for "true", ignoring case; any other value or a missing key
        // gives false.
        privacy = Boolean.parseBoolean(getParam(params, "privacy", "false"));
        callingNumber = getParam(params, "callingNumber", "");
        // A missing or empty number becomes the localized unknown-caller string; otherwise it is
        // formatted for display. Either way, callingNumber ends up holding display text rather
        // than the raw value.
        if (TextUtils.isEmpty(callingNumber)) {
            callingNumber = CallController.getInstance().getContext().getString(AppResources.ResourceStrings.call_unknown);
        } else {
            callingNumber = AppUtils.formatPhoneNumber(callingNumber);
        }
    }
}
