package com.cisco.uc.impl;

public class SparkLogging {

	private long m_handle;

	/**
	 * These values reach Logging.onLog as logLevel. d uses LevelDebug and e uses LevelError.
	 */
	public static final int LevelUnknown = 0;
	public static final int LevelTrace = 1;
	public static final int LevelDetail = 2;
	public static final int LevelDebug = 3;
	public static final int LevelInfo = 4;
	public static final int LevelWarn = 5;
	public static final int LevelError = 6;
	public static final int LevelPrivate = 7;
	public static final int LevelTest = 8;

	/**
	 * The logger is static, so the last call on any instance applies to every d and e call. Until
	 * a logger is set, those calls do nothing. The same logger is also handed to native code.
	 */
	public void setLogging(Logging logging) {
		SparkLogging.logging = logging;
		this.setLoggingNative(logging);
	}

	public static native void logMemory();

	public interface Logging {
		void onLog(int logLevel, String tag, String msg);
	}

	private static Logging logging;

	/**
	 * This method can be used to create a Debug level log.
	 */
	public static void d(String tag, String msg) {
		if (SparkLogging.logging != null) {
			SparkLogging.logging.onLog(LevelDebug, tag, msg);
		}
	}

	/**
	 * This method can be used to create a Error level log.
	 */
	public static void e(String tag, String msg) {
		if (SparkLogging.logging != null) {
			SparkLogging.logging.onLog(LevelError, tag, msg);
		}
	}

	private native void setLoggingNative(Logging logging);

}
