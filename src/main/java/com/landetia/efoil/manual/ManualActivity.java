/*
 * Opens the bundled device manual PDF in an external viewer and closes itself right away. onCreate
 * sets the layout first. It then turns the asset file into a content URI through a FileProvider
 * under a fixed authority, and starts an ACTION_VIEW intent that grants read access to that URI.
 * The options menu handles Up and an about dialog, and passes any other item to onOtherMenuItem, a
 * hook subclasses can override.
 */
package com.landetia.efoil.manual;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;

import com.landetia.efoil.AboutDialog;
import com.landetia.efoil.R;
import com.landetia.efoil.firmware.AppUtilities;

/**
 * Presents device user instructions.
 */
public class ManualActivity extends AppCompatActivity {

  private static final String TAG = "ManualActivity";
  /**
   * This value must match the authority of a FileProvider that covers the asset file's location,
   * or getUriForFile fails.
   */
  private static final String AUTHORITY = "com.landetia.efoil.v4file";
  private static final String MANUAL_FILE_NAME = "device-manual.pdf";

  protected void setupLayout(Bundle savedInstanceState) {
    setContentView(R.layout.activity_feature_manual);
    setupViews();
  }

  // open pdf
  protected void openManualPdf(Bundle savedInstanceState) {
    Uri uri =
        FileProvider.getUriForFile(this, AUTHORITY,
            AppUtilities.getAssetFile(this, MANUAL_FILE_NAME));
    Intent intent = new Intent(Intent.ACTION_VIEW);
    intent.setDataAndType(uri, "application/pdf");
    // NO_HISTORY keeps the viewer out of the back stack. GRANT_READ_URI_PERMISSION lets the viewer
    // open the provider URI without holding a permission of its own.
    intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    startActivity(intent);
    finish();
  }

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setupLayout(savedInstanceState);
    openManualPdf(savedInstanceState); // open appropriate user pdf
  }

  @Override public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.help, menu);
    return true;
  }

  @Override public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case android.R.id.home:
        onBackPressed();
        return true;
      case R.id.action_about:
        AboutDialog.newInstance(getAboutTextRes()).show(getSupportFragmentManager(), "manual_fragment");
        return true;
    }
    // Items not handled above go to the hook. The default hook returns false, which leaves the
    // item to the framework.
    return onOtherMenuItem(item.getItemId());
  }

  private void setupViews() {
  }

  /**
   * Handle other menu items.
   */
  protected boolean onOtherMenuItem(int itemId) {
    return false;
  }

  /**
   * Get the about text resource providing more info about the product.
   */
  protected int getAboutTextRes() {
    return R.string.manual_about_text;
  }
}
