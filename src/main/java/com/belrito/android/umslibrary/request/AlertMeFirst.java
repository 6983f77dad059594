/*
 * Gson-mapped flag and ring count for an alert setting, used as a nested object by
 * ShowPresenceRequestV4; the JSON keys match the field names isActive and numberOfRings.
 */
package com.belrito.android.umslibrary.request;

import com.google.gson.annotations.SerializedName;

public class AlertMeFirst {

	@SerializedName("isActive")
	private boolean isActive;
	
	@SerializedName("numberOfRings")
	private int numberOfRings;

	public boolean isActive() {
		return isActive;
	}

	public void setActive(boolean active) {
		isActive = active;
	}

	public int getNumberOfRings() {
		return numberOfRings;
	}

	public void setNumberOfRings(int numberOfRings) {
		this.numberOfRings = numberOfRings;
	}
}
