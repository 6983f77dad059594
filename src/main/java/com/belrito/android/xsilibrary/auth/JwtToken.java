package com.belrito.android.xsilibrary.auth;

import android.text.TextUtils;
import android.util.Base64;

import com.belrito.android.log.Logger2;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

/**
 * A JSON Web Token as the XSI LoginToken service gives it; its expiry is the payload's "exp" (seconds).
 */
public class JwtToken
{
    private static final String TAG = "JwtToken";

    private final String token;
    private long expiry;

    public JwtToken(String token)
    {
        this.token = token;
        if (!TextUtils.isEmpty(token))
        {
            String[] parts = token.split("\\.");
            if (parts.length > 1)
            {
                try
                {
                    String payload = new String(Base64.decode(parts[1], Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING), StandardCharsets.UTF_8);
                    expiry = new JSONObject(payload).optLong("exp", 0L);
                }
                catch (Exception e)
                {
                    Logger2.logException(TAG, "Unreadable token", e);
                }
            }
        }
    }

    public String getToken()
    {
        return token;
    }

    /** @return the expiry time in seconds since the epoch (the token's "exp"), 0 when unknown. */
    public long getExpiry()
    {
        return expiry;
    }

    public boolean isValid()
    {
        return expiry * 1000L > System.currentTimeMillis();
    }
}
