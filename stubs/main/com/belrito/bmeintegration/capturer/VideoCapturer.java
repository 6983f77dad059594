// Stand-in for WebRTC's VideoCapturer (org.webrtc.VideoCapturer, older API with AndroidVideoTrackSourceObserver),
// repackaged by the vendor under com.belrito.bmeintegration.
package com.belrito.bmeintegration.capturer;

import android.content.Context;

public interface VideoCapturer {

    /** Receives the captured frames for the native video source it names. */
    class AndroidVideoTrackSourceObserver {
        private final long nativeSource;

        public AndroidVideoTrackSourceObserver(long nativeSource) {
            this.nativeSource = nativeSource;
        }
    }

    void initialize(SurfaceTextureHelper surfaceTextureHelper, Context applicationContext,
                    AndroidVideoTrackSourceObserver capturerObserver);

    void startCapture(int width, int height, int framerate);

    void stopCapture() throws InterruptedException;

    void dispose();
}
