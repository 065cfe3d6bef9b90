package com.landetia.efoil.dfu;

import android.app.Activity;

import com.landetia.efoil.manage.ManageActivity;

import no.nordicsemi.android.dfu.DfuBaseService;

/**
 * The app's DFU service; its notification leads back to the update screen.
 */
public class DfuService extends DfuBaseService {

  @Override protected Class<? extends Activity> getNotificationTarget() {
    return ManageActivity.class;
  }
}
