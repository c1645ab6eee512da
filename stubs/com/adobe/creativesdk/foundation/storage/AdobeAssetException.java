// Stand-in for the Adobe Creative SDK (not served): a failed asset operation with its code.
package com.adobe.creativesdk.foundation.storage;

import com.adobe.creativesdk.foundation.internal.utils.AdobeCSDKException;

public class AdobeAssetException extends AdobeCSDKException {
    private final AdobeAssetErrorCode mErrorCode;

    public AdobeAssetException(AdobeAssetErrorCode errorCode, String description) {
        super(description);
        mErrorCode = errorCode;
    }

    public AdobeAssetErrorCode getErrorCode() {
        return mErrorCode;
    }
}
