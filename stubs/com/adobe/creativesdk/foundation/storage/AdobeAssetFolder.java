// Stand-in for the Adobe Creative SDK (not served): a folder of the Creative Cloud files, kept
// as a directory on this machine (the app's "adobe_creative_cloud" dir is the cloud root).
// Callbacks are posted to the main thread, once per request, as the SDK does.
package com.adobe.creativesdk.foundation.storage;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.adobe.creativesdk.foundation.IAdobeGenericCompletionCallback;
import com.adobe.creativesdk.foundation.IAdobeGenericErrorCallback;
import com.adobe.creativesdk.foundation.internal.utils.AdobeCSDKException;
import com.adobe.creativesdk.foundation.internal.utils.Util;

import java.io.File;
import java.net.URI;

public class AdobeAssetFolder {

    final File mDir;

    static Handler main() {
        return new Handler(Looper.getMainLooper());
    }

    AdobeAssetFolder(File dir) {
        mDir = dir;
    }

    public static AdobeAssetFolder getRoot() {
        return new AdobeAssetFolder(Util.getContext().getDir("adobe_creative_cloud", Context.MODE_PRIVATE));
    }

    /** A relative href names a folder below the root. */
    public static AdobeAssetFolder getFolderFromHref(URI href) {
        return new AdobeAssetFolder(new File(getRoot().mDir, href.getPath()));
    }

    public static void create(String name, AdobeAssetFolder parent, final IAdobeGenericCompletionCallback<AdobeAssetFolder> completion,
                              final IAdobeGenericErrorCallback<AdobeCSDKException> error) {
        final File dir = new File(parent.mDir, name);
        if (dir.exists()) {
            main().post(new Runnable() {
                public void run() {
                    error.onError(new AdobeAssetException(AdobeAssetErrorCode.AdobeAssetErrorConflictingChanges, dir.getName() + " exists"));
                }
            });
        } else if (!dir.mkdirs()) {
            main().post(new Runnable() {
                public void run() {
                    error.onError(new AdobeAssetException(AdobeAssetErrorCode.AdobeAssetErrorBadRequest, "cannot create " + dir.getName()));
                }
            });
        } else {
            main().post(new Runnable() {
                public void run() {
                    completion.onCompletion(new AdobeAssetFolder(dir));
                }
            });
        }
    }

    public String getName() {
        return mDir.getName();
    }
}
