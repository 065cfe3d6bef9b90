/*
 * Robolectric tests of the manual screen opened from the menu. One test checks that the screen
 * hands the manual to an outside PDF viewer through a content URI and then finishes. It also
 * checks that the export folder holds a byte-for-byte copy of the bundled asset. The other test
 * checks that the About menu item shows the about text in an alert dialog. Each test calls
 * Host.prepare before starting the screen.
 */
package com.landetia.efoil.manual;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.content.FileProvider;

import com.landetia.efoil.Host;
import com.landetia.efoil.R;
import com.landetia.efoil.firmware.AppUtilities;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class ManualJobTest {

  // FileProvider keeps the first test's storage folder; each test here has its own.
  @Before public void forgetStorageFolders() {
    // Runs before every test, so each content URI is built against the folders of the current
    // test's environment rather than a cached one.
    ReflectionHelpers.setStaticField(FileProvider.class, "sCache", new HashMap<>());
  }

  @Test public void theManualIsHandedToAPdfViewer() throws Exception {
    Host.prepare(true);
    ManualActivity screen = Host.startFromMenu(R.id.menu_manual_btn_id, ManualActivity.class).get();
    Intent view = shadowOf(screen).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, view.getAction());
    assertEquals("content://com.landetia.efoil.v4file/export/device-manual.pdf", view.getData().toString());
    assertEquals("application/pdf", view.getType());
    // Only these two bits are masked and compared, so other flags the intent carries don't matter,
    // but both must be set.
    int flags = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NO_HISTORY;
    assertEquals(flags, view.getFlags() & flags);
    // The screen ends itself right after starting the viewer instead of staying on the back stack.
    assertTrue(screen.isFinishing());

    // The export path in the URI must match a real file in AppUtilities.getExportFolder().
    // Comparing its bytes with the asset shows that the whole file was copied.
    byte[] copied = Files.readAllBytes(new File(AppUtilities.getExportFolder(), "device-manual.pdf").toPath());
    try (InputStream asset = RuntimeEnvironment.getApplication().getAssets().open("device-manual.pdf")) {
      assertArrayEquals(readAll(asset), copied);
    }
  }

  /**
   * Collects a stream into one array in 4096-byte chunks. The loop stops when read returns -1 at
   * the end of the stream.
   */
  private static byte[] readAll(InputStream in) throws Exception {
    java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
    byte[] buffer = new byte[4096];
    for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
    return out.toByteArray();
  }

  @Test public void aboutShowsTheAboutText() {
    Host.prepare(true);
    ManualActivity screen = Host.startFromMenu(R.id.menu_manual_btn_id, ManualActivity.class).get();
    shadowOf(screen).clickMenuItem(R.id.action_about);
    // Idles before reading the dialog so that the one the menu click opened is the latest alert
    // dialog.
    Host.idle(0);
    assertEquals(screen.getString(R.string.manual_about_text),
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
  }
}
