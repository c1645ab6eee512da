/*
 * Uploads note pages as SVG files to cloud storage through AdobeAssetFile, either in bulk from a
 * database-driven queue or one page at a time on request. startAdobeSync first resolves the app
 * folder, creating it or looking it up by href if creation fails, and then runs
 * CheckAdobeSyncFromDBTask. That task fills the static updatingContents queue from the database
 * and uploads the pages one at a time. For each page the task thread waits on the queue until an
 * upload callback calls notifyAll. The two single-page entry points look up notebook and page ids,
 * then call the same uploadPage with flags that pick the target folder and skip the queue
 * signalling. Progress and results go out as broadcast intents.
 */
package kr.dravevel.neonote.ctrl;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.adobe.creativesdk.foundation.IAdobeGenericCompletionCallback;
import com.adobe.creativesdk.foundation.IAdobeGenericErrorCallback;
import com.adobe.creativesdk.foundation.auth.AdobeUXAuthManager;
import com.adobe.creativesdk.foundation.internal.utils.AdobeCSDKException;
import com.adobe.creativesdk.foundation.storage.AdobeAssetException;
import com.adobe.creativesdk.foundation.storage.AdobeAssetFile;
import com.adobe.creativesdk.foundation.storage.AdobeAssetFolder;
import com.adobe.creativesdk.foundation.storage.IAdobeGenericRequestCallback;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentLinkedQueue;

import kr.dravevel.neonote.R;
import kr.dravevel.neonote.model.NNStroke;
import kr.dravevel.neonote.provider.NoteStore;
import kr.dravevel.neonote.util.CommonUtils;
import kr.dravevel.neonote.util.ImageLoaderUtils;
import kr.dravevel.neonote.util.PrefHelper;
import kr.dravevel.neonote.util.SVGUtils;
import kr.dravevel.sdk.util.NLog;

public class AdobeSynchronizationCtrl {

    /**
     * Static, so it is shared by every instance. It holds the pages waiting for the
     * database-driven upload and is also the monitor the sync task waits on and the upload
     * callbacks notify. Clearing it, on cancel or on the error code 10 path, is what makes the
     * bulk loop end.
     */
    public static ConcurrentLinkedQueue<AdobePageInfo> updatingContents = new ConcurrentLinkedQueue<AdobePageInfo>();

    /**
     * Created lazily by getInstance. Only the Context passed on the first call is kept; contexts
     * passed on later calls are not used.
     */
    private static AdobeSynchronizationCtrl mAdobeSynchronizationCtrl = null;
    private Context context;
    /**
     * Target folder for database-driven and PUI uploads. It stays null until a create or lookup
     * callback assigns it, so both entry points that upload here resolve it first when it is null.
     */
    private AdobeAssetFolder mAdobeAssetFolder = null;
    /**
     * Used both as the name of the folder created under the asset root and as the href for looking
     * that folder up when creation reports an error.
     */
    private String rootFolderName = "";
    /**
     * Bound to the main looper so the error callback can show its Toast and send its broadcast on
     * the main thread, whatever thread the callback runs on.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * The current bulk sync task. Its isAlive flag is checked before starting another, so a new
     * one is not launched while the previous one is still running.
     */
    private CheckAdobeSyncFromDBTask mCheckAdobeSyncFromDBTask;

    /**
     * Returns the shared controller, creating it on the first call with the given Context.
     */
    public static AdobeSynchronizationCtrl getInstance(Context context){
        if(mAdobeSynchronizationCtrl == null){
            mAdobeSynchronizationCtrl = new AdobeSynchronizationCtrl(context);
        }
        return mAdobeSynchronizationCtrl;
    }

    /**
     * The root folder name is fixed here, so every instance syncs into the same folder.
     */
    public AdobeSynchronizationCtrl(Context context){
        this.context = context;

        rootFolderName = "NeoNotes";
    }

    /**
     * Starts a bulk upload of every page the database marks as needing auto-save. It does nothing
     * when the wifi-only preference is set and the network is not wifi, or when no user is
     * authenticated. The folder is resolved before the task starts because DB-driven uploads write
     * into mAdobeAssetFolder.
     */
    public void startAdobeSync(){

        if (PrefHelper.getInstance(context).getAutoSaveWifiOnly()) {
            if (!CommonUtils.checkNetworkStatus(context).equals(CommonUtils.NETWORK_STATE_WIFI)) {
                return;
            }
        }

            // Without an authenticated session the method returns silently and sends no broadcast.
            if (AdobeUXAuthManager.getSharedAuthManager().isAuthenticated()) {
                if (PrefHelper.getInstance(context).getAutoSaveWifiOnly()) {
                    if (!CommonUtils.checkNetworkStatus(context).equals(CommonUtils.NETWORK_STATE_WIFI)) {
                        return;
                    }
                }

                // The folder is not known yet, so the task is started from the asynchronous create
                // callbacks rather than here. Otherwise it would upload into a null folder.
                if (mAdobeAssetFolder == null) {

                    try {
                        AdobeAssetFolder.create(rootFolderName, AdobeAssetFolder.getRoot(),
                                new IAdobeGenericCompletionCallback<AdobeAssetFolder>() {
                                    @Override
                                    public void onCompletion(final AdobeAssetFolder folder) {
                                        mAdobeAssetFolder = folder;

                                        // The folder is still stored, but a task that is already
                                        // running is not replaced or duplicated.
                                        if (mCheckAdobeSyncFromDBTask != null && mCheckAdobeSyncFromDBTask.isAlive()) {
                                            return;
                                        }

                                        mCheckAdobeSyncFromDBTask = null;
                                        mCheckAdobeSyncFromDBTask = new CheckAdobeSyncFromDBTask();
                                        // From API 11 on, plain execute runs AsyncTasks one at a
                                        // time on a shared serial executor. This task blocks in
                                        // wait() for each page, so it runs on the thread pool to
                                        // avoid holding up other AsyncTasks.
                                        if (Build.VERSION.SDK_INT >= 11) {
                                            mCheckAdobeSyncFromDBTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                        } else {
                                            mCheckAdobeSyncFromDBTask.execute();
                                        }
                                    }
                                }, new IAdobeGenericErrorCallback<AdobeCSDKException>() {

                                    @Override
                                    public void onError(AdobeCSDKException exception) {

                                        // A create error is handled by resolving the folder from
                                        // an href built from rootFolderName, then starting the
                                        // task in the same guarded way. If building the URI or the
                                        // lookup throws, no task starts and no broadcast is sent.
                                        try {
                                            URI hrefToLookup = new URI(rootFolderName);
                                            AdobeAssetFolder folder = AdobeAssetFolder.getFolderFromHref(hrefToLookup);
                                            mAdobeAssetFolder = folder;

                                            NLog.d("startAdobeSync AdobeCSDKException=" + exception.toString());

                                            if (mCheckAdobeSyncFromDBTask != null && mCheckAdobeSyncFromDBTask.isAlive()) {
                                                return;
                                            }

                                            mCheckAdobeSyncFromDBTask = null;
                                            mCheckAdobeSyncFromDBTask = new CheckAdobeSyncFromDBTask();
                                            if (Build.VERSION.SDK_INT >= 11) {
                                                mCheckAdobeSyncFromDBTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                            } else {
                                                mCheckAdobeSyncFromDBTask.execute();
                                            }
                                        } catch (Exception e) {
                                            // folder lookup failed; sync is not started
                                        }
                                    }
                                });
                    } catch (Exception e) {
                        // Exceptions thrown synchronously by create are only logged. No task
                        // starts and the folder stays unresolved until the next call.
                        e.printStackTrace();
                    }
                } else {
                    // The folder was resolved on an earlier call, so the task can start at once,
                    // under the same single-task guard.
                    if (mCheckAdobeSyncFromDBTask != null && mCheckAdobeSyncFromDBTask.isAlive()) {
                        return;
                    }

                    mCheckAdobeSyncFromDBTask = null;
                    mCheckAdobeSyncFromDBTask = new CheckAdobeSyncFromDBTask();
                    if (Build.VERSION.SDK_INT >= 11) {
                        mCheckAdobeSyncFromDBTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        mCheckAdobeSyncFromDBTask.execute();
                    }
                }
            }

    }

    /**
     * Only sets the task's flag. The loop checks it between pages, so an upload already in
     * progress still has to send its callback before the thread sees the flag and clears the
     * queue.
     */
    public void cancel() {
        if (mCheckAdobeSyncFromDBTask != null && mCheckAdobeSyncFromDBTask.isAlive()) {
            mCheckAdobeSyncFromDBTask.cancel();
        }
    }

    /**
     * Uploads one page to the asset root. Because the root needs no lookup, mAdobeAssetFolder is
     * not resolved here. Each call starts its own task without checking for others.
     */
    public void uploadPageFromPaperCommand(int nTypeId, int nPageNo) {
        if(!AdobeUXAuthManager.getSharedAuthManager().isAuthenticated()){
            NLog.d("uploadPageFromPaperCommand mUXAuthManager.isAuthenticated() false!!!!!!");
            return;
        }

        AdobeUploadFromPaperCommand t = new AdobeUploadFromPaperCommand(nTypeId, nPageNo);
        if (Build.VERSION.SDK_INT >= 11) {
            t.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            t.execute();
        }
    }

    /**
     * Uploads one page into the app folder, resolving the folder first as startAdobeSync does. The
     * parameters are final because the folder callbacks pass them on to
     * executeTaskAdobeUploadFromPUI.
     */
    public void uploadPageFromPUI(final int nTypeId, final int nPageNo) {
        if(!AdobeUXAuthManager.getSharedAuthManager().isAuthenticated()){
            NLog.d("uploadPageFromPUI mUXAuthManager.isAuthenticated() false!!!!!!");
            return;
        }

        if(mAdobeAssetFolder == null){

            try {
                AdobeAssetFolder.create(rootFolderName, AdobeAssetFolder.getRoot(),
                        new IAdobeGenericCompletionCallback<AdobeAssetFolder>() {
                            @Override
                            public void onCompletion(final AdobeAssetFolder folder) {
                                mAdobeAssetFolder = folder;
                                executeTaskAdobeUploadFromPUI(nTypeId, nPageNo);
                            }
                        }, new IAdobeGenericErrorCallback<AdobeCSDKException>() {

                            @Override
                            public void onError(AdobeCSDKException exception) {

                                try {
                                    URI hrefToLookup = new URI(rootFolderName);
                                    AdobeAssetFolder folder = AdobeAssetFolder.getFolderFromHref(hrefToLookup);
                                    mAdobeAssetFolder = folder;

                                    NLog.d("startAdobeSync AdobeCSDKException=" + exception.toString());
                                    executeTaskAdobeUploadFromPUI(nTypeId, nPageNo);
                                } catch (Exception e) {
                                    // folder lookup failed; upload is not started
                                    e.printStackTrace();
                                    // If the folder lookup fails, a false result is still
                                    // broadcast on the PUI action, so whoever requested the upload
                                    // gets an answer even though no task ran.
                                    Intent i = new Intent("kr.dravevel.neonote.broadcast.action.adobecc_pui_sync");
                                    i.putExtra("kr.dravevel.neonote.broadcast.extra.adobecc_pui_sync_result", false);
                                    context.sendBroadcast(i);
                                }

                            }
                        });
            }catch(Exception e){
                // Synchronous failures from create are only logged. Unlike the lookup failure
                // above, no false result is broadcast.
                e.printStackTrace();
            }
        }else{
            executeTaskAdobeUploadFromPUI(nTypeId, nPageNo);
        }
    }

    /**
     * Runs the PUI upload task on the thread pool from API 11 on, otherwise with plain execute.
     */
    private void executeTaskAdobeUploadFromPUI(int nTypeId, int nPageNo){
        AdobeUploadFromPUI t = new AdobeUploadFromPUI(nTypeId, nPageNo);
        if (Build.VERSION.SDK_INT >= 11) {
            t.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            t.execute();
        }
    }

    /**
     * Looks up the notebook and page for a PUI request on a background thread, uploads into
     * mAdobeAssetFolder, then broadcasts a true result. onPostExecute runs as soon as uploadPage
     * returns, because the upload's own callback is not waited for on this path.
     */
    private class AdobeUploadFromPUI extends AsyncTask<Void, Integer, Void> {

        private int noteId;
        private int pageNumber;

        public AdobeUploadFromPUI(int noteId, int pageNumber) {
            this.noteId = noteId;
            this.pageNumber = pageNumber;
        }

        @Override
        protected Void doInBackground(Void... args) {

            long noteBookDbId = -1;
            String noteBookName = "";

            // get noteBook Db id and name
            String where = "_type=" + noteId + " AND seal_activated=1";

            Cursor cursor = null;
            try {
                // Only notebooks of the requested type with seal_activated=1 match. The id and
                // name are read only when exactly one row comes back. With zero rows or two
                // activated notebooks of the same type, the id stays -1 and the name stays empty.
                cursor = context.getContentResolver().query(NoteStore.Notebooks.getContentUri(), null, where, null, null);
                if (cursor.moveToFirst() && cursor.getCount() == 1) {
                    noteBookDbId = cursor.getLong(cursor.getColumnIndex("_id"));
                    noteBookName = cursor.getString(cursor.getColumnIndex("_name"));
                }
            } finally {
                if (cursor != null) cursor.close();
            }

            // The page row is found from the notebook's database id, its type and the page number.
            // The -1 default id is passed through unchanged when no single notebook matched.
            long pageDbId = NoteStore.Pages.getPageId(context.getContentResolver(), noteBookDbId, noteId, pageNumber);

            AdobePageInfo info = new AdobePageInfo();
            info.pageDbId = pageDbId;
            info.pageNumber = pageNumber;
            info.notebookType = noteId;
            info.notebookName = noteBookName;

            // Flags false/true select mAdobeAssetFolder as the target and leave updatingContents
            // untouched, so this upload never wakes the bulk task.
            uploadPage(info, false, true);

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            Intent i = new Intent("kr.dravevel.neonote.broadcast.action.adobecc_pui_sync");
            i.putExtra("kr.dravevel.neonote.broadcast.extra.adobecc_pui_sync_result", true);

            context.sendBroadcast(i);
        }
    }

    /**
     * Same notebook and page lookup as AdobeUploadFromPUI, but the page goes to the asset root.
     * Completion is reported as a 100 progress broadcast on the sync action rather than as a PUI
     * result.
     */
    private class AdobeUploadFromPaperCommand extends AsyncTask<Void, Integer, Void> {

        private int noteId;
        private int pageNumber;

        public AdobeUploadFromPaperCommand(int noteId, int pageNumber) {
            this.noteId = noteId;
            this.pageNumber = pageNumber;
        }

        @Override
        protected Void doInBackground(Void... args) {

            long noteBookDbId = -1;
            String noteBookName = "";

            // get noteBook Db id and name
            String where = "_type=" + noteId + " AND seal_activated=1";

            Cursor cursor = null;
            try {
                cursor = context.getContentResolver().query(NoteStore.Notebooks.getContentUri(), null, where, null, null);
                // Same single-match rule as the PUI task: an id of -1 and an empty name remain
                // unless exactly one activated notebook of this type exists.
                if (cursor.moveToFirst() && cursor.getCount() == 1) {
                    noteBookDbId = cursor.getLong(cursor.getColumnIndex("_id"));
                    noteBookName = cursor.getString(cursor.getColumnIndex("_name"));
                }
            } finally {
                if (cursor != null) cursor.close();
            }

            long pageDbId = NoteStore.Pages.getPageId(context.getContentResolver(), noteBookDbId, noteId, pageNumber);

            AdobePageInfo info = new AdobePageInfo();
            info.pageDbId = pageDbId;
            info.pageNumber = pageNumber;
            info.notebookType = noteId;
            info.notebookName = noteBookName;

            // Flags true/false select the asset root as the target folder, with no queue
            // signalling.
            uploadPage(info, true, false);

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // Sent once uploadPage has returned, meaning the upload was started or skipped. It
            // does not wait for the upload to finish.
            Intent i = new Intent("kr.dravevel.neonote.broadcast.action.adobecc_sync");
            i.putExtra("kr.dravevel.neonote.broadcast.extra.adobecc_progress", 100);

            context.sendBroadcast(i);
        }
    }

    /**
     * Drains updatingContents one page at a time. The thread blocks after each started upload
     * until a callback notifies the queue, and progress is broadcast as pages are taken.
     */
    private class CheckAdobeSyncFromDBTask extends AsyncTask<Void, Integer, Void> {

        /**
         * Written in onPreExecute and onPostExecute, both on the main thread, and read by isAlive
         * to block a second concurrent task.
         */
        public boolean alive = false;
        /**
         * Volatile because cancel() writes it from the caller's thread while doInBackground reads
         * it on a worker thread.
         */
        public volatile boolean isCancel = false;
        /**
         * Set by the error code 10 callback while holding the queue's monitor. onPostExecute reads
         * it to skip the final 100 broadcast, so the 0 progress sent by that callback is the last
         * value listeners see.
         */
        public boolean isUploadFailed = false;

        public CheckAdobeSyncFromDBTask(){

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Resets the flags on every run, so a failure or cancel from an earlier task does not
            // carry over.
            isCancel = false;
            isUploadFailed = false;
            alive = true;
        }

        @Override
        protected Void doInBackground(Void... args) {

            // The task only does work when the shared queue starts empty. If pages are already
            // queued, doInBackground returns at once, and onPostExecute still broadcasts 100.
            if(updatingContents.isEmpty()) {
                // load pages to upload from DB
                checkUpdateListFormDB();

                // Fixed total used as the denominator of the progress percentage. The loop is only
                // entered when this is non-zero, so the division cannot be by zero.
                int pageCount = updatingContents.size();

                while (!updatingContents.isEmpty()) {

                    // On cancel the remaining pages are dropped from the queue. No final
                    // percentage other than the one sent by onPostExecute follows.
                    if(isCancel){
                        NLog.d("CheckAdobeSyncFromDBTask cancel break!!");
                        updatingContents.clear();
                        return null;
                    }

                    // Only peeked here. Removal happens under the queue's monitor just before the
                    // upload starts.
                    AdobePageInfo info = updatingContents.peek();

                    Intent i = new Intent("kr.dravevel.neonote.broadcast.action.adobecc_sync");
                    // The percentage counts pages already taken. For example, with pageCount 4,
                    // the loop sends 0, 25, 50 and 75 before each upload: with 3 left, (4-3)*100/4
                    // is 25. onPostExecute then sends 100.
                    i.putExtra("kr.dravevel.neonote.broadcast.extra.adobecc_progress", (int) ((pageCount - updatingContents.size()) * 100 / pageCount));
                    context.sendBroadcast(i);

                    // The upload is started while holding the queue's monitor, so its callback
                    // (which notifies on this same object) cannot run before the wait begins. A
                    // page that starts no upload (no strokes, or create threw) fires no callback
                    // and is not waited for.
                    try {
                        synchronized (updatingContents) {
                            // Removing the page under the lock means that once the error code 10
                            // callback clears the queue, the loop condition is false and the loop
                            // ends after this page.
                            updatingContents.poll();
                            if (uploadPage(info)) {
                                // wait() releases the monitor until the completion, error or
                                // cancellation callback calls notifyAll. Only then does the loop
                                // move on to the next page.
                                updatingContents.wait();
                            }
                        }
                    } catch (Exception e) {
                        // An exception here, including an interrupted wait, is only logged. The
                        // loop then continues with whatever is left in the queue.
                        e.printStackTrace();
                    }
                }

                NLog.d("CheckAdobeSyncFromDBTask end");

            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // After the error code 10 failure the 100 broadcast is skipped, so progress stays at
            // the 0 sent by the error callback.
            if (!isUploadFailed) {
                Intent i = new Intent("kr.dravevel.neonote.broadcast.action.adobecc_sync");
                i.putExtra("kr.dravevel.neonote.broadcast.extra.adobecc_progress", 100);
                context.sendBroadcast(i);
            }

            // Cleared only after the run finishes, so startAdobeSync cannot launch another task
            // until this one has fully ended.
            alive = false;
        }

        /**
         * True from onPreExecute until onPostExecute. It stays false for a task that was created
         * but whose onPreExecute has not run yet.
         */
        public boolean isAlive(){
            return alive;
        }

        /**
         * Only requests a stop. See the controller's cancel for when the request takes effect.
         */
        public void cancel(){
            isCancel = true;
            NLog.d("CheckAdobeSyncFromDBTask onCancelled");
        }
    }

    /**
     * Plain holder for one page's database id, page number, notebook type and notebook name,
     * shared by the queue and the single-page tasks. It is a non-static inner class, so instances
     * are created through a controller instance.
     */
    public class AdobePageInfo {
        long pageDbId;
        int pageNumber;
        int notebookType;
        String notebookName;
    }

    /**
     * Replaces the queue contents with one entry per row the database reports as needing an
     * auto-save upload. The notebook name is fetched with a separate query for each row. A null
     * cursor leaves the queue empty, and a missing column makes getColumnIndexOrThrow throw.
     */
    private void checkUpdateListFormDB(){
        //remove list
        updatingContents.clear();

        Cursor c = NoteStore.Pages.getAutoSaveUpdatablePageAll(context.getContentResolver());

        if (c != null) {

            int pageIdColumn = c.getColumnIndexOrThrow("_id");
            int notebookTypeColumn = c.getColumnIndexOrThrow("notebook_type");
            int notebookIdColumn = c.getColumnIndexOrThrow("notebook_id");
            int pageNumberColumn = c.getColumnIndexOrThrow("page_number");

            while (c.moveToNext()) {
                AdobePageInfo info = new AdobePageInfo();

                info.pageDbId = c.getLong(pageIdColumn);
                info.pageNumber = c.getInt(pageNumberColumn);
                info.notebookType = c.getInt(notebookTypeColumn);
                info.notebookName = NoteStore.Notebooks.getNotebookName(context.getContentResolver(), c.getInt(notebookIdColumn));

                updatingContents.add(info);
            }
            c.close();
        }
    }

    /**
     * Overload for the queue-driven path: the page goes into mAdobeAssetFolder and the callbacks
     * notify the waiting task.
     */
    private boolean uploadPage(AdobePageInfo info){
        return uploadPage(info, false, false);
    }

    /**
     * The two flags select target folder and callback behaviour. bFromPaperCommand means upload to
     * root without touching the queue. bFromPUI means upload to the app folder without touching
     * the queue. Both false means a DB-driven sync step. Returns whether an upload was started,
     * i.e. whether a callback will follow.
     */
    private boolean uploadPage(AdobePageInfo info, boolean bFromPaperCommand, boolean bFromPUI){
        // Null when the page has no strokes or the SVG export failed. In that case nothing is
        // uploaded and no callback will follow.
        Uri fileUri = getStreamUri_SVG(info);

        if(fileUri != null) {
            try {
                // The remote file name is the last segment of the local file URI, which is the
                // name built in getStreamUri_SVG.
                String fileName = fileUri.getLastPathSegment();

                NLog.d("[AdobeSynchronizeationCtrl] uploadPage AdobeAssetFile.create");

                // The asset root is used only when bFromPaperCommand is set and bFromPUI is not.
                // Every other combination uploads into mAdobeAssetFolder. The local file is passed
                // as a URL made from the file URI string.
                AdobeAssetFile.create(fileName,
                        (bFromPaperCommand && !bFromPUI) ? AdobeAssetFolder.getRoot() : mAdobeAssetFolder,
                        new URL(fileUri.toString()), "image/svg+xml",
                        new IAdobeGenericRequestCallback<AdobeAssetFile, AdobeCSDKException>() {

                            @Override
                            public void onCompletion(AdobeAssetFile arg0) {
                                NLog.d( "[AdobeSynchronizeationCtrl] AdobeAssetFile.create  Completion : " + arg0.getName());

                                // Only a DB-driven step records the page's auto-save update date
                                // and the global autosave time, then wakes the waiting task.
                                // Paper-command and PUI uploads change no database state here.
                                if(!bFromPaperCommand && !bFromPUI) {
                                    NoteStore.Pages.updateAutoSaveUpdateDate(context.getContentResolver(), info.pageDbId);
                                    PrefHelper.getInstance(context).setAutosaveTime(System.currentTimeMillis());

                                    synchronized (updatingContents) {
                                        updatingContents.notifyAll();
                                    }
                                }
                            }

                            @Override
                            public void onError(AdobeCSDKException arg0) {
                                // Error code 10 is handled for all three modes. A 0 progress
                                // broadcast and the upload-limit toast are posted, then the queue
                                // is cleared and notified. This stops a running bulk sync after
                                // its current page even when the failing upload came from a
                                // single-page request.
                                if(arg0 instanceof AdobeAssetException && ((AdobeAssetException)arg0).getErrorCode().getValue() == 10){

                                    // Posted to the main-looper handler so the Toast is created on
                                    // a Looper thread whatever thread runs this callback.
                                    mHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            Intent i = new Intent("kr.dravevel.neonote.broadcast.action.adobecc_sync");
                                            i.putExtra("kr.dravevel.neonote.broadcast.extra.adobecc_progress", 0);
                                            context.sendBroadcast(i);

                                            Toast.makeText(context, R.string.toast_adobe_upload_limit_fail, Toast.LENGTH_SHORT).show();
                                        }
                                    });

                                    synchronized (updatingContents) {
                                        // The failure flag is set only for the DB-driven step.
                                        // Single-page requests leave a running bulk task's flag
                                        // alone.
                                        if (!bFromPaperCommand && !bFromPUI && mCheckAdobeSyncFromDBTask != null) {
                                            mCheckAdobeSyncFromDBTask.isUploadFailed = true;
                                        }
                                        updatingContents.clear();
                                        updatingContents.notifyAll();
                                    }

                                }else{
                                    // Any other error is logged. For a DB-driven step the waiter
                                    // is woken and moves to the next page without the page's
                                    // update date being recorded.
                                    NLog.d( "[AdobeSynchronizeationCtrl] AdobeAssetFile.create  Error : " +arg0.getDescription());

                                    if(!bFromPaperCommand && !bFromPUI) {
                                        synchronized (updatingContents) {
                                            updatingContents.notifyAll();
                                        }
                                    }
                                }
                            }

                            @Override
                            public void onProgress(double arg0) {
                                NLog.d("[AdobeSynchronizeationCtrl] AdobeAssetFile.create  Progress : " + arg0);
                            }

                            @Override
                            public void onCancellation() {
                                NLog.d("[AdobeSynchronizeationCtrl] AdobeAssetFile.create Cancellation");

                                // Cancellation is handled like a generic error: a DB-driven waiter
                                // is woken and the page is not marked as updated.
                                if(!bFromPaperCommand && !bFromPUI) {
                                    synchronized (updatingContents) {
                                        updatingContents.notifyAll();
                                    }
                                }
                            }
                        }, null);
                // Returning true promises that one of the callbacks above will run, which is why
                // the bulk loop waits only on true.
                return true;
            } catch (Exception e) {
                // If create throws, false is returned, so the bulk loop moves on without waiting
                // for a callback that will never come.
                e.printStackTrace();
            }
        }else{
            // A missing file URI is only logged, and false tells the caller that no callback will
            // follow.
            NLog.d("AdobeSynchronizeationCtrl - getStreamUri Failed. notebook Name : " + info.notebookName + " / pabe : " + info.pageNumber);

        }
        return false;
    }

    /**
     * Renders the page as a 2048x2048 bitmap through the image loader and writes it as a PNG into
     * the share cache directory. A background option of 2 renders with a transparent background,
     * any other positive value with white, and zero or below uses the overload without a
     * background colour.
     */
    private Uri getStreamUri_PNG(AdobePageInfo info){


        long pageDbId = info.pageDbId;
        int pageNo = info.pageNumber;
        String noteName = info.notebookName;
        int typeId = info.notebookType;

        String fileName = ShareAsyncTaskFactory.getAdobeCCFilename(noteName, pageNo, 0) + ".png";
        int shareBGOption = PrefHelper.getInstance(context).getShareBGOption();

        String uri;
        if (shareBGOption > 0) {
            boolean useAlpha = shareBGOption == 2 ? true : false;
            uri = ImageLoaderUtils.makeNotePageRenderingPath(context, typeId, pageNo, pageDbId, 2048, 2048, true, useAlpha ? Color.TRANSPARENT : Color.WHITE);
        } else {
            uri = ImageLoaderUtils.makeNotePageRenderingPath(context, typeId, pageNo, pageDbId, 2048, 2048, false);
        }

        // Loads the rendered page synchronously, so this call blocks until the image loader has
        // produced the bitmap.
        Bitmap bitmap = ImageLoader.getInstance().loadImageSync(uri);

        File file = new File(ShareAsyncTaskFactory.getCacheDirectory(context), fileName);
        FileOutputStream fos = null;
        Uri saveFileUri = null;
        try{

            fos = new FileOutputStream(file);
            // For PNG the quality argument is ignored because the format is lossless, so 0 does
            // not reduce quality.
            if(bitmap.compress(Bitmap.CompressFormat.PNG, 0, fos)){

                // Set only when compress reports success. Otherwise, or on an exception, null is
                // returned.
                saveFileUri = Uri.fromFile(file);

            }
        } catch (Exception e){
            e.printStackTrace();
        } finally {
            if(fos!=null){
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return saveFileUri;
    }

    /**
     * Exports the page's strokes to an SVG file in the share cache directory and returns its file
     * URI. The name depends only on the notebook name and page number, so uploading the same page
     * again reuses the same local file name.
     */
    private Uri getStreamUri_SVG(AdobePageInfo info) {
        long idPage = info.pageDbId;
        int pageNo = info.pageNumber;
        String cacheDirectoryPath = ShareAsyncTaskFactory.getCacheDirectory(context);
        String noteName = info.notebookName;
        String fileName = ShareAsyncTaskFactory.getAdobeCCFilename(noteName, pageNo, 0) + ".svg";

        //get strokes
        NNStroke strokes[] = getStrokesForPage(idPage);

        Uri saveFileUri = null;

        // A page with no strokes yields null, which uploadPage treats as nothing to upload.
        if (strokes != null && strokes.length > 0) {

            File file = null;
            try {
                // An IOException from the export is logged and leaves the URI null.
                file = SVGUtils.exportSVG(strokes, cacheDirectoryPath, fileName);
                saveFileUri = Uri.fromFile(file);
            } catch (IOException e) {
                e.printStackTrace();
            }

        } else {

            NLog.d("[AdobeSynchronizationCtrl][getStreamUri_SVG] strokes is null or empty");
        }

        return saveFileUri;
    }


    /**
     * Copies the page's strokes from the store into an array, keeping the store's order. If the
     * read is interrupted, an empty array is returned, which getStreamUri_SVG treats the same as a
     * page with no strokes.
     */
    private NNStroke[] getStrokesForPage(long idPage) {
        ContentResolver cr = context.getContentResolver();

        ArrayList<NNStroke> nnStrokeArray = null;
        try {
            nnStrokeArray = NoteStore.Strokes.getStrokes(cr, idPage);

            NNStroke[] strokes = new NNStroke[nnStrokeArray.size()];
            int i = 0;

            for (NNStroke stroke : nnStrokeArray) {
                strokes[i++] = stroke;
            }

            return strokes;

        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        return new NNStroke[0];

    }
}
