package com.belrito.android.xsilibrary.model;

import java.io.Serializable;

/**
 * An SSO identity provider the XSI server offers: its name and its sign-in page.
 */
public class ServerEndpoint implements Serializable
{
    private final String name;
    private final String url;

    public ServerEndpoint(String name, String url)
    {
        this.name = name;
        this.url = url;
    }

    public String getName()
    {
        return name;
    }

    public String getUrl()
    {
        return url;
    }
}
