/*
 * Adds the same three fields as ShowPresenceRequestV3 to ShowPresenceRequest, plus a nested
 * AlertMeFirst object.
 */
package com.belrito.android.umslibrary.request;

public class ShowPresenceRequestV4 extends ShowPresenceRequest {

	private String expirationDate;
	
	private Boolean ringsplash;
	
	private String xfernumber;
	
	private AlertMeFirst alertMeFirst;

	public String getExpirationDate() {
		return expirationDate;
	}

	public void setExpirationDate(final String expirationDate) {
		this.expirationDate = expirationDate;
	}

	/**
	 * Unboxes the Boolean field, so calling it before setRingsplash, or after setting null, throws
	 * NullPointerException.
	 */
	public boolean isRingsplash() {
		return ringsplash;
	}

	public void setRingsplash(final Boolean ringsplash) {
		this.ringsplash = ringsplash;
	}

	public String getXfernumber() {
		return xfernumber;
	}

	public void setXfernumber(final String xfernumber) {
		this.xfernumber = xfernumber;
	}

	public AlertMeFirst getAlertMeFirst() {
		return alertMeFirst;
	}

	public void setAlertMeFirst(final AlertMeFirst alertMeFirst) {
		this.alertMeFirst = alertMeFirst;
	}
}
