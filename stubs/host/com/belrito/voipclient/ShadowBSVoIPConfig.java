package com.belrito.voipclient;

import com.belrito.xsicore.XsiSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.internal.DoNotInstrument;

/** Stands for the native configuration parser of the SIP engine: keeps the strings it is given. */
@DoNotInstrument
@Implements(BSVoIPConfig.class)
public class ShadowBSVoIPConfig {
    private String xml, userAgent, linePort;

    @Implementation
    protected boolean initWithConfigData(String xml, String deviceUserAgent, String deviceLinePort, XsiSettings xsiSettings, String other) {
        this.xml = xml;
        this.userAgent = deviceUserAgent;
        this.linePort = deviceLinePort;
        return true;
    }

    @Implementation protected String getRawXml() { return xml; }
    @Implementation protected String getUserAgent() { return userAgent; }
    @Implementation protected String getDeviceLinePort() { return linePort; }
}
