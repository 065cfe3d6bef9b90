/*
 * Service-mode screen that reacts to the scanner callbacks of its base class. When a scanned
 * peripheral becomes available, it disconnects, offers the peripheral's multi-line description as
 * an email under the service-mode subject, and closes. A cancelled scan closes the screen through
 * cancelService. selectedPeripheral and servicePending are not declared here, so they come from
 * the base class.
 */
package com.landetia.efoil.manage;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.Log;

import com.landetia.efoil.R;
import com.landetia.efoil.firmware.EmailUtilities;

public final class ServiceActivity extends ScannerBaseActivity {
  private static final String TAG = "ServiceActivity";
  private boolean serviceActive;

  private void resetState(boolean resetPeripheral) {
    if (resetPeripheral) {
      selectedPeripheral = null;
    }
    serviceActive = false;
  }

  private void setupToolbar() {
    Toolbar toolbar = findViewById(R.id.toolbar_actionbar);
    setSupportActionBar(toolbar);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
  }

  /**
   * servicePending is always cleared. Only a confirmed cancel also closes the activity, so passing
   * false leaves the screen open.
   */
  protected void cancelService(boolean confirmed) {
    Log.d(TAG, "serviceCancel");
    servicePending = false;
    if (confirmed) {
      finish();
    }
  }

  @Override protected void onScanCancelled() {
    cancelService(true);
  }

  @Override public void onBackPressed() {
    Log.d(TAG, "onBackPressed");
    stopScan();
    disconnectDevice();
    onPeripheralsFound(null);
    super.finishActivity(RESULT_OK);
  }

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_service);
    setupToolbar();
  }

  @Override protected void onDestroy() {
    super.onDestroy();
  }

  @Override protected void onPause() {
    super.onPause();
  }

  @Override protected void onResume() {
    Log.d(TAG, "onResume");
    super.onResume();
  }

  @Override protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
  }

  /**
   * The steps run in the order disconnect, email, finish. The activity finishes whether or not an
   * email app was found.
   */
  @Override protected void scannedPeripheralAvailable() {
    disconnectDevice();
    sendServiceEmail();
    finish();
  }

  /**
   * selectedPeripheral must be set before this runs, because its description is read before the
   * intent is built.
   */
  protected void sendServiceEmail() {
    String body = selectedPeripheral.toMultilineString();
    Intent email = EmailUtilities.createEmailIntent(
        getString(R.string.service_mode_subject),
        body);
    // The email starts only when some app can handle it. If none can, no email is sent, but
    // scannedPeripheralAvailable still finishes.
    if (email.resolveActivity(getPackageManager()) != null) {
      startActivity(email);
    }
  }
}
