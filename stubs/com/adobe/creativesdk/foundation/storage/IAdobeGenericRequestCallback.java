// Stand-in for the Adobe Creative SDK (not served): callbacks of an asset upload.
package com.adobe.creativesdk.foundation.storage;

import com.adobe.creativesdk.foundation.IAdobeGenericCompletionCallback;
import com.adobe.creativesdk.foundation.IAdobeGenericErrorCallback;

public interface IAdobeGenericRequestCallback<T, E> extends IAdobeGenericCompletionCallback<T>, IAdobeGenericErrorCallback<E> {
    void onCancellation();

    void onProgress(double progress);
}
