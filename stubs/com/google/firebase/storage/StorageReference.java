// Stand-in for Firebase Storage (not served): a path in the bucket directory on this machine.
package com.google.firebase.storage;

import java.io.File;
import java.io.InputStream;

public class StorageReference {
    final File mFile;

    StorageReference(File file) {
        mFile = file;
    }

    public StorageReference child(String path) {
        return new StorageReference(new File(mFile, path));
    }

    /** Starts copying the stream into the bucket on a worker thread. */
    public UploadTask putStream(InputStream stream) {
        return new UploadTask(this, stream);
    }
}
