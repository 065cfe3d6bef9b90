package com.landetia.efoil.firmware;

import android.util.SparseArray;

import no.nordicsemi.android.dfu.DfuBaseService;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

// parsing of ScannedPeripheral.DeviceInfo.softwareRevision string
// - format is ap_0.25.0_bl_0.24.0
// item at index 4 (application) is for the "ap" item
// item at index 1 (softdevice) is never set
// item at index 2 (bootloader) is for the "bl" item

public class FirmwareRevisionMap extends SparseArray<FirmwareVersion> {

    private static final String TAG = "LFFirmwareRevisionMap";
    /**
     * The ap part must come first and may not contain an underscore. The bl part takes the rest,
     * so "bl_..._ap_..." does not match.
     */
    private static String REVISION_REGEX = "ap_([^_]+)_bl_(.+)";
    private static Pattern REVISION_PATTERN = Pattern.compile(REVISION_REGEX);

    /**
     * Returns null unless both versions parse, so every returned map holds kinds 2 and 4.
     */
    public static FirmwareRevisionMap parse(String revision) {
        FirmwareRevisionMap map = null;
        // we want the regex to parse the whole revision String
        Matcher m = REVISION_PATTERN.matcher(revision);
        if (!m.matches())
            return null;

        int groupCount = m.groupCount();
        if (groupCount != 2)
            return null;

        FirmwareVersion ap = FirmwareVersion.parse(m.group(1));
        if (ap == null)
            return null;

        FirmwareVersion bl = FirmwareVersion.parse(m.group(2));
        if (bl == null)
            return null;
        map = new FirmwareRevisionMap();
        map.put(DfuBaseService.TYPE_BOOTLOADER, bl);
        map.put(DfuBaseService.TYPE_APPLICATION, ap);
        return map;
    }

    @Override
    public FirmwareVersion get(int kind) {
        return super.get(kind);
    }

    @Override
    public void put(int kind, FirmwareVersion version) {
        super.put(kind, version);
    }
}
