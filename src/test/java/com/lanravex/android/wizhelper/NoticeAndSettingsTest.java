package com.lanravex.android.wizhelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import app.support.PrefsUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

public class NoticeAndSettingsTest extends WebServiceTestBase {
	@Test
	public void noticePagesDetailAndUp() throws Exception {
		NoticeActivity notices = Robolectric.buildActivity(NoticeActivity.class).setup().visible().get();
		NoticeActivity.NoticeListFragment list = notices.listFragment;
		// Notices come 10 per page out of 23, so the loaded count goes 10, 20, 23.
		waitFor(() -> list.notices.size() == 10);
		assertEquals(23, list.totalCount);

		list.listView.smoothScrollToPosition(9);
		// Selecting the last loaded row loads the next page.
		list.listView.setSelection(9);
		waitFor(() -> list.notices.size() == 20);
		list.listView.setSelection(19);
		waitFor(() -> list.notices.size() == 23);

		// The first row is the newest notice, "Notice 23".
		list.listView.performItemClick(null, 0, 0);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		// The list is hidden while the detail sits on the back stack.
		assertEquals(View.GONE, list.rootView.getVisibility());
		assertEquals(1, notices.getSupportFragmentManager().getBackStackEntryCount());
		View detail = notices.findViewById(R.id.fragment);
		waitFor(() -> "Notice 23".equals(((TextView) ((android.view.ViewGroup) detail).getChildAt(1).findViewById(R.id.title)).getText().toString()));
		WebView content = ((android.view.ViewGroup) detail).getChildAt(1).findViewById(R.id.content);
		// With activity checks on, starting an unhandled intent throws; the client must still
		// return true for a scheme nothing handles.
		shadowOf(app).checkActivities(true);
		assertTrue(shadowOf(content).getWebViewClient().shouldOverrideUrlLoading(content, "nohandler:notice"));

		// The first Up pops the detail; only the second finishes the activity.
		notices.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		assertEquals(View.VISIBLE, list.rootView.getVisibility());
		assertEquals(0, notices.getSupportFragmentManager().getBackStackEntryCount());
		assertFalse(notices.isFinishing());
		notices.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		assertTrue(notices.isFinishing());
	}

	@Test
	public void settingsChoicesAndResult() throws Exception {
		PrefsUtils.saveValue(app, "autoLogin", true);
		ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
		SettingsActivity settings = controller.get();
		SettingsActivity.SettingsFragment fragment = (SettingsActivity.SettingsFragment)
				settings.getFragmentManager().findFragmentById(android.R.id.content);
		ListPreference colorMode = (ListPreference) fragment.findPreference("preference_vnc_common_colormode");
		// Four colour modes, the last being "C256".
		assertEquals(4, colorMode.getEntryValues().length);
		assertEquals("C256", colorMode.getEntryValues()[3]);
		assertEquals(3, fragment.orientationPref.getEntryValues().length);
		assertEquals("gdi", fragment.hookModePref.getEntryValues()[1]);

		// Clicking orientation leaves the result cancelled; clicking colour mode sets it to OK.
		fragment.onPreferenceClick(fragment.orientationPref);
		assertEquals(Activity.RESULT_CANCELED, shadowOf(settings).getResultCode());
		fragment.onPreferenceClick(colorMode);
		assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());

		CheckBoxPreference autoLogin = (CheckBoxPreference) fragment.findPreference("preference_auto_login");
		assertTrue(autoLogin.isChecked());
		// The listener writes the choice to the app's own "autoLogin" preference.
		autoLogin.getOnPreferenceChangeListener().onPreferenceChange(autoLogin, false);
		assertFalse(PrefsUtils.getPrefs(app).getBoolean("autoLogin", true));

		// After recreation the box shows the stored value.
		controller.recreate();
		fragment = (SettingsActivity.SettingsFragment) controller.get().getFragmentManager().findFragmentById(android.R.id.content);
		assertFalse(((CheckBoxPreference) fragment.findPreference("preference_auto_login")).isChecked());
	}
}
