// Stand-in for WebRTC's CameraCapturer (org.webrtc.CameraCapturer), repackaged by the vendor under
// com.belrito.bmeintegration: starts a camera session (createCameraSession) for the capture size and switches
// between the enumerator's cameras.
package com.belrito.bmeintegration.capturer;

import android.content.Context;

abstract class CameraCapturer implements CameraVideoCapturer {

    private final CameraEventsHandler eventsHandler;
    private final CameraEnumerator enumerator;
    private String cameraName;
    private Context applicationContext;
    private SurfaceTextureHelper surfaceTextureHelper;
    private CameraSession session;
    private int width;
    private int height;
    private int framerate;

    CameraCapturer(String cameraName, CameraEventsHandler eventsHandler, CameraEnumerator enumerator) {
        this.cameraName = cameraName;
        this.eventsHandler = eventsHandler;
        this.enumerator = enumerator;
    }

    protected abstract void createCameraSession(CameraSession.CreateSessionCallback createSessionCallback,
            CameraSession.Events events, Context applicationContext, SurfaceTextureHelper surfaceTextureHelper,
            String cameraName, int width, int height, int framerate);

    @Override
    public void initialize(SurfaceTextureHelper surfaceTextureHelper, Context applicationContext,
                           AndroidVideoTrackSourceObserver capturerObserver) {
        this.surfaceTextureHelper = surfaceTextureHelper;
        this.applicationContext = applicationContext;
    }

    @Override
    public synchronized void startCapture(int width, int height, int framerate) {
        this.width = width;
        this.height = height;
        this.framerate = framerate;
        openSession();
    }

    private void openSession() {
        createCameraSession(new CameraSession.CreateSessionCallback() {
            @Override
            public void onDone(CameraSession newSession) {
                session = newSession;
            }

            @Override
            public void onFailure(String error) {
                session = null;
            }
        }, new CameraSession.Events() {
        }, applicationContext, surfaceTextureHelper, cameraName, width, height, framerate);
    }

    @Override
    public synchronized void stopCapture() throws InterruptedException {
        if (session != null) {
            session.stop();
            session = null;
        }
    }

    @Override
    public synchronized void switchCamera(CameraSwitchHandler switchEventsHandler) {
        String[] names = enumerator.getDeviceNames();
        if (names.length < 2) {
            if (switchEventsHandler != null) {
                switchEventsHandler.onCameraSwitchError("No camera to switch to.");
            }
            return;
        }
        int index = java.util.Arrays.asList(names).indexOf(cameraName);
        cameraName = names[(index + 1) % names.length];
        if (session != null) {
            session.stop();
            session = null;
            openSession();
        }
        if (switchEventsHandler != null) {
            switchEventsHandler.onCameraSwitchDone(enumerator.isFrontFacing(cameraName));
        }
    }

    @Override
    public void dispose() {
        session = null;
    }
}
