/*
 * Extends the BLE manager callbacks with one that receives a device's decoded device information.
 */
package com.landetia.efoil.scanner;

import android.bluetooth.BluetoothDevice;

import no.nordicsemi.android.ble.BleManagerCallbacks;

public interface PeripheralListener
        extends BleManagerCallbacks
{
    void onDataReceived(BluetoothDevice device, DeviceInfo info);
}
