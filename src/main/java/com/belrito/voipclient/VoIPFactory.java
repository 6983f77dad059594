package com.belrito.voipclient;

import android.content.Context;

import org.webrtc.voiceengine.WebRtcAudioManager;

/** Creates instances of VoIP Client. */
public final class VoIPFactory {

	/** Enables the FIPS Mode. */
	public static boolean enableFIPS(boolean isEnable) {
		return BSVoIPClient.enableFIPS(isEnable);
	}

	/** Must be called before creating Clients. */
	public static void initEnvironment(Context context) throws Exception {
		// If native setup throws, the audio setting below is never applied.
		BSVoIPClient.initEnvironment(context);

		// Marks the device as blacklisted for OpenSL ES, so WebRTC audio uses its Java audio path
		// on every device.
		WebRtcAudioManager.setBlacklistDeviceForOpenSLESUsage(true);
	}

	/** Call before closing your application. */
	public static void uninitEnvironment() {
		BSVoIPClient.uninitEnvironment();
	}

	/** Creates a new instance of VoIP Client. */
	public static IVoIPClient createVoIPClient(BSVoIPConfig config, boolean addvideoFeature, IVoIPDelegate delegate, IExternalStorage storage) throws Exception {
		return new BSVoIPClient(config, addvideoFeature, delegate, storage);
	}

	/** Get the version of the factory. */
	public static String getVersion() {
		return BSVoIPClient.getVersion();
	}
}
