/*
 * Callback contract for call-screen updates: timer text, call quality, showing or removing a
 * video-upgrade prompt for a call, and a general UI refresh.
 */
package com.belrito.android.common.calls.controller;

import com.belrito.android.common.calls.Call;
import com.belrito.android.common.sip.VideoUpgradeChoice;

public interface CallEventsListener {

    void updateTimer(final String newString);

    void updateCallQuality(final int newCallQuality);

    void createVideoAcceptDialog(final Call call, final VideoUpgradeChoice newChoice);

    void removeVideoAcceptDialog();

    void updateUI();

}
