/*
 * Holds four message counts passed to a message waiting indication handler.
 */
package com.belrito.voipclient;

/** Message waiting messages info. */
public class MWIMessagesInfo {

	public int oldUrgentMessages;
	public int newUrgentMessages;
	public int oldMessages;
	public int newMessages;

	/**
	 * Arguments come new before old, unlike the field order above.
	 */
	MWIMessagesInfo(int newMessages, int oldMessages, int newUrgentMessages, int oldUrgentMessages) {
		this.newMessages = newMessages;
		this.oldMessages = oldMessages;
		this.newUrgentMessages = newUrgentMessages;
		this.oldUrgentMessages = oldUrgentMessages;
	}
}
