/*
 * Holds contact card data keyed by a contact id, with SIP, conference, avatar, chat, meeting link
 * and timestamp values kept as plain fields. Equality depends only on contactId, and the class is
 * Serializable, so instances can be written with Java serialization.
 */
package com.belrito.android.umslibrary.model;

import java.io.Serializable;

public class VCardBean implements Serializable {
	public static final String	WEBEX_ROOM	= "webex";
	public static final String	UCONE_ROOM	= "ucone";
	private String				sipURI;
	private String				confCall;
	private String				avatar;
	private String				mimeType;
	private String				chat;
	/**
	 * ts and status are boxed Long values, so their getters return null until they are set.
	 */
	private Long				ts;
	private String				contactId;
	private Long				status;
	private String				prodId;
	private String				jid;
	private String				vcard;
	private String				platformSelection;
	private String				webexMeetingsUrl;
	private String				webexMeetingsSipUrl;

	/**
	 * @return the status
	 */
	public Long getStatus() {
		return status;
	}

	/**
	 * @param status
	 *            the status to set
	 */
	public void setStatus(Long status) {
		this.status = status;
	}

	public VCardBean() {
	}

	/**
	 * Two cards are equal when their contact ids match. A null argument, an argument that is not a
	 * VCardBean, or an argument whose contactId is null throws inside the try and yields false, so
	 * two cards whose ids are both null are unequal.
	 */
	@Override
	public boolean equals(Object o) {
		boolean result = false;
		try {
			String formattedPassedNumber = ((VCardBean) o).getContactId();
			result = formattedPassedNumber.equals(contactId);
		} catch (Exception e) {
		}
		return result;

	}

	/**
	 * Sets only the contact id, which is all that equals compares.
	 */
	public VCardBean(String contactId) {

		this.contactId = contactId;

	}

	/**
	 * Sets every field except status, prodId, jid and vcard, which stay null until their setters
	 * run.
	 */
	public VCardBean(String sipURI, String confCall, String avatar, String mimeType, String chat, Long ts, String contactId,
			String platformSelection, String webexMeetingsUrl, String webexMeetingsSipUrl) {
		this.sipURI = sipURI;
		this.confCall = confCall;
		this.avatar = avatar;
		this.mimeType = mimeType;
		this.chat = chat;
		this.ts = ts;
		this.contactId = contactId;
		this.platformSelection = platformSelection;
		this.webexMeetingsUrl = webexMeetingsUrl;
		this.webexMeetingsSipUrl = webexMeetingsSipUrl;
	}

	public String getSipURI() {
		return sipURI;
	}

	public void setSipURI(String sipURI) {
		this.sipURI = sipURI;
	}

	public String getConfCall() {
		return confCall;
	}

	public void setConfCall(String confCall) {
		this.confCall = confCall;
	}

	public String getAvatar() {
		return avatar;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	public String getMimeType() {
		return mimeType;
	}

	public void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}

	public String getChat() {
		return chat;
	}

	public void setChat(String chat) {
		this.chat = chat;
	}

	public Long getTs() {
		return ts;
	}

	public void setTs(Long ts) {
		this.ts = ts;
	}

	public String getContactId() {
		return contactId;
	}

	/**
	 * Changing the contact id changes which cards this one equals.
	 */
	public void setContactId(String contactId) {
		this.contactId = contactId;
	}

	public String getProdId() {
		return prodId;
	}

	public void setProdId(String prodId) {
		this.prodId = prodId;
	}

	public String getJid() {
		return jid;
	}

	public void setJid(String jid) {
		this.jid = jid;
	}

	public String getVcard() {
		return vcard;
	}

	public void setVcard(String vcard) {
		this.vcard = vcard;
	}

	public String getPlatformSelection() {
		return platformSelection;
	}

	public void setPlatformSelection(String value) {
		this.platformSelection = value;
	}

	public void setWebexMeetingsUrl(String value) {
		this.webexMeetingsUrl = value;
	}

	public String getWebexMeetingsUrl() {
		return this.webexMeetingsUrl;
	}

	public void setWebexMeetingsSipUrl(String value) {
		this.webexMeetingsSipUrl = value;
	}

	public String getWebexMeetingsSipUrl() {
		return this.webexMeetingsSipUrl;
	}
}
