/*
 * Provides a preference screen for the web server address: an SSL checkbox, host and port entries,
 * and a summary that shows the resulting URL. SettingsFragment seeds the SSL box from the scheme
 * of the application's server URL. It then opens edit dialogs whose OK handlers validate input and
 * write back through this fragment's prefs. Each accepted change, and each stored SSL change, ends
 * in updateServerSummary. That method rebuilds the URL from stored values, falls back to the
 * parsed server URL, and stores the result.
 */
package com.lanravex.android.wizhelper;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import java.util.regex.Pattern;

import org.apache.log4j.Logger;

import app.support.DialogUtils;
import app.support.DisplayUtil;
import app.support.PrefsUtils;
import preference.PreferenceFragmentBase;

public class LoginSettingsActivity extends AppCompatActivity {

  /**
   * Shared with the host and port click listeners, which log accepted values through it.
   */
  static final Logger logger = Logger.getLogger(LoginSettingsActivity.class);

  WizHelperApplication appContext;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    appContext = (WizHelperApplication) getApplicationContext();

    getSupportActionBar().setTitle(R.string.loginSettingsTitle);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    SettingsFragment fragment = new SettingsFragment();
    getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // The up arrow enabled in onCreate simply closes this screen.
    if (item.getItemId() == android.R.id.home) {
      finish();
      return true;
    } else {
      return super.onOptionsItemSelected(item);
    }
  }

  public static class SettingsFragment extends PreferenceFragmentBase
    implements Preference.OnPreferenceClickListener, Preference.OnPreferenceChangeListener, SharedPreferences.OnSharedPreferenceChangeListener {

    static final Pattern IPV4_PATTERN = Pattern.compile(
      "^([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])$"
    );
    /**
     * Needs one or more dot-ended labels of 1 to 63 letters, digits or hyphens, with no hyphen at
     * either end, then 2 to 6 letters: my-host.example.com matches, while localhost and -a.com do
     * not.
     */
    static final Pattern HOST_PATTERN = Pattern.compile(
      "^((?!-)[A-Za-z0-9-]{1,63}(?<!-)\\.)+[A-Za-z]{2,6}$"
    );

    WizHelperApplication appContext;
    InputMethodManager inputMethodManager;

    SharedPreferences prefs;

    Preference serverInfoPref;

    CheckBoxPreference sslPref;
    Preference hostPref;
    Preference portPref;

    /**
     * Parsed once from the application's server URL; it supplies the host and port whenever none
     * is stored.
     */
    Uri serverUri;

    @Override
    public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      appContext = (WizHelperApplication) getActivity().getApplicationContext();
      addPreferencesFromResource(R.xml.login_settings);
      inputMethodManager =
        (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
      prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

      // Lets a stored SSL change rebuild the summary; onDestroy removes it again.
      getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

      serverInfoPref = findPreference("settingsWebServerInfo");

      sslPref = (CheckBoxPreference) findPreference("settingsWebServerSsl");
      hostPref = findPreference("settingsWebServerHost");
      portPref = findPreference("settingsWebServerPort");

      sslPref.setOnPreferenceChangeListener(this);
      hostPref.setOnPreferenceClickListener(this);
      portPref.setOnPreferenceClickListener(this);

      serverUri = Uri.parse(appContext.getServerInfo().getWebServerUrl());

      // Seeds SSL only while no URL has been stored and the user has never toggled the box.
      // updateServerSummary below always stores settingsWebServerInfo, so later visits skip this.
      if (prefs.getString("settingsWebServerInfo", null) == null &&
        prefs.getBoolean("settingsWebServerSslChanged", false) == false) {
        // An https scheme checks the box and any other scheme clears it. The result is stored so
        // that updateServerSummary reads the same value.
        if (serverUri.getScheme().startsWith("https")) {
          sslPref.setChecked(true);
        } else {
          sslPref.setChecked(false);
        }
        PrefsUtils.saveToPrefs(prefs, "settingsWebServerSsl", sslPref.isChecked());
      }

      // Runs last because it reads hostPref, portPref, serverInfoPref and serverUri, all assigned
      // above.
      updateServerSummary();
    }

    final void hideKeyboard(View v) {
      inputMethodManager.hideSoftInputFromWindow(
        v.getApplicationWindowToken(), 0
      );
    }

    @Override
    public boolean onPreferenceChange(Preference pref, Object newVal) {

      logger.debug("onPreferenceChange : " + pref.getKey());

      // Only the SSL checkbox has this listener. The stored flag stops onCreate from reseeding
      // SSL, and returning true lets the checkbox persist the new value, which then reaches
      // onSharedPreferenceChanged.
      if (pref.getKey().equals("settingsWebServerSsl")) {
        Boolean newSsl = (Boolean) newVal;

        logger.debug("change : " + newSsl);

        PrefsUtils.saveToPrefs(prefs, "settingsWebServerSslChanged", Boolean.TRUE);

        return true;
      }
      return false;
    }

    @Override
    public boolean onPreferenceClick(Preference pref) {

      String prefKey = pref.getKey();
      // 10 dp converted to pixels, so the padding around the field scales with screen density.
      int padding = DisplayUtil.dpToPx(getActivity(), 10);

      LinearLayout container = new LinearLayout(getActivity());
      container.setPadding(padding, padding, padding, padding);
      container.setOrientation(LinearLayout.VERTICAL);
      container.setLayoutParams(
        new LinearLayout.LayoutParams(
          LinearLayout.LayoutParams.MATCH_PARENT,
          LinearLayout.LayoutParams.MATCH_PARENT
        )
      );

      EditText editText = new EditText(getActivity());
      editText.setSingleLine(true);
      editText.setLayoutParams(
        new LinearLayout.LayoutParams(
          LinearLayout.LayoutParams.MATCH_PARENT,
          LinearLayout.LayoutParams.WRAP_CONTENT
        )
      );
      container.addView(editText);

      AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
      // No handler is set here: the show listener attaches the real OK handler, so invalid input
      // keeps the dialog open.
      builder.setPositiveButton(android.R.string.ok, null);
      builder.setNegativeButton(android.R.string.cancel, null);

      if (prefKey.equals("settingsWebServerHost")) {
        editText.setInputType(InputType.TYPE_CLASS_TEXT);
        // The summary holds the host in effect, as set by updateServerSummary. It serves as both
        // the starting text and the value that marks an entry as unchanged.
        String originalValue = hostPref.getSummary().toString();
        final AlertDialog dialog;

        builder.setTitle(R.string.webServerHostTitle);
        editText.setText(originalValue);
        builder.setView(container);
        dialog = builder.create();
        dialog.setOnShowListener(
          new HostEditShowListener(this, dialog, editText, originalValue, prefKey)
        );

        dialog.show();

      } else if (prefKey.equals("settingsWebServerPort")) {
        editText.setInputType(InputType.TYPE_CLASS_NUMBER);
        String originalValue = portPref.getSummary().toString();
        final AlertDialog dialog;

        builder.setTitle(R.string.webServerPortTitle);
        editText.setText(originalValue);
        builder.setView(container);
        dialog = builder.create();
        // Hides the keyboard on every dismissal of the port dialog, whether through OK or Cancel.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
          @Override
          public void onDismiss(DialogInterface dialog) {
            hideKeyboard(editText);
          }
        });
        dialog.setOnShowListener(
          new PortEditShowListener(this, dialog, editText, originalValue, prefKey)
        );

        dialog.show();

      }
      return false;
    }

    @Override
    public void onDestroy() {
      // Unregistered before base teardown so that no preference change reaches a destroyed
      // fragment.
      getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
      super.onDestroy();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {

      // Only the SSL key triggers a rebuild, so the keys written by updateServerSummary itself do
      // not call it again.
      if (!key.equals("settingsWebServerSsl")) return;

      logger.debug("onSharedPreferenceChanged : " + key);

      updateServerSummary();
    }

    // Builds the server URL from the SSL, host and port settings, shows it and stores it
    final void updateServerSummary() {

      final boolean useSsl = prefs.getBoolean("settingsWebServerSsl", false);
      final String customHost = prefs.getString("settingsWebServerHost", null);
      final String customPort = prefs.getString("settingsWebServerPort", null);

      String host;
      String port;
      String uriString = "";

      uriString += (useSsl) ? "https://" : "http://";

      host = (customHost == null) ? serverUri.getHost() : customHost;
      hostPref.setSummary(host);
      uriString += host;

      if (customPort == null) {
        port = serverUri.getPort() != -1 ?
          String.valueOf(serverUri.getPort()) : useSsl ? "443" : !useSsl ? "80" : null;
        if (serverUri.getPort() != -1) uriString += ":" + serverUri.getPort();
        else {
          if (useSsl) port = "443";
          else if (!useSsl) port = "80";
        }
      } else {
        port = customPort;
        if (useSsl && !port.equals("443")) uriString += ":" + port;
        else if (!useSsl && !port.equals("80")) uriString += ":" + port;
      }
      portPref.setSummary(port);

      serverInfoPref.setSummary(uriString);
      // The URL goes to webServerHostAndPort only when it differs from the application's own, and
      // otherwise that key is removed. settingsWebServerInfo is written either way.
      if (!uriString.equals(appContext.getServerInfo().getWebServerUrl())) {
        logger.debug("saved. " + uriString);
        PrefsUtils.saveToPrefs(prefs, "webServerHostAndPort", uriString);
        PrefsUtils.saveToPrefs(prefs, "settingsWebServerInfo", uriString);
      } else {
        logger.debug("removed. settings web host and port.");
        PrefsUtils.removeFromPrefs(prefs, "webServerHostAndPort");
        PrefsUtils.saveToPrefs(prefs, "settingsWebServerInfo", uriString);
      }
    }

    final boolean validateHost(String value, boolean v4Check) {

      if (v4Check && IPV4_PATTERN.matcher(value).matches()) {
        DialogUtils.showMessage(getContext(), R.string.ipAddressNotAllowedMessage);
        return false;
      }

      if (!IPV4_PATTERN.matcher(value).matches() &&
        !HOST_PATTERN.matcher(value).matches()) {
        DialogUtils.showMessage(getContext(), R.string.invalidHostMessage);
        return false;
      }

      return true;
    }

    /**
     * Accepts 1 to 65535, so 0 and 70000 are refused. Text that parseInt cannot read, including
     * 99999999999, which is too large for int, ends in the catch with the same message.
     */
    final boolean validatePort(String value) {

      try {
        int number = Integer.parseInt(value);

        if (number <= 0 || number > 65535) {
          DialogUtils.showMessage(getContext(), R.string.invalidPortMessage);
          return false;
        }

        return true;

      } catch (Exception e) {

        DialogUtils.showMessage(getContext(), R.string.invalidPortMessage);

        return false;
      }
    }
  }
}
