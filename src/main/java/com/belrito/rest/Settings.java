/*
 * Holds the options for a REST Manager, exposed through getters and setters. The constructor sets
 * these defaults: discovery by name, SSL off, request timeout 30000, SSL errors not ignored,
 * IPv6-only off, response type chosen by content type, basic authentication and no connection
 * reuse. Setters store values without checks, so ints outside the listed constants are kept as
 * given.
 */
package com.belrito.rest;

public class Settings {
    
	/**
	 * Strings have no default and stay null until set.
	 */
	private String m_domain;
	private String m_services;
	/**
	 * Its values are the RESOLVE_ constants below, 0 to 2.
	 */
	private int m_serviceDiscoveryType;

	private boolean m_sslEnabled;
	/**
	 * Stored independently of m_sslEnabled; nothing here ties the two together.
	 */
	private String m_sslVerificationName;

	private String m_userName;
	private String m_password;
	private String m_userAgent;

	private int m_requestTimeout;
	private boolean m_ignoreSslErrors;
    private boolean m_ipv6Only;

	/**
	 * Its values are the RESPONSE_TYPE_ constants below, 0 to 4.
	 */
	private int m_responseType;
	/**
	 * Its values are the AUTHENTICATION_ constants below, 0 to 3.
	 */
	private int m_authentication;
    private boolean m_reuseConnection;

	public String getDomain() {
		return m_domain;
	}

	public String getServices() {
		return m_services;
	}

	public int getServiceDiscoveryType() {
		return m_serviceDiscoveryType;
	}

	public boolean getSslEnabled() {
		return m_sslEnabled;
	}

	public String getSslVerificationName() {
		return m_sslVerificationName;
	}

	public String getUserName() {
		return m_userName;
	}

	public String getPassword() {
		return m_password;
	}

	public String getUserAgent() {
		return m_userAgent;
	}

	public int getRequestTimeout() {
		return m_requestTimeout;
	}

	public boolean getIgnoreSslErrors() {
		return m_ignoreSslErrors;
	}

    public boolean getIPv6Only() {
        return m_ipv6Only;
    }

	public int getResponseType() {
		return m_responseType;
	}

	public int getAuthentication() {
		return m_authentication;
	}

    public boolean getReuseConnection() {
        return m_reuseConnection;
    }

	public void setDomain(String m_domain) {
		this.m_domain = m_domain;
	}

	public void setServices(String m_services) {
		this.m_services = m_services;
	}

	public void setServiceDiscoveryType(int m_serviceDiscoveryType) {
		this.m_serviceDiscoveryType = m_serviceDiscoveryType;
	}

	public void setSslEnabled(boolean m_sslEnabled) {
		this.m_sslEnabled = m_sslEnabled;
	}

	public void setSslVerificationName(String m_sslVerificationName) {
		this.m_sslVerificationName = m_sslVerificationName;
	}

	public void setUserName(String m_userName) {
		this.m_userName = m_userName;
	}

	public void setPassword(String m_password) {
		this.m_password = m_password;
	}

	public void setUserAgent(String m_userAgent) {
		this.m_userAgent = m_userAgent;
	}

	public void setRequestTimeout(int m_requestTimeout) {
		this.m_requestTimeout = m_requestTimeout;
	}

	public void setIgnoreSslErrors(boolean m_ignoreSslErrors) {
		this.m_ignoreSslErrors = m_ignoreSslErrors;
	}

	public void setResponseType(int m_responseType) {
		this.m_responseType = m_responseType;
	}

	public void setAuthentication(int m_authentication) {
		this.m_authentication = m_authentication;
	}
    
    public void setReuseConnection(boolean m_reuseConnection) {
        this.m_reuseConnection = m_reuseConnection;
    }
    
    public Settings () {
        m_serviceDiscoveryType = RESOLVE_BY_NAME;
        m_sslEnabled = false;
        m_requestTimeout = 30000;
        m_ignoreSslErrors = false;
        m_ipv6Only = false;
        m_responseType = RESPONSE_TYPE_BY_CONTENT_TYPE;
        m_authentication = AUTHENTICATION_BASIC;
        m_reuseConnection = false;
    }

	/**
	 * The enumerated service discovery types.
	 */
	public static final int RESOLVE_BY_NAME = 0;
	public static final int RESOLVE_BY_SRV = 1;
	public static final int RESOLVE_BY_NAPTR = 2;

	public static final int RESPONSE_TYPE_BY_CONTENT_TYPE = 0;
	public static final int RESPONSE_TYPE_XML = 1;
	public static final int RESPONSE_TYPE_JSON = 2;
	public static final int RESPONSE_TYPE_STRING = 3;
	public static final int RESPONSE_TYPE_RAW_DATA = 4;

	public static final int AUTHENTICATION_BASIC = 0;
	public static final int AUTHENTICATION_DIGEST = 1;
    public static final int AUTHENTICATION_TOKEN = 2;
    public static final int AUTHENTICATION_DEVICE_TOKEN = 3;

}
