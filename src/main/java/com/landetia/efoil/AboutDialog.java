/*
 * Shows a string resource in an alert dialog with one OK button; newInstance puts the resource id
 * in the fragment arguments, and onCreateDialog reads it back, so the text survives recreation of
 * the fragment.
 */
package com.landetia.efoil;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;

/**
 * Shows a text about the product.
 */
public class AboutDialog extends DialogFragment {

  private static final String ARG_TEXT = "text";

  public static AboutDialog newInstance(int textRes) {
    AboutDialog dialog = new AboutDialog();
    Bundle args = new Bundle();
    args.putInt(ARG_TEXT, textRes);
    dialog.setArguments(args);
    return dialog;
  }

  @NonNull @Override public Dialog onCreateDialog(Bundle savedInstanceState) {
    // The OK button has no listener, so pressing it only dismisses the dialog.
    return new AlertDialog.Builder(getActivity())
        .setMessage(getArguments().getInt(ARG_TEXT))
        .setPositiveButton(R.string.ok, null)
        .create();
  }
}
