package com.belrito.android.common.chat2;

/**
 * Observer for content change.
 */
public interface ChangeListener {

    /**
     * Called when content changes.
     */
    void onChange();
}
