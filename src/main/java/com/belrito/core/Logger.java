/*
 * Fans log messages out to a static list of LogAdapter callbacks. Adding the first adapter calls
 * native attachJavaLog(true), and removing the last calls attachJavaLog(false), so native
 * forwarding is switched on when the list gains its first adapter and off when it loses its last.
 * The d, w, i, v and e helpers tag each message with a level whose values match android.util.Log
 * and deliver it to every adapter under the same lock.
 */
package com.belrito.core;

import android.util.Log;

import java.util.ArrayList;

public class Logger {

    public interface LogAdapter {
        void onLog(int level, String tag, String text);
    }

    public native static void initLogging ();

    public native static void terminateLogging ();

    public static void addAdapter(LogAdapter adapter) {
        //Global lock for static object. Protects against different instances
        synchronized(ADAPTERS) {
            // Adding an adapter that is already present (by equals) changes nothing.
            if(!ADAPTERS.contains(adapter)) {
                ADAPTERS.add(adapter);
                if(ADAPTERS.size() == 1) {
                    attachJavaLog(true);
                }
            }
        }
    }

    public static void removeAdapter(LogAdapter adapter) {
        //Global lock for static object. Protects against different instances
        synchronized(ADAPTERS) {
            // remove returns false for an adapter that was never added, so no detach happens then.
            if(ADAPTERS.remove(adapter) && ADAPTERS.isEmpty()) {
                attachJavaLog(false);
            }
        }
    }

    public static void d(String tag, String text) {
        onJavaLog(DEBUG, tag, text);
    }

    public static void w(String tag, String text) {
        onJavaLog(WARN, tag, text);
    }

    public static void i(String tag, String text) {
        onJavaLog(INFO, tag, text);
    }

    public static void v(String tag, String text) {
        onJavaLog(VERBOSE, tag, text);
    }

    public static void e(String tag, String text) {
        onJavaLog(ERROR, tag, text);
    }

    public static void e(String tag, String text, Throwable e) {
        // Appends the throwable's toString: for example, text "failed" with an IOException that
        // has no message gives "failed -> java.io.IOException".
        onJavaLog(ERROR, tag, text + " -> " + e.toString());
    }

    private static void onJavaLog(int level, String tag, String text) {
        //Global lock for static object. Protects against different instances
        synchronized(ADAPTERS) {
            if(!ADAPTERS.isEmpty()) {
                for(LogAdapter adapter : ADAPTERS) {
                    // Adapters run while ADAPTERS is locked, so an onLog that adds a new adapter
                    // or removes one changes the list mid-iteration and throws
                    // ConcurrentModificationException.
                    adapter.onLog(level, tag, text);
                }
            }
        }
    }

    static {
        // Both Exception and UnsatisfiedLinkError are caught, so a missing library is logged
        // instead of failing class loading.
        try {
            System.loadLibrary("UCLoggerCore");
        } catch (Exception e) {
            Log.e(Logger.TAG, "Failed to load library", e);
        } catch (UnsatisfiedLinkError e) {
            Log.e(Logger.TAG, "Failed to load library", e);
        }
    }

    private static native void attachJavaLog(boolean attach);

    private static final String TAG = "Logger";

    private static final ArrayList<LogAdapter> ADAPTERS = new ArrayList<LogAdapter>();

    public static final int VERBOSE = 2;
    public static final int DEBUG = 3;
    public static final int INFO = 4;
    public static final int WARN = 5;
    public static final int ERROR = 6;
    public static final int ASSERT = 7;
}
