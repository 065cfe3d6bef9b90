package com.landetia.efoil.scanner;

import android.bluetooth.BluetoothGattCharacteristic;

import com.landetia.efoil.firmware.BleUtilities;

import java.util.UUID;

/**
 * The System ID characteristic (0x2A23): a 40-bit manufacturer identifier followed by a 24-bit
 * organizationally unique identifier, both little-endian.
 */
public class SystemIdCharacteristic {

  public static final UUID CHARACTERISTIC_UUID = BleUtilities.fromShortUuid(0x2A23);

  public long manufacturerIdentifier;
  public int organizationallyUniqueIdentifier;

  /**
   * Null for any characteristic other than the System ID.
   */
  public static SystemIdCharacteristic fromCharacteristic(BluetoothGattCharacteristic c) {
    if (!CHARACTERISTIC_UUID.equals(c.getUuid())) {
      return null;
    }
    SystemIdCharacteristic id = new SystemIdCharacteristic();
    byte[] value = c.getValue();
    for (int i = 0; value != null && i < value.length && i < 8; i++) {
      if (i < 5) {
        id.manufacturerIdentifier |= (value[i] & 0xFFL) << (8 * i);
      } else {
        id.organizationallyUniqueIdentifier |= (value[i] & 0xFF) << (8 * (i - 5));
      }
    }
    return id;
  }

  @Override public String toString() {
    return String.format("Manufacturer %010X, OUI %06X", manufacturerIdentifier, organizationallyUniqueIdentifier);
  }
}
