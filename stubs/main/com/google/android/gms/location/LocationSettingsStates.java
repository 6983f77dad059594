// Stand-in for Play services' com.google.android.gms.location.LocationSettingsStates (not served here): which
// location providers of the device are usable, read from Android's LocationManager.
package com.google.android.gms.location;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;

public final class LocationSettingsStates {

    // The application context the last settings check ran with; set by SettingsApi.checkLocationSettings.
    static Context context;

    private final boolean gpsUsable;
    private final boolean networkLocationUsable;

    LocationSettingsStates(boolean gpsUsable, boolean networkLocationUsable) {
        this.gpsUsable = gpsUsable;
        this.networkLocationUsable = networkLocationUsable;
    }

    static LocationSettingsStates read(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return new LocationSettingsStates(manager.isProviderEnabled(LocationManager.GPS_PROVIDER),
                manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
    }

    // The states after the user came back from the settings screen the resolution opened (its result intent
    // carries nothing, so the device is asked again).
    public static LocationSettingsStates fromIntent(Intent intent) {
        return read(context);
    }

    public boolean isGpsUsable() {
        return gpsUsable;
    }

    public boolean isLocationUsable() {
        return gpsUsable || networkLocationUsable;
    }
}
