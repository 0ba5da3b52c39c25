/*
 * Public entry points that forward job cancellation to JobCancellationKt; cancelJobDefault is the
 * variant that also takes a bit mask and a marker.
 */
package app.coroutine;

import java.util.concurrent.CancellationException;

import jobs.Job;

public abstract class JobCancellation {
    public static final void cancelJob(Job job, CancellationException cause) {
        JobCancellationKt.cancelJobImpl(job, cause);
    }

    /**
     * The mask decides whether cause is dropped before delegating, and marker is not used by the
     * shown code.
     */
    public static void cancelJobDefault(Job job, CancellationException cause, int mask, Object marker) {
        JobCancellationKt.cancelJobImplDefault(job, cause, mask, marker);
    }
}
