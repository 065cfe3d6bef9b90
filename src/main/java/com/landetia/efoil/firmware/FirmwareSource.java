/*
 * Pairs a firmware version with the URI of an update image. The three predicates tell apart a full
 * result, a URI found without a known device version, and the both-null marker meaning no update
 * for this kind.
 */
package com.landetia.efoil.firmware;

import android.net.Uri;
import android.util.Log;

public class FirmwareSource {

	private static final String TAG = "LFFirmwareSource";

	public FirmwareVersion version;
	public Uri uri;

	public FirmwareSource(FirmwareVersion inVersion, Uri inUri) {
		Log.d(TAG, "LFFirmwareSource version: " + inVersion + " | uri: " + inUri);
		version = inVersion;
		uri = inUri;
	}

	public final boolean isComplete() {
		return ((version != null) && (uri != null));
	}

	public final boolean isUriOnly() {
		return ((version == null) && (uri != null));
	}

	public final boolean isEmpty() {
		return ((version == null) && (uri == null));
	}

	@Override
	public String toString () {
		return version + " : " + uri;
	}
}
