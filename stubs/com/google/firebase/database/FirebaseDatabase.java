// Stand-in for the Firebase Realtime Database (not served): the database is one JSON tree kept
// in a file on this machine (the app's "firebase_database" dir).
package com.google.firebase.database;

import android.app.ActivityThread;
import android.content.Context;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

public class FirebaseDatabase {
    private static FirebaseDatabase sInstance;
    final File mFile;
    JSONObject mTree;

    private FirebaseDatabase(File file) {
        mFile = file;
        try {
            mTree = file.exists() ? new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8")) : new JSONObject();
        } catch (Exception e) {
            mTree = new JSONObject();
        }
    }

    public static synchronized FirebaseDatabase getInstance() {
        if (sInstance == null)
            sInstance = new FirebaseDatabase(new File(ActivityThread.currentApplication().getDir("firebase_database", Context.MODE_PRIVATE), "tree.json"));
        return sInstance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, "");
    }

    synchronized void save() throws Exception {
        try (FileOutputStream out = new FileOutputStream(mFile)) {
            out.write(mTree.toString(1).getBytes("UTF-8"));
        }
    }
}
