/*
 * Camera1 form of CameraCapturer: it gives the base class a Camera1Enumerator built with its
 * captureToTexture flag and creates each session through Camera1Session.
 */
package com.belrito.bmeintegration.capturer;

import android.content.Context;

public class Camera1Capturer extends CameraCapturer {
	/**
	 * Kept so every session uses the same capture mode as the enumerator given to super.
	 */
	private final boolean captureToTexture;

	public Camera1Capturer(String cameraName, CameraVideoCapturer.CameraEventsHandler eventsHandler,
			boolean captureToTexture) {
		super(cameraName, eventsHandler, new Camera1Enumerator(captureToTexture));

		this.captureToTexture = captureToTexture;
	}

	@Override
	protected void createCameraSession(CameraSession.CreateSessionCallback createSessionCallback,
			CameraSession.Events events, Context applicationContext, SurfaceTextureHelper surfaceTextureHelper,
			String cameraName, int width, int height, int framerate) {
		// The camera name is turned back into a Camera1 index before the session is opened.
		Camera1Session.create(createSessionCallback, events, captureToTexture, applicationContext, surfaceTextureHelper,
				Camera1Enumerator.getCameraIndex(cameraName), width, height, framerate);
	}
}
