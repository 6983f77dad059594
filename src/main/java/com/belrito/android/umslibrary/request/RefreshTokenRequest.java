/*
 * Wraps a single refresh token, set once in the constructor and sent under JSON key
 * ucaas_refresh_token.
 */
package com.belrito.android.umslibrary.request;

import com.google.gson.annotations.SerializedName;

public class RefreshTokenRequest
{
    @SerializedName("ucaas_refresh_token")
    private String ucaasRefreshToken;

    public RefreshTokenRequest(final String ucaasRefreshToken)
    {
        this.ucaasRefreshToken = ucaasRefreshToken;
    }
}
