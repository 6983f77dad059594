package com.belrito.android.common.calls.xsi;

import com.belrito.android.common.calls.controller.CallController;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.belrito.app.res.AppResources;

/**
 * XSI Conference data.
 *
 */
public class XsiConference extends XsiCall {

    /**
     * Every conference gets this fixed id, so any two conferences compare equal.
     */
    public static final String ID_CONFERENCE = "XSI_CONFERENCE";

    /** Participants of the conference */
    private CopyOnWriteArrayList<XsiCall> participants = new CopyOnWriteArrayList<XsiCall>();

    public XsiConference() {
        super(ID_CONFERENCE);
    }

    /**
     * @return true if this call is conference; false otherwise
     */
    @Override
    public boolean isConference() {
        return true;
    }

    /**
     * Add participant into this conference call.
     *
     * @param participant
     *            - participant to be added
     */
    public void addParticipant(XsiCall participant) {
        // Duplicates are not checked, so adding the same call twice lists it twice.
        participants.add(participant);
    }

    /**
     * Update the specified call among the participants of this conference.
     *
     * @param participant
     *            - participant to be updated
     */
    public void updateParticipant(XsiCall participant) {
        // remove matches by callId and drops only the first match. Re-adding puts the new instance
        // in its place at the end of the list.
        participants.remove(participant);
        participants.add(participant);
    }

    /**
     * Remove the specified call from the list of participants.
     *
     * @param participant
     *            - participant to be removed
     */
    public void removeParticipant(XsiCall participant) {
        participants.remove(participant);
    }

    /**
     * @return list of call participants
     */
    public List<XsiCall> getParticipants() {
        // Returns the live list. Its iterators work on a snapshot, so iterating while participants
        // change does not throw.
        return participants;
    }

    /**
     * @return display name of this call
     */
    @Override
    public String getDisplayName() {

        // Participant names joined with ", ". Example: "100" and "200" give "100, 200"; no
        // participants give "".
        StringBuilder builder = new StringBuilder();
        boolean first = true;

        for (XsiCall participant : participants) {

            if (first) {
                first = false;
            } else {
                builder.append(", "); //$NON-NLS-1$
            }

            builder.append(participant.getDisplayName());
        }

        return builder.toString();
    }

    /**
     * @return number of this call
     */
    @Override
    public String getDisplayNumber() {
        return CallController.getInstance().getContext().getString(AppResources.ResourceStrings.conference);
    }

    /**
     * Check whether the given participant is part of this conference
     *
     * @param participant
     *            - call to be checked
     * @return true if the given call is a part of the conference; false
     *         otherwise
     */
    public boolean hasParticipant(XsiCall participant) {
        return participants.contains(participant);
    }

    /**
     * @return true if this call supports control events; false otherwise
     */
    @Override
    public boolean hasCallControl() {
        // Only the first participant's flag counts; an empty list gives false.
        return !participants.isEmpty() && participants.get(0) != null && participants.get(0).hasCallControl();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(Object obj) {

        // A plain XsiCall never equals a conference, even with the same id.
        if (!(obj instanceof XsiConference)) {
            return false;
        }

        return super.equals(obj);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        return super.hashCode();
    }
}
