// Stand-in for the Evernote Android SDK 1.x (its version is not served): the user store.
package com.evernote.client.android;

import android.os.Handler;
import android.os.Looper;

import com.evernote.edam.type.User;

public class AsyncUserStoreClient {
    private final String mUsername;

    AsyncUserStoreClient(String username) {
        mUsername = username;
    }

    public void getUser(final OnClientCallback<User> callback) {
        final User user = new User();
        user.setUsername(mUsername);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                callback.onSuccess(user);
            }
        });
    }
}
