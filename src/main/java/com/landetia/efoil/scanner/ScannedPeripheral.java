/*
 * Wraps one discovered device, built either from a scan result or from a bonded BluetoothDevice,
 * and answers questions about it. Name, RSSI, scan record and type come from whichever source is
 * set, and the first advertised service UUID decides whether it is a board or a remote.
 * Manufacturer data is parsed lazily into a cached DeviceAdvertisedStatus. DeviceInfo read over a
 * connection is attached later through setScanData and feeds the firmware map that isConnectable
 * checks.
 */
package com.landetia.efoil.scanner;

import android.bluetooth.BluetoothDevice;
import android.os.ParcelUuid;
import android.util.Log;

import com.landetia.efoil.firmware.AppUtilities;
import com.landetia.efoil.firmware.BleUtilities;
import com.landetia.efoil.firmware.FirmwareRevisionMap;
import com.landetia.efoil.firmware.FirmwareVersion;

import no.nordicsemi.android.dfu.DfuBaseService;
import no.nordicsemi.android.support.v18.scanner.ScanRecord;
import no.nordicsemi.android.support.v18.scanner.ScanResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

public class ScannedPeripheral
{
    private static final String LOG_TAG = "LFScannedPeripheral";

    /**
     * Constant RSSI reported for bonded entries, which have no scan result to read one from.
     */
    public static final int BONDED_RSSI = -1000;

    public static final int MANUFACTURER_ID = 1482;

    public final boolean bonded;
    protected BluetoothDevice bondedDevice;
    protected ScanResult scanResult;
    /**
     * Shared across all instances. Only the scan-result constructor registers an entry, and a
     * later scan of the same device replaces the earlier one. Nothing here removes entries, and
     * bonded-only entries are never found by forDevice.
     */
    protected final static HashMap<BluetoothDevice, ScannedPeripheral> byDevice = new HashMap<BluetoothDevice, ScannedPeripheral>();

    protected DeviceInfo scanData;
    protected DeviceAdvertisedStatus advertisedStatus;


    public ScannedPeripheral(ScanResult scanResult) {
        this.scanResult = scanResult;
        bonded = false;

        byDevice.put(this.scanResult.getDevice(), this);
    }

    /**
     * scanResult stays null here, so every accessor checks bondedDevice before touching it.
     */
    public ScannedPeripheral(BluetoothDevice device) {
        bondedDevice = device;
        bonded = true;
    }

    public static ScannedPeripheral forDevice(BluetoothDevice device) {
        return byDevice.get(device);
    }

    public void update(ScanResult scanResult) {
        Log.i(LOG_TAG, "scanResult: " + scanResult);
        // The cached advertisedStatus is kept, so getAdvertisedStatus goes on returning the values
        // parsed on first use even after the result changes.
        this.scanResult = scanResult;
    }

    protected ArrayList<String> scanDataLines() {
        ArrayList<String> output = new ArrayList<String>();
        if (scanData != null) {
            output.addAll(scanData.describe());
        }
        return output;
    }

    public String getAddress() {
        return getDevice().getAddress();
    }

    public BluetoothDevice getDevice() {
        return (bondedDevice != null) ? bondedDevice : scanResult.getDevice();
    }

    public String getTypeNameLower() {
        return getTypeName().toLowerCase();
    }

    public DeviceInfo getScanData() {
        return scanData;
    }

    /**
     * Board is tested before remote; a bonded entry has no record and so always falls through to
     * "DeviceUnknown".
     */
    public String getTypeName() {
        if(isBoard()) return "Board";
        if(isRemote()) return "Remote";
        if(getServiceUuid() != null) return getServiceUuid().toString();
        return "DeviceUnknown";
    }

    public String getName() {
        if (bondedDevice != null) {
            return bondedDevice.getName();
        }

        ScanRecord scanRecord = getRecord();

        return (scanRecord != null) ? scanRecord.getDeviceName() : null;
    }

    public int getRssi() {
        if (bondedDevice != null) {
            return BONDED_RSSI;
        }

        return scanResult.getRssi();
    }

    public ScanRecord getRecord() {
        if (bondedDevice != null) {
            return null;
        }

        return scanResult.getScanRecord();
    }

    public UUID getServiceUuid() {
        ScanRecord scanRecord = getRecord();
        if (scanRecord == null) {
            return null;
        }

        // Only the first listed UUID counts, so a device advertising several is typed by the one
        // it lists first.
        List<ParcelUuid> uuids = scanRecord.getServiceUuids();
        Log.d(LOG_TAG, "getServiceUUID(): " + uuids);
        if ((uuids == null) || (uuids.size() == 0)) { return null; }
        return uuids.get(0).getUuid();
    }

    /**
     * Returns null when there is no record or no data under MANUFACTURER_ID; otherwise returns the
     * payload with the id prepended, so a 27-byte payload becomes the 29 bytes
     * DeviceAdvertisedStatus needs.
     */
    public byte[] buildManufacturerBytes() {
        ScanRecord scanRecord = getRecord();
        if (scanRecord == null) { return null; }

        byte[] data = scanRecord.getManufacturerSpecificData(MANUFACTURER_ID);
        if (data == null) { return null; }

        byte[] output = new byte[2 + data.length];

        // manufacturer id prefix, little-endian
        output[0] = (byte) 0xCA;
        // Low byte first: MANUFACTURER_ID 1482 is 0x05CA, which DeviceAdvertisedStatus reads back
        // as companyId.
        output[1] = (byte) 0x05;

        for (int i = 0; i < data.length; i++) {
            output[i + 2] = data[i];
        }

        return output;
    }

    public DeviceAdvertisedStatus getAdvertisedStatus()
    {
        // Parsed once and cached. Missing or short data yields a zeroed status, which is cached
        // too, so this never returns null.
        if (advertisedStatus == null)
        {
            byte[] data = buildManufacturerBytes();
            advertisedStatus = parseAdvertisedStatus(data);
            if (advertisedStatus == null)  {
                advertisedStatus = new DeviceAdvertisedStatus();
            }
        }

        return advertisedStatus;
    }

    protected ArrayList<String> advertisedLines()
    {
        ArrayList<String> output = new ArrayList<String>();
        DeviceAdvertisedStatus status = getAdvertisedStatus();
        if (status != null) { output.addAll(status.describeLines()); }

        return output;
    }

    public boolean isBoard() {
        UUID uuid = getServiceUuid();
        // Boards are recognised by CUSTOM_CHARACTERISTIC_UUID appearing as the advertised service
        // UUID.
        return uuid != null && uuid.equals(BleUtilities.CUSTOM_CHARACTERISTIC_UUID);
    }

    public boolean isConnectable()
    {
        if ((!isRemote()) && (!isBoard())) { return false; }

        FirmwareRevisionMap versionMap = decodeData();
        // Connectable only for a board or remote whose firmware revision map has non-empty entries
        // 4 and 2. The map is null before device info is set or when the revision does not parse.
        if (versionMap == null) { return false; }
        if (FirmwareVersion.EMPTY.equals(versionMap.get(DfuBaseService.TYPE_APPLICATION))) { return false; }

        if (FirmwareVersion.EMPTY.equals(versionMap.get(DfuBaseService.TYPE_BOOTLOADER))) { return false; }

        return true;
    }

    public boolean isRemote() {
        UUID uuid = getServiceUuid();
        return uuid != null && uuid.equals(BleUtilities.CUSTOM_SERVICE_UUID);
    }

    public String getModelNumber() {
        DeviceInfo info = getScanData();
        return info == null ? null : info.modelNumber;
    }

    protected ArrayList<String> summaryLines() {
        ArrayList<String> output = new ArrayList<String>();
        String typeName = getTypeName();
        output.add(typeName == null ? "DeviceUnknown" : typeName);

        UUID id = getServiceUuid();
        output.add("Identifier: " + (id == null ? "UNKNOWN" : id));
        return output;
    }

    public FirmwareRevisionMap decodeData() {
        DeviceInfo info = getScanData();
        // Null until setScanData supplies device info; otherwise the result of parsing its
        // firmware revision string.
        if (info == null) return null;

        return FirmwareRevisionMap.parse(info.firmwareRevision);
    }

    @Override
    public String toString() {
        return "Bluetooth name: " + getName()
            + ", RSSI: " + getRssi()
            + ", isBonded: " + bonded
            + ", device: " + getDevice()
            + ", record: " + getRecord();
    }

    public void setScanData(DeviceInfo deviceData) {
        scanData = deviceData;
    }

    /**
     * Compares addresses only, so a bonded entry matches a later scan result for the same device.
     */
    public boolean matches(ScanResult scanResult) {
        String address = getAddress();
        BluetoothDevice device = scanResult.getDevice();
        if (!address.equals(device.getAddress())) {
            return false;
        }

        return true;
    }

    public String toMultilineString() {
        return formatLines("\n");
    }

    public String formatLines(String delimiter) {
        ArrayList<String> output = new ArrayList<String>();

        output.addAll(summaryLines());
        output.addAll(scanDataLines());

        // Advertised status lines follow the summary and device info, and only for boards; e.g. a
        // remote yields just the summary and info lines.
        if (isBoard()) { output.addAll(advertisedLines()); }

        return AppUtilities.join(output, delimiter);
    }

    protected final DeviceAdvertisedStatus parseAdvertisedStatus(byte[] data) {
        // Returning null here lets getAdvertisedStatus substitute a zeroed status instead of
        // reaching the byte constructor's log-and-return path.
        if ((data == null) || (data.length < DeviceAdvertisedStatus.BYTE_COUNT)) { return null; }
        return new DeviceAdvertisedStatus(data);
    }
}
