package app.support;

import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import app.util.Messages;

public abstract class DialogUtils {

	public static void showFieldError(final EditText edit, final int msgRes) {
		edit.setError(edit.getContext().getString(msgRes));
	}

	public static void showAlertRes(final Context context, final int titleRes, final int msgRes) {
		showAlert(context, context.getString(titleRes), context.getString(msgRes));
	}

	/**
	 * An OK dialog with the title; a null message shows an empty one.
	 */
	public static void showAlert(final Context context, final String title, final String msg) {
		Messages.showAlertDialog(context, title, msg == null ? "" : msg, android.R.drawable.ic_dialog_alert, null);
	}

	public static void showAlert(final Context context, final int msgRes) {
		showAlert(context, null, context.getString(msgRes));
	}

	/**
	 * A short message that does not wait for the user, shown as a toast.
	 */
	public static void showMessage(final Context context, final int msgRes) {
		Toast.makeText(context, msgRes, Toast.LENGTH_SHORT).show();
	}

	public static void showMessage(final View view, final int msgRes) {
		showMessage(view.getContext(), msgRes);
	}

	public static void showSnackbar(final View view, final int msgRes) {
		showMessage(view.getContext(), msgRes);
	}
}
