/*
 * Starts package-install views and looks up installed package info. installApk turns a file into a
 * file Uri and passes it through viewUri to viewUriForResult. That method builds an ACTION_VIEW
 * intent typed as an APK archive and starts it either for a result or as a plain activity.
 */
package app.support;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import java.io.File;

import org.apache.log4j.Logger;

public abstract class IntentUtils {
	private final static Logger log = Logger.getLogger(IntentUtils.class);

	public static void installApk(final Context context, final File file) {
		if (file == null) {
			return;
		} else {
			// A null file returns before any Uri or intent is built.
			final Uri uri = Uri.fromFile(file);
			viewUri(context, uri);
		}
	}

	public static void viewUri(final Context context, final Uri uri) {
		viewUriForResult(context, uri, null);
	}

	public static void viewUriForResult(final Context context, final Uri uri, final Integer requestCode) {
		final Intent intent = createViewIntent(uri);
		// A request code takes effect only with an Activity context. Otherwise the code is ignored
		// and the intent is started as a plain activity.
		if (requestCode != null && context instanceof Activity) {
			((Activity)context).startActivityForResult(intent, requestCode);
		} else {
			// A non-Activity context needs FLAG_ACTIVITY_NEW_TASK.
			if (!(context instanceof Activity)) {
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			}
			context.startActivity(intent);
		}
	}

	/**
	 * Every intent built here carries the APK archive MIME type, so viewUri on any Uri asks for a
	 * handler of that package type.
	 */
	public static Intent createViewIntent(final Uri uri){
		final Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(uri, "application/vnd.android.package-archive");
		return intent;
	}

	public static PackageInfo getPackageInfo(final Context context, final String packageName) {
		PackageInfo packageInfo;
		try {
			packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
		} catch (final PackageManager.NameNotFoundException ex) {
			// A package that is not installed yields null after the error is logged.
			log.error("", ex);
			packageInfo = null;
		}
		return packageInfo;
	}
}
