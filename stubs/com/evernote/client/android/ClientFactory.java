// Stand-in for the Evernote Android SDK 1.x (its version is not served): makes the store clients
// of the signed-in user.
package com.evernote.client.android;

import android.content.Context;

import com.evernote.thrift.transport.TTransportException;

import java.io.File;

public class ClientFactory {
    private final Context mContext;
    private final String mUsername;

    ClientFactory(Context context, String username) {
        mContext = context;
        mUsername = username;
    }

    public AsyncUserStoreClient createUserStoreClient() throws TTransportException {
        if (mUsername == null) throw new TTransportException("not logged in");
        return new AsyncUserStoreClient(mUsername);
    }

    public AsyncNoteStoreClient createNoteStoreClient() throws TTransportException {
        if (mUsername == null) throw new TTransportException("not logged in");
        return new AsyncNoteStoreClient(new File(mContext.getDir("evernote_service", Context.MODE_PRIVATE), mUsername));
    }
}
