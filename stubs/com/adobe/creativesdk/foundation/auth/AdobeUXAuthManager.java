// Stand-in for the Adobe Creative SDK (not served): plain sign-in manager. login() opens the
// stand-in sign-in screen for a result, which signs the user in; the state is kept in a
// preference file so it lasts like a stored session.
package com.adobe.creativesdk.foundation.auth;

import android.content.Context;
import android.content.Intent;

import com.adobe.creativesdk.foundation.internal.auth.AdobeAuthSignInActivity;
import com.adobe.creativesdk.foundation.internal.utils.Util;

public class AdobeUXAuthManager {
    static final int DEFAULT_REQUEST_CODE = 2002;
    private static final String PREFS = "adobe_csdk_auth";
    private static AdobeUXAuthManager sShared;

    public static synchronized AdobeUXAuthManager getSharedAuthManager() {
        if (sShared == null) sShared = new AdobeUXAuthManager();
        return sShared;
    }

    public boolean isAuthenticated() {
        return Util.getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean("signed_in", false);
    }

    /** Called by the sign-in screen once the user has signed in. */
    public void setAuthenticated(boolean signedIn) {
        Util.getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean("signed_in", signedIn).apply();
    }

    public void login(AdobeAuthSessionLauncher launcher) {
        launcher.mActivity.startActivityForResult(new Intent(launcher.mActivity, AdobeAuthSignInActivity.class), launcher.mRequestCode);
    }

    public void openContinuableAuthenticationEvent(AdobeAuthSessionLauncher launcher) {
        login(launcher);
    }

    public void logout() {
        setAuthenticated(false);
    }
}
