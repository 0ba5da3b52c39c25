// Stand-in for androidx.core.view.OnApplyWindowInsetsListener (the framework View.OnApplyWindowInsetsListener over WindowInsetsCompat).
package androidx.core.view;

import android.view.View;

public interface OnApplyWindowInsetsListener {
	WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets);
}
