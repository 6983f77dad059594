/*
 * Loads the native uc_wrapper library once, when the class is initialized, and builds a version
 * text from the native major, minor and patch numbers and two hash strings.
 */
package com.cisco.uc;

import android.util.Log;

public class VersionInfo {
    static {
        try {
            System.loadLibrary("uc_wrapper");
        } catch (Throwable e) {
            // Load errors are only logged, so the class still initializes, but later native calls
            // would then throw UnsatisfiedLinkError.
            Log.e("JNI", "Failed to load library", e);
        }
    }

    public static String formatVersion() {
        return String.format("SCF Integration version: %d.%d.%d\nhash:%s\nSCF:%s", getMajor(), getMinor(), getPatch(), getSCFConnonHash(), getSCFHash());
    }

    public static native String getSCFHash();

    public static native String getSCFConnonHash();

    public static native int getMajor();

    public static native int getMinor();

    public static native int getPatch();
}
