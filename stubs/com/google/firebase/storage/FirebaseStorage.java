// Stand-in for Firebase Storage (not served): the bucket is a directory on this machine (the
// app's "firebase_storage" dir).
package com.google.firebase.storage;

import android.app.ActivityThread;
import android.content.Context;

public class FirebaseStorage {
    private static FirebaseStorage sInstance;

    public static synchronized FirebaseStorage getInstance() {
        if (sInstance == null) sInstance = new FirebaseStorage();
        return sInstance;
    }

    public StorageReference getReference() {
        return new StorageReference(ActivityThread.currentApplication().getDir("firebase_storage", Context.MODE_PRIVATE));
    }
}
