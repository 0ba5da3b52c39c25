// Stand-in for androidx.core.view.WindowInsetsCompat: wraps the framework WindowInsets.
package androidx.core.view;

import android.view.WindowInsets;

public final class WindowInsetsCompat {
	final WindowInsets insets;

	WindowInsetsCompat(WindowInsets insets) {
		this.insets = insets;
	}

	public static final class Type {
		private Type() {
		}

		public static int ime() {
			return WindowInsets.Type.ime();
		}
	}
}
