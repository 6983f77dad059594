/*
 * Pairs a udid with a vcard string; both start null and are set independently through setters.
 */
package com.belrito.android.umslibrary.request;

public class SetVCardRequest {

	private String udid;
	
	private String vcard;

	public String getUdid() {
		return udid;
	}

	public void setUdid(final String udid) {
		this.udid = udid;
	}

	public String getVcard() {
		return vcard;
	}

	public void setVcard(final String vcard) {
		this.vcard = vcard;
	}
}
