// Stand-in for WebRTC's CameraVideoCapturer (org.webrtc.CameraVideoCapturer), repackaged by the vendor under
// com.belrito.bmeintegration.
package com.belrito.bmeintegration.capturer;

public interface CameraVideoCapturer extends VideoCapturer {

    interface CameraEventsHandler {
    }

    interface CameraSwitchHandler {
        void onCameraSwitchDone(boolean isFrontCamera);

        void onCameraSwitchError(String errorDescription);
    }

    void switchCamera(CameraSwitchHandler switchEventsHandler);
}
