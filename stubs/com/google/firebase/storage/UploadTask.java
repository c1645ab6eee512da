// Stand-in for Firebase Storage (not served): an upload into the bucket directory. The copy runs
// on a worker thread; listeners are called once on the main thread when it ends.
package com.google.firebase.storage;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class UploadTask {
    private final Handler mMain = new Handler(Looper.getMainLooper());
    private final List<OnSuccessListener<TaskSnapshot>> mSuccess = new ArrayList<>();
    private final List<OnFailureListener> mFailure = new ArrayList<>();
    private TaskSnapshot mResult;
    private Exception mError;

    UploadTask(final StorageReference ref, final InputStream stream) {
        new Thread(new Runnable() {
            public void run() {
                ref.mFile.getParentFile().mkdirs();
                try (InputStream in = stream; OutputStream out = new FileOutputStream(ref.mFile)) {
                    byte[] buf = new byte[8192];
                    for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
                    // The snapshot carries a file: Uri of the local copy, unlike Firebase Storage,
                    // where the download URL points to the stored object on the network.
                    finish(new TaskSnapshot(Uri.fromFile(ref.mFile)), null);
                } catch (Exception e) {
                    finish(null, e);
                }
            }
        }).start();
    }

    private synchronized void finish(TaskSnapshot result, Exception error) {
        mResult = result;
        mError = error;
        dispatch();
    }

    private synchronized void dispatch() {
        if (mResult == null && mError == null) return;
        final List<OnSuccessListener<TaskSnapshot>> success = new ArrayList<>(mSuccess);
        final List<OnFailureListener> failure = new ArrayList<>(mFailure);
        mSuccess.clear();
        mFailure.clear();
        mMain.post(new Runnable() {
            public void run() {
                if (mResult != null) for (OnSuccessListener<TaskSnapshot> l : success) l.onSuccess(mResult);
                else for (OnFailureListener l : failure) l.onFailure(mError);
            }
        });
    }

    public synchronized UploadTask addOnSuccessListener(OnSuccessListener<TaskSnapshot> listener) {
        mSuccess.add(listener);
        dispatch();
        return this;
    }

    public synchronized UploadTask addOnFailureListener(OnFailureListener listener) {
        mFailure.add(listener);
        dispatch();
        return this;
    }

    public class TaskSnapshot {
        private final Uri mDownloadUrl;

        TaskSnapshot(Uri downloadUrl) {
            mDownloadUrl = downloadUrl;
        }

        public Uri getDownloadUrl() {
            return mDownloadUrl;
        }
    }
}
