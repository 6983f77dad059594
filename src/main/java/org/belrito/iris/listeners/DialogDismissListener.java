/*
 * Callback with one no-argument method to run when a dialog is dismissed.
 */
package org.belrito.iris.listeners;

public interface DialogDismissListener {

    void onDialogDismiss();
}
