// Stand-in for androidx.fragment.app.Fragment: a plain fragment that the stand-in FragmentManager
// drives (onCreate, onCreateView, onActivityCreated, onStart); only the members the app calls.
package androidx.fragment.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class Fragment {
	FragmentActivity activity;
	FragmentManager manager;
	View view;
	private Bundle arguments;

	public final FragmentActivity getActivity() {
		return activity;
	}

	public final FragmentManager getParentFragmentManager() {
		return manager;
	}

	public void setArguments(Bundle arguments) {
		this.arguments = arguments;
	}

	public final Bundle getArguments() {
		return arguments;
	}

	/**
	 * Before attaching this throws NullPointerException; AndroidX throws IllegalStateException.
	 */
	public final String getString(int resId) {
		return activity.getString(resId);
	}

	public final String getString(int resId, Object... formatArgs) {
		return activity.getString(resId, formatArgs);
	}

	public void startActivity(Intent intent) {
		activity.startActivity(intent);
	}

	public void onCreate(Bundle savedInstanceState) {
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return null;
	}

	public void onActivityCreated(Bundle savedInstanceState) {
	}

	public void onStart() {
	}
}
