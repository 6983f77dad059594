/*
 * Turns a dial request (a raw number string, a directory entry or a stored contact) into a
 * DialInfo, runs a chain of checks on it, and then places the call. The public dial methods build
 * a DialInfo through buildCall, buildCallWithPin or parseDialString and usually pass it through
 * normalizeDialInfo. dispatchCall then checks for duplicate calls, connectivity, self-calls, VoIP
 * state, call-option availability and the dual persona choice, and hands the DialInfo to
 * PlaceCallTask. That task does any server-side call setup in the background, then on the main
 * thread starts a VoIP or video call, opens the native dialer or waits for a callback. The
 * singleton shares one progress dialog, the context of the last dispatch, the own number and one
 * call-state listener across all of these paths.
 */
package org.belrito.iris.call;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.telephony.PhoneNumberUtils;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.belrito.android.common.activity.ButtonAlertDialog;
import com.belrito.android.common.activity.DialogActivity;
import com.belrito.android.common.activity.ListItem;
import com.belrito.android.common.activity.ListItemAdapter;
import com.belrito.android.common.calls.CallSettings;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.config.DeviceStatus;
import com.belrito.android.common.connection.Call911Manager;
import com.belrito.android.log.Logger2;
import com.belrito.android.umslibrary.model.VCardBean;
import com.belrito.android.umslibrary.response.MUCRoomConfigResponse;
import com.belrito.android.xsilibrary.XsiClient;
import com.belrito.android.xsilibrary.call.ConferenceInfo;
import com.belrito.android.xsilibrary.call.EndpointRef;
import com.belrito.android.xsilibrary.directory.DirectoryEntry;
import com.belrito.android.xsilibrary.core.DirectoryInfo;
import com.belrito.android.xsilibrary.core.RemoteOfficeData;
import com.belrito.android.xsilibrary.core.ResultStatus;
import com.belrito.android.xsilibrary.core.UserProfileData;
import com.belrito.android.xsilibrary.exception.HttpXsiException;
import com.belrito.android.xsilibrary.exception.MissingCredentialsException;
import com.belrito.android.xsilibrary.exception.NetworkProblemException;
import com.belrito.android.xsilibrary.exception.UnauthorizedXsiException;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.belrito.android.xsilibrary.exception.XsiRequestException;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.voicemanagercloud.app.android.R;

import java.util.ArrayList;
import java.util.Locale;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import org.belrito.iris.analytics.Analytics;
import org.belrito.iris.activity.BaseActivity;
import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.callback.CallingModuleManager;
import org.belrito.iris.datamodel.HistoryEntry;
import org.belrito.iris.datamodel.db.Contact2;
import org.belrito.iris.dialogs.ProgressDialog;
import org.belrito.iris.fragments.CallOptionDialogFragment;
import org.belrito.iris.http.HttpManager;
import org.belrito.iris.util.AppUtils;
import org.belrito.iris.util.DynamicBranding;
import org.belrito.iris.util.LicenseFeatures;
import org.belrito.iris.util.PreferenceUtil;
import org.belrito.iris.util.RecentCallUtil;

/**
 * DialManager is responsible for handling outgoing calls.
 */
public class DialManager {

    private static final String TAG = "DialManager";
    /**
     * The context passed in by getInstance, which is AppUtils.getAppContext(). It is used for
     * strings, the option list adapter and its ListView, and connectivity checks, so none of these
     * depend on the activity that started the dial.
     */
    private final Context appContext;
    /**
     * The single progress dialog owned by this manager. showProgressDialog returns early while it
     * is showing, so a second showProgress call keeps the first dialog and its message.
     */
    private ProgressDialog progressDialog;
    /**
     * Set by dispatchCall just before a PlaceCallTask can run. PlaceCallTask and the dual persona
     * task both read it and cast it to Activity for the progress dialog, the native dialer and the
     * callback wait, so it must be an Activity whenever a call task runs.
     */
    private Context context;
    private TelephonyManager telephonyManager;
    /**
     * One CallStateListener instance, registered when the native dialer is launched or a callback
     * is awaited. It unregisters itself after the phone goes off-hook and then back to idle.
     */
    PhoneStateListener phoneStateListener;
    /**
     * Created lazily by getInstance and cleared by reset().
     */
    private static DialManager instance;

    private DialManager(Context context) {
        appContext = context;
        telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        phoneStateListener = new CallStateListener();
    }

    /**
     * Builds the instance with the application context on first use. After reset() the next call
     * creates a fresh manager with new dialog, context, own-number and listener state.
     */
    public static DialManager getInstance() {
        if (instance == null) {
            instance = new DialManager(AppUtils.getAppContext());
        }
        return instance;
    }

    /**
     * Validates the phone number and normalize the number representation. if the number did not start with '+' or '1', the original
     * number will be returned as is.
     */
    static String normalizeNumber(String number) {

        // Null numbers and numbers that already start with '+' are returned unchanged. Only other
        // strings are parsed, with US as the default region.
        if (number != null && !number.startsWith("+")) {
            Phonenumber.PhoneNumber pn;
            try {
                PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
                pn = phoneUtil.parse(number, Locale.US.getCountry());
                // Example: "16175551234" starts with '1' and parses with a positive country code,
                // so it is returned as "+16175551234". "6175551234" does not start with '1' and is
                // returned as given. A NumberParseException is logged and the original string
                // falls through to the final return.
                if (number.startsWith("1") && pn.getCountryCode() > 0) {
                    number = "+" + number;
                    return number;
                } else {
                    return number;
                }
            } catch (NumberParseException e) {
                Logger2.logException(TAG, e.getMessage(), e);
            }
        }

        return number;
    }

    /**
     * Builds a DialInfo whose callType starts as the configured outgoing call option. The type
     * argument becomes the DialInfo's callFlags, so it carries the audio, video and privacy bits.
     * When the option is 3 in ML mode, applyDialingOptions(true) runs first and the option is read
     * again, so the call type follows whatever that call leaves in CallSettings.
     */
    private DialInfo buildCall(Context context, String number, String roomId, int type) {
        int callOption = CallSettings.getInstance().getOutgoingCallOption();
        DialInfo dialInfo = new DialInfo(number, roomId, null, callOption, type);
        if (callOption == 3) {
            if (AppUtils.isNotMlMode()) {
                dialInfo.callType = callOption;
            } else {
                final boolean mobility = true;
                XsiSessionManager.getInstance().applyDialingOptions(mobility);
                int callType = CallSettings.getInstance().getOutgoingCallOption();
                dialInfo.callType = callType;
            }
        }
        return dialInfo;
    }

    /**
     * Same steps as buildCall, but the security pin is also stored so that appendToTarget and the
     * conference-join calls can use it.
     */
    private DialInfo buildCallWithPin(Context context, String number, String roomId, String pin, int type) {
        int callOption = CallSettings.getInstance().getOutgoingCallOption();
        DialInfo dialInfo = new DialInfo(number, roomId, pin, callOption, type);
        if (callOption == 3) {
            if (AppUtils.isNotMlMode()) {
                dialInfo.callType = callOption;
            } else {
                final boolean mobility = true;
                XsiSessionManager.getInstance().applyDialingOptions(mobility);
                int callType = CallSettings.getInstance().getOutgoingCallOption();
                dialInfo.callType = callType;
            }
        }
        return dialInfo;
    }

    /**
     * Creates dial info for the selected contact entry and invokes {@link #dispatchCall(Context, DialInfo)}
     */
    public void dialContact(Context context, DirectoryEntry selectedEntry, int type) {

        if (selectedEntry == null) {
            Toast.makeText(context, context.getString(R.string.number_not_available), Toast.LENGTH_LONG).show();
            return;
        }

        String number = null;
        String roomId = null;

        DialInfo dialInfo = null;

        if (selectedEntry != null) {
            number = AppUtils.getPhoneDisplayValue(selectedEntry);
            if (!TextUtils.isEmpty(number)) {
                dialInfo = buildCall(context, AppUtils.getPhoneDisplayValue(selectedEntry), null, type);
            } else if (!TextUtils.isEmpty(selectedEntry.getNumber())) {
                dialInfo = buildCall(context, selectedEntry.getNumber(), roomId, type);
            }
        }

        if (dialInfo != null) {
            Analytics.getInstance().setPendingCall(null);
            dispatchCall(context, normalizeDialInfo(dialInfo));
        } else {
            Toast.makeText(context, context.getString(R.string.number_not_available), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Equivalent to isCallAllowed(true), so it also requires dual persona availability, meaning
     * cellular data or Wi-Fi.
     */
    public boolean canCallNow() {
        return isCallAllowed(true);
    }

    // Video into a room also needs the Collaborate video licence
    public boolean isRoomVideoEnabled() {
        return canCallNow() && LicenseFeatures.getInstance().isCollaborateVideo();
    }

    /**
     * Example: network connected, VoIP enabled, outgoing option 3 and video available gives true
     * when isMobilityAllowed is false. When it is true, isDualPersonaAvailable must also hold.
     * Without a network connection the result is false whatever the flag.
     */
    public boolean isCallAllowed(boolean isMobilityAllowed) {
        boolean allow = false;
        boolean isConnected = ConnectivityHelper.getInstance().isNetworkConnected(appContext);
        if (isConnected) {
            allow = CallingModuleManager.getInstance().isVoipEnabled()
                    && CallSettings.getInstance().getOutgoingCallOption() == 3;
            allow = isMobilityAllowed ? allow && CallingModuleManager.getInstance().isVideoAvailable() && isDualPersonaAvailable() :
                    allow && CallingModuleManager.getInstance().isVideoAvailable();
        }
        return allow;
    }

    /**
     * Differs from isCallAllowed(true) only in using canVideoCall instead of isVideoAvailable.
     * Dual persona availability is always required here.
     */
    public boolean isMobilityCallAllowed() {
        boolean allow = false;
        boolean isConnected = ConnectivityHelper.getInstance().isNetworkConnected(appContext);
        if (isConnected) {
            allow = CallingModuleManager.getInstance().isVoipEnabled()
                    && CallSettings.getInstance().getOutgoingCallOption() == 3;
            allow = allow && CallingModuleManager.getInstance().canVideoCall();
            allow = allow && isDualPersonaAvailable();
        }
        return allow;
    }

    /**
     * True when DeviceStatus reports the device as available or when the device is on Wi-Fi.
     */
    public boolean isDualPersonaAvailable() {
        return DeviceStatus.isAvailable() || ConnectivityHelper.getInstance().isOnWifi(AppUtils.getAppContext());
    }

    /***
     * Dial a number without converting it to E.164 format.
     */
    public void dialNumberWithOption(Context context, String number, int type, int option) {
        if (TextUtils.isEmpty(number)) {
            Toast.makeText(context, context.getString(R.string.number_not_available), Toast.LENGTH_LONG).show();
            return;
        }
        Analytics.getInstance().setPendingCall(null);
        // Skips parseDialString and normalizeDialInfo, so any commas stay in the number and roomId
        // and pin are null. option is used directly as the call type and type as the call flags.
        dispatchCall(context, new DialInfo(number, null, null, option, type));
    }

    /**
     * Dial a number, splitting off any conference room and pin, and invoke {@link #dispatchCall(Context, DialInfo)}
     */
    public void dialNumber(Context context, String number, int type) {

        if (TextUtils.isEmpty(number)) {
            Toast.makeText(context, context.getString(R.string.number_not_available), Toast.LENGTH_LONG).show();
            return;
        }

        // Splits an optional ",room,pin" tail off the number and then fills targetNumber through
        // normalizeDialInfo.
        DialInfo dialInfo = parseDialString(context, number, type);
        if (dialInfo != null) {
            Analytics.getInstance().setPendingCall(null);
            dispatchCall(context, normalizeDialInfo(dialInfo));
        }
    }

    /**
     * Same as dialNumber, but after normalization the call type is overwritten with option. This
     * discards the type taken from the outgoing call setting and any ML-mode adjustment made by
     * buildCall.
     */
    public void dialNumberWithType(Context context, String number, int type, int option) {

        if (TextUtils.isEmpty(number)) {
            Toast.makeText(context, context.getString(R.string.number_not_available), Toast.LENGTH_LONG).show();
            return;
        }

        DialInfo dialInfo = parseDialString(context, number, type);
        if (dialInfo != null) {
            Analytics.getInstance().setPendingCall(null);
            dialInfo = normalizeDialInfo(dialInfo);
            dialInfo.callType = option;
            dispatchCall(context, dialInfo);
        }
    }

    /**
     * Expects a non-null number. Example: "5551234,987654,1234#" gives number "5551234", roomId
     * "987654" and pin "1234". "5551234,987654" gives roomId "987654" and a null pin. Strings
     * starting with "sip" are never split, even when they contain commas.
     */
    public DialInfo parseDialString(Context context, String number, int type) {
        DialInfo dialInfo = null;
        int index = number.indexOf(',');
        if (index != -1 && !number.startsWith("sip")) {
            // make conference call
            String urlString = number.substring(index + 1);
            // Only one trailing '#' is removed, and only from the tail as a whole, so "n,4321#"
            // yields room "4321".
            if (urlString.endsWith("#")) {
                urlString = urlString.substring(0, urlString.length() - 1);
            }

            number = number.substring(0, index);

            String roomId;
            String pin;
            // Only the first comma in the tail splits room from pin; any later commas stay inside
            // the pin.
            index = urlString.indexOf(',');
            if (index != -1) {
                pin = urlString.substring(index + 1);
                roomId = urlString.substring(0, index);
            } else {
                pin = null;
                roomId = urlString;
            }
            dialInfo = buildCallWithPin(context, number, roomId, pin, type);
        } else {
            dialInfo = buildCall(context, number, null, type);
        }
        return dialInfo;
    }

    /**
     * The DialInfo constructor has already set targetNumber, to the stripped digits for phone
     * numbers or to the original text otherwise. This resets the target to the original text when
     * the target is empty or the original is not a phone number.
     */
    private DialInfo normalizeDialInfo(DialInfo dialInfo) {
        String origNumber = dialInfo.originalNumber;
        if (TextUtils.isEmpty(dialInfo.targetNumber) || !AppUtils.isPhoneNumber(origNumber)) {
            dialInfo.targetNumber = origNumber;

            // strip the "sip:" prefix for the case it's dialing a sip uri
            if (dialInfo.targetNumber.toLowerCase().startsWith("sip:")) {
                dialInfo.originalNumber = dialInfo.originalNumber.replace("sip:", "");
                dialInfo.targetNumber = dialInfo.targetNumber.replace("sip:", "");
                // Clearing the room means appendToTarget adds nothing to a SIP target and the
                // conference-join paths are not taken.
                dialInfo.roomId = "";
            }
        }
        return dialInfo;
    }

    private void dispatchCall(final Context context, final DialInfo dialInfo) {
        /*
         * check if call is already in progress
         */
        if (dialInfo != null && dialInfo.callType == 3) {
            if (AppUtils.isPhoneNumber(dialInfo.targetNumber)) {
                if (CallingModuleManager.getInstance().isDuplicateCall(dialInfo.targetNumber)) {
                    Logger2.logDebug(TAG, "Already in call");
                    return;
                }
            }
        }

        // Without a network, every type except 2 is redirected to the cellular-call dialog, which
        // needs the context to be a HomeScreenActivity. Type 2 continues even when offline.
        if (!ConnectivityHelper.getInstance().isNetworkConnected(context)) {
            if (dialInfo != null && dialInfo.callType != 2) {
                showCellularCallDialog((HomeScreenActivity) context, dialInfo.originalNumber);
                return;
            }
        }

        /*
         * check if the target number is the us self.
         */
        if ((dialInfo.targetNumber.equalsIgnoreCase(ownNumber)) && (dialInfo != null && dialInfo.callType == 2)) {
            Toast.makeText(context, R.string.dialing_unavailable, Toast.LENGTH_LONG).show();
            return;
        }
        // a non-phone target needs VoIP when the VoIP options are enabled
        if (!AppUtils.isPhoneNumber(dialInfo.targetNumber) && !dialInfo.targetNumber.equalsIgnoreCase(ownNumber) && AppUtils.isVoipOptionsEnabled()) {
            if (!CallingModuleManager.getInstance().isVoipEnabled()) {
                ((HomeScreenActivity) context).showAlert(context.getString(R.string.voip_is_off), context.getString(R.string.voip_off_make_call));
                return;
            }
        }

        /*
         * Call options that cannot be dialed now are handled by the unavailable-call dialog.
         */
        if (dialInfo.callType == -1 || (dialInfo.callType == 4 && !AppUtils.isCallOptionAvailable())) {
            // handleUnavailableCall returns true only for a HomeScreenActivity and a non-emergency
            // number. Otherwise the dial continues to the later checks.
            if (handleUnavailableCall(context, dialInfo)) {
                return;
            }
        }
        // Must be stored before any PlaceCallTask or DualPersonaConfigTask is started, because
        // those tasks read this field rather than taking a context argument.
        this.context = context;

        /*
         * if the selected call option is not available, this needs to be confirmed by the user
         */
        boolean canDial = true;
        // The availability confirmation applies only to non-emergency calls of type 3 or 8 outside
        // ML mode. showIfCallUnavailable returns whether dialing can go ahead now. If it cannot,
        // the callback runs later with whatever option the user picked.
        if (!dialInfo.isUcNumber && !AppUtils.isMlMode() && (dialInfo.callType == 3 || dialInfo.callType == 8)) {
            View.OnClickListener callback = new View.OnClickListener() {

                public void onClick(View v) {
                    // The user's new choice is read back from the "lastOutgoingCallOption"
                    // preference, with the default calling mode as fallback, and becomes the call
                    // type.
                    final int newCallOption = PreferenceUtil.getUserInt("lastOutgoingCallOption", CallSettingsManager.getInstance().getDefaultCallingMode());
                    dialInfo.callType = newCallOption;

                    // The check means the 0x1000 flag bit is set. With dual persona on, any type
                    // other than 2 goes to the persona dialog instead of dialing directly.
                    if (AppUtils.isDualPersonaEnabled() && (dialInfo.callFlags & 0x1000) == 4096) {
                        if (dialInfo.callType != 2) {
                            showDualPersonaAskDialog(context, dialInfo);
                            return;
                        }
                    }

                    new PlaceCallTask().execute(dialInfo);
                }

            };

            canDial = CallOptionDialogFragment.showIfCallUnavailable(appContext, (BaseActivity) context, callback);
        }
        if (canDial) {
            /*
             * check if Dual Persona ON so then display Dual Persona setup dialog
             */
            if (AppUtils.isDualPersonaEnabled() && !dialInfo.isUcNumber && (dialInfo.callFlags & 0x1000) == 4096) {
                if (dialInfo.callType != 2) {
                    showDualPersonaAskDialog(context, dialInfo);
                    return;
                }
            }

            // Reached with the 0x1000 bit set only when dual persona is off or the type is 2. The
            // dialog is still shown for non-emergency calls; with dual persona off it lists only
            // VoIP and outgoing-option entries.
            if (!dialInfo.isUcNumber && (dialInfo.callFlags & 0x1000) == 4096) {
                showDualPersonaAskDialog(context, dialInfo);
                return;
            } else if (dialInfo.callType == -1 || dialInfo.callType == 4) {
                if (handleUnavailableCall(context, dialInfo)) {
                    return;
                }
            }
            new PlaceCallTask().execute(dialInfo);

        }

    }

    /**
     * true means a dialog was shown and the caller must stop. Emergency numbers and
     * non-HomeScreenActivity contexts return false so the dial goes on.
     */
    public Boolean handleUnavailableCall(Context context, DialInfo dialInfo) {
        if (context instanceof HomeScreenActivity) {
            if (dialInfo.isUcNumber) {
                return false;
            } else {
                CallOptionDialogFragment.showDialingUnavailable(context, (BaseActivity) context, null);
                return true;
            }

        }
        return false;
    }

    /**
     * Place call to a stored contact.
     */
    public void dialStoredContact(Context context, Contact2 selectedEntry, int type) {
        if (selectedEntry == null) {
            Toast.makeText(context, context.getString(R.string.number_not_available), Toast.LENGTH_LONG).show();
            return;
        }

        // The stored contact is converted to a DirectoryEntry. In UCaaS mode its id is replaced
        // with the contact's user id so that resolveContactUser and callRoom address that user.
        DirectoryEntry entry = ContactsManager.getInstance().loadFavoriteContacts(selectedEntry);

        if (AppUtils.isUcaasMode()) {
            entry.setId(selectedEntry.getUserId());
        }

        AppUtils.fillMissingContactInfo(entry);
        // Dials the contact's room, bridge or conference rather than its phone number;
        // dialStoredContactNumber is the phone-number path.
        resolveAndDial(context, entry, type);

    }

    public void dialStoredContactNumber(Context context, Contact2 selectedEntry, int type) {
        if (selectedEntry == null) {
            Toast.makeText(context, context.getString(R.string.number_not_available), Toast.LENGTH_LONG).show();
            return;
        }

        // Goes through dialContact, so the phone display value or raw number is dialed with no
        // room lookup.
        DirectoryEntry contact = ContactsManager.getInstance().loadFavoriteContacts(selectedEntry);
        dialContact(context, contact, type);

    }

    /**
     * use room for conference call when available, or use bridge id when available, or use uvs info with bridge number format.
     */
    public void resolveAndDial(Context context, DirectoryEntry selectedEntry, int type) {

        DialInfo dialInfo = null;

        // in UCaaS mode call the room
        if (AppUtils.isUcaasMode()) {

            DirectoryEntry entry = ContactsManager.getInstance().resolveContactUser(selectedEntry);
            Analytics.getInstance().clearPendingCall(null);
            AppUtils.showProgressDialog(context, "");
            HttpManager.getInstance().callRoom(entry, ((HomeScreenActivity) context).createRefreshObserver(true, entry));

        } else {
            // The vCard confCall value is read as "number;room;pin". Example: "5551000;4321;9876"
            // gives number 5551000, room 4321 and pin 9876, and missing trailing parts stay null.
            if ((RoomManager.getInstance().isRoomsEnabled() || AppUtils.isMlMode()) && selectedEntry != null) {
                VCardBean bean = ContactsManager.getInstance().getVCardBean(selectedEntry.getImpId());
                if (bean != null && !TextUtils.isEmpty(bean.getConfCall())) {
                    String[] splits = bean.getConfCall().split(";");

                    String num = null;
                    String roomId = null;
                    String pin = null;

                    if (splits.length > 0) {
                        num = splits[0];

                        if (splits.length > 1) {
                            roomId = splits[1];
                        }

                        if (splits.length > 2) {
                            pin = splits[2];
                        }
                    }

                    dialInfo = buildCallWithPin(context, num, roomId, pin, type);
                }

                // Without a vCard conference value, a non-empty bridge id mapped by getBridgeId is
                // dialed, using the entry's own room id.
                if (dialInfo == null) { // try to use bridge id

                    final String bridgeId = XsiSessionManager.getBridgeId(selectedEntry.getBridgeId());

                    if (!TextUtils.isEmpty(bridgeId)) {
                        dialInfo = buildCall(context, bridgeId, selectedEntry.getRoomId(), type);
                    } else if (selectedEntry.getId().equalsIgnoreCase(ContactsManager.getInstance().getCurrentUser().getId())) {
                        final DirectoryInfo ownUvsData = CallingModuleManager.getInstance().getUvsInfo();
                        if (ownUvsData != null) {
                            final String uvsbridgeId = XsiSessionManager.getBridgeId(ownUvsData.getName());
                            try {
                                if (!uvsbridgeId.equalsIgnoreCase(ownUvsData.getName())) {
                                    dialInfo = buildCall(context, XsiSessionManager.getBridgeId(ownUvsData.getName()), ownUvsData.getEntries().get(0)
                                            .getNumber(), type);
                                } else if (!TextUtils.isEmpty(ownUvsData.getUrl())) {
                                    dialInfo = buildCall(context, ownUvsData.getUrl(), ownUvsData.getEntries().get(0).getNumber(), type);
                                }
                            } catch (Exception e) {
                                Logger2.logException(TAG, e.getMessage(), e);
                                Logger2.logError(TAG, "Error in ownUvsData");
                            }
                        }
                    }
                }
            } else if (RoomManager.getInstance().isConferenceCallEnabled() || AppUtils.isMlMode()) {
                // The current user dials the conference number, room and pin from its own endpoint
                // reference, without any network lookup.
                if (ContactsManager.getInstance().isCurrentUser(selectedEntry)) {
                    EndpointRef deviceRef = CallingModuleManager.getInstance().getConferenceInfo();
                    if (deviceRef != null) {
                        if (deviceRef.getConferenceInfo() != null) {
                            dialInfo = buildCallWithPin(context, deviceRef.getConferenceInfo().getNumber(),
                                    deviceRef.getRoomId(), deviceRef.getPin(), type);
                        }
                    }
                }
                if (dialInfo == null) {

                    // The asynchronous lookup below shows a progress dialog, which
                    // placeOrShowError hides on every outcome.
                    AppUtils.showProgressDialog(context, "");
                    VCardBean bean = ContactsManager.getInstance().getVCardBean(selectedEntry != null ? selectedEntry.getImpId() : null);
                    if (bean != null) {
                        // Fetches the room configuration for the vCard's chat id. A missing chat
                        // id, a failed fetch, or a config with neither a dial-in number nor a
                        // conference id becomes an error that onErrorResumeNext handles.
                        Observable.just(selectedEntry).
                                flatMap((DirectoryEntry directoryEntry) -> {
                                    if (!TextUtils.isEmpty(bean.getChat())) {
                                        return RoomManager.getInstance().fetchRoomConfig(directoryEntry.getImpId(), bean.getChat());
                                    } else {
                                        return Observable.<MUCRoomConfigResponse>error(new Exception("vcard chatid/info not availble"));
                                    }
                                }).
                                flatMap((MUCRoomConfigResponse mucRoomConfigResponse) -> {
                                    if (TextUtils.isEmpty(mucRoomConfigResponse.getDialInNumber()) && TextUtils.isEmpty(mucRoomConfigResponse.getConferenceId())) {
                                        return Observable.<DialInfo>error(new Exception("dialinfo not availble in config"));
                                    } else {
                                        DialInfo dialInfo1 = null;
                                        if (!TextUtils.isEmpty(bean.getConfCall())) {
                                            String[] splits = bean.getConfCall().split(";");

                                            String num = null;
                                            String roomId = null;
                                            String pin = null;

                                            if (splits.length > 0) {
                                                num = splits[0];

                                                if (splits.length > 1) {
                                                    roomId = splits[1];
                                                }

                                                if (splits.length > 2) {
                                                    pin = splits[2];
                                                }
                                            }
                                            // When the vCard number and room both match the
                                            // config, the config values are dialed, including its
                                            // security pin. When they differ, the vCard values
                                            // win. When there is no vCard conference value, the
                                            // config values are used.
                                            if (!TextUtils.isEmpty(num) && num.equalsIgnoreCase(mucRoomConfigResponse.getDialInNumber())
                                                    && !TextUtils.isEmpty(roomId) && roomId.equalsIgnoreCase(mucRoomConfigResponse.getConferenceId())) {
                                                dialInfo1 = buildCallWithPin(context, mucRoomConfigResponse.getDialInNumber(), mucRoomConfigResponse.getConferenceId(),
                                                        mucRoomConfigResponse.getSecurityPin(), type);
                                            } else {
                                                dialInfo1 = buildCallWithPin(context, num, roomId, pin, type);
                                            }
                                        } else {
                                            dialInfo1 = buildCallWithPin(context, mucRoomConfigResponse.getDialInNumber(), mucRoomConfigResponse.getConferenceId(),
                                                    mucRoomConfigResponse.getSecurityPin(), type);
                                        }
                                        return Observable.just(dialInfo1);
                                    }
                                }).onErrorResumeNext(ex -> {

                                    // The fallback prefers the vCard conference value even after
                                    // the fetch fails. Without one, it tries a bridge number.
                                    if (!TextUtils.isEmpty(bean.getConfCall())) {

                                        String[] splits = bean.getConfCall().split(";");
                                        String num = null;
                                        String roomId = null;
                                        String pin = null;
                                        if (splits.length > 0) {
                                            num = splits[0];

                                            if (splits.length > 1) {
                                                roomId = splits[1];
                                            }

                                            if (splits.length > 2) {
                                                pin = splits[2];
                                            }
                                        }
                                        DialInfo dialInfo1 = buildCallWithPin(context, num, roomId, pin, type);
                                        return Observable.just(dialInfo1);
                                    } else {

                                        String cachedBridge = XsiSessionManager.getBridgeId(selectedEntry.getBridgeId());
                                        // getBridgeId returning the raw bridge id unchanged is
                                        // treated as "no mapping", so the cached bridge directory
                                        // entry's number is looked up instead. A bridge is dialed
                                        // only when the result differs from the raw id.
                                        if (cachedBridge.equalsIgnoreCase(selectedEntry.getBridgeId())) {
                                            DirectoryEntry bridgeEntry = XsiSessionManager.getInstance().getCachedBridgeNumber(selectedEntry.getBridgeId(), true);
                                            cachedBridge = bridgeEntry != null ? bridgeEntry.getNumber() : null;
                                        }

                                        if (cachedBridge != null && !cachedBridge.equalsIgnoreCase(selectedEntry.getBridgeId())) {
                                            DialInfo dialInfo1 = buildCall(context, cachedBridge, selectedEntry.getRoomId(), type);
                                            return Observable.just(dialInfo1);
                                        }

                                        return Observable.<DialInfo>error(new Exception("vcard chatid/info not availble"));
                                    }
                                }).
                                subscribeOn(Schedulers.io()).
                                observeOn(AndroidSchedulers.mainThread()).
                                subscribe(
                                        dialInfo1 -> {
                                            placeOrShowError(context, dialInfo1);
                                        },
                                        ex -> {
                                            placeOrShowError(context, null);
                                        }
                                );
                    } else {
                        placeOrShowError(context, null);
                    }
                    // Returns here because the result arrives asynchronously; without this line,
                    // the synchronous placeOrShowError below would also run with a null DialInfo.
                    return;
                }
            }

            // Also reached when neither rooms nor conference calls are enabled and ML mode is off.
            // dialInfo is then null and a toast is shown.
            placeOrShowError(context, dialInfo);
        }

    }

    /**
     * Hides the progress dialog shown by AppUtils on every outcome. A DialInfo here goes to
     * dispatchCall without passing through normalizeDialInfo.
     */
    private void placeOrShowError(Context context, DialInfo dialInfo) {
        AppUtils.hideProgressDialog();
        if (dialInfo != null) {
            Analytics.getInstance().clearPendingCall(null);
            dispatchCall(context, dialInfo);
        } else {
            Toast.makeText(context, context.getString(R.string.number_not_available), Toast.LENGTH_LONG).show();
        }
    }

    public void dialWhenPermitted(final Context context, final String number) {
        // Only Activities can request the permission, so for any other context nothing is dialed.
        // launchNativeDialer is passed as the callback to
        // PermissionManager.requestCallPhonePermission.
        if (context instanceof Activity) {
            PermissionManager.requestCallPhonePermission((Activity) context, () -> launchNativeDialer(number, context));
        }
    }

    private void launchNativeDialer(String number, Context context) {
        // The listener is registered before the call starts so that the off-hook and idle
        // transitions of this call are seen.
        telephonyManager.listen(phoneStateListener, CallStateListener.LISTEN_CALL_STATE);
        Intent call = new Intent(Intent.ACTION_CALL);
        // Uri.encode escapes characters such as '#' that URI parsing would otherwise treat as
        // syntax, so room and pin suffixes reach the dialer intact.
        call.setData(Uri.parse("tel:" + Uri.encode(number)));
        context.startActivity(call);
        Logger2.logVerbose(TAG, "Launching Native Dialer with Intent option" + call.toString());
    }

    public void showProgress(Activity activity, String message) {
        // The second argument becomes setCancelable, so this progress dialog can be cancelled with
        // back but not by touching outside it.
        showProgressDialog(activity, true, false, message);
    }

    @SuppressWarnings("deprecation")
    private void showProgressDialog(Activity activity, boolean immersive, boolean applyView, String message) {
        if (progressDialog != null && progressDialog.isShowing()) {
            return;
        }

        // Only reached when no dialog is showing, so this just drops a dialog that exists but is
        // not showing.
        dismissProgressDialog();
        if (message == null) {
            message = "";
        }

        progressDialog = new ProgressDialog(activity);
        progressDialog.setTitle(null);
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        // The window attributes are copied before show() and applied again afterwards, keeping the
        // layout that the window had before showing.
        layoutParams.copyFrom(progressDialog.getWindow().getAttributes());

        progressDialog.getWindow().setBackgroundDrawableResource(R.color.ContentBackground);
        progressDialog.setMessage(message);
        progressDialog.setIndeterminate(false);
        progressDialog.setCancelable(immersive);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            public void onDismiss(DialogInterface dialog) {
            }
        });
        progressDialog.show();
        // The message view is looked up only after show(), and its text color is taken from the
        // branding color for primary content text.
        TextView textView = (TextView) progressDialog.findViewById(R.id.progressMessage);
        textView.setTextColor(DynamicBranding.getColor(activity, R.color.PrimaryContentText));
        progressDialog.getWindow().setAttributes(layoutParams);
    }

    private void dismissProgressDialog() {
        try {
            // The field is cleared only when the dialog was showing. Any exception from dismiss is
            // logged rather than thrown, so hideProgress can be called at any time.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        } catch (Exception e) {
            Logger2.logException(TAG, e.getMessage(), e);
        }
    }

    public void hideProgress() {
        dismissProgressDialog();
    }

    public static void reset() {
        // The next getInstance call builds a new manager with empty progress, context and
        // own-number state.
        instance = null;
    }

    /**
     * Show dialog to choose between business and personal option for Dual Persona.
     */
    public void showDualPersonaAskDialog(final Context context, final DialInfo dialInfo) {
        Logger2.logDebug(TAG, "showDualPersonaAskDialog called : " + dialInfo.originalNumber);

        // Each ListItem's second argument is read back as an option code on click: 1000 VoIP
        // audio, 1001 VoIP video, 0 for the outgoing-option label or business number, 1 personal,
        // 2 hidden number.
        final ArrayList<ListItem> listItems = new ArrayList<>();
        if (AppUtils.isCallOptionAvailable()) {
            CallingModuleManager callingManager = CallingModuleManager.getInstance();
            // For rooms, audio requires UVS audio; video additionally needs the video client and
            // the Collaborate video licence. For direct calls, video needs only the client and
            // audio is always listed.
            if (!TextUtils.isEmpty(dialInfo.roomId)) {
                if (callingManager.isUvsAudioAvailable()) {
                    listItems.add(new ListItem(context.getString(R.string.voip_audio_call), 1000));
                    if (AppUtils.isVideoClientInstalled()) {
                        if (LicenseFeatures.getInstance().isCollaborateVideo()) {
                            listItems.add(new ListItem(context.getString(R.string.voip_video_call), 1001));
                        }
                    }
                }
            } else {
                if (AppUtils.isVideoClientInstalled()) {
                    listItems.add(new ListItem(context.getString(R.string.voip_video_call), 1001));
                }
                listItems.add(new ListItem(context.getString(R.string.voip_audio_call), 1000));
            }
            if (!AppUtils.isDualPersonaEnabled() && AppUtils.getOutgoingCallOptionLabel() != null) {
                listItems.add(new ListItem(AppUtils.getOutgoingCallOptionLabel(), 0));
            }
        }

        if (AppUtils.isDualPersonaEnabled()) {
            // With dual persona on but no calling line id blocking licence, the method returns
            // without a dialog and the call is not placed.
            if (!LicenseFeatures.getInstance().isCallingLineIdBlocking()) {
                return;
            }

            CallSettings callSetting = CallSettings.getInstance();
            UserProfileData usrProfile = CallingModuleManager.getInstance().getUserProfile();
            String businessNumber = null;
            if (usrProfile != null) {
                if (!TextUtils.isEmpty(usrProfile.getOwnPhoneNumber())) {
                    businessNumber = usrProfile.getOwnPhoneNumber();
                } else {
                    businessNumber = usrProfile.getExtension();
                }
            }
            // The business entry needs an own phone number or, failing that, an extension in the
            // user profile. The personal entry needs mobility and a contact name for the own
            // number. The hidden-number entry is always added.
            if (!TextUtils.isEmpty(businessNumber)) {
                listItems.add(new ListItem(context.getString(R.string.dual_persona_business_label), 0));
            }
            String ownNumber = callSetting.getOwnPhoneNumber();
            if (!TextUtils.isEmpty(ownNumber)) {
                if (callSetting.hasMobility() && !TextUtils.isEmpty(CallingModuleManager.getInstance().getContactNameForNumber(ownNumber))) {
                    listItems.add(new ListItem(context.getString(R.string.dual_persona_personal_label), 1));
                }
            }
            listItems.add(new ListItem((appContext.getString(R.string.dual_persona_hidden_number)), 2));
        }

        // An empty list means no dialog and no call.
        if (listItems.size() <= 0) {
            return;
        }

        final ListItemAdapter adapter = new ListItemAdapter(appContext, listItems);

        ListView listView = new ListView(appContext);
        listView.setDivider(ContextCompat.getDrawable(appContext, R.color.Separators));
        listView.setDividerHeight(1);
        listView.setCacheColorHint(DynamicBranding.getColor(appContext, R.color.PrimaryBackground));
        listView.setAdapter(adapter);

        ButtonAlertDialog.Builder builder = new ButtonAlertDialog.Builder(new ContextThemeWrapper(context, R.style.AppThemedAlertDialogTheme));
        builder.setCustomView(listView).setCancelable(true).setCanceledOnTouchOutside(true);

        final ButtonAlertDialog alertDialog = builder.create();

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                boolean dismiss = true;

                ListItem item = adapter.getListItem(position);
                // getIconResId holds the option code given when the item was built, not an image.
                int option = item.getIconResId();
                if (option == 1001 || option == 1000) {
                    // For VoIP choices, an unavailable call option closes the dialog without
                    // placing the call.
                    dismiss = CallOptionDialogFragment.showIfCallUnavailable(appContext, (BaseActivity) context, null);
                }

                if (dismiss) {
                    int callOption = 0;

                    if (option == 1000) {
                        // Both VoIP choices set type 8 and replace callFlags with 1 for audio or 2
                        // for video, which drops the 0x1000 and 0x100 bits. The option is reset to
                        // 0, so the config task runs its case 0.
                        dialInfo.callType = 8;
                        dialInfo.callFlags = 1;
                        option = callOption;
                    } else if (option == 1001) {
                        dialInfo.callType = 8;
                        dialInfo.callFlags = 2;
                        option = callOption;
                    }
                    if (dialInfo.callType == -1 || dialInfo.callType == 4) {
                        if (handleUnavailableCall(context, dialInfo)) {
                            alertDialog.dismiss();
                            return;
                        }
                    }

                    // The call is placed only after DualPersonaConfigTask reports success.
                    new DualPersonaConfigTask(context, dialInfo, option).execute();
                    alertDialog.dismiss();
                } else {
                    alertDialog.dismiss();
                }
            }
        });

        alertDialog.show();
    }

    /**
     * Update settings for Dual persona.
     */
    public void configureDualPersona(Context context, int option) {
        // With a null DialInfo the task only updates the settings and never places a call.
        new DualPersonaConfigTask(context, null, option).execute();
    }

    /**
     * Applies the chosen caller identity on the server in the background. doInBackground returns
     * null on success or a message for the user, and showResult places the pending call only when
     * there is no message.
     */
    class DualPersonaConfigTask extends AsyncTask<Boolean, Void, String> {

        private DialInfo dialInfo;
        private int option;
        private Context context;

        public DualPersonaConfigTask(Context context, DialInfo dialInfo, int option) {
            this.dialInfo = dialInfo;
            this.option = option;
            this.context = context;
        }

        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(Boolean... params) {
            try {
                XsiClient xsiRequestManager = CallController.getInstance().getXsiRequestManager();
                if (xsiRequestManager == null) {
                    Logger2.logDebug(TAG, "xsiRequestManager is null");
                    return context.getResources().getString(R.string.unable_to_process);
                }
                String message = null;
                switch (option) {
                    case 0:
                    // Options 0 and 1 set the mobility calling id from the contact name for the
                    // own number, passing true only for option 1. Option 1 with no name returns an
                    // error without any update. Option 0 with no name skips that step but still
                    // sends feature 206 with a first argument of false.
                    case 1: {
                        String name = null;
                        name = CallingModuleManager.getInstance().getContactNameForNumber(CallSettings.getInstance().getOwnPhoneNumber());
                        if (!TextUtils.isEmpty(name)) {
                            xsiRequestManager.setMobilityCallingId(name, option == 1 ? true : false);
                        } else {
                            if (option == 1) {
                                return context.getResources().getString(R.string.incorrect_my_telephone_number);
                            }
                        }
                        xsiRequestManager.updateFeature(206, new RemoteOfficeData(false, null, false, -1));
                        Logger2.logDebug(TAG, "Enable MobilityCallingId");
                        break;
                    }
                    case 2: {
                        // Option 2 sends feature 206 with a first argument of true; any other
                        // option changes nothing and counts as success.
                        xsiRequestManager.updateFeature(206, new RemoteOfficeData(true, null, false, -1));
                        Logger2.logDebug(TAG, "Enable CallingBlockingId");
                        break;
                    }
                }
                return message;
            } catch (XsiException e) {
                Logger2.logError(TAG, "Error while trying to configure dual persona call options.");
                // The message shown is chosen in order: the exception's message, then the HTTP
                // reason phrase, then the generic network error string.
                if (TextUtils.isEmpty(e.getMessage())) {
                    if (e instanceof HttpXsiException) {
                        HttpXsiException he = (HttpXsiException) e;
                        if (!TextUtils.isEmpty(he.getReasonPhrase())) {
                            return he.getReasonPhrase();
                        }
                    }
                    return context.getResources().getString(R.string.networkerror);
                } else {
                    return e.getMessage();
                }
            }
        }

        protected void onPostExecute(String result) {
            showResult(result);
        }

        protected void showResult(String result) {
            // A non-empty result is shown as a toast and the pending call is dropped. The home
            // slider is refreshed in both cases.
            if (!TextUtils.isEmpty(result)) {
                Logger2.logError(TAG, "error message :: " + result);
                Toast.makeText(context, result, Toast.LENGTH_LONG).show();

            } else {
                if(dialInfo!=null){
                    new PlaceCallTask().execute(dialInfo);
                }
            }
            CallingModuleManager.getInstance().refreshHomeSlider();
        }

    }

    private void showCellularCallDialog(final Activity activity, final String number) {
        String msgTitle = activity.getString(R.string.cannot_call);
        String msgText = activity.getString(R.string.call_no_network);
        String btnPositiveText = activity.getString(R.string.ok);
        String btnNegativeText = null;
        DialogInterface.OnClickListener listener = null;
        // Without cellular use, the dialog only explains that the call cannot be made, with an OK
        // button and no listener.
        if (ConnectivityHelper.canUseCellular(activity)) {
            // An OTT deployment with a stored portal number dials that portal number rather than
            // the requested one. Otherwise the requested number is dialed natively. Both go
            // through dialWhenPermitted, so both need an Activity.
            if (AppUtils.isOttDeployment() && !TextUtils.isEmpty(PreferenceUtil.getUserString("BroadworksPortalNumber", null))) {
                Logger2.logDebug(TAG, "OTT Deployment");
                msgTitle = activity.getString(R.string.cellular_call);
                msgText = activity.getString(R.string.ott_with_broadworks);
                btnPositiveText = activity.getString(R.string.call);
                btnNegativeText = activity.getString(R.string.cancel);
                listener = new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            Logger2.logDebug(TAG, "OTT - Onclick of Call");
                            String bsPortalNumber = PreferenceUtil.getUserString("BroadworksPortalNumber", null);
                            if (!TextUtils.isEmpty(bsPortalNumber)) {
                                DialManager.getInstance().dialWhenPermitted(activity, bsPortalNumber);
                            }
                        } else {
                            Logger2.logDebug(TAG, "OTT - Onclick of Cancel");
                            dialog.dismiss();
                        }
                    }
                };
            } else {
                Logger2.logDebug(TAG, "MNO Deployment");
                msgTitle = activity.getString(R.string.personal_cellular_call);
                msgText = activity.getString(R.string.ott_with_out_broadworks);
                btnPositiveText = activity.getString(R.string.call);
                btnNegativeText = activity.getString(R.string.cancel);
                listener = new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            Logger2.logDebug(TAG, "MNO-Onclick of Call");
                            if (!TextUtils.isEmpty(number)) {
                                DialManager.getInstance().dialWhenPermitted(activity, number);

                            }
                        } else {
                            Logger2.logDebug(TAG, "MNO-Onclick of Cancel");
                            dialog.dismiss();
                        }
                    }
                };
            }
        }

        AppUtils.showAlertDialog(activity, msgTitle, msgText, btnPositiveText, btnNegativeText, listener);
    }

    /**
     * Runs executeCall on a background thread and onCallResult on the main thread. The context
     * field must be an Activity because onPreExecute casts it to show progress.
     */
    class PlaceCallTask extends AsyncTask<DialInfo, Void, Integer> {

        /**
         * errorCode 0 means no error; -1 is a network problem, -2 missing or rejected credentials,
         * -3 any other Xsi failure. Other values come from the server's result status.
         */
        public String errorMessage = null;
        public int errorCode = 0;

        DialInfo dialInfo = null;
        int RESULT_SUCCESS = 1;
        int RESULT_HANDLED = 2;
        int RESULT_ERROR = 3;

        @Override
        protected Integer doInBackground(DialInfo... params) {
            return executeCall(params);
        }

        @Override
        protected void onPostExecute(Integer result) {
            onCallResult(result);
        }

        @Override
        protected void onPreExecute() {
            errorMessage = null;
            errorCode = 0;
            showProgress((Activity) context, appContext.getString(R.string.pleasewait));
        }

        protected Integer executeCall(DialInfo... params) {

            int result = RESULT_SUCCESS;
            dialInfo = params[0];

            if (dialInfo.isUcNumber) {
                // Emergency numbers skip server setup. handleEmergencyCall may switch the call to
                // type 3 and return false, which leads to the VoIP start in onCallResult. A true
                // result gives RESULT_HANDLED, for which onCallResult only hides the progress
                // dialog.
                return dialInfo.handleEmergencyCall((Activity) context) ? RESULT_HANDLED : RESULT_SUCCESS;
            }

            try {
                Logger2.logVerbose(TAG, "Initiating the call with arguments::[type:" + dialInfo.callType + "],[number:" + dialInfo.targetNumber + "],[roomId:" + dialInfo.roomId
                        + "]");

                // Type 1 asks the server to place the call, as a conference when a room is
                // present. The target is left unchanged, and onCallResult then waits for the
                // callback.
                if (dialInfo.callType == 1) {
                    if (!TextUtils.isEmpty(dialInfo.roomId)) {
                        XsiSessionManager.getInstance().getRequestManager(HttpManager.getInstance().getCredentials()).placeConferenceCall(
                                dialInfo.targetNumber, dialInfo.roomId,
                                dialInfo.securityPin, dialInfo.isUvsContact());
                    } else {
                        XsiSessionManager.getInstance().getRequestManager(HttpManager.getInstance().getCredentials()).placeCall(dialInfo.targetNumber);
                    }
                } else if (dialInfo.callType == 0) {
                    // Type 0 asks the server to place the call from the user's normalized number.
                    // The number it returns replaces the target, and room and pin are then
                    // appended with the pause string for the native dialer.
                    String myNumber = DialManager.normalizeNumber(PreferenceUtil.getUserPhoneNumber(null));
                    if (!TextUtils.isEmpty(dialInfo.roomId)) {
                        dialInfo.targetNumber = XsiSessionManager.getInstance().getRequestManager(HttpManager.getInstance().getCredentials()).placeConferenceCallFrom(
                                myNumber, dialInfo.targetNumber, dialInfo.roomId, dialInfo.securityPin, dialInfo.isUvsContact());
                    } else {
                        dialInfo.targetNumber = XsiSessionManager.getInstance().getRequestManager(HttpManager.getInstance().getCredentials()).placeCallFrom(myNumber,
                                dialInfo.targetNumber);
                    }
                    dialInfo.appendToTarget(AppUtils.getConferencePauseString());
                } else if (dialInfo.callType == 3 || dialInfo.callType == 8) {
                    // Example: target "5551000", room "4321" and pin "9876" become
                    // "5551000;4321;9876#".
                    dialInfo.appendToTarget(";");
                } else if (dialInfo.callType == 2) {
                    dialInfo.appendToTarget(AppUtils.getConferencePauseString());
                }
            } catch (XsiRequestException e) {
                final ResultStatus xsiError = e.getXsiError();
                errorMessage = xsiError.getMessage();
                errorCode = xsiError.getCode();
            } catch (UnauthorizedXsiException e) {
                errorMessage = e.getMessage();
                errorCode = -2;
            } catch (MissingCredentialsException e) {
                errorMessage = e.getMessage();
                errorCode = -2;
            } catch (NetworkProblemException e) {
                errorMessage = e.getMessage();
                errorCode = -1;
            } catch (XsiException e) {
                errorMessage = e.getMessage();
                errorCode = -3;
            }
            // Only a non-zero error code marks failure, so an XsiRequestException whose status
            // code is 0 still counts as success.
            if (errorCode != 0) {
                result = RESULT_ERROR;
            }

            return result;
        }

        protected void onCallResult(Integer result) {
            hideProgress();

            Logger2.logVerbose(TAG, "Initiating Call Results +" + result + "\t Error code" + errorCode + "\t Error Message " + errorMessage);

            if (result == RESULT_ERROR) {
                // Every failure is recorded as a history notification with its code, message and
                // time.
                HistoryEntry entry = new HistoryEntry(errorCode, errorMessage, System.currentTimeMillis());
                SystemNotificationManager.getInstance().raiseNotification(entry);
                if (errorCode == -2) {
                    return;
                }

            } else if (result == RESULT_SUCCESS) {

                // Flag bit 1 selects audio and bit 2 video; with neither set, nothing is started.
                // With a room, the conference is joined using the stripped number; otherwise the
                // target is called.
                if (dialInfo.callType == 8) {
                    if (!TextUtils.isEmpty(dialInfo.roomId)) {
                        if ((dialInfo.callFlags & 1) == 1) {
                            CallingModuleManager.getInstance().joinVoIPConference(dialInfo.strippedNumber, dialInfo.roomId, dialInfo.securityPin);
                        } else if ((dialInfo.callFlags & 2) == 2) {
                            CallingModuleManager.getInstance().joinVideoConference(dialInfo.strippedNumber, dialInfo.roomId, dialInfo.securityPin);
                        }
                    } else {
                        if ((dialInfo.callFlags & 1) == 1) {
                            CallingModuleManager.getInstance().startVoIPCall(dialInfo.targetNumber);
                        } else if ((dialInfo.callFlags & 2) == 2) {
                            CallingModuleManager.getInstance().startVideoCall(dialInfo.targetNumber);
                        }
                    }
                } else if (dialInfo.callType == 1) {
                    StringBuilder body = new StringBuilder();
                    body.append(appContext.getString(R.string.waiting_callback));
                    final Activity activity = (Activity) context;
                    if (activity instanceof BaseActivity) {
                        ((BaseActivity) activity).postDelayed2(new Runnable() {

                            public void run() {
                                if (activity != null && !activity.isFinishing()) {
                                    hideProgress();
                                }
                            }
                        }, 25000);
                    }
                    appContext.getString(R.string.callback_on_primarynumber);
                    showProgress(activity, body.toString());
                    // A ringing state on the listener hides the progress dialog when the callback
                    // arrives.
                    telephonyManager.listen(phoneStateListener, CallStateListener.LISTEN_CALL_STATE);
                } else if (dialInfo.callType == 0) {
                    if (dialInfo.targetNumber != null) {
                        // A recent-call entry is saved only when the contact cache knows the
                        // number. The saved number already has room and pin appended.
                        ContactNameCache.CachedContact c = ContactNameCache.getInstance().getContact(dialInfo.targetNumber);
                        if (c != null) {
                            RecentCallUtil.saveRecentCall(XsiSessionManager.getInstance(), c.getName(), dialInfo.targetNumber, c.getPhoto());
                        }
                    }

                    dialWhenPermitted(context, dialInfo.targetNumber);

                } else if (dialInfo.callType == 2) {
                    dialWhenPermitted(context, dialInfo.targetNumber);
                } else if (dialInfo.callType == 3) {
                    CallController callController = (CallController) CallingModuleManager.getInstance().getCallController();
                    // For an emergency number while SIP is not connected and VoIP emergency calls
                    // are forced, an emergency options dialog is shown. Its button prefills the
                    // native dialer, and no VoIP call is started.
                    if (dialInfo.isUcNumber && !callController.isSipConnected()) {
                        if (callController.getUCConfiguration().isEmergencyVoipForced()) {
                            View.OnClickListener clientListener = new View.OnClickListener() {

                                public void onClick(View v) {

                                    Call911Manager.prepopulateNativeDialer((Activity) context, dialInfo.targetNumber);
                                }

                            };
                            CallOptionDialogFragment.showEmergencyOptions(context, (BaseActivity) context, clientListener);
                            return;
                        }
                    }

                    if (!TextUtils.isEmpty(dialInfo.roomId)) {
                        if ((dialInfo.callFlags & 1) == 1) {
                            CallingModuleManager.getInstance().joinVoiceConference(dialInfo.strippedNumber, dialInfo.roomId, dialInfo.securityPin);
                        } else if ((dialInfo.callFlags & 2) == 2) {
                            CallingModuleManager.getInstance().joinVideoConference(dialInfo.strippedNumber, dialInfo.roomId, dialInfo.securityPin);
                        }
                    } else {
                        if ((dialInfo.callFlags & 1) == 1) {
                            CallingModuleManager.getInstance().startVoiceCall(dialInfo.targetNumber);
                        } else if ((dialInfo.callFlags & 2) == 2) {
                            CallingModuleManager.getInstance().startVideoCall(dialInfo.targetNumber);
                        }
                    }
                }
            }
        }
    }

    /**
     * Holds one dial request as it passes through the checks and tasks; callType selects the route
     * and callFlags carries the audio, video and privacy bits.
     */
    public static class DialInfo {

        /**
         * Stays at 257 (0x101) only when built through the shorter constructors; the five-argument
         * constructor replaces it.
         */
        private int callFlags = 257;
        private String originalNumber;
        /**
         * Digits without separators for phone numbers, or the original text otherwise; used when
         * joining conferences.
         */
        private String strippedNumber;
        /**
         * What is actually dialed. appendToTarget, placeCallFrom and handleEmergencyCall can all
         * rewrite it after construction.
         */
        private String targetNumber;
        /**
         * Set when the UC configuration treats the target as an emergency number. It routes the
         * call through handleEmergencyCall and bypasses several of dispatchCall's dialogs.
         */
        private boolean isUcNumber;
        private String roomId;
        private int callType;
        private String securityPin;

        /**
         * Example: "(617) 555-1234" is treated as a phone number and becomes stripped and target
         * "6175551234". Non-phone text is kept as is. An empty or null number leaves target,
         * stripped and isUcNumber unset.
         */
        public DialInfo(String originalNumber) {
            this.originalNumber = originalNumber;
            if (!TextUtils.isEmpty(originalNumber)) {
                if (AppUtils.isPhoneNumber(originalNumber)) {
                    strippedNumber = PhoneNumberUtils.stripSeparators(originalNumber);
                    strippedNumber = strippedNumber.replaceAll("-", "");
                    targetNumber = strippedNumber;
                } else {
                    targetNumber = originalNumber;
                    strippedNumber = targetNumber;
                }
                if (((CallController) CallingModuleManager.getInstance().getCallController()).getUCConfiguration().isEmergencyCall(targetNumber)) {
                    isUcNumber = true;
                }
            }
        }

        public DialInfo(String number, String roomId) {
            this(number);
            this.roomId = roomId;
        }

        public DialInfo(String number, String roomId, int callType) {
            this(number, roomId);
            this.callType = callType;
        }

        public DialInfo(String number, String roomId, String securityPin, int callType) {
            this(number, roomId, callType);
            this.securityPin = securityPin;
        }

        /**
         * Example: flags 2 lack the 0x1000 bit, so they become 2 | 0x100 = 258, which selects
         * video in onCallResult. Flags 0x1002 keep the privacy bit and stay 0x1002.
         */
        public DialInfo(String number, String roomId, String securityPin, int callType, int callFlags) {
            this(number, roomId, securityPin, callType);
            // without the privacy flag the call is marked as privacy off
            this.callFlags = (callFlags & 0x1000) != 4096 ? (callFlags | 0x100) : callFlags;
        }

        public boolean handleEmergencyCall(Activity activity) {
            CallController controller = (CallController) CallingModuleManager.getInstance().getCallController();

            // Does nothing for non-emergency numbers or calls already of type 3. The cases are
            // tried in order, and true means the call was handed to the native dialer or an
            // emergency dialog.
            if (callType != 3 && isUcNumber) {

                if (controller.getUCConfiguration().isEmergencyVoipForced()) {
                    callType = 3;
                    if (!TextUtils.isEmpty(roomId)) {
                        // Example: original "N" with room "R" becomes target "N;R#".
                        targetNumber = originalNumber + ";" + roomId + "#";
                    } else {
                        targetNumber = originalNumber;
                    }
                    return false;
                } else if (controller.canCallEmergencyNumbers()) {
                    Call911Manager.prepopulateNativeDialer(activity, originalNumber);
                    return true;
                } else if (controller.getUCConfiguration().isEmergencyVoipAllowed()) {
                    callType = 3;
                    return false;
                } else if ("native-dialer".equals(controller.getUCConfiguration().getEmergencyDialingMode())) {
                    Call911Manager.prepopulateNativeDialer(activity, originalNumber);
                    return true;
                } else {

                    Intent intent = new Intent(activity, DialogActivity.class);
                    intent.putExtra("com.belrito.android.common.activity.EXTRA_DIALOG_TYPE", "EMERGENCY_DIALOG");
                    intent.setAction("com.belrito.android.common.activity.ACTION_SHOW_ALERT_DIALOG");
                    activity.startActivity(intent);
                    return true;
                }
            }
            return false;
        }

        /**
         * Example with ";" as separator: target "5551000", room "4321" and pin "9876" give
         * "5551000;4321;9876#". Room "4321#" with no pin gives "5551000;4321#" with no second '#'.
         * With no room and no pin the target is unchanged.
         */
        public void appendToTarget(String separatorStr) {
            StringBuilder builder = new StringBuilder();
            builder.append(targetNumber);

            boolean append = false;
            if (!TextUtils.isEmpty(roomId)) {
                builder.append(separatorStr);
                builder.append(roomId);
                append = !roomId.endsWith("#");
            }

            if (!TextUtils.isEmpty(securityPin)) {
                builder.append(separatorStr);
                builder.append(securityPin);
                append = true;
            }

            if (append) {
                builder.append("#");
            }

            targetNumber = builder.toString();
        }

        /**
         * True when the conference data built for this target has type "UVS" or "Other", ignoring
         * case. It is passed to the server conference-call requests.
         */
        public boolean isUvsContact() {
            ConferenceInfo info = CallingModuleManager.getInstance().buildCallData(targetNumber, roomId, securityPin, null);
            if (info != null) {
                return "UVS".equalsIgnoreCase(info.getConfType()) || "Other".equalsIgnoreCase(info.getConfType()) ? true : false;
            } else {
                return false;
            }


        }
    }

    /**
     * Used by dispatchCall for the self-call check and to exempt the own number from the VoIP-off
     * alert.
     */
    public void setOwnNumber(String num) {
        this.ownNumber = num;
    }

    class CallStateListener extends PhoneStateListener {

        /**
         * Lets the idle state end listening only after the call has actually gone off-hook; an
         * idle state before that keeps the listener registered.
         */
        boolean offhookSeen = false;

        public void onCallStateChanged(int state, String incomingNumber) {
            super.onCallStateChanged(state, incomingNumber);
            if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
                Logger2.logDebug(TAG, "TelephonyManager.CALL_STATE_OFFHOOK Now");
                offhookSeen = true;
            }
            if (state == TelephonyManager.CALL_STATE_RINGING) {
                Logger2.logDebug(TAG, "TelephonyManager.CALL_STATE_RINGING Now");
                // Ringing hides the progress dialog, which ends the callback wait started for type
                // 1 calls.
                hideProgress();
            }
            if (offhookSeen && state == TelephonyManager.CALL_STATE_IDLE) {
                Logger2.logDebug(TAG, "TelephonyManager.CALL_STATE_OFFHOOK Idle");
                offhookSeen = false;
                // Unregisters this listener and resets the flag, so the next launch starts a fresh
                // off-hook to idle cycle.
                telephonyManager.listen(this, PhoneStateListener.LISTEN_NONE);
            }
        }
    }

    /**
     * Null until setOwnNumber is called.
     */
    private String ownNumber;
}
