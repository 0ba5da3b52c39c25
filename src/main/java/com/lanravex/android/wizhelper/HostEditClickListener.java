/*
 * Handles the OK button of the host dialog. Empty or unchanged text just closes the dialog. New
 * text goes to validateHost with the IPv4 check off, so addresses are accepted. A valid host is
 * saved under the dialog's key, the summaries are rebuilt, the keyboard is hidden and the dialog
 * closes. A rejected host leaves the dialog open behind the error message.
 */
package com.lanravex.android.wizhelper;

import app.support.PrefsUtils;

import android.view.View;

class HostEditClickListener implements View.OnClickListener {

  final HostEditShowListener showListener;

  HostEditClickListener(HostEditShowListener showListener) {
    this.showListener = showListener;
  }

  @Override
  public void onClick(View v) {

    String newValue = showListener.editText.getText().toString();

    if (newValue.isEmpty()) {
      showListener.dialog.dismiss();
    } else {
      if (newValue.equals(showListener.originalValue)) {
        showListener.dialog.dismiss();
      } else {
        if (showListener.settingsFragment.validateHost(newValue, false)) {

          LoginSettingsActivity.logger.debug("change : " + newValue);

          PrefsUtils.saveToPrefs(
            showListener.settingsFragment.prefs,
            showListener.key,
            newValue
          );
          showListener.settingsFragment.updateServerSummary();
          showListener.settingsFragment.hostPref.setSummary(newValue);
          showListener.settingsFragment.hideKeyboard(showListener.editText);
          showListener.dialog.dismiss();
        }
      }
    }
  }
}
