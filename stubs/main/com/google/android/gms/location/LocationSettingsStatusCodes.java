// Stand-in for Play services' com.google.android.gms.location.LocationSettingsStatusCodes (not served here).
package com.google.android.gms.location;

public final class LocationSettingsStatusCodes {

    public static final int SUCCESS = 0;
    public static final int RESOLUTION_REQUIRED = 6;

    private LocationSettingsStatusCodes() {
    }
}
