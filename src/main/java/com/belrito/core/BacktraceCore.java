/*
 * Loads the UCBacktraceCore native library only when NativeCrashHandler reports that it is loaded,
 * so Init does nothing otherwise.
 */
package com.belrito.core;

import android.util.Log;

import com.belrito.backtrace.NativeCrashHandler;

public class BacktraceCore {

    private final static String TAG = "BacktraceCore";

    public static void Init() {
        //check if NativeCrashHandler is loaded
        if (NativeCrashHandler.isLoaded())
        {
            //init backtrace
            try {
                // An Exception thrown during loading is logged and not rethrown.
                System.loadLibrary("UCBacktraceCore");
            } catch (Exception e) {
                Log.e(TAG, "Failed to load library", e);
            }
        }
    }
}
