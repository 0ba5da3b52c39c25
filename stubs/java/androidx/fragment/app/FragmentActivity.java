// Stand-in for androidx.fragment.app.FragmentActivity: an Activity whose fragment manager runs the
// fragments' transactions from onStart on, and whose Back pops that manager's back stack first.
package androidx.fragment.app;

import android.app.Activity;

public class FragmentActivity extends Activity {
	private final FragmentManager fragmentManager = new FragmentManager(this);

	public FragmentManager getSupportFragmentManager() {
		return fragmentManager;
	}

	@Override
	protected void onStart() {
		super.onStart();
		fragmentManager.dispatchStart();
	}

	@Override
	public void onBackPressed() {
		if (!fragmentManager.popBackStackImmediate()) {
			super.onBackPressed();
		}
	}
}
