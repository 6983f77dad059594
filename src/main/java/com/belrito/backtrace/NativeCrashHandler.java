/*
 * Loads the UCBacktraceCore native library once, during class initialization, and records whether
 * that worked; initCrashHandler passes its settings and the device's SDK level to the native side
 * only when the load succeeded, and otherwise does nothing.
 */
package com.belrito.backtrace;

import android.os.Build;
import android.util.Log;

public class NativeCrashHandler {
     private static final boolean loaded;

    static {
        boolean res;
        try {
            Log.d("NativeCrashHandler", "Load UCBacktraceCore");
            System.loadLibrary("UCBacktraceCore");
            res = true;
        } catch (Exception | UnsatisfiedLinkError e) {
            Log.e("NativeCrashHandler", "Failed to to load UCBacktraceCore", e);
            res = false;
        }

        loaded = res;
    }

    public static boolean isLoaded() { return loaded; }

    public static void initCrashHandler(boolean enable,
                                        boolean symbolicate,
                                        String uploadUrl,
                                        String fixedDataJson) {
        // Calling the native method without the library would throw UnsatisfiedLinkError, so this
        // guard turns the call into a no-op.
        if (loaded)
            initCrashHandlerNative(enable,
                                   symbolicate,
                                   uploadUrl,
                                   fixedDataJson,
                                   Build.VERSION.SDK_INT);
    }

    private static native void initCrashHandlerNative(boolean enable,
                                                      boolean symbolicate,
                                                      String uploadUrl,
                                                      String fixedDataJson,
                                                      int version);
}
