/*
 * Runs as an Android service that writes app logs and crash traces into timestamp-named files and
 * archives old ones. onCreate opens a FileCache of crash marks and makes itself the default
 * uncaught-exception handler. A background task then opens a new log file with a device header and
 * afterwards zips stale logs. Lines go through writeLine, which flushes each one so crash output
 * reaches the file before the process ends. A crash marks the current log file name in the cache,
 * and archiving moves that mark onto the zip that contains the file; onDestroy restores the
 * earlier handler and closes the writer.
 */
package com.draronex.appcore.log;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;

import com.draronex.diagnostic.framework.ArrayUtil;
import com.draronex.diagnostic.framework.AppContext;
import com.draronex.diagnostic.framework.AppUtils;
import com.draronex.diagnostic.framework.AsyncExecutor;
import com.draronex.diagnostic.framework.DeviceInfo;
import com.draronex.diagnostic.framework.FileCache;
import com.draronex.settings.AdasProfileStore;
import com.draronex.settings.ApplicationProfile;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import diag.log.DiagLog;

import app.archive.FileNameFixer;
import app.archive.FileUtils;

import sequential.BackupPaths;

public class AppLogsCollector extends Service implements Thread.UncaughtExceptionHandler {
    public static final int NO_INDEX = 0;
    /**
     * Maps a log or zip file name to 1 when it holds a crash trace; null until onCreate runs.
     */
    public FileCache errorLogStore;
    /**
     * Null until the background task in onCreate opens it, and again after onDestroy; writeLine
     * drops lines while it is null.
     */
    public BufferedWriter logWriter = null;
    private Thread.UncaughtExceptionHandler previousHandler = null;

    /**
     * Name of the file made by createLogFile, read by uncaughtException to mark that file in
     * errorLogStore.
     */
    public String currentLogName = null;

    /**
     * Moves a file into the archived log directory under the same name, creating the directory
     * first.
     */
    public final void moveFileToDir(String path) {
        File file = new File(path);
        String name = file.getName();
        String esslFolder = BackupPaths.getArchivedLogDir(AppContext.getContext());
        FileUtils.createDir(esslFolder);
        FileUtils.renameFileFast(path, esslFolder + File.separator + name);
    }

    /**
     * Builds one header line from the current time and device and app details; UI version and
     * culture are added only when the stored profile and those parts exist. It ends with a newline
     * and writeLine adds another, leaving a blank line after it.
     */
    public final String buildLogHeader() {
        StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.append("Time: " + new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date()));
        stringBuffer.append(", SN: " + DeviceInfo.getSerialNo(AppContext.getContext()));
        stringBuffer.append(", Model: " + DeviceInfo.getModel(AppContext.getContext()));
        stringBuffer.append(", OS: " + DeviceInfo.getOsVersionName());
        stringBuffer.append(", APP: " + AppUtils.getVerName(AppContext.getContext()));
        ApplicationProfile profile = AdasProfileStore.loadProfile(AppContext.getContext(), false);
        if (profile != null) {
            if (profile.getUiPackage() != null) {
                stringBuffer.append(", UI: " + profile.getUiPackage().getVersionName());
            }
            if (profile.getUserProfile() != null) {
                stringBuffer.append(", Culture: " + profile.getUserProfile().getCulture());
            }
        }
        stringBuffer.append("\n");

        return stringBuffer.toString();
    }

    /**
     * Names the file after the current time in milliseconds, such as 1234567890123.log, so
     * isStaleLogFile can parse the part before the four-character extension.
     */
    public final File createLogFile() {
        currentLogName = System.currentTimeMillis() + ".log";
        File file = new File(BackupPaths.getLogDir(AppContext.getContext()), currentLogName);
        FileUtils.createFile(file);
        return file;
    }

    public final void writeLine(String log) {
        if (logWriter == null || TextUtils.isEmpty(log)) {
            return;
        }
        try {
            logWriter.write(log);
            logWriter.newLine();
            logWriter.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Counts as stale any missing entry, any directory, and any name whose part before the last
     * four characters is not a long, including names shorter than four characters, whose substring
     * throws. Otherwise stale means last modified more than 72 hours ago: 72 × 3,600,000 ms =
     * 259,200,000, so a file untouched for 80 hours (288,000,000 ms) qualifies.
     */
    public final boolean isStaleLogFile(File file) {
        if (file == null || !file.exists()) {
            return true;
        }

        if (!file.isFile()) {
            return true;
        }

        try {
            Long.parseLong(file.getName().substring(NO_INDEX, file.getName().length() - 4));
        } catch (Exception e) {
            return true;
        }

        long h = 259200000L; // 72小時
        long now = System.currentTimeMillis();
        long modifyTime = file.lastModified();
        return (now - modifyTime) > h;
    }

    public final void compressLogFiles() {

        {
            // Clears stale entries from the archive directory before new files are moved into it.
            File errorLog = new File(BackupPaths.getArchivedLogDir(AppContext.getContext()));
            if (errorLog.exists()) {
                File[] staleFiles = errorLog.listFiles(file -> isStaleLogFile(file));
                if (staleFiles != null) {
                    for (File stale : staleFiles) {
                        stale.delete();
                    }
                }
            }
        }


        DiagLog.info("%s pack & compress app logs file start...", "ALC");
        File logs = new File(BackupPaths.getLogDir(AppContext.getContext()));
        // Collects stale files from the active log directory; the file just opened by onCreate is
        // recent and so is left out.
        File[] files = !logs.exists() ? null : logs.listFiles(file -> isStaleLogFile(file));
        if (ArrayUtil.isNullOrEmpty(files)) {
            DiagLog.info("%s pack & compress app logs file count...0", "ALC");
            return;
        }

        DiagLog.info("%s pack & compress app logs file count...%d", "ALC", files.length);
        try {
            // The zip is named after the current time with ".zip", so it never shares a path with
            // one of the listed files.
            String zipFileName = System.currentTimeMillis() + ".zip";
            boolean result = FileNameFixer.zipFiles(Arrays.asList(files), new File(logs, zipFileName));
            // If zipping fails, the originals stay in the log directory and are picked up again on
            // a later run.
            if (result) {
                boolean requireUpload = false;
                for (File log : files) {
                    moveFileToDir(log.getPath());
                    // One crash-marked file is enough: its entry is removed, the zip gets marked
                    // below, and later files are not checked.
                    if (errorLogStore != null && !requireUpload) {
                        if (errorLogStore.getAsObject(log.getName()) != null) {
                            errorLogStore.remove(log.getName());
                            requireUpload = true;
                        }
                    }
                }
                if (requireUpload && errorLogStore != null) {
                    errorLogStore.putAsObject(zipFileName, 1);
                }
            }
        } catch (IOException ex) {
            DiagLog.errorAlways("%s pack & compress app logs file fail: %s", "ALC", ex.getMessage());
        }
        DiagLog.info("%s pack & compress app logs file end...", "ALC");
    }

    @Override
    public final void onCreate() {
        super.onCreate();
        errorLogStore = FileCache.get(AppContext.getContext(), "APP_ERROR_LOG");
        DiagLog.info("%s app logs collector on create...s1", "ALC");
        // Replaces any previous default handler. uncaughtException passes each exception on to it.
        previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
        DiagLog.info("%s app logs collector on create...s2", "ALC");
        // The writer stage runs first and compression is chained after it on EVENTEXECUTORS, so
        // the new log file exists and has its header before the directory is scanned.
        AsyncExecutor.runAsync(() -> {
            try {
                logWriter = new BufferedWriter(new FileWriter(createLogFile(), true));
                writeLine(buildLogHeader());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }).thenRunAsync(() -> compressLogFiles(), AsyncExecutor.EVENTEXECUTORS);
        DiagLog.info("%s app logs collector on create...s3", "ALC");
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // Restores the earlier handler only if this service is still the installed one, leaving in
        // place any handler set since then.
        if (Thread.getDefaultUncaughtExceptionHandler() == this) {
            Thread.setDefaultUncaughtExceptionHandler(previousHandler);
        }
        FileUtils.closeCloseableObjectSecurity(logWriter);
        logWriter = null;
        DiagLog.errorAlways("%s app logs collector on destroy...", "ALC");
    }

    @Override
    public final IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public final void uncaughtException(Thread t, Throwable e) {
        String s = "";
        Writer writer = null;

        PrintWriter printWriter = null;

        try {

            writer = new StringWriter();

            printWriter = new PrintWriter(writer);

            e.printStackTrace(printWriter);

            // Marks the current log file before writing the trace, so compressLogFiles will carry
            // the mark onto its zip.
            if (!TextUtils.isEmpty(s = currentLogName) && errorLogStore != null) {
                errorLogStore.putAsObject(s, 1);
            }

            s = new StringBuffer()
                    .append("------------------------- Uncaught Exception -------------------------\n")
                    .append(writer.toString())
                    .append("------------------------- Uncaught Exception -------------------------\n")
                    .toString();

            writeLine(s);

            e.printStackTrace();

        } catch (Exception exception) {

            // Failures while logging are only printed, so the exception still reaches the previous
            // handler below.
            exception.printStackTrace();

        } finally {

            FileUtils.closeCloseableObjectSecurity(printWriter);
            FileUtils.closeCloseableObjectSecurity(writer);
        }
        // Without a previous handler the process is killed and exit status 10 is requested.
        if (previousHandler != null) {
            previousHandler.uncaughtException(t, e);
        } else {
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(10);
        }
    }
}
