package com.landetia.efoil.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;

import com.landetia.efoil.firmware.BleUtilities;

import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Stand-in for an eFoil board or remote, which is not rebuilt: a device under Robolectric's
 * Bluetooth shadows. It advertises a name, one service UUID (BleUtilities.CUSTOM_CHARACTERISTIC_UUID
 * for a board, CUSTOM_SERVICE_UUID for a remote) and, when given, manufacturer data under id 1482;
 * once connected it offers the Device Information service (0x180A) with the characteristics its
 * test adds, and answers each read with the value the test set.
 */
public final class DeviceStandIn {

  public static final int MANUFACTURER_ID = 1482;

  public final BluetoothDevice device;
  private final byte[] advertisement;
  private final BluetoothGattService deviceInformation =
      new BluetoothGattService(BleUtilities.fromShortUuid(0x180A), BluetoothGattService.SERVICE_TYPE_PRIMARY);

  public DeviceStandIn(String address, String name, UUID serviceUuid, byte[] manufacturerData) {
    device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
    shadowOf(device).setName(name);
    shadowOf(device).setGattConnectionInterceptor(gatt -> shadowOf(gatt).addDiscoverableService(deviceInformation));

    ByteArrayOutputStream ad = new ByteArrayOutputStream();
    if (name != null) {
      addStructure(ad, 0x09, name.getBytes(StandardCharsets.UTF_8)); // complete local name
    }
    ByteBuffer uuid = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
    uuid.putLong(serviceUuid.getLeastSignificantBits()).putLong(serviceUuid.getMostSignificantBits());
    addStructure(ad, 0x07, uuid.array()); // complete list of 128-bit service UUIDs
    if (manufacturerData != null) {
      byte[] data = new byte[2 + manufacturerData.length];
      data[0] = (byte) MANUFACTURER_ID;
      data[1] = (byte) (MANUFACTURER_ID >> 8);
      System.arraycopy(manufacturerData, 0, data, 2, manufacturerData.length);
      addStructure(ad, 0xFF, data); // manufacturer specific data
    }
    advertisement = ad.toByteArray();
  }

  private static void addStructure(ByteArrayOutputStream ad, int type, byte[] data) {
    ad.write(data.length + 1);
    ad.write(type);
    ad.write(data, 0, data.length);
  }

  /** Offers a readable Device Information characteristic holding this value. */
  public DeviceStandIn offer(UUID characteristic, byte[] value) {
    BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(characteristic,
        BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
    c.setValue(value);
    deviceInformation.addCharacteristic(c);
    return this;
  }

  public DeviceStandIn offer(UUID characteristic, String value) {
    return offer(characteristic, value.getBytes(StandardCharsets.UTF_8));
  }

  /** Advertises: the next scan that starts reports this device. */
  public void advertise() {
    ScanRecord record = ReflectionHelpers.callStaticMethod(ScanRecord.class, "parseFromBytes",
        ClassParameter.from(byte[].class, advertisement));
    shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner())
        .addScanResult(new ScanResult(device, record, -60, 0));
  }

  /** The advertisement as the app's scanner library reports it. */
  public no.nordicsemi.android.support.v18.scanner.ScanResult scanResult(int rssi) {
    no.nordicsemi.android.support.v18.scanner.ScanRecord record = ReflectionHelpers.callStaticMethod(
        no.nordicsemi.android.support.v18.scanner.ScanRecord.class, "parseFromBytes",
        ClassParameter.from(byte[].class, advertisement));
    return new no.nordicsemi.android.support.v18.scanner.ScanResult(device, record, rssi, 0);
  }

  /** Accepts the connection that the app asked for. */
  public void acceptConnection() {
    shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
  }
}
