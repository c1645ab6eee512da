// Stand-in for Google Play services (com.google.android.gms.common.GooglePlayServicesUtil).
package com.google.android.gms.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;

public final class GooglePlayServicesUtil {
	private GooglePlayServicesUtil() {
	}

	public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
		return GoogleApiAvailability.getInstance().getErrorDialog(activity, errorCode, requestCode);
	}

	public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode,
			DialogInterface.OnCancelListener cancelListener) {
		Dialog dialog = getErrorDialog(errorCode, activity, requestCode);
		dialog.setOnCancelListener(cancelListener);
		return dialog;
	}
}
