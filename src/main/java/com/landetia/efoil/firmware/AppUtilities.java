/*
 * Provides static helpers for the app: joining string lists, reading the app label and string
 * resources through the application context cached by the base class, and copying bundled assets
 * into a folder on external storage. getAssetFile builds a path under getExportFolder and calls
 * copyAssetFile only when no file is there yet, so an existing file is reused as it is. getAppName
 * and getStringResource call initialize first, because they read the shared static context fields.
 */
package com.landetia.efoil.firmware;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Utility functions specific to this Android app.
 */
public class AppUtilities extends AppUtilitiesBase {

    private static final String TAG = "AppUtilities";

    private static final int BUFFER_SIZE = 2048;

    public static final String joinWithPipes(ArrayList<String> strings) {
        return AppUtilities.join(strings, " | ");
    }

    public static final String getAppName() {
        initialize();
        return getAppLabel(applicationContext, packageManager);
    }

    public static File getExportFolder() {
        File ret = new File(Environment.getExternalStorageDirectory(), getFolderName());
        // Only the last folder level is created, and the result of mkdir is not checked, so the
        // returned File may not exist.
        if (!ret.exists()) {
            ret.mkdir();
        }
        return ret;
    }

    /**
     * The separator goes only between items: ["a","b","c"] with " | " gives "a | b | c". An empty
     * list makes limit -1 and gives "", and a single item gets no separator.
     */
    public static final String join(ArrayList<String> strings, String separator) {
        final StringBuilder builder = new StringBuilder();
        final int size = strings.size();
        final int limit = size-1;
        for(int i=0; i<size; i++) {
            String s = strings.get(i);
            builder.append(s);
            if (i < limit) {
                builder.append(separator);
            }
        }
        return builder.toString();
    }

    public static final String getAppLabel(Context context, PackageManager packageManager) {
        ApplicationInfo applicationInfo = context.getApplicationInfo();
        return applicationInfo.loadLabel(packageManager).toString();
    }

    public static final String getStringResource(int id) {
        initialize();
        return getString(applicationContext, id);
    }

    public static final String getString(Context context, int id) {
        return context.getString(id);
    }

    public static boolean copyAssetFile(Context context, String assetFileName, File outputFile) {
        Log.d(TAG, "copyAssetFile: " + assetFileName + " | " + outputFile);
        boolean ret = false;
        AssetManager am = context.getAssets();
        try {
            InputStream is = am.open(assetFileName);
            FileOutputStream fos = null;
            byte[] buffer = new byte[BUFFER_SIZE];
            try {
                fos = new FileOutputStream(outputFile);
                int read;
                // read returns -1 at the end of the stream, which ends the loop.
                while ((read = is.read(buffer)) > 0) {
                    fos.write(buffer, 0, read);
                }
                // ret becomes true before the streams close, so an error thrown while closing
                // still returns true and the file is kept.
                ret = true;
            } finally {
                is.close();
                if (fos != null) fos.close();
            }
        } catch (IOException ioex) {
            // Any open, read or write failure is logged and returned as false rather than thrown.
            // A partly written file is removed, so a later call copies it again.
            Log.e(TAG, "copying asset file: \"" + assetFileName + "\"", ioex);
            if (!ret) outputFile.delete();
        }
        return ret;
    }


    public static File getAssetFile(Context context, String assetFileName) {
        File ret = getExportFolder();
        ret = new File(ret, assetFileName);
        // A file from an earlier call is never replaced. If the copy fails, the File is still
        // returned and may not exist.
        if (!ret.exists()) {
            copyAssetFile(context, assetFileName, ret);
        }
        return ret;
    }

    public static String getFolderName() {
        return "Hydrofoil Starter";
    }
}
