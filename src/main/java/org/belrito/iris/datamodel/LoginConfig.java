/*
 * Gson-mapped login payload holding the server address, user id, XSP and hub login tokens, and a
 * nested Branding object.
 */
package org.belrito.iris.datamodel;

import com.google.gson.annotations.SerializedName;

public class LoginConfig {

    @SerializedName("xsp")
    private String xsp;

    /**
     * The Java name differs from the JSON key, which is "id"; match on the key when producing or
     * parsing this JSON.
     */
    @SerializedName("id")
    private String userId;

    @SerializedName("xspLoginToken")
    private String xspLoginToken;

    @SerializedName("hubLoginToken")
    private String hubLoginToken;

    @SerializedName("branding")
    private Branding branding;

    public void setXsp(String xsp) {
        this.xsp = xsp;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setXspLoginToken(String xspLoginToken) {
        this.xspLoginToken = xspLoginToken;
    }

    public void setHubLoginToken(String hubLoginToken) {
        this.hubLoginToken = hubLoginToken;
    }

    public void setBranding(Branding branding) {
        this.branding = branding;
    }

}
