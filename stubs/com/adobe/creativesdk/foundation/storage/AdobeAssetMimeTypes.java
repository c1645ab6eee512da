// Stand-in for the Adobe Creative SDK (not served): the MIME types of assets.
package com.adobe.creativesdk.foundation.storage;

public enum AdobeAssetMimeTypes {
    MIMETYPE_PNG("image/png");

    private final String mMimeType;

    AdobeAssetMimeTypes(String mimeType) {
        mMimeType = mimeType;
    }

    public String getMimeType() {
        return mMimeType;
    }
}
