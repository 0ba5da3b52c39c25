// Stand-in for androidx.fragment.app.FragmentManager: holds the transactions committed before its
// activity starts and runs them at onStart (later ones at once), takes each added fragment through
// onCreate, onCreateView (the view goes into its container), onActivityCreated and onStart, and
// keeps the back stack that Back pops.
package androidx.fragment.app;

import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class FragmentManager {
	final FragmentActivity activity;
	final List<Fragment> fragments = new ArrayList<>();
	private final List<FragmentTransaction> pending = new ArrayList<>();
	private final List<FragmentTransaction> backStack = new ArrayList<>();
	private boolean started;

	FragmentManager(FragmentActivity activity) {
		this.activity = activity;
	}

	public FragmentTransaction beginTransaction() {
		return new FragmentTransaction(this);
	}

	public int getBackStackEntryCount() {
		return backStack.size();
	}

	public boolean popBackStackImmediate() {
		if (backStack.isEmpty()) {
			return false;
		}
		backStack.remove(backStack.size() - 1).reverse();
		return true;
	}

	/**
	 * After start this runs at once; an AndroidX commit is posted to the main thread and runs
	 * later.
	 */
	void commit(FragmentTransaction transaction) {
		if (started) {
			run(transaction);
		} else {
			pending.add(transaction);
		}
	}

	private void run(FragmentTransaction transaction) {
		transaction.run();
		if (transaction.addedToBackStack) {
			backStack.add(transaction);
		}
	}

	void dispatchStart() {
		if (started) {
			for (Fragment fragment : new ArrayList<>(fragments)) {
				fragment.onStart();
			}
			return;
		}
		started = true;
		for (FragmentTransaction transaction : pending) {
			run(transaction);
		}
		pending.clear();
	}

	void add(int containerId, Fragment fragment) {
		fragment.activity = activity;
		fragment.manager = this;
		fragments.add(fragment);
		fragment.onCreate(null);
		ViewGroup container = containerId == 0 ? null : activity.findViewById(containerId);
		fragment.view = fragment.onCreateView(activity.getLayoutInflater(), container, null);
		if (fragment.view != null && container != null) {
			container.addView(fragment.view);
		}
		fragment.onActivityCreated(null);
		fragment.onStart();
	}

	void remove(Fragment fragment) {
		fragments.remove(fragment);
		if (fragment.view != null && fragment.view.getParent() != null) {
			((ViewGroup) fragment.view.getParent()).removeView(fragment.view);
		}
	}
}
