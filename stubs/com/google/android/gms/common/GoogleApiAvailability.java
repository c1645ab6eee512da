// Stand-in for Google Play services (com.google.android.gms.common.GoogleApiAvailability): the
// stand-in services are always there, so availability is SUCCESS.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public class GoogleApiAvailability {
	private static final GoogleApiAvailability sInstance = new GoogleApiAvailability();

	public static GoogleApiAvailability getInstance() {
		return sInstance;
	}

	public int isGooglePlayServicesAvailable(Context context) {
		return ConnectionResult.SUCCESS;
	}

	/**
	 * Unlike Play services, which counts SERVICE_MISSING as resolvable, this stub treats
	 * SERVICE_MISSING as unresolvable and every other failing code as resolvable.
	 */
	public boolean isUserResolvableError(int errorCode) {
		return errorCode != ConnectionResult.SUCCESS && errorCode != ConnectionResult.SERVICE_MISSING;
	}

	public Dialog getErrorDialog(Activity activity, int errorCode, int requestCode) {
		return new AlertDialog.Builder(activity).setMessage("Google Play services error " + errorCode)
				.setPositiveButton(android.R.string.ok, null).create();
	}
}
