/*
 * Supplies one shared NonCancellable job element through the interface constant instance; the
 * private constructor keeps INSTANCE the only object of that class.
 */
package app.coroutine;

import jobs.Job;

public interface CancellationKeys extends Job.Key {
    final class NonCancellable implements Job.Element {
        static final NonCancellable INSTANCE = new NonCancellable();
        private NonCancellable() {
        }
    }

    NonCancellable instance = NonCancellable.INSTANCE;

}
