/*
 * Attaches the port dialog's OK handling once the dialog is shown, because the dialog's buttons
 * exist only from then on. Its final fields carry the fragment, dialog, text field, starting value
 * and preference key to PortEditClickListener, which reads them directly.
 */
package com.lanravex.android.wizhelper;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Button;
import android.widget.EditText;

class PortEditShowListener implements DialogInterface.OnShowListener {

  final LoginSettingsActivity.SettingsFragment settingsFragment;
  final AlertDialog dialog;
  final EditText editText;
  final String originalValue;
  final String key;

  PortEditShowListener(LoginSettingsActivity.SettingsFragment settingsFragment, AlertDialog dialog, EditText editText, String originalValue, String key) {
    this.settingsFragment = settingsFragment;
    this.dialog = dialog;
    this.editText = editText;
    this.originalValue = originalValue;
    this.key = key;
  }

  @Override
  public void onShow(DialogInterface dialog) {

    // Replacing the button's own click listener stops the dialog from closing on every OK tap.
    Button positiveButton = this.dialog.getButton(AlertDialog.BUTTON_POSITIVE);
    positiveButton.setOnClickListener(
      new PortEditClickListener(this)
    );
  }
}
