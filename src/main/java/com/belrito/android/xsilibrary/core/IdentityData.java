package com.belrito.android.xsilibrary.core;

/**
 * A BroadWorks Mobility mobile identity: its number, its XSI resource and whether it alerts.
 */
public class IdentityData
{
    private final String phoneNumber;
    private final String url;
    private final boolean enabled;
    private boolean useMobilityCallingLineId;

    public IdentityData(String phoneNumber, String url, boolean enabled)
    {
        this.phoneNumber = phoneNumber;
        this.url = url;
        this.enabled = enabled;
    }

    public String getPhoneNumber()
    {
        return phoneNumber;
    }

    public String getUrl()
    {
        return url;
    }

    public boolean isEnabled()
    {
        return enabled;
    }

    public void setUseMobilityCallingLineId(boolean useMobilityCallingLineId)
    {
        this.useMobilityCallingLineId = useMobilityCallingLineId;
    }
}
