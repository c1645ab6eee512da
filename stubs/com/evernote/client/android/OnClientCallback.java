// Stand-in for the Evernote Android SDK 1.x (its version is not served): the outcome of an
// asynchronous store call, delivered on the main thread.
package com.evernote.client.android;

public abstract class OnClientCallback<T> {
    public abstract void onSuccess(T data);

    public abstract void onException(Exception exception);
}
