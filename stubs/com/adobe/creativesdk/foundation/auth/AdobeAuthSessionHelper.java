// Stand-in for the Adobe Creative SDK (not served): reports the sign-in state to its activity
// each time its activity resumes (so also after a sign-in screen returned) and a cancelled
// sign-in as soon as it returns.
package com.adobe.creativesdk.foundation.auth;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class AdobeAuthSessionHelper {
    public enum AdobeAuthStatus { AdobeAuthLoggedIn, AdobeAuthLoggedOut, AdobeAuthContinuableEvent }

    public interface IAdobeAuthStatusCallback {
        void call(AdobeAuthStatus status, AdobeAuthException authException);
    }

    private final IAdobeAuthStatusCallback mCallback;
    private boolean mCancelled;

    public AdobeAuthSessionHelper(IAdobeAuthStatusCallback callback) {
        mCallback = callback;
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public void onStart() {
    }

    public void onResume() {
        if (!mCancelled) report(null);
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onDestroy() {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        mCancelled = resultCode == Activity.RESULT_CANCELED;
        if (mCancelled) report(new AdobeAuthException(AdobeAuthErrorCode.ADOBE_AUTH_ERROR_CODE_USER_CANCELLED));
    }

    private void report(AdobeAuthException e) {
        boolean in = AdobeUXAuthManager.getSharedAuthManager().isAuthenticated();
        mCallback.call(in ? AdobeAuthStatus.AdobeAuthLoggedIn : AdobeAuthStatus.AdobeAuthLoggedOut, in ? null : e);
    }
}
