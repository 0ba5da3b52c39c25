/*
 * Handles the OK button of the port dialog. Empty or unchanged text just closes the dialog.
 * Otherwise validatePort must accept the text, for example 8080, before it is saved as a string
 * under the dialog's key and the summaries are rebuilt. A rejected value such as 0 or 70000 leaves
 * the dialog open behind the error message. The keyboard is hidden by the dialog's dismiss
 * listener.
 */
package com.lanravex.android.wizhelper;

import app.support.PrefsUtils;

import android.view.View;

class PortEditClickListener implements View.OnClickListener {

  final PortEditShowListener showListener;

  PortEditClickListener(PortEditShowListener showListener) {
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
        if (showListener.settingsFragment.validatePort(newValue)) {

          LoginSettingsActivity.logger.debug("change : " + newValue);

          PrefsUtils.saveToPrefs(
            showListener.settingsFragment.prefs,
            showListener.key,
            newValue
          );
          showListener.settingsFragment.updateServerSummary();
          showListener.settingsFragment.portPref.setSummary(newValue);
          showListener.dialog.dismiss();
        }
      }
    }
  }
}
