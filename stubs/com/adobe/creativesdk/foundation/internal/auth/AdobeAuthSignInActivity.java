// Stand-in for the Adobe Creative SDK (not served): its sign-in screen. Plain stand-in: it signs
// the user in and returns RESULT_OK.
package com.adobe.creativesdk.foundation.internal.auth;

import android.app.Activity;
import android.os.Bundle;

import com.adobe.creativesdk.foundation.auth.AdobeUXAuthManager;

public class AdobeAuthSignInActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AdobeUXAuthManager.getSharedAuthManager().setAuthenticated(true);
        setResult(RESULT_OK);
        finish();
    }
}
