/*
 * Request body carrying spCode under JSON key spcode, plus bwuserid and bwauthtoken, which are
 * filled only through setters after construction.
 */
package com.belrito.android.umslibrary.request;

import com.google.gson.annotations.SerializedName;

public class AuthenticateSubscriberRequest {

	@SerializedName("spcode")
	private String spCode;

	private String bwuserid;
	
	private String bwauthtoken;
	
	/**
	 * Leaves spCode null; the other constructor is the only way to set it.
	 */
	public AuthenticateSubscriberRequest() {
		
	}
	
	public AuthenticateSubscriberRequest(String spCode) {
		this.spCode = spCode;
	}

	public void setBwuserid(String bwuserid) {
		this.bwuserid = bwuserid;
	}

	public void setBwauthtoken(String bwauthtoken) {
		this.bwauthtoken = bwauthtoken;
	}
}
