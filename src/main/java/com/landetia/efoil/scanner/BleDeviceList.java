package com.landetia.efoil.scanner;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import no.nordicsemi.android.support.v18.scanner.ScanResult;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * List of bonded devices and of devices found by a BLE scan.
 */
public class BleDeviceList {

  private static final String TAG = "BLEDeviceList";
  private final ArrayList<ScannedPeripheral> bondedDevices = new ArrayList<>();
  private final ArrayList<ScannedPeripheral> availableDevices = new ArrayList<>();

  /**
   * Internally identify the scanned pripheral result
   *
   * @param scanResult
   * @return
   */
  private ScannedPeripheral findDevice(ScanResult scanResult) {
    // Bonded devices are searched first. A scan result for a bonded device updates that entry and
    // is never added to the available list.
    for (ScannedPeripheral device : bondedDevices) {
      if (device.matches(scanResult)) {
        return device;
      }
    }
    for (ScannedPeripheral device : availableDevices) {
      if (device.matches(scanResult)) {
        return device;
      }
    }
    return null;
  }

  /**
   * Internal capture the scanned peripheral record state
   *
   * @param result
   */
  private void addOrUpdate(ScanResult result) {
    Log.i(TAG, "result: " + result);
    final ScannedPeripheral device = findDevice(result);
    if (device == null) {
      ScannedPeripheral newDevice = new ScannedPeripheral(result);
      availableDevices.add(newDevice);
      Log.i(TAG, "newDevice: " + newDevice);
    } else {
      device.update(result);
    }
    // The second lookup is only for logging.
    Log.i(TAG, "device: " + findDevice(result));
  }

  /**
   * pass through to set the bonded devices
   *
   * @param devices
   */
  public void setBonded(Set<BluetoothDevice> devices) {
    // Appends without clearing, so calling this again adds the bonded devices a second time.
    for (BluetoothDevice it : devices) {
      bondedDevices.add(new ScannedPeripheral(it));
    }
    onChanged();
  }

  /**
   * Get the total number of bonded devices.
   *
   * @return total number of bonded devices
   */
  public int getBondedCount() {
    return bondedDevices.size();
  }

  /**
   * Get the array of bonded devices.
   *
   * @return the list of bonded devices
   */
  public ScannedPeripheral[] getBondedDevices() {
    // toArray fills the exact-size array passed in.
    return bondedDevices.toArray(new ScannedPeripheral[bondedDevices.size()]);
  }

  /**
   * Get the total number  of devices.
   *
   * @return total number of devices
   */
  public int getTotalCount() {
    return getBondedCount() + getAvailableCount();
  }

  /**
   * Get a string representation of the current list of devices
   *
   * @return the devices as a string
   */
  @Override
  public String toString() {
    return "Available: " + availableDevices + " | Bonded: " + bondedDevices;
  }

  /**
   * Bulk scan resuts
   *
   * @param results
   */
  public void addResults(List<ScanResult> results) {
    for (ScanResult it : results) {
      addOrUpdate(it);
    }
    onChanged();
  }

  /**
   * Get the available device count
   *
   * @return a count of available devices.
   */
  public int getAvailableCount() {
    return availableDevices.size();
  }

  /**
   * Add a new scanresult to the device list
   *
   * @param result
   */
  public void addResult(ScanResult result) {
    addOrUpdate(result);
    onChanged();
  }

  /**
   * Get all available devices
   *
   * @return An array of devices.
   */
  public ScannedPeripheral[] getAvailableDevices() {
    return availableDevices.toArray(new ScannedPeripheral[availableDevices.size()]);
  }

  /**
   * Empty of available devices and calls updated method
   */
  public void clearAvailable() {
    // Only available devices are removed. Bonded entries stay.
    availableDevices.clear();
    onChanged();
  }

  /**
   * Obtian Itemn at index
   *
   * @param i index of desired Item
   * @return the desired item at index {@code i}.
   */
  public Object getItem(int i) {
    // Bonded entries come first, then available ones. With 2 bonded and 3 available: index 1 is
    // bonded[1], index 3 is available[1], and 5 or more gives null.
    final int bondedCount = getBondedCount();
    if (i < bondedCount) {
      return bondedDevices.get(i);
    }
    if (i < getTotalCount()) {
      return availableDevices.get(i - bondedCount);
    }
    return null;
  }

  /**
   * Hook called after every change to the lists. The default does nothing.
   */
  protected void onChanged() {

  }

  /**
   * Converts an available-list index to a combined index. With 2 bonded, available index 0 becomes
   * 2.
   */
  public int availableListIndex(int index) {
    return getBondedCount() + index;
  }

  public int bondedListIndex(int index) {
    return index;
  }
}
