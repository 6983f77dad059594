/*
 * Stands for: the device's geocoding service behind android.location.Geocoder (Google's, not had here): the
 * addresses of the places it knows, nearest first, for the coordinates asked. Robolectric's own Geocoder shadow
 * answers only the instance a test set up, never one the app makes itself. Places are added with add().
 */
package org.belrito.iris.host;

import android.location.Address;
import android.location.Geocoder;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Geocoder.class)
public class ShadowGeocoder {

    private static final List<Address> places = new CopyOnWriteArrayList<>();

    /** A place the service knows, at its address's coordinates. */
    public static void add(Address place) {
        places.add(place);
    }

    @Implementation
    protected static boolean isPresent() {
        return true;
    }

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        List<Address> nearest = new ArrayList<>(places);
        nearest.sort(Comparator.comparingDouble(a -> Math.hypot(a.getLatitude() - latitude, a.getLongitude() - longitude)));
        return nearest.subList(0, Math.min(maxResults, nearest.size()));
    }
}
