/*
 * Launches the activity the package manager reports as the launcher, with Bluetooth LE on and
 * permissions granted, then prints its title and the text of every visible TextView in view-tree
 * order, with clickable ones such as buttons shown in brackets.
 */
package com.landetia.efoil;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's host here: starts the launcher screen under Robolectric, as a phone's launcher does,
 * and prints what the screen shows. Run with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

  @Test public void start() throws Exception {
    Host.prepare(true);
    Context app = RuntimeEnvironment.getApplication();
    // Resolved through the package manager rather than by naming MainMenuActivity, so the output
    // follows whichever activity the manifest marks as the launcher.
    Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    Class<? extends Activity> launcher =
        Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
    Activity screen = Robolectric.buildActivity(launcher, launch).setup().get();
    System.out.println("== " + screen.getTitle());
    print(screen.findViewById(android.R.id.content));
  }

  private static void print(View view) {
    // A hidden or gone view is skipped together with all of its children.
    if (view.getVisibility() != View.VISIBLE) return;
    if (view instanceof TextView) {
      System.out.println(view.isClickable() ? "[ " + ((TextView) view).getText() + " ]" : ((TextView) view).getText());
    } else if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
    }
  }
}
