/*
 * Copies city, country, region and time zone out of a PresenceBean.Location2 into final fields at
 * construction; a null location throws NullPointerException.
 */
package com.belrito.android.umslibrary.request;

import com.belrito.android.umslibrary.model.PresenceBean;

public class LocationRequest {

    private final String reg;
    private final String cnty;
    private final String lclt;
    private final String tz;

    public LocationRequest(final PresenceBean.Location2 location) {
        lclt = location.getCity();
        cnty = location.getCountry();
        reg = location.getRegion();
        tz = location.getTimeZone();
    }
}
