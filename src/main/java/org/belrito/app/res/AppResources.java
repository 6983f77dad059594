package org.belrito.app.res;

import com.voicemanagercloud.app.android.R;

/**
 * The app's resource ids under the names this part of the code uses: each member is the R value of the same
 * type and name.
 */
public final class AppResources {

    public static final class ResourceColors {
        public static final int CallContentBackground = R.color.CallContentBackground;
        public static final int CallSeparators = R.color.CallSeparators;
    }

    public static final class ResourceDimens {
        public static final int AdaptiveBodyStyle = R.dimen.AdaptiveBodyStyle;
        public static final int minDialogWidth = R.dimen.minDialogWidth;
        public static final int viewOffsetLarge = R.dimen.viewOffsetLarge;
        public static final int viewOffsetSmall = R.dimen.viewOffsetSmall;
        public static final int viewOffsetXLarge = R.dimen.viewOffsetXLarge;
        public static final int viewOffsetXXLarge = R.dimen.viewOffsetXXLarge;
    }

    public static final class ResourceDrawables {
        public static final int cellular_call = R.drawable.cellular_call;
    }

    public static final class ResourceIds {
        public static final int audioButton = R.id.audioButton;
        public static final int audioSources = R.id.audioSources;
        public static final int avatar = R.id.avatar;
        public static final int backgroundCallText = R.id.backgroundCallText;
        public static final int backgroundCallView = R.id.backgroundCallView;
        public static final int button_incomingcall_decline = R.id.button_incomingcall_decline;
        public static final int button_incomingcall_video = R.id.button_incomingcall_video;
        public static final int button_incomingcall_voice = R.id.button_incomingcall_voice;
        public static final int button_negative = R.id.button_negative;
        public static final int button_neutral = R.id.button_neutral;
        public static final int button_positive = R.id.button_positive;
        public static final int conferenceOption = R.id.conferenceOption;
        public static final int displayName = R.id.displayName;
        public static final int endCallButton = R.id.endCallButton;
        public static final int holdButton = R.id.holdButton;
        public static final int incoming_call_avatar = R.id.incoming_call_avatar;
        public static final int incoming_call_name = R.id.incoming_call_name;
        public static final int incoming_call_text = R.id.incoming_call_text;
        public static final int mergeOption = R.id.mergeOption;
        public static final int moreButton = R.id.moreButton;
        public static final int morePopUp = R.id.morePopUp;
        public static final int muteButton = R.id.muteButton;
        public static final int newCallOption = R.id.newCallOption;
        public static final int popUpContainer = R.id.popUpContainer;
        public static final int qualityIcon = R.id.qualityIcon;
        public static final int swapOption = R.id.swapOption;
        public static final int text = R.id.text;
        public static final int timer = R.id.timer;
        public static final int transferOption = R.id.transferOption;
        public static final int voiceViews = R.id.voiceViews;
    }

    public static final class ResourceLayouts {
        public static final int call = R.layout.call;
        public static final int dialog_button_bar = R.layout.dialog_button_bar;
        public static final int incoming_call = R.layout.incoming_call;
        public static final int list_item_general = R.layout.list_item_general;
    }

    public static final class ResourceStrings {
        public static final int accept = R.string.accept;
        public static final int autohold_by_mobile_call_in_progress = R.string.autohold_by_mobile_call_in_progress;
        public static final int btn_call_add_participant = R.string.btn_call_add_participant;
        public static final int call_calling = R.string.call_calling;
        public static final int call_cancel = R.string.call_cancel;
        public static final int call_completed_elsewhere = R.string.call_completed_elsewhere;
        public static final int call_establish_failure = R.string.call_establish_failure;
        public static final int call_unknown = R.string.call_unknown;
        public static final int callsettings_broadworks_anywhere = R.string.callsettings_broadworks_anywhere;
        public static final int callsettings_remote_office = R.string.callsettings_remote_office;
        public static final int conference = R.string.conference;
        public static final int emergency_location_dialog_body_text = R.string.emergency_location_dialog_body_text;
        public static final int emergency_location_update_error = R.string.emergency_location_update_error;
        public static final int feature_not_supported = R.string.feature_not_supported;
        public static final int handover_error_all_calls = R.string.handover_error_all_calls;
        public static final int handover_error_bg_call = R.string.handover_error_bg_call;
        public static final int handover_error_failed = R.string.handover_error_failed;
        public static final int incoming_call = R.string.incoming_call;
        public static final int incoming_video_call = R.string.incoming_video_call;
        public static final int incomplete_emergency_location_configuration = R.string.incomplete_emergency_location_configuration;
        public static final int mobility_enabled = R.string.mobility_enabled;
        public static final int permission_error = R.string.permission_error;
        public static final int permission_group_audio = R.string.permission_group_audio;
        public static final int push_notification_deregister = R.string.push_notification_deregister;
        public static final int push_notification_disable_all = R.string.push_notification_disable_all;
        public static final int push_notification_disable_both = R.string.push_notification_disable_both;
        public static final int push_notification_disable_one = R.string.push_notification_disable_one;
        public static final int push_notification_enable_all = R.string.push_notification_enable_all;
        public static final int push_notification_enable_both = R.string.push_notification_enable_both;
        public static final int push_notification_enable_one = R.string.push_notification_enable_one;
        public static final int push_notification_no_locations = R.string.push_notification_no_locations;
        public static final int transfer = R.string.transfer;
        public static final int transfer_completed = R.string.transfer_completed;
        public static final int transfer_to_new = R.string.transfer_to_new;
        public static final int transfer_to_user = R.string.transfer_to_user;
        public static final int try_again = R.string.try_again;
        public static final int unable_to_validate_location = R.string.unable_to_validate_location;
        public static final int update_911_location = R.string.update_911_location;
        public static final int user_busy = R.string.user_busy;
        public static final int validating_location = R.string.validating_location;
        public static final int voip_over_celluar_warn = R.string.voip_over_celluar_warn;
    }

    public static final class ResourceStyles {
        public static final int Dialog_Alert_IncomingCall = R.style.Dialog_Alert_IncomingCall;
        public static final int Dialog_Alert_Light = R.style.Dialog_Alert_Light;
        public static final int TextAppearance_DialogMessage = R.style.TextAppearance_DialogMessage;
        public static final int TextAppearance_DialogTitle = R.style.TextAppearance_DialogTitle;
    }
}
