/*
 * Shows a rationale message and, when OK is pressed, passes the stored permission string to the
 * hosting activity through PermissionListener, which makes the actual request. Both the message
 * resource and the permission travel in the fragment arguments.
 */
package com.landetia.efoil;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;

/**
 * Explains why a permission is needed; OK hands the permission to the activity to request.
 */
public class PermissionDialog extends DialogFragment {

  private static final String ARG_TEXT = "text";
  private static final String ARG_PERMISSION = "permission";

  public interface PermissionListener {
    void onPermissionRequest(String permission);
  }

  public static PermissionDialog newInstance(int messageRes, String permission) {
    PermissionDialog dialog = new PermissionDialog();
    Bundle args = new Bundle();
    args.putInt(ARG_TEXT, messageRes);
    args.putString(ARG_PERMISSION, permission);
    dialog.setArguments(args);
    return dialog;
  }

  @NonNull @Override public Dialog onCreateDialog(Bundle savedInstanceState) {
    final Bundle args = getArguments();
    return new AlertDialog.Builder(getActivity())
        .setMessage(args.getInt(ARG_TEXT))
        .setPositiveButton(R.string.ok, (dialog, which) ->
            ((PermissionListener) getActivity()).onPermissionRequest(args.getString(ARG_PERMISSION)))
        .create();
  }
}
