/*
 * Package-private bodies behind JobCancellation; cancelJobImplDefault loops back through
 * JobCancellation.cancelJob, which lands in cancelJobImpl.
 */
package app.coroutine;

import java.util.concurrent.CancellationException;

import jobs.Job;

abstract class JobCancellationKt {
    public static final void cancelJobImpl(Job job, CancellationException cause) {
        // The job is cancelled with the shared CancellationKeys.instance element as its argument.
        job.cancel(CancellationKeys.instance);
    }

    public static void cancelJobImplDefault(Job job, CancellationException cause, int mask, Object marker) {
        // Bit 0 of mask selects null: mask 1 or 3 nulls cause, and mask 0 or 2 keeps it.
        JobCancellation.cancelJob(job, (mask & 1) != 0 ? null : cause);
    }
}
