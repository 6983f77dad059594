// Stand-in for WebRTC's CameraEnumerator (org.webrtc.CameraEnumerator), repackaged by the vendor under
// com.belrito.bmeintegration.
package com.belrito.bmeintegration.capturer;

import java.util.List;

public interface CameraEnumerator {

    String[] getDeviceNames();

    boolean isFrontFacing(String deviceName);

    boolean isBackFacing(String deviceName);

    List<CameraEnumerationAndroid.CaptureFormat> getSupportedFormats(String deviceName);

    CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler);
}
