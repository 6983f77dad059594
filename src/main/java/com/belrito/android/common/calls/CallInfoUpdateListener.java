/*
 * Callback receiving a call's display name, number and video flag, all as strings.
 */
package com.belrito.android.common.calls;

public interface CallInfoUpdateListener {
    public void onCallInfoUpdated(String displayName, String displayNumber, String isVideo);
}
