package app.support;

import android.os.AsyncTask;

public abstract class AsyncTaskRunner {

	/**
	 * Runs the task on the thread pool. It is handed an empty Void[], the type its
	 * doInBackground casts its arguments to.
	 */
	@SuppressWarnings({"rawtypes", "unchecked"})
	public static void execute(final AsyncTask task) {
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Object[]) new Void[0]);
	}
}
