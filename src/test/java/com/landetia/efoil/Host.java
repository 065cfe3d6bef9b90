package com.landetia.efoil;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.landetia.efoil.firmware.BleUtilities;
import com.landetia.efoil.manage.ServiceModeDialog;
import com.landetia.efoil.scanner.DeviceInfo;
import com.landetia.efoil.stubs.DeviceStandIn;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/** The phone the tests run on, and the steps every screen takes with it. */
public final class Host {

  public static final String ADDRESS = "00:11:22:33:44:55";

  /** A phone with Bluetooth LE switched on and, when granted, the app's run-time permissions. */
  public static void prepare(boolean granted) {
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
        .setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
    shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    if (granted) {
      shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
          Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }
  }

  /** A device that offers all of the Device Information the app reads. */
  public static DeviceStandIn device(boolean board, String name, String model, String revision, byte[] status) {
    return new DeviceStandIn(ADDRESS, name,
        board ? BleUtilities.CUSTOM_CHARACTERISTIC_UUID : BleUtilities.CUSTOM_SERVICE_UUID, status)
        .offer(DeviceInfo.SYSTEM_ID_UUID, new byte[] {1, 2, 3, 4, 5, 6, 7, 8})
        .offer(DeviceInfo.MODEL_NUMBER_UUID, model)
        .offer(DeviceInfo.SERIAL_NUMBER_UUID, "SN-1001")
        .offer(DeviceInfo.FIRMWARE_REVISION_UUID, revision)
        .offer(DeviceInfo.HARDWARE_REVISION_UUID, "hw_2")
        .offer(DeviceInfo.SOFTWARE_REVISION_UUID, revision)
        .offer(DeviceInfo.MANUFACTURER_NAME_UUID, "Landetia");
  }

  /** Starts the main menu, as the launcher does. */
  public static ActivityController<MainMenuActivity> menu() {
    return Robolectric.buildActivity(MainMenuActivity.class).setup();
  }

  /** Presses a menu button and starts the screen it asks for. */
  public static <T extends Activity> ActivityController<T> startFromMenu(int buttonId, Class<T> screen) {
    MainMenuActivity menu = menu().get();
    menu.findViewById(buttonId).performClick();
    return Robolectric.buildActivity(screen, shadowOf(menu).getNextStartedActivity()).setup();
  }

  /** Runs the activity that a screen started for its result and hands the answer back. */
  public static <T extends Activity> T answer(ActivityController<?> screen, Class<T> started, int buttonId) {
    Intent intent = shadowOf(screen.get()).getNextStartedActivityForResult().intent;
    T answer = Robolectric.buildActivity(started, intent).setup().get();
    answer.findViewById(buttonId).performClick();
    screen.pause();
    shadowOf(screen.get()).receiveResult(intent, shadowOf(answer).getResultCode(), shadowOf(answer).getResultIntent());
    screen.resume();
    return answer;
  }

  /** Continue on the service-mode prompt: the screen starts scanning. */
  public static void continueServiceMode(ActivityController<?> screen) {
    answer(screen, ServiceModeDialog.class, R.id.service_mode_ok_btn_id);
  }

  /** Lets the scan find the device, then lets the device accept the connection and be read. */
  public static void connect(DeviceStandIn device) {
    idle(1);
    device.acceptConnection();
    idle(3);
  }

  /** What a text view of a screen shows. */
  public static String text(ActivityController<?> screen, int id) {
    return ((TextView) screen.get().findViewById(id)).getText().toString();
  }

  /** The page a dialog shows in its WebView. */
  public static String page(DialogFragment dialog) {
    WebView view = (WebView) ((ViewGroup) dialog.getDialog().findViewById(android.R.id.custom)).getChildAt(0);
    return shadowOf(view).getLastLoadedUrl();
  }

  public static void idle(int seconds) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
  }
}
