/*
 * Maps each log4j event to the android.util.Log call for its level: FATAL to wtf, ERROR to e, WARN
 * to w, INFO to i, DEBUG to d and TRACE to v. Every call formats the event twice, once for the tag
 * and once for the message. An event whose level matches none of these integer values is dropped.
 */
package app.logging;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Layout;
import org.apache.log4j.Level;
import org.apache.log4j.Priority;
import org.apache.log4j.spi.LoggingEvent;

/**
 * Sends log4j events to logcat. Each event is formatted twice: tagLayout builds the tag and
 * the main layout builds the message text.
 */
public class LogcatAppender extends AppenderSkeleton {

    /**
     * Kept here rather than in AppenderSkeleton, which holds only the single message layout set
     * through setLayout.
     */
    protected Layout tagLayout;

    /**
     * setLayout stores the message layout in AppenderSkeleton, and getLayout() returns it in
     * append.
     */
    public LogcatAppender(Layout layout, Layout tagLayout) {
        this.tagLayout = tagLayout;
        this.setLayout(layout);
    }

    /**
     * Get the tag layout.
     *
     * @return the tag layout.
     */
    public Layout getTagLayout() {
        return tagLayout;
    }

    /**
     * Nothing to release, since this appender keeps no streams of its own.
     */
    public void close() {

    }

    /**
     * Returning true tells log4j configuration that a layout is needed; append calls
     * getLayout().format on every event, so a null layout would fail there.
     */
    public boolean requiresLayout() {
        return true;
    }

    /**
     * AppenderSkeleton.doAppend calls this after its threshold and filter checks; the integer
     * value of the event's level selects the Log method.
     */
    protected void append(final LoggingEvent loggingEvent) {
        // Matching uses exact integer values, so a custom level between the standard ones falls
        // through with no output.
        switch (loggingEvent.getLevel().toInt()) {
            case Priority.FATAL_INT:
                // The overload with a throwable is chosen only when the event carries
                // ThrowableInformation, so logcat prints that stack trace below the message.
                if (loggingEvent.getThrowableInformation() != null)
                    android.util.Log.wtf(
                            getTagLayout().format(loggingEvent),
                            getLayout().format(loggingEvent),
                            loggingEvent.getThrowableInformation().getThrowable()
                    );
                else
                    android.util.Log.wtf(
                            getTagLayout().format(loggingEvent),
                            getLayout().format(loggingEvent)
                    );
                // Each case ends with break; without it one event would also be written at every
                // case listed below it.
                break;
            case Priority.ERROR_INT:
                if (loggingEvent.getThrowableInformation() != null)
                    android.util.Log.e(
                            getTagLayout().format(loggingEvent),
                            getLayout().format(loggingEvent),
                            loggingEvent.getThrowableInformation().getThrowable()
                    );
                else
                    android.util.Log.e(
                            getTagLayout().format(loggingEvent),
                            getLayout().format(loggingEvent)
                    );
                break;
            case Priority.WARN_INT:
                if (loggingEvent.getThrowableInformation() != null)
                    android.util.Log.w(
                            getTagLayout().format(loggingEvent),
                            getLayout().format(loggingEvent),
                            loggingEvent.getThrowableInformation().getThrowable()
                    );
                else
                    android.util.Log.w(
                            getTagLayout().format(loggingEvent),
                            getLayout().format(loggingEvent)
                    );
                break;
            case Priority.INFO_INT:
                if (loggingEvent.getThrowableInformation() != null)
                    android.util.Log.i(
                            getTagLayout().format(loggingEvent),
                            getLayout().format(loggingEvent),
                            loggingEvent.getThrowableInformation().getThrowable()
                    );
                else
                    android.util.Log.i(
                            getTagLayout().format(loggingEvent),
                            getLayout().format(loggingEvent)
                    );
                break;
            case Priority.DEBUG_INT:
                if (loggingEvent.getThrowableInformation() != null)
                    android.util.Log.d(
                            getTagLayout().format(loggingEvent),
                            getLayout().format(loggingEvent),
                            loggingEvent.getThrowableInformation().getThrowable()
                    );
                else
                    android.util.Log.d(
                            getTagLayout().format(loggingEvent),
                            getLayout().format(loggingEvent)
                    );
                break;
            // TRACE maps to verbose, the lowest logcat severity.
            case Level.TRACE_INT:
                if (loggingEvent.getThrowableInformation() != null)
                    android.util.Log.v(
                            getTagLayout().format(loggingEvent),
                            getLayout().format(loggingEvent),
                            loggingEvent.getThrowableInformation().getThrowable()
                    );
                else
                    android.util.Log.v(
                            getTagLayout().format(loggingEvent),
                            getLayout().format(loggingEvent)
                    );
                break;
        }
    }
}
