// Stand-in for WebRTC's Camera1Session (org.webrtc.Camera1Session), repackaged by the vendor under
// com.belrito.bmeintegration. Opens the camera through android.hardware.Camera; no frames are delivered (the
// native video engine that takes them is not here).
package com.belrito.bmeintegration.capturer;

import android.content.Context;
import android.hardware.Camera;

@SuppressWarnings("deprecation")
class Camera1Session implements CameraSession {

    private final Camera camera;

    private Camera1Session(Camera camera) {
        this.camera = camera;
    }

    static void create(CreateSessionCallback callback, Events events, boolean captureToTexture,
                       Context applicationContext, SurfaceTextureHelper surfaceTextureHelper, int cameraId,
                       int width, int height, int framerate) {
        try {
            Camera camera = Camera.open(cameraId);
            if (camera == null) {
                callback.onFailure("Camera " + cameraId + " could not be opened.");
                return;
            }
            callback.onDone(new Camera1Session(camera));
        } catch (RuntimeException e) {
            callback.onFailure(e.getMessage());
        }
    }

    @Override
    public void stop() {
        camera.release();
    }
}
