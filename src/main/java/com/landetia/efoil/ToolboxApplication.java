package com.landetia.efoil;

import android.app.Application;
import android.os.Build;

import no.nordicsemi.android.dfu.DfuServiceInitiator;

/**
 * The application; AppUtilitiesBase reads the running instance.
 */
public class ToolboxApplication extends Application {

  private static ToolboxApplication instance;

  public static ToolboxApplication getInstance() {
    return instance;
  }

  @Override public void onCreate() {
    super.onCreate();
    instance = this;
    // The DFU service shows its notification on this channel from Android 8.0 (O) up.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      DfuServiceInitiator.createDfuNotificationChannel(this);
    }
  }
}
