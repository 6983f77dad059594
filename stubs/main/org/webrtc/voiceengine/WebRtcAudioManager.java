// Stand-in for WebRTC's legacy voice engine org.webrtc.voiceengine.WebRtcAudioManager (Google's Maven repository,
// not served here): keeps the one switch the VoIP factory sets before the native engine starts.
package org.webrtc.voiceengine;

public class WebRtcAudioManager {

    private static boolean blacklistDeviceForOpenSLESUsage = false;

    // Keeps the device off the OpenSL ES audio path (the engine then uses Java AudioTrack/AudioRecord).
    public static synchronized void setBlacklistDeviceForOpenSLESUsage(boolean enable) {
        blacklistDeviceForOpenSLESUsage = enable;
    }
}
