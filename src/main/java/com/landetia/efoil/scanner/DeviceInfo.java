/*
 * Collects the Device Information values read from a GATT peripheral: a SystemID characteristic
 * parsed by SystemIdCharacteristic, and six string characteristics matched by UUID.
 * readCharacteristic stores one value per call and reports whether it recognised the
 * characteristic. isComplete checks the six strings. describe turns whatever has been set into
 * labelled lines. The caller feeds characteristics in any order, and fields not yet read stay
 * null.
 */
package com.landetia.efoil.scanner;

import android.bluetooth.BluetoothGattCharacteristic;

import com.landetia.efoil.firmware.BleUtilities;

import java.util.ArrayList;
import java.util.UUID;

public class DeviceInfo {
  public static final UUID DEVICE_INFORMATION_SERVICE_UUID = BleUtilities.fromShortUuid(0x180A);
  public static final UUID SYSTEM_ID_UUID = SystemIdCharacteristic.CHARACTERISTIC_UUID;
  public static final UUID MODEL_NUMBER_UUID = BleUtilities.fromShortUuid(0x2A24);
  public static final UUID SERIAL_NUMBER_UUID = BleUtilities.fromShortUuid(0x2A25);
  public static final UUID FIRMWARE_REVISION_UUID = BleUtilities.fromShortUuid(0x2A26);
  public static final UUID HARDWARE_REVISION_UUID = BleUtilities.fromShortUuid(0x2A27);
  public static final UUID SOFTWARE_REVISION_UUID = BleUtilities.fromShortUuid(0x2A28);
  public static final UUID MANUFACTURER_NAME_UUID = BleUtilities.fromShortUuid(0x2A29);
  private static final String TAG = "DeviceInformation";

  public SystemIdCharacteristic systemId;
  public String modelNumber;
  public String serialNumber;
  public String firmwareRevision;
  public String hardwareRevision;
  public String softwareRevision;
  public String manufacturerName;

  /**
   * SystemID is tried first. When fromCharacteristic gives null, the UUID is compared against each
   * of the six string characteristics in turn. Each string is read from offset 0. Reading the same
   * characteristic again overwrites the earlier value. A characteristic that matches none of these
   * changes nothing and returns false, so a caller can tell recognised reads from others.
   */
  public final boolean readCharacteristic(BluetoothGattCharacteristic c) {
    SystemIdCharacteristic systemId = SystemIdCharacteristic.fromCharacteristic(c);
    if (systemId != null) {
      this.systemId = systemId;
      return true;
    } else if (MODEL_NUMBER_UUID.equals(c.getUuid())) {
      modelNumber = c.getStringValue(0);
      return true;
    } else if (SERIAL_NUMBER_UUID.equals(c.getUuid())) {
      serialNumber = c.getStringValue(0);
      return true;
    } else if (FIRMWARE_REVISION_UUID.equals(c.getUuid())) {
      firmwareRevision = c.getStringValue(0);
      return true;
    } else if (HARDWARE_REVISION_UUID.equals(c.getUuid())) {
      hardwareRevision = c.getStringValue(0);
      return true;
    } else if (SOFTWARE_REVISION_UUID.equals(c.getUuid())) {
      softwareRevision = c.getStringValue(0);
      return true;
    } else if (MANUFACTURER_NAME_UUID.equals(c.getUuid())) {
      manufacturerName = c.getStringValue(0);
      return true;
    }
    return false;
  }

  /**
   * systemId is not part of this check, so a device that never reports one can still be complete.
   * Any non-null string counts, even an empty one.
   */
  public final boolean isComplete() {
    return modelNumber != null
        && serialNumber != null
        && firmwareRevision != null
        && hardwareRevision != null
        && softwareRevision != null
        && manufacturerName != null;
  }

  /**
   * Only fields set so far produce lines, in a fixed order that puts the hardware revision before
   * the firmware revision. With nothing read, the result is an empty list, not null.
   */
  public final ArrayList<String> describe() {
    ArrayList<String> description = new ArrayList<>();
    if (systemId != null) {
      description.add("SystemID: " + systemId);
    }
    if (this.modelNumber != null) {
      description.add("ModelNumber: " + this.modelNumber);
    }
    if (this.serialNumber != null) {
      description.add("SerialNumber: " + this.serialNumber);
    }
    if (this.hardwareRevision != null) {
      description.add("HardwareRevision: " + this.hardwareRevision);
    }
    if (this.firmwareRevision != null) {
      description.add("FirmwareRevision: " + this.firmwareRevision);
    }
    if (this.softwareRevision != null) {
      description.add("SoftwareRevision: " + this.softwareRevision);
    }
    if (this.manufacturerName != null) {
      description.add("ManufacturerName: " + this.manufacturerName);
    }
    return description;
  }
}
