// Stand-in for the Adobe Creative SDK (not served): what a sign-in request is started from.
package com.adobe.creativesdk.foundation.auth;

import android.app.Activity;

/**
 * The Builder sets fields on one launcher, which build() returns; the request code defaults to
 * DEFAULT_REQUEST_CODE.
 */
public class AdobeAuthSessionLauncher {
    Activity mActivity;
    int mRequestCode = AdobeUXAuthManager.DEFAULT_REQUEST_CODE;
    AdobeAuthErrorCode mContinuableErrorCode;

    public static class Builder {
        private final AdobeAuthSessionLauncher mLauncher = new AdobeAuthSessionLauncher();

        public Builder withActivity(Activity activity) {
            mLauncher.mActivity = activity;
            return this;
        }

        public Builder withRequestCode(int requestCode) {
            mLauncher.mRequestCode = requestCode;
            return this;
        }

        public Builder withContinuableErrorCode(AdobeAuthErrorCode errorCode) {
            mLauncher.mContinuableErrorCode = errorCode;
            return this;
        }

        public AdobeAuthSessionLauncher build() {
            return mLauncher;
        }
    }
}
