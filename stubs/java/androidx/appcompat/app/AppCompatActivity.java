// Stand-in for androidx.appcompat.app.AppCompatActivity: a FragmentActivity whose support action bar
// is the framework action bar of its theme.
package androidx.appcompat.app;

import androidx.fragment.app.FragmentActivity;

public class AppCompatActivity extends FragmentActivity {
	/**
	 * A new wrapper each call, unlike AppCompat's one cached bar.
	 */
	public ActionBar getSupportActionBar() {
		return getActionBar() == null ? null : new ActionBar(getActionBar());
	}
}
