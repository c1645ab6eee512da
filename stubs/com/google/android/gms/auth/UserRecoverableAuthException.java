// Stand-in for Google Play services sign-in (com.google.android.gms.auth.UserRecoverableAuthException):
// carries the intent that lets the user fix the problem.
package com.google.android.gms.auth;

import android.content.Intent;

public class UserRecoverableAuthException extends GoogleAuthException {
	private final Intent mIntent;

	public UserRecoverableAuthException(String message, Intent intent) {
		super(message);
		mIntent = intent;
	}

	public Intent getIntent() {
		return mIntent == null ? null : new Intent(mIntent);
	}
}
