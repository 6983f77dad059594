/*
 * Conference call: a BSVoIPCall that adds participants by URI or by existing calls, and lists
 * them, all natively.
 */
package com.belrito.voipclient;

class BSVoIPConferenceCall extends BSVoIPCall implements IVoIPConferenceCall
{
	public BSVoIPConferenceCall(int id)
	{
		super(id);
	}

	@Override
	public native boolean addParticipantToConferenceWithUris(IUri[] participantUris);

	@Override
	public native boolean addParticipantToConferenceWithCalls(IVoIPCall[] childCallIDs);

	@Override
	public native IUri[] getConferenceParticipants();
}
