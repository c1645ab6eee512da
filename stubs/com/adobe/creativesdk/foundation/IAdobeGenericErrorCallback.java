// Stand-in for the Adobe Creative SDK (not served): error callback of an asset operation.
package com.adobe.creativesdk.foundation;

public interface IAdobeGenericErrorCallback<E> {
    void onError(E error);
}
