/*
 * Defines the Bluetooth LE service and characteristic UUIDs the app uses. Some come from 16-bit
 * assigned numbers expanded by fromShortUuid, and the others are parsed from full 128-bit strings.
 */
package com.landetia.efoil.firmware;

import java.util.UUID;

public class BleUtilities extends AppUtilities {

    private static final String TAG = "BLEUtilities";

    public static final UUID GENERIC_ACCESS_SERVICE_UUID = fromShortUuid(0x1800);

    public static final UUID DEVICE_NAME_CHARACTERISTIC_UUID = fromShortUuid(0x2A00);

    public static final UUID APPEARANCE_CHARACTERISTIC_UUID = fromShortUuid(0x2A01);

    public static final UUID NORDIC_UART_SERVICE_UUID = UUID.fromString("6E400001-B5A3-F393-E0A9-E50E24DCCA9E");

    public static final UUID CUSTOM_SERVICE_UUID = UUID.fromString("105e7362-b4ed-4c34-92b0-88a9e41a0b34");

    public static final UUID CUSTOM_CHARACTERISTIC_UUID = UUID.fromString("43e21531-d808-4af2-be4c-0ad43cf405a3");


    /*
     * Expands a 16-bit Bluetooth UUID onto the Bluetooth base UUID
     * 0000xxxx-0000-1000-8000-00805F9B34FB.
     */
    public static final UUID fromShortUuid(int shortUuid) {
        // Integer.SIZE is 32, so the short value lands in bits 32 to 47 and 0x1000 fills the low
        // bits. For example, 0x2A00 gives msb 0x00002A0000001000, which is
        // 00002a00-0000-1000-8000-00805f9b34fb.
        long msb = (long) shortUuid << Integer.SIZE | 0x1000L;
        long lsb = 0x80000080_5f9b34fbL;
        return new UUID(msb, lsb);
    }
}
