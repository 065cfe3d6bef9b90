package com.landetia.efoil.scanner;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.util.Log;

import no.nordicsemi.android.ble.Request;

import java.util.Deque;
import java.util.LinkedList;

/**
 * Fills, queues and clears the characteristic fields of one PeripheralManager.
 */
class PeripheralManagerCallback extends PeripheralManager.GattCallback {

    final PeripheralManager manager;

    PeripheralManagerCallback(PeripheralManager manager) {
        super();
        this.manager = manager;
    }

    @Override
    protected Deque<Request> initGatt(BluetoothGatt paramBluetoothGatt) {
        Log.d("LFPeripheralManager", "initGatt: " + paramBluetoothGatt);
        LinkedList<Request> localLinkedList = new LinkedList<>();

        if (this.manager.characteristicOne != null) {
            localLinkedList.add(Request.newReadRequest(this.manager.characteristicOne));
        }

        if (this.manager.characteristicTwo != null) {
            localLinkedList.add(Request.newReadRequest(this.manager.characteristicTwo));
        }

        if (this.manager.characteristicThree != null) {
            localLinkedList.add(Request.newReadRequest(this.manager.characteristicThree));
        }

        if (this.manager.characteristicFour != null) {

            localLinkedList.add(Request.newReadRequest(this.manager.characteristicFour));
        }
        if (this.manager.characteristicFive != null) {
            localLinkedList.add(Request.newReadRequest(this.manager.characteristicFive));
        }
        if (this.manager.characteristicSix != null) {
            localLinkedList.add(Request.newReadRequest(this.manager.characteristicSix));
        }
        if (this.manager.characteristicSeven != null) {
            localLinkedList.add(Request.newReadRequest(manager.characteristicSeven));
        }


        return localLinkedList;
    }

    @Override
    protected void onDeviceDisconnected() {
        Log.d("LFPeripheralManager", "onDeviceDisconnected");
        this.manager.characteristicOne = null;
        this.manager.characteristicTwo = null;
        this.manager.characteristicThree = null;
        this.manager.characteristicFour = null;
        this.manager.characteristicFive = null;
        this.manager.characteristicSix = null;
        this.manager.characteristicSeven = null;
    }

    @Override
    protected void onServicesInvalidated() {
    }

    @Override
    protected boolean isRequiredServiceSupported(BluetoothGatt paramBluetoothGatt) {
        Log.d("LFPeripheralManager", "isRequiredServiceSupported: " + paramBluetoothGatt);
        BluetoothGattService localBluetoothGattService = paramBluetoothGatt.getService(DeviceInfo.SYSTEM_ID_UUID);
        if (localBluetoothGattService != null) {
            this.manager.characteristicOne = localBluetoothGattService.getCharacteristic(DeviceInfo.SERVICE_UUID);
            this.manager.characteristicTwo = localBluetoothGattService.getCharacteristic((DeviceInfo.MODEL_NUMBER_UUID));
            this.manager.characteristicThree = localBluetoothGattService.getCharacteristic((DeviceInfo.SERIAL_NUMBER_UUID));
            this.manager.characteristicFour = localBluetoothGattService.getCharacteristic((DeviceInfo.FIRMWARE_REVISION_UUID));
            this.manager.characteristicFive = localBluetoothGattService.getCharacteristic((DeviceInfo.HARDWARE_REVISION_UUID));
            this.manager.characteristicSix = localBluetoothGattService.getCharacteristic((DeviceInfo.SOFTWARE_REVISION_UUID));
            this.manager.characteristicSeven = localBluetoothGattService.getCharacteristic((DeviceInfo.MANUFACTURER_NAME_UUID));
        }


        return (this.manager.characteristicTwo != null)
                && (this.manager.characteristicThree != null)
                && (this.manager.characteristicFour != null)
                && (this.manager.characteristicFive != null)
                && (this.manager.characteristicSix != null)
                && (this.manager.characteristicSeven != null);
    }

    @Override
    protected void onCharacteristicRead(BluetoothGatt paramBluetoothGatt, BluetoothGattCharacteristic paramBluetoothGattCharacteristic) {
        Log.d("LFPeripheralManager", "onCharacteristicRead: " + paramBluetoothGattCharacteristic + " | " + paramBluetoothGatt);
        // False means the characteristic is not one the decoder handles; that case is only logged.
        boolean pass = this.manager.decoder.readCharacteristic(paramBluetoothGattCharacteristic);
        if (pass) {
            // Once the decoder reports complete, each further recognised read calls onDataReceived
            // again with the same decoder object.
            if (this.manager.decoder.isComplete()) {
                this.manager.getCallbacks().onDataReceived(paramBluetoothGatt.getDevice(), this.manager.decoder);
            }
            return;
        }
        Log.e("LFPeripheralManager", "unknown characteristic: " + paramBluetoothGattCharacteristic.getUuid());
    }
}
