// Stand-in for androidx.core.view.ViewCompat: each call is handed on to the framework View.
package androidx.core.view;

import android.view.View;
import android.view.WindowInsetsController;

public final class ViewCompat {
	private ViewCompat() {
	}

	public static int getPaddingStart(View view) {
		return view.getPaddingStart();
	}

	public static int getPaddingEnd(View view) {
		return view.getPaddingEnd();
	}

	public static void setOnApplyWindowInsetsListener(View view, OnApplyWindowInsetsListener listener) {
		view.setOnApplyWindowInsetsListener(listener == null ? null
				: (v, insets) -> listener.onApplyWindowInsets(v, new WindowInsetsCompat(insets)).insets);
	}

	public static float getElevation(View view) {
		return view.getElevation();
	}

	public static int getLayoutDirection(View view) {
		return view.getLayoutDirection();
	}

	public static boolean isAttachedToWindow(View view) {
		return view.isAttachedToWindow();
	}

	public static void requestApplyInsets(View view) {
		view.requestApplyInsets();
	}

	public static WindowInsetsControllerCompat getWindowInsetsController(View view) {
		WindowInsetsController controller = view.getWindowInsetsController();
		return controller == null ? null : new WindowInsetsControllerCompat(controller);
	}
}
