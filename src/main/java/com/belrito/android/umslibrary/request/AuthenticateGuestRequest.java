/*
 * Plain holder for a guest id and a conference id, declared private with no accessors or
 * constructor.
 */
package com.belrito.android.umslibrary.request;

public class AuthenticateGuestRequest {

	private String guestid;
	
	private String conferenceid;
}
