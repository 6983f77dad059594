/*
 * Holds a message-waiting push event with the user and four voicemail counts, which parseParams
 * fills from the payload map. Only the new-message count has a getter.
 */
package com.belrito.android.common.push;

import java.util.HashMap;

/**
 * MWI event
 */

public class MwiEvent extends PushEvent {
    private String user;
    private int newVoiceMailCount;
    private int oldVoiceMailCount;
    private int newUrgentVoiceMailCount;
    private int oldUrgentVoiceMailCount;

    public MwiEvent() {
        super(mwiType);
    }

    public int getNewVoiceMailCount() {
        return newVoiceMailCount;
    }

    public void parseParams(HashMap<String, String> params) {
        user = getParam(params, "user", "");
        // Missing or empty counts default to "0" and so parse as zero. A value that is not an
        // integer makes Integer.parseInt throw NumberFormatException.
        newVoiceMailCount = Integer.parseInt(getParam(params, "newVM", "0"));
        oldVoiceMailCount = Integer.parseInt(getParam(params, "oldVM", "0"));
        newUrgentVoiceMailCount = Integer.parseInt(getParam(params, "newUrgentVM", "0"));
        oldUrgentVoiceMailCount = Integer.parseInt(getParam(params, "oldUrgentVM", "0"));
    }
}
