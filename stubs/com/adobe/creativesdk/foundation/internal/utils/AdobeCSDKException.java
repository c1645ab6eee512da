// Stand-in for the Adobe Creative SDK (not served): base of its exceptions.
package com.adobe.creativesdk.foundation.internal.utils;

public class AdobeCSDKException extends Exception {
    public AdobeCSDKException(String description) {
        super(description);
    }

    public String getDescription() {
        return getMessage();
    }
}
