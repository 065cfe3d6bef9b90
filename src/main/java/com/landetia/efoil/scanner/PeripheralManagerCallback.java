/*
 * Drives connection set-up for PeripheralManager. On discovery, isRequiredServiceSupported copies
 * the Device Information characteristics onto the manager and accepts the device only when six of
 * the seven are present; initGatt then queues one read for each characteristic found. Each read
 * result goes to the manager's decoder, and the listener is told once the decoder reports it is
 * complete. On disconnect the stored characteristics are cleared for the next connection.
 */
package com.landetia.efoil.scanner;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.util.Log;

import no.nordicsemi.android.ble.Request;

import java.util.Deque;
import java.util.LinkedList;

class PeripheralManagerCallback extends PeripheralManager.GattCallback {

    final PeripheralManager manager;

    PeripheralManagerCallback(PeripheralManager manager) {
        super();
        this.manager = manager;
    }

    @Override
    protected Deque<Request> initGatt(BluetoothGatt gatt) {
        Log.d("LFPeripheralManager", "initGatt: " + gatt);
        LinkedList<Request> requests = new LinkedList<>();

        if (this.manager.systemIdCharacteristic != null) {
            requests.add(Request.newReadRequest(this.manager.systemIdCharacteristic));
        }

        if (this.manager.modelNumberCharacteristic != null) {
            requests.add(Request.newReadRequest(this.manager.modelNumberCharacteristic));
        }

        if (this.manager.serialNumberCharacteristic != null) {
            requests.add(Request.newReadRequest(this.manager.serialNumberCharacteristic));
        }

        if (this.manager.firmwareRevisionCharacteristic != null) {

            requests.add(Request.newReadRequest(this.manager.firmwareRevisionCharacteristic));
        }
        if (this.manager.hardwareRevisionCharacteristic != null) {
            requests.add(Request.newReadRequest(this.manager.hardwareRevisionCharacteristic));
        }
        if (this.manager.softwareRevisionCharacteristic != null) {
            requests.add(Request.newReadRequest(this.manager.softwareRevisionCharacteristic));
        }
        if (this.manager.manufacturerNameCharacteristic != null) {
            requests.add(Request.newReadRequest(manager.manufacturerNameCharacteristic));
        }


        return requests;
    }

    @Override
    protected void onDeviceDisconnected() {
        Log.d("LFPeripheralManager", "onDeviceDisconnected");
        this.manager.systemIdCharacteristic = null;
        this.manager.modelNumberCharacteristic = null;
        this.manager.serialNumberCharacteristic = null;
        this.manager.firmwareRevisionCharacteristic = null;
        this.manager.hardwareRevisionCharacteristic = null;
        this.manager.softwareRevisionCharacteristic = null;
        this.manager.manufacturerNameCharacteristic = null;
    }

    @Override
    protected void onServicesInvalidated() {
    }

    @Override
    protected boolean isRequiredServiceSupported(BluetoothGatt gatt) {
        Log.d("LFPeripheralManager", "isRequiredServiceSupported: " + gatt);
        // When the service is absent nothing is assigned, so the check below sees whatever the
        // fields hold, which is null after construction or a disconnect.
        BluetoothGattService service = gatt.getService(DeviceInfo.DEVICE_INFORMATION_SERVICE_UUID);
        if (service != null) {
            this.manager.systemIdCharacteristic = service.getCharacteristic(DeviceInfo.SYSTEM_ID_UUID);
            this.manager.modelNumberCharacteristic = service.getCharacteristic(DeviceInfo.MODEL_NUMBER_UUID);
            this.manager.serialNumberCharacteristic = service.getCharacteristic(DeviceInfo.SERIAL_NUMBER_UUID);
            this.manager.firmwareRevisionCharacteristic = service.getCharacteristic(DeviceInfo.FIRMWARE_REVISION_UUID);
            this.manager.hardwareRevisionCharacteristic = service.getCharacteristic(DeviceInfo.HARDWARE_REVISION_UUID);
            this.manager.softwareRevisionCharacteristic = service.getCharacteristic(DeviceInfo.SOFTWARE_REVISION_UUID);
            this.manager.manufacturerNameCharacteristic = service.getCharacteristic(DeviceInfo.MANUFACTURER_NAME_UUID);
        }


        // System id is not part of the check, so a device without it is still accepted, while any
        // other missing characteristic rejects the device.
        return (this.manager.modelNumberCharacteristic != null)
                && (this.manager.serialNumberCharacteristic != null)
                && (this.manager.firmwareRevisionCharacteristic != null)
                && (this.manager.hardwareRevisionCharacteristic != null)
                && (this.manager.softwareRevisionCharacteristic != null)
                && (this.manager.manufacturerNameCharacteristic != null);
    }

    @Override
    protected void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        Log.d("LFPeripheralManager", "onCharacteristicRead: " + characteristic + " | " + gatt);
        // A false result means the decoder did not recognise the characteristic, and only an error
        // is logged.
        boolean pass = this.manager.decoder.readCharacteristic(characteristic);
        if (pass) {
            // Earlier reads only accumulate in the decoder; the listener receives the manager's
            // own decoder object, not a copy.
            if (this.manager.decoder.isComplete()) {
                this.manager.getCallbacks().onDataReceived(gatt.getDevice(), this.manager.decoder);
            }
            return;
        }
        Log.e("LFPeripheralManager", "unknown characteristic: " + characteristic.getUuid());
    }
}
