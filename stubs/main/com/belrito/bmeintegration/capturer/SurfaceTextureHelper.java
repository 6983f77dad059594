// Stand-in for WebRTC's SurfaceTextureHelper (org.webrtc.SurfaceTextureHelper), repackaged by the vendor under
// com.belrito.bmeintegration. No GL texture on the JVM: it holds its thread name and context only.
package com.belrito.bmeintegration.capturer;

import com.belrito.bmeintegration.common.EglBase;

public class SurfaceTextureHelper {

    private final String threadName;
    private EglBase.Context sharedContext;

    private SurfaceTextureHelper(String threadName, EglBase.Context sharedContext) {
        this.threadName = threadName;
        this.sharedContext = sharedContext;
    }

    public static SurfaceTextureHelper create(String threadName, EglBase.Context sharedContext) {
        return new SurfaceTextureHelper(threadName, sharedContext);
    }

    public void dispose() {
        sharedContext = null;
    }
}
