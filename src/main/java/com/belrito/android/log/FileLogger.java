package com.belrito.android.log;

import android.os.Build;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TreeMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class FileLogger {
    public static final String osRelease = Build.VERSION.RELEASE;
    public static final String deviceModel = Build.MODEL;
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ", Locale.US);
    private ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 1, TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(10));
    private boolean directWrite;
    private File currentLogFile;
    private StringBuffer buffer;
    private String appName;
    private String appVersion;
    private String description;
    private File logDirectory;

    FileLogger(String appName, String appVersion, String description, File
            logDirectory) {
        configure(appName, appVersion, description, logDirectory);
    }

    public void configure(String appName, String appVersion, String description, File logDirectory) {
        this.appName = appName.replace(' ', '_');
        this.description = description;
        this.appVersion = appVersion;
        if (logDirectory == null) {
            this.logDirectory = new File(Environment.getExternalStorageDirectory(), appName);
        } else {
            this.logDirectory = logDirectory;
        }
        if (buffer == null) {
            buffer = new StringBuffer();
        }
    }

    protected String getAppName() {
        return appName;
    }

    protected String getDescription() {
        return description;
    }

    protected String getVersion() {
        return appVersion;
    }

    public synchronized void log(String msg) {
        Date date = new Date();
        final String lineToWrite = dateFormat.format(date) + " " + msg + "\n";
        if (directWrite) {
            writeToFile(lineToWrite);
        } else {
            buffer.append(lineToWrite);
            if (buffer.length() > 10000) {
                flushBuffer();
            }
        }
    }

    public synchronized void flush() {
        if (buffer.length() > 0) {
            flushBuffer();
        }
    }

    public synchronized File getArchiveFile() throws FileNotFoundException {
        if (buffer.length() > 0) {
            flushBuffer();
        }
        // the files hold every line once the writer has run what is queued
        try {
            executor.submit(() -> { }).get();
        } catch (Exception e) {
            Log.e("Logger", "Cannot wait for the log writer.", e);
        }
        File[] allFiles = getLogDirectory().listFiles();
        if (allFiles != null && allFiles.length > 0) {
            try {
                File logsArchiveFile = zipLogFiles(allFiles);
                deleteLogFiles(true);
                return logsArchiveFile;
            } catch (IOException ex) {
                Log.e("Logger", "Cannot getLogsArchiveFile.", ex);
            }
        }
        throw new FileNotFoundException();
    }

    public File getLogDirectory() {
        if (!logDirectory.exists()) {
            if (!logDirectory.mkdirs()) {
                Log.e("Logger", "Cannot creates directory for logs storage.");
            }
        }
        return logDirectory;
    }

    private void flushBuffer() {
        final StringBuffer pending = buffer;
        buffer = new StringBuffer();

        try {
            executor.execute(new Runnable() {
                public void run() {
                    writeToFile(pending.toString());
                }
            });
        } catch (RejectedExecutionException e) {
        }
    }

    private void deleteLogFiles(boolean skipZipArchive) {
        File dir = getLogDirectory();
        File[] allFiles = dir.listFiles();
        if (allFiles == null) return;
        for (File file : allFiles) {
            if (skipZipArchive && file.getName().contains(".zip")) {
                continue;
            }
            if (!file.delete()) {
                Log.e("Logger", "Cannot delete log file.");
            }
        }
    }

    private void pruneOldFiles() {
        File dir = getLogDirectory();
        File[] allFiles = dir.listFiles();
        if (allFiles == null) return;
        String prefix = appName + '_';
        long now = System.currentTimeMillis();
        TreeMap<Long, File> logFiles = new TreeMap();
        SimpleDateFormat dateFormat = createDateFormat();
        for (File file : allFiles) {
            String fileName = file.getName();
            if (fileName.contains(prefix) && fileName.endsWith(".log")) {
                String dateFromFile = fileName.substring(prefix.length(), fileName.indexOf(".log"));
                try {
                    Date date = dateFormat.parse(dateFromFile);
                    long timeContainedInFilename = date.getTime();
                    // older than one week
                    if (now - timeContainedInFilename > 604800000) {
                        if (!file.delete()) {
                            Log.e("Logger", "Cannot delete old file.");
                        }
                    } else {
                        logFiles.put(timeContainedInFilename, file);
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }

            } else if (fileName.contains(prefix) && fileName.endsWith(".zip")) {
                String dateFromFile = fileName.substring(prefix.length(), fileName.indexOf(".zip"));
                try {
                    Date date = dateFormat.parse(dateFromFile);
                    long timeContainedInFilename = date.getTime();
                    if (now - timeContainedInFilename > 604800000) {
                        if (!file.delete()) {
                            Log.e("Logger", "Cannot delete old file.");
                        }
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        }
        deleteObsoleteFiles(logFiles);
    }

    private void deleteObsoleteFiles(TreeMap<Long, File> logFiles) {
        if (logFiles.size() > 4) {
            int numToDelete = logFiles.size() - 4;
            Object[] filesByAge = logFiles.values().toArray();
            for (int i = 0; i < numToDelete; ++i) {
                if (!((File) filesByAge[i]).delete()) {
                    Log.e("Logger", "Cannot delete obsolete file.");
                }
            }
        }
    }

    private File zipLogFiles(File[] files) throws IOException {
        boolean isEmpty = true;
        for (File file : files) {
            if (!file.getName().contains(".zip")) {
                isEmpty = false;
                break;
            }
        }
        if (isEmpty) throw new FileNotFoundException();

        String fileName = appName + '_' + createDateFormat().format(new Date()) + ".zip";
        File archiveFile = new File(getLogDirectory(), fileName);
        if (!archiveFile.createNewFile()) {
            return archiveFile;
        }
        try (ZipOutputStream logZipStream = new ZipOutputStream(new BufferedOutputStream
                (new FileOutputStream(archiveFile)))) {
            byte data[] = new byte[8192];
            for (File file : files) {
                if (file.getName().contains(".zip") || file.isDirectory()) {
                    continue;
                }
                try (BufferedInputStream inputStream = new BufferedInputStream(new FileInputStream(file), 8192)) {
                    String fNamePath = file.getPath();
                    ZipEntry zipEntry = new ZipEntry(fNamePath.substring(fNamePath.lastIndexOf("/") + 1));
                    logZipStream.putNextEntry(zipEntry);
                    int count;
                    while ((count = inputStream.read(data, 0, 8192)) != -1) {
                        logZipStream.write(data, 0, count);
                    }
                }
            }
        }
        return archiveFile;
    }

    private void writeToFile(String textToAppend) {
        if ((currentLogFile == null) || !currentLogFile.exists() || currentLogFile.length() > 10 * 1024 * 1024) {
            currentLogFile = createLogFile();
            pruneOldFiles();
        }
        try (BufferedWriter fileWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(currentLogFile, true), Charset.defaultCharset()))) {
            fileWriter.write(textToAppend);
        } catch (IOException ioe) {
            Log.e("Logger", ioe.getMessage(), ioe);
        }
    }

    private File createLogFile() {
        String curDate = createDateFormat().format(new Date());
        String logFile = appName + '_' + curDate + ".log";

        File dir = getLogDirectory();
        File file = new File(dir, logFile);
        try {
            if (!file.createNewFile()) {
                Log.e("Logger", "Cannot create a new log file");
            }
        } catch (IOException ioe) {
            Log.e("Logger", ioe.getMessage(), ioe);
        }

        try (BufferedWriter fileWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), Charset.defaultCharset()))) {
            fileWriter.write(appName + ' ' + appVersion + ' ' + osRelease + ' ' + deviceModel + '\n');
            fileWriter.write(description + '\n');
        } catch (IOException ioe) {
            Log.e("Logger", ioe.getMessage(), ioe);
        }
        return file;
    }

    private SimpleDateFormat createDateFormat() {
        return new SimpleDateFormat("yyyy-MM-dd__HH-mm-ss", Locale.US);
    }
}
