/*
 * Gson-mapped session response with a hub login token and a maxAge that stays -1 when the JSON
 * omits it.
 */
package org.belrito.iris.datamodel;

import com.google.gson.annotations.SerializedName;

public class SessionToken {
	@SerializedName("maxAge")
    private long maxAge = -1;
	
	@SerializedName("hubLoginToken")
	private String hubLoginToken;
	
	public String getHubLoginToken() {
		return hubLoginToken;
	}
	
	public long getMaxAge() {
		return maxAge;
	}
	
}
