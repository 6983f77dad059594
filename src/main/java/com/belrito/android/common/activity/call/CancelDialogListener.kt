package com.belrito.android.common.activity.call

import android.content.DialogInterface

import com.belrito.android.common.calls.controller.CallController

/**
 * Listener class, which is subscribed to
 * a dialog's cancel event.
 */
internal object CancelDialogListener : DialogInterface.OnCancelListener {

    /**
     * Hands the cancelled dialog to CallController; this object holds no state, so any dialog may
     * share it.
     */
    override fun onCancel(di: DialogInterface) {
        CallController.getInstance().dismissDialogWithProximityChange(di)
    }
}
