/*
 * Unit tests of the firmware rules: parsing and comparing versions, splitting file names into
 * device, model, kind, version and extension, reading a revision string, choosing the next bundled
 * version, matching bundled files to a device, picking a remote's firmware source, and hex
 * formatting. The expectations rest on the bundled board_m1_bl_00_25_00, board_m1_ap_00_26_00 and
 * remote_r1_ap_00_26_00 files.
 */
package com.landetia.efoil.firmware;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.Uri;

import com.landetia.efoil.Host;
import com.landetia.efoil.scanner.DeviceInfo;
import com.landetia.efoil.scanner.ScannedPeripheral;
import com.landetia.efoil.stubs.DeviceStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FirmwareRulesTest {

  private static FirmwareVersion v(String text) {
    return FirmwareVersion.parse(text);
  }

  @Test public void versionsParseDottedOrUnderscoredAndCompareNumerically() {
    // Dots and underscores are both accepted and leading zeros are dropped, so these are equal;
    // toFileString writes the underscored form with two-digit parts.
    assertEquals(v("1.2.3"), v("01_02_03"));
    assertEquals("01_02_03", v("1.2.3").toFileString());
    // Exactly three numeric parts are needed; two parts or a non-number give null.
    assertNull(v("1.2"));
    assertNull(v("1.2.x"));
    // Parts compare as numbers, so 9 < 10 puts 0.9.0 first, where a text comparison would put it
    // after 0.10.0.
    assertTrue(v("0.9.0").compareTo(v("0.10.0")) < 0);
  }

  @Test public void fileNamesGiveDeviceModelKindVersionAndExtension() {
    FirmwareFileInfo info = FirmwareFileInfo.parse("board_m1_bl_00_25_00.zip");
    assertEquals("board", info.device);
    assertEquals("m1", info.model);
    // bl parses to kind 2 and ap to kind 4; a dotted version inside a file name is rejected.
    assertEquals(2, info.kind);
    assertEquals(v("0.25.0"), info.version);
    assertEquals("zip", info.extension);
    assertEquals(4, FirmwareFileInfo.parse("remote_r1_ap_00_26_00.hex").kind);
    assertNull(FirmwareFileInfo.parse("board_m1_ap_1.2.3.zip"));
    assertEquals("board_m1_bl_00_25_00.zip", FirmwareUtilities.buildFirmwareFileName("board", v("0.25.0"), 2, "m1", "zip"));
    assertEquals("board_m1_ap_00_26_00", FirmwareUtilities.buildFirmwareFileName("board", v("0.26.0"), 4, "m1", null));
  }

  @Test public void theRevisionNamesApplicationThenBootloader() {
    // The revision must list ap before bl; the reversed order parses to null.
    FirmwareRevisionMap map = FirmwareRevisionMap.parse("ap_0.25.0_bl_0.24.0");
    assertEquals(v("0.25.0"), map.get(4));
    assertEquals(v("0.24.0"), map.get(2));
    assertNull(FirmwareRevisionMap.parse("bl_0.24.0_ap_0.25.0"));
  }

  @Test public void theNextVersionIsTheLowestAboveTheCurrentOne() {
    Context context = RuntimeEnvironment.getApplication();
    // The only bundled m1 bootloader is 0.25.0, so 0.24.0 gets it and 0.25.0 gets nothing unless
    // the last flag is true, which offers the equal version again; a null current version gets the
    // lowest bundled one.
    assertEquals(v("0.25.0"), FirmwareUtilities.getNextFirmwareVersion(context, "board", v("0.24.0"), 2, "m1", false));
    assertNull(FirmwareUtilities.getNextFirmwareVersion(context, "board", v("0.25.0"), 2, "m1", false));
    assertEquals(v("0.25.0"), FirmwareUtilities.getNextFirmwareVersion(context, "board", v("0.25.0"), 2, "m1", true));
    assertEquals(v("0.25.0"), FirmwareUtilities.getNextFirmwareVersion(context, "board", null, 2, "m1", false));
  }

  @Test public void onlyBundledFirmwareOfTheDeviceKindAndModelMatches() {
    Context context = RuntimeEnvironment.getApplication();
    // Only the zip matches, although an html file with the same device, kind, model and version is
    // also bundled.
    assertArrayEquals(new Uri[] {FirmwareUtilities.getFirmwareUri("board_m1_bl_00_25_00.zip")},
        FirmwareUtilities.getMatchingFirmwareUris(context, "board", 2, "m1"));
    assertNull(FirmwareUtilities.getMatchingFirmwareUris(context, "board", 2, "x9"));
  }

  @Test public void aRemoteWithoutABootloaderUpdateIsOfferedItsApplication() throws FirmwareException {
    Host.prepare(true);
    FirmwareUtilities.installBundledFirmwares(RuntimeEnvironment.getApplication());
    // With an application revision of 0.25.0 and no remote bootloader file bundled, the source has
    // version 0.25.0 and its uri is the bundled remote_r1_ap_00_26_00.zip.
    ScannedPeripheral remote = new ScannedPeripheral(
        new DeviceStandIn(Host.ADDRESS, "Grip", BleUtilities.CUSTOM_SERVICE_UUID, null).scanResult(-50));
    DeviceInfo info = new DeviceInfo();
    info.modelNumber = "r1";
    info.softwareRevision = "ap_0.25.0_bl_0.24.0";
    remote.setScanData(info);
    FirmwareSource source = FirmwareUtilities.getFirmwareSource(RuntimeEnvironment.getApplication(), remote);
    assertEquals(v("0.25.0"), source.version);
    assertEquals(FirmwareUtilities.getFirmwareUri("remote_r1_ap_00_26_00.zip"), source.uri);
  }

  @Test public void hexGivesTwoDigitsAByteHighNibbleFirst() {
    // Each byte becomes two upper-case hex digits after a 0x prefix; null and empty input both
    // give an empty string with no prefix.
    assertEquals("0x00FF10", HexFormatter.toHexString(new byte[] {0x00, (byte) 0xFF, 0x10}));
    assertEquals("", HexFormatter.toHexString(null));
    assertEquals("", HexFormatter.toHexString(new byte[0]));
  }
}
