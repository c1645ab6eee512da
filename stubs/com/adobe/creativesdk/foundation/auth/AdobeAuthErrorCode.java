// Stand-in for the Adobe Creative SDK (not served): sign-in error codes the app tells apart.
package com.adobe.creativesdk.foundation.auth;

public enum AdobeAuthErrorCode {
    ADOBE_AUTH_ERROR_CODE_USER_CANCELLED,
    ADOBE_AUTH_ERROR_CODE_AGE_VERIFICATION,
    ADOBE_AUTH_ERROR_CODE_UPDATED_TOU,
    ADOBE_AUTH_ERROR_CODE_EMAIL_VERIFICATION
}
