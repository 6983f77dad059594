package org.belrito.iris.logging;

import android.app.Activity;
import android.content.Context;

import com.belrito.android.log.CrashHandler;
import com.belrito.android.log.Logger2;

import org.belrito.iris.util.AppUtils;
import org.belrito.iris.util.PreferenceUtil;

import java.io.File;
import java.io.FileNotFoundException;

/** Turns the detailed (file) logging on and off and mails the log files to support. */
public class LogManager {

    private static final String TAG = "LogManager";
    private static final String KEY_DETAILED_LOGGING = "detailed_logging";
    private static LogManager instance;

    private Context context;
    private boolean enabled;

    public static synchronized LogManager getInstance(Context context) {
        if (instance == null) {
            instance = new LogManager();
        }
        if (instance.context == null && context != null) {
            instance.context = context.getApplicationContext();
        }
        return instance;
    }

    public static LogManager getInstance() {
        return getInstance(AppUtils.getAppContext());
    }

    /** Sets up the file logger in the app's log directory; the stored switch decides if it writes. */
    public void initialize(Context context, boolean enabled) {
        this.context = context.getApplicationContext();
        this.enabled = enabled || PreferenceUtil.getGlobalBoolean(KEY_DETAILED_LOGGING, false);
        Logger2.initFileLogger(AppUtils.getAppName(), AppUtils.getAppVersion(), AppUtils.getClientInfo(),
                new File(AppUtils.getLogsDirectory()));
    }

    public void initialize() {
        initialize(context, false);
        start();
    }

    public void start() {
        if (enabled) {
            Logger2.enableDebug();
            Logger2.enableFileLogging();
        } else {
            Logger2.disableFileLogging();
        }
        // a crash goes into the log files too while they are kept
        CrashHandler.getInstance().setSaveLocally(enabled);
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isLoggingEnabled() {
        return enabled;
    }

    public void setLoggingEnabled(boolean enabled) {
        this.enabled = enabled;
        PreferenceUtil.setGlobalBoolean(KEY_DETAILED_LOGGING, enabled);
        start();
    }

    /** Zips the log files and opens the mail app with the archive attached. */
    public void sendLogs(Activity activity) {
        Logger2.flushLogs();
        try {
            File archive = Logger2.getArchiveFile();
            AppUtils.sendEmail(activity, AppUtils.getAppName() + " logs", AppUtils.getClientInfo(), null, archive);
        } catch (FileNotFoundException e) {
            Logger2.logException(TAG, "No logs to send", e);
        }
    }
}
