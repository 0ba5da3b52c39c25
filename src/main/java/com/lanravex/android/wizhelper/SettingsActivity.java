/*
 * Hosts a preference screen for remote-session display options and the auto-login switch. onCreate
 * reads the stored auto-login flag and passes it in the fragment's arguments. The fragment loads
 * its preferences from XML and fills the orientation, colour and hook-mode choices. Clicking the
 * local pointer, colour mode or hook mode preference sets RESULT_OK on the activity, with an
 * intent naming RemoteActivity. Changes to auto-login are written back through PrefsUtils.
 */
package com.lanravex.android.wizhelper;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import preference.PreferenceFragmentBase;
import app.support.PrefsUtils;

import com.lanravex.android.remote.ColorMode;
import com.lanravex.android.remote.RemoteActivity;

import java.util.ArrayList;
import java.util.List;

public class SettingsActivity extends AppCompatActivity {

	public static class SettingsFragment extends PreferenceFragmentBase
			implements Preference.OnPreferenceClickListener, Preference.OnPreferenceChangeListener {
		WizHelperApplication app;

		/** The system recreates the fragment through this constructor; app is set in onCreate. */
		public SettingsFragment() {
			super();
		}

		/**
		 * Entries and values are built in enum order and stay paired by index. app must be set
		 * first, because getLabel reads resources through it.
		 */
		private void populateColorModes(ListPreference preference) {
			List<String> labels = new ArrayList<String>();
			List<String> values = new ArrayList<String>();
			ColorMode mode;

			// Only the 24-bit and 256-colour modes are offered
			for (int i = 0; i < ColorMode.values().length; ++i) {
				mode = ColorMode.values()[i];
				if (mode == ColorMode.C24bitHigh
						|| mode == ColorMode.C24bitMedium
						|| mode == ColorMode.C24bitLow
						|| mode == ColorMode.C256) {
					labels.add(mode.getLabel(app));
					values.add(mode.getValue());
				}
			}

			String[] ls = new String[labels.size()];
			String[] vs = new String[values.size()];

			labels.toArray(ls);
			values.toArray(vs);

			preference.setEntries(ls);
			preference.setEntryValues(vs);
		}

		private void populateHookModes(ListPreference preference) {
			String[] labels = { getString(R.string.hookmode_driver),
					getString(R.string.hookmode_gdi) };
			// These strings are what the preference stores. They line up by index with the labels
			// above.
			String[] values = { "driver", "gdi" };

			preference.setEntries(labels);
			preference.setEntryValues(values);

		}

		private void populateOrientations(ListPreference preference) {
			String[] labels = { getString(R.string.orientation_auto),
					getString(R.string.orientation_portrait),
					getString(R.string.orientation_landscape) };
			String[] values = { "auto", "portrait", "landscape" };

			preference.setEntries(labels);
			preference.setEntryValues(values);
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			app = (WizHelperApplication) getActivity().getApplicationContext();

			addPreferencesFromResource(R.xml.preference);

			// Each key must exist in R.xml.preference; otherwise findPreference returns null and
			// the listener call on the next line throws.
			populateOrientations(orientationPref = (ListPreference) findPreference("preference_vnc_common_orientation"));
			orientationPref.setOnPreferenceClickListener(this);

			localPointerPref = (CheckBoxPreference) findPreference("preference_vnc_common_local_pointer");
			localPointerPref.setOnPreferenceClickListener(this);

			populateColorModes(colorModePref = (ListPreference) findPreference("preference_vnc_common_colormode"));
			colorModePref.setOnPreferenceClickListener(this);

			populateHookModes(hookModePref = (ListPreference) findPreference("preference_vnc_common_hookmode"));
			hookModePref.setOnPreferenceClickListener(this);

			// The auto-login switch starts from the value the login screen keeps, where changes go.
			CheckBoxPreference autoLoginPref = (CheckBoxPreference) findPreference("preference_auto_login");
			autoLoginPref.setChecked(getArguments().getBoolean("autoLogin"));
			autoLoginPref.setOnPreferenceChangeListener(this);
		}

		ListPreference orientationPref, colorModePref, hookModePref;
		CheckBoxPreference localPointerPref;

		@Override
		public boolean onPreferenceClick(Preference preference) {
			// Orientation clicks are not in this check, so they never set the result. Returning
			// false lets the preference's own click handling, such as opening its dialog,
			// continue.
			if (preference.getKey().equals("preference_vnc_common_local_pointer")
					|| preference.getKey().equals(
							"preference_vnc_common_colormode")
					|| preference.getKey().equals(
							"preference_vnc_common_hookmode")) {
				Intent intent = new Intent(getActivity(), RemoteActivity.class);
				getActivity().setResult(Activity.RESULT_OK, intent);
			}

			return false;
		}

		@Override
		public boolean onPreferenceChange(Preference preference,
				Object newValue) {
			// PrefsUtils stores the flag under "autoLogin", which SettingsActivity reads on the
			// next open. Returning true lets the preference accept the new value as well.
			if (preference.getKey().equals("preference_auto_login")) {
				PrefsUtils.saveValue(app, "autoLogin", (Boolean) newValue);

				return true;
			}

			return false;
		}
	}

	WizHelperApplication app;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		app = (WizHelperApplication) getApplicationContext();
		
		SettingsFragment fragment = null;

		getSupportActionBar().setTitle(R.string.action_settings);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		fragment = new SettingsFragment();
		
		Bundle arg = new Bundle();

		// Defaults to false when the flag has never been saved.
		arg.putBoolean("autoLogin", PrefsUtils.getPrefs(this).getBoolean("autoLogin", false));
		
		fragment.setArguments(arg);
		getSupportFragmentManager().beginTransaction()
				.replace(android.R.id.content, fragment).commit();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
