package org.belrito.app.resources;

import com.voicemanagercloud.app.android.R;

/**
 * The app's resource ids under the names this part of the code uses: each member is the R value of the same
 * type and name.
 */
public final class AppResources {

    public static final class ResourceDimens {
        public static final int avatar_size = R.dimen.avatar_size;
        public static final int viewOffsetLarge = R.dimen.viewOffsetLarge;
        public static final int viewOffsetMedium = R.dimen.viewOffsetMedium;
    }

    public static final class ResourceIds {
        public static final int audioButton = R.id.audioButton;
        public static final int audioSources = R.id.audioSources;
        public static final int avatar = R.id.avatar;
        public static final int backgroundCallText = R.id.backgroundCallText;
        public static final int backgroundCallView = R.id.backgroundCallView;
        public static final int bluetoothSource = R.id.bluetoothSource;
        public static final int buttonsRow = R.id.buttonsRow;
        public static final int callBar = R.id.callBar;
        public static final int callViews = R.id.callViews;
        public static final int completeTransferButton = R.id.completeTransferButton;
        public static final int conferenceOption = R.id.conferenceOption;
        public static final int dialpadOption = R.id.dialpadOption;
        public static final int displayName = R.id.displayName;
        public static final int endCallButton = R.id.endCallButton;
        public static final int handsetSource = R.id.handsetSource;
        public static final int holdButton = R.id.holdButton;
        public static final int holdIcon = R.id.holdIcon;
        public static final int localVideoView = R.id.localVideoView;
        public static final int mergeOption = R.id.mergeOption;
        public static final int message = R.id.message;
        public static final int moreButton = R.id.moreButton;
        public static final int morePopUp = R.id.morePopUp;
        public static final int moveToCellularOption = R.id.moveToCellularOption;
        public static final int muteButton = R.id.muteButton;
        public static final int newCallOption = R.id.newCallOption;
        public static final int parkOption = R.id.parkOption;
        public static final int participantsOption = R.id.participantsOption;
        public static final int pauseResumeRecordingOption = R.id.pauseResumeRecordingOption;
        public static final int poorConnectionView = R.id.poorConnectionView;
        public static final int popUpContainer = R.id.popUpContainer;
        public static final int qualityIcon = R.id.qualityIcon;
        public static final int reconnectingPopUp = R.id.reconnectingPopUp;
        public static final int recordingIcon = R.id.recordingIcon;
        public static final int remoteVideoView = R.id.remoteVideoView;
        public static final int speakerSource = R.id.speakerSource;
        public static final int startStopRecordingOption = R.id.startStopRecordingOption;
        public static final int swapCameraOption = R.id.swapCameraOption;
        public static final int swapOption = R.id.swapOption;
        public static final int timer = R.id.timer;
        public static final int toolbar = R.id.toolbar;
        public static final int transferOption = R.id.transferOption;
        public static final int videoCallAudioOption = R.id.videoCallAudioOption;
        public static final int videoMuteLightView = R.id.videoMuteLightView;
        public static final int videoOption = R.id.videoOption;
        public static final int videoViews = R.id.videoViews;
        public static final int voiceContent = R.id.voiceContent;
        public static final int voiceViews = R.id.voiceViews;
    }

    public static final class ResourceLayouts {
        public static final int call = R.layout.call;
    }

    public static final class ResourceStrings {
        public static final int accept = R.string.accept;
        public static final int accessibility_call_mute = R.string.accessibility_call_mute;
        public static final int accessibility_call_quality_high = R.string.accessibility_call_quality_high;
        public static final int accessibility_call_quality_low = R.string.accessibility_call_quality_low;
        public static final int accessibility_call_quality_medium = R.string.accessibility_call_quality_medium;
        public static final int accessibility_call_unmute = R.string.accessibility_call_unmute;
        public static final int accessibility_callrecording_recording = R.string.accessibility_callrecording_recording;
        public static final int back = R.string.back;
        public static final int btn_call_bluetooth_audio = R.string.btn_call_bluetooth_audio;
        public static final int btn_call_recording_pause = R.string.btn_call_recording_pause;
        public static final int btn_call_recording_resume = R.string.btn_call_recording_resume;
        public static final int btn_call_recording_start = R.string.btn_call_recording_start;
        public static final int btn_call_recording_stop = R.string.btn_call_recording_stop;
        public static final int btn_call_speaker_value = R.string.btn_call_speaker_value;
        public static final int btn_call_to_audio = R.string.btn_call_to_audio;
        public static final int btn_call_to_video = R.string.btn_call_to_video;
        public static final int call_calling = R.string.call_calling;
        public static final int call_cancel = R.string.call_cancel;
        public static final int call_establish_failure = R.string.call_establish_failure;
        public static final int call_on_hold = R.string.call_on_hold;
        public static final int call_unknown = R.string.call_unknown;
        public static final int callsettings_broadworks_dialing_service_title = R.string.callsettings_broadworks_dialing_service_title;
        public static final int callsettings_broadworks_mobility_callback_conference_on_old_server_version = R.string.callsettings_broadworks_mobility_callback_conference_on_old_server_version;
        public static final int callsettings_broadworks_mobility_callback_error = R.string.callsettings_broadworks_mobility_callback_error;
        public static final int callsettings_broadworks_mobility_callback_performing = R.string.callsettings_broadworks_mobility_callback_performing;
        public static final int callsettings_broadworks_mobility_callback_success = R.string.callsettings_broadworks_mobility_callback_success;
        public static final int callsettings_broadworks_mobility_callthrough_error = R.string.callsettings_broadworks_mobility_callthrough_error;
        public static final int callsettings_broadworks_mobility_callthrough_performing = R.string.callsettings_broadworks_mobility_callthrough_performing;
        public static final int callsettings_broadworks_mobility_mobile_error = R.string.callsettings_broadworks_mobility_mobile_error;
        public static final int callsettings_broadworks_option_call_back = R.string.callsettings_broadworks_option_call_back;
        public static final int callsettings_broadworks_option_call_through = R.string.callsettings_broadworks_option_call_through;
        public static final int callsettings_broadworks_option_mobile = R.string.callsettings_broadworks_option_mobile;
        public static final int callsettings_broadworks_option_voip = R.string.callsettings_broadworks_option_voip;
        public static final int callsettings_dual_persona_dialog_title = R.string.callsettings_dual_persona_dialog_title;
        public static final int conference = R.string.conference;
        public static final int connectionlost = R.string.connectionlost;
        public static final int contextmenu_videocall = R.string.contextmenu_videocall;
        public static final int contextmenu_voicecall = R.string.contextmenu_voicecall;
        public static final int decline = R.string.decline;
        public static final int dual_persona_business = R.string.dual_persona_business;
        public static final int dual_persona_hidden_number = R.string.dual_persona_hidden_number;
        public static final int dual_persona_personal = R.string.dual_persona_personal;
        public static final int feature_not_supported = R.string.feature_not_supported;
        public static final int incorrect_my_telephone_number = R.string.incorrect_my_telephone_number;
        public static final int maximum_number_of_calls_reached = R.string.maximum_number_of_calls_reached;
        public static final int no_calling_options_available = R.string.no_calling_options_available;
        public static final int permission_error = R.string.permission_error;
        public static final int permission_group_audio = R.string.permission_group_audio;
        public static final int permission_group_camera = R.string.permission_group_camera;
        public static final int phonenumber = R.string.phonenumber;
        public static final int please_configure_my_telephone_number_to_use = R.string.please_configure_my_telephone_number_to_use;
        public static final int please_enter_number = R.string.please_enter_number;
        public static final int please_wait = R.string.please_wait;
        public static final int text_call = R.string.text_call;
        public static final int text_call_will_be_transferred_to = R.string.text_call_will_be_transferred_to;
        public static final int text_please_input_number = R.string.text_please_input_number;
        public static final int text_transfer_to_mobile = R.string.text_transfer_to_mobile;
        public static final int transfer = R.string.transfer;
        public static final int transfer_to_new = R.string.transfer_to_new;
        public static final int transfer_to_user = R.string.transfer_to_user;
        public static final int upgradetovideo = R.string.upgradetovideo;
        public static final int upgradetovideo_title = R.string.upgradetovideo_title;
        public static final int voip_over_celluar_disabled = R.string.voip_over_celluar_disabled;
        public static final int voip_over_celluar_off = R.string.voip_over_celluar_off;
        public static final int voip_over_celluar_on = R.string.voip_over_celluar_on;
    }

    public static final class color {
        public static final int CallContentBackground = R.color.CallContentBackground;
        public static final int CallPrimaryText = R.color.CallPrimaryText;
        public static final int CallSecondaryText = R.color.CallSecondaryText;
        public static final int CallSeparators = R.color.CallSeparators;
    }

    public static final class drawable {
        public static final int back_button = R.drawable.back_button;
        public static final int button_bluetooth = R.drawable.button_bluetooth;
        public static final int button_handset = R.drawable.button_handset;
        public static final int button_speaker = R.drawable.button_speaker;
        public static final int call_strength_high = R.drawable.call_strength_high;
        public static final int call_strength_low = R.drawable.call_strength_low;
        public static final int call_strength_medium = R.drawable.call_strength_medium;
        public static final int more_audio = R.drawable.more_audio;
        public static final int more_bluetooth = R.drawable.more_bluetooth;
        public static final int more_record_pause = R.drawable.more_record_pause;
        public static final int more_record_resume = R.drawable.more_record_resume;
        public static final int more_record_start = R.drawable.more_record_start;
        public static final int more_record_stop = R.drawable.more_record_stop;
        public static final int more_speaker = R.drawable.more_speaker;
        public static final int more_video = R.drawable.more_video;
    }
}
