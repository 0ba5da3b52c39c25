package app.logging;

import static org.junit.Assert.*;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.nio.file.Files;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LogInitializerTest {

    @Test
    public void logsGoToTheFileAndLogcatAndCrashesAreLogged() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Throwable[] handedOn = new Throwable[1];
        try {
            Thread.setDefaultUncaughtExceptionHandler((thread, cause) -> handedOn[0] = cause);
            // The application already set logging up at its start; only the first call configures it.
            java.lang.reflect.Field configured = LogInitializer.class.getDeclaredField("logConfigurator");
            configured.setAccessible(true);
            configured.set(null, null);
            LogInitializer.initLogging(context, new LogInitializer.LogConfig("support").withLevel(Level.INFO));
            File file = new File(context.getExternalFilesDir("logs"), "support.log");
            String log = new String(Files.readAllBytes(file.toPath()));
            assertTrue(log, log.matches("(?s)\\d\\d-\\d\\d-\\d\\d [\\d:]+ INFO  \\[.+\\] LogInitializer\\(initLogging\\) - initialize logging - rootLevel:INFO f:.*support.log\n"));

            Logger.getLogger("org.apache.http").warn("hidden");
            Logger.getLogger(LogInitializerTest.class).debug("below the root level");
            IllegalStateException boom = new IllegalStateException("boom");
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), boom);
            assertSame(boom, handedOn[0]);
            log = new String(Files.readAllBytes(file.toPath()));
            assertTrue(log, log.contains("ERROR [") && log.contains("CrashHandler(uncaughtException) - java.lang.IllegalStateException: boom"));
            assertFalse(log, log.contains("hidden") || log.contains("below the root level"));

            ShadowLog.LogItem item = ShadowLog.getLogsForTag("support:CrashHandler").get(0);
            assertEquals(Log.ERROR, item.type);
            assertTrue(item.msg, item.msg.startsWith("- java.lang.IllegalStateException: boom"));
            assertEquals("boom", item.throwable.getMessage());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
    }
}
