/*
 * Holds the application, its context and its package manager in static fields shared by every
 * helper subclass, filled by the first successful initialize call and never refreshed after that.
 */
package com.landetia.efoil.firmware;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;

import com.landetia.efoil.ToolboxApplication;

public class AppUtilitiesBase {

    private static final String TAG = "AppUtilitiesBase";
    protected static Application application;
    protected static Context applicationContext;
    protected static PackageManager packageManager;

    /** Lazily caches the application, its context and its package manager. */
    protected static final void initialize() {
        if (application != null) {
            return;
        }
        application = ToolboxApplication.getInstance();
        // No instance yet, so nothing is cached and the next call tries again.
        if (application == null) {
            return;
        }
        applicationContext = application.getApplicationContext();
        packageManager = application.getPackageManager();
    }
}
