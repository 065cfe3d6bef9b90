package com.landetia.efoil.scanner;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import no.nordicsemi.android.support.v18.scanner.ScanRecord;
import no.nordicsemi.android.support.v18.scanner.ScanResult;

/**
 * BluetoothDevice wrapper class is used to store a device discovered during active or passive scan.
 * It wraps got {@link BluetoothDevice} and {@link ScanRecord} instances
 * to make it easier to decode records.
 */
public class ExtendedBluetoothDevice {

    private static final String TAG = "ExtendedBluetoothDevice";
    /**
     * Marker for bonded devices that have not been seen in a scan. DeviceListAdapter hides the
     * signal icon for them.
     */
    static final int NO_RSSI = -1000;
    public final BluetoothDevice device;
    public final boolean bonded;
    public ScanRecord scanRecord;
    public int rssi;
    protected ScanResult scanResult;
    protected String name;

    /**
     * Bonded entry with no scan data yet. The name comes from the device itself.
     */
    public ExtendedBluetoothDevice(BluetoothDevice device) {
        this.device = device;
        this.rssi = NO_RSSI;
        this.scanRecord = null;
        this.name = device.getName();
        this.bonded = true;
    }

    public String getAddress() {
        return device.getAddress();
    }

    public String getDeviceAddress() {
        return device.getAddress();
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return "Bluetooth name: " + name + ", RSSI: " + rssi + ", isBonded: " + bonded + ", Device: " + device + ", ScanRecord: " + scanRecord;
    }

    public boolean matches(ScanResult result) {
        // Devices are matched by address only.
        return device.getAddress().equals(result.getDevice().getAddress());
    }

    /**
     * Updates the device record.
     *
     * @param result new scan result.
     */
    protected void updateFromScan(ScanResult result) {
        Log.i(TAG, "scanResult: " + result);
        this.scanResult = result;
        this.rssi = scanResult.getRssi();
        scanRecord = scanResult.getScanRecord();
        Log.i(TAG, "record: " + scanRecord);
        // The name is replaced on every scan. A result without a scan record sets it to null, even
        // for a bonded device that had a name.
        name = scanRecord == null ? null : scanRecord.getDeviceName();
    }

    /**
     * Update the device from unformatted scan result
     *
     * @param result the newly scanned device properties
     */
    public void update(ScanResult result) {
        updateFromScan(result);
    }

    /**
     * Constructor used for a device found by a scan.
     *
     * @param result scan result containing the device
     */
    public ExtendedBluetoothDevice(ScanResult result) {
        // The device is set before updateFromScan reads the result. Entries built from a scan are
        // never bonded.
        this.device = result.getDevice();
        updateFromScan(result);
        this.bonded = false;
    }
}
