/*
 * Main call-management interface, returned by CallingModule.init after it initializes the VoIP
 * environment and then runs CallController.init; init returns null if either step throws. It
 * covers configuration, logging, colors and XSI managers, as well as call lookup and ending by
 * call id. It also handles chooser results through the onNumberChosen variants, DTMF, push
 * notifications, and voicemail and missed-call counts, with deinit tearing it down.
 */
package com.belrito.android.common.calls.controller;

import android.app.Activity;

import com.belrito.android.common.calls.Call;
import com.belrito.android.common.chat2.CallInfoObserver;
import com.belrito.android.common.connection.MessageListener;
import com.belrito.android.common.notification.CallNotificationManager;
import com.belrito.android.util.ColorProvider;
import com.belrito.android.xsilibrary.XsiClient;
import com.belrito.android.xsilibrary.core.CallSettingsData;
import com.belrito.android.xsilibrary.exception.XsiException;

import java.util.ArrayList;
import java.util.HashMap;

public interface ICallController {

    void recreateXsiManagers(XsiClient xsiClient);

    MessageListener getSipConnectionManager();

    CallNotificationManager getAppNotificationManager();

    void setLoggingInfo(boolean isDebuggable, boolean isLogToFile, String loggingDirectory);
    void refreshPushToken();

    boolean isSipConnected();

    boolean isSipActive();

    boolean isUvsAudioEnabled();

    boolean isUvsVideoEnabled();

    boolean isScreenOff();

    void setEndCallListener(EndCallListener endCallListener);

    void removeEndCallListener(EndCallListener endCallListener);

    /**
     * Unlike configure, this takes no theme, tablet flag, observer, XSI client or activity class,
     * and adds a media flag.
     */
    void updateConfiguration(String ownLinePort, boolean isAudioEnabled, boolean isVideoEnabled, boolean isCallParkCallPullEnabled, boolean isMediaEnabled);

    void configure(String ownLinePort, boolean isAudioEnabled, boolean isVideoEnabled, boolean isCallParkCallPullEnabled, boolean isCallCallPullEnabled, boolean isLightTheme, boolean isTablet, CallInfoObserver callInfoObserver, XsiClient xsiClient, Class<?> callActivityClass);

    void setColorProvider(ColorProvider colorProvider);

    boolean isAudioEnabled();

    boolean isVideoEnabled();

    /**
     * The request kinds in ICallRequestMode (new call, transfer, conference) line up with the
     * onNumberChosen variants declared below.
     */
    ICallRequestMode getChooserMode();

    boolean isTablet();

    Call getCurrentCall();

    void endCall(int voipCallId);

    ArrayList<Call> getAllCalls();

    boolean isCurrentlyCalling();

    boolean isNativeCallInProgress();

    Call getCall(int callId);

    CallSettingsData getCachedCallSettingsData();

    /**
     * Unlike getCachedCallSettingsData, this declares XsiException, so callers must handle that
     * exception.
     */
    CallSettingsData getCallSettingsData() throws XsiException;

    boolean isCallParkEnabled();

    boolean isCallPullEnabled();

    void onNumberChosen(Activity fragmentActivity, String number, String uri);

    void onNumberChosenNewVideoCall(Activity fragmentActivity, String uri);

    void onNumberChosenNewVoiceCall(Activity fragmentActivity, String uri);

    void onNumberChosenTransferTalkFirst(Activity fragmentActivity, String uri);

    void onNumberChosenTransferDirect(Activity fragmentActivity, String uri);

    void onNumberChosenConference(Activity fragmentActivity, String uri);

    void sendDTMF(char key);

    boolean hasBackgroundCalls();

    boolean hasBackgroundXsiCalls();

    boolean isCurrentCall(int voipCallId);

    boolean onNewPushNotification(HashMap<String, String> hashMap);

    void deinit();

    int getVMCount();

    int getNewMissedCallsCount();

    boolean hasUCConfiguration();

    boolean canAddParticipants();
}
