/*
 * Plain mutable holder of string settings. SparkClientImpl passes the whole object to its native
 * init call.
 */
package com.cisco.uc.impl;

public class SparkClientContext {
	public String clientId;
	public String clientSecret;
	public String appVersion;
	public String dbPath;
	public String ciUrl;
	public String wdmUrl;
	public String userAgent;
	public String productName;
	public String appType;
	public String platformInfo;
	public String wdmDeviceType;
	public String osVersion;
	public String osLang;
}
