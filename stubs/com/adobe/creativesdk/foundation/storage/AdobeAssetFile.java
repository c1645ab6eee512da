// Stand-in for the Adobe Creative SDK (not served): a file of the Creative Cloud files, kept in
// its folder's directory on this machine. create() copies the local file, or refuses a name the
// folder already holds, and answers exactly once.
package com.adobe.creativesdk.foundation.storage;

import android.os.Handler;

import com.adobe.creativesdk.foundation.internal.utils.AdobeCSDKException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

public class AdobeAssetFile {
    private final File mFile;

    AdobeAssetFile(File file) {
        mFile = file;
    }

    /**
     * This stub ignores mimeType, which the SDK passes on as the uploaded asset's content type.
     */
    public static void create(String name, AdobeAssetFolder folder, URL dataPath, String mimeType,
                              final IAdobeGenericRequestCallback<AdobeAssetFile, AdobeCSDKException> callback, Handler handler) {
        Handler h = handler != null ? handler : AdobeAssetFolder.main();
        final File target = new File(folder.mDir, name);
        if (!folder.mDir.isDirectory() || target.exists()) {
            final AdobeAssetException e = target.exists()
                    ? new AdobeAssetException(AdobeAssetErrorCode.AdobeAssetErrorConflictingChanges, name + " exists")
                    : new AdobeAssetException(AdobeAssetErrorCode.AdobeAssetErrorBadRequest, "no folder " + folder.getName());
            h.post(new Runnable() { public void run() { callback.onError(e); } });
            return;
        }
        try (InputStream in = dataPath.openStream(); OutputStream out = new FileOutputStream(target)) {
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        } catch (Exception ex) {
            target.delete();
            final AdobeAssetException e = new AdobeAssetException(AdobeAssetErrorCode.AdobeAssetErrorFileReadFailure, String.valueOf(ex));
            h.post(new Runnable() { public void run() { callback.onError(e); } });
            return;
        }
        final AdobeAssetFile file = new AdobeAssetFile(target);
        h.post(new Runnable() {
            public void run() {
                callback.onProgress(1.0);
                callback.onCompletion(file);
            }
        });
    }

    public String getName() {
        return mFile.getName();
    }
}
