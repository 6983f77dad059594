/*
 * Builds Intents aimed at the activity class given at construction, each tagged with one of the
 * action strings. Some also carry the call id under EXTRA_CALL_ID, so the activity can tell which
 * call and which event it is handling. The send methods start the activity right away through the
 * stored Context. The create methods return the Intent for the caller to deliver. All Intents come
 * from IntentUtils.createIntent.
 */
package com.belrito.android.common.calls;

import android.content.Context;
import android.content.Intent;

import com.belrito.android.util.IntentUtils;

public class CallIntentHelper {
    /**
     * Plain action strings that the receiving activity must compare against to decide what to do.
     */
    public static final String ACTION_VOICE_CALL                  = "action_voice_call";
    public static final String ACTION_VOICE_CALL_SELECTED         = "action_voice_call_selected";
    public static final String ACTION_VOICE_CALL_UPDATE           = "action_voice_call_update";
    public static final String ACTION_XSI_CALL                    = "action_xsi_call";
    public static final String ACTION_ACCEPT_AUDIO_CALL           = "action_accept_audio_call";
    public static final String ACTION_ACCEPT_VIDEO_CALL           = "action_accept_video_call";

    public static final String EXTRA_CALL_ID                      = "EXTRA_CALL_ID";
    public static final int    NO_CURRENT_CALL_ID                 = -1;

    private Context            context;
    private Class<?>           activity;

    public CallIntentHelper(Context context, Class<?> activity) {
        this.context = context;
        this.activity = activity;
    }

    public void sendCallIntent(int callId) {
        Intent intent = createVoipCallIntent(callId);
        context.startActivity(intent);
    }

    public void sendUpdateCallIntent(int callId) {
        Intent intent = createVoipCallUpdateIntent(callId);
        context.startActivity(intent);
    }

    /**
     * The id is added here because the private builder takes none.
     */
    public void sendCallSelectedIntent(int callId) {
        Intent intent = createVoipCallSelectedIntent();
        intent.putExtra(EXTRA_CALL_ID, callId);
        context.startActivity(intent);
    }

    public void sendXsiCallIntent() {
        context.startActivity(createXsiCallIntent());
    }

    public Intent createVoipCallIntent(int callId) {
        Intent intent = IntentUtils.createIntent(context, activity);
        intent.setAction(ACTION_VOICE_CALL);
        intent.putExtra(EXTRA_CALL_ID, callId);
        return intent;
    }

    /**
     * The accept intents carry no call id, so the receiving activity must work out which call to
     * answer on its own.
     */
    public Intent createAcceptAudioCallIntent() {
        Intent intent = IntentUtils.createIntent(context, activity);
        intent.setAction(ACTION_ACCEPT_AUDIO_CALL);
        return intent;
    }

    public Intent createAcceptVideoCallIntent() {
        Intent intent = IntentUtils.createIntent(context, activity);
        intent.setAction(ACTION_ACCEPT_VIDEO_CALL);
        return intent;
    }

    public Intent createXsiCallIntent() {
        Intent intent = IntentUtils.createIntent(context, activity);
        intent.setAction(ACTION_XSI_CALL);
        return intent;
    }

    private Intent createVoipCallSelectedIntent() {
        Intent intent = IntentUtils.createIntent(context, activity);
        intent.setAction(ACTION_VOICE_CALL_SELECTED);
        return intent;
    }

    public Intent createVoipCallUpdateIntent(int callId) {
        Intent intent = IntentUtils.createIntent(context, activity);
        intent.setAction(ACTION_VOICE_CALL_UPDATE);
        intent.putExtra(EXTRA_CALL_ID, callId);
        return intent;
    }

}
