package com.landetia.efoil.scanner;

import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;

import c.a.a.a.d;

/**
 * Holds the characteristics found by PeripheralManagerCallback; they are set when the required
 * service is checked and all cleared on disconnect.
 */
public class PeripheralManager extends d<PeripheralListener>
{
    private static final String LOG_TAG = "LFPeripheralManager";

    BluetoothGattCharacteristic characteristicOne; // SERVICE_UUID
    BluetoothGattCharacteristic characteristicTwo; // MODEL_NUMBER_UUID
    BluetoothGattCharacteristic characteristicThree; // SERIAL_NUMBER_UUID
    BluetoothGattCharacteristic characteristicFour; // FIRMWARE_REVISION_UUID
    BluetoothGattCharacteristic characteristicFive; // HARDWARE_REVISION_UUID
    BluetoothGattCharacteristic characteristicSix; // SOFTWARE_REVISION_UUID
    BluetoothGattCharacteristic characteristicSeven; // MANUFACTURER_NAME_UUID

    /**
     * Shared by every read; this same instance is passed to onDataReceived.
     */
    DeviceInfo decoder = new DeviceInfo();

    private static PeripheralManager instance;

    public PeripheralManager(Context paramContext) {
        super(paramContext);
    }

    private final d<PeripheralListener>.e callback = new PeripheralManagerCallback(this);

    /**
     * Returns the same callback instance on every call.
     */
    @Override
    protected d<PeripheralListener>.e g()
    {
        return this.callback;
    }
}
