/*
 * Host-side contract that CallingModule's init methods receive and pass to CallController.init. It
 * lets the calling layer report state changes such as no call, in call, emergency dial, ring
 * splash and duration ticks. It also asks for account data such as the phone number, line ports,
 * push token and name ordering. It loads images for call views, stores restore and call-settings
 * data, and exposes flags for FIPS, disabled logs and accepting all HTTP certificates.
 */
package com.belrito.android.common.calls.controller;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.belrito.android.common.calls.Call;
import com.belrito.android.common.push.RingSplashEvent;
import com.belrito.android.xsilibrary.call.ConferenceInfo;
import com.belrito.android.xsilibrary.core.CallSettingsData;

import java.util.List;

public interface ICallCallbacks
{
    void notifyNoCall();

    void notifyInCall();

    void notifyEmergencyNumberDial(String number);

    /* Ring Splash Events */
    void notifyRingSplash(RingSplashEvent ringSplashEvent);

    String getBusinessPhoneNumber();

    int getMessageCount();

    boolean hasJoinedRoom(Call call);

    ConferenceInfo getConferenceData(final String confName,final String roomId,final String roomPinProtected);

    ConferenceInfo getMyRoomInfoData();

    void displayDefaultImage(ImageView imageView);

    void displayImage(final String imageUrl, final String content, final ImageView imageView);

    Bitmap getCallNotificationDisplayImage(Call call);

    /**
     * Counterpart of storeRestoreInfo, which saves the restore token together with call settings.
     */
    void clearRestoreInfo();

    void storeRestoreInfo(String scaRestoreToken, CallSettingsData callSettingsData);

    void storeCallSettings(CallSettingsData callSettingsData);

    void requestNumber(int requestType);

    String getCallPushToken();

    String getOwnLinePort();

    List<String> getScaIncomingLinePort();

    List<String> getScaOutgoingLinePort();

    String getShortNameOrder();

    String getNameDisplayOrder();

    void onPNForceLogout();

    void onNewCallPushNotification();

    void onForceLogout();

    void onCurrentCallDurationChanged(Call call, String ticks);

    String getRoomCallName(Call voIPCall);

    void displayRoomImage(Call voIPCall, ImageView profileImageView);

    String getFormFactor();

    boolean isOldLoginProcedure();

    boolean toShowNumberOnLogin();

    boolean isFipsEnabled();

    String getApplicationName();

    void refreshChatInfoForCall(Call call);

    boolean hasFunctionChat();

    boolean areLogsDisabled();

    boolean areAllHTTPCertificatesAllowed();
}
