// Stand-in for WebRTC's EglBase (org.webrtc.EglBase), which the vendor ships repackaged under
// com.belrito.bmeintegration with its native video engine. No EGL on the JVM: a context object only.
package com.belrito.bmeintegration.common;

public class EglBase {

    /** The shared rendering context handed to renderers and the capturer's texture helper. */
    public static class Context {
    }

    private Context context = new Context();

    public static EglBase create() {
        return new EglBase();
    }

    public Context getEglBaseContext() {
        return context;
    }

    public void release() {
        context = null;
    }
}
