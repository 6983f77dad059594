package com.belrito.android.xsilibrary.core;

/**
 * The settings of a forwarding service (Remote Office, Call Forwarding Always/Busy/No Answer/Not Reachable,
 * Do Not Disturb, ...): whether it is active, the number it forwards to, ring splash and number of rings.
 */
public class RemoteOfficeData
{
    private final boolean enabled;
    private final String number;
    private final boolean ringSplash;
    private final int rings;

    public RemoteOfficeData(boolean enabled, String number, boolean ringSplash, int rings)
    {
        this.enabled = enabled;
        this.number = number;
        this.ringSplash = ringSplash;
        this.rings = rings;
    }

    public boolean isEnabled() { return enabled; }
    public String getNumber() { return number; }
    public boolean isRingSplash() { return ringSplash; }
    public int getRings() { return rings; }
}
