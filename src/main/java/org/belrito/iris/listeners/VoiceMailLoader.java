/*
 * Callback asked to change the play state of the given voicemail call log.
 */
package org.belrito.iris.listeners;

import com.belrito.android.xsilibrary.core.CallLog;

public interface VoiceMailLoader {

    void onChangeVoiceMailPlayState(CallLog voiceMail);
}
