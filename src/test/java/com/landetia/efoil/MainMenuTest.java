/*
 * Robolectric tests of the main menu. The first checks that starting without storage permission
 * asks for it, that granting it copies the four bundled firmware files into the export folder and
 * clears the new-firmware flag, and that each button starts its own screen. The second checks that
 * only the continue choice returned by the update screen starts it again.
 */
package com.landetia.efoil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.landetia.efoil.firmware.AppUtilities;
import com.landetia.efoil.firmware.FirmwareUtilities;
import com.landetia.efoil.manage.ManageActivity;
import com.landetia.efoil.manage.ServiceActivity;
import com.landetia.efoil.manual.ManualActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {

  @Test public void theStartInstallsTheFirmwareOnceAllowedAndEachButtonStartsItsScreen() {
    Host.prepare(false);
    MainMenuActivity menu = Host.menu().get();
    // Host.prepare(false) granted nothing, so onCreate must have asked for storage permission
    // instead of installing.
    ShadowActivity.PermissionsRequest asked = shadowOf(menu).getLastRequestedPermission();
    assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked.requestedPermissions[0]);
    assertTrue(FirmwareUtilities.hasNewFirmwares(menu));

    // Delivers the grant by calling the callback directly, which triggers the install.
    menu.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
        new int[] {PackageManager.PERMISSION_GRANTED});
    String[] installed = new File(AppUtilities.getExportFolder(), "firmwares").list();
    // File.list gives no defined order, so the names are sorted before comparing.
    Arrays.sort(installed);
    assertEquals(Arrays.asList("board_m1_ap_00_26_00.zip", "board_m1_bl_00_25_00.html",
        "board_m1_bl_00_25_00.zip", "remote_r1_ap_00_26_00.zip"), Arrays.asList(installed));
    assertFalse(FirmwareUtilities.hasNewFirmwares(menu));

    int[] buttons = {R.id.menu_update_btn_id, R.id.menu_service_btn_id, R.id.menu_manual_btn_id};
    Class<?>[] screens = {ManageActivity.class, ServiceActivity.class, ManualActivity.class};
    // The same menu instance is clicked each time; each click queues one started intent, read back
    // in the same order as the buttons.
    for (int i = 0; i < buttons.length; i++) {
      menu.findViewById(buttons[i]).performClick();
      assertEquals(screens[i].getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
    }
  }

  @Test public void continueUpdateStartsTheUpdateAgain() {
    Host.prepare(true);
    MainMenuActivity menu = Host.menu().get();
    menu.findViewById(R.id.menu_update_btn_id).performClick();
    Intent manage = shadowOf(menu).getNextStartedActivityForResult().intent;

    // An empty extra is not the continue choice, so no new update screen is started.
    shadowOf(menu).receiveResult(manage, Activity.RESULT_OK, new Intent().putExtra(ManageActivity.MANAGE_AUTO_KEY, ""));
    assertNull(shadowOf(menu).getNextStartedActivityForResult());

    shadowOf(menu).receiveResult(manage, Activity.RESULT_OK,
        new Intent().putExtra(ManageActivity.MANAGE_AUTO_KEY, ManageActivity.CONTINUE_CHOICE));
    assertEquals(ManageActivity.class.getName(),
        shadowOf(menu).getNextStartedActivityForResult().intent.getComponent().getClassName());
  }
}
