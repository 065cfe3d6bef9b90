/*
 * Checks how advertised data becomes report text. DeviceAdvertisedStatus decodes a 29-byte
 * manufacturer block into unsigned little-endian fields and describes them as lines.
 * ScannedPeripheral adds those status lines only for a board, not for a remote. EmailUtilities
 * ends every email body with the diagnostics string, whether or not a body text is given.
 */
package com.landetia.efoil.scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.landetia.efoil.Host;
import com.landetia.efoil.firmware.BleUtilities;
import com.landetia.efoil.firmware.EmailUtilities;
import com.landetia.efoil.stubs.DeviceStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ReportRulesTest {

  /**
   * Builds the 29-byte block the decoder accepts; every byte not set here stays zero, including
   * byte 6 and byte 11.
   */
  private static byte[] block() {
    byte[] data = new byte[29];
    data[0] = (byte) 0xCA; data[1] = 0x05;                                   // company id 0x05CA
    data[2] = (byte) 0xFF; data[3] = (byte) 0xFF; data[4] = (byte) 0xFF; data[5] = (byte) 0xFF;
    data[7] = (byte) 0xD3;                                                  // receiver battery
    data[8] = 0x00; data[9] = (byte) 0x80;                                  // fault bit 15
    data[10] = 0x01;                                                        // warning bit 0
    data[12] = (byte) 0xFF;                                                 // pack voltage 255
    data[22] = 0x34; data[23] = 0x12;                                       // 0x1234 minutes
    data[28] = 0x07;                                                        // last field
    return data;
  }

  @Test public void theAdvertisedStatusDecodesLittleEndianUnsignedFields() {
    DeviceAdvertisedStatus status = new DeviceAdvertisedStatus(block());
    assertEquals(0x05CA, status.companyId);
    // Four 0xFF bytes read as 0xFFFFFFFFL, not -1, so the serial is widened without sign.
    assertEquals(0xFFFFFFFFL, status.batterySerialNumber);
    assertEquals(255, status.packVoltage);
    assertEquals(0x1234, status.lifetimeTimeEnabledNotCharging);
    assertEquals(7, status.lifetimeHighestCellTemperature);
    List<String> lines = status.describeLines();
    // Both expected values come from the single receiver battery byte 0xD3.
    assertTrue(lines.contains("ReceiverBattery: BatteryVoltage: 3 | SequencedFaults: 5"));
    // Bytes 8 and 9 read little-endian give 0x8000, so only bit 15 is set and only its name is
    // listed.
    assertTrue(lines.contains("BMSMasterFaultFlags: OverCurrentCharge"));
    assertTrue(lines.contains("BMSMasterWarningFlags: CellOverVoltage"));
    // No receiver flag is set, so the three flag bits print as zeros.
    assertTrue(lines.contains("ReceiverFlags: 000"));

    // One byte short of 29, the block is not decoded: every field stays zero and the fault flags
    // print as sixteen zero bits.
    DeviceAdvertisedStatus tooShort = new DeviceAdvertisedStatus(Arrays.copyOf(block(), 28));
    assertEquals(0, tooShort.companyId);
    assertEquals(0, tooShort.packVoltage);
    assertTrue(tooShort.describeLines().contains("BMSMasterFaultFlags: 0000000000000000"));
  }

  /**
   * DeviceStandIn puts the 2-byte id 1482 in front of these 27 bytes. Byte 10 here thus becomes
   * byte 12 of a 29-byte block, the pack voltage, so 48 appears as 48 V.
   */
  @Test public void onlyABoardReportsItsAdvertisedStatus() {
    byte[] data = new byte[27];
    data[10] = 48;
    ScannedPeripheral board = new ScannedPeripheral(
        new DeviceStandIn(Host.ADDRESS, "Foil", BleUtilities.CUSTOM_CHARACTERISTIC_UUID, data).scanResult(-50));
    ScannedPeripheral remote = new ScannedPeripheral(
        new DeviceStandIn("00:11:22:33:44:66", "Grip", BleUtilities.CUSTOM_SERVICE_UUID, data).scanResult(-50));
    assertTrue(board.formatLines("\n").contains("PackVoltage: 48 V"));
    String remoteLines = remote.formatLines("\n");
    // The remote carries the same data, yet its text begins with its type and advertised service
    // UUID and has no status lines.
    assertTrue(remoteLines.startsWith("Remote\nIdentifier: " + BleUtilities.CUSTOM_SERVICE_UUID));
    assertFalse(remoteLines.contains("PackVoltage"));
  }

  @Test public void theEmailBodyEndsWithTheDiagnostics() {
    String diagnostics = EmailUtilities.getDiagnosticsInfo();
    // A body is followed by a blank line and then the diagnostics. A null body leaves only the
    // newline in front of the diagnostics.
    assertEquals("Hi\n\n" + diagnostics,
        EmailUtilities.createEmailIntent("s", "Hi").getStringExtra(Intent.EXTRA_TEXT));
    assertEquals("\n" + diagnostics,
        EmailUtilities.createEmailIntent("s", null).getStringExtra(Intent.EXTRA_TEXT));
    // The diagnostics start with the app name, its version name and its version code in
    // parentheses.
    assertTrue(diagnostics.startsWith("eFoil Toolbox 3.1.0 (21) "));
  }
}
