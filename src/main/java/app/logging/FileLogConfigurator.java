package app.logging;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.RollingFileAppender;
import org.apache.log4j.helpers.LogLog;

/**
 * Configures log4j: a rolling log file on the root logger, plus logcat through LogcatAppender.
 */
public class FileLogConfigurator {

    private boolean debug;
    private String fileName;
    private String filePattern;
    private long maxFileSize;
    private int maxBackupSize;
    private boolean immediateFlush;
    private boolean useLogCatAppender;
    private String logCatPattern;
    private String logCatTagPattern;
    private Level rootLevel;
    private boolean resetConfiguration;
    private final Map<String, Level> levels = new LinkedHashMap<String, Level>();

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setFilePattern(String filePattern) {
        this.filePattern = filePattern;
    }

    public void setMaxFileSize(long maxFileSize) {
        this.maxFileSize = maxFileSize;
    }

    public void setMaxBackupSize(int maxBackupSize) {
        this.maxBackupSize = maxBackupSize;
    }

    public void setImmediateFlush(boolean immediateFlush) {
        this.immediateFlush = immediateFlush;
    }

    public void setUseLogCatAppender(boolean useLogCatAppender) {
        this.useLogCatAppender = useLogCatAppender;
    }

    public void setLogCatPattern(String logCatPattern) {
        this.logCatPattern = logCatPattern;
    }

    public void setLogCatTagPattern(String logCatTagPattern) {
        this.logCatTagPattern = logCatTagPattern;
    }

    public void setRootLevel(Level rootLevel) {
        this.rootLevel = rootLevel;
    }

    public Level getRootLevel() {
        return rootLevel;
    }

    public void setLevel(String loggerName, Level level) {
        levels.put(loggerName, level);
    }

    public void setResetConfiguration(boolean resetConfiguration) {
        this.resetConfiguration = resetConfiguration;
    }

    /**
     * A log file that cannot be opened is reported and left out; logcat output still goes on.
     */
    public void configure() {
        if (resetConfiguration) {
            LogManager.resetConfiguration();
        }
        LogLog.setInternalDebugging(debug);
        Logger root = Logger.getRootLogger();
        try {
            RollingFileAppender file = new RollingFileAppender(new PatternLayout(filePattern), fileName);
            file.setMaximumFileSize(maxFileSize);
            file.setMaxBackupIndex(maxBackupSize);
            file.setImmediateFlush(immediateFlush);
            root.addAppender(file);
        } catch (IOException e) {
            LogLog.error("log file " + fileName, e);
        }
        if (useLogCatAppender) {
            // The second layout makes the logcat tag.
            root.addAppender(new LogcatAppender(new PatternLayout(logCatPattern), new PatternLayout(logCatTagPattern)));
        }
        if (rootLevel != null) {
            root.setLevel(rootLevel);
        }
        for (Map.Entry<String, Level> entry : levels.entrySet()) {
            Logger.getLogger(entry.getKey()).setLevel(entry.getValue());
        }
    }
}
