// Stand-in for androidx.swiperefreshlayout.widget.SwipeRefreshLayout: a FrameLayout that keeps the
// refreshing state (the pull gesture, which the app turns off, is left out).
package androidx.swiperefreshlayout.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class SwipeRefreshLayout extends FrameLayout {
	private boolean refreshing;

	public SwipeRefreshLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setColorSchemeColors(int... colors) {
	}

	public boolean isRefreshing() {
		return refreshing;
	}

	/**
	 * Only keeps the flag; nothing is drawn, unlike the real spinner.
	 */
	public void setRefreshing(boolean refreshing) {
		this.refreshing = refreshing;
	}
}
