/*
 * Configures log4j once per process with a log file in the app's external files directory, falling
 * back to internal storage. It also sets up logcat output, the root and org.apache levels, and a
 * crash handler that logs uncaught exceptions. LogConfig carries the caller's options through
 * chainable setters, and initLogging reads them into a FileLogConfigurator. Later calls return at
 * once because the configurator is kept in a static field.
 */
package app.logging;

import app.util.MediaScanner;

import android.content.Context;

import java.io.File;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public abstract class LogInitializer {

    public static class LogConfig {
        /**
         * Passed to setMaxFileSize: 1024 * 1024 * 3 = 3,145,728 bytes.
         */
        private long maxFileSize = 1024 * 1024 * 3; //3MB
        private int maxBackups = 5;
        private Level level = Level.WARN;      //default log level
        /**
         * name forms both the file name (name + ".log") and the prefix of the logcat tag.
         */
        private String name;
        private boolean debug;

        public LogConfig(String name) {
            this.name = name;
        }

        public LogConfig withLevel(Level level) {
            this.level = level;
            return this;
        }

        public LogConfig withDebug(boolean debug) {
            this.debug = debug;
            return this;
        }
    }

    private static FileLogConfigurator logConfigurator;

    public static void initLogging(Context context, LogConfig logConfig) {

        // The static configurator also serves as the already-initialized flag, so a second call
        // keeps the first configuration even when given a different LogConfig.
        if (logConfigurator != null) {
            return;
        }

        logConfigurator = new FileLogConfigurator();
        logConfigurator.setDebug(logConfig.debug);

        // getExternalFilesDir returns null when external storage is unavailable; the internal
        // files directory is used instead.
        File dir = context.getExternalFilesDir("logs");
        if (dir == null) {
            dir = new File(context.getFilesDir(), "logs");
        }
        if (!dir.exists()) {
            dir.mkdirs();
        }

        String fileName = logConfig.name + ".log";

        File logFile = new File(dir, fileName);

        // yy-MM-dd HH:mm:ss:S 로 밀리세컨드 추가
        // %t(thread name) 추가
        // %C 는 Fully Qualified ClassName 을 표시
        // %M 은 Method 명

        logConfigurator.setFileName(logFile.getAbsolutePath());
        logConfigurator.setFilePattern("%d{yy-MM-dd HH:mm:ss:S} %-5p [%t] %C{1}(%M) - %m%n");
        logConfigurator.setMaxFileSize(logConfig.maxFileSize);

        logConfigurator.setMaxBackupSize(logConfig.maxBackups);

        logConfigurator.setImmediateFlush(true);

        logConfigurator.setUseLogCatAppender(true);
        logConfigurator.setLogCatPattern("- %m%n");
        // The tag is name plus the simple class name; for example, name "app" and class
        // CrashHandler give "app:CrashHandler".
        logConfigurator.setLogCatTagPattern(logConfig.name + ":%C{1}");
        logConfigurator.setRootLevel(logConfig.level);
        // Loggers under org.apache pass only ERROR and above, whatever the root level is.
        logConfigurator.setLevel("org.apache", Level.ERROR);
        logConfigurator.setResetConfiguration(true);
        logConfigurator.configure();

        // Installed after configure(), so the new CrashHandler records the handler present at this
        // moment as its previous handler.
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(context));

        // make the new log file visible through the media scanner
        MediaScanner.scanFile(context, logFile);

        // This is logged at INFO, so with the default WARN root level the line is filtered out.
        Logger.getLogger(context.getClass()).info("initialize logging - rootLevel:" + logConfigurator.getRootLevel() + " f:" + logFile.getAbsolutePath());
    }
}
