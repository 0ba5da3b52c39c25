/*
 * Reads and writes values in one private SharedPreferences file, or in any SharedPreferences the
 * caller passes in. Every write goes through commitValue, which picks the typed put from the
 * value's runtime class and commits synchronously. Removals commit the same way.
 */
package app.support;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Set;

public abstract class PrefsUtils {
	public static SharedPreferences getPrefs(final Context context) {
		return getPrefsFile(context);
	}

	private static SharedPreferences.Editor getEditor(final Context context) {
		return getPrefsFile(context).edit();
	}

	private static SharedPreferences getPrefsFile(final Context context) {
		// All values live in one private file.
		return context.getSharedPreferences("pcas.pref", Context.MODE_PRIVATE);
	}

	public static void saveValue(final Context context, final String key, final Object value) {
		final SharedPreferences.Editor editor = getEditor(context);
		commitValue(editor, key, value);
	}

	private static void commitValue(final SharedPreferences.Editor editor, final String key, final Object value) {
		// Values of any other type, including null and Double, match no branch. commit then runs
		// with nothing changed, and any existing value under the key is kept.
		if (value instanceof Boolean) {
			editor.putBoolean(key, (Boolean)value);
		} else if (value instanceof Float) {
			editor.putFloat(key, (Float)value);
		} else if (value instanceof Integer) {
			editor.putInt(key, (Integer)value);
		} else if (value instanceof Long) {
			editor.putLong(key, (Long)value);
		} else if (value instanceof String) {
			editor.putString(key, (String)value);
		} else if (value instanceof Set) {
			editor.putStringSet(key, (Set<String>)value);
		}
		// commit writes on the calling thread before it returns, unlike apply.
		editor.commit();
	}

	public static void saveToPrefs(final SharedPreferences prefs, final String key, final Object value) {
		final SharedPreferences.Editor editor = prefs.edit();
		commitValue(editor, key, value);
	}

	public static void removeValue(final Context context, final String key) {
		getEditor(context).remove(key).commit();
	}

	public static void removeFromPrefs(final SharedPreferences prefs, final String key) {
		prefs.edit().remove(key).commit();
	}
}
