package com.belrito.android.common.chat2;

/**
 * Callback interface for forced avatar updates.
 */
public interface AvatarListener {

    /**
     * Called when an avatar has been force-updated.
     */
    void onAvatarForceUpdated();
}
