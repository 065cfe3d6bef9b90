/*
 * Robolectric tests that drive the update screen end to end. The menu starts it, the service-mode
 * prompt is confirmed, and a simulated board is scanned, connected and read. The screen then
 * offers firmware through FirmwareDialog, starts DfuService and reacts to the DFU library's local
 * progress, error and action broadcasts. The cases cover a bootloader update that ends with the
 * continue choice, nothing to offer, an unreadable revision, cancel, pause and abort from back,
 * and an upload error.
 */
package com.landetia.efoil.manage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.landetia.efoil.Host;
import com.landetia.efoil.R;
import com.landetia.efoil.dfu.DfuService;
import com.landetia.efoil.firmware.FirmwareUtilities;
import com.landetia.efoil.stubs.DeviceStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import no.nordicsemi.android.dfu.DfuBaseService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ManageJobTest {

  /** The update screen, started from the menu, after it has read the board. */
  private static ActivityController<ManageActivity> readBoard(String model, String revision) {
    // The board advertises before the screen starts, so the scan that begins after the
    // service-mode prompt can find it.
    Host.prepare(true);
    DeviceStandIn board = Host.device(true, "Foil One", model, revision, null);
    board.advertise();
    ActivityController<ManageActivity> screen = Host.startFromMenu(R.id.menu_update_btn_id, ManageActivity.class);
    Host.continueServiceMode(screen);
    Host.connect(board);
    return screen;
  }

  private static void broadcast(String action, int data) {
    // Carries the board's address and a single part of one, as the DFU service's own broadcasts
    // do; idling a second lets the main looper deliver it.
    LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).sendBroadcast(new Intent(action)
        .putExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS, Host.ADDRESS)
        .putExtra(DfuBaseService.EXTRA_DATA, data)
        .putExtra(DfuBaseService.EXTRA_PART_CURRENT, 1)
        .putExtra(DfuBaseService.EXTRA_PARTS_TOTAL, 1));
    Host.idle(1);
  }

  @Test public void theBootloaderUpdateRunsAndOffersTheApplication() {
    ActivityController<ManageActivity> screen = readBoard("m1", "ap_0.25.0_bl_0.24.0");
    // peek leaves the started intent in the queue, so Host.answer below can take the same
    // FirmwareDialog intent again.
    FirmwareDialog dialog = Robolectric.buildActivity(FirmwareDialog.class,
        shadowOf(screen.get()).peekNextStartedActivityForResult().intent).setup().get();
    String offer = ((TextView) dialog.findViewById(R.id.firmware_text_id)).getText().toString();
    // Revision ap_0.25.0_bl_0.24.0 against bundled bl 0.25.0 and ap 0.26.0 gives the bootloader
    // offer, with the application named as also available.
    assertTrue(offer, offer.startsWith("Bootloader 0.24.0 is installed.\nBootloader 0.25.0 Update is available."));
    assertTrue(offer, offer.contains("Application Firmware 0.26.0 is also available."));
    // The notes button opens the dialog tagged instructions_dialog, showing the bundled html notes
    // for the same bootloader version.
    dialog.findViewById(R.id.firmware_notes_btn_id).performClick();
    // Idling for zero seconds runs posted work, such as the fragment transaction, without
    // advancing the clock.
    Host.idle(0);
    assertEquals(FirmwareUtilities.getFirmwareUri("board_m1_bl_00_25_00.html").toString(),
        Host.page((DialogFragment) dialog.getSupportFragmentManager().findFragmentByTag("instructions_dialog")));
    // OK hands the choice back to the screen, which starts the DFU service with the bootloader zip
    // and the board's address.
    Host.answer(screen, FirmwareDialog.class, R.id.firmware_ok_btn_id);

    Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    assertEquals(DfuService.class.getName(), service.getComponent().getClassName());
    assertEquals(FirmwareUtilities.getFirmwareUri("board_m1_bl_00_25_00.zip"),
        service.getParcelableExtra(DfuBaseService.EXTRA_FILE_URI));
    assertEquals(Host.ADDRESS, service.getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS));

    broadcast(DfuBaseService.BROADCAST_PROGRESS, 42);
    assertEquals("42%", Host.text(screen, R.id.manage_progress_label));

    // PROGRESS_COMPLETED brings up a dialog whose positive button finishes the screen with the
    // continue choice, which the menu uses to start the update again.
    broadcast(DfuBaseService.BROADCAST_PROGRESS, DfuBaseService.PROGRESS_COMPLETED);
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    Host.idle(0);
    assertTrue(screen.get().isFinishing());
    assertEquals(ManageActivity.CONTINUE_CHOICE,
        shadowOf(screen.get()).getResultIntent().getStringExtra(ManageActivity.MANAGE_AUTO_KEY));
  }

  @Test public void nothingNewerOrNoBundledFirmwareReturnsToTheMenu() {
    // A board already on the newest bundled versions gets the no-update toast and the screen
    // finishes.
    ActivityController<ManageActivity> screen = readBoard("m1", "ap_0.26.0_bl_0.25.0");
    assertEquals(RuntimeEnvironment.getApplication().getString(R.string.manage_no_available_update),
        ShadowToast.getTextOfLatestToast());
    assertTrue(screen.get().isFinishing());

    // Model x9 has no bundled files at all, which gives the missing-firmware toast instead.
    screen = readBoard("x9", "1.0");
    assertEquals("Configuration issue: missing firmware", ShadowToast.getTextOfLatestToast());
    assertTrue(screen.get().isFinishing());
  }

  @Test public void aBoardWithAnUnreadableRevisionIsOfferedTheLowestBootloader() {
    ActivityController<ManageActivity> screen = readBoard("m1", "1.0");
    // A revision of 1.0 is not in the ap/bl form, so both parts show as New and FirmwareDialog is
    // started from Bootloader New.
    assertEquals("It is running Bootloader New and Application New", Host.text(screen, R.id.manage_firmware_version));
    assertEquals("Bootloader New", shadowOf(screen.get()).peekNextStartedActivityForResult().intent.getStringExtra("fromInfo"));
  }

  @Test public void cancelReturnsToTheMenu() {
    ActivityController<ManageActivity> screen = readBoard("m1", "ap_0.25.0_bl_0.24.0");
    Host.answer(screen, FirmwareDialog.class, R.id.firmware_cancel_btn_id);
    assertTrue(screen.get().isFinishing());
    // Cancel returns an empty choice rather than the continue choice, so the menu does not restart
    // the update.
    assertEquals("", shadowOf(screen.get()).getResultIntent().getStringExtra(ManageActivity.MANAGE_AUTO_KEY));
  }

  @Test public void backDuringTheUploadPausesItAndOffersToAbort() {
    Host.prepare(true);
    ActivityController<ManageActivity> screen = Host.startFromMenu(R.id.menu_update_btn_id, ManageActivity.class);
    // Records every action code the screen broadcasts to the DFU service.
    List<Integer> actions = new ArrayList<>();
    LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
      @Override public void onReceive(Context context, Intent intent) {
        actions.add(intent.getIntExtra(DfuBaseService.EXTRA_ACTION, -1));
      }
    }, new IntentFilter(DfuBaseService.BROADCAST_ACTION));
    // Lists DfuService as running with the activity manager, so back is handled as if an upload
    // were in progress.
    ActivityManager.RunningServiceInfo upload = new ActivityManager.RunningServiceInfo();
    upload.service = new ComponentName(RuntimeEnvironment.getApplication(), DfuService.class);
    shadowOf((ActivityManager) screen.get().getSystemService(Context.ACTIVITY_SERVICE))
        .setServices(Collections.singletonList(upload));

    screen.get().onBackPressed();
    Host.idle(0);
    // Back sends only ACTION_PAUSE and shows the wait dialog; its negative button then sends
    // ACTION_ABORT and finishes the screen.
    assertEquals(Collections.singletonList(DfuBaseService.ACTION_PAUSE), actions);
    ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    Host.idle(0);
    assertEquals(Arrays.asList(DfuBaseService.ACTION_PAUSE, DfuBaseService.ACTION_ABORT), actions);
    assertTrue(screen.get().isFinishing());
  }

  @Test public void aDfuErrorIsReported() {
    ActivityController<ManageActivity> screen = readBoard("m1", "ap_0.25.0_bl_0.24.0");
    Host.answer(screen, FirmwareDialog.class, R.id.firmware_ok_btn_id);
    // ERROR_FILE_NOT_FOUND with ERROR_TYPE_OTHER must produce a toast that starts with Upload
    // failed.
    LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).sendBroadcast(
        new Intent(DfuBaseService.BROADCAST_ERROR)
            .putExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS, Host.ADDRESS)
            .putExtra(DfuBaseService.EXTRA_DATA, DfuBaseService.ERROR_FILE_NOT_FOUND)
            .putExtra(DfuBaseService.EXTRA_ERROR_TYPE, DfuBaseService.ERROR_TYPE_OTHER));
    Host.idle(1);
    assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("Upload failed: "));
  }
}
