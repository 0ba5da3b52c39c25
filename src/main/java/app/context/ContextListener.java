package app.context;

import android.content.Context;

/**
 * Told the context when it is added to a ContextNotifier that holds one, and on every setContext.
 */
public interface ContextListener {
	void onContextChanged(Context context);
}
