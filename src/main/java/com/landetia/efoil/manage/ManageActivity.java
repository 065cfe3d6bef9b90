/*
 * Checks a scanned peripheral for newer or matching firmware and uploads it with the Nordic DFU
 * library. The base class scans and connects, then calls scannedPeripheralAvailable. That method
 * picks a firmware source, builds the version labels and mode, and starts FirmwareDialog. A
 * "Continue" reply runs showUploadedFirmware, which calls beginDfu to start DfuService.
 * dfuProgressListener drives the progress views while the upload runs. A completion or error that
 * arrives while the screen is hidden is kept in dfuCompleted or dfuError and handled in onResume.
 * The screen ends through setResultAndFinish, which returns MANAGE_AUTO_KEY set to "Continue" or
 * an empty string.
 */
package com.landetia.efoil.manage;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.landetia.efoil.R;
import com.landetia.efoil.dfu.DfuService;
import com.landetia.efoil.dfu.fragment.DfuWaitDialog;
import com.landetia.efoil.firmware.FirmwareException;
import com.landetia.efoil.firmware.FirmwareRevisionMap;
import com.landetia.efoil.firmware.FirmwareSource;
import com.landetia.efoil.firmware.FirmwareUtilities;
import com.landetia.efoil.firmware.FirmwareVersion;

import no.nordicsemi.android.dfu.DfuProgressListener;
import no.nordicsemi.android.dfu.DfuProgressListenerAdapter;
import no.nordicsemi.android.dfu.DfuServiceInitiator;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;

/**
 * DFU Utility
 * Checks the selected peripheral for available firmware and uploads it
 * through the Nordic DFU service.
 */
public final class ManageActivity extends ScannerBaseActivity implements DfuWaitDialog.Listener {
    // Log
    private static final String TAG = "ManageActivity";

    // Constants
    private static final String DEVICE_NAME_PREF = "com.landetia.efoil.dfu.PREFS_DEVICE_NAME";
    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate.
     */
    private static final String FILE_TYPE_KEY = "file_type";
    private static final String FILE_PATH_KEY = "file_path";
    private static final String FILE_STREAM_KEY = "file_stream";
    private static final String STATUS_KEY = "status";
    private static final String DFU_COMPLETED_KEY = "dfu_completed";
    private static final String DFU_ERROR_KEY = "dfu_error";
    private static final String URI_KEY = "uri";

    /**
     * Request code that onActivityResult uses to pick out FirmwareDialog replies from the base
     * class's service mode replies.
     */
    private static final int FIRMWARE_REQUEST_CODE = 20;

    /**
     * Chosen when no version is installed or the installed one is lower than the offered one;
     * REFRESH_MODE covers an equal or higher installed version.
     */
    private static final String UPDATE_MODE = "Update";
    private static final String REFRESH_MODE = "Refresh";

    /**
     * Result extra read by the starting screen; the value is CONTINUE_CHOICE when the user
     * continues to a pending update, otherwise an empty string.
     */
    public static final String MANAGE_AUTO_KEY = "manage_auto";
    public static final String CONTINUE_CHOICE = "Continue";

    // Controls
    private TextView deviceTypeView;
    private TextView deviceNameView;
    private TextView firmwareVersionView;
    private TextView uploadVersionView;
    private TextView uploadStatusView;
    private TextView progressLabel;
    private ProgressBar progressBar;
    private WebView infoWebView;
    // File/stream
    private String filePath;
    /**
     * Zip Uri of the chosen firmware, passed to DfuServiceInitiator.setZip together with filePath,
     * which stays null on this path.
     */
    private Uri fileStream;
    private int fileType;

    private boolean sourceReady;
    /**
     * Kept when the listener reports an outcome while activityVisible is false, then consumed and
     * reset in onResume.
     */
    private boolean dfuCompleted;
    private String dfuError;
    /**
     * Set only for a Bootloader Update when Application firmware is also offered;
     * showContinueDialog consumes it and resets it to null.
     */
    private String pendingMessage;
    private String fromInfo;
    private String toInfo;
    private String mode;
    private String infoName;


    // Check the state of the Service
    private boolean isDfuServiceRunning() {
        // Matches running services by DfuService's class name, so an upload started before the
        // activity was recreated is still found.
        ActivityManager manager =
                (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (DfuService.class.getName().equals(service.service.getClassName()))
                return true;
        }

        return false;
    }

    // Resets the screen after a finished upload and offers any pending follow-up update
    private void onTransferCompleted() {
        Log.d(TAG, "onTransferCompleted");
        // Passing true also drops selectedPeripheral, so the base onResume may start a fresh scan.
        resetUi(true);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Only one force flag is cleared per completed transfer, the Bootloader one first: if both
        // are set, the Application flag stays set for the next upload.
        if (preferences.getBoolean("settings_force_bl_update", false))
            preferences.edit().putBoolean("settings_force_bl_update", false).apply();
        else if (preferences.getBoolean("settings_force_ap_update", false))
            preferences.edit().putBoolean("settings_force_ap_update", false).apply();

        Log.d(TAG, "onTransferCompleted: " + pendingMessage );
        if (pendingMessage != null)
            showContinueDialog();
        else
            showMessageAndReturn(R.string.manage_dfu_success);
    }


    // Describes the installed Bootloader and Application versions
    private String describeFirmware() {
        // Example: Bootloader 1.2 installed and no Application gives "It is running Bootloader 1.2
        // and Application New".
        String[] info = readFirmwareVersions();
        String apVers = info[0];
        String blVers = info[1];
        return "It is running Bootloader " + blVers +
                " and Application " + apVers;
    }

    // Returns the firmware version as an array of two strings;
    // Application version first and Bootloader version second
    private String[] readFirmwareVersions() {
        String apVers;
        String blVers;
        FirmwareRevisionMap revs = readPeripheralInfo();
        if (revs != null) {
            // kind 2 is the Bootloader, kind 4 the Application
            FirmwareVersion vers = revs.get(DfuService.TYPE_BOOTLOADER);
            // A kind missing from the map, or no readable map at all, is shown as "New".
            blVers = vers != null ? vers.toDotString() : "New";
            vers = revs.get(DfuService.TYPE_APPLICATION);
            apVers = vers != null ? vers.toDotString() : "New";
        }
        else {
            apVers = blVers = "New";
        }

        return new String[] { apVers, blVers };
    }

    // Returns the firmware revisions read from the selected peripheral
    private FirmwareRevisionMap readPeripheralInfo() {
        if (selectedPeripheral == null) {
            Log.d(TAG, "Missing Peripheral");
            return null;
        }

        // Revisions are decoded only from a connectable peripheral; otherwise null is returned and
        // both versions read as "New".
        if (selectedPeripheral.isConnectable()) {
            return selectedPeripheral.decodeData();
        }
        else {
            Log.d(TAG, "Unconfigured Peripheral");
            return null;
        }
    }


    private void showContinueDialog() {
        String message = pendingMessage;
        // The message is cleared before the dialog is built, so a later completed transfer falls
        // through to the plain success message instead of offering the same update again.
        pendingMessage = null;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("eFoil Manage")
                .setMessage(message)
                .setNegativeButton("Main Menu", new DialogInterface.OnClickListener() { @Override
                public void onClick(DialogInterface dialog, int which) {
                    returnToMenu(); }})
                .setPositiveButton("Continue Update", new DialogInterface.OnClickListener() { @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Finishes with CONTINUE_CHOICE so the starting screen can run the follow-up
                    // Application update; "Main Menu" finishes with an empty choice.
                    continueUpdate(); }})
                .show();
    }

    private void continueUpdate() {
        setResultAndFinish(CONTINUE_CHOICE, true);
    }

    private void returnToMenu() {
        finishSession(true);
    }

    // Obtain the layout identifiers from the XML file
    private void bindViews() {
        // Must run after setContentView, because every findViewById here reads the inflated
        // activity_manage layout.
        Toolbar toolbar = findViewById(R.id.toolbar_actionbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        deviceTypeView = findViewById(R.id.manage_device_type);
        deviceNameView = findViewById(R.id.manage_device_name);
        firmwareVersionView = findViewById(R.id.manage_firmware_version);
        uploadVersionView = findViewById(R.id.manage_upload_version);
        uploadStatusView = findViewById(R.id.manage_upload_status);
        progressBar = findViewById(R.id.manage_progressbar);
        progressLabel = findViewById(R.id.manage_progress_label);
        infoWebView = findViewById(R.id.manage_info_webview);

        // setSafeBrowsingEnabled is only available from API 26, hence the version check.
        if (Build.VERSION.SDK_INT >= 26)
            infoWebView.getSettings().setSafeBrowsingEnabled(false);

        // Restore saved UI state
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // When an upload is already running, the device name saved by beginDfu is restored and the
        // progress views are shown, so listener callbacks have visible views to update.
        if (isDfuServiceRunning()) {
            deviceNameView.setText(preferences.getString(DEVICE_NAME_PREF, ""));
            sourceReady = true;
            showUploadProgress();
        }
    }

    // --- State Transitions ---

    private void launchFirmwareDialog() {
        // Example: with pendingMessage "Application Firmware 2.1 is also available." the dialog
        // shows it followed by the note that this update will be offered after the Bootloader
        // update.
        String message = (pendingMessage == null) ? null :
                pendingMessage + "\nYou will be given the opportunity " +
                        "to perform this update when the Bootloader update is complete.";
        Intent firmwareIntent = new Intent(getApplicationContext(), FirmwareDialog.class);
        Bundle bundle = new Bundle();
        bundle.putString("fromInfo", fromInfo);
        bundle.putString("toInfo", toInfo);
        bundle.putString("mode", mode);
        bundle.putString("message", message);
        bundle.putString("infoName", infoName);
        firmwareIntent.putExtras(bundle);
        // The reply comes back through onActivityResult under FIRMWARE_REQUEST_CODE.
        startActivityForResult(firmwareIntent, FIRMWARE_REQUEST_CODE);
    }

    private void showUploadProgress() {
        progressBar.setVisibility(View.VISIBLE);
        progressLabel.setText(null);
        progressLabel.setVisibility(View.VISIBLE);
        uploadStatusView.setText(R.string.dfu_status_uploading);
        uploadStatusView.setVisibility(View.VISIBLE);
    }

    // Pause the running DFU service and show the wait dialog
    private void showServiceRunningNotice() {
        // The pause request goes by local broadcast to the running DfuService before the wait
        // dialog opens; the dialog then calls back onAbortRequested.
        LocalBroadcastManager instance = LocalBroadcastManager.getInstance(this);
        Intent intent = new Intent(DfuService.BROADCAST_ACTION);
        intent.putExtra(DfuService.EXTRA_ACTION, DfuService.ACTION_PAUSE);
        instance.sendBroadcast(intent);

        DfuWaitDialog.newInstance().show(getSupportFragmentManager(), TAG);
    }

    // Show the chosen firmware and its notes, then begin the upload
    private void showUploadedFirmware() {
        // Release notes are shown only when a firmware name was found for the source.
        Uri uri = infoName == null ? null :
                FirmwareUtilities.getFirmwareUri(infoName);
        String message = "Firmware " + mode + " " + toInfo;
        runOnUiThread(() -> {
            uploadVersionView.setText(message);
            uploadVersionView.setVisibility(View.VISIBLE);
            if (uri != null) {
                infoWebView.loadUrl(uri.toString());
                infoWebView.setVisibility(View.VISIBLE);
            }
            // beginDfu is called inside the UI thread block, after the version label and notes
            // view are set up.
            beginDfu();
        });
    }

    protected void cancelUpload() {
        returnToMenu();
    }
    @Override
    protected void onScanCancelled() {
        // Reached when the user picks "Cancel" in the base class's service mode dialog; it leaves
        // the screen with an empty choice.
        cancelService(true);
    }

    // --- Callbacks ---

    // Callback from showing a firmware update dialog
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult: " + requestCode + ", " + resultCode);
        // Any result other than RESULT_OK is ignored, including FirmwareDialog closed by the back
        // button, which leaves the screen as it is.
        if (resultCode != RESULT_OK)
            return;

        switch (requestCode) {
            case FIRMWARE_REQUEST_CODE:
                String choice = data.getStringExtra(FirmwareDialog.FIRMWARE_EXTRA);
                switch (choice) {
                    case CONTINUE_CHOICE: showUploadedFirmware(); break;
                    case "Cancel":        cancelUpload();         break;
                }
                break;
            default:
                // Other request codes, such as the service mode prompt, are handled by
                // ScannerBaseActivity.
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    // Handle the back button
    @Override
    public void onBackPressed() {
        Log.d(TAG, "onBackPressed");
        // While an upload runs, back pauses it and asks through DfuWaitDialog instead of leaving.
        if (isDfuServiceRunning())
            showServiceRunningNotice();
        else {
            stopScan();
            disconnectDevice();
            onPeripheralsFound(null);
            super.finishActivity(RESULT_OK);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manage);

        bindViews();

        // Default used on a fresh start; a saved state overrides it just below.
        fileType = DfuService.TYPE_AUTO;

        if (savedInstanceState != null) {
            Log.d(TAG, "Restore savedInstanceState");
            // Restore state from a savedInstanceState
            fileType = savedInstanceState.getInt(FILE_TYPE_KEY);
            filePath = savedInstanceState.getString(FILE_PATH_KEY);
            fileStream = savedInstanceState.getParcelable(FILE_STREAM_KEY);
            // The OR keeps true when bindViews already found the DFU service running, even if the
            // saved flag is false.
            sourceReady = sourceReady || savedInstanceState.getBoolean(STATUS_KEY);
            dfuCompleted = savedInstanceState.getBoolean(DFU_COMPLETED_KEY);
            dfuError = savedInstanceState.getString(DFU_ERROR_KEY);
        }

        // The listener must be registered before an upload can report progress, and it is removed
        // again in onDestroy.
        DfuServiceListenerHelper.registerProgressListener(this, dfuProgressListener);

        // Disabling servicing stops the base onResume from prompting or scanning; this class's
        // onResume then shows the error and leaves.
        if (FirmwareUtilities.hasNewFirmwares(this))
            servicingDisabled = true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        DfuServiceListenerHelper.unregisterProgressListener(this, dfuProgressListener);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        Log.d(TAG, "onResume");
        super.onResume();
        if (FirmwareUtilities.hasNewFirmwares(this)) {
            showErrorAndReturn("The New Firmware Files are NOT Installed.");
        }
        else {
            // Both branches can run: a deferred completion and a deferred error are each reported
            // before being cleared together.
            if (dfuCompleted) {
                Log.d(TAG, "onResume onTransferCompleted");
                onTransferCompleted();
            }
            if (dfuError != null)
                reportUploadFailure(dfuError);
            if (dfuCompleted || dfuError != null) {
                ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(DfuService.NOTIFICATION_ID);
                dfuCompleted = false;
                dfuError = null;
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        Log.d(TAG, "Save savedInstanceState");
        super.onSaveInstanceState(outState);
        outState.putInt(FILE_TYPE_KEY, fileType);
        outState.putString(FILE_PATH_KEY, filePath);
        outState.putParcelable(FILE_STREAM_KEY, fileStream);
        outState.putBoolean(STATUS_KEY, sourceReady);
        outState.putBoolean(DFU_COMPLETED_KEY, dfuCompleted);
        outState.putString(DFU_ERROR_KEY, dfuError);
    }

    @Override
    protected void scannedPeripheralAvailable() {
        Log.d(TAG,"scannedPeripheralAvailable mSelectedPeripheral: " + selectedPeripheral);

        // Called through the base onDataReceived after the peripheral's data has arrived; view
        // updates are posted to the UI thread.
        String deviceType = selectedPeripheral.getTypeName();
        String deviceName = selectedPeripheral.getName();
        runOnUiThread(() -> {
            deviceTypeView.setText(deviceType);
            deviceTypeView.setVisibility(View.VISIBLE);
            deviceNameView.setText(deviceName);
            deviceNameView.setVisibility(View.VISIBLE); });

        FirmwareSource source;
        try {
            source = FirmwareUtilities.getFirmwareSource(this, selectedPeripheral);
        }
        catch (FirmwareException ex) {
            Log.e(TAG, ex.getDescription(), ex);
            showErrorAndReturn(ex.getDescription());
            return;
        }

        // Neither a null nor an empty source starts the firmware dialog; the screen closes with
        // the no-update message.
        if (source == null || source.isEmpty())
            showMessageAndReturn(R.string.manage_no_available_update);
        else {
            FirmwareVersion fromVers = source.version;
            FirmwareVersion toVers = FirmwareUtilities.getFirmwareVersion(source.uri);
            int kind = FirmwareUtilities.getFirmwareKind(source.uri);
            infoName = FirmwareUtilities.findFirmwareName(this, source.uri);

            // Application Label
            String fromVersion = fromVers == null ? "New" : fromVers.toDotString();
            String toVersion = toVers.toDotString();
            String versionText = describeFirmware();
            runOnUiThread(() -> {
                firmwareVersionView.setText(versionText);
                firmwareVersionView.setVisibility(View.VISIBLE); });

            String label = FirmwareUtilities.getKindName(kind);
            toInfo = label + " " + toVersion;
            fromInfo = label + " " + fromVersion;
            mode = fromVers == null || fromVers.compareTo(toVers) < 0 ? UPDATE_MODE : REFRESH_MODE;

            // A Bootloader update may be followed by an Application update (kind 4)
            if (kind == DfuService.TYPE_BOOTLOADER && mode.equals(UPDATE_MODE)) {
                // The Application source is looked up with the decoded revision map, type name,
                // model number and TYPE_APPLICATION so that its version can be quoted in the
                // message.
                FirmwareSource apSource = FirmwareUtilities.getUpdateSource(this, selectedPeripheral.decodeData(),
                        selectedPeripheral.getTypeNameLower(), DfuService.TYPE_APPLICATION, selectedPeripheral.getModelNumber(), false);
                if (apSource != null) {
                    Uri apUri = apSource.uri;
                    if (apUri != null) {
                        FirmwareVersion apVers = FirmwareUtilities.getFirmwareVersion(apUri);
                        String apVersion = apVers.toDotString();
                        // Example: Application 2.1 gives "Application Firmware 2.1 is also
                        // available."; a null version string drops the number.
                        pendingMessage = "Application Firmware " +
                                (apVersion == null ? "" : apVersion + " ") + "is also available.";
                    }
                }
            }

            // These fields set up a zip upload from the source Uri for beginDfu; they are saved
            // across recreation by onSaveInstanceState.
            fileType = DfuService.TYPE_AUTO;
            fileStream = source.uri;
            filePath = null;
            sourceReady = true;
            Log.d(TAG,"scannedPeripheralAvailable source: " + source);
            launchFirmwareDialog();
        }

    }

    // Begin the firmware upload through the DFU services
    public void beginDfu() {
        Log.d(TAG,"beginDFU");

        if (isDfuServiceRunning())
            showServiceRunningNotice();
        else {
            // The device name is saved so that bindViews can show it again if the activity is
            // recreated while the service is still running.
            final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
            // save the device name to be restored when the activity gets recreated
            final SharedPreferences.Editor editor = preferences.edit();
            editor.putString(DEVICE_NAME_PREF, selectedPeripheral.getName());
            editor.apply();

            showUploadProgress();

            final boolean keepBond = preferences.getBoolean("settings_keep_bond", false);
            final boolean assumeDfuMode = preferences.getBoolean("settings_assume_dfu_mode", false);
            // Packet receipt notifications default to on only below Android M (API 23); the user
            // setting overrides this.
            final boolean packetReceiptNotificationEnabled = preferences.getBoolean("settings_packet_receipt_notification_enabled", Build.VERSION.SDK_INT < Build.VERSION_CODES.M);
            final String numberOfPacketsString = preferences.getString("settings_number_of_packets", String.valueOf(12));
            int numberOfPackets;
            try {
                // A non-numeric preference falls back to 12, the same value as the default.
                numberOfPackets = Integer.parseInt(numberOfPacketsString);
            } catch (final NumberFormatException e) {
                numberOfPackets = 12;
            }

            final DfuServiceInitiator starter = new DfuServiceInitiator(selectedPeripheral.getAddress())
                    .setDeviceName(selectedPeripheral.getName())
                    .setKeepBond(keepBond)
                    .setForceDfu(assumeDfuMode)
                    .setPacketsReceiptNotificationsEnabled(packetReceiptNotificationEnabled)
                    .setPacketsReceiptNotificationsValue(numberOfPackets)
                    .setUnsafeExperimentalButtonlessServiceInSecureDfuEnabled(true);

            // Only TYPE_AUTO, a zip package, starts the service; any other type is logged and
            // nothing is uploaded.
            if (fileType == DfuService.TYPE_AUTO) {
                starter.setZip(fileStream, filePath);
                Log.d(TAG,"beginDFU starter: " + starter);
                starter.start(this, DfuService.class);
            } else
                Log.e(TAG,"invalid firmware filetype: " + fileType);
        }
    }

    public void onUploadAborted() {
        // false keeps selectedPeripheral, and with it the device name text.
        resetUi(false);
        showToast(R.string.dfu_aborted);
    }


    private void showErrorAndReturn(String text) {
        showToast(text, Toast.LENGTH_LONG);
        returnToMenu();
    }

    private void reportUploadFailure(String error) {
        // Resets the views and source but keeps the peripheral, then reports the library's error
        // message.
        resetUi(false);
        showToast("Upload failed: " + error);
    }

    @Override
    public void onAbortRequested() {
        progressBar.setIndeterminate(true);
        uploadStatusView.setText(R.string.dfu_status_aborting);
        progressLabel.setText(null);
        returnToMenu();
    }

    private void showMessageAndReturn(int msgCode) {
        showToast(msgCode, Toast.LENGTH_LONG);
        returnToMenu();
    }

    /**
     * Callbacks from the Nordic DFU library, registered in onCreate; each one updates
     * uploadStatusView and progressBar for its upload stage.
     */
    private final DfuProgressListener dfuProgressListener = new DfuProgressListenerAdapter() {

        @Override
        public void onDeviceConnecting(final String deviceAddress) {
            progressBar.setIndeterminate(true);
            uploadStatusView.setText(R.string.dfu_status_connecting);
        }

        @Override
        public void onDeviceDisconnecting(final String deviceAddress) {
            progressBar.setIndeterminate(true);
            uploadStatusView.setText(R.string.dfu_status_disconnecting);
        }

        @Override
        public void onDfuProcessStarting(final String deviceAddress) {
            progressBar.setIndeterminate(true);
            uploadStatusView.setText(R.string.dfu_status_starting);
        }

        @Override
        public void onEnablingDfuMode(final String deviceAddress) {
            progressBar.setIndeterminate(true);
            uploadStatusView.setText(R.string.dfu_status_switching_to_dfu);
        }

        @Override
        public void onProgressChanged(final String deviceAddress, final int percent, final float speed, final float avgSpeed, final int currentPart, final int partsTotal) {
            progressBar.setIndeterminate(false);
            progressBar.setProgress(percent);
            progressLabel.setText(getString(R.string.dfu_uploading_percentage, percent));
            // Multi-part uploads show the current part and total, such as part 1 of 2; a single
            // part shows the plain uploading status.
            if (partsTotal > 1)
                uploadStatusView.setText(getString(R.string.dfu_status_uploading_part, currentPart, partsTotal));
            else
                uploadStatusView.setText(R.string.dfu_status_uploading);
        }

        @Override
        public void onFirmwareValidating(final String deviceAddress) {
            progressBar.setIndeterminate(true);
            uploadStatusView.setText(R.string.dfu_status_validating);
        }

        @Override
        public void onDfuCompleted(final String deviceAddress) {
            uploadStatusView.setText(R.string.dfu_status_completed);
            // While visible, the completion and the notification cancel are posted to run 200 ms
            // later; otherwise the flag defers both to onResume.
            if (activityVisible)
                new Handler().postDelayed(() -> {
                    onTransferCompleted();
                    ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(DfuService.NOTIFICATION_ID);
                }, 200);
            else
                dfuCompleted = true;
        }

        @Override
        public void onDfuAborted(final String deviceAddress) {
            uploadStatusView.setText(R.string.dfu_status_aborted);
            // Unlike completion and error, an abort is handled at once whether or not the screen
            // is visible.
            new Handler().postDelayed(() -> {
                onUploadAborted();
                ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(DfuService.NOTIFICATION_ID);
            }, 200);
        }

        @Override
        public void onError(final String deviceAddress, final int error, final int errorType, final String message) {
            // While visible the failure is shown at once and the notification removed 200 ms
            // later; otherwise the message is kept for onResume.
            if (activityVisible) {
                reportUploadFailure(message);
                new Handler().postDelayed(() -> {
                    ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(DfuService.NOTIFICATION_ID);
                }, 200);
            }
            else
                dfuError = message;
        }
    };

    // Terminate the connection
    private void finishSession(boolean destroy) {
        // The empty choice tells the starting screen not to continue to another update.
        setResultAndFinish("", destroy);
    }

    /**
     * Hides every status view and clears the firmware source; deleteSource also drops the selected
     * peripheral and resets its name label.
     */
    private void resetUi(boolean deleteSource) {
        progressBar.setVisibility(View.INVISIBLE);
        deviceTypeView.setVisibility(View.INVISIBLE);
        deviceNameView.setVisibility(View.INVISIBLE);
        firmwareVersionView.setVisibility(View.INVISIBLE);
        uploadVersionView.setVisibility(View.INVISIBLE);
        progressLabel.setVisibility(View.INVISIBLE);
        uploadStatusView.setVisibility(View.INVISIBLE);
        infoWebView.setVisibility(View.INVISIBLE);

        if (deleteSource) {
            selectedPeripheral = null;
            deviceNameView.setText(R.string.dfu_default_name);
        }

        filePath = null;
        fileStream = null;
        sourceReady = false;
    }

    private void setResultAndFinish(String choice, boolean destroy) {
        // The peripheral is disconnected before the result is set, whether or not the activity
        // finishes.
        disconnectDevice();
        hideProgress();
        // Clearing servicePending makes the base onResume ask for service mode again if this
        // activity is shown once more without finishing.
        servicePending = false;
        Intent intent = new Intent();
        intent.putExtra(MANAGE_AUTO_KEY, choice);
        setResult(RESULT_OK, intent);
        // With destroy false the result is only stored and the activity stays open.
        if (destroy)
            finish();
    }

    // Cancel servicing and leave the screen
    protected void cancelService(boolean exit) {
        Log.d(TAG,"serviceCancel");
        servicePending = false;
        finishSession(exit);
    }
}
