/*
 * Keeps the latest Context and passes it to registered listeners. setContext stores it and calls
 * each listener in turn. addListener first hands the new listener the current context, if there is
 * one, and then registers it. clearContext drops the reference and notifies no one.
 */
package app.context;

import android.content.Context;

import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import kotlin.jvm.internal.Intrinsics;

public final class ContextNotifier {
	/**
	 * A copy-on-write set lets setContext iterate while other threads read it. Adding the same
	 * listener twice keeps one entry, but the listener is still notified on each add.
	 */
	private final Set<ContextListener> listeners = new CopyOnWriteArraySet<>();

	private volatile Context context;

	public final synchronized void addListener(final ContextListener listener) {
		Intrinsics.checkNotNullParameter(listener, "listener");
		Context context = this.context;
		if (context != null) {
			listener.onContextChanged(context);
		}
		listeners.add(listener);
	}

	public final void clearContext() {
		this.context = null;
	}

	public final synchronized void setContext(final Context context) {
		Intrinsics.checkNotNullParameter(context, "context");
		this.context = context;
		Iterator<ContextListener> iterator = this.listeners.iterator();
		while (iterator.hasNext()) {
			iterator.next().onContextChanged(context);
		}
	}
}
