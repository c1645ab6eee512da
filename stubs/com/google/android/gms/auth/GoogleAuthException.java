// Stand-in for Google Play services sign-in (com.google.android.gms.auth.GoogleAuthException).
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {
	public GoogleAuthException(String message) {
		super(message);
	}
}
