package com.belrito.android.umslibrary.response;

import java.util.List;

import com.belrito.android.umslibrary.model.MUCParticipant;

public class MUCParticipantList extends UMSResponse {

    private List<MUCParticipant> participants;

    public List<MUCParticipant> getParticipants() {
        return participants;
    }
}
