package org.belrito.calls.resources;

import com.voicemanagercloud.app.android.R;

/**
 * The app's resource ids under the names this part of the code uses: each member is the R value of the same
 * type and name.
 */
public final class CallResources {

    public static final class ResourceStrings {
        public static final int accept = R.string.accept;
        public static final int accessibility_showcallcontrol = R.string.accessibility_showcallcontrol;
        public static final int call_calling = R.string.call_calling;
        public static final int decline = R.string.decline;
        public static final int incoming_call = R.string.incoming_call;
        public static final int missed_calls = R.string.missed_calls;
        public static final int missed_calls_count = R.string.missed_calls_count;
        public static final int missed_calls_from = R.string.missed_calls_from;
        public static final int new_voicemail = R.string.new_voicemail;
        public static final int notify_new_voicemail_count = R.string.notify_new_voicemail_count;
        public static final int notify_new_voicemail_counts = R.string.notify_new_voicemail_counts;
        public static final int ongoing_call = R.string.ongoing_call;
        public static final int ring_splash_notification_content = R.string.ring_splash_notification_content;
        public static final int ring_splash_notification_title = R.string.ring_splash_notification_title;
        public static final int text_call = R.string.text_call;
    }

    public static final class drawable {
        public static final int button_incomingcall_decline = R.drawable.button_incomingcall_decline;
        public static final int button_incomingcall_voice = R.drawable.button_incomingcall_voice;
        public static final int ic_stat_voicemail = R.drawable.ic_stat_voicemail;
        public static final int status_icon = R.drawable.status_icon;
    }

    public static final class raw {
        public static final int message = R.raw.message;
    }
}
