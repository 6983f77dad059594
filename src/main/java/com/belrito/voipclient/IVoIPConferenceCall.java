package com.belrito.voipclient;

/** A conference call that is run by {@link IVoIPClient}. */
public interface IVoIPConferenceCall extends IVoIPCall {

	/** Gets the conference participant(s). */
	IUri[] getConferenceParticipants();

	/**
	 * Adds the participants of the listToAdd to the conference.
	 *
	 * @param listToAdd
	 *            The list of calls to add to the conference.
	 */
	boolean addParticipantToConferenceWithCalls(IVoIPCall[] listToAdd);

	/**
	 * Adds the participants of the listToAdd to the conference.
	 *
	 * @param listToAdd
	 *            The list of uris to add to the conference.
	 */
	boolean addParticipantToConferenceWithUris(IUri[] listToAdd);
}
