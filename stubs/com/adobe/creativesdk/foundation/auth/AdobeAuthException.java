// Stand-in for the Adobe Creative SDK (not served): a sign-in failure with its code.
package com.adobe.creativesdk.foundation.auth;

import com.adobe.creativesdk.foundation.internal.utils.AdobeCSDKException;

public class AdobeAuthException extends AdobeCSDKException {
    private final AdobeAuthErrorCode mErrorCode;

    public AdobeAuthException(AdobeAuthErrorCode errorCode) {
        super(errorCode.name());
        mErrorCode = errorCode;
    }

    public AdobeAuthErrorCode getErrorCode() {
        return mErrorCode;
    }
}
