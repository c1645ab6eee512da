/*
 * Runs a backup of a list of local notebooks on a background thread through BackupCtrl and turns
 * its progress into a percentage of the notebook count. Progress and errors go to an
 * AsyncDriveListener, tagged with the type given at construction. After the work, each notebook's
 * preview and cover counts are filled from its buffer lists, and onComplete fires only if the
 * backup reported finishing. cancel() sets a flag that the next progress callback reads.
 */
package kr.dravevel.neonote.drive;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import java.util.ArrayList;

import kr.dravevel.neonote.backup.BackupCtrl;
import kr.dravevel.sdk.util.NLog;

public class AsyncBackupDrive extends AsyncTask<Void, Integer, Void>{


    AsyncDriveListener mListener = null;
    Bundle para;
    ArrayList<LocalNoteBookFileInfo> list;
    Context mContext;
    int total = 0;
    boolean mResult = false;
    /**
     * Volatile because cancel() runs on a different thread from doInBackground.
     */
    volatile boolean cancel = false;
    int listenerType =0;

    public AsyncBackupDrive(int type, Context context, ArrayList<LocalNoteBookFileInfo> list, AsyncDriveListener listener, Bundle para){
        this.mListener = listener;
        this.para = para;
        this.list = list;
        this.mContext = context;
        this.total = list.size();
        this.listenerType = type;


    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        mListener.onProgress(listenerType, values[0]);
    }



    @Override
    protected Void doInBackground(Void... params) {


        BackupCtrl.getInstance().createNewBackupArchives(mContext, list, new BackupCtrl.IBackupAsyncTaskListener() {

            @Override
            public void onStart() {
                NLog.d("[BackupRestore/ExportBackupAsyncTask] onStart");
            }

            @Override
            public boolean onUpdateProgress(int total, int max, int error, int archiveCount) {
                NLog.d("[BackupRestore/ExportBackupAsyncTask] onUpdateProgress(" + total + "," + max + "," + error + "," + archiveCount + ")");

                // Percentage of notebooks done: e.g. 3 reported out of 12 gives 3 * 100 / 12 = 25.
                publishProgress(total * 100 / AsyncBackupDrive.this.total);

                boolean cancelExport = cancel;

                // The flag is only read here, so a cancel takes effect only when BackupCtrl next
                // reports progress and checks this return value.
                return !cancelExport;
            }

            @Override
            public void onExceptionOccurred(Exception e) {
                NLog.e("[BackupRestore/ExportBackupAsyncTask] onExceptionOccurred", e);
                // Called straight from the worker thread, with error code -1 and the exception
                // message.
                mListener.onError(listenerType, para, -1, e.getMessage());
            }

            @Override
            public void onFinished() {
                // This is the only place that sets it; if it never runs, onPostExecute skips
                // onComplete.
                mResult = true;
                NLog.d("[BackupRestore/ExportBackupAsyncTask] onFinished");

            }
        }, true);

        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);

        for(LocalNoteBookFileInfo info : list){

            // Runs on the UI thread, so the counts reflect the buffer lists as they stand once the
            // backup has returned.
            info.countPreview = info.previewBufferList.size();
            info.countCover = info.coverBufferList.size();
        }

        if(mResult){
            mListener.onComplete(listenerType, para, -1, list);
        }

    }



    public void cancel(){
        NLog.d("AsyncUploadDrive cancel!!!!!!!!!!!!!!!!");
        this.cancel = true;

    }

}
