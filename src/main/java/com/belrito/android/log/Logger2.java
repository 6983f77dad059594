package com.belrito.android.log;

import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.io.StringWriter;

public class Logger2 {
    private static boolean debugEnabled;
    private static boolean fileLogEnabled;

    protected static FileLogger fileLogger;

    public static String buildCcTag(Class<?> componentClass) {
        return "CC - " + componentClass.getSimpleName();
    }

    public static String buildUiTag(Class<?> componentClass) {
        return "UI - " + componentClass.getSimpleName();
    }

    public static void logMessage(String tag, String msg) {
        logInfo(tag, msg);
    }

    public static void logStatus(String tag, String status) {
        logInfo(tag, status);
    }

    public static void logInfo(String tag, String msg) {
        if (debugEnabled) {
            Log.i(tag, msg);
        }
        writeLog(tag, msg);
    }

    public static void logDebug(String tag, String msg) {
        if (debugEnabled) {
            Log.d(tag, msg);
        }
        writeLog(tag, msg);
    }

    public static void logVerbose(String tag, String msg) {
        if (debugEnabled) {
            Log.v(tag, msg);
        }
        writeLog(tag, msg);
    }

    public static void logError(String tag, String msg) {
        if (debugEnabled) {
            Log.e(tag, msg);
        }
        writeLog(tag, msg);
    }

    public static void logException(String tag, String msg, Throwable exception) {
        if (debugEnabled) {
            Log.e(tag, msg, exception);
        }
        appendStackTrace(tag, msg, exception);
    }

    public static void initFileLogger(String appName, String appVersion, String appDescription, File logDirectory) {
        if (fileLogger == null) {
            fileLogger = new FileLogger(appName, appVersion, appDescription, logDirectory);
        } else {
            fileLogger.configure(appName, appVersion, appDescription, logDirectory);
        }
    }

    public static File getArchiveFile() throws FileNotFoundException {
        return fileLogger.getArchiveFile();
    }

    public static void enableDebug() {
        debugEnabled = true;
    }

    public static void disableDebug() {
        debugEnabled = false;
    }

    public static void enableFileLogging() {
        fileLogEnabled = true;
    }

    public static void disableFileLogging() {
        fileLogEnabled = false;
    }

    public static File getLogDirectory() {
        return fileLogger.getLogDirectory();
    }

    public static void flushLogs() {
        if (fileLogEnabled) {
            fileLogger.flush();
        }
    }

    private static void appendStackTrace(String tag, String message, Throwable e) {
        StringWriter sw = null;
        if (fileLogEnabled && e != null) {
            sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));
        }
        String sStackTrace = (null != sw) ? sw.toString() : null;
        writeLog(tag, message + "\n" + sStackTrace);
    }

    private static void writeLog(String tag, String message) {
        if (fileLogEnabled) {
            if (fileLogger != null) {
                fileLogger.log(tag + " " + message);
            } else {
                Log.d(tag, message);
            }
        }
    }
}
