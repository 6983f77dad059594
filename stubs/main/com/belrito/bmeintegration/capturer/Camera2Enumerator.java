// Stand-in for WebRTC's Camera2Enumerator (org.webrtc.Camera2Enumerator), repackaged by the vendor under
// com.belrito.bmeintegration. The stand-in has no Camera2 capture: isSupported says no, and it lists the
// cameras through the Camera1 API.
package com.belrito.bmeintegration.capturer;

import android.content.Context;

public class Camera2Enumerator extends Camera1Enumerator {

    public Camera2Enumerator(Context context) {
        super(true);
    }

    public static boolean isSupported(Context context) {
        return false;
    }
}
