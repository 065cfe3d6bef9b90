/*
 * Formats bytes as "0x" followed by two hex digits per byte, high nibble first, taken from the
 * ParserUtils digit table; null or empty input gives an empty string.
 */
package com.landetia.efoil.firmware;

import no.nordicsemi.android.ble.utils.ParserUtils;

public class HexFormatter extends ParserUtils {

	public static String toHexString (byte[] value) {
		char[] chars;
		int n;

		if ((value == null) || (value.length == 0))
			return "";
		chars = new char[value.length * 2];
		for (int i=0 ; i < value.length ; i++) {
			n = value[i] & 0xFF;
			chars[i*2] = ParserUtils.HEX_ARRAY[n >>> 4];
			chars[i*2+1] = ParserUtils.HEX_ARRAY[n & 0x0F];
		}
		return "0x" + new String(chars);
	}

}
