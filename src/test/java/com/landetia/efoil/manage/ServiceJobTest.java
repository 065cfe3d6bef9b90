/*
 * Robolectric tests of the service screen: a simulated board with a 27-byte status block is
 * scanned, connected and read, after which the screen builds a text report, passes it to an email
 * app and closes. One test installs a fake app that accepts mailto SENDTO intents and checks the
 * report; the other has no such app and checks only that the screen still closes.
 */
package com.landetia.efoil.manage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import com.landetia.efoil.Host;
import com.landetia.efoil.R;
import com.landetia.efoil.stubs.DeviceStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class ServiceJobTest {

  /** A 27-byte board status block: serial 0x12345678, pack at 48 V, two receiver and two fault flags. */
  static byte[] status() {
    byte[] data = new byte[27];
    // Little-endian serial: byte 0 is the lowest, so 78 56 34 12 reads as 0x12345678.
    data[0] = 0x78; data[1] = 0x56; data[2] = 0x34; data[3] = 0x12;
    // Bits 0 and 2 are set, which the report names BatteryOverTemp and TerminalOverTemp.
    data[4] = 0b101;          // receiver flags
    // 0x81 sets two bits, which the report names IsolationLeakage and EmergencyStop.
    data[6] = (byte) 0x81;    // master fault flags, low byte
    data[10] = 48;            // pack voltage
    return data;
  }

  private static ActivityController<ServiceActivity> serviceBoard() {
    DeviceStandIn board = Host.device(true, "Foil One", "m1", "ap_0.25.0_bl_0.24.0", status());
    board.advertise();
    ActivityController<ServiceActivity> screen = Host.startFromMenu(R.id.menu_service_btn_id, ServiceActivity.class);
    Host.continueServiceMode(screen);
    Host.connect(board);
    return screen;
  }

  @Test public void theBoardIsReadAndItsReportEmailed() {
    Host.prepare(true);
    ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
    // Registers a fake activity with a mailto SENDTO filter, so the screen's email intent resolves
    // to an app.
    ComponentName mail = new ComponentName("org.example.mail", "org.example.mail.Compose");
    packages.addActivityIfNotPresent(mail);
    IntentFilter filter = new IntentFilter(Intent.ACTION_SENDTO);
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    filter.addDataScheme("mailto");
    packages.addIntentFilterForActivity(mail, filter);

    ActivityController<ServiceActivity> screen = serviceBoard();
    // With an email app present, the next started activity is the SENDTO report.
    Intent email = shadowOf(screen.get()).getNextStartedActivity();
    assertEquals(Intent.ACTION_SENDTO, email.getAction());
    assertArrayEquals(new String[] {"support@example.com"}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
    assertEquals("eFoil Service Report", email.getStringExtra(Intent.EXTRA_SUBJECT));
    String body = email.getStringExtra(Intent.EXTRA_TEXT);
    assertTrue(body, body.startsWith("Board\n"));
    assertTrue(body, body.contains("\nModelNumber: m1\n"));
    assertTrue(body, body.contains("\nPackVoltage: 48 V\n"));
    assertTrue(body, body.contains("\nReceiverFlags: BatteryOverTemp | TerminalOverTemp\n"));
    assertTrue(body, body.contains("\nBMSMasterFaultFlags: IsolationLeakage | EmergencyStop\n"));
    assertTrue(screen.get().isFinishing());
  }

  @Test public void withoutAnEmailAppTheScreenStillCloses() {
    Host.prepare(true);
    ActivityController<ServiceActivity> screen = serviceBoard();
    // Drains every started intent and checks that none is the email intent.
    for (Intent started; (started = shadowOf(screen.get()).getNextStartedActivity()) != null; ) {
      assertNotEquals(Intent.ACTION_SENDTO, started.getAction());
    }
    assertTrue(screen.get().isFinishing());
  }
}
