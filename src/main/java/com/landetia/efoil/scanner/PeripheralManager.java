/*
 * Connects to a peripheral through the Nordic LegacyBleManager, holding the Device Information
 * characteristics that PeripheralManagerCallback discovers and a single DeviceInfo decoder that
 * their read results feed.
 */
package com.landetia.efoil.scanner;

import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;

import no.nordicsemi.android.ble.BleManager;
import no.nordicsemi.android.ble.LegacyBleManager;

public class PeripheralManager extends LegacyBleManager<PeripheralListener>
{
    private static final String LOG_TAG = "LFPeripheralManager";

    /**
     * Filled by isRequiredServiceSupported and reset to null on disconnect; a null entry means the
     * peripheral lacks that characteristic.
     */
    BluetoothGattCharacteristic systemIdCharacteristic; // SYSTEM_ID_UUID
    BluetoothGattCharacteristic modelNumberCharacteristic; // MODEL_NUMBER_UUID
    BluetoothGattCharacteristic serialNumberCharacteristic; // SERIAL_NUMBER_UUID
    BluetoothGattCharacteristic firmwareRevisionCharacteristic; // FIRMWARE_REVISION_UUID
    BluetoothGattCharacteristic hardwareRevisionCharacteristic; // HARDWARE_REVISION_UUID
    BluetoothGattCharacteristic softwareRevisionCharacteristic; // SOFTWARE_REVISION_UUID
    BluetoothGattCharacteristic manufacturerNameCharacteristic; // MANUFACTURER_NAME_UUID

    /**
     * One decoder per manager; onCharacteristicRead passes this same object to the listener.
     */
    DeviceInfo decoder = new DeviceInfo();

    private static PeripheralManager instance;

    public PeripheralManager(Context context) {
        super(context);
    }

    // Not initialised here: the library's constructor already asks for the callback.
    private BleManager.BleManagerGattCallback callback;

    @Override
    protected BleManager.BleManagerGattCallback getGattCallback()
    {
        // Returns the same callback on every later call, so the library always works with one
        // instance.
        if (this.callback == null) this.callback = new PeripheralManagerCallback(this);
        return this.callback;
    }

    /**
     * Gives the callback class access to the listener held by the library.
     */
    PeripheralListener getCallbacks() { return mCallbacks; }

    // The library's callback class is protected, so PeripheralManagerCallback reaches it here.
    abstract static class GattCallback extends BleManager.BleManagerGattCallback { }
}
