/*
 * Shows a confirmation dialog whose confirm button works only while the agree box is checked. When
 * a signature is required, it also needs enough strokes on an embedded SignatureView, and it hands
 * the PNG bytes to the callback, or null when no signature is needed. configure() must run before
 * the dialog is created, because onCreateDialog and the confirm handler read the title, flag and
 * callback it sets. onCreateDialog builds the views, and onStart, which runs after the AlertDialog
 * has made its buttons, wires the confirm button.
 */
package com.lanravex.android.wizhelper;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import app.support.DialogUtils;

public class SignatureDialogFragment extends DialogFragment {

    private Context activity;
    private SignatureCallback callback;

    private LinearLayout contentLayout;
    private FrameLayout signatureContainer;
    private SignatureView signatureView;
    private ImageView clearButton;

    private TextView messageText;
    private CheckBox agreeCheckBox;

    private String title;
    private boolean signatureRequired;

    @Override
    public void onStart() {
        super.onStart();
        AlertDialog dialog = (AlertDialog) getDialog();
        if (dialog != null) {
            // The builder's listener would dismiss the dialog on any click. Replacing the button's
            // own click listener here lets an incomplete signature keep the dialog open.
            Button positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            positiveButton.setEnabled(agreeCheckBox.isChecked()); // disable button (if check box is not checked)
            positiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (agreeCheckBox.isChecked()) {
                        byte[] signature = null;
                        if (signatureRequired) {
                            // drawCount goes up once per finished stroke and clear() resets it, so
                            // at least two strokes since the last clear are needed.
                            if (signatureView.getDrawCount() < 2) {
                                DialogUtils.showMessage(signatureView, R.string.signatureIncomplete);
                                return;
                            }
                            // The bitmap is squeezed to 300x100 whatever the view's aspect ratio.
                            // Export returns null on failure, and that null reaches the callback
                            // as is.
                            signature = signatureView.exportScaledPng(300, 100);
                        }
                        // Dismiss comes first, so the callback runs with the dialog already
                        // closing.
                        dismiss();
                        callback.onSignatureCaptured(signature);
                    }
                }
            });
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        activity = getActivity();
        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
        alertDialogBuilder.setTitle(R.string.dialogTitle);
        View view = getActivity().getLayoutInflater().inflate(R.layout.signature_dialog, null);

        contentLayout = view.findViewById(R.id.signatureLayout);
        // Only made visible here; when no signature is required, the layout keeps whatever
        // visibility its XML gives it.
        if (signatureRequired) {
            contentLayout.setVisibility(View.VISIBLE);
        }

        signatureContainer = view.findViewById(R.id.signatureContainer);
        // Created in code rather than inflated, so its size comes from the container and its
        // bitmap exists only after layout.
        signatureView = new SignatureView(getActivity());
        signatureContainer.addView(signatureView);

        clearButton = view.findViewById(R.id.clearButton);
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signatureView.clear();
            }
        });
        messageText = view.findViewById(R.id.messageText);
        agreeCheckBox = view.findViewById(R.id.agreeCheckBox);
        agreeCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // getDialog() is non-null here because the box can only be toggled once the dialog
                // is showing.
                AlertDialog dialog = (AlertDialog) getDialog();
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(isChecked);
            }
        });
        messageText.setText(title);

        // A listener, even an empty one, is needed for the builder to add the button at all.
        alertDialogBuilder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // click is handled in onStart()
            }
        });

        // Cancel needs no code: the AlertDialog dismisses itself after this listener runs, and the
        // callback is never called.
        alertDialogBuilder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // cancel dialog
            }
        });

        alertDialogBuilder.setView(view);
        AlertDialog alertDialog = alertDialogBuilder.create();
        return alertDialog;
    }

    /**
     * configure internal values
     */
    public void configure(SignatureCallback callback, String title, boolean signatureRequired) {
        this.callback = callback;
        this.title = title;
        this.signatureRequired = signatureRequired;
    }

    public interface SignatureCallback {
        void onSignatureCaptured(byte[] png);
    }

}
