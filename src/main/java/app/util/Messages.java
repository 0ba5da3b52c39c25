/*
 * UI helpers for Android: themed context wrappers, menu title tinting, toasts and a modal alert
 * dialog. showFatalErrorDialog builds on showAlertDialog, adding the app's error title and an OK
 * action that finishes the calling Activity. showAlertDialog wraps the context in the primary
 * theme and skips showing the dialog if the Activity is already finishing.
 */
package app.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.text.Html;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.ContextThemeWrapper;
import android.view.MenuItem;
import android.widget.Toast;

import com.lanravex.android.remote.R;

public abstract class Messages {

    /**
     * getSystemService may return null; turning that into an exception lets callers use the result
     * without a null check.
     */
    public static ActivityManager getActivityManager(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager == null) {
            throw new UnsupportedOperationException("Could not retrieve ActivityManager");
        }
        return activityManager;
    }

    private final static Intent HELP_INTENT = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.vendor.example/service/service_info0.htm"));

    public static Context wrapWithPrimaryTheme(Context context) {
        return new ContextThemeWrapper(context, R.style.primaryTheme);
    }

    public static Context wrapWithSecondaryTheme(Context context) {
        return new ContextThemeWrapper(context, R.style.secondaryTheme);
    }

    private static int themeFlag = 0;

    /**
     * color is a color resource id resolved through Resources.getColor, not an ARGB value; the
     * span covers the whole title, from 0 to its length.
     */
    public static void tintMenuItemTitle(Context context, MenuItem item, int color) {
        // toString drops any spans already on the title, so earlier styling is replaced.
        SpannableString spanString = new SpannableString(item.getTitle().toString());

        int length = spanString.length();
        Resources resources = context.getResources();
        spanString.setSpan(new ForegroundColorSpan(resources.getColor(color)), 0, length, 0);
        item.setTitle(spanString);
    }

    /**
     * A message that does not wait for the user, shown as a toast.
     */
    public static void show(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    /**
     * message may contain HTML, since showAlertDialog passes it through Html.fromHtml.
     */
    public static void showFatalErrorDialog(final Context context, String message) {
        showAlertDialog(context,
                context.getResources().getString(R.string.errorTitle),
                message,
                android.R.drawable.ic_dialog_alert,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Only an Activity context can be finished; for any other context the
                        // button just closes the dialog.
                        if (context instanceof Activity) {
                            Activity activity = ((Activity) context);
                            if (!activity.isFinishing()) activity.finish();
                        }
                    }
                });

    }

    public static void showAlertDialog(final Context context, String title, String message, int iconResId, DialogInterface.OnClickListener buttonOkListener) {
        android.app.AlertDialog.Builder alert_box = new android.app.AlertDialog.Builder(wrapWithPrimaryTheme(context));
        alert_box.setTitle(title);
        // The message is parsed as HTML, so a literal '<' or '&' in it must be escaped.
        alert_box.setMessage(Html.fromHtml(message));
        // Not cancelable: the back key and touches outside do not dismiss it, which leaves the
        // positive button as the only way out.
        alert_box.setCancelable(false);
        alert_box.setPositiveButton(android.R.string.yes, buttonOkListener);
        alert_box.setIcon(iconResId);

        // Checked just before show(), because showing a dialog for a finishing Activity can throw
        // WindowManager.BadTokenException.
        if (context instanceof Activity) {
            Activity activity = ((Activity) context);
            if (activity.isFinishing())
                return;
        }

        alert_box.show();
    }

}
