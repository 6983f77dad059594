/*
 * Declares the callbacks fired when a chat participant changes for a message id and when a
 * nickname changes in a room.
 */
package org.belrito.iris.callback2;

import com.belrito.android.umslibrary.model.MUCParticipant;

public interface ParticipantCallback {
    void onParticipantChanged(String msgId, MUCParticipant participant);

    void onNicknameChanged(String muc, String nickname);
}
