/*
 * Three-part numeric version parsed from dotted or underscored text and ordered by major, then
 * minor, then patch; equals and hashCode follow the same three fields, so equal versions hash
 * alike.
 */
package com.landetia.efoil.firmware;

import android.util.Log;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FirmwareVersion implements Comparable<FirmwareVersion> {

  private static final String TAG = "LFFirmwareVersion";
  /**
   * Accepts either separator, so "0.25.0" and the file-name form "00_25_00" both give 0.25.0; a
   * non-numeric part makes parse log and return null.
   */
  private static String VERSION_REGEX = "([^_.]+)[_.]([^.]+)[_.](.+)";
  private static Pattern VERSION_PATTERN = Pattern.compile(VERSION_REGEX);

  /**
   * A shared 0.0.0 instance; its fields are public and not final, so any change is seen by every
   * user.
   */
  public static FirmwareVersion EMPTY = new FirmwareVersion();

  public int major = 0;
  public int minor = 0;
  public int patch = 0;

  public static FirmwareVersion parse(String string) {
    FirmwareVersion v = null;
    Matcher m = null;

    m = VERSION_PATTERN.matcher(string);
    if (!m.matches())
      return null;
    if (m.groupCount() != 3)
      return null;
    v = new FirmwareVersion();
    try {
      v.major = Integer.parseInt(m.group(1));
      v.minor = Integer.parseInt(m.group(2));
      v.patch = Integer.parseInt(m.group(3));
    } catch (NumberFormatException e) {
      Log.e(TAG, "parsing \"" + string + "\"", e);
      v = null;
    }
    return v;
  }

  /**
   * Zero-pads each part to at least two digits, e.g. 0.25.0 becomes "00_25_00" for file names.
   */
  public String toFileString() {
    return (twoDigits(major) + "_" + twoDigits(minor) + "_" + twoDigits(patch));
  }

  @Override
  public boolean equals(Object o) {
    return (((o instanceof FirmwareVersion) && (compareTo((FirmwareVersion) o) == 0)));
  }

  @Override
  public int hashCode() {
    return ((17 + major) * 31 + minor) * 13 + patch;
  }

  @Override
  public String toString() {
    return toDotString ();
  }

  public String toDotString() {
    return (major + "." + minor + "." + patch);
  }

  @Override
  public int compareTo(FirmwareVersion o) {
    int r;
    r = this.major - o.major;
    if (r == 0) {
      r = this.minor - o.minor;
      if (r == 0)
        r = this.patch - o.patch;
    }
    return r;
  }

  private String twoDigits(int number) {
    return String.format("%02d", number);
  }

}
