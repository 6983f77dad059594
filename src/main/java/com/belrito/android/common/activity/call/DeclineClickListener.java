package com.belrito.android.common.activity.call;

import android.view.View;

import com.belrito.android.common.activity.ButtonAlertDialog;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.calls.xsi.XsiCall;

/**
 * The decline button of the waiting XSI call dialog: closes the dialog and declines the call.
 */
final class DeclineClickListener implements View.OnClickListener {

    private final ButtonAlertDialog dialog;
    private final XsiCall xsiCall;

    DeclineClickListener(ButtonAlertDialog dialog, XsiCall xsiCall) {
        this.dialog = dialog;
        this.xsiCall = xsiCall;
    }

    @Override
    public void onClick(View view) {
        dialog.dismiss();
        CallController.getInstance().getXsiCallManager().declineIncomingCall(xsiCall.getCallId());
    }
}
