package org.belrito.iris.util;

import com.scottyab.rootbeer.RootBeer;

/** Whether the device is rooted (RootBeer's checks). */
public class RootDetector {

    public static boolean isRooted() {
        return new RootBeer(AppUtils.getAppContext()).isRooted();
    }
}
