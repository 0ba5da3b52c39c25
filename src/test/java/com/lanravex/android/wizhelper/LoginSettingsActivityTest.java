package com.lanravex.android.wizhelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.lanravex.android.wizhelper.LoginSettingsActivity.SettingsFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class LoginSettingsActivityTest extends WebServiceTestBase {
	private SettingsFragment open() {
		PreferenceManager.getDefaultSharedPreferences(app).edit().clear().commit();
		LoginSettingsActivity activity = Robolectric.buildActivity(LoginSettingsActivity.class).setup().get();
		// Idling lets the fragment attach before it is looked up.
		shadowOf(Looper.getMainLooper()).idle();
		return (SettingsFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
	}

	/** Types the value into the preference's dialog and presses OK; true when the dialog closed. */
	private static boolean enter(SettingsFragment settings, Preference pref, String value) {
		// An invalid value is refused by leaving the dialog open after OK.
		pref.performClick(settings.getPreferenceScreen());
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		field(dialog.getWindow().getDecorView()).setText(value);
		press(DialogInterface.BUTTON_POSITIVE);
		return !dialog.isShowing();
	}

	/**
	 * Depth-first search for the first EditText in the view tree; null when there is none.
	 */
	private static EditText field(View view) {
		if (view instanceof EditText) {
			return (EditText) view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			EditText found = field(((ViewGroup) view).getChildAt(i));
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	@Test
	public void hostAndPortAreChecked() {
		SettingsFragment settings = open();
		assertFalse(enter(settings, settings.hostPref, "bad host"));
		assertEquals(app.getString(R.string.invalidHostMessage), ShadowToast.getTextOfLatestToast());
		// 0 and 65536 lie outside 1..65535; 99999999999 does not even fit an int.
		for (String port : new String[] {"0", "65536", "99999999999"}) {
			assertFalse(enter(settings, settings.portPref, port));
			assertEquals(app.getString(R.string.invalidPortMessage), ShadowToast.getTextOfLatestToast());
		}
		assertTrue(enter(settings, settings.hostPref, "127.0.0.1"));
		assertTrue(enter(settings, settings.portPref, "65535"));
		// The summary joins host and port into the URL.
		assertEquals("https://127.0.0.1:65535", settings.serverInfoPref.getSummary().toString());
		assertTrue(enter(settings, settings.hostPref, "support.example.com"));
		assertTrue(enter(settings, settings.portPref, "443"));
		// The default host with 443 gives the same URL as web_server_url.
		assertEquals(app.getString(R.string.web_server_url) + "/x", app.getServerInfo().getUrl(app, "/x"));
	}

	@Test
	public void storedServerUrlIsTheOneRequestsUse() throws Exception {
		SettingsFragment settings = open();
		assertEquals("https://support.example.com", settings.serverInfoPref.getSummary().toString());
		assertEquals("443", settings.portPref.getSummary().toString());

		// Toggling SSL makes the scheme match the test server's URL.
		settings.sslPref.performClick(settings.getPreferenceScreen());
		assertTrue(enter(settings, settings.hostPref, "127.0.0.1"));
		// The port is the text after the last colon of the server URL.
		assertTrue(enter(settings, settings.portPref, server.getUrl().replaceAll(".*:", "")));
		assertEquals(server.getUrl(), settings.serverInfoPref.getSummary().toString());
		assertEquals(server.getUrl() + "/x", app.getServerInfo().getUrl(app, "/x"));

		// Start-up must reach the login screen using the stored URL.
		Robolectric.buildActivity(StartUpActivity.class).setup();
		assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
	}
}
