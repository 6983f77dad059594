// Stand-in for WebRTC's CameraEnumerationAndroid (org.webrtc.CameraEnumerationAndroid), repackaged by the vendor
// under com.belrito.bmeintegration: a camera's capture format.
package com.belrito.bmeintegration.capturer;

public class CameraEnumerationAndroid {

    public static class CaptureFormat {

        public static class FramerateRange {
            public int min;
            public int max;

            public FramerateRange(int min, int max) {
                this.min = min;
                this.max = max;
            }
        }

        public final int width;
        public final int height;
        public final FramerateRange framerate;

        public CaptureFormat(int width, int height, FramerateRange framerate) {
            this.width = width;
            this.height = height;
            this.framerate = framerate;
        }
    }
}
