/*
 * Wraps a DialogFragment that shows a frameless loading layout under a fragment tag. The
 * constructors supply the default tag and showsDialog false, and each creates the fragment once.
 * show and dismiss both act on that same instance. The fragment keeps showsDialog in its arguments
 * and applies it in onCreate.
 */
package app.support;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import org.apache.log4j.Logger;

public class LoadingDialog {

	private final static Logger log = Logger.getLogger(LoadingDialog.class);

	private FragmentManager fragmentManager;
	private String tag;
	private LoadingFragment dialog;
    private boolean showsDialog;

	public LoadingDialog(final FragmentManager fragmentManager) {
		this(fragmentManager, "loading_dialog_fragment");
	}

	/**
	 * Exceptions thrown by the fragment's dismiss are logged and swallowed, so a failing dismiss
	 * never reaches the caller.
	 */
	public LoadingDialog dismiss() {
        try {
    		dialog.dismiss();
        } catch(Exception ex) {
    		log.error("", ex);
        }
		return this;
	}

	/**
	 * show is not guarded. Showing the same instance twice, or after the FragmentManager has saved
	 * its state, lets FragmentManager throw to the caller.
	 */
	public LoadingDialog show() {
		dialog.show(fragmentManager, tag);
		return this;
	}

	public LoadingDialog(final FragmentManager fragmentManager, final String tag) {
		this(fragmentManager, tag, false);
	}

    public LoadingDialog(final FragmentManager fragmentManager, final String tag, final boolean showsDialog)  {
		this.fragmentManager = fragmentManager;
		this.tag = tag;
        this.showsDialog = showsDialog;
		this.dialog = new LoadingFragment(showsDialog);
	}

	public static class LoadingFragment extends DialogFragment {

		/**
		 * The system recreates a fragment through its public no-argument constructor, so
		 * showsDialog travels in the arguments.
		 */
		public LoadingFragment() {
		}

		public LoadingFragment(boolean showsDialog) {
			Bundle arguments = new Bundle();
			arguments.putBoolean("showsDialog", showsDialog);
			setArguments(arguments);
        }
		@Override
		public void onCreate(final Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// The no-frame style with the loading theme is applied before the dialog is created.
			setStyle(STYLE_NO_FRAME, R.style.loadingDialog);
            // With false, the fragment creates no Dialog window and its view is handled as an
            // ordinary fragment view.
            setShowsDialog(getArguments().getBoolean("showsDialog"));
		}

		@Override
		public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
			// attachToRoot is false because the fragment machinery attaches the returned view
			// itself.
			View root = inflater.inflate(R.layout.loading_dialog, container, false);
			return root;
		}
	}
}
