package com.belrito.android.common.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageButton;

import com.belrito.android.common.calls.Call;
import com.belrito.android.common.calls.CallSettings;
import com.belrito.android.common.calls.TriggerXsiCallControlUiListener;
import com.belrito.android.common.calls.controller.ActiveCallsUpdateListener;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.calls.xsi.XsiCallManager;
import com.belrito.android.common.config.DeviceStatus;
import com.belrito.android.common.permission.PermissionChecker;
import com.belrito.android.common.push.PushCallSettingsSync;
import com.belrito.android.log.Logger2;
import com.belrito.android.util.AppUtils;
import com.belrito.android.util.IntentUtils;
import com.belrito.android.util.MessageHandler;

import org.belrito.app.res.AppResources;

/**
 * Presenter helping {@link Activity} adapt showing various call UIs.
 */
public class ActivityCallPresenter implements ActiveCallsUpdateListener {

    private static final String TAG = Logger2.buildUiTag(ActivityCallPresenter.class);

    private Activity activity;

    private Dialog waitingDialog;

    private TriggerXsiCallControlUiListener triggerUiListener = new TriggerXsiCallControlUiListener() {
        @Override
        public void onExistingXsiCalls() {
            Message message = handler.obtainMessage(23);
            handler.sendMessage(message);
        }
    };

    private MessageHandler handler = new MessageHandler() {
        @Override
        protected void processMessage(Message message) {
            if (message.what == 17) {
                processOngoingCall(message.arg1);
            } else if (message.what == 21) {
                Logger2.logDebug(TAG, "[surfaces] onWaitingCallTerminated");
                if (waitingDialog != null) {
                    Logger2.logDebug(TAG, "[surfaces] has waiting dialog");
                    if (waitingDialog.isShowing()) {
                        Logger2.logDebug(TAG, "[surfaces] is showing dialog");
                    }
                    waitingDialog.dismiss();
                    waitingDialog = null;
                }
            } else if (message.what == 23) {
                CallController callController = CallController.getInstance();
                if (callController.hasXsiCall()) {
                    ((CallActionListener) activity).showXsiCall();
                }
            }
        }

        @Override
        protected boolean storeMessage(Message message) {
            return true;
        }
    };

    /**
     * Constructor
     *
     * @param activity to work with
     */
    public ActivityCallPresenter(Activity activity) {
        this.activity = activity;
        CallController.getInstance().addActiveCallsUpdateListener(this);
    }

    /**
     * Registers for call updates again and refreshes the SIP connection and voicemail state.
     */
    public void resume() {
        CallController cc = CallController.getInstance();
        cc.getSipConnectionManager().checkConnection();
        cc.addActiveCallsUpdateListener(this);
        cc.checkVoiceMail();
    }

    /**
     * Attach UI of the call features for the call state changes.
     */
    public void attachCallUi() {
        handler.resume();
        XsiCallManager xsiCallManager = CallController.getInstance().getXsiCallManager();
        if (xsiCallManager != null) {
            // Trigger showing XSI call UI changes if needed.
            xsiCallManager.setTriggerUIListener(triggerUiListener);
            xsiCallManager.initXsiCallLogic();
        }
        clearFlagsIfIdle();
    }

    /**
     * Detach UI of the call features for the call state changes.
     */
    public void detachCallUi() {
        handler.pause();

        XsiCallManager xsiCallManager = CallController.getInstance().getXsiCallManager();
        if (xsiCallManager != null) {
            xsiCallManager.removeTriggerUIListener();
        }
    }

    /**
     * Handle new intent coming to in {@link Activity#onNewIntent(Intent)} for activity.
     *
     * @param intent to be handled.
     */
    public void handleIntent(Intent intent) {
        String action = intent.getAction();
        if (TextUtils.isEmpty(action)) {
            return;
        }

        String tag = TAG;
        Logger2.logVerbose(tag, "MainActivity onNewIntent this="
                + toString() + ";action=" + action);

        if ("action_voice_call".equals(action)) {
            int callId = intent.getIntExtra("EXTRA_CALL_ID", -1);
            if (callId != -1) {
                activity.setIntent(intent);
                handleCallId(callId);
            } else {
                CallController.getInstance().getAppNotificationManager().cancelCallNotification();
            }
        } else if ("action_voice_call_update".equals(action)) {
            int callId = intent.getIntExtra("EXTRA_CALL_ID", -1);
            if (callId != -1) {
                activity.setIntent(intent);
                postOngoingCall(callId);
            } else {
                CallController.getInstance().getAppNotificationManager().cancelCallNotification();
            }
        } else if ("action_voice_call_selected".equals(action)) {
            int callId = intent.getIntExtra("EXTRA_CALL_ID", -1);
            if (callId != -1) {
                activity.setIntent(intent);
                handleSelectedCall(callId);
            }
        } else if ("action_xsi_call".equals(action)) {
            activity.setIntent(intent);
            ((CallActionListener) activity).showXsiCall();
        } else if ("action_voicemail".equals(action)) {
            ((CallActionListener) activity).showVoicemail();
        } else if ("action_missed_calls".equals(action)) {
            ((CallActionListener) activity).showMissedCalls();
            CallController.getInstance().getAppNotificationManager().cancelMissedCallsNotification();
        } else if ("action_accept_audio_call".equals(action)) {
            CallController.getInstance().acceptIncomingAudioCall();
        } else if ("action_accept_video_call".equals(action)) {
            CallController.getInstance().acceptIncomingVideoCall();
        }
    }

    private void setInCallFlags() {
        Logger2.logDebug(TAG, "setInCallFlags()");
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                    activity.setTurnScreenOn(true);
                    activity.setShowWhenLocked(true);
                    activity.getWindow().addFlags(
                            WindowManager.LayoutParams.FLAG_IGNORE_CHEEK_PRESSES);
                } else {
                    activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                            | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                            | WindowManager.LayoutParams.FLAG_IGNORE_CHEEK_PRESSES);
                }
            }
        });
    }

    private void clearInCallFlags() {
        Logger2.logDebug(TAG, "clearInCallFlags()");
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                    activity.setTurnScreenOn(false);
                    activity.setShowWhenLocked(false);
                    activity.getWindow().clearFlags(
                            WindowManager.LayoutParams.FLAG_IGNORE_CHEEK_PRESSES);
                } else {
                    activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                            | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                            | WindowManager.LayoutParams.FLAG_IGNORE_CHEEK_PRESSES);
                }
            }
        });
    }

    private void handleCallId(final int callId) {
        Call call = CallController.getInstance().getCall(callId);
        if (call != null) {
            int state = call.getState();
            if (state == 2) {
                setInCallFlags();

                Intent intent = IntentUtils.createIntent(activity, IncomingCallActivity.class);
                intent.setAction("action_voice_call");
                intent.putExtra("EXTRA_CALL_ID", callId);
                activity.startActivity(intent);
            } else if (state == 4) {
                boolean isVideo = call.isVideo() && CallController.getInstance()
                        .isVideoAvailable();
                showIncomingDialog(callId, isVideo, call);
            } else {
                postOngoingCall(callId);
            }
        } else {
            CallController.getInstance().getAppNotificationManager().cancelCallNotification();
        }
    }

    private void handleSelectedCall(final int callId) {
        Call call = CallController.getInstance().getCall(callId);
        if (call != null) {
            setInCallFlags();
            ((CallActionListener) activity).showCallScreen(call, true);
        }
    }

    /**
     * Inflate view to be shown to bring attention to use about new incoming call in a dialog.
     *
     * @param activity to inflate layout for.
     * @return View being inflated.
     */
    public static View inflateIncomingView(Activity activity) {
        LayoutInflater inflater = (LayoutInflater) activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(AppResources.ResourceLayouts.incoming_call, null);
        return view;
    }

    /**
     * Create dialog with custom view, making it look like an incoming call.
     *
     * @param activity to create dialog.
     * @param view     to be added to the dialog.
     * @return created dialog with the given view.
     */
    public static ButtonAlertDialog createIncomingDialog(Activity activity, View view) {
        ButtonAlertDialog.Builder builder = new ButtonAlertDialog.Builder(activity);
        builder.setIncomingCallTheme()
                .setCustomView(view);
        return builder.create();
    }

    private void showIncomingDialog(final int callId, boolean isVideo, final Call call) {
        View view = inflateIncomingView(activity);
        final ButtonAlertDialog dialog = createIncomingDialog(activity, view);

        waitingDialog = dialog;

        View.OnClickListener voiceClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                CallController.getInstance().acceptWaitingCall(false, callId);
                postOngoingCall(callId);
            }
        };
        View.OnClickListener videoClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                CallController.getInstance().acceptWaitingCall(true, callId);
                postOngoingCall(callId);
            }
        };
        View.OnClickListener declineClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                CallController.getInstance().declineIncomingCall();
            }
        };
        bindIncomingCallView(isVideo, call.getDisplayName(), call.getDisplayNumber(), view,
                voiceClickListener, videoClickListener, declineClickListener);

        waitingDialog.show();
    }

    private void postOngoingCall(int callId) {
        Logger2.logDebug(TAG, "[surfaces] handleOngoingCall " + callId);
        Message message = handler.obtainMessage(17);
        message.arg1 = callId;
        handler.sendMessage(message);
    }

    private void processOngoingCall(int callId) {
        Logger2.logDebug(TAG, "[surfaces] handleOngoingCallHandler " + callId);
        Call call = CallController.getInstance().getCall(callId);
        showOngoingCall(call);
    }

    private void showOngoingCall(Call call) {
        if (call != null) {
            setInCallFlags();
            ((CallActionListener) activity).showCallScreen(call, false);
        }
    }

    /**
     * Bind {@link View} to be used as incoming call dialog with listeners.
     *
     * @param isVideo              indicates if the call can be accepted with video on this UI.
     * @param displayName          caller's name to be shown on the view.
     * @param displayNumber        caller's number to be shown.
     * @param view                 to bind data to.
     * @param voiceClickListener   to handle "accept call by voice" command.
     * @param videoClickListener   to handle "accept call by video" command.
     * @param declineClickListener to handle "decline call" command.
     */
    public static void bindIncomingCallView(boolean isVideo, String displayName, String displayNumber,
                                            View view, View.OnClickListener voiceClickListener,
                                            View.OnClickListener videoClickListener, View.OnClickListener declineClickListener) {
        ImageView imageView = (ImageView) view.findViewById(AppResources.ResourceIds.incoming_call_avatar);
        CallController.getInstance().displayImage(displayName, displayNumber, imageView);

        TextView callNameView = (TextView) view.findViewById(AppResources.ResourceIds.incoming_call_name);
        callNameView.setText(displayName);

        TextView infoTextView = (TextView) view.findViewById(AppResources.ResourceIds.incoming_call_text);
        if (isVideo) {
            infoTextView.setText(AppResources.ResourceStrings.incoming_video_call);
        } else {
            infoTextView.setText(AppResources.ResourceStrings.incoming_call);
        }

        AppCompatImageButton voiceView = (AppCompatImageButton) view.findViewById(AppResources.ResourceIds.button_incomingcall_voice);
        voiceView.setOnClickListener(voiceClickListener);

        AppCompatImageButton videoView = (AppCompatImageButton) view.findViewById(AppResources.ResourceIds.button_incomingcall_video);
        videoView.setOnClickListener(videoClickListener);
        if (!isVideo) {
            videoView.setVisibility(View.GONE);
        }

        AppCompatImageButton declineView = (AppCompatImageButton) view.findViewById(AppResources.ResourceIds.button_incomingcall_decline);
        declineView.setOnClickListener(declineClickListener);
    }

    /**
     * Switch GSM and VoIP modes according to user's intent.
     */
    public void switchVoipMode() {
        if (AppUtils.isMainThread()) {
            new Thread("handleSwitchVoipMode") {
                @Override
                public void run() {
                    applyVoipMode();
                }
            }.start();
        } else {
            applyVoipMode();
        }
    }

    private void applyVoipMode() {
        // Invert VoIP mode current value.
        boolean voipModeDesired = !DeviceStatus.isVoipModeEnabled();
        DeviceStatus.setVoipModeEnabled(voipModeDesired);
        Logger2.logDebug(TAG, "VoIP mode enabled: " + voipModeDesired);

        PushCallSettingsSync.syncCallSettings();

        CallSettings settings = CallSettings.getInstance();
        if (voipModeDesired) {
            settings.setOutgoingCallOption(3);

            CallController.getInstance().getSipConnectionManager().onVoipModeEnabled();
        } else {
            // By default set it GSM mode if CS call available.
            if (PermissionChecker.hasPhonePermission() && settings.canCallThrough()
                    && CallController.getInstance().getUCConfiguration().isCircuitSwitchedCallingEnabled()) {
                // Switch to GSM mode if CS call available and explicitly allowed.
                settings.setOutgoingCallOption(0);
            } else {
                settings.setOutgoingCallOption(1);
            }

            CallController.getInstance().getSipConnectionManager().onVoipModeDisabled();
        }
    }

    @Override
    public void onCallInfoUpdated(Call call) {
        clearFlagsIfIdle();
    }

    @Override
    public void onWaitingCallTerminated() {
        Message message = handler.obtainMessage(21);
        handler.sendMessage(message);

        clearFlagsIfIdle();
    }

    @Override
    public void onIncomingCallTerminated() {
        clearFlagsIfIdle();
    }

    @Override
    public void onAnswerCallViaBluetooth() {
        if (null != waitingDialog && waitingDialog.isShowing()) {
            View positiveButton = waitingDialog.findViewById(AppResources.ResourceIds.button_incomingcall_voice);
            clickView(positiveButton);
        }
    }

    @Override
    public void onDeclineCallViaBluetooth() {
        if (null != waitingDialog && waitingDialog.isShowing()) {
            View positiveButton = waitingDialog.findViewById(AppResources.ResourceIds.button_incomingcall_decline);
            clickView(positiveButton);
        }
    }

    private void clearFlagsIfIdle() {
        if (!CallController.getInstance().isCurrentlyCalling()) {
            clearInCallFlags();
        }
    }

    @Override
    public void showDialpadTab() {
        ((CallActionListener) activity).showDialpad();
    }

    @Override
    public void showRoomParticipants(Call call) {
        ((CallActionListener) activity).showParticipants(call);
    }

    private void clickView(final View view) {
        if (view == null)
            return;

        view.post(new Runnable() {
            @Override
            public void run() {
                view.performClick();
            }
        });
    }
}
