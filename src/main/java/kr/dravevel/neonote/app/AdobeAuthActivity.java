/*
 * Runs a sign-in screen for the Creative SDK auth library and closes itself once the user signs in
 * or cancels. A session helper created in onCreate receives every lifecycle event and activity
 * result, and reports back through one status callback. That callback either finishes the
 * activity, opens a continuable follow-up step, or launches the login UI again. The login
 * activity's result code is passed on to whoever started this screen.
 */
package kr.dravevel.neonote.app;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.PersistableBundle;

import com.adobe.creativesdk.foundation.auth.AdobeAuthErrorCode;
import com.adobe.creativesdk.foundation.auth.AdobeAuthException;
import com.adobe.creativesdk.foundation.auth.AdobeAuthSessionHelper;
import com.adobe.creativesdk.foundation.auth.AdobeAuthSessionLauncher;
import com.adobe.creativesdk.foundation.auth.AdobeUXAuthManager;

import java.util.ArrayList;

public class AdobeAuthActivity extends BaseActivity {

    private AdobeUXAuthManager mUXAuthManager = AdobeUXAuthManager.getSharedAuthManager();

    private AdobeAuthSessionHelper mAuthSessionHelper;


    /**
     * In the continuable branch authException is read without a null check, so that path needs a
     * non-null exception.
     */
    private AdobeAuthSessionHelper.IAdobeAuthStatusCallback mStatusCallback = new AdobeAuthSessionHelper.IAdobeAuthStatusCallback() {
        @Override
        public void call(AdobeAuthSessionHelper.AdobeAuthStatus status, AdobeAuthException authException) {
            if (AdobeAuthSessionHelper.AdobeAuthStatus.AdobeAuthLoggedIn == status) {
                AdobeAuthActivity.this.showAuthenticatedUI();
            } else if (AdobeAuthSessionHelper.AdobeAuthStatus.AdobeAuthContinuableEvent == status) {
                AdobeAuthErrorCode errorCode = authException.getErrorCode();
                ArrayList<AdobeAuthErrorCode> continuableErrors = new ArrayList<AdobeAuthErrorCode>();
                continuableErrors.add(AdobeAuthErrorCode.ADOBE_AUTH_ERROR_CODE_AGE_VERIFICATION);
                continuableErrors.add(AdobeAuthErrorCode.ADOBE_AUTH_ERROR_CODE_UPDATED_TOU);
                continuableErrors.add(AdobeAuthErrorCode.ADOBE_AUTH_ERROR_CODE_EMAIL_VERIFICATION);
                // Only age verification, updated terms of use and email verification are resumed;
                // any other continuable code leaves the activity open with nothing launched.
                if (continuableErrors.contains(errorCode)) {
                    AdobeAuthSessionLauncher authSessionLauncher = new AdobeAuthSessionLauncher.Builder()
                            .withActivity(AdobeAuthActivity.this)
                            .withContinuableErrorCode(errorCode)
                            .build();
                    AdobeUXAuthManager.getSharedAuthManager().openContinuableAuthenticationEvent(authSessionLauncher);
                }
            } else {
                // A user cancel closes the screen; any other outcome, including a null exception,
                // goes back to the login UI, so the user stays here until they sign in or cancel.
                if (null != authException &&
                        authException.getErrorCode() == AdobeAuthErrorCode.ADOBE_AUTH_ERROR_CODE_USER_CANCELLED) {
                    finish();
                } else
                    // not logged in, ask the user to login again
                    AdobeAuthActivity.this.showAdobeLoginUI();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The helper must exist before any lifecycle method below forwards to it, so it is built
        // right after super.onCreate.
        mAuthSessionHelper = new AdobeAuthSessionHelper(mStatusCallback);
        mAuthSessionHelper.onCreate(savedInstanceState);
    }

    private void showAdobeLoginUI() {
        // Request code 200 tags the login activity's result, which comes back through
        // onActivityResult and goes to the helper.
        final AdobeAuthSessionLauncher authSessionLauncher = new AdobeAuthSessionLauncher.Builder()
                .withActivity(this)
                .withRequestCode(200)
                .build();
        mUXAuthManager.login(authSessionLauncher);
    }

    @Override
    @SuppressLint("NewApi")
    public void onCreate(Bundle savedInstanceState, PersistableBundle persistentState) {
        super.onCreate(savedInstanceState, persistentState);
        mAuthSessionHelper.onCreate(savedInstanceState);
    }


    private void showAuthenticatedUI() {
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each lifecycle callback is forwarded so the helper can track the session and fire the
        // status callback.
        mAuthSessionHelper.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mAuthSessionHelper.onPause();
    }

    @Override
    protected void onStart() {
        super.onStart();
        mAuthSessionHelper.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        mAuthSessionHelper.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mAuthSessionHelper.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The helper handles the login result first, then the raw result code becomes this
        // activity's result, so the caller sees it when finish runs.
        mAuthSessionHelper.onActivityResult(requestCode, resultCode, data);
        setResult(resultCode);
    }
}
