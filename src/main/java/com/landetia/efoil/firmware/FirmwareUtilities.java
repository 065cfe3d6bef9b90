/*
 * Locates, installs and selects firmware images for DFU updates of scanned peripherals. Bundled
 * images under the app's "firmwares" assets are copied into a firmwares folder, and
 * installBundledFirmwares records CURRENT_FIRMWARES_VERSION in shared preferences so
 * hasNewFirmwares can tell when a fresh copy is due. Candidate versions come from the bundled
 * asset names, parsed through FirmwareFileInfo, while the files actually returned are looked up in
 * the installed folder. getFirmwareSource reads the peripheral's model and revision, then goes
 * through getUpdateSourceForKind, getUpdateSource, getUpdateUri and getNextFirmwareVersion to pick
 * the next image, trying the bootloader before the application.
 */
package com.landetia.efoil.firmware;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;

import com.landetia.efoil.scanner.DeviceInfo;
import com.landetia.efoil.scanner.ScannedPeripheral;

import no.nordicsemi.android.dfu.DfuBaseService;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class FirmwareUtilities {

  // compiler constants for installing bundled firmwares
  // - NOTE: increment firmware version when updating bundled firmwares!
  private static final String PREF_FIRMWARES_VERSION = "com.landetia.efoil.dfu.PREFS_FIRMWARES_VERSION";
  /**
   * Stored under PREF_FIRMWARES_VERSION after a complete install; hasNewFirmwares reports true
   * while the stored value is lower, so raising this makes it report true again until
   * installBundledFirmwares succeeds.
   */
  private static final int CURRENT_FIRMWARES_VERSION = 7;

  private static final String logTag = "FirmwareUtilities";

  /**
   * Deletes only the entries listed directly in dir; used to clear the install folder before the
   * bundle is copied.
   */
  protected static void deleteAllFiles (File dir) {
    for (File f : dir.listFiles())
      f.delete ();
  }

  /**
   * Resolves the firmwares folder inside the export folder and creates it on first use; mkdir
   * creates only that last level.
   */
  protected static File getFirmwaresDir () {
    File d;

    d = new File(AppUtilities.getExportFolder(),"firmwares");

    if (! d.exists())
      d.mkdir ();
    return d;
  }

  /**
   * Path relative to the external storage root; getFirmwareFile joins it with
   * Environment.getExternalStorageDirectory to build installed file paths.
   */
  protected static String getFirmwaresDirPath () {
    return AppUtilities.getFolderName() + File.separator + "firmwares";
  }

  /**
   * Compares the stored install version with CURRENT_FIRMWARES_VERSION, reading 0 when nothing has
   * been stored yet, so a first run reports true. The folder existence check below is only logged
   * and does not affect the result.
   */
  public static boolean hasNewFirmwares(Context context) {
    SharedPreferences prefs;
    int installedVersion;

    prefs = PreferenceManager.getDefaultSharedPreferences(context);
    installedVersion = prefs.getInt (PREF_FIRMWARES_VERSION, 0);
    Log.d(logTag, "newFirmwaresAvailable version " + installedVersion + " -> " + CURRENT_FIRMWARES_VERSION);

    File file = new File(AppUtilities.getExportFolder(),"firmwares");
    Log.d(logTag, "firmwares dir exists: " + file.exists());

    return (installedVersion < CURRENT_FIRMWARES_VERSION);
  }



  public static boolean isFirmwareUri(Uri uri) {
    return (isZipUri(uri) || isHexUri(uri));
  }

  public static boolean isFirmwareName (String name) {
    return (isZipName(name) || isHexName(name));
  }

  public static boolean isZipUri(Uri uri) {
    return isZipName(uri.getLastPathSegment());
  }

  public static boolean isHexUri(Uri uri) {
    return isHexName(uri.getLastPathSegment());
  }

  /**
   * Case-insensitive suffix check, so "X.ZIP" counts as a zip; name must be non-null.
   */
  public static boolean isZipName (String name) {
    return name.toLowerCase().endsWith(".zip");
  }

  public static boolean isHexName (String name) {
    return name.toLowerCase().endsWith(".hex");
  }


  /**
   * Companion document extensions, tried in this order by findFirmwareName and findDocumentUri;
   * the first one with an existing file wins.
   */
  private static final String[] DOCUMENT_EXTENSIONS = { "html", "pdf", "rtf", "txt" };

  /**
   * Installed location for a bare file name; the file need not exist.
   */
  public static File getFirmwareFile (String name) {
    return new File(Environment.getExternalStorageDirectory(), getFirmwarePath (name));
  }

  public static Uri getFirmwareUri (String name) {
    return Uri.fromFile (getFirmwareFile (name));
  }

  protected static String getFirmwarePath (String name) {
    return getFirmwaresDirPath() + File.separator + name;
  }

  /**
   * Parses a version from each matching bundled name and sorts ascending, so index 0 is the
   * oldest. A version bundled as both zip and hex appears twice. Null when nothing matches.
   */
  public static final FirmwareVersion[] listFirmwareVersions(Context context, String device, int kind, String model) {
    String[] names = getMatchingFirmwareNames(context, device, kind, model);

    if (names == null) return null;

    FirmwareVersion[] versions = new FirmwareVersion[names.length];

    for(int index = 0; index < names.length; index++) {
      versions[index] = getFirmwareVersion(names[index]);
    }

    Arrays.sort(versions, new Comparator<FirmwareVersion>() {
      @Override
      public int compare(FirmwareVersion object1, FirmwareVersion object2) {
        return object1.compareTo(object2);
      }
    });

    return versions;
  }

  /**
   * Returns the first existing companion name, or null when no extension has a file.
   */
  public static final String findFirmwareName (Context context, Uri uri) {
    String name = null;

    for (String extension : DOCUMENT_EXTENSIONS)
      if ((name = findFirmwareNameWithExtension (context, uri, extension)) != null)
        break;
    return name;
  }

  /**
   * Replaces the last extension of the URI's file name, e.g. "board_m1_ap_00_25_00.zip" with "pdf"
   * gives "board_m1_ap_00_25_00.pdf", and returns that name only if it exists in the install
   * folder. A name whose only dot is at index 0 keeps its whole text before the new extension.
   */
  public static final String findFirmwareNameWithExtension (Context context, Uri srcUri, String extension) {
    String name;

    name = srcUri.getLastPathSegment ();
    int i = name.lastIndexOf (".");
    if (i > 0)
      name = name.substring(0, i);
    name = name + "." + extension;

    if (! firmwareFileExists(name))
      name = null;
    return name;
  }

  /**
   * Same name derivation as findFirmwareNameWithExtension, but returns the installed File without
   * checking that it exists.
   */
  public static final File getFirmwareFileFor (Uri srcUri, String extension) {
    String name;

    name = srcUri.getLastPathSegment ();
    int i = name.lastIndexOf (".");
    if (i > 0)
      name = name.substring(0, i);
    name = name + "." + extension;

    return getFirmwareFile(name);
  }

  /**
   * URI of the first existing companion document for srcUri, or null when none exists.
   */
  public static final Uri findDocumentUri (Context context, Uri srcUri) {
    String name = null;

    for (String extension : DOCUMENT_EXTENSIONS)
      if ((name = findFirmwareNameWithExtension (context, srcUri, extension)) != null)
        break;
    return (name != null) ? getFirmwareUri (name) : null;
  }

  /**
   * Single-extension form of findDocumentUri; null when that file is absent.
   */
  public static final Uri getFirmwareUriWithExtension (Context context, Uri srcUri, String extension) {
    String name;
    return ((name = findFirmwareNameWithExtension (context, srcUri, extension)) != null) ? getFirmwareUri (name) : null;
  }


  // File naming convention:
  // <device>_<model>_<kind>_<major>_<minor>_<patch>.<ext>

  public static final String[] getMatchingFirmwareNames(Context context, String device, int kind, String model) {
    // Names come from the APK assets, not the installed folder, so matches reflect what is
    // bundled.
    String[] names = listAssetFirmwares(context);
    List<String> result = new ArrayList<String>();

    // Keeps only .zip or .hex names whose parsed device, kind and model all equal the request.
    for (String name : names)
      if (isFirmwareName(name) && getFirmwareDevice(name).equals (device) && (getFirmwareKind (name) ==  kind) && getFirmwareModel (name).equals (model))
        result.add (name);
    // Null rather than an empty array when nothing matches; callers test for null.
    return (result.size () > 0) ? result.toArray(new String[result.size()]) : null;
  }

  public static final Uri[] getMatchingFirmwareUris(Context context, String device, int kind, String model) {
    // Null when nothing matches, as getMatchingFirmwareNames.
    String[] names = getMatchingFirmwareNames (context, device, kind, model);
    if (names == null) return null;
    Uri[] result = new Uri[names.length];

    for (int i = 0; i < names.length; i++)
      result[i] = getFirmwareUri (names[i]);
    return result;
  }

  /**
   * One installed-folder URI per bundled asset name, whatever its extension, without checking that
   * the copy exists.
   */
  public static final Uri[] getAllFirmwareUris(Context context) {
    String[] names = listAssetFirmwares (context);
    Uri[] result = new Uri[names.length];

    for (int i = 0; i < names.length; i++)
      result[i] = getFirmwareUri (names[i]);
    return result;
  }

  public static final String[] getBundledFirmwareNames () {
    // initialize is called before applicationContext is read, because this method takes no context
    // of its own.
    AppUtilitiesBase.initialize();
    return listAssetFirmwares(AppUtilitiesBase.applicationContext);
  }

  /**
   * Lists asset names under "firmwares"; an IOException is logged and yields null.
   */
  public static final String[] listAssetFirmwares(Context context) {
    AssetManager manager = context.getAssets();

    String[] result = null;

    try {
      result = manager.list ("firmwares");
    } catch (IOException e) {
      Log.e (logTag, e.toString ());
    }
    return result;
  }

  public static final void installBundledFirmwares (Context context) {
    SharedPreferences prefs;
    File dir;

    // The folder is emptied first, so every bundled file is copied fresh and files left from an
    // older bundle are removed.
    dir = getFirmwaresDir ();
    deleteAllFiles (dir);

    boolean successful = true;

    for (String path : getBundledFirmwareNames ()) {
      File file = new File(dir, path);
      // The copy call sits before "&& successful", so each file is still attempted after an
      // earlier failure, and successful ends false if any copy fails.
      if (! file.exists())
        successful = AppUtilities.copyAssetFile (context, "firmwares" + File.separator + path, file) && successful;
    }

    // update our preference about firmwares being installed
    if (successful) {
      // The preference is written only when every copy succeeded, so a partial install keeps
      // hasNewFirmwares returning true.
      prefs = PreferenceManager.getDefaultSharedPreferences(context);
      prefs.edit().putInt(PREF_FIRMWARES_VERSION, CURRENT_FIRMWARES_VERSION).apply();
    }
  }

  /**
   * Checks the installed location from getFirmwareFile, not the assets.
   */
  public static final boolean firmwareFileExists (String name) {
    Log.d(logTag, "existingFirmwaresName name: " + name);
    File f = getFirmwareFile(name);
    Log.d(logTag, "existingFirmwaresName f: " + f + " | " + f.exists());
    return f.exists();
  }


  /**
   * A null extension yields the base name alone.
   */
  public static final String buildFirmwareFileName (String device, FirmwareVersion version, int kind, String model, String extension) {
    String name;

    name = buildFirmwareBaseName (device, version, kind, model);
    if (extension != null)
      name += "." + extension;
    return name;
  }

  public static final String buildFirmwareBaseName (String device, FirmwareVersion version, int kind, String model) {
    // Builds the convention FirmwareFileInfo parses, e.g. device "board", model "m1", application
    // kind and version 0.25.0 give "board_m1_ap_00_25_00", and FirmwareVersion accepts those
    // underscores when reading it back. The model must not contain an underscore for the name to
    // parse back, and an unknown kind gives an empty code.
    return device + "_" + model + "_" + getKindCode (kind) + "_" + version.toFileString ();
  }

  public static String getFirmwareModel (Uri uri) {
    return getFirmwareModel (uri.getLastPathSegment ());
  }

  /**
   * Like the other getFirmware accessors, returns null for names FirmwareFileInfo rejects.
   */
  public static String getFirmwareModel (String name) {
    FirmwareFileInfo info = FirmwareFileInfo.parse (name);
    if (info == null)
      return null;
    return info.model;
  }

  public static int getFirmwareKind (Uri uri) {
    return (getFirmwareKind (uri.getLastPathSegment ()));
  }

  /**
   * Returns -1 for names outside the convention, so they match no requested kind.
   */
  public static int getFirmwareKind (String name) {
    FirmwareFileInfo info = FirmwareFileInfo.parse (name);
    if (info == null)
      return -1;
    return info.kind;
  }

  public static String getFirmwareDevice (Uri uri) {
    return (getFirmwareDevice (uri.getLastPathSegment ()));
  }

  public static String getFirmwareDevice (String name) {
    FirmwareFileInfo info = FirmwareFileInfo.parse (name);
    if (info == null)
      return null;
    return info.device;
  }

  public static FirmwareVersion getFirmwareVersion (Uri uri) {
    return getFirmwareVersion (uri.getLastPathSegment ());
  }

  public static FirmwareVersion getFirmwareVersion (String name) {
    FirmwareFileInfo info = FirmwareFileInfo.parse (name);
    if (info == null)
      return null;
    return info.version;
  }

  public static final boolean isCompatible (Uri uri, FirmwareRevisionMap versions) {
    return true;
  }

  /**
   * Picks the smallest bundled version above version, or at or above it when includingCurrent is
   * set. With 0.24.0 on the device and 0.23.0, 0.24.0 and 0.26.0 bundled, it returns 0.26.0, or
   * 0.24.0 with includingCurrent. A null version returns the oldest bundled one; the result is
   * null when nothing is bundled or nothing qualifies.
   */
  public static final FirmwareVersion getNextFirmwareVersion(Context context, String device, FirmwareVersion version, int kind, String model, boolean includingCurrent) {
    FirmwareVersion newVersion = null;


    Log.d(logTag, "updateFirmwareVersion version: " + version + " | includingCurrent: " + includingCurrent);
    FirmwareVersion[] versions = listFirmwareVersions(context, device, kind, model);

    Log.d(logTag, "updateFirmwareVersion versions: " + (versions == null ? 0 : versions.length));

    if (versions == null)
      return null;
    else if (version == null)
      return (versions.length != 0) ? versions[0] : null;
    else {
      for(FirmwareVersion v : versions) {
        Log.d(logTag, "updateFirmwareVersion comparing: " + v);
        int compare = version.compareTo(v);
        Log.d(logTag, "updateFirmwareVersion compared: " + compare);
        // compare < 0 means v is newer than version; includingCurrent also admits an equal
        // version.
        if (includingCurrent ? compare <= 0: compare < 0) {
          boolean isFirst = (newVersion == null);
          Log.d(logTag, "updateFirmwareVersion isFirst: " + isFirst);
          // Keeps the smallest qualifying version, so the device steps to the next release rather
          // than jumping to the newest.
          if (isFirst || (v.compareTo(newVersion) < 0))
            newVersion = v;
        }
      }
    }
    return newVersion;
  }

  // return URI of update package firmware
  public static final Uri getUpdateUri(Context context, String device, FirmwareVersion version, int kind, String model, boolean includingCurrent) {
    Log.d(logTag, "updateFirmwareUri version: " + version + " | includingCurrent: " + includingCurrent);
    FirmwareVersion newVersion = getNextFirmwareVersion(context,device, version, kind, model, includingCurrent);
    String name = null;
    Uri uri = null;

    if (newVersion == null)
      return null;
    else {
      // to update, look for zip first, then for hex
      name = buildFirmwareFileName(device, newVersion, kind, model, "zip");
      // The zip is preferred and the hex is tried only when no zip of that version is installed. A
      // version listed from the assets but missing from the install folder yields null.
      if (firmwareFileExists(name))
        uri = getFirmwareUri(name);
      else {
        name = buildFirmwareFileName(device, newVersion, kind, model, "hex");
        if (firmwareFileExists(name))
          uri = getFirmwareUri(name);
      }
    }
    return uri;
  }

  // return the bootloader update source, or the application one when no bootloader update is found
  public static final FirmwareSource getFirmwareSource(Context context, ScannedPeripheral peripheral) throws FirmwareException {
    String deviceType;
    DeviceInfo deviceInfo;
    String modelNumber = null;
    String softwareRevisionString = null;
    FirmwareRevisionMap firmwareVersions = null;
    FirmwareSource result;
    int updatingKind = -1;

    // Each missing piece of peripheral data aborts with a FirmwareException that names it.
    if (peripheral == null)
      throw new FirmwareException("missing peripheral");

    deviceType = peripheral.getTypeNameLower ();
    if (deviceType == null)
      throw new FirmwareException ("missing deviceType");

    deviceInfo = peripheral.getScanData ();
    if (deviceInfo == null)
      throw new FirmwareException("missing device information");

    modelNumber = deviceInfo.modelNumber;
    if (modelNumber == null)
      throw new FirmwareException("missing model number");

    // check the firmware revision of the device
    softwareRevisionString = deviceInfo.softwareRevision;
    // Null when the revision does not match the "ap_x_bl_y" shape or either version fails to
    // parse; getUpdateSource then falls back to the oldest bundled image.
    firmwareVersions = FirmwareRevisionMap.parse (softwareRevisionString);

    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    // A force setting names one kind whose current version may be reinstalled; the bootloader flag
    // wins when both are set.
    if (prefs.getBoolean("settings_force_bl_update", false))
      updatingKind = DfuBaseService.TYPE_BOOTLOADER;
    else if (prefs.getBoolean("settings_force_ap_update", false))
      updatingKind = DfuBaseService.TYPE_APPLICATION;

    // try the bootloader (2) first, then the application (4)
    if ((result = getUpdateSourceForKind(context, firmwareVersions, deviceType, DfuBaseService.TYPE_BOOTLOADER, modelNumber, updatingKind)) == null || result.uri == null)
      result = getUpdateSourceForKind(context, firmwareVersions, deviceType, DfuBaseService.TYPE_APPLICATION, modelNumber, updatingKind);

    // throw exception if no source matches
    if (result == null)
      throw new FirmwareException("missing firmware");

    // Only a non-null source gets here, but its uri may still be null when neither kind has an
    // update, which isEmpty detects.
    return result;
  }


  public static final FirmwareSource getUpdateSourceForKind(Context context, FirmwareRevisionMap firmwareVersions, String deviceType, int kind, String modelNumber, int updatingKind) {

    Log.d(logTag, "updateFirmware versions: " + firmwareVersions + " | includingCurrentKind: " + updatingKind);
    // includingCurrent is true only for the kind named by the force setting, so that kind can be
    // reflashed at its current version.
    return getUpdateSource(context, firmwareVersions, deviceType, kind, modelNumber, updatingKind == kind);


  }


  /**
   * Returns null only when the device revision was unreadable and no image of this kind is
   * installed, and a uri-only source when it was unreadable but the oldest image was found.
   * Otherwise the source carries the device's current version, not the update's, with the update
   * URI, or is empty when the map lacks this kind or no qualifying image exists.
   */
  public static final FirmwareSource getUpdateSource(Context context, FirmwareRevisionMap versions, String device, int kind, String model, boolean includingCurrent) {
    Uri uri;
    FirmwareVersion version;

    Log.d(logTag, "updateFirmware versions: " + versions + " | includingCurrent: " + includingCurrent);

    if (versions == null) {
      // includingCurrent is ignored here; with a null version getNextFirmwareVersion returns the
      // oldest bundled image.
      if ((uri = getUpdateUri(context, device, null, kind, model, false)) == null)
        return null;
      else
        return new FirmwareSource(null, uri);
    } else {
      version = versions.get(kind);
      Log.d(logTag, "updateFirmware version: " + version + " | kind: " + kind);
      if (version == null)
        // signal that we have no firmware for that kind of update
        return new FirmwareSource(null, null);
      uri = getUpdateUri(context, device, version, kind, model, includingCurrent);
      Log.d(logTag, "updateFirmware uri: " + uri);
      if (uri == null)
        return new FirmwareSource(null, null);
      else if (isCompatible(uri, versions))
        return new FirmwareSource(version, uri);
      else
        return new FirmwareSource(null, null);
    }
  }

  // kinds: 1 = softdevice, 2 = bootloader, 4 = application
  public static final String getKindName(int kind) {
    // Any kind other than the three DFU constants yields an empty string.
    switch (kind) {
      case DfuBaseService.TYPE_BOOTLOADER:
        return "Bootloader";
      case DfuBaseService.TYPE_SOFT_DEVICE:
        return "SoftDevice";
      case DfuBaseService.TYPE_APPLICATION:
        return "Application";
    }
    return "";
  }

  public static final String getKindCode (int kind) {
    // Produces the codes that buildFirmwareBaseName places in file names; "bl" and "ap" are the
    // ones FirmwareFileInfo reads back as distinct kinds.
    switch (kind) {
      case DfuBaseService.TYPE_APPLICATION:
        return "ap";
      case DfuBaseService.TYPE_SOFT_DEVICE:
        return "sf";
      case DfuBaseService.TYPE_BOOTLOADER:
        return "bl";
    }
    return "";
  }

}
