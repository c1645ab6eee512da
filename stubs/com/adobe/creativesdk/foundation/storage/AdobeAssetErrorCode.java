// Stand-in for the Adobe Creative SDK (not served): asset error codes and their numbers.
package com.adobe.creativesdk.foundation.storage;

public enum AdobeAssetErrorCode {
    AdobeAssetErrorBadRequest(0),
    AdobeAssetErrorConflictingChanges(5),
    AdobeAssetErrorFileReadFailure(7),
    AdobeAssetErrorExceededQuota(10);

    private final int mValue;

    AdobeAssetErrorCode(int value) {
        mValue = value;
    }

    public int getValue() {
        return mValue;
    }
}
