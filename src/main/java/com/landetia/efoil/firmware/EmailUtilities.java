/*
 * Builds an ACTION_SENDTO intent addressed to the support address from the string resources,
 * carrying the given subject and a body that ends in a diagnostics line. The mailto: data limits
 * the handlers to email apps. The diagnostics line joins the app label, a fixed version text, the
 * Android release, the manufacturer and the model.
 */
package com.landetia.efoil.firmware;

import android.content.Intent;
import android.net.Uri;

import com.landetia.efoil.R;

public class EmailUtilities extends AppUtilities {

    private static final String TAG = "EmailUtilities";

    @SuppressWarnings("SpellCheckingInspection")
    public static final Intent createEmailIntent(String subject, String body) {
        Intent ret = new Intent(Intent.ACTION_SENDTO);
        ret.setData(Uri.parse("mailto:"));

        String[] to = new String[] {AppUtilities.getStringResource(R.string.lift_support_email)};
        ret.putExtra(Intent.EXTRA_EMAIL, to);
        ret.putExtra(Intent.EXTRA_SUBJECT, subject);
        StringBuilder builder = new StringBuilder();
        // With a body the text is body, newline, newline, diagnostics. A null body gives one
        // newline and then the diagnostics.
        if (body != null) {
            builder.append(body);
            builder.append("\n");
        }
        builder.append("\n");
        builder.append(getDiagnosticsInfo());
        ret.putExtra(Intent.EXTRA_TEXT, builder.toString());
        return ret;
    }

    public static final String getDiagnosticsInfo() {
        return getAppName()
                + " 3.1.0 (21) "
                + android.os.Build.VERSION.RELEASE + " "
                + android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL;
    }
}
