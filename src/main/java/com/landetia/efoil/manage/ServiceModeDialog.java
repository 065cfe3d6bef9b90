package com.landetia.efoil.manage;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.landetia.efoil.R;
import com.landetia.efoil.help.InstructionsDialog;

/**
 * Lets the user continue or cancel the service mode, or view its instructions.
 */
public class ServiceModeDialog extends FragmentActivity implements View.OnClickListener, InstructionsDialog.DismissListener {
  private static final String TAG = "ServiceModeDialog";
  /**
   * The key to be used to obtain the selected service mode result.
   */
  public static final String EXTRA_SERVICE_MODE = "service_mode";
  private InstructionsDialog instructionsDialog;

  private void bindButton(int id) {
    Button button = findViewById(id);
    button.setOnClickListener(this);
  }

  private void showInstructions() {
    // Reuses the existing dialog if there is one. onInstructionsDismissed clears it, so the next
    // call builds a fresh one.
    if (instructionsDialog == null) {
      instructionsDialog = InstructionsDialog.newInstance(Uri.parse(getString(R.string.instructions_html_url)));
    }
    instructionsDialog.show(getSupportFragmentManager(), "instructions_dialog");
  }

  @Override public void onInstructionsDismissed() {
    instructionsDialog.dismiss();
    instructionsDialog = null;
  }

  @Override public void onBackPressed() {
    Log.d(TAG, "onBackPressed");
    // Back is reported as "Cancel", still with RESULT_OK.
    returnResult("Cancel");
  }

  @Override public void onClick(View view) {
    switch (view.getId()) {
      case R.id.service_mode_learn_btn_id:
        showInstructions();
        break;
      case R.id.service_mode_ok_btn_id:
        returnResult("Continue");
        break;
      case R.id.service_mode_cancel_btn_id:
        returnResult("Cancel");
        // Clicks from any other view are ignored.
        break;
    }
  }

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.service_mode_dialog);
    bindButton(R.id.service_mode_learn_btn_id);
    bindButton(R.id.service_mode_ok_btn_id);
    bindButton(R.id.service_mode_cancel_btn_id);
  }

  /**
   * Every outcome returns RESULT_OK. The caller must read EXTRA_SERVICE_MODE, which is "Continue"
   * or "Cancel", to tell them apart.
   */
  private void returnResult(String result){
    Intent resultIntent = new Intent();
    resultIntent.putExtra(EXTRA_SERVICE_MODE, result);
    setResult(Activity.RESULT_OK, resultIntent);
    finish();
  }
}
