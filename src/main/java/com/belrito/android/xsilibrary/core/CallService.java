package com.belrito.android.xsilibrary.core;

/**
 * A service with its feature access code (XSI /user/{id}/profile/FAC).
 */
public class CallService
{
    private final String name;
    private final String dialNumber;

    public CallService(String name, String dialNumber)
    {
        this.name = name;
        this.dialNumber = dialNumber;
    }

    public String getName()
    {
        return name;
    }

    public String getDialNumber()
    {
        return dialNumber;
    }
}
