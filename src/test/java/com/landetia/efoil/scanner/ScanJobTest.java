/*
 * End-to-end Robolectric tests of the scan-and-connect flow behind the update and service menu
 * entries. Each test prepares Host, starts a screen from the menu and answers the
 * ServiceModeDialog prompt. Then a DeviceStandIn advertises, no device appears, or the scan fails.
 * The checks cover what the screen shows or toasts and whether it finishes. Host.prepare(false)
 * leaves the coarse location permission to be requested, which one test follows through to a
 * denial. The last test shows that a board with an empty Device Information service is rejected.
 */
package com.landetia.efoil.scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.support.v4.app.DialogFragment;

import com.landetia.efoil.Host;
import com.landetia.efoil.R;
import com.landetia.efoil.manage.ManageActivity;
import com.landetia.efoil.manage.ServiceActivity;
import com.landetia.efoil.manage.ServiceModeDialog;
import com.landetia.efoil.firmware.BleUtilities;
import com.landetia.efoil.stubs.DeviceStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ScanJobTest {

  /**
   * Looks up resource strings in the test application, so expected texts follow the app's own
   * resources.
   */
  private static String string(int id) {
    return RuntimeEnvironment.getApplication().getString(id);
  }

  @Test public void continueFindsConnectsAndReadsTheBoard() {
    Host.prepare(true);
    DeviceStandIn board = Host.device(true, "Foil One", "m1", "ap_0.25.0_bl_0.24.0", null);
    // The advertisement must be queued before the prompt is continued, since only the next scan
    // that starts reports it.
    board.advertise();
    ActivityController<ManageActivity> screen = Host.startFromMenu(R.id.menu_update_btn_id, ManageActivity.class);
    // Continuing the prompt starts the scan that finds the advertised board; connecting then lets
    // the screen read it.
    Host.continueServiceMode(screen);
    Host.connect(board);
    assertEquals("Board", Host.text(screen, R.id.manage_device_type));
    assertEquals("Foil One", Host.text(screen, R.id.manage_device_name));
  }

  @Test public void thePromptCancelsOrTeaches() {
    Host.prepare(true);
    ActivityController<ServiceActivity> screen = Host.startFromMenu(R.id.menu_service_btn_id, ServiceActivity.class);
    // The prompt is built from the intent the service screen started for a result, because
    // Robolectric doesn't launch started activities itself.
    ServiceModeDialog prompt = Robolectric.buildActivity(ServiceModeDialog.class,
        shadowOf(screen.get()).peekNextStartedActivityForResult().intent).setup().get();

    prompt.findViewById(R.id.service_mode_learn_btn_id).performClick();
    Host.idle(0);
    // The learn button opens the instructions page as a dialog fragment under this tag.
    DialogFragment page = (DialogFragment) prompt.getSupportFragmentManager().findFragmentByTag("instructions_dialog");
    assertEquals(string(R.string.instructions_html_url), Host.page(page));
    ((AlertDialog) page.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    Host.idle(0);
    prompt.findViewById(R.id.service_mode_learn_btn_id).performClick();
    Host.idle(0);
    // After the positive button closes the first page, a second learn click must add a new
    // fragment rather than reuse the closed one.
    assertNotSame(page, prompt.getSupportFragmentManager().findFragmentByTag("instructions_dialog"));

    // Cancelling the prompt ends the service screen.
    Host.answer(screen, ServiceModeDialog.class, R.id.service_mode_cancel_btn_id);
    assertTrue(screen.get().isFinishing());
  }

  @Test public void noDeviceOrAScanErrorEndsTheScreen() {
    Host.prepare(true);
    ActivityController<ServiceActivity> screen = Host.startFromMenu(R.id.menu_service_btn_id, ServiceActivity.class);
    Host.continueServiceMode(screen);
    // With nothing advertised, idling 21 lets the scan end with no result, which yields the toast
    // and closes the screen.
    Host.idle(21);
    assertEquals("No active Acme device found", ShadowToast.getTextOfLatestToast());
    assertTrue(screen.get().isFinishing());

    screen = Host.startFromMenu(R.id.menu_service_btn_id, ServiceActivity.class);
    Host.continueServiceMode(screen);
    // Every registered scan callback gets the failure. SCAN_FAILED_INTERNAL_ERROR has the value 3,
    // which the toast reports.
    for (ScanCallback callback : shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks()) {
      callback.onScanFailed(ScanCallback.SCAN_FAILED_INTERNAL_ERROR);
    }
    Host.idle(1);
    assertEquals("Error while scanning for Acme device: 3", ShadowToast.getTextOfLatestToast());
    assertTrue(screen.get().isFinishing());
  }

  @Test public void withoutTheLocationPermissionTheDialogAsksForIt() {
    // Without the permission, continuing shows an explanation dialog instead of scanning.
    Host.prepare(false);
    ActivityController<ServiceActivity> screen = Host.startFromMenu(R.id.menu_service_btn_id, ServiceActivity.class);
    Host.continueServiceMode(screen);
    Host.idle(0);
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals(string(R.string.permission_coarse_location_text), shadowOf(dialog).getMessage().toString());

    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    Host.idle(0);
    // Robolectric records the request instead of prompting. The test answers it by calling
    // onRequestPermissionsResult with the recorded request code and PERMISSION_DENIED.
    String[] asked = shadowOf(screen.get()).getLastRequestedPermission().requestedPermissions;
    assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, asked[0]);
    screen.get().onRequestPermissionsResult(shadowOf(screen.get()).getLastRequestedPermission().requestCode,
        asked, new int[] {PackageManager.PERMISSION_DENIED});
    assertEquals(string(R.string.no_required_permission), ShadowToast.getTextOfLatestToast());
    // After the denial toast, pressing back ends the screen.
    screen.get().onBackPressed();
    assertTrue(screen.get().isFinishing());
  }

  @Test public void aDeviceWithoutDeviceInformationIsNotSupported() {
    Host.prepare(true);
    // No offer calls are made, so the connected board presents a Device Information service
    // without characteristics, and the screen toasts not_supported.
    DeviceStandIn board = new DeviceStandIn(Host.ADDRESS, "Bare", BleUtilities.CUSTOM_CHARACTERISTIC_UUID, null);
    board.advertise();
    ActivityController<ServiceActivity> screen = Host.startFromMenu(R.id.menu_service_btn_id, ServiceActivity.class);
    Host.continueServiceMode(screen);
    Host.connect(board);
    assertEquals(string(R.string.not_supported), ShadowToast.getTextOfLatestToast());
  }
}
