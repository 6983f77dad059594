package com.belrito.voipclient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.internal.DoNotInstrument;

/** Stands for the SIP engine's native URI parser: reads {@code "Name" <sip:user:password@domain>}, sip:, tel: or a bare number. */
@DoNotInstrument
@Implements(URI.class)
public class ShadowURI {
    private String uri, displayName, userName, password, domain;

    @Implementation
    protected void nativeInit(String uriString) {
        uri = uriString == null ? "" : uriString.trim();
        String s = uri;
        int lt = s.indexOf('<');
        if (lt >= 0) {
            displayName = s.substring(0, lt).trim().replace("\"", "");
            s = s.substring(lt + 1, s.indexOf('>') > lt ? s.indexOf('>') : s.length());
        }
        s = s.replaceFirst("^(sips?|tel):", "");
        int at = s.indexOf('@');
        userName = at >= 0 ? s.substring(0, at) : s;
        domain = at >= 0 ? s.substring(at + 1).replaceFirst(";.*", "") : null;
        int colon = userName.indexOf(':');
        if (colon >= 0) {
            password = userName.substring(colon + 1);
            userName = userName.substring(0, colon);
        }
    }

    @Implementation protected String getUriString() { return uri; }
    @Implementation protected String getUserName() { return userName; }
    @Implementation protected String getPhoneNumber() { return userName.matches("\\+?[0-9*#]+") ? userName : null; }
    @Implementation protected String getDisplayName() { return displayName; }
    @Implementation protected String getDomain() { return domain; }
    @Implementation protected String getPassword() { return password; }
    @Implementation protected String getPrefix() { return null; }
}
