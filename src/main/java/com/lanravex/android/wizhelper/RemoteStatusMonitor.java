/*
 * Reports how long the monitor has run. start() records the start times and schedules a single
 * background task that sends an agent request with the elapsed duration. When persisting is on,
 * the task also rewrites a properties file with that duration, the package, the start and modify
 * times and a control system id. The constructor picks the file's directory and creates it, and
 * stop() shuts the thread down and deletes the file.
 */
package com.lanravex.android.wizhelper;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.SystemClock;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * a status monitor implementation
 *  - describes the spec & usage of monitor service
 *      1. it updates remote status every 1 minute
 *      2. config     : when persist configuration is enabled, the status is also written to a properties file
 *                      (public downloads directory, or the app's external files directory before Android 11)
 */
public class RemoteStatusMonitor {
    private static final Logger log = Logger.getLogger(RemoteStatusMonitor.class);

    Context context;
    /**
     * Decided once, in the constructor, and it governs whether monitorDir and statusFile are set;
     * both stay null when it is false, so every file step checks this flag first.
     */
    boolean persistToFile;

    WizHelperApplication app;
    /**
     * A single thread, so runs never overlap. Once stop() shuts it down it rejects new schedules,
     * so an instance can be started at most once.
     */
    ScheduledExecutorService executor;

    File monitorDir;
    File statusFile;

    /**
     * Wall-clock start, written to the file only. The elapsed-realtime value below gives the
     * duration, so changes to the device clock don't skew it.
     */
    long startTimeMillis;
    long startElapsedMillis;

    /**
     * Only when persistToFile is true is the status file made, written and deleted; the agent
     * status requests run either way.
     */
    public RemoteStatusMonitor(final Context ctx, boolean persistToFile) {
        this.context = ctx;
        this.app = (WizHelperApplication) ctx.getApplicationContext();
        this.persistToFile = persistToFile;
        this.executor = Executors.newSingleThreadScheduledExecutor();
        if (persistToFile) {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
                monitorDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                statusFile = new File(monitorDir, "v_remote_status_monitor.properties");
            } else {
                monitorDir = ctx.getExternalFilesDir("monitor"); // path = mnt/sdcard/Android/data/<package>/files/monitor
                statusFile = new File(monitorDir, "v_remote_status_monitor.properties");
            }
            log.debug("monitor file >> " + statusFile.getAbsolutePath());
            if (!monitorDir.exists()){
                monitorDir.mkdirs();
            }
        }
    }

    /* --------------------- */
    /* lifecycle             */
    /* --------------------- */

    /*package*/ void start() {
        log.info("[begin] remote status monitor " + (persistToFile ? " path = " + statusFile.getAbsolutePath() : ""));
        startTimeMillis = System.currentTimeMillis();
        startElapsedMillis = SystemClock.elapsedRealtime();
        // Initial delay 0 and period 1 minute: the first report goes out immediately with a
        // duration of about 0, then about 60000, 120000 and so on.
        executor.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                long duration = SystemClock.elapsedRealtime() - startElapsedMillis;
                log.debug("update remote status monitor values. duration=" + duration);

                Map<String, String> params = new HashMap<>();
                params.put("duration", String.valueOf(duration));
                app.sendAgentRequest(903, params);
                if (persistToFile) {
                    Properties properties = new Properties();
                    // Uses whichever key the settings map's iterator yields first, or an empty
                    // string when the map is null or empty.
                    String controlSystemId = app.getRemoteSettingsMap() == null || app.getRemoteSettingsMap().isEmpty() ?
                            "" :
                            app.getRemoteSettingsMap().entrySet().iterator().next().getKey();
                    properties.setProperty("packageName", context.getPackageName());
                    properties.setProperty("controlSystemId", controlSystemId);
                    properties.setProperty("startTimeMillis", String.valueOf(startTimeMillis));
                    properties.setProperty("modifyTimeMillis", String.valueOf(System.currentTimeMillis()));
                    properties.setProperty("duration", String.valueOf(duration));
                    FileOutputStream outputStream = null;
                    try {
                        // Opening the stream truncates the file, so each run replaces the previous
                        // contents rather than appending to them.
                        outputStream = new FileOutputStream(statusFile);
                        properties.store(outputStream, context.getPackageName());
                    } catch (Exception e) {
                        // Write errors are caught here so they are only logged; an exception
                        // escaping run() would end the fixed-rate schedule.
                        log.error("", e);
                    } finally {
                        if (outputStream != null) {
                            try {
                                outputStream.close();
                            } catch (IOException ignore) { }
                        }
                    }
                }
            }
        }, 0, 1, TimeUnit.MINUTES);
    }

    /*package*/ void stop() {
        ExecutorService executor = this.executor;
        if (executor != null) {
            // shutdownNow cancels the pending runs and interrupts a run in progress without
            // waiting for it to end.
            executor.shutdownNow();
            // Short-circuits to false without touching the file when persisting is off.
            boolean deleted = persistToFile && statusFile.delete();
            log.info("[end] remove remote status monitor = " + (persistToFile ? " deleted?" + deleted : ""));
        }
    }

}
