/*
 * Holds a ring splash notification's caller details, set once in the constructor and read through
 * one getter per field; no setter exists.
 */
package com.belrito.voipclient;

/** The info about the splash call. */
public class RingSplashInfo {

	private String m_user;
	private boolean m_privacy;
	private String m_from;
	private String m_passertedIdentity;
	private IUri m_callingNumber;

	/**
	 * The paid argument is stored as the asserted identity returned by getPAssertedIdentity.
	 */
	public RingSplashInfo(String user, boolean privacy, String from, String paid, IUri callingNumber) {
		m_user = user;
		m_privacy = privacy;
		m_from = from;
		m_passertedIdentity = paid;
		m_callingNumber = callingNumber;
	}

	public String getUser() {
		return m_user;
	}

	public boolean getPrivacy() {
		return m_privacy;
	}

	public String getFrom() {
		return m_from;
	}

	public String getPAssertedIdentity() {
		return m_passertedIdentity;
	}

	public IUri getCallingNumber() {
		return m_callingNumber;
	}
}
