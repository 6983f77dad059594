package com.belrito.voipclient;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.internal.DoNotInstrument;

/** Stands for the native side of a conference call of the SIP engine: its participants, kept in memory. */
@DoNotInstrument
@Implements(BSVoIPConferenceCall.class)
public class ShadowBSVoIPConferenceCall extends ShadowBSVoIPCall {
    final List<IUri> participants = new ArrayList<>();

    @Implementation
    protected boolean addParticipantToConferenceWithUris(IUri[] participantUris) {
        for (IUri uri : participantUris) added(uri);
        return true;
    }

    @Implementation
    protected boolean addParticipantToConferenceWithCalls(IVoIPCall[] childCalls) {
        for (IVoIPCall c : childCalls) added(c.callUri());
        return true;
    }

    private void added(IUri uri) {
        participants.add(uri);
        owner.delegate.onConferenceCallParticipantHasBeenAdded((IVoIPConferenceCall) call, uri);
    }

    @Implementation protected IUri[] getConferenceParticipants() { return participants.toArray(new IUri[0]); }
}
