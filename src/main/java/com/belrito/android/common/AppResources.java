package com.belrito.android.common;

import com.voicemanagercloud.app.android.R;

/**
 * The app's resource ids under the names this part of the code uses: each member is the R value of the same
 * type and name. Styles holds the R.styleable values.
 */
public final class AppResources {

    public static final class CommonColors {
        public static final int ChatBackground = R.color.ChatBackground;
        public static final int ContentBackground = R.color.ContentBackground;
        public static final int DimmedText = R.color.DimmedText;
        public static final int IncomingChatBalloonBackground = R.color.IncomingChatBalloonBackground;
        public static final int OutgoingChatBalloonBackground = R.color.OutgoingChatBalloonBackground;
        public static final int PrimaryBackground = R.color.PrimaryBackground;
        public static final int PrimaryButton = R.color.PrimaryButton;
        public static final int PrimaryContentText = R.color.PrimaryContentText;
        public static final int PrimaryText = R.color.PrimaryText;
        public static final int SecondaryContentText = R.color.SecondaryContentText;
        public static final int Separators = R.color.Separators;
        public static final int SymbolicRed = R.color.SymbolicRed;
        public static final int TertiaryContentText = R.color.TertiaryContentText;
    }

    public static final class Dimens {
        public static final int chat_divider_middle = R.dimen.chat_divider_middle;
        public static final int chat_divider_start = R.dimen.chat_divider_start;
        public static final int default_background_stroke_width = R.dimen.default_background_stroke_width;
        public static final int default_stroke_width = R.dimen.default_stroke_width;
        public static final int thumbnail_height_max = R.dimen.thumbnail_height_max;
        public static final int thumbnail_width_max = R.dimen.thumbnail_width_max;
    }

    public static final class Drawables {
        public static final int action_top_nav_arrow = R.drawable.action_top_nav_arrow;
        public static final int incoming_chat_middle_balloon = R.drawable.incoming_chat_middle_balloon;
        public static final int incoming_chat_start_balloon = R.drawable.incoming_chat_start_balloon;
        public static final int outgoing_chat_middle_balloon = R.drawable.outgoing_chat_middle_balloon;
        public static final int outgoing_chat_start_balloon = R.drawable.outgoing_chat_start_balloon;
        public static final int three_dots = R.drawable.three_dots;
    }

    public static final class Ids {
        public static final int action_save_space_title = R.id.action_save_space_title;
        public static final int attachmentSize = R.id.attachmentSize;
        public static final int attachmentTitle = R.id.attachmentTitle;
        public static final int attachment_default = R.id.attachment_default;
        public static final int attachment_download_icon = R.id.attachment_download_icon;
        public static final int attachment_image = R.id.attachment_image;
        public static final int attachment_layout = R.id.attachment_layout;
        public static final int attachment_right_alert = R.id.attachment_right_alert;
        public static final int chatItemDivider = R.id.chatItemDivider;
        public static final int chatMessage = R.id.chatMessage;
        public static final int chatMessageRoot = R.id.chatMessageRoot;
        public static final int chatProfile = R.id.chatProfile;
        public static final int chat_root = R.id.chat_root;
        public static final int circle_progress = R.id.circle_progress;
        public static final int gif_overlay = R.id.gif_overlay;
        public static final int gif_view_id = R.id.gif_view_id;
        public static final int giphy_display = R.id.giphy_display;
        public static final int giphy_display_layout = R.id.giphy_display_layout;
        public static final int giphy_display_message = R.id.giphy_display_message;
        public static final int giphy_search = R.id.giphy_search;
        public static final int giphy_thumbnail_view_id = R.id.giphy_thumbnail_view_id;
        public static final int last_seen = R.id.last_seen;
        public static final int last_seen_background = R.id.last_seen_background;
        public static final int last_seen_text = R.id.last_seen_text;
        public static final int loading = R.id.loading;
        public static final int msgSendErrorImg = R.id.msgSendErrorImg;
        public static final int recyclerView = R.id.recyclerView;
        public static final int recycler_list = R.id.recycler_list;
        public static final int roomInfoView = R.id.roomInfoView;
        public static final int search_mag_icon = R.id.search_mag_icon;
        public static final int senderName = R.id.senderName;
        public static final int spaceNameToolbar = R.id.spaceNameToolbar;
        public static final int spaceNameToolbarTitle = R.id.spaceNameToolbarTitle;
        public static final int space_name_edit_text = R.id.space_name_edit_text;
        public static final int space_name_text = R.id.space_name_text;
        public static final int subtitle_text = R.id.subtitle_text;
        public static final int timeGap = R.id.timeGap;
        public static final int timeGapBackground = R.id.timeGapBackground;
        public static final int timestamp = R.id.timestamp;
        public static final int timestampgap = R.id.timestampgap;
        public static final int title_text = R.id.title_text;
    }

    public static final class Layouts {
        public static final int chat_incoming_scf = R.layout.chat_incoming_scf;
        public static final int chat_outgoing_scf = R.layout.chat_outgoing_scf;
        public static final int content_thumbnail = R.layout.content_thumbnail;
        public static final int contextmenu_recyclerview = R.layout.contextmenu_recyclerview;
        public static final int giphy_item = R.layout.giphy_item;
        public static final int giphy_list = R.layout.giphy_list;
        public static final int room_info_scf = R.layout.room_info_scf;
        public static final int scf_attachment_chat_layout = R.layout.scf_attachment_chat_layout;
        public static final int space_edit_layout = R.layout.space_edit_layout;
    }

    public static final class Menus {
        public static final int giphy_menu = R.menu.giphy_menu;
        public static final int space_edit_menu = R.menu.space_edit_menu;
    }

    public static final class Strings {
        public static final int action_copytext = R.string.action_copytext;
        public static final int action_delete = R.string.action_delete;
        public static final int announcement_set_by_other = R.string.announcement_set_by_other;
        public static final int announcement_set_by_you = R.string.announcement_set_by_you;
        public static final int announcement_unset_by_other = R.string.announcement_unset_by_other;
        public static final int announcement_unset_by_you = R.string.announcement_unset_by_you;
        public static final int attachment_default = R.string.attachment_default;
        public static final int attachment_default_multiple = R.string.attachment_default_multiple;
        public static final int attachment_directory_error = R.string.attachment_directory_error;
        public static final int attachment_download = R.string.attachment_download;
        public static final int attachment_download_progress = R.string.attachment_download_progress;
        public static final int attachment_downloading = R.string.attachment_downloading;
        public static final int attachment_open = R.string.attachment_open;
        public static final int attachment_open_with = R.string.attachment_open_with;
        public static final int attachment_size_b = R.string.attachment_size_b;
        public static final int attachment_size_kb = R.string.attachment_size_kb;
        public static final int attachment_size_mb = R.string.attachment_size_mb;
        public static final int content_copied = R.string.content_copied;
        public static final int giphy_search_agree = R.string.giphy_search_agree;
        public static final int giphy_search_awesome = R.string.giphy_search_awesome;
        public static final int giphy_search_face_palm = R.string.giphy_search_face_palm;
        public static final int giphy_search_high_five = R.string.giphy_search_high_five;
        public static final int giphy_search_no = R.string.giphy_search_no;
        public static final int giphy_search_please = R.string.giphy_search_please;
        public static final int giphy_search_popcorn = R.string.giphy_search_popcorn;
        public static final int giphy_search_thanks = R.string.giphy_search_thanks;
        public static final int giphy_search_thumbs_down = R.string.giphy_search_thumbs_down;
        public static final int giphy_search_thumbs_up = R.string.giphy_search_thumbs_up;
        public static final int giphy_search_wow = R.string.giphy_search_wow;
        public static final int giphy_search_yes = R.string.giphy_search_yes;
        public static final int invalid_system_message = R.string.invalid_system_message;
        public static final int last_active_hours_ago = R.string.last_active_hours_ago;
        public static final int last_active_minutes_ago = R.string.last_active_minutes_ago;
        public static final int last_active_one_hour_ago = R.string.last_active_one_hour_ago;
        public static final int last_active_yesterday = R.string.last_active_yesterday;
        public static final int message_conversation_title_updated_by_other = R.string.message_conversation_title_updated_by_other;
        public static final int message_conversation_title_updated_by_you = R.string.message_conversation_title_updated_by_you;
        public static final int message_event_cancelled = R.string.message_event_cancelled;
        public static final int message_event_cancelled_by_you = R.string.message_event_cancelled_by_you;
        public static final int message_event_scheduled = R.string.message_event_scheduled;
        public static final int message_event_scheduled_by_you = R.string.message_event_scheduled_by_you;
        public static final int message_event_updated = R.string.message_event_updated;
        public static final int message_event_updated_by_you = R.string.message_event_updated_by_you;
        public static final int message_locus_summary_had_call = R.string.message_locus_summary_had_call;
        public static final int message_locus_summary_had_group_call = R.string.message_locus_summary_had_group_call;
        public static final int message_locus_summary_missed_call = R.string.message_locus_summary_missed_call;
        public static final int message_locus_summary_missed_group_call = R.string.message_locus_summary_missed_group_call;
        public static final int message_locus_summary_no_one_joined_call = R.string.message_locus_summary_no_one_joined_call;
        public static final int message_locus_summary_other_missed_call = R.string.message_locus_summary_other_missed_call;
        public static final int message_locus_summary_unavailable_for_call = R.string.message_locus_summary_unavailable_for_call;
        public static final int message_locus_summary_unavailable_for_group_call = R.string.message_locus_summary_unavailable_for_group_call;
        public static final int message_new_team_room_added_by_other = R.string.message_new_team_room_added_by_other;
        public static final int message_new_team_room_added_by_you = R.string.message_new_team_room_added_by_you;
        public static final int message_participant_added = R.string.message_participant_added;
        public static final int message_participant_added_by_you = R.string.message_participant_added_by_you;
        public static final int message_participant_added_you = R.string.message_participant_added_you;
        public static final int message_participant_joined = R.string.message_participant_joined;
        public static final int message_participant_left = R.string.message_participant_left;
        public static final int message_participant_removed = R.string.message_participant_removed;
        public static final int message_participant_removed_by_you = R.string.message_participant_removed_by_you;
        public static final int message_removed = R.string.message_removed;
        public static final int message_removed_by_someone = R.string.message_removed_by_someone;
        public static final int message_removed_by_you = R.string.message_removed_by_you;
        public static final int message_room_created_by_other = R.string.message_room_created_by_other;
        public static final int message_room_created_by_other_no_title = R.string.message_room_created_by_other_no_title;
        public static final int message_room_created_by_self = R.string.message_room_created_by_self;
        public static final int message_room_created_by_self_no_title = R.string.message_room_created_by_self_no_title;
        public static final int message_you_joined = R.string.message_you_joined;
        public static final int message_you_left = R.string.message_you_left;
        public static final int minutes_sufix = R.string.minutes_sufix;
        public static final int own_message_removed = R.string.own_message_removed;
        public static final int recording_ready = R.string.recording_ready;
        public static final int room_avatar_changed_by_other = R.string.room_avatar_changed_by_other;
        public static final int room_avatar_changed_by_you = R.string.room_avatar_changed_by_you;
        public static final int scf_today = R.string.scf_today;
        public static final int scf_yesterday = R.string.scf_yesterday;
        public static final int search_for_gifs = R.string.search_for_gifs;
        public static final int seconds_sufix = R.string.seconds_sufix;
        public static final int you = R.string.you;
    }

    public static final class StyleResources {
        public static final int Dialog_FullScreen = R.style.Dialog_FullScreen;
    }

    public static final class Styles {
        public static final int[] CircularProgressBar = R.styleable.CircularProgressBar;
        public static final int CircularProgressBar_cpb_background_progressbar_color = R.styleable.CircularProgressBar_cpb_background_progressbar_color;
        public static final int CircularProgressBar_cpb_background_progressbar_width = R.styleable.CircularProgressBar_cpb_background_progressbar_width;
        public static final int CircularProgressBar_cpb_progress = R.styleable.CircularProgressBar_cpb_progress;
        public static final int CircularProgressBar_cpb_progressbar_color = R.styleable.CircularProgressBar_cpb_progressbar_color;
        public static final int CircularProgressBar_cpb_progressbar_width = R.styleable.CircularProgressBar_cpb_progressbar_width;
    }

    public static final class id {
        public static final int action_save_space_title = R.id.action_save_space_title;
        public static final int check = R.id.check;
        public static final int global_controls = R.id.global_controls;
        public static final int global_switch = R.id.global_switch;
        public static final int info_global_notification = R.id.info_global_notification;
        public static final int item_list = R.id.item_list;
        public static final int scfNotificationToolbar = R.id.scfNotificationToolbar;
        public static final int scfNotificationToolbarTitle = R.id.scfNotificationToolbarTitle;
        public static final int spaces = R.id.spaces;
        public static final int update_global_notification = R.id.update_global_notification;
    }

    public static final class layout {
        public static final int checked_item = R.layout.checked_item;
        public static final int scf_notification_fragment = R.layout.scf_notification_fragment;
    }

    public static final class string {
        public static final int notification_all_messages = R.string.notification_all_messages;
        public static final int notification_mentions_only = R.string.notification_mentions_only;
        public static final int notification_off = R.string.notification_off;
    }
}
