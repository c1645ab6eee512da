/*
 * Deletes each Drive file id in mList, in order, on a background thread, then reports completion
 * on the UI thread. A failed delete calls onError from the worker thread with the failing index,
 * and the loop moves on to the next id. onComplete is therefore still called after errors.
 */
package kr.dravevel.neonote.drive;

import android.os.AsyncTask;
import android.os.Bundle;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.api.services.drive.Drive;

import java.io.IOException;
import java.util.ArrayList;

public class AsyncTrashDrive extends AsyncTask<Void, Integer, Void> {
    ArrayList<String> mList = null;
    AsyncDriveListener mListener = null;
    GoogleApiClient mGClient = null;

    /**
     * Index of the next id to delete; it is also the position passed to onError.
     */
    int count = 0;

    Drive service;

    Bundle para;
    int listenerType;

    public AsyncTrashDrive(int type,
                           AsyncDriveListener al,
                           Drive service,
                           ArrayList<String> list,
                           Bundle para) {
        this.mListener = al;
        this.service = service;
        this.para = para;
        this.mList = list;
        this.listenerType = type;
    }

    @Override
    protected Void doInBackground(Void... arg0) {
        while (count < mList.size()) {
            try {
                service.files().delete(mList.get(count)).execute();
            } catch (IOException e) {
                e.printStackTrace();
                mListener.onError(listenerType, para, count, e.getMessage());
            }
            count++;
        }

        return null;
    }


    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);

        mListener.onComplete(listenerType, para, -1, null);
    }
}
