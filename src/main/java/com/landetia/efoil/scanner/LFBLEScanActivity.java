package com.landetia.efoil.scanner;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.bluetooth.BluetoothAdapter.ACTION_REQUEST_ENABLE;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.Toast;

import c.a.a.c.b_2;

import com.landetia.efoil.PermissionDialog;
import com.landetia.efoil.R;

import no.nordicsemi.android.ble.BleManagerCallbacks;
import no.nordicsemi.android.ble.LegacyBleManager;

import java.util.UUID;

/**
 * The Base activity initiating a search for a device.
 */
public abstract class LFBLEScanActivity extends AppCompatActivity
    implements BleManagerCallbacks, BleScanner.ScanListener, PermissionDialog.PermissionListener {
  private static final String TAG = "LFBLEScanActivity";
  /**
   * The same code is passed in onPermissionRequest and matched in onRequestPermissionsResult.
   */
  private static final int REQUEST_LOCATION_PERMISSION = 34;
  private static final String KEY_CONNECTION_STATUS = "connection_status";
  private static final String KEY_DEVICE_NAME = "device_name";
  protected LegacyBleManager<? extends BleManagerCallbacks> scanController;
  protected String deviceName;
  protected ProgressDialog progressDialog;
  protected boolean awaitingPermission = false;
  protected BleScanner bleScanner;
  /**
   * The currently selected Profile, if required.
   */
  private b_2 deviceProfile;
  private UUID[] serviceUuids;
  private static final int REQUEST_ENABLE_BT = 2;

  private boolean connected = false;

  // verify that BLE is supported
  private void checkBleSupport() {
    if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
      Toast.makeText(this, R.string.no_ble, Toast.LENGTH_LONG).show();
      // finish() does not stop onCreate. The remaining setup still runs after this returns.
      finish();
    }
  }

  // Checks permission to acquire coarse location and starts scanning
  // if permission is already granted, or shows a dialog for user to
  // grant permission first.
  private void requestLocationPermission() {
    // Android M Permission check
    if (ContextCompat.checkSelfPermission(this, ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
      // Scans at once if already granted. Otherwise the scan starts from
      // onRequestPermissionsResult after the user grants the permission.
      startScan();
    } else {
      awaitingPermission = true;
      PermissionDialog
          .newInstance(R.string.permission_coarse_location_text, ACCESS_COARSE_LOCATION)
          .show(getSupportFragmentManager(), null);
    }
  }

  private void startScan() {
    Log.d(TAG, "startScan: " + serviceUuids);
    showScanProgress();
    // A new scanner is created for each scan. stopScan() stops it and then clears this field.
    bleScanner = new BleScanner();
    bleScanner.start(this, this, serviceUuids);
  }

  @Override
  public void onPeripheralsFound(ScannedPeripheral[] availablePeripherals) {
    // Only the first peripheral is used. A null or empty array counts as no device found.
    ScannedPeripheral scannedPeripheral =
        (availablePeripherals == null || availablePeripherals.length == 0) ? null
            : availablePeripherals[0];

    if (scannedPeripheral == null) {
      hideProgress();
      showToast("No Acme device found", Toast.LENGTH_LONG);
      onScanCancelled();
    } else {
      connectDevice(scannedPeripheral);
    }
  }

  @Override
  public void onBatteryValueReceived(BluetoothDevice device, int value) {
    Log.e(TAG, "onBatteryValueReceived: " + value+": "+device);
  }

  @Override public boolean shouldEnableBatteryLevelNotifications(BluetoothDevice device) {
    return false;
  }

  @Override public void onLinkLossOccurred(BluetoothDevice device) {
    connected = false;
  }

  @Override
  public void onDeviceDisconnected(BluetoothDevice device) {
    // Clears the connection flag, calls the controller and dismisses the dialog on the UI thread.
    connected = false;
    scanController.close();
    runOnUiThread(() -> {
      if (progressDialog != null) hideProgress();
    });
  }

  @Override
  public void onDeviceNotSupported(BluetoothDevice device) {
    hideProgress();
    showToast(R.string.not_supported, Toast.LENGTH_LONG);
  }

  @Override
  public void onDeviceReady(BluetoothDevice device) {
    runOnUiThread(() -> hideProgress());
  }

  @Override
  public void onDeviceDisconnecting(BluetoothDevice device) {
      /*nothing currently needed here*/
  }

  @Override
  public void onBonded(BluetoothDevice device) {
    showToast(R.string.bonded);
  }

  @Override
  public void onBondingFailed(BluetoothDevice device) {
      /*nothing currently needed here*/
  }

  @Override
  public void onDeviceConnected(BluetoothDevice device) {
    // onDeviceConnected sets the flag, onLinkLossOccurred and onDeviceDisconnected clear it, and
    // isConnected() reads it.
    connected = true;
  }

  @Override
  public void onBondingRequired(BluetoothDevice device) {
    showToast(R.string.bonding);
  }

  protected abstract void initLayout(Bundle savedInstanceState);

  protected abstract void connectDevice(ScannedPeripheral scannedPeripheral);

  /**
   * Returns whether bluetooth is enabled.
   *
   * @return true if enabled.
   */
  protected boolean isBluetoothEnabled() {
    BluetoothAdapter adapter = ((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    // A null adapter counts as disabled.
    return adapter != null && adapter.isEnabled();
  }

  protected boolean isConnected() {
    return connected;
  }

  public void disconnectDevice() {
    scanController.disconnect().enqueue();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    checkBleSupport();

    // The enable prompt does not block. onCreate goes on without waiting for the user's answer.
    if (!isBluetoothEnabled()) {
      requestBluetoothEnable();
    }

    // Created before restoreState and initLayout so subclasses can use it there.
    // disconnectDevice() also depends on it.
    scanController = createController();

    // Restore the peripheral state after restarting the activity.
    restoreState(savedInstanceState);

    // Setup the layout for this activity
    initLayout(savedInstanceState);

    // Setup any view listeners for this activity
    setupListeners(savedInstanceState);
  }

  /**
   * Called when the extended activity creates its controller.
   *
   * @return The new controller
   */
  protected abstract LegacyBleManager<? extends BleManagerCallbacks> createController();

  /**
   * Restores some saved state. Called from {@link #onCreate(Bundle)}.
   *
   * @param savedInstanceState The saved instance state bundle.
   */
  protected void restoreState(Bundle savedInstanceState) {
  }

  /**
   * Setup any view listeners for this activity.
   *
   * @param savedInstanceState The saved instance state bundle.
   */
  protected void setupListeners(Bundle savedInstanceState) {
  }

  /**
   * Called when a scan ends without a device to connect to.
   */
  protected abstract void onScanCancelled();

  protected abstract void onScanFinished();

  @Override
  public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
    Log.d(TAG, "onRequestPermissionsResult: " + requestCode);
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    switch (requestCode) {
      case REQUEST_LOCATION_PERMISSION:
        // An empty grantResults is treated as a denial.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          startScan();
        } else {
          // permission denied
          showToast(R.string.no_required_permission);
        }
        break;
    }
  }

  @Override
  protected void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
    // Restore UI
    connected = savedInstanceState.getBoolean(KEY_CONNECTION_STATUS);
    deviceName = savedInstanceState.getString(KEY_DEVICE_NAME);
  }

  @Override protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // User data
    outState.putBoolean(KEY_CONNECTION_STATUS, connected);
    outState.putString(KEY_DEVICE_NAME, deviceName);
  }

  /**
   * Request bluetooth be enabled for this device.
   */
  protected void requestBluetoothEnable() {
    Intent enableBtIntent = new Intent(ACTION_REQUEST_ENABLE);
    startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
  }

  /**
   * Display the scanner progress window.
   */
  protected void showScanProgress() {
    progressDialog = new ProgressDialog(LFBLEScanActivity.this);
    String scanningString="Searching for an eFoil Device (20 second limit)";
    progressDialog.setMessage(scanningString);
    // Cancelling closes the dialog and stops the scan.
    progressDialog.setCancelable(true);
    progressDialog.setOnCancelListener(dialog -> stopScan());
    progressDialog.show();
  }

  /**
   * Dismiss the scanning progress window.
   */
  protected void hideProgress() {
    if (progressDialog != null) {
      progressDialog.dismiss();
    }
    // Always cleared, so this can be called when no dialog is showing.
    progressDialog = null;
  }

  /**
   * Kill the scanning progress.
   */
  protected void stopScan() {
    Log.d(TAG, "stopScan");
    hideProgress();
    if (bleScanner != null) bleScanner.stop();
    bleScanner = null;
  }

  /**
   * Display a toast.
   *
   * @param msg the message to display.
   */
  protected void showToast(int msg) {
    showToast(msg, Toast.LENGTH_SHORT);
  }

  protected String getDeviceName() {
    return deviceName;
  }

  /**
   * The currently selected Profile, if required.
   */
  protected b_2 getDeviceProfile() {
    return deviceProfile;
  }

  /**
   * Display a toast.
   *
   * @param msg the message to display.
   */
  protected void showToast(String msg) {
    showToast(msg, Toast.LENGTH_SHORT);
  }

  /**
   * Display a toast.
   *
   * @param msg      the message to display.
   * @param duration the duration of the toast.
   */
  protected void showToast(int msg, int duration) {
    // runOnUiThread lets callers show toasts from any thread.
    runOnUiThread(() -> Toast.makeText(LFBLEScanActivity.this, msg, duration).show());
  }

  /**
   * Display a toast.
   *
   * @param msg      the message to display.
   * @param duration the duration of the toast.
   */
  protected void showToast(String msg, int duration) {
    runOnUiThread(() -> Toast.makeText(LFBLEScanActivity.this, msg, duration).show());
  }

  @Override
  public void onScanFailed(int errorCode) {
    Log.d(TAG, "scannerError: " + errorCode);
    hideProgress();
    // A timeout gets its own message. Other codes are shown as raw numbers.
    if (errorCode == BleScanner.TIMEOUT_ERROR) {
      showToast("No active Acme device found", Toast.LENGTH_LONG);
    } else {
      showToast("Error while scanning for Acme device: " + errorCode, Toast.LENGTH_LONG);
    }
    // Every scan failure ends the same way as finding no device.
    onScanCancelled();
  }

  protected void beginScan(UUID[] serviceUuids) {
    Log.d(TAG, "beginScanning: " + serviceUuids);
    // Kept so startScan can use these UUIDs after the permission round trip.
    this.serviceUuids = serviceUuids;
    requestLocationPermission();
  }

  /**
   * Returns the service uuids needs to be provided in relation to the extending class.
   * @return the service uuids needing discovered.
   */
  protected abstract UUID[] getServiceUuids();

  /**
   * Called from {@link PermissionDialog}.
   *
   * @param permission the permission to request.
   */
  @Override
  public void onPermissionRequest(String permission) {
    Log.d(TAG, "onRequestPermission: " + permission);
    // Uses the location request code, so the result always lands in that case of
    // onRequestPermissionsResult.
    ActivityCompat.requestPermissions(this, new String[]{permission}, REQUEST_LOCATION_PERMISSION);
  }

  @Override
  public void onDeviceConnecting(BluetoothDevice device) {
    /*nothing currently needed here*/
  }

  @Override
  public void onServicesDiscovered(BluetoothDevice device, boolean result) {
    /*nothing currently needed here*/
  }

  @Override
  public void onError(BluetoothDevice device, String message, int errorCode) {
    Log.e(TAG, message+",  error code: "+errorCode);
    // Logs the error, hides progress and shows the message followed by the code in parentheses.
    hideProgress();
    showToast(message+" ("+errorCode+")", Toast.LENGTH_LONG);
  }

  protected abstract int getTitleRes();

  protected abstract int getSubtitleRes();

  /**
   * Defaults: no extra flags, and a null help URI.
   */
  protected int getExtraFlags() {
    return 0;
  }

  protected Uri getHelpUri() {
    return null;
  }
}
