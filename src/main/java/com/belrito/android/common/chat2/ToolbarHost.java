/*
 * Lets other code drive a screen that owns a toolbar: show toasts, dialogs and alerts, set the
 * title, read a status code and enable named switches.
 */
package com.belrito.android.common.chat2;

import androidx.appcompat.widget.Toolbar;

public interface ToolbarHost {

    /**
     * Shows toast.
     */
    void showToast(String resource);

    void showDialog(String rsc1, String rsc2, String rsc3, boolean perm);

    void setTitle(String title);

    void showAlert(int id, String rsc1, String rsc2);

    Toolbar getToolbar();

    int getStatusCode();

    /**
     * Update flag for switch.
     */
    void setSwitchEnabled(String flag, boolean enabled);
}
