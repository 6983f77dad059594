// Stand-in for WebRTC's RendererCommon (org.webrtc.RendererCommon), repackaged by the vendor under
// com.belrito.bmeintegration: the scaling types and the renderer event interface.
package com.belrito.bmeintegration.common;

public class RendererCommon {

    public interface RendererEvents {
        void onFirstFrameRendered();

        void onFrameResolutionChanged(int videoWidth, int videoHeight, int rotation);
    }

    public enum ScalingType {
        SCALE_ASPECT_FIT, SCALE_ASPECT_FILL, SCALE_ASPECT_BALANCED
    }
}
