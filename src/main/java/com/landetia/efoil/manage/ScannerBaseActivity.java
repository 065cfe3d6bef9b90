/*
 * Base class for screens that scan for and read a peripheral advertising one of the supported
 * UUIDs. Each onResume shows ServiceModeDialog until the user confirms; "Continue" sets
 * servicePending, and the next onResume starts a scan while no peripheral is selected.
 * connectDevice stores the chosen peripheral and enqueues a connection through a PeripheralManager
 * whose callbacks come back to this class. onDataReceived attaches the read data to that
 * peripheral and passes control to the subclass's scannedPeripheralAvailable. A subclass that sets
 * servicingDisabled skips the prompt and the scan.
 */
package com.landetia.efoil.manage;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.landetia.efoil.R;
import com.landetia.efoil.firmware.BleUtilities;
import com.landetia.efoil.scanner.DeviceInfo;
import com.landetia.efoil.scanner.LFBLEScanActivity;
import com.landetia.efoil.scanner.PeripheralListener;
import com.landetia.efoil.scanner.PeripheralManager;
import com.landetia.efoil.scanner.ScannedPeripheral;

import no.nordicsemi.android.ble.LegacyBleManager;

import java.util.UUID;

public abstract class ScannerBaseActivity extends LFBLEScanActivity implements PeripheralListener {
    private static final String TAG = "ScannerBaseActivity";

    /**
     * Request code for ServiceModeDialog replies; other codes go to the parent class.
     */
    private static final int SERVICE_MODE_REQUEST = 50;

    // -- Fields

    protected ScannedPeripheral selectedPeripheral;

    /**
     * True between onResume and onPause; subclasses use it to decide whether to show upload
     * results now or defer them.
     */
    protected boolean activityVisible;
    /**
     * Set when the user confirms service mode and cleared by subclasses when they finish or
     * cancel; without it onResume prompts again.
     */
    protected boolean servicePending;

    protected final UUID[] supportedUuids = new UUID[]{
            BleUtilities.CUSTOM_SERVICE_UUID,
            BleUtilities.CUSTOM_CHARACTERISTIC_UUID,
            BleUtilities.NORDIC_UART_SERVICE_UUID
    };

    /**
     * Subclasses set this to stop onResume from prompting or scanning.
     */
    protected boolean servicingDisabled = false;

    // Allows servicing to proceed once the user has confirmed service mode
    private void enableServicing() {
        servicePending = true;
    }

    // --- Service Mode protocol

    // Prompts the user about service mode
    private void startServiceModeDialog() {
        Intent prompt = new Intent(getApplicationContext(), ServiceModeDialog.class);
        startActivityForResult(prompt, SERVICE_MODE_REQUEST);
    }

    // --- Vector to Services page

    @Override
    protected void connectDevice(ScannedPeripheral peripheral) {
        Log.d(TAG,"beginReadingPeripheral: " + peripheral + " | " + scanController);
        // The peripheral is stored before connecting because onDataReceived writes its data into
        // selectedPeripheral.
        selectedPeripheral = peripheral;
        deviceName = selectedPeripheral.getName();
        scanController.connect(peripheral.getDevice()).enqueue();
    }

    @Override
    protected UUID[] getServiceUuids() {
        return supportedUuids;
    }

    @Override
    protected int getTitleRes() {
        return -1;
    }

    @Override
    protected int getSubtitleRes() {
        return R.string.service_default_name;
    }

    @Override
    protected void initLayout(Bundle savedInstanceState) {
    }

    @Override
    protected void onScanFinished() {
    }

    @Override
    protected LegacyBleManager<PeripheralListener> createController() {
        // Callbacks are routed to this activity as its PeripheralListener, which is how
        // onDataReceived is reached.
        LegacyBleManager<PeripheralListener> controller = new PeripheralManager(getApplicationContext());
        controller.setGattCallbacks(this);
        return controller;
    }

    // --- Callbacks

    // Callback from showing a service mode dialog
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode != RESULT_OK)
            return;

        switch (requestCode) {
            case SERVICE_MODE_REQUEST:
                // onActivityResult runs before onResume, so "Continue" sets servicePending in time
                // for that onResume to begin scanning.
                String choice = data.getStringExtra(ServiceModeDialog.EXTRA_SERVICE_MODE);
                switch (choice) {
                    case "Continue": enableServicing(); break;
                    // "Cancel" hands over to the subclass's onScanCancelled.
                    case "Cancel":   onScanCancelled(); break;
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onPause() {
        super.onPause();
        activityVisible = false;
    }

    @Override
    protected void onResume() {
        Log.d(TAG, "onResume");
        super.onResume();
        activityVisible = true;
        // A subclass that disabled servicing handles its own onResume state; no prompt and no scan
        // happen here.
        if (servicingDisabled)
            return;

        if (servicePending) {
            Log.d(TAG, "mSelectedPeripheral null?: " + (selectedPeripheral == null));
            if (!awaitingPermission) {
                // A scan starts only when no peripheral is selected and no permission request is
                // outstanding, so returning to a screen that already holds a peripheral does not
                // scan again.
                if (selectedPeripheral == null)
                    beginServicing();
            }
        }
        else
            startServiceModeDialog();
    }

    // --- Scanning services

    // Begin scanning for the supported services, asking to enable Bluetooth first if needed
    protected void beginServicing() {
        Log.d(TAG,"beginServicing");
        // Without Bluetooth enabled, the enable request is made and no scan starts here.
        if (isBluetoothEnabled())
            beginScan(getServiceUuids());
        else
            requestBluetoothEnable();
    }

    @Override
    public void onDataReceived(BluetoothDevice device, DeviceInfo data) {
        // Requires selectedPeripheral set by connectDevice; the data is attached before the
        // subclass reads it in scannedPeripheralAvailable.
        selectedPeripheral.setScanData(data);
        hideProgress();
        scannedPeripheralAvailable();
    }

    // Intermediate callback to unit-specific processing
    protected abstract void scannedPeripheralAvailable();
}
