/*
 * Routes outgoing call requests from an activity to one of six call methods, identified by the
 * integer options 0 to 5 (call through, call back, mobile, VoIP, ask, video). Public entry points
 * wrap the number in a PhoneNumber and pass it to makeVoiceCall or makeVideoCall. Those first send
 * '#' and '*' codes to VoIP during a native call, may stop to show a dual persona chooser, and
 * then run shouldMakeCall's gate (empty number, call limits, emergency routing) before dispatching
 * to a handler. Network and server work runs in four AsyncTask subclasses that share the single
 * progress dialog field: each one shows it in onPreExecute and dismisses it in onPostExecute. The
 * chooser dialogs store a call option or command in each ListItem's icon id and read it back from
 * the clicked item.
 */
package com.belrito.android.common.calls;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.LocaleList;
import android.telephony.PhoneNumberUtils;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.belrito.android.common.activity.ButtonAlertDialog;
import com.belrito.android.common.activity.DialogActivity;
import com.belrito.android.common.activity.ListItem;
import com.belrito.android.common.activity.ListItemAdapter;
import com.belrito.android.common.activity.widget.StyledEditText;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.config.DeviceStatus;
import com.belrito.android.common.config.TestNumber;
import com.belrito.android.common.connection.Call911Manager;
import com.belrito.android.common.permission.PermissionChecker;
import com.belrito.android.common.sip.SipCallManager;
import com.belrito.android.log.Logger2;
import com.belrito.android.log.ToastUtils;
import com.belrito.android.util.AppUtils;
import com.belrito.android.util.IntentUtils;
import com.belrito.android.util.StringUtils;
import com.belrito.android.xsilibrary.XsiClient;
import com.belrito.android.xsilibrary.call.ConferenceInfo;
import com.belrito.android.xsilibrary.core.CallSettingsData;
import com.belrito.android.xsilibrary.core.IdentityData;
import com.belrito.android.xsilibrary.core.RemoteOfficeData;
import com.belrito.android.xsilibrary.exception.XsiException;

import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Pattern;

import org.belrito.app.resources.AppResources;

/**
 * A help class for making calls
 */
public class CallHelper {
    public static final String TAG = "CallHelper";

    /**
     * Stored as the ListItem icon id of the voice entry in the test call chooser and read back on
     * click to start a voice test call; CONTACT_COMMAND_VIDEO_CALL plays the same role for the
     * video entry.
     */
    public static final int CONTACT_COMMAND_CALL = 1000;

    public static final int CONTACT_COMMAND_VIDEO_CALL = 1012;

    /**
     * Context for every dialog, toast and intent started here. A null or finishing activity makes
     * isActivityFinishing return true, which stops dialogs from being built.
     */
    private Activity activity;

    /**
     * Progress dialog shared by all four tasks. showProgressDialog replaces this reference each
     * time it runs, and dismissProgressDialog dismisses whichever dialog the field holds at that
     * moment.
     */
    private ProgressDialog dialog;

    /**
     * Create the helper with an activity
     */
    public CallHelper(final Activity activity) {
        this.activity = activity;
    }

    /**
     * Number to dial, with optional conference data.
     */
    private static class PhoneNumber {
        /**
         * Raw dial string. It may carry extra ';' or ',' separated parts, such as a voice message
         * id and type or DTMF digits, which the handlers and tasks split off later.
         */
        private String number;
        /**
         * Optional. When its SIP URI matches number, the handlers dial the conference's vCard
         * number, dial string or SIP URI instead of the raw number.
         */
        private ConferenceInfo conferenceData;
        /**
         * Set only by makeVoiceCallToURL. A true value removes the call through and mobile options
         * from the ask dialog and from getAvalableCallOptions.
         */
        private boolean isURL;

        public PhoneNumber(final String number,
                final ConferenceInfo conferenceData, final boolean isURL) {
            super();
            this.number = number;
            this.conferenceData = conferenceData;
            this.isURL = isURL;
        }
    }

    /**
     * Uses the saved outgoing call option and keeps the emergency check active.
     */
    public void makeVoiceCall(String number) {
        makeVoiceCall(new PhoneNumber(number, null, false), false);
    }

    /**
     * Forces option 4 so the user picks a method. Because 4 is neither 0 nor 2, the dual persona
     * chooser is never shown on this path.
     */
    public void makeVoiceCallAsk(String number) {
        makeVoiceCall(new PhoneNumber(number, null, false),
                4, false);
    }

    /**
     * Make a call that calls back to the provided number
     * 
     * @param number the number to call back
     */
    public void makeCallbackCall(String number) {
        // Forces option 1 regardless of the saved setting. The FAC diversion and shouldMakeCall
        // still run first through makeVoiceCall.
        makeVoiceCall(new PhoneNumber(number, null, false),
                1, false);
    }

    /**
     * Same as makeVoiceCall(String), but the conference data lets the chosen handler swap a
     * matching SIP URI for the conference dial number.
     */
    public void makeVoiceCall(String number, ConferenceInfo conferenceData) {
        makeVoiceCall(new PhoneNumber(number, conferenceData, false), false);
    }

    /**
     * Forces VoIP and passes bypassEmergencyCheck as true. shouldMakeCall then skips its emergency
     * routing, but the empty-number and call-limit checks still apply.
     */
    public void makeVoIPCallBypassEmergencyCheck(String number) {
        makeVoiceCall(new PhoneNumber(number, null, false),
                3, true);
    }

    /**
     * Forces option 3 whatever the saved setting is, and keeps the emergency check active.
     */
    public void makeVoIPCall(String number) {
        makeVoiceCall(new PhoneNumber(number, null, false),
                3, false);
    }

    public void makeVoIPCall(String number, ConferenceInfo conferenceData) {
        makeVoiceCall(new PhoneNumber(number, conferenceData, false),
                3, false);
    }

    /**
     * Skips every check and opens the ask dialog with isVideo true, so the video entry is listed
     * whenever video is available. The checks run only after the user picks, because the click
     * re-enters makeVoiceCall.
     */
    public void makeAudioOrVideoCall(String number, ConferenceInfo conferenceData) {
        PhoneNumber phoneNumber = new PhoneNumber(number, conferenceData, false);
        handleAsk(phoneNumber, true);
    }

    /**
     * Builds a URL-flagged number and dispatches on the saved option itself instead of calling
     * makeVoiceCall, so the dual persona step never runs here.
     */
    public void makeVoiceCallToURL(String number, ConferenceInfo conferenceData) {
        PhoneNumber phoneNumber = new PhoneNumber(number, conferenceData, true);

        // The video flag comes from the saved option, so during a native call a '#' or '*' code
        // starts a video call when the saved option is 5.
        if (handleFACWhileInMobileCall(phoneNumber, CallSettings.getInstance().getOutgoingCallOption() == 5)) {
            return;
        }

        if (shouldMakeCall(phoneNumber, false)) {
            int callMethod = CallSettings.getInstance().getOutgoingCallOption();

            // Only call back, video and VoIP are handled directly. Call through (0), mobile (2)
            // and ask (4) all fall to the ask dialog, which hides call through and mobile for
            // URLs.
            switch (callMethod) {
                case 1: // call back
                    handleCallBack(phoneNumber);
                    break;

                case 5: // video
                    makeVideoCall(phoneNumber);
                    break;

                case 3: // VoIP
                    handleVoIP(phoneNumber);
                    break;
                default:
                    handleAsk(phoneNumber, false);
                    break;
            }
        }
    }

    /**
     * Place call according to URL scheme.
     * 
     * @param number The number to call
     * @param callOption The call option
     */
    public void makeUrlSchemeCall(String number, int callOption) {
        PhoneNumber phoneNumber = new PhoneNumber(number, null, false);

        // Lists the options usable for this number right now, in the same way handleAsk does.
        // Option 4 is never part of this list.
        ArrayList<Integer> availableCallOptions = getAvalableCallOptions(phoneNumber);

        // Example: a request for option 2 while phone permission is missing is not in the list, so
        // the ask dialog opens instead. A request for 4 also ends in the ask dialog through the
        // else branch. Option 5 goes straight to makeVideoCall and skips makeVoiceCall's dual
        // persona step.
        if (availableCallOptions.contains(callOption)) {
            if (callOption == 5) {
                makeVideoCall(phoneNumber);
            } else {
                makeVoiceCall(phoneNumber, callOption, false);
            }
        } else {
            makeVoiceCall(phoneNumber, 4, false);
        }
    }

    /**
     * Make a call pull call
     */
    public void handleCallPull() {
        // The code returned by CallController is dialed like a normal number. When it is empty,
        // nothing happens and no message is shown.
        String fac = CallController.getInstance().getFacCallPull();

        if (!TextUtils.isEmpty(fac)) {
            makeVoiceCall(new PhoneNumber(fac, null, false),
                    getCallOptionForCallPullRetrieve(), false);
        }
    }

    /**
     * Make a call park.
     */
    public void handleCallPark() {
        // Park always uses VoIP, whatever option is saved.
        String fac = CallController.getInstance().getFacCallPark();

        if (!TextUtils.isEmpty(fac)) {
            makeVoiceCall(new PhoneNumber(fac, null, false),
                    3, false);
        }
    }

    /**
     * Make a call park retrieve call.
     */
    public void handleCallParkRetrieve() {
        // Retrieve uses the same option mapping as call pull, so a saved mobile option becomes
        // ask.
        String fac = CallController.getInstance().getFacCallRetrieve();

        if (!TextUtils.isEmpty(fac)) {
            makeVoiceCall(new PhoneNumber(fac, null, false),
                    getCallOptionForCallPullRetrieve(), false);
        }
    }

    /**
     * Make a test call.
     */
    public void handleTestCall() {
        // The voice or video chooser appears only when video is available; otherwise a voice test
        // call starts at once.
        if (CallController.getInstance().isVideoAvailable()) {
            showTestCallTypeChooser();
        } else {
            handleTestCall(false);
        }
    }

    /**
     * Guards every dialog builder here, because showing a dialog needs a live activity window.
     */
    private boolean isActivityFinishing() {
        return null == activity || activity.isFinishing();
    }

    private void showTestCallTypeChooser() {
        if (isActivityFinishing()) {
            return;
        }
        // Each entry carries a CONTACT_COMMAND constant in place of a drawable id; the click
        // listener reads it back through getIconResId.
        final ArrayList<ListItem> items = new ArrayList<ListItem>();
        items.add(new ListItem(activity
                .getString(AppResources.ResourceStrings.contextmenu_voicecall),
                CONTACT_COMMAND_CALL));
        items.add(new ListItem(activity
                .getString(AppResources.ResourceStrings.contextmenu_videocall),
                CONTACT_COMMAND_VIDEO_CALL, true));

        final ListItemAdapter adapter = new ListItemAdapter(activity, items);

        ListView listView = new ListView(activity);
        listView.setDivider(
                ContextCompat.getDrawable(activity, AppResources.color.CallSeparators)
        );
        listView.setDividerHeight(1);
        listView.setCacheColorHint(
                ContextCompat.getColor(activity, AppResources.color.CallContentBackground)
        );
        listView.setAdapter(adapter);

        ButtonAlertDialog.Builder builder = new ButtonAlertDialog.Builder(activity);
        builder.setCustomView(listView)
                .setCancelable(true)
                .setCanceledOnTouchOutside(true);

        final ButtonAlertDialog dialog = builder.create();

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent,
                    View view,
                    int position,
                    long id) {

                // The value read here is the command constant stored when the item was built, not
                // an icon resource.
                int iconResId = adapter.getListItem(position).getIconResId();

                switch (iconResId) {
                    case CONTACT_COMMAND_CALL:
                        handleTestCall(false); // voice call only
                        break;
                    case CONTACT_COMMAND_VIDEO_CALL:
                        handleTestCall(true); // video call
                        break;
                    default:
                        break;
                }

                // Dismissed after the test call starts. A click on an item with an unknown id only
                // closes the dialog.
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * A test call needs SIP to be connected. Option 5 or 3 is passed to makeEchoCall, which marks
     * the next VoIP call as an echo call.
     */
    private void handleTestCall(boolean isVideo) {
        if (CallController.getInstance().isSipConnected()) {
            makeEchoCall(getTestNumber(),
                    isVideo ? 5 : 3);
        } else {
            Toast.makeText(activity, AppResources.ResourceStrings.connectionlost, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Picks the test number matching the device locale, falling back to the first one.
     */
    private String getTestNumber() {
        // Candidate test numbers from the UC configuration, each tagged with a language.
        ArrayList<TestNumber> test = CallController.getInstance().getUCConfiguration().getListeners();

        // On API 24 and above, the user's locales are tried in preference order and the first
        // locale with any matching number wins. For example, locales [fr, de] with test numbers
        // tagged [en, de] return the de number. Older versions check only the primary locale.
        if (Build.VERSION.SDK_INT >= 24) {
            LocaleList list =
                    CallController.getInstance().getContext().getResources().getConfiguration().getLocales();
            for (int i = 0; i < list.size(); i++) {
                Locale locale = list.get(i);
                for (TestNumber number : test) {
                    if (isLocaleMatch(number, locale)) {
                        return number.getNumber();
                    }
                }
            }
        } else {
            Locale locale =
                    CallController.getInstance().getContext().getResources().getConfiguration().locale;
            for (TestNumber number : test) {
                if (isLocaleMatch(number, locale)) {
                    return number.getNumber();
                }
            }
        }

        // With no language match, the first configured number is used; an empty list yields an
        // empty string.
        return test.isEmpty() ? "" : test.get(0).getNumber();
    }

    /**
     * Compares languages only, so a number tagged "de" matches both de-DE and de-AT. A null
     * language makes the Locale constructor throw, and the catch turns that into no match.
     */
    private boolean isLocaleMatch(TestNumber number, Locale locale) {
        try {
            // Passing the tag through new Locale lowercases it, so a tag of "EN" still matches an
            // "en" locale.
            return new Locale(number.getLanguage()).getLanguage().equals(locale.getLanguage());
        } catch (Exception e) {
        }

        return false;
    }

    private void makeVoiceCall(PhoneNumber phoneNumber, boolean bypassEmergencyCheck) {
        // Uses the saved outgoing option as the call method.
        makeVoiceCall(phoneNumber, CallSettings.getInstance().getOutgoingCallOption(), bypassEmergencyCheck);
    }

    /**
     * Central dispatcher. The order of steps is FAC diversion, then the dual persona step, then
     * shouldMakeCall, then the handler for the method; the first step that takes over returns
     * early.
     */
    private void makeVoiceCall(PhoneNumber phoneNumber, int callMethod, boolean bypassEmergencyCheck) {
        // Runs first so that '#' and '*' codes dialed during a native call go to VoIP before the
        // dual persona step and the call-limit checks.
        if (handleFACWhileInMobileCall(phoneNumber, callMethod == 5)) {
            return;
        }

        // The dual persona step applies only to call through (0) and mobile (2).
        if (CallController.getInstance().getUCConfiguration().isDualPersonaEnabled() && // Make sure dual persona feature is turned on.
                    (callMethod == 2 || callMethod == 0)) {
            // Without a saved own number, a toast asks the user to configure it, but the call is
            // still placed below without the persona chooser.
            if (TextUtils.isEmpty(CallSettings.getInstance().getOwnPhoneNumber())) {
                // Dual persona needs the own mobile number
                Toast.makeText(activity, activity.getString(AppResources.ResourceStrings.please_configure_my_telephone_number_to_use),
                        Toast.LENGTH_LONG).show();
            } else if (DeviceStatus.getDualPersonaCallOption() == 3) {
                // Stops here. The call resumes from DualPersonaCallTask.onPostExecute once the
                // user picks a persona and the server settings have been applied.
                showDualPersonaAskDialog(phoneNumber, callMethod);
                return;
            }
        }

        if (shouldMakeCall(phoneNumber, bypassEmergencyCheck)) {
            // Values outside 0 to 5 fall to default and place no call.
            switch (callMethod) {
                case 0: // call through
                    handleCallThrough(phoneNumber);
                    break;
                case 1: // call back
                    handleCallBack(phoneNumber);
                    break;
                case 2: // mobile
                    handleMobile(phoneNumber);
                    break;
                case 3: // VoIP
                    handleVoIP(phoneNumber);
                    break;
                case 4: // ask
                    handleAsk(phoneNumber, false);
                    break;
                case 5: // video
                    makeVideoCall(phoneNumber);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Marks the next VoIP call as an echo call and then starts it. The voice path goes straight to
     * handleVoIP without shouldMakeCall; the video path runs makeVideoCall's own checks. Any
     * method other than 5 or 3 does nothing.
     */
    private void makeEchoCall(String number, int callMethod) {
        PhoneNumber phoneNumber = new PhoneNumber(number, null, false);

        switch (callMethod) {
            case 5:
                CallController.getInstance().getVoipManager().setNextCallIsEcho();
                makeVideoCall(phoneNumber);
                break;
            case 3:
                CallController.getInstance().getVoipManager().setNextCallIsEcho();
                handleVoIP(phoneNumber);
                break;
        }
    }

    /**
     * Returns true when it has taken over the call. That happens only when SIP is active and
     * connected, VoIP is enabled, a native call is in progress and the number is a FAC code.
     */
    private boolean handleFACWhileInMobileCall(PhoneNumber phoneNumber, boolean isVideoCall) {
        CallController controller = CallController.getInstance();

        // During a native call, numbers starting with '#' or '*' are placed via VoIP.
        if (controller.isSipActive() &&
                controller.isSipConnected() &&
                controller.getUCConfiguration().isVoipEnabled() &&
                controller.isNativeCallInProgress() &&
                isFACNumber(phoneNumber.number)) {
            // Video starts the task directly and skips makeVideoCall's permission and network
            // checks. Voice goes through handleVoIP, which checks audio permission and whether
            // VoIP may use the current network.
            if (isVideoCall) {
                new VoIPCallStartTask(true, phoneNumber, isFACNumber(phoneNumber.number))
                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                handleVoIP(phoneNumber);
            }

            return true;
        }

        return false;
    }

    /**
     * Examples: "*72" and "#31#" return true; null and "" return false, because TextUtils.isEmpty
     * covers both.
     */
    public static boolean isFACNumber(String number) {
        return !TextUtils.isEmpty(number) && (number.startsWith("#") || number.startsWith("*"));
    }

    public void makeVoicemailCall() {
        // The voicemail number from the UC configuration is dialed with the saved outgoing option;
        // nothing happens when it is empty.
        String voicemail = CallController.getInstance().getUCConfiguration().getVoicemailNumber();

        if (!TextUtils.isEmpty(voicemail)) {
            makeVoiceCall(voicemail);
        }
    }

    /**
     * Place video call for given phone number.
     * 
     * @param number The number to call
     */
    public void makeVideoCall(String number) {
        PhoneNumber phoneNumber = new PhoneNumber(number, null, false);
        makeVideoCall(phoneNumber);
    }

    /**
     * Place video call for given phone number.
     * 
     * @param number The number to call
     * @param conferenceData The conference data
     */
    public void makeVideoCall(String number, ConferenceInfo conferenceData) {
        PhoneNumber phoneNumber = new PhoneNumber(number, conferenceData, false);
        makeVideoCall(phoneNumber);
    }

    // For Video Call
    private void makeVideoCall(PhoneNumber phoneNumber) {
        // Steps in order: camera and audio permission, network allowance, FAC diversion,
        // shouldMakeCall, and then the background task with isVideo true.
        Logger2.logDebug(TAG, "makeVideoCall");

        if (!PermissionChecker.hasVideoCallPermission()) {
            String permissions =
                    activity.getString(AppResources.ResourceStrings.permission_group_camera) +
                            ", " + activity.getString(AppResources.ResourceStrings.permission_group_audio);

            ToastUtils.showShortToast(activity, String.format(
                    activity.getString(AppResources.ResourceStrings.permission_error),
                    permissions
            ));

            return;
        }

        // Unlike handleVoIP, video has no fallback to the ask dialog here; the call is dropped
        // after the toast.
        if (!CallController.getInstance().isVoipOnCellularAndEnabledOrOnWiFI()) {
            ToastUtils.showShortToast(activity, activity.getString(AppResources.ResourceStrings.voip_over_celluar_disabled));
            return;
        }

        if (handleFACWhileInMobileCall(phoneNumber, true)) {
            return;
        }

        if (shouldMakeCall(phoneNumber, false)) {
            new VoIPCallStartTask(true, phoneNumber, isFACNumber(phoneNumber.number))
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Mobile cannot carry these codes, so a saved 2 becomes 4 (ask). Every other value passes
     * through unchanged; for example, 3 stays 3.
     */
    private int getCallOptionForCallPullRetrieve() {
        int callOption = CallSettings.getInstance().getOutgoingCallOption();
        if (callOption == 2) {
            callOption = 4;
        }

        return callOption;
    }

    /**
     * Returns true in two cases only: a native call is in progress and there is an existing Xsi
     * call, or none of the blocking conditions applies. Every other branch shows a message or
     * starts the emergency handling itself and returns false.
     */
    private boolean shouldMakeCall(PhoneNumber phoneNumber, boolean bypassEmergencyCheck) {
        CallController controller = CallController.getInstance();
        String number = phoneNumber.number;

        // Also rejects the localized "unknown caller" label, compared without regard to case.
        if (TextUtils.isEmpty(number) || number.equalsIgnoreCase(activity.getString(AppResources.ResourceStrings.call_unknown))) {
            ToastUtils.showShortToast(activity, activity.getString(AppResources.ResourceStrings.please_enter_number));
        } else if (controller.isNativeCallInProgress()) {
            // During a native call, a further call is allowed only when there is an Xsi call;
            // otherwise the maximum-calls message is shown.
            if (controller.hasXsiCall()) {
                return true;
            } else {
                ToastUtils.showShortToast(activity, activity.getString(AppResources.ResourceStrings.maximum_number_of_calls_reached));
            }
        } else if (controller.getSipCallManager().hasAtLeastTwoCalls()) {
            ToastUtils.showShortToast(activity, activity.getString(AppResources.ResourceStrings.maximum_number_of_calls_reached));
        } else if (controller.getUCConfiguration().isEmergencyCall(number) && !bypassEmergencyCheck) {
            if (controller.getUCConfiguration().isEmergencyVoipForced()) {
                tryToMakeVoIPCall(phoneNumber);
            } else if (controller.canCallEmergencyNumbers()) {
                Call911Manager.prepopulateNativeDialer(activity, number);
            } else if (controller.getUCConfiguration().isEmergencyVoipAllowed()) {
                tryToMakeVoIPCall(phoneNumber);
            } else if ("native-dialer".equals(controller.getUCConfiguration().getEmergencyDialingMode())) {
                Call911Manager.prepopulateNativeDialer(activity, number);
            } else {
                // The extra key and action strings are read by DialogActivity, so these literals
                // must match what that activity expects.
                final Intent intent = new Intent(activity, DialogActivity.class);
                intent.putExtra("com.belrito.android.common.activity.EXTRA_DIALOG_TYPE", "EMERGENCY_DIALOG");
                intent.setAction("com.belrito.android.common.activity.ACTION_SHOW_ALERT_DIALOG");
                activity.startActivity(intent);
            }
        } else {
            return true;
        }

        return false;
    }

    /**
     * Emergency VoIP requires a connected SIP session. The regular VoIP task also accepts one-time
     * VoIP readiness.
     */
    private void tryToMakeVoIPCall(PhoneNumber phoneNumber) {
        if (CallController.getInstance().isSipConnected()) {
            handleVoIP(phoneNumber);
        } else {
            Toast.makeText(activity, AppResources.ResourceStrings.connectionlost, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Asks for the user's own number when none is saved, then starts a call through from that
     * number to calledParty.
     */
    private void createOwnNumberDialog(final String calledParty) {
        if (isActivityFinishing()) {
            return;
        }
        final StyledEditText input = new StyledEditText(activity);
        input.setInputType(InputType.TYPE_CLASS_PHONE);
        input.setHint(AppResources.ResourceStrings.phonenumber);

        LinearLayout layout = new LinearLayout(activity);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        int viewOffsetMedium = AppUtils.getDimensionPx(activity, AppResources.ResourceDimens.viewOffsetMedium);
        layout.setPadding(0, viewOffsetMedium, 0, viewOffsetMedium);
        layout.addView(input, params);

        ButtonAlertDialog.Builder builder = new ButtonAlertDialog.Builder(activity);

        builder.setTitleResId(AppResources.ResourceStrings.text_please_input_number)
                .setCustomView(layout)
                .setCancelable(true)
                .setPositiveButton(AppResources.ResourceStrings.text_call, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        String mobileNumber = input.getText().toString();
                        if (!TextUtils.isEmpty(mobileNumber)) {
                            // A leading '1' gets a '+' prefix, so "12025550100" becomes
                            // "+12025550100", matching the handling in handleCallThrough.
                            if (mobileNumber.charAt(0) == '1') {
                                mobileNumber = "+" + mobileNumber;
                            }
                            // The number is stored only if the configuration allows it; otherwise
                            // the dialog appears again on the next call through.
                            if (CallController.getInstance().getUCConfiguration().isOwnPhoneNumberSaveEnabled()) {
                                CallSettings.getInstance().setOwnPhoneNumber(mobileNumber);
                            }

                            // An empty entry starts no task; the keyboard is hidden in both cases.
                            new CallThroughTask(mobileNumber, calledParty)
                                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }

                        AppUtils.hideKeyboard(activity, input);
                    }
                });

        builder.create().show();
    }

    /**
     * Offers only the methods usable right now, in this order: VoIP, video, call back, call
     * through, mobile. Option 4 is never listed, so a choice cannot reopen this dialog through the
     * ask branch.
     */
    private void handleAsk(final PhoneNumber phoneNumber, boolean isVideo) {
        Logger2.logDebug(TAG, "handleAsk");

        if (isActivityFinishing()) {
            return;
        }
        final ArrayList<ListItem> items = new ArrayList<ListItem>();
        final CallSettings settings = CallSettings.getInstance();
        // VoIP
        if (isVoIPCallOptionAvailable()) {
            items.add(new ListItem(
                    activity.getString(AppResources.ResourceStrings.callsettings_broadworks_option_voip),
                    3));

            if (CallController.getInstance().isVideoAvailable()) {
                String voicemailNumber = CallController.getInstance().getUCConfiguration().getVoicemailNumber();

                // Video is offered for the voicemail number or when explicitly requested
                if ((!TextUtils.isEmpty(voicemailNumber) && voicemailNumber.equals(phoneNumber.number)) || isVideo) {
                    items.add(new ListItem(
                            activity.getString(AppResources.ResourceStrings.contextmenu_videocall),
                            5));
                }
            }
        }

        // callBack
        if (isCallBackCallOptionAvailable(settings)) {
            items.add(new ListItem(
                    activity.getString(AppResources.ResourceStrings.callsettings_broadworks_option_call_back),
                    1));
        }

        // callThrough
        if (isCallThroughCallOptionAvailable(phoneNumber, settings)) {
            items.add(new ListItem(
                    activity.getString(AppResources.ResourceStrings.callsettings_broadworks_option_call_through),
                    0));
        }

        // mobile
        if (isMobileCallOptionAvailable(phoneNumber)) {
            items.add(new ListItem(
                    activity.getString(AppResources.ResourceStrings.callsettings_broadworks_option_mobile),
                    2));
        }

        // With nothing to offer, a toast replaces the dialog.
        if (items.isEmpty()) {
            ToastUtils.showShortToast(activity, activity.getString(AppResources.ResourceStrings.no_calling_options_available));
        } else {
            final ListItemAdapter adapter = new ListItemAdapter(activity, items);

            ListView listView = new ListView(activity);
            listView.setDivider(ContextCompat.getDrawable(activity, AppResources.color.CallSeparators));
            listView.setDividerHeight(1);
            listView.setCacheColorHint(ContextCompat.getColor(activity, AppResources.color.CallContentBackground));
            listView.setAdapter(adapter);

            ButtonAlertDialog.Builder builder = new ButtonAlertDialog.Builder(activity);
            builder.setTitleResId(AppResources.ResourceStrings.callsettings_broadworks_dialing_service_title)
                    .setCustomView(listView)
                    .setCancelable(true)
                    .setCanceledOnTouchOutside(true);

            final ButtonAlertDialog dialog = builder.create();

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent,
                        View view,
                        int position,
                        long id) {

                    // Shown and dismissed through CallController's proximity-aware methods; both
                    // the click and the cancel paths use the dismiss call, so the two stay paired.
                    CallController.getInstance().dismissDialogWithProximityChange(dialog);

                    // The icon id holds the call option 0 to 5 stored when the list was built.
                    int callMethod = adapter.getListItem(position).getIconResId();

                    // Re-enters makeVoiceCall with the chosen method and no emergency bypass, so
                    // the FAC diversion, the dual persona step and shouldMakeCall all run for the
                    // choice.
                    makeVoiceCall(phoneNumber, callMethod, false);
                }
            });

            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(final DialogInterface dialog) {
                    CallController.getInstance().dismissDialogWithProximityChange(dialog);
                }
            });

            CallController.getInstance().showDialogWithProximityChange(dialog);
        }
    }

    /**
     * Same availability rules as handleAsk, with one difference: video is included whenever it is
     * available, not only for voicemail or an explicit request.
     */
    private ArrayList<Integer> getAvalableCallOptions(PhoneNumber phoneNumber) {
        ArrayList<Integer> availableCallOptions = new ArrayList<Integer>();
        final CallSettings settings = CallSettings.getInstance();

        if (isVoIPCallOptionAvailable()) {
            availableCallOptions.add(3);

            if (CallController.getInstance().isVideoAvailable()) {
                availableCallOptions.add(5);
            }
        }

        if (isCallBackCallOptionAvailable(settings)) {
            availableCallOptions.add(1);
        }

        if (isCallThroughCallOptionAvailable(phoneNumber, settings)) {
            availableCallOptions.add(0);
        }

        if (isMobileCallOptionAvailable(phoneNumber)) {
            availableCallOptions.add(2);
        }

        return availableCallOptions;
    }

    private boolean isVoIPCallOptionAvailable() {
        CallController controller = CallController.getInstance();
        // VoIP needs audio permission, an active SIP session, no native call, no Xsi call and VoIP
        // enabled in the configuration; a connected SIP session is not required here.
        return PermissionChecker.hasAudioPermission() &&
                controller.isSipActive() &&
                !controller.isNativeCallInProgress() &&
                !controller.hasXsiCall() &&
                controller.getUCConfiguration().isVoipEnabled();
    }

    private boolean isCallThroughCallOptionAvailable(PhoneNumber phoneNumber, CallSettings settings) {
        CallController controller = CallController.getInstance();
        // Call through needs phone permission, a setting that allows it, the configuration flag,
        // and a number that is not a URL.
        return PermissionChecker.hasPhonePermission() &&
                settings.canCallThrough() &&
                controller.getUCConfiguration().isCallThroughEnabled() &&
                !phoneNumber.isURL;
    }

    private boolean isCallBackCallOptionAvailable(CallSettings settings) {
        CallController controller = CallController.getInstance();
        // Call back checks no runtime permission and is allowed for URL numbers too.
        return settings.canCallBack() &&
                controller.getUCConfiguration().isCallBackEnabled();
    }

    private boolean isMobileCallOptionAvailable(PhoneNumber phoneNumber) {
        CallController controller = CallController.getInstance();
        // Mobile is excluded for FAC codes, for URLs and while an Xsi call exists, in addition to
        // the device capability checks.
        return hasMobileCapabilities() &&
                !controller.hasXsiCall() &&
                !isFACNumber(phoneNumber.number) &&
                controller.getUCConfiguration().isMobileCallEnabled() &&
                !phoneNumber.isURL;
    }

    private boolean hasMobileCapabilities() {
        CallController controller = CallController.getInstance();
        // Shared by option availability and by handleCallThrough and handleMobile: phone
        // permission, a mobile-capable device and circuit-switched calling enabled in the
        // configuration.
        return PermissionChecker.hasPhonePermission() &&
                AppUtils.isMobileCapable(activity) &&
                controller.getUCConfiguration().isCircuitSwitchedCallingEnabled();
    }

    private void handleCallThrough(final PhoneNumber phoneNumber) {
        Logger2.logDebug(TAG, "handleCallThrough");

        // The same capability check as in the option list is repeated here, because the dual
        // persona task and makeVoiceCall can reach this method directly.
        if (!hasMobileCapabilities()) {
            Logger2.logDebug(TAG, "Can't make a mobile call");
            return;
        }

        String mobile = CallSettings.getInstance().getOwnPhoneNumber();
        String number = phoneNumber.number;
        if (TextUtils.isEmpty(number)) {
            ToastUtils.showShortToast(activity, activity.getString(AppResources.ResourceStrings.call_establish_failure));
            return;
        }

        ConferenceInfo conferenceData = phoneNumber.conferenceData;
        // if conferenceData available, check dialing number with vcard number first
        if (conferenceData != null && conferenceData.matchesSipUri(number)) {
            number = conferenceData.getVCardNumber();
            if (TextUtils.isEmpty(number)) {
                // If vcard number is absent try to rebuild it again
                conferenceData.buildVCardNumber();
                number = conferenceData.getVCardNumber();
            }

            if (!number.contains("#")) {
                number = number + "#";
            }
        }
        // Formats the number and then strips separators, keeping only dialable characters.
        String calledParty = AppUtils.formatDialNumber(number);
        calledParty = PhoneNumberUtils.stripSeparators(calledParty);
        if (!TextUtils.isEmpty(mobile)) {
            String callingParty = PhoneNumberUtils.stripSeparators(mobile);
            // A leading '1' gets a '+' prefix, so "12025550100" becomes "+12025550100".
            if (callingParty.charAt(0) == '1') {
                callingParty = "+" + callingParty;
            }

            new CallThroughTask(callingParty, calledParty).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            // With no saved own number, the user is asked for it, and that dialog starts the same
            // task.
            createOwnNumberDialog(calledParty);
        }
    }

    private void handleVoIP(final PhoneNumber phoneNumber) {
        Logger2.logDebug(TAG, "handleVoIP");

        // Only audio permission is checked, because this is a voice path; the task may still start
        // a video call when it is called from other paths.
        if (!PermissionChecker.hasAudioPermission()) {
            String permission =
                    activity.getString(AppResources.ResourceStrings.permission_group_camera) +
                            ", " + activity.getString(AppResources.ResourceStrings.permission_group_audio);

            ToastUtils.showShortToast(activity, String.format(
                    activity.getString(AppResources.ResourceStrings.permission_error), permission));

            return;
        }

        // When VoIP may not use the current network, the ask dialog opens so the user can choose
        // another method.
        if (!CallController.getInstance().isVoipOnCellularAndEnabledOrOnWiFI()) {
            ToastUtils.showShortToast(activity, activity.getString(AppResources.ResourceStrings.voip_over_celluar_disabled));
            // Try to fallback to ASK
            handleAsk(phoneNumber, false);
            return;
        }

        new VoIPCallStartTask(false, phoneNumber, isFACNumber(phoneNumber.number))
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Persona values are 0 for business, 1 for personal and 2 for hidden number. They are a
     * separate scale from the call options, and callMethod is carried on to the task unchanged.
     */
    private void showDualPersonaAskDialog(final PhoneNumber phoneNumber, int callMethod) {
        if (isActivityFinishing()) {
            return;
        }
        final CallSettings settings = CallSettings.getInstance();
        final ArrayList<ListItem> items = new ArrayList<ListItem>();
        // Business Number option
        items.add(new ListItem(String.format(
                activity.getString(AppResources.ResourceStrings.dual_persona_business),
                CallController.getInstance().getBusinessPhoneNumber()),
                0));
        // Mobile Number option
        items.add(new ListItem(
                String.format(activity.getString(AppResources.ResourceStrings.dual_persona_personal),
                        settings.getOwnPhoneNumber()),
                1));

        // The hidden-number entry appears only when cached call settings exist, service 206 is
        // supported and the configuration enables hidden numbers.
        CallSettingsData callSettingsData = CallController.getInstance().getCachedCallSettingsData();
        // Hidden Number option
        if (callSettingsData != null &&
                callSettingsData.isFeatureSupported(206) &&
                CallController.getInstance().getUCConfiguration().isHiddenNumberEnabled()) {
            items.add(new ListItem(
                    activity.getString(AppResources.ResourceStrings.dual_persona_hidden_number),
                    2));
        }

        final ListItemAdapter adapter = new ListItemAdapter(activity, items);

        ListView listView = new ListView(activity);
        listView.setDivider(ContextCompat.getDrawable(activity, AppResources.color.CallSeparators));
        listView.setDividerHeight(1);
        listView.setCacheColorHint(ContextCompat.getColor(activity, AppResources.color.CallContentBackground));
        listView.setAdapter(adapter);

        ButtonAlertDialog.Builder builder = new ButtonAlertDialog.Builder(activity);
        builder.setTitleResId(AppResources.ResourceStrings.callsettings_dual_persona_dialog_title)
                .setCustomView(listView)
                .setCancelable(true)
                .setCanceledOnTouchOutside(true);

        final ButtonAlertDialog dialog = builder.create();

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent,
                    View view,
                    int position,
                    long id) {
                int dualPersonaCallOption = adapter.getListItem(position).getIconResId();
                // Uses execute(), so the task runs on AsyncTask's serial executor, while the other
                // tasks here use THREAD_POOL_EXECUTOR.
                new DualPersonaCallTask(phoneNumber, callMethod, dualPersonaCallOption).execute();
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Dials through the device's own dialer with the same conference substitution as
     * handleCallThrough, but without a server round trip.
     */
    private void handleMobile(PhoneNumber phoneNumber) {
        Logger2.logDebug(TAG, "handleMobile");

        if (!hasMobileCapabilities()) {
            Logger2.logDebug(TAG, "Can't make a mobile call");
            return;
        }

        String number = phoneNumber.number;

        ConferenceInfo conferenceData = phoneNumber.conferenceData;
        // if conferenceData available, check dialing number with vcard number first
        if (conferenceData != null && conferenceData.matchesSipUri(number)) {
            number = conferenceData.getVCardNumber();
            if (TextUtils.isEmpty(number)) {
                // If vcard number is absent try to rebuild it again
                conferenceData.buildVCardNumber();
                number = conferenceData.getVCardNumber();
            }

            if (!number.contains("#")) {
                number = number + "#";
            }
        }

        // Each ';' becomes ',', which PhoneNumberUtils treats as a pause, so the extra parts are
        // dialed after a pause instead of being removed by stripSeparators.
        String callingParty = number.replace(";", ",");

        String dialString = AppUtils.formatDialNumber(callingParty);
        dialString = PhoneNumberUtils.stripSeparators(dialString);
        try {
            // Without an activity that can handle the dial intent, a toast reports the mobile call
            // error.
            activity.startActivity(IntentUtils.createDialIntent(dialString));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(activity, AppResources.ResourceStrings.callsettings_broadworks_mobility_mobile_error, Toast.LENGTH_LONG).show();
        }
    }

    private void handleCallBack(PhoneNumber phoneNumber) {
        Logger2.logDebug(TAG, "handleCallBack");
        // The server request runs in the pool executor; the progress dialog covers it.
        new CallBackTask(phoneNumber).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void showProgressDialog(int messageResId) {
        if (isActivityFinishing()) {
            return;
        }
        // When the activity is finishing, this step is skipped and the field keeps its previous
        // dialog.
        dialog = new ProgressDialog(activity);
        dialog.setMessage(activity.getString(messageResId));
        dialog.show();
    }

    private void dismissProgressDialog() {
        // Dismisses only a dialog that is actually showing, so repeated calls and a null field are
        // harmless.
        if (null != dialog && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * Asks the server to call the user back and connect them to the number, optionally as a
     * conference call back for a voice message.
     */
    private class CallBackTask extends AsyncTask<Void, Void, Void> {

        private PhoneNumber phoneNumber;

        public CallBackTask(PhoneNumber phoneNumber) {
            this.phoneNumber = phoneNumber;
        }

        @Override
        protected void onPreExecute() {
            showProgressDialog(
                    AppResources.ResourceStrings.callsettings_broadworks_mobility_callback_performing);
        }

        @Override
        protected Void doInBackground(Void... unused) {
            CallController controller = CallController.getInstance();
            String number = null;
            String voiceMessageId = null;
            String voiceMessageVmType = null;
            ConferenceInfo conferenceData = phoneNumber.conferenceData;
            String dialString = phoneNumber.number;
            // if conferenceData available, check dialing number with vcard number first
            if (conferenceData != null && conferenceData.matchesSipUri(dialString)) {
                number = conferenceData.getDialString();

                if (TextUtils.isEmpty(number)) {
                    // If vcard number is absent try to rebuild it again
                    conferenceData.buildVCardNumber();
                    number = conferenceData.getVCardNumber();
                }
            } else {
                number = dialString;
            }

            // Splits "number;id;type" with ',' accepted as a separator too. Example:
            // "5551234;987#;2" gives number "5551234", id "987" and type "2". A string made only
            // of separators splits into an empty array and stops here.
            String[] callInfo = number.replace(",", ";").split(";");
            if (callInfo.length < 1) {
                ToastUtils.showShortToast(activity, activity.getString(AppResources.ResourceStrings.call_establish_failure));
                return null;
            }

            // Dial string parts: number;voice message id;voice message type
            int voiceMessageIdIndex = 1;
            int voiceMessageVmTypeIndex = 2;
            if (callInfo.length > voiceMessageIdIndex) {
                voiceMessageId = callInfo[voiceMessageIdIndex];
                if (!TextUtils.isEmpty(voiceMessageId) && voiceMessageId.endsWith("#")) {
                    voiceMessageId = voiceMessageId.substring(0, voiceMessageId.length() - 1);
                }
            }

            if (callInfo.length > voiceMessageVmTypeIndex) {
                voiceMessageVmType = callInfo[voiceMessageVmTypeIndex];
                if (!TextUtils.isEmpty(voiceMessageVmType) && voiceMessageVmType.endsWith("#")) {
                    voiceMessageVmType = voiceMessageVmType.substring(0, voiceMessageVmType.length() - 1);
                }
            }

            number = callInfo[0];

            // Addresses containing '@' are sent unchanged; plain numbers are formatted and
            // stripped of separators.
            if (!number.contains("@")) {
                number = PhoneNumberUtils.stripSeparators(AppUtils.formatDialNumber(number));
            }

            try {
                String confType = "Other";
                // Conference data is fetched from the server only when there is none yet and a
                // voice message id is present.
                if (conferenceData == null && !TextUtils.isEmpty(voiceMessageId)) {
                    conferenceData = CallController.getInstance().getConferenceData(
                            number, voiceMessageId, voiceMessageVmType);
                }

                if (conferenceData != null && !TextUtils.isEmpty(conferenceData.getConfType())) {
                    confType = conferenceData.getConfType();
                }

                // Without a voice message id, a plain call back is made. A conference type other
                // than "Other" on a server above version 20 gets a conference call back, with the
                // last flag true for "UVS". Otherwise a plain call back is made and the toast
                // reports the old server version.
                if (TextUtils.isEmpty(voiceMessageId)) {
                    controller.getXsiRequestManager().makeCallBack(number);
                    ToastUtils.showShortToast(activity, activity.getString(
                            AppResources.ResourceStrings.callsettings_broadworks_mobility_callback_success));
                } else if ("Other".equalsIgnoreCase(confType) == false && CallSettings.getInstance().isBroadWorksVersionAbove20()) {
                    controller.getXsiRequestManager().makeConferenceCallBack(number, voiceMessageId,
                            voiceMessageVmType, "UVS".equalsIgnoreCase(confType));
                    ToastUtils.showShortToast(activity, activity.getString(
                            AppResources.ResourceStrings.callsettings_broadworks_mobility_callback_success));
                } else {
                    controller.getXsiRequestManager().makeCallBack(number);
                    ToastUtils.showShortToast(activity, activity.getString(
                            AppResources.ResourceStrings.callsettings_broadworks_mobility_callback_conference_on_old_server_version));
                }
            } catch (XsiException ex) {
                // Every server failure in this block ends in a single error toast; onPostExecute
                // still dismisses the progress dialog.
                ToastUtils.showShortToast(activity, activity.getString(AppResources.ResourceStrings.callsettings_broadworks_mobility_callback_error));
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            dismissProgressDialog();
        }
    }

    /**
     * Asks the server for a call-through access number, then opens the dialer with that number
     * followed by any extra parts of the original string.
     */
    private class CallThroughTask extends AsyncTask<Void, Void, Void> {

        private String callingParty;
        private String calledParty;

        public CallThroughTask(String mobileNumber, String number) {
            this.callingParty = mobileNumber;
            this.calledParty = number;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgressDialog(
                    AppResources.ResourceStrings.callsettings_broadworks_mobility_callthrough_performing);
        }

        @Override
        protected Void doInBackground(Void... unused) {
            try {
                CallController controller = CallController.getInstance();

                // Example: "5551234;987#" becomes "5551234,987#". If the server returns "5550000"
                // for "5551234", the dial string becomes "5550000,987#".
                calledParty = calledParty.replace(";", ",");
                String[] callInfo = calledParty.split(",");

                if (callInfo.length < 1) {
                    ToastUtils.showShortToast(activity, activity.getString(AppResources.ResourceStrings.call_establish_failure));
                    return null;
                }
                String calledPhoneNumber = callInfo[0];

                calledPhoneNumber = controller.getXsiRequestManager()
                        .getCallThroughNumber(callingParty, calledPhoneNumber);
                // Pattern.quote makes characters such as '+' or '*' in the first part match
                // literally, and only the first occurrence is replaced.
                String dialString =
                        calledParty.replaceFirst(Pattern.quote(callInfo[0]), calledPhoneNumber);

                try {
                    activity.startActivity(IntentUtils.createDialIntent(dialString));
                } catch (ActivityNotFoundException e) {
                    // Without a dialer activity, the user is told the feature is not supported.
                    ToastUtils.showShortToast(activity, activity.getString(
                            AppResources.ResourceStrings.feature_not_supported));
                }
            } catch (XsiException ex) {
                ToastUtils.showShortToast(activity, activity.getString(
                        AppResources.ResourceStrings.callsettings_broadworks_mobility_callthrough_error));
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            dismissProgressDialog();
        }
    }

    /**
     * Starts a SIP voice or video call on its own thread once SIP is connected or one-time VoIP is
     * ready.
     */
    private class VoIPCallStartTask extends AsyncTask<Void, Void, Boolean> {

        private PhoneNumber phoneNumber;
        private boolean isVideo;
        private boolean isFAC;

        public VoIPCallStartTask(boolean isVideo, PhoneNumber number, boolean isFAC) {
            this.phoneNumber = number;
            this.isVideo = isVideo;
            this.isFAC = isFAC;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Logger2.logDebug(TAG, "VoIPCallStartTask::onPreExecute");

            showProgressDialog(AppResources.ResourceStrings.please_wait);
        }

        @Override
        protected Boolean doInBackground(Void... unused) {
            Logger2.logDebug(TAG, "VoIPCallStartTask::doInBackground");
            CallController controller = CallController.getInstance();
            // Both states are read here on the background thread. If neither holds, no call thread
            // starts and onPostExecute shows the connection-lost toast.
            boolean connected = controller.isSipConnected();
            boolean otvReady = controller.isOneTimeVoipReady();
            if (connected || otvReady) {
                // The call is set up on a separate thread, so the task returns at once and the
                // progress dialog closes without waiting for makeCall.
                new Thread("OnOutgoingCallThread") {
                    @Override
                    public void run() {
                        Logger2.logDebug(TAG, "VoIPCallStartTask in OnOutgoingCallThread");
                        SipCallManager callManager = CallController.getInstance().getSipCallManager();
                        String number = phoneNumber.number;
                        // Looked up with the full original string, before any splitting.
                        boolean isNumberInConfig = callManager.isNumberInConfiguration(number);

                        ConferenceInfo conferenceData = phoneNumber.conferenceData;
                        // if conferenceData available, check dialing sipUri first,
                        // ignores other dialing parameters if sipUri can be dialed
                        if (conferenceData != null && conferenceData.matchesSipUri(number)) {
                            callManager.makeCall(isVideo,
                                    number,
                                    isFAC,
                                    new ArrayList<String>(),
                                    isNumberInConfig,
                                    number);
                            return;
                        }

                        String[] callInfo = number.replace(",", ";").split(";");
                        if (callInfo.length < 1) {
                            ToastUtils.showShortToast(activity, activity.getString(AppResources.ResourceStrings.call_establish_failure));
                            return;
                        }

                        String realNumber = callInfo[0];

                        // Dial string parts: number;voice message id;voice message type
                        int voiceMessageIdIndex = 1;
                        String voiceMessageId = null;
                        if (callInfo.length > voiceMessageIdIndex) {
                            voiceMessageId = callInfo[voiceMessageIdIndex];
                            if (!TextUtils.isEmpty(voiceMessageId) && voiceMessageId.endsWith("#")) {
                                voiceMessageId = voiceMessageId.substring(0, voiceMessageId.length() - 1);
                            }
                        }

                        int voiceMessageVmTypeIndex = 2;
                        String voiceMessageVmType = null;
                        if (callInfo.length > voiceMessageVmTypeIndex) {
                            voiceMessageVmType = callInfo[voiceMessageVmTypeIndex];
                            if (!TextUtils.isEmpty(voiceMessageVmType) && voiceMessageVmType.endsWith("#")) {
                                voiceMessageVmType = voiceMessageVmType.substring(0, voiceMessageVmType.length() - 1);
                            }
                        }

                        // A voice message id without conference data triggers a server lookup. A
                        // type other than "Other" dials the conference SIP URI directly.
                        if (conferenceData == null && !TextUtils.isEmpty(voiceMessageId)) {
                            conferenceData = CallController.getInstance().getConferenceData(
                                    realNumber, voiceMessageId, voiceMessageVmType);

                            String confType = conferenceData.getConfType();

                            if ("Other".equalsIgnoreCase(confType) == false) {
                                callManager.makeCall(isVideo,
                                        conferenceData.getSipUri(),
                                        isFAC,
                                        new ArrayList<String>(),
                                        isNumberInConfig,
                                        conferenceData.getSipUri());
                                return;
                            }
                        }

                        ArrayList<String> dtmfArgs = new ArrayList<String>();

                        // A "roomid=" second part keeps the whole original string as the target
                        // with no DTMF. Otherwise each part after the first becomes a DTMF string
                        // ending in '#': "5551234;987;2#" gives the target "5551234" and DTMF
                        // ["987#", "2#"].
                        if (callInfo.length > 1 && callInfo[1].contains("roomid=")) {
                            realNumber = number;
                        } else {
                            for (int i = 1; i < callInfo.length; i++) {
                                String str = callInfo[i];
                                if (!str.endsWith("#")) {
                                    str += "#";
                                }

                                dtmfArgs.add(str);
                            }
                        }

                        // If the target cannot be turned into a SIP URI, the failure toast
                        // replaces the call.
                        String sipURISring = AppUtils.toSipUri(realNumber);
                        if (!TextUtils.isEmpty(sipURISring)) {
                            callManager.makeCall(isVideo,
                                    sipURISring,
                                    isFAC,
                                    dtmfArgs,
                                    isNumberInConfig,
                                    number);
                        } else {
                            ToastUtils.showShortToast(activity, activity.getString(AppResources.ResourceStrings.call_establish_failure));
                        }
                    }
                }.start();
            }

            // A call is attempted if SIP is connected or one-time VoIP is ready
            return (connected || otvReady);
        }

        @Override
        protected void onPostExecute(Boolean connected) {
            Logger2.logDebug(TAG, "VoIPCallStartTask::onPostExecute");

            dismissProgressDialog();
            // Runs on the UI thread after doInBackground. It only reports a lost connection;
            // whether the call thread succeeds is not reflected here.
            if (!connected) {
                Toast.makeText(activity, AppResources.ResourceStrings.connectionlost, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Applies the chosen persona through server settings, then resumes the call method that
     * makeVoiceCall paused.
     */
    private class DualPersonaCallTask extends AsyncTask<Void, Void, Boolean> {

        private PhoneNumber phoneNumber;
        private int callOption;
        private int dualPersonaCallOption;

        private XsiClient xsiRequestManager;

        private DualPersonaCallTask(PhoneNumber phoneNumber, int callOption, int dualPersonaCallOption) {
            this.phoneNumber = phoneNumber;
            this.callOption = callOption;
            this.dualPersonaCallOption = dualPersonaCallOption;
            // The client is fetched once on the constructing thread and reused by every request in
            // this task.
            this.xsiRequestManager = CallController.getInstance().getXsiRequestManager();
        }

        @Override
        protected void onPreExecute() {
            showProgressDialog(AppResources.ResourceStrings.please_wait);
        }

        @Override
        protected Boolean doInBackground(Void... unused) {

            try {
                // Configure service according to selected Dual Persona Option
                if (2 == dualPersonaCallOption) { // hidden number
                    setEnabledCallingIdBlocking(true);
                    return true;
                } else {
                    // Business and personal both need the identity URL that matches the saved own
                    // number. With no match the task returns false, which shows a toast, but the
                    // call still goes ahead.
                    String mobileIdentityUrl = getMobileIdentityUrl(CallSettings.getInstance().getOwnPhoneNumber());
                    if (TextUtils.isEmpty(mobileIdentityUrl)) {
                        return false;
                    }
                    setEnabledCallingIdBlocking(false);
                    // The flag is true for personal (1) and false for business (0); blocking is
                    // turned off first so the chosen identity is presented.
                    xsiRequestManager.setMobileIdentity(mobileIdentityUrl,
                            1 == dualPersonaCallOption);
                }
            } catch (XsiException e) {
                // A server error is only logged. The method then returns true, so no toast is
                // shown and the call proceeds.
                Logger2.logError(TAG, "Error while trying to configure dual persona call options.");
            }

            return true;
        }

        private void setEnabledCallingIdBlocking(boolean isEnabledCallingId) throws XsiException {
            // Sends the settings for service 206, the same id checked in showDualPersonaAskDialog,
            // with the blocking flag as the first argument.
            xsiRequestManager.setServiceSettings(
                    206, new RemoteOfficeData(isEnabledCallingId, null, false, -1)
            );
        }

        @Override
        protected void onPostExecute(Boolean successful) {
            dismissProgressDialog();

            if (!successful) {
                Toast.makeText(activity, AppResources.ResourceStrings.incorrect_my_telephone_number, Toast.LENGTH_LONG).show();
            }

            // Perform originally scheduled call with this Dual Persona options
            switch (callOption) {
                case 0:
                    handleCallThrough(phoneNumber);
                    break;
                case 1:
                    handleCallBack(phoneNumber);
                    break;
                case 2:
                    handleMobile(phoneNumber);
                    break;
                case 3:
                    handleVoIP(phoneNumber);
                    break;
                default:
                    break;
            }
        }

        /**
         * Returns the URL of the first server identity whose number matches according to
         * StringUtils.isPhoneNumberMatch, or "" when none does, which the caller treats as a
         * failure.
         */
        private String getMobileIdentityUrl(String mobilePhoneNumber) throws XsiException {
            for (IdentityData identityData : xsiRequestManager.getMobileIdentities()) {
                if (StringUtils.isPhoneNumberMatch(identityData.getPhoneNumber(), mobilePhoneNumber)) {
                    return identityData.getUrl();
                }
            }

            return "";
        }
    }
}
