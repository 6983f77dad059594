// Stand-in for WebRTC's CameraSession (org.webrtc.CameraSession), repackaged by the vendor under
// com.belrito.bmeintegration: an open camera's session and its callbacks.
package com.belrito.bmeintegration.capturer;

public interface CameraSession {

    interface CreateSessionCallback {
        void onDone(CameraSession session);

        void onFailure(String error);
    }

    interface Events {
    }

    void stop();
}
