package com.belrito.android.log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private static final String TAG = "c";
    private final Thread.UncaughtExceptionHandler defaultHandler;
    private static CrashHandler instance;
    private boolean saveLocally = false;

    public static CrashHandler getInstance() {
        if (instance == null) {
            instance = new CrashHandler();
        }
        return instance;
    }

    private CrashHandler() {
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    public void setSaveLocally(boolean b_saveLocally) {
        Logger2.logDebug(TAG, "Save crashes in Local file: " + b_saveLocally);
        this.saveLocally = b_saveLocally;
    }

    public void uncaughtException(Thread thread, Throwable ex) {
        try {
            if (saveLocally) {
                Logger2.logError(TAG, "Local file crash reporting caught. Building report.");
                writeCrashReport(thread, ex);
            }
        } catch (Throwable t) {
        }
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(thread, ex);
        }
    }

    private void writeCrashReport(Thread thread, Throwable throwable) {
        try {
            SimpleDateFormat dateFormat = new SimpleDateFormat("HH-mm-ss-SSS_yyyy-MM-dd", Locale.US);
            File file = new File(Logger2.getLogDirectory(), "crash_" + dateFormat.format(new Date()) + ".log");
            if (!file.createNewFile()) return;

            PrintWriter printWriter = new PrintWriter(new OutputStreamWriter(new FileOutputStream(file), Charset.defaultCharset()));
            FileLogger fileLogger = Logger2.fileLogger;
            printWriter.write(fileLogger.getAppName() + ' '
                    + fileLogger.getVersion() + ' '
                    + FileLogger.osRelease + ' '
                    + FileLogger.deviceModel + '\n');
            printWriter.write(fileLogger.getDescription() + '\n');
            if (thread != null) {
                printWriter.write("Thread: " + thread.getName() + " Id: " + thread.getId() + '\n');
            }
            printWriter.write("[StackTrace]=");
            printStackTraces(throwable, printWriter);
            printWriter.flush();
            printWriter.close();
        } catch (IOException ex) {
            Logger2.logException(TAG, ex.getMessage(), ex);
        }
    }

    private void printStackTraces(Throwable throwable, PrintWriter writer) {
        while (throwable != null) {
            throwable.printStackTrace(writer);
            throwable = throwable.getCause();
        }
    }
}
