package app.context;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.ContextWrapper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ContextNotifierTest {
	@Test
	public void listenerGetsContextOnAddAndOnEachSet() {
		ContextNotifier notifier = new ContextNotifier();
		List<Context> seen = new ArrayList<>();
		Context first = new ContextWrapper(null), second = new ContextWrapper(null);
		notifier.addListener(seen::add);
		notifier.setContext(first);
		ContextListener late = seen::add;
		notifier.addListener(late);
		notifier.addListener(late);
		notifier.clearContext();
		notifier.setContext(second);
		assertEquals(List.of(first, first, first, second, second), seen);
	}
}
