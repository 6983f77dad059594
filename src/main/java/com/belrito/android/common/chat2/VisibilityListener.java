/*
 * Receives one callback when something is shown and another when hidden.
 */
package com.belrito.android.common.chat2;

public interface VisibilityListener {

    void onShow();

    void onHide();
}
