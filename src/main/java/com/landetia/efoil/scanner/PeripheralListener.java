package com.landetia.efoil.scanner;

import android.bluetooth.BluetoothDevice;

import c.a.a.a.e;

public abstract interface PeripheralListener
        extends e
{
    /**
     * Called once the decoder reports complete, and after each later read.
     */
    public abstract void onDataReceived(BluetoothDevice paramBluetoothDevice, DeviceInfo paramDeviceInfo);
}
