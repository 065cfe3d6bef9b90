package com.landetia.efoil.firmware;

import android.net.Uri;
import android.util.Log;

import no.nordicsemi.android.dfu.DfuBaseService;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

// Information extracted from firmware name:
// <device>_<model>_<kind>_<version>.<ext>

public class FirmwareFileInfo {

  private static final String TAG = "LFFirmwareFileInfo";
  /**
   * Four fields without underscores, then an extension after the first following dot.
   * "board_m1_ap_01_02_03.zip" gives version "01_02_03" and extension "zip". A dotted version such
   * as 1.2.3 leaves only "1" for the version, so parse returns null.
   */
  private static final String FILE_NAME_REGEX = "([^_]+)_([^_]+)_([^_]+)_([^.]+)\\.(.+)";
  private static Pattern FILE_NAME_PATTERN = Pattern.compile(FILE_NAME_REGEX);

	public String device;		// "remote", "board"
	public String model;
	public int kind;			// "bl", "ap"
	public FirmwareVersion version;
	public String extension;	// "hex", "zip"

	public static FirmwareFileInfo parse (String name) {
		Log.d(TAG, "LFFirmwareFileInfo parse: " + name);
		// matches() requires the whole name to fit the pattern, not just a prefix.
		Matcher m = FILE_NAME_PATTERN.matcher(name);
		if (!m.matches())
			return null;

		int groupCount = m.groupCount();
		if (groupCount != 5)
			return null;

    if (m.group(3).equals("bl") && m.group(3).equals("ap"))
      return null;

    if (!m.group(1).equals("board") && !m.group(1).equals("remote"))
      return null;

    if (FirmwareVersion.parse (m.group(4)) == null)
      return null;

		FirmwareFileInfo info = new FirmwareFileInfo ();
		info.device = m.group(1);
		info.model = m.group(2);

    // only up to bl and ap types are supported, an error will not be raised if
    // a different kind is specified
		info.kind = (m.group(3).equals("bl")) ? DfuBaseService.TYPE_BOOTLOADER : DfuBaseService.TYPE_APPLICATION;

		info.version = FirmwareVersion.parse (m.group(4));
		info.extension = m.group(5);
		return info;
	}

	public static FirmwareFileInfo parse (Uri uri) {
		return parse(uri.getLastPathSegment());
	}

}
