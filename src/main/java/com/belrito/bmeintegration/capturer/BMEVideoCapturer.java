/*
 * Drives camera capture for a native video source through one lazily created instance held in
 * self, with 0 meaning the front camera and 1 the back. initBmeVideoCapturer creates the instance
 * and picks a Camera2 or Camera1 enumerator. startCapturingVideo builds a capturer for the chosen
 * camera with a SurfaceTextureHelper on a shared EGL context and hands that helper to native code.
 * stopCapturingVideo and releaseBmeVideoCapturer tear these down. Every static entry point is
 * synchronized on the class, so work on the shared instance runs one call at a time.
 */
package com.belrito.bmeintegration.capturer;

import android.content.Context;

import com.belrito.bmeintegration.common.EglBase;
import com.belrito.core.Logger;

import java.util.List;

public class BMEVideoCapturer {
	/**
	 * Null until initBmeVideoCapturer and again after releaseBmeVideoCapturer; while it is null
	 * the other entry points return false.
	 */
	private static BMEVideoCapturer	self							= null;

	private VideoCapturer					videoCapturer					= null;
	private CameraEnumerator				enumerator						= null;
	/**
	 * Created by the first createCapturer and reused by later ones; released only in
	 * releaseEnumerator.
	 */
	private EglBase							rootEglBase						= null;
	/**
	 * Replaced on every capture start and passed to setTextureHelper; stopVideoSource clears that
	 * native reference with null before disposing the helper.
	 */
	private SurfaceTextureHelper			surHelper						= null;
	private static String					TAG								= "BMEVideoCapturer";

	private static final int				CameraOption_FRONT_CAMERA		= 0;
	private static final int				CameraOption_BACK_CAMERA		= 1;

	native private static void setTextureHelper(Object stHelper);

	/*
	 *    The single instance is only created through initBmeVideoCapturer.
	 */
	private BMEVideoCapturer() {

	}

	/*
	 *    ~ initBmeVideoCapturer ------------------------------------------------------------------------------------------------
	 */
	private static synchronized boolean initBmeVideoCapturer(Object context) {
		// The instance is created even when context is null, so a later call with a context reuses
		// it and replaces its enumerator.
		if (null == self)
		{
			self = new BMEVideoCapturer();
		}

		if (null == context)
			return false;

		return self.createEnumerator((Context) context);
	}

	/*
	 *    ~ releaseBmeVideoCapturer ---------------------------------------------------------------------------------------------
	 */
	private static synchronized boolean releaseBmeVideoCapturer() {
		if (null == self) {
			Logger.d(TAG, "Video capturer already stopped");
		} else {
			self.releaseEnumerator();
		}

		// Clearing self means the next initBmeVideoCapturer starts over with a fresh instance and
		// a new EGL base.
		self = null;
		return true;
	}

	/*
	 *    ~ getMaxSupportedCapturerResolution --------------------------------------------
	 */
	private static synchronized boolean getMaxSupportedCapturerResolution(int whichCamera, int[] out) {
		if (null != self) {
			self.getMaxSupportedResolution(whichCamera, out);
			return true;
		}
		return false;
	}

	/*
	 *  ~ startCapturingVideo ---------------------------------------------------------------------------------------------------------
	 *                                  
	 */
	synchronized private static boolean startCapturingVideo(Object context, long source, int whichCamera, int width, int height,
			int framerate) {
		// Non-positive sizes or frame rates are rejected before any camera is touched; a non-null
		// context must be an Android Context for the cast below.
		if (null == self || 0 >= width || 0 >= height || 0 >= framerate)
			return false;

		return self.startVideoSource((Context) context, source, whichCamera, width, height, framerate);
	}

	/*
	 *   ~ stopCapturingVideo --------------------------------------------------------------------------------------------------
	 */
	synchronized private static boolean stopCapturingVideo() {
		if (null == self)
			return false;
		else
			return self.stopVideoSource();
	}

	/*
	 *   ~ switchCamera --------------------------------------------------------------------------------------------------
	 */
	synchronized private static boolean switchCamera() {
		if (null != self) {
			self.switchCameraInternal();
			return true;
		} else {
			return false;
		}
	}

	/*
	 *   ~ isCameraOptionAvailable --------------------------------------------------------------------------------------------------
	 */
	synchronized private static boolean isCameraOptionAvailable(int whichCamera) {
		if (null != self)
			return self.isCameraAvailable(whichCamera);
		else
			return false;
	}

	/* *********************************************************************************************************************************
	 * 
	 * 			
	 * 				Internal Implementation
	 * 
	 * 
	 * *********************************************************************************************************************************
	 */
	private boolean createEnumerator(Context context) {

		// Camera2 is chosen when supported for this context; otherwise the Camera1 enumerator is
		// built with texture capture turned off.
		boolean useCamera2 = Camera2Enumerator.isSupported(context);
		if (useCamera2) {
			Logger.d(TAG, "Creating capturer using camera2 API.");
			enumerator = new Camera2Enumerator(context);
		} else {
			Logger.d(TAG, "Creating capturer using camera1 API.");
			enumerator = new Camera1Enumerator(false);
		}

		if (null != enumerator) {
			return true;
		} else {
			return false;
		}
	}

	private boolean releaseEnumerator() {
		// Capture is stopped first, so the capturer and texture helper are disposed before the EGL
		// base they were made on is released.
		stopVideoSource();
		if (null != rootEglBase) {
			rootEglBase.release();
		}
		rootEglBase = null;
		enumerator = null;
		return true;
	}

	/*
	 *  ~ createCapturer ---------------------------------------------------------------------------------------
	 */
	private boolean createCapturer(Context context, long source, int whichCamera) {
		VideoCapturer localCapturer = null;
		localCapturer = createCameraCapturer(enumerator, whichCamera);

		if (localCapturer == null) {
			return false;
		}

		if (null == rootEglBase ) {
			rootEglBase = EglBase.create();
		}

		VideoCapturer.AndroidVideoTrackSourceObserver observer = new VideoCapturer.AndroidVideoTrackSourceObserver(source);

		// A new helper is created for every capturer, on the shared EGL context.
		surHelper = SurfaceTextureHelper.create("Surface Texture Helper Thread", rootEglBase.getEglBaseContext());

		localCapturer.initialize(surHelper, context, observer);

		videoCapturer = localCapturer;

		return true;
	}

	/*
	 *  ~ getMaxSupportedResolution ------------------------------------------------------------------------------------
	 */
	private boolean getMaxSupportedResolution(int whichCamera, int[] out) {
		String forcedCameraName = null;
		// For the back camera, the last back-facing device with at least one format is kept; if
		// none exists, or any other camera value was given, the loop below picks the last
		// front-facing device with formats instead.
		if (CameraOption_BACK_CAMERA == whichCamera) {
			for (String deviceName : getListWithAvailableDevices()) {
				if (enumerator.isBackFacing(deviceName) &&
						0 < enumerator.getSupportedFormats(deviceName).size()) {
					forcedCameraName = deviceName;
				}
			}
		}

		if (CameraOption_FRONT_CAMERA == whichCamera ||
				null == forcedCameraName) {
			for (String deviceName : getListWithAvailableDevices()) {
				if (enumerator.isFrontFacing(deviceName) &&
						0 < enumerator.getSupportedFormats(deviceName).size()) {
					forcedCameraName = deviceName;
				}
			}
		}

		if (null == forcedCameraName) {
			Logger.e(TAG, "The device doesn't have any cameras");
			return false;
		}

		int result = 0;
		boolean success = false;
		int supportedWidth=0, supportedHeight=0, maxFps=0;
		if (null != enumerator) {
			List<CameraEnumerationAndroid.CaptureFormat> formats = enumerator.getSupportedFormats(forcedCameraName);
			if (formats.size() <= 0) {
				success = false;
			} else {
				// Keeps the largest width times height; because the test is <=, a later format of
				// equal area wins. Example: 640x480, then 1280x720 at max 30, then 1280x720 at max
				// 15 gives areas 307200 and 921600, then a tie that yields 1280, 720, 15.
				for (int i = 0; i < formats.size(); i++) {
					result = supportedWidth * supportedHeight ;
					if (result <= formats.get(i).width * formats.get(i).height) {
						supportedWidth = formats.get(i).width;
						supportedHeight = formats.get(i).height;
						maxFps = formats.get(i).framerate.max;
					}
				}
				success = true;
			}
		} else
			success = false;

		// out is filled only when it has exactly three slots, as width, height and max frame rate;
		// otherwise it stays untouched.
		if (null != out && 3 == out.length) {
			out[0] = supportedWidth;
			out[1] = supportedHeight;
			out[2] = maxFps;
		}

		return success;

	}

	/*
	 *  ~ getListWithAvailableDevices -----------------------------------------------------------------
	 */
	private String[] getListWithAvailableDevices() {
		if (null != enumerator) {
			return enumerator.getDeviceNames();
		}
		return null;
	}

	/*
	 *  ~ createCameraCapturer -------------------------------------------------------------------
	 */
	private VideoCapturer createCameraCapturer(CameraEnumerator enumerator, int whichCamera) {
		// Returns the first device of the requested facing whose capturer could be created; any
		// camera value other than 0 or 1 returns null, which makes startVideoSource fail.
		VideoCapturer videoCapturer = null;
		String[] deviceNames = enumerator.getDeviceNames();
		if (CameraOption_BACK_CAMERA == whichCamera) {
			for (String deviceName : deviceNames) {
				if (enumerator.isBackFacing(deviceName)) {
					videoCapturer = enumerator.createCapturer(deviceName, null);
					if (videoCapturer != null) {
						return videoCapturer;
					}
				}
			}
		}

		else if (CameraOption_FRONT_CAMERA == whichCamera) {
			for (String deviceName : deviceNames) {
				if (enumerator.isFrontFacing(deviceName)) {
					videoCapturer = enumerator.createCapturer(deviceName, null);
					if (videoCapturer != null) {
						return videoCapturer;
					}
				}
			}
		}

		return null;
	}

	/*
	 *  ~ startVideoSource --------------------------------------------------------------------------------
	 */
	private boolean startVideoSource(Context context, long source, int whichCamera, int width, int height, int framerate) {
		boolean success = false;
		if (createCapturer(context, source, whichCamera) && videoCapturer != null) {
			videoCapturer.startCapture(width, height, framerate);
			success = true;
			// The texture helper is handed to native code only after capture has started.
			setTextureHelper(surHelper);
		} else {
			success = false;
		}

		return success;
	}

	/*
	 *  ~ stopVideoSource ---------------------------------------------------------------------------------------------
	 */
	private boolean stopVideoSource() {
		boolean success = false;

		if (videoCapturer != null) {
			try {
				// If stopCapture is interrupted, the capturer is neither disposed nor cleared and
				// false is returned, yet the texture helper below is still released.
				videoCapturer.stopCapture();
				videoCapturer.dispose();
				videoCapturer = null;
				success = true;
			} catch (InterruptedException e) {
				success = false;
			}
		} else {
			success = true;
		}

		if (surHelper != null) {
			setTextureHelper(null);
			surHelper.dispose();
			surHelper = null;
		}

		return success;
	}

	/*
	 *  ~ switchCameraInternal -----------------------------------------------------------------------------
	 */
	private void switchCameraInternal() {
		// Only a CameraVideoCapturer can switch; switchCamera gets a null handler, so the result
		// is not reported back.
		if (videoCapturer instanceof CameraVideoCapturer) {
			if (videoCapturer == null) {
				Logger.e(TAG, "Failed to switch camera.");
				return;
			}
			Logger.d(TAG, "Switch camera");
			CameraVideoCapturer cameraVideoCapturer = (CameraVideoCapturer) videoCapturer;
			cameraVideoCapturer.switchCamera(null);
		} else {
			Logger.d(TAG, "Will not switch camera, video caputurer is not a camera");
		}
	}

	private boolean isCameraAvailable(int whichCamera) {
		// Checks only that a device of the requested facing exists, whether or not it has formats.
		String[] deviceNames = enumerator.getDeviceNames();
		if (CameraOption_BACK_CAMERA == whichCamera) {
		
			for (String deviceName : deviceNames) {
				if (enumerator.isBackFacing(deviceName)) {					
					return true;
				}
			}
			return false;
		} else if (CameraOption_FRONT_CAMERA == whichCamera) {		

			for (String deviceName : deviceNames) {
				if (enumerator.isFrontFacing(deviceName)) {					
					return true;
				}
			}
			return false;
		} else {
			return false;
		}
	}
}
