/*
 * Starts OneNote sync tasks on demand using two slots: one for a general sync and one for a sync
 * driven by a paper command, so at most one task of each kind runs at a time. Both entry points do
 * nothing when the Wi-Fi-only preference is on without Wi-Fi, or when there is no network at all.
 */
package kr.dravevel.neonote.one;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import kr.dravevel.neonote.util.CommonUtils;
import kr.dravevel.neonote.util.PrefHelper;
import kr.dravevel.sdk.util.NLog;

public class OneNoteCtrl {

    private static OneNoteCtrl mOneNoteCtrl = null;

    private SyncOneNoteAsyncTask mOneNoteCreateNoteBookAsync;
    private SyncOneNoteAsyncTask mOneNoteCommandAsync;

    public static OneNoteCtrl getInstance() {

        if (mOneNoteCtrl == null) mOneNoteCtrl = new OneNoteCtrl();

        return mOneNoteCtrl;
    }

    public void start(Context context) {
        if(PrefHelper.getInstance(context).getAutoSaveWifiOnly() && !CommonUtils.checkNetworkStatus(context).equals(CommonUtils.NETWORK_STATE_WIFI)) {
            return;
        }
        String networkState = CommonUtils.checkNetworkStatus(context);
        if (networkState.equals(CommonUtils.NETWORK_STATE_NONE)) {
            NLog.d("[SyncOneNoteAsyncTask] STOP / Network Status : " + networkState);
            return;
        }
        // A new task is created only when the slot is empty or its task is no longer alive. A call
        // while a task is alive only logs and returns.
        if(mOneNoteCreateNoteBookAsync == null || mOneNoteCreateNoteBookAsync.isAlive() == false) {
            mOneNoteCreateNoteBookAsync = null;
            mOneNoteCreateNoteBookAsync = new SyncOneNoteAsyncTask(context);
            // Using the thread pool executor lets this task run in parallel with other AsyncTasks
            // instead of queuing behind them on the default serial executor.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                mOneNoteCreateNoteBookAsync.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
            else{
                mOneNoteCreateNoteBookAsync.execute();
            }
        } else {
            NLog.d("[SyncOneNoteAsyncTask] STOP mOneNoteCreateNoteBookAsync == null or mOneNoteCreateNoteBookAsync.isAlive() = false ");
        }
    }

    /**
     * Cancels only the general sync; a command-driven task in the other slot keeps running.
     */
    public void cancel(Context context) {
        if(mOneNoteCreateNoteBookAsync != null && mOneNoteCreateNoteBookAsync.isAlive())
            mOneNoteCreateNoteBookAsync.cancel();
    }

    public void updateByPaperCommand(Context context, int commandType, int commandValue) {
        if(PrefHelper.getInstance(context).getAutoSaveWifiOnly() && !CommonUtils.checkNetworkStatus(context).equals(CommonUtils.NETWORK_STATE_WIFI)) {
            return;
        }
        String networkState = CommonUtils.checkNetworkStatus(context);
        if (networkState.equals(CommonUtils.NETWORK_STATE_NONE)) {
            NLog.d("[SyncOneNoteAsyncTask] STOP / Network Status : " + networkState);
            return;
        }
        if(mOneNoteCommandAsync == null || mOneNoteCommandAsync.isAlive() == false) {
            mOneNoteCommandAsync = null;
            mOneNoteCommandAsync = new SyncOneNoteAsyncTask(context, commandType, commandValue);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                mOneNoteCommandAsync.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
            else{
                mOneNoteCommandAsync.execute();
            }
        } else {
            NLog.d("[SyncOneNoteAsyncTask] STOP mOneNoteCommandAsync == null or mOneNoteCommandAsync.isAlive() = false ");
        }
    }

    /**
     * Cached id of the OneNote root folder, reset to empty by MsGraphCtrl.logout.
     */
    public String mRootFolderId = "";
}
