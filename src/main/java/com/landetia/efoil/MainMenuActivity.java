/*
 * Entry menu whose three buttons open the update, service and manual screens, and which on
 * creation copies the bundled firmware to storage when FirmwareUtilities reports a new set. The
 * copy runs at once if write-to-storage permission is held, or later from
 * onRequestPermissionsResult once it is granted; a denial leaves it for the next onCreate. The
 * update screen is started for a result, so onActivityResult can start it again when it returns
 * the continue choice, chaining a second update pass.
 */
package com.landetia.efoil;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.landetia.efoil.firmware.FirmwareUtilities;
import com.landetia.efoil.manage.ManageActivity;
import com.landetia.efoil.manage.ServiceActivity;
import com.landetia.efoil.manual.ManualActivity;

/**
 * The main menu: installs the bundled firmware, then starts the update, service and manual
 * screens.
 */
public class MainMenuActivity extends AppCompatActivity implements View.OnClickListener {

  /**
   * MANAGE_REQUEST tags results from the update screen; STORAGE_PERMISSION_REQUEST tags the
   * storage permission prompt.
   */
  private static final int MANAGE_REQUEST = 1;
  private static final int STORAGE_PERMISSION_REQUEST = 2;

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_main_menu);
    findViewById(R.id.menu_update_btn_id).setOnClickListener(this);
    findViewById(R.id.menu_service_btn_id).setOnClickListener(this);
    findViewById(R.id.menu_manual_btn_id).setOnClickListener(this);
    installFirmwares();
  }

  // Installs the bundled firmware while a newer set is pending, once storage may be written
  private void installFirmwares() {
    // Checked first, so the permission prompt appears only when there is something to install.
    if (!FirmwareUtilities.hasNewFirmwares(this))
      return;
    if (ContextCompat.checkSelfPermission(this, WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
      FirmwareUtilities.installBundledFirmwares(this);
    else
      ActivityCompat.requestPermissions(this, new String[]{WRITE_EXTERNAL_STORAGE}, STORAGE_PERMISSION_REQUEST);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    // Only the first result is read because only one permission is requested; an empty array,
    // which the platform sends when the request is cancelled, installs nothing.
    if (requestCode == STORAGE_PERMISSION_REQUEST && grantResults.length > 0
        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
      FirmwareUtilities.installBundledFirmwares(this);
  }

  @Override public void onClick(View view) {
    // Clicks from any other view fall through the switch with no effect.
    switch (view.getId()) {
      case R.id.menu_update_btn_id:
        startManage();
        break;
      case R.id.menu_service_btn_id:
        startActivity(new Intent(this, ServiceActivity.class));
        break;
      case R.id.menu_manual_btn_id:
        startActivity(new Intent(this, ManualActivity.class));
        break;
    }
  }

  private void startManage() {
    startActivityForResult(new Intent(this, ManageActivity.class), MANAGE_REQUEST);
  }

  // "Continue Update" after a Bootloader update goes on with the Application update
  @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // data is null when the update screen finishes without setting a result; calling equals on the
    // constant makes a missing extra count as false instead of throwing.
    if (requestCode == MANAGE_REQUEST && data != null
        && ManageActivity.CONTINUE_CHOICE.equals(data.getStringExtra(ManageActivity.MANAGE_AUTO_KEY)))
      startManage();
  }
}
