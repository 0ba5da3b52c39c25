// Stand-in for androidx.fragment.app.FragmentTransaction: records add and hide with their reversal,
// which the stand-in FragmentManager runs on commit and on a back-stack pop. replace takes a
// framework fragment (the preference screens), handed on to the activity's framework fragment
// manager.
package androidx.fragment.app;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class FragmentTransaction {
	private final FragmentManager manager;
	private final List<Runnable> actions = new ArrayList<>();
	private final List<Runnable> reversals = new ArrayList<>();
	boolean addedToBackStack;

	FragmentTransaction(FragmentManager manager) {
		this.manager = manager;
	}

	public FragmentTransaction add(int containerViewId, Fragment fragment) {
		actions.add(() -> manager.add(containerViewId, fragment));
		reversals.add(() -> manager.remove(fragment));
		return this;
	}

	public FragmentTransaction replace(int containerViewId, android.app.Fragment fragment) {
		actions.add(() -> manager.activity.getFragmentManager().beginTransaction()
				.replace(containerViewId, fragment).commit());
		return this;
	}

	public FragmentTransaction hide(Fragment fragment) {
		actions.add(() -> setVisibility(fragment, View.GONE));
		reversals.add(() -> setVisibility(fragment, View.VISIBLE));
		return this;
	}

	public FragmentTransaction addToBackStack(String name) {
		addedToBackStack = true;
		return this;
	}

	public int commit() {
		manager.commit(this);
		// Gives the back-stack size, one above AndroidX's entry index; before start, this entry is
		// not yet counted.
		return addedToBackStack ? manager.getBackStackEntryCount() : -1;
	}

	private static void setVisibility(Fragment fragment, int visibility) {
		if (fragment.view != null) {
			fragment.view.setVisibility(visibility);
		}
	}

	void run() {
		actions.forEach(Runnable::run);
	}

	void reverse() {
		for (int i = reversals.size() - 1; i >= 0; i--) {
			reversals.get(i).run();
		}
	}
}
