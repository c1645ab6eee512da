// Stand-in for the Firebase Realtime Database (not served): a path in the JSON tree that
// FirebaseDatabase keeps on this machine.
package com.google.firebase.database;

import org.json.JSONObject;

import java.security.SecureRandom;
import java.util.Map;

public class DatabaseReference {
    private static final String PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
    private static final SecureRandom RANDOM = new SecureRandom();

    private final FirebaseDatabase mDb;
    private final String mPath;

    DatabaseReference(FirebaseDatabase db, String path) {
        mDb = db;
        mPath = path;
    }

    public DatabaseReference child(String path) {
        return new DatabaseReference(mDb, mPath.isEmpty() ? path : mPath + "/" + path);
    }

    /** A new child whose key sorts by creation time, as Firebase push ids do. */
    public DatabaseReference push() {
        StringBuilder key = new StringBuilder();
        long now = System.currentTimeMillis();
        for (int i = 0; i < 8; i++, now /= 64) key.insert(0, PUSH_CHARS.charAt((int) (now % 64)));
        for (int i = 0; i < 12; i++) key.append(PUSH_CHARS.charAt(RANDOM.nextInt(64)));
        return child(key.toString());
    }

    public String getKey() {
        return mPath.isEmpty() ? null : mPath.substring(mPath.lastIndexOf('/') + 1);
    }

    /** Writes each value at its path below this one and stores the tree. */
    public void updateChildren(Map<String, Object> update) {
        synchronized (mDb) {
            try {
                for (Map.Entry<String, Object> e : update.entrySet()) {
                    JSONObject node = mDb.mTree;
                    String[] parts = child(e.getKey()).mPath.split("/");
                    for (int i = 0; i < parts.length - 1; i++) {
                        if (node.optJSONObject(parts[i]) == null) node.put(parts[i], new JSONObject());
                        node = node.getJSONObject(parts[i]);
                    }
                    Object v = e.getValue();
                    node.put(parts[parts.length - 1], v instanceof Map ? new JSONObject((Map<?, ?>) v) : v);
                }
                mDb.save();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }
}
