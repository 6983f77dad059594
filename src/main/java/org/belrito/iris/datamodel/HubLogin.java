/*
 * Gson-mapped holder that carries a single hub login token under the "hubLoginToken" key.
 */
package org.belrito.iris.datamodel;

import com.google.gson.annotations.SerializedName;

public class HubLogin {

    @SerializedName("hubLoginToken")
    private String hubLoginToken;

    public void setHubLoginToken(String hubLoginToken) {
        this.hubLoginToken = hubLoginToken;
    }
}
