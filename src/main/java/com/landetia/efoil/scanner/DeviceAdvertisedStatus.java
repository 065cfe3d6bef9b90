/*
 * Decodes a board's manufacturer advertisement into named battery and fault fields and renders
 * them as text lines. The byte constructor reads a fixed little-endian layout of at least
 * BYTE_COUNT bytes whose first two bytes are the company id, and the no-argument constructor
 * leaves every field zero. describeLines formats each field in order, using describeFlags to turn
 * bit fields into names from the static tables and splitting the receiver battery byte into its
 * two parts.
 */
package com.landetia.efoil.scanner;

import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

public class DeviceAdvertisedStatus {

    private static final String LOG_TAG = "LFDeviceAdvertisedStatus";

    /**
     * Index i names bit i of receiverFlags; bits above bit 2 are not reported.
     */
    private static final String[] RECEIVER_FLAG_NAMES = {
        "BatteryOverTemp", "MotorOverTemp", "TerminalOverTemp",
    };

    private static final String[] RECEIVER_BATTERY_NAMES = { "BatteryVoltage", "SequencedFaults"};

    /**
     * Sixteen names for the sixteen bits of the two-byte fault field, bit 0 first.
     */
    private static final String[] MASTER_FAULT_NAMES = { "IsolationLeakage", "BMSMonitorCommunication",
                                                         "PreCharge", "PackDischargeOperatingEnvelopeExceeded",
                                                         "PackChargeOperatingEnvelopeExceeded", "FailedThermistor",
                                                         "HVILFault", "EmergencyStop",
                                                         "CellOverVoltage", "CellUnderVoltage",
                                                         "CellOverTemperature", "CellUnderTemperature",
                                                         "PackOverVoltage", "PackUnderVoltage",
                                                         "OverCurrentDischarge", "OverCurrentCharge" };

    /**
     * Eight names for the one-byte warning field, bit 0 first.
     */
    private static final String[] MASTER_WARNING_NAMES = { "CellOverVoltage", "CellUnderVoltage",
                                                           "CellOverTemperature", "CellUnderTemperature",
                                                           "PackOverVoltage", "PackUnderVoltage",
                                                           "OverCurrentDischarge", "OverCurrentCharge" };


    /**
     * Covers bytes 0 through 28 as read by the byte constructor; shorter input leaves every field
     * zero.
     */
    public static final int BYTE_COUNT = 29;

    public int companyId;

    public long batterySerialNumber;

    public int receiverFlags;

    // 4 bits | 3 bits
    public int receiverBattery;

    public int masterFaultFlags;

    // 8 warnings
    public int masterWarningFlags;
    public int boardTemperature;

    public int packVoltage;

    public int packStateOfCharge;

    public int packStateOfHealth;

    public int packAmpHoursRemaining;

    public int estimatedRunTimeRemaining;

    public int highestCellVoltage;

    public int lowestCellVoltage;

    public int highestCellTemperature;

    public int chargeDischargeCycles;

    public int equivChargeDischargeCycles;

    public int lifetimeTimeEnabledNotCharging;

    public int lifetimeTimeCharging;

    public int lifetimeHighestCellVoltage;

    public int lifetimeLowestCellVoltage;

    public int lifetimeHighestCellTemperature;

    /**
     * Tests bits 0 to names.length-1 and joins the names of set bits with " | "; e.g. flags 0b101
     * with the receiver names gives "BatteryOverTemp | TerminalOverTemp". Bits beyond the table
     * are ignored.
     */
    private final String describeFlags(int flags, String[] names) {
        int flagCount = names.length;
        List<String> matches = new ArrayList<>();
        for (int i=0;i<flagCount;i++) {
            if (names[i] == null) continue;

            int bit = (flags >> i) & 1;
            if (bit != 0) {
                matches.add(names[i]);
            }
        }

        int length = matches.size();
        if (length > 0) {
            StringBuilder output = new StringBuilder();
            for (int i=0;i<length;i++) {
                String string = matches.get(i);
                output.append(string);
                if (i < (length -1)) {
                    output.append(" | ");
                }
            }

            return output.toString();
        }

        // With no set bit the result is a run of zeros as wide as the table, e.g. "000" for the
        // three receiver names or sixteen zeros for the fault names.
        return String.format("%0" + flagCount + "d", 0);
    }


    public DeviceAdvertisedStatus()
    {
    }

    public final ArrayList<String> describeLines() {
        ArrayList<String> output = new ArrayList<String>();

        output.add(String.format("CompanyId: %04X", companyId));
        // The long prints as unsigned hex with at least four digits, so a full 32-bit serial shows
        // up to eight.
        output.add(String.format("BatterySerialNumber: %04X", batterySerialNumber));

        output.add(String.format("ReceiverFlags: %s", describeFlags(receiverFlags, RECEIVER_FLAG_NAMES)));

        // The low nibble is the voltage part and bits 4 to 6 the fault count; e.g. 0x5A gives 10
        // and 5, and bit 7 is dropped.
        int masked = receiverBattery & 0x0F;
        int shifted = receiverBattery >> 4;
        int warnings = shifted & 0x7;
        output.add(String.format("ReceiverBattery: %s: %d | %s: %d", RECEIVER_BATTERY_NAMES[0],
                masked,
                RECEIVER_BATTERY_NAMES[1],
                warnings));

        output.add(String.format("BMSMasterFaultFlags: %s", describeFlags(masterFaultFlags, MASTER_FAULT_NAMES)));
        output.add(String.format("BMSMasterWarningFlags: %s", describeFlags(masterWarningFlags, MASTER_WARNING_NAMES)));

        // Each value is the raw decoded integer with a unit label appended; no scaling is applied.
        output.add(String.format("BoardTemperature: %d C", boardTemperature));

        output.add(String.format("PackVoltage: %d V", packVoltage));

        output.add(String.format("PackStateOfCharge: %d %%", packStateOfCharge));

        output.add(String.format("PackStateOfHealth: %d %%", packStateOfHealth));

        output.add(String.format("PackAmpHoursRemaining: %d Ah", packAmpHoursRemaining));

        output.add(String.format("EstimatedRunTimeRemaining: %d Min", estimatedRunTimeRemaining));

        output.add(String.format("HighestCellVoltage: %d V", highestCellVoltage));

        output.add(String.format("LowestCellVoltage: %d V", lowestCellVoltage));

        output.add(String.format("HighestCellTemperature: %d C", highestCellTemperature));

        output.add(String.format("NumberChargeDischargeCycles: %d Cycles", chargeDischargeCycles));

        output.add(String.format("Number100PctEquivChargeDischargeCycles: %d Cycles", equivChargeDischargeCycles));

        output.add(String.format("TotalLifetimeTimeEnabledButNotCharging: %d Min", lifetimeTimeEnabledNotCharging));

        output.add(String.format("TotalLifetimeTimeCharging: %d Min", lifetimeTimeCharging));

        output.add(String.format("LifetimeHighestCellVoltage: %d V", lifetimeHighestCellVoltage));

        output.add(String.format("LifetimeLowestCellVoltage: %d V", lifetimeLowestCellVoltage));

        output.add(String.format("LifetimeHighestCellTemperature: %d C", lifetimeHighestCellTemperature));

        return output;
    }

    public DeviceAdvertisedStatus(byte[] data)  {
        // Short input is only logged, and the object stays as zeroed as one built with the
        // no-argument constructor.
        if (data.length < BYTE_COUNT) {
            Log.i(LOG_TAG, "data.length < BYTE_COUNT");
            return;
        }

        ByteBuffer buffer = ByteBuffer.wrap(data);
        // Multi-byte fields are little-endian; e.g. bytes 0xCA 0x05 at offset 0 give companyId
        // 0x05CA = 1482.
        buffer.order(ByteOrder.LITTLE_ENDIAN);

        // The masks turn Java's signed reads into unsigned values, e.g. byte 0xFF becomes 255
        // rather than -1; the serial needs a long to hold all 32 bits. Absolute gets leave the
        // buffer position alone, so each offset is read independently.
        companyId = buffer.getShort(0) & 0xFFFF;
        batterySerialNumber = buffer.getInt(2) & 0xFFFFFFFFL;

        receiverFlags = data[6] & 0xFF;
        receiverBattery = data[7] & 0xFF;

        // Bytes 8 and 9 hold the sixteen fault bits, while the eight warning bits fit in byte 10.
        masterFaultFlags = buffer.getShort(8) & 0xFFFF;
        masterWarningFlags = data[10] & 0xFF;
        boardTemperature = data[11] & 0xFF;

        packVoltage = data[12] & 0xFF;

        packStateOfCharge = data[13] & 0xFF;

        packStateOfHealth = data[14] & 0xFF;

        packAmpHoursRemaining = data[15] & 0xFF;

        estimatedRunTimeRemaining = data[16] & 0xFF;

        highestCellVoltage = data[17] & 0xFF;

        lowestCellVoltage = data[18] & 0xFF;

        highestCellTemperature = data[19] & 0xFF;

        chargeDischargeCycles = data[20] & 0xFF;

        equivChargeDischargeCycles = data[21] & 0xFF;

        // Bytes 22–23 and 24–25 are the only two-byte counters after the header; every other field
        // from byte 11 to 28 is a single byte, limited to 0..255.
        lifetimeTimeEnabledNotCharging = buffer.getShort(22) & 0xFFFF;

        lifetimeTimeCharging = buffer.getShort(24) & 0xFFFF;

        lifetimeHighestCellVoltage = data[26] & 0xFF;

        lifetimeLowestCellVoltage = data[27] & 0xFF;

        lifetimeHighestCellTemperature = data[28] & 0xFF;
    }
}
