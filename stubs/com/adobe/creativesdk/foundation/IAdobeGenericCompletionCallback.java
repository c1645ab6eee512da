// Stand-in for the Adobe Creative SDK (not served): completion callback of an asset operation.
package com.adobe.creativesdk.foundation;

public interface IAdobeGenericCompletionCallback<T> {
    void onCompletion(T result);
}
