/*
 * Read-only string view of an address, covering its display text, full form and parts.
 */
package com.belrito.voipclient;

public interface IUri
{
	String getDisplayName();
	String getUriString();
	String getUserName();
	String getDomain();
	String getPassword();
	String getPhoneNumber();
	String getPrefix();
}
