/*
 * Modal prompt shown while an upload is paused, offering to resume or abort it. Each choice goes
 * to the DFU service as a local broadcast carrying the action code, and abort also calls the host
 * activity's Listener so the activity can react.
 */
package com.landetia.efoil.dfu.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.landetia.efoil.R;
import com.landetia.efoil.dfu.DfuService;

/**
 * Shown while the upload is paused: resumes it or aborts it.
 */
public class DfuWaitDialog extends DialogFragment {

  public interface Listener {
    void onAbortRequested();
  }

  public static DfuWaitDialog newInstance() {
    return new DfuWaitDialog();
  }

  @NonNull @Override public Dialog onCreateDialog(Bundle savedInstanceState) {
    // Not cancelable, so back or a touch outside cannot dismiss it and leave the upload paused
    // with no choice made.
    setCancelable(false);
    return new AlertDialog.Builder(getActivity())
        .setMessage(R.string.dfu_wait_text)
        .setPositiveButton(R.string.dfu_resume, (dialog, which) -> sendAction(DfuService.ACTION_RESUME))
        .setNegativeButton(R.string.dfu_abort, (dialog, which) -> {
          // The abort broadcast is sent before the activity is told, so the service gets the
          // request even if the activity finishes in response.
          sendAction(DfuService.ACTION_ABORT);
          ((Listener) getActivity()).onAbortRequested();
        })
        .create();
  }

  private void sendAction(int action) {
    Intent intent = new Intent(DfuService.BROADCAST_ACTION);
    intent.putExtra(DfuService.EXTRA_ACTION, action);
    LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
  }
}
