/*
 * Loads the page at the Uri given to newInstance into a WebView inside an alert dialog, and on any
 * dismissal notifies the host activity if it implements DismissListener.
 */
package com.landetia.efoil.help;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.webkit.WebView;

import com.landetia.efoil.R;

/**
 * Shows the page at a Uri; the hosting activity hears when it is closed.
 */
public class InstructionsDialog extends DialogFragment {

  private static final String ARG_URI = "uri";

  public interface DismissListener {
    void onInstructionsDismissed();
  }

  public static InstructionsDialog newInstance(Uri uri) {
    InstructionsDialog dialog = new InstructionsDialog();
    Bundle args = new Bundle();
    args.putParcelable(ARG_URI, uri);
    dialog.setArguments(args);
    return dialog;
  }

  @NonNull @Override public Dialog onCreateDialog(Bundle savedInstanceState) {
    WebView webView = new WebView(getActivity());
    // The Uri must have been supplied through newInstance; it is turned back into a string for
    // loadUrl.
    webView.loadUrl(getArguments().getParcelable(ARG_URI).toString());
    return new AlertDialog.Builder(getActivity())
        .setView(webView)
        .setPositiveButton(R.string.instructions_close, null)
        .create();
  }

  @Override public void onDismiss(DialogInterface dialog) {
    super.onDismiss(dialog);
    // The instanceof check makes the listener optional; onDismiss runs however the dialog goes
    // away, such as back or the close button.
    if (getActivity() instanceof DismissListener) {
      ((DismissListener) getActivity()).onInstructionsDismissed();
    }
  }
}
