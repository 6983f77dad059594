/*
 * Holds plain settings for a Call911 instance, set through setters and read back through matching
 * getters; no value is checked or converted on the way.
 */
package com.belrito.call911;

public class Call911Configuration {

    /**
     * Strings start as null and stay null unless their setter is called.
     */
    private String m_sessionRequestURL;
    private String m_userAgent;
    private String m_username;
    private String m_password;
    /**
     * Defaults to 0, and any int, including a negative one, is stored as given, since neither a
     * constructor nor the setter limits it.
     */
    private int    m_expirationTimeout;
    /**
     * Defaults to false until setIgnoreSslErrors(true) is called.
     */
    private boolean m_ignoreSslErrors;

    public String getSessionRequestURL() {
        return m_sessionRequestURL;
    }

    public String getUserAgent() {
        return m_userAgent;
    }

    public String getUsername() {
        return m_username;
    }

    public String getPassword() {
        return m_password;
    }

    public int getExpirationTimeout() {
        return m_expirationTimeout;
    }

    public boolean getIgnoreSslErrors() {
        return m_ignoreSslErrors;
    }

    public void setSessionRequestURL(String sessionRequestURL) {
        m_sessionRequestURL = sessionRequestURL;
    }

    public void setUsername(String username) {
        m_username = username;
    }

    public void setPassword(String password) {
        m_password = password;
    }

    public void setUserAgent(String userAgent) {
        m_userAgent = userAgent;
    }

    public void setIgnoreSslErrors(boolean ignoreSslErrors) {
        m_ignoreSslErrors = ignoreSslErrors;
    }

    public void setExpirationTimeout(int expirationTimeout) {
        m_expirationTimeout = expirationTimeout;
    }
}
