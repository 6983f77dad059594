/*
 * Holds a text value and a tz value, each set through its own setter.
 */
package com.belrito.android.umslibrary.request;

public class LocationTextRequest {
	
	private String text;
	
	private String tz;

	public void setText(final String text) {
		this.text = text;		
	}

	public void setTimeZone(final String tz) {
		this.tz = tz;
	}
}
