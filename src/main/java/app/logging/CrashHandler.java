/*
 * Handles uncaught exceptions by writing the full stack trace to the log4j log and echoing it to
 * standard error. It then passes the exception to whichever default handler was installed before
 * this object was created.
 */
package app.logging;

import android.content.Context;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.apache.log4j.Logger;

public class CrashHandler implements Thread.UncaughtExceptionHandler {

    private Context context;

    /** The default handler before this one, which ends the process after the trace is logged. */
    private final Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();

    private static final Logger log = Logger.getLogger(CrashHandler.class);

    public CrashHandler(Context context) {
        this.context = context;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable cause) {
        // The trace is rendered into a string so it becomes the message text, while the throwable
        // itself is also passed to log.error.
        StringWriter stringWriter = new StringWriter();
        PrintWriter printWriter = new PrintWriter(stringWriter);
        cause.printStackTrace(printWriter);
        final String stackTrace = stringWriter.toString();
        printWriter.close();

        log.error(stackTrace, cause);

        cause.printStackTrace();

        // previousHandler is captured when this object is constructed; if no default handler
        // existed then, this method just returns after logging.
        if (previousHandler != null) {
            previousHandler.uncaughtException(thread, cause);
        }
    }
}
