/*
 * Guest-creation fields; confId goes out under JSON key conf_id, and with Gson's default naming
 * the others use their own field names.
 */
package com.belrito.android.umslibrary.request;

import com.google.gson.annotations.SerializedName;

public class CreateGuestRequest {

	@SerializedName("conf_id")
	private String confId;
	
	private String participantId;
	
	private String firstname;
	
	private String lastname;
}
