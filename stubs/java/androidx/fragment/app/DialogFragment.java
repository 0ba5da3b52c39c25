// Stand-in for androidx.fragment.app.DialogFragment: a Fragment added without a container by show;
// when it shows as a dialog, the dialog from onCreateDialog (a plain Dialog of the style's theme
// holding the fragment's view by default) is made once the view exists and shown in onStart.
package androidx.fragment.app;

import android.app.Dialog;
import android.os.Bundle;

public class DialogFragment extends Fragment {
	public static final int STYLE_NO_FRAME = 2;

	private int theme;
	private boolean showsDialog = true;
	private Dialog dialog;

	/**
	 * The style is ignored here; in AndroidX, STYLE_NO_FRAME drops the dialog's title.
	 */
	public void setStyle(int style, int theme) {
		this.theme = theme;
	}

	public void setShowsDialog(boolean showsDialog) {
		this.showsDialog = showsDialog;
	}

	public Dialog getDialog() {
		return dialog;
	}

	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new Dialog(getActivity(), theme);
	}

	public void show(FragmentManager manager, String tag) {
		if (manager.fragments.contains(this)) {
			throw new IllegalStateException("Fragment already added: " + tag);
		}
		manager.beginTransaction().add(0, this).commit();
	}

	public void dismiss() {
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
		manager.remove(this);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		if (showsDialog) {
			dialog = onCreateDialog(savedInstanceState);
			if (view != null) {
				dialog.setContentView(view);
			}
		}
	}

	@Override
	public void onStart() {
		if (dialog != null) {
			dialog.show();
		}
	}
}
