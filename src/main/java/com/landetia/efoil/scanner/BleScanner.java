/*
 * Runs a Bluetooth LE scan through the Nordic scanner library and reports one outcome to a
 * ScanListener. start stores the listener and service UUIDs, then startScan launches the scan with
 * one filter per UUID and schedules a polling Runnable on a Handler. Scan callbacks only add
 * results to the shared BleDeviceList. The poll checks the count every TICK_MS and either hands
 * the available devices to the listener or fails with TIMEOUT_ERROR. stop and fail end the scan
 * before the listener runs, and the scanning flag tells a pending poll whether to continue.
 */
package com.landetia.efoil.scanner;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Handler;
import android.os.ParcelUuid;
import android.util.Log;

import no.nordicsemi.android.support.v18.scanner.BluetoothLeScannerCompat;
import no.nordicsemi.android.support.v18.scanner.ScanCallback;
import no.nordicsemi.android.support.v18.scanner.ScanFilter;
import no.nordicsemi.android.support.v18.scanner.ScanResult;
import no.nordicsemi.android.support.v18.scanner.ScanSettings;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class BleScanner
{
    private static final String LOG_TAG = "LFBLEScanner";

    public static final long POLL_INTERVAL_MS = 20; // ms
    private static final long SCAN_TIMEOUT_MS = 20000; // 20 seconds
    /**
     * 20 ms × 25 = 500 ms between polls, so the 20000 ms timeout is reached on the 40th tick.
     */
    private static final long TICK_MS = POLL_INTERVAL_MS * 25;
    private static final long SHORT_DELAY_MS = 250;
    private static final int MIN_RESULTS = 1;
    /**
     * Passed to ScanListener.onScanFailed by the poll on timeout, alongside the library's own scan
     * error codes.
     */
    public static int TIMEOUT_ERROR = -1;
    private static final int PACKET_SIZE = 34;

    public interface ScanListener {
        void onScanFailed(int code);

        void onPeripheralsFound(ScannedPeripheral[] peripherals);
    }

    /**
     * Created with no Looper argument, so it binds to the Looper of the thread that constructs the
     * scanner, and every poll runs on that thread.
     */
    private final Handler handler = new Handler();
    private Activity activity;


    private ScanListener listener;

    private UUID[] serviceUuids;
    private BluetoothManager bluetoothManager;
    private BluetoothAdapter bluetoothAdapter;

    private final BleDeviceList results = new BleDeviceList();

    private BluetoothLeScannerCompat scanner;
    private boolean scanning = false;

    /**
     * Set from the tick count when the scan succeeds or times out, not measured from a clock; e.g.
     * success on tick 3 gives 1500.0.
     */
    public double elapsedMillis = 0.0; // milliseconds

    private void addBondedDevices() {
        Log.d(LOG_TAG, "addBondedDevices: " + bluetoothAdapter.getBondedDevices());
        Set<BluetoothDevice> bondedDevices = bluetoothAdapter.getBondedDevices();

        results.setBonded(bondedDevices);
    }

    private void notifyPeripheralsFound() {
        Log.d(LOG_TAG, "foundPeriperals: " + results);

        // Stopping first means scanning is false and the poll is removed when the listener runs,
        // so a listener that calls start again begins with a fresh poll.
        stop();
        listener.onPeripheralsFound(results.getAvailableDevices());
    }

    private ScanCallback scanCallback = new ScanCallback()
    {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {

            Log.d(LOG_TAG, "onScanResult: " + callbackType + " | result: " + result);
            // Only records the result; the poll decides when enough devices have been seen.
            results.addResult(result);
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            Log.d(LOG_TAG, "onBatchScanResults: " + results);
            BleScanner.this.results.addResults(results);
        }

        @Override
        public void onScanFailed(int errorCode) {
            Log.d(LOG_TAG, "onScanFailed: " + errorCode);
            // Clears the flag without calling stopScan, so a later stop() does nothing; any poll
            // already posted returns at its guard.
            cancelPoll();
            scanning = false;

            listener.onScanFailed(errorCode);
        }
    };

    private Runnable pollRunnable;

    private int tickCount = 0;

    /**
     * Does nothing before the first scan, when no Runnable exists yet.
     */
    public void cancelPoll() {
        if (pollRunnable != null) {
            handler.removeCallbacks(pollRunnable);
        }
    }

    private void startScan() {
        results.clearAvailable();
        scanner = BluetoothLeScannerCompat.getScanner();
        List<ScanFilter> scanFilters = new ArrayList<>();
        // A zero report delay with hardware batching off makes results arrive one by one through
        // onScanResult rather than in batches.
        ScanSettings scanSettings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .setReportDelay(0L)
                .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
                .setUseHardwareBatchingIfSupported(false)
                .build();


        // The library reports a device that matches any one filter, so one filter per UUID accepts
        // devices advertising any of them.
        if (serviceUuids != null && serviceUuids.length > 0) {
            for (UUID serviceUuid : serviceUuids) {
                ParcelUuid parcelUuid = new ParcelUuid(serviceUuid);
                scanFilters.add(new ScanFilter.Builder()
                        .setServiceUuid(parcelUuid)
                        .build()
                );
            }
        } else { // scan all
            // A filter with no criteria matches every advertisement, so null or empty serviceUuids
            // scans all devices.
            scanFilters.add(new ScanFilter.Builder()
                    .setServiceUuid(null)
                    .build());
        }

        scanner.startScan(scanFilters, scanSettings, scanCallback);

        scanning = true;

        tickCount = 0;
        pollRunnable = new Runnable() {
            @Override
            public void run() {
                // Guards against a tick that was already queued when stop or a scan failure
                // cleared the flag.
                if (!scanning) return;
                tickCount++;
                double millis = tickCount * TICK_MS;

                // Results are checked before the timeout, so a device seen by the 40th tick is
                // still reported instead of a failure.
                if (results.getAvailableCount() >= MIN_RESULTS) {
                    elapsedMillis = millis;
                    notifyPeripheralsFound();
                    return;
                }
                if (millis >= SCAN_TIMEOUT_MS) {
                    elapsedMillis = millis;
                    fail(TIMEOUT_ERROR);
                    return;
                }

                // Re-posts itself each tick; it is kept in the field so cancelPoll can remove the
                // pending copy.
                handler.postDelayed(pollRunnable, TICK_MS);
            }

        };

        handler.postDelayed(pollRunnable, TICK_MS);
    }

    /**
     * Must run before stop or any scan callback, because those use the listener set here and the
     * scanner set in startScan.
     */
    public void start(Activity activity, ScanListener listener, UUID[] serviceUuids) {
        this.activity = activity;
        this.listener = listener;
        this.serviceUuids = serviceUuids;


        bluetoothManager = (BluetoothManager) this.activity.getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();


        startScan();
    }


    public void stop() {
        // A second call, or a call after a scan failure, leaves the scanner untouched because the
        // flag is already false.
        if (scanning) {
            cancelPoll();

            scanner.stopScan(scanCallback);
            scanning = false;
        }
    }

    private void fail(int code) {
        stop();
        listener.onScanFailed(code);
    }

}
