/*
 * Uploads note pages to Google Drive as PDF files: either one chosen page, or every page the note
 * store marks as due for an autosave. syncDrive and uploadDrive run only once credential and
 * service are set. Otherwise requestDriveAuth builds them from the saved account and starts
 * AuthTokenAsyncTask, which fetches a token and finds or creates the root folder off the main
 * thread. It then calls onSuccess to retry the same request, or onFail to clear both fields.
 * UploadDriveTask renders each queued page to a PDF in the cache directory and inserts or updates
 * it on Drive, sharing mRootId and mUploadDriveTask with the controller.
 */
package kr.dravevel.neonote.drive;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.util.Utils;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.InputStreamContent;
import com.google.api.client.json.JsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.google.api.services.drive.model.ParentReference;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentLinkedQueue;

import kr.dravevel.neonote.R;
import kr.dravevel.neonote.ctrl.ShareAsyncTaskFactory;
import kr.dravevel.neonote.model.NNNotebook;
import kr.dravevel.neonote.provider.NoteStore;
import kr.dravevel.neonote.renderer.util.PageSizeProvider;
import kr.dravevel.neonote.util.ImageLoaderUtils;
import kr.dravevel.neonote.util.PrefHelper;
import kr.dravevel.sdk.util.NLog;

public class DriveUploadCtrl implements UploadDriveAuthListener, DriveUploadSyncListener
{
    private static DriveUploadCtrl mDriveUploadCtrl = null;

    private GoogleAccountCredential credential = null;
    private Drive service = null;

    protected final HttpTransport httpTransport = Utils.getDefaultTransport();
    protected final JsonFactory jsonFactory =  Utils.getDefaultJsonFactory();

    /**
     * List request kept in a field so checkRootFolder can advance its page token in place between
     * calls to execute.
     */
    private Drive.Files.List mRequest = null;
    private String rootFolderName = "";
    /**
     * Drive id of the upload folder. checkRootFolder sets it when a matching folder is found or
     * created, and leaves the earlier value, possibly null, when the lookup fails.
     */
    private String mRootId = null;

    private Context context;

    /**
     * Current sync task, replaced by syncDrive and cleared by onSyncComplete. Single-page uploads
     * from uploadDrive are never stored here, so cancelSync cannot reach them.
     */
    private UploadDriveTask mUploadDriveTask = null;

    /**
     * The first call fixes the Context for the shared instance; later calls return that instance
     * and ignore the context they pass.
     */
    public static DriveUploadCtrl getInstance(Context context)
    {
        if (mDriveUploadCtrl == null)
        {
            mDriveUploadCtrl = new DriveUploadCtrl(context);
        }

        return mDriveUploadCtrl;
    }

    public DriveUploadCtrl(Context context)
    {
        this.context = context;
        // Title of the folder that checkRootFolder looks for directly under the Drive root and
        // creates when it is absent.
        this.rootFolderName = "NeoNotesPDF";
    }

    /**
     * Dropping both fields makes the next syncDrive or uploadDrive go through requestDriveAuth
     * again.
     */
    public void logout()
    {
        this.credential = null;
        this.service = null;
    }

    private void  requestDriveAuth()
    {
        // Passing -1 for both ids makes AuthTokenAsyncTask call the no-argument onSuccess, which
        // leads back to syncDrive.
        requestDriveAuth(-1, -1);
    }

    private void  requestDriveAuth(int noteDBId, int pageNumber)
    {
        NLog.d("DriveUploadCtrl requestDriveAuth noteDBId="+noteDBId+",pageNumber="+pageNumber);

        // credential and service are set before the checks below and cleared again when they
        // fail. syncDrive and uploadDrive test only these two fields.
        credential = GoogleAccountCredential.usingOAuth2(context, Collections.singleton(DriveScopes.DRIVE));
        // The account name comes from preferences; if it names no account on the device,
        // getSelectedAccount stays null and the check below fails.
        credential.setSelectedAccountName(PrefHelper.getInstance(context).getDriveAccountName());
        service = new Drive.Builder(httpTransport, jsonFactory, credential)
                .setApplicationName(context.getResources().getString(R.string.app_name))
                .build();

        if(credential.getSelectedAccount() == null || !checkGooglePlayServicesAvailable())
        {
            NLog.d("requestDriveAuth fail");
            logout();
        }
        else
        {
            // The token fetch blocks, so it runs in AuthTokenAsyncTask; the request ids travel
            // with it so the callback can resume the same upload.
            getAndUseAuthTokenInAsyncTask(noteDBId, pageNumber);
        }
    }

    /**
     * Returns false only when Play services reports an error the user can resolve; success and
     * errors that are not user-resolvable both return true.
     */
    private boolean checkGooglePlayServicesAvailable()
    {
        final int connectionStatusCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);

        if (GoogleApiAvailability.getInstance().isUserResolvableError(connectionStatusCode))
        {
            return false;
        }
        else
        {
            return true;
        }
    }

    private void getAndUseAuthTokenInAsyncTask(int noteDBId, int pageNumber)
    {
        AsyncTask<Void, Integer, Boolean> task = new AuthTokenAsyncTask(this, noteDBId, pageNumber);
            // From Honeycomb on, the task goes to the shared thread pool so it does not queue
            // behind other AsyncTasks on the serial executor; older versions use execute().
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            {
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
            else
            {
                task.execute();
            }

    }

    /**
     * Makes blocking network calls, so it runs only on worker threads. It lists every non-trashed
     * folder directly under the Drive root, following page tokens until none comes back, and takes
     * the first whose title equals rootFolderName; if none matches, it creates one. The query
     * built is: 'root' in parents and trashed=false and
     * (mimeType='application/vnd.google-apps.folder').
     */
    private void checkRootFolder()
    {
        NLog.d("DriveUploadCtrl AuthTokenAsyncTask checkRootFolder");

        List<File> result = new ArrayList<File>();

        try
        {
            Drive.Files files = service.files();
            mRequest = files.list();

            StringBuilder query = new StringBuilder();
            query.append("'")
                    .append("root")
                    .append("' in parents");

            query.append(" and ").append("trashed=false");

            // MIME type filtering
            query.append(" and ")
                    .append("(")
                    .append("mimeType='")
                    .append("application/vnd.google-apps.folder")
                    .append("'")
                    .append(")");

            mRequest.setQ(query.toString());

            do
            {
                FileList callBackResult = mRequest.execute();

                result.addAll(callBackResult.getItems());

                String pageToken = callBackResult.getNextPageToken();
                // The token is stored before the null check, so the loop ends on the first
                // response that has no next page.
                mRequest.setPageToken(pageToken);
                if (pageToken == null)
                {
                    break;
                }
            } while (true);

            boolean findRoot = false;

            for (File file : result)
            {
                // If several folders share the title, the first one listed wins.
                if (file.getTitle().equals(rootFolderName))
                {
                    this.mRootId = file.getId();
                    findRoot = true;
                    break;
                }
            }

            NLog.d("DriveUploadCtrl AuthTokenAsyncTask checkRootFolder findRoot="+findRoot);

            if(!findRoot)
            {
                /** Default root folder create */
                File body = new File();
                body.setTitle(rootFolderName);
                body.setMimeType("application/vnd.google-apps.folder");

                // The folder is created with no parent set, and the id from the response becomes
                // the root id.
                File file = service.files().insert(body).execute();

                if (file != null)
                {
                    mRootId = file.getId();
                }
            }
        }
        catch (IOException e)
        {
            // On failure mRootId keeps its earlier value; a sync task that still sees null stops
            // before uploading.
            NLog.e("DriveUploadCtrl checkRootFolder failed", e);
        }
    }

    /**
     * Background half of requestDriveAuth: it gets the token and refreshes the root folder, then
     * on the main thread chooses which listener method resumes the request.
     */
    private class AuthTokenAsyncTask extends AsyncTask<Void, Integer, Boolean>
    {
        int noteId = -1;
        int pageNumber = -1;
        UploadDriveAuthListener listener;

        public AuthTokenAsyncTask(UploadDriveAuthListener listener, int noteId, int pageNumber)
        {
            this.noteId  = noteId;
            this.pageNumber = pageNumber;
            this.listener = listener;
        }

        @Override
        protected Boolean doInBackground(Void... params)
        {
            AsyncResultObject result = getAndUseAuthTokenBlocking();

            // Runs even when the token fetch failed; it logs its own IOException, so it never
            // changes the returned result.
            checkRootFolder();

            return result.success;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);

            if (success)
            {
                // Both ids set means the request came from uploadDrive; the -1 pair from
                // requestDriveAuth() means a sync.
                if(noteId != -1 && pageNumber != -1)
                {
                    listener.onSuccess(noteId, pageNumber);
                }
                else
                {
                    listener.onSuccess();
                }
            }
            else
            {
                // onFail clears credential and service, so the next call tries authentication
                // again.
                listener.onFail();
            }
        }
    }

    /**
     * success turns true only if getToken returns; each catch leaves it untouched, and the
     * recoverable-auth case also leaves error untouched. The token itself is discarded, because
     * the call only checks that the account can be authorised for the Drive scope.
     */
    private AsyncResultObject getAndUseAuthTokenBlocking()
    {
        AsyncResultObject result =  new AsyncResultObject();
        try
        {
            GoogleAuthUtil.getToken(context, credential.getSelectedAccount(), "oauth2: " + DriveScopes.DRIVE);

            result.success = true;
        } catch (UserRecoverableAuthException e)
        {
        } catch (IOException e)
        {
            result.error = e.getMessage();
        }
        catch (GoogleAuthException e)
        {
            result.error = e.getMessage();
        }

        return result;
    }

    /**
     * One page to upload: its database ids, the notebook title used in the PDF name, whether the
     * notebook is digital, and in sync mode the Drive file id already stored for the page (null if
     * it has never been uploaded).
     */
    public class DriveUploadPageInfo
    {
        long noteDBId = -1;
        int pageNumber = -1;
        long pageDBId = -1;
        String title = "";
        boolean isDigital = false;
        String guid = null;
    }

    /**
     * Starts a full autosave sync. A task already held is flagged and cancelled with interruption
     * before a new one replaces it. The queue passed in is empty because sync mode builds its own
     * from the database.
     */
    public void syncDrive()
    {
        if (credential != null && service != null)
        {
            NLog.d("DriveUploadCtrl syncDrive mRootId="+mRootId);
            if(mUploadDriveTask == null)
            {
                // mRootId may still be null here; the task then calls checkRootFolder itself
                // before uploading.
                mUploadDriveTask = new UploadDriveTask(service, mRootId, true, this);
            }
            else
            {
                mUploadDriveTask.cancel();
                mUploadDriveTask.cancel(true);
                mUploadDriveTask = null;

                mUploadDriveTask = new UploadDriveTask(service, mRootId, true, this);
            }

            ConcurrentLinkedQueue<DriveUploadPageInfo> list = new ConcurrentLinkedQueue<DriveUploadPageInfo>();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            {
                mUploadDriveTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, list);
            }
            else
            {
                mUploadDriveTask.execute(list);
            }
        }
        else
        {
            requestDriveAuth();
        }
    }

    /**
     * Only sets the task's flag; the upload loop checks it between pages, so a page already
     * uploading still finishes and onPostExecute still runs.
     */
    public void cancelSync()
    {
        if(mUploadDriveTask != null && mUploadDriveTask.isAlive())
        {
            mUploadDriveTask.cancel();
        }
    }

    /**
     * Uploads one page without recording anything in the database. The id returned by
     * getActiveNotebookId is used both to load the notebook and to find the page row.
     */
    public void uploadDrive(int noteDBId, int pageNumber)
    {
        if (credential != null && service != null)
        {
            long pageId = NoteStore.Notebooks.getActiveNotebookId(context, noteDBId, false, false);

            NNNotebook tmpNotebook =  NoteStore.Notebooks.getNote(context.getContentResolver(), pageId);

            ConcurrentLinkedQueue<DriveUploadPageInfo> list = new ConcurrentLinkedQueue<DriveUploadPageInfo>();
            DriveUploadPageInfo info = new DriveUploadPageInfo();
            info.noteDBId = noteDBId;
            info.pageNumber = pageNumber;
            info.pageDBId = NoteStore.Pages.getPageId(context.getContentResolver(), pageId, noteDBId, pageNumber);
            info.title = tmpNotebook.name;
            // A notebook type of 0 or less marks a digital notebook, which changes how
            // getUploadBuffer computes the page range in the file name.
            info.isDigital = tmpNotebook.type <= 0;
            list.add(info);

            // No root id and no listener: the file is inserted with no parent reference, and
            // completion never touches mUploadDriveTask.
            UploadDriveTask task = new UploadDriveTask(service, null);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            {
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, list);
            }
            else
            {
                task.execute(list);
            }
        }
        else
        {
            requestDriveAuth(noteDBId, pageNumber);
        }
    }

    /**
     * Uploads queued pages one at a time. With isSync the queue is rebuilt from the database, and
     * results, guids and progress broadcasts are recorded; otherwise the queue comes from the
     * caller and each page is only inserted.
     */
    public class UploadDriveTask extends AsyncTask<ConcurrentLinkedQueue<DriveUploadPageInfo> , Integer, Void>
    {
        int listenerType;
        Drive service;
        String rootId = null;
        ConcurrentLinkedQueue<DriveUploadPageInfo> mUploadQueue = null;
        int total = 0;
        int count = 0;

        boolean isSync = false;
        boolean isAlive = false;

        /**
         * Written by cancel() on the calling thread and read by the worker loop, hence volatile.
         */
        volatile boolean isCancel = false;

        private DriveUploadSyncListener listener = null;

        public UploadDriveTask(Drive service, String rootId)
        {
            this.service = service;
            this.rootId = rootId;
            this.isSync = false;
            this.listener = null;
        }

        public UploadDriveTask(Drive service, String rootId, boolean isSync, DriveUploadSyncListener listener)
        {
            this.service = service;
            this.rootId = rootId;
            this.isSync = isSync;
            this.listener = listener;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();

            isCancel = false;
            // isAlive is true from here until onPostExecute, and cancelSync tests it.
            isAlive = true;
        }

        @Override
        protected Void doInBackground(ConcurrentLinkedQueue<DriveUploadPageInfo> ... list)
        {
            if(isSync)
            {
                // A null root id triggers a lookup here; if that still yields nothing, the sync
                // returns before any broadcast, and onPostExecute still sends 100.
                if (rootId == null)
                {
                    checkRootFolder();
                    rootId = mRootId;
                    if (rootId == null)
                    {
                        return null;
                    }
                }

                {
                    // Progress goes 0 at start, 10 once the queue is built, 10 plus up to 90 as
                    // pages finish, and 100 in onPostExecute.
                    Intent progressIntent = new Intent("kr.dravevel.neonote.broadcast.action.google_autosave_progress");
                    progressIntent.putExtra("kr.dravevel.neonote.broadcast.extra.google_progress", 0);
                    context.sendBroadcast(progressIntent);
                }

                ConcurrentLinkedQueue<DriveUploadPageInfo> updatableQueue = new ConcurrentLinkedQueue<DriveUploadPageInfo>();
                // Rows of pages due for an autosave upload; the guid column holds the Drive file
                // id from an earlier upload, or null.
                Cursor cursor = NoteStore.Pages.getAutoSaveGDUpdatablePageAll(context.getContentResolver());
                if(cursor!= null)
                {
                    int columnPageId = cursor.getColumnIndexOrThrow("_id");
                    int columnNoteId = cursor.getColumnIndexOrThrow("notebook_id");
                    int columnPageNumber = cursor.getColumnIndexOrThrow("page_number");
                    int columnDateModified = cursor.getColumnIndexOrThrow("date_modified");
                    int columnDateAutoSaveGoogleUpdate = cursor.getColumnIndexOrThrow("date_autosave_google_update");
                    int columnAutoSaveGoogleGuid = cursor.getColumnIndexOrThrow("autosave_google_guid");

                    while (cursor.moveToNext())
                    {
                        DriveUploadPageInfo pageInfo = new DriveUploadPageInfo();

                        pageInfo.pageDBId = cursor.getLong(columnPageId);
                        pageInfo.noteDBId = cursor.getInt(columnNoteId);
                        pageInfo.pageNumber = cursor.getInt(columnPageNumber);

                        pageInfo.guid = cursor.getString(columnAutoSaveGoogleGuid);

                        // One notebook lookup per page row; its title and type feed the PDF name
                        // and the page-range rule.
                        NNNotebook tmpNotebook =  NoteStore.Notebooks.getNote(context.getContentResolver(), pageInfo.noteDBId);
                        pageInfo.title = tmpNotebook.name;
                        pageInfo.isDigital = tmpNotebook.type <= 0;
                        updatableQueue.add(pageInfo);
                        NLog.d(" DATE_MODIFIED="+cursor.getLong(columnDateModified)+",DATE_AUTOSAVE_GOOGLE_UPDATE="+cursor.getLong(columnDateAutoSaveGoogleUpdate));
                    }
                    cursor.close();
                }

                mUploadQueue = updatableQueue;

                {
                    Intent progressIntent = new Intent("kr.dravevel.neonote.broadcast.action.google_autosave_progress");
                    progressIntent.putExtra("kr.dravevel.neonote.broadcast.extra.google_progress", 10);
                    context.sendBroadcast(progressIntent);
                }
            }
            else
            {
                mUploadQueue = list[0];
            }

            // Queue size before any poll, used as the base for the progress share; the division
            // below runs only after a page was polled, so it is at least 1 there.
            int total = mUploadQueue.size();

            while (true)
            {
                if (mUploadQueue.size() <= 0)
                {
                    break;
                }

                // Checked only between pages, so cancel() never interrupts a page in progress.
                if(isCancel)
                {
                    NLog.d("UploadDriveTask cancel break!!!");
                    break;
                }

                DriveUploadPageInfo driveUploadPageInfo = mUploadQueue.poll();
                // Null when rendering or writing the PDF failed; that page is skipped, records
                // nothing and sends no progress.
                java.io.File uploadBuffer = getUploadBuffer( driveUploadPageInfo);

                File body;
                String id = "";
                boolean uploadSuccess = false;

                if (uploadBuffer != null)
                {
                    body = new File();
                    body.setTitle(uploadBuffer.getName());
                    body.setMimeType(getUploadMimeType());
                    if (rootId != null)
                    {
                        body.setParents(Arrays.asList(new ParentReference().setId(rootId)));
                    }

                    try
                    {
                        InputStreamContent mediaContent2 = new InputStreamContent(getUploadMimeType(), new BufferedInputStream(new FileInputStream(uploadBuffer)));
                        mediaContent2.setLength(uploadBuffer.length());

                        // In sync mode a stored guid means the page already has a Drive file, so
                        // its content and metadata are replaced in place; otherwise a new file is
                        // inserted and its id kept for recording.
                        if (isSync && !TextUtils.isEmpty(driveUploadPageInfo.guid))
                        {
                            service.files().update(driveUploadPageInfo.guid, body, mediaContent2).execute();
                        }
                        else
                        {
                            File file = service.files().insert(body, mediaContent2).execute();
                            id = file.getId();
                        }

                        uploadSuccess = true;
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }

                // Only successful sync uploads touch the database; a failed page keeps its old
                // update date and guid.
                if(uploadSuccess && isSync)
                {
                    PrefHelper.getInstance(context).setAutosaveTime(System.currentTimeMillis());
                    NoteStore.Pages.updateAutoSaveGDUpdateDate(context.getContentResolver(), driveUploadPageInfo.pageDBId);
                    if (TextUtils.isEmpty(driveUploadPageInfo.guid))
                    {
                        // The guid is stored only on the first upload; later syncs reuse it to
                        // update the same file.
                        NoteStore.Pages.setPageAutoSaveGDGuid(context.getContentResolver(), driveUploadPageInfo.pageDBId, id);
                    }
                    NLog.d("UploadDriveTask AllCheck rootId=" + rootId + ",noteDBId=" + driveUploadPageInfo.noteDBId + ",pageNumber " + driveUploadPageInfo.pageNumber + "complete!!!!!!");

                    // Share of the 90 points for pages polled so far, failed ones included.
                    // Example: total 4 with 3 left after this page gives 1*90/4 = 22, sent as 32;
                    // the last page gives 90, sent as 100.
                    int progressValue = (total - mUploadQueue.size()) * 90 / total;
                    if(progressValue > 90)
                        progressValue = 90;

                    Intent progressIntent = new Intent("kr.dravevel.neonote.broadcast.action.google_autosave_progress");
                    progressIntent.putExtra("kr.dravevel.neonote.broadcast.extra.google_progress", 10 + progressValue);
                    context.sendBroadcast(progressIntent);
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            super.onPostExecute(result);

            // Sent whenever a sync task ends normally, even after an early stop on the cancel flag
            // or a missing root.
            if(isSync)
            {
                Intent progressIntent = new Intent("kr.dravevel.neonote.broadcast.action.google_autosave_progress");
                progressIntent.putExtra("kr.dravevel.neonote.broadcast.extra.google_progress", 100);
                context.sendBroadcast(progressIntent);
            }

            // syncDrive also calls cancel(true) on a task it replaces, and AsyncTask then calls
            // onCancelled rather than this method. So a replaced task never reaches onSyncComplete
            // and cannot clear its successor.
            if(listener != null)
            {
                listener.onSyncComplete();
            }

            NLog.d("UploadDriveTask All complete!!!!!!");
            isAlive = false;
        }

        public void cancel()
        {
            isCancel = true;

            NLog.d("UploadDriveTask onCancelled");
        }

        public boolean isAlive()
        {
            return isAlive;
        }

        /**
         * Builds a PDF from the page row whose _id is pageInfo.pageDBId, writes it to the cache
         * directory and returns the file, or null. Each row is drawn from its cached 2048x2048
         * rendering without background, and a missing rendering aborts the whole file. PdfDocument
         * needs KitKat or later; earlier versions return null.
         */
        private java.io.File getUploadBuffer(DriveUploadPageInfo pageInfo)
        {
            ContentResolver resolver = context.getContentResolver();

            String notebookTitle = pageInfo.title;
            boolean isDigital = pageInfo.isDigital;

            // Today's date goes into the file name, so uploads of the same page on different days
            // get different names.
            SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
            String dateString = format.format(Calendar.getInstance().getTime());

            Uri pageQuery = NoteStore.Pages.getContentUri();
            String pageproj[] = {"_id", "page_number", "notebook_type", "date_modified"};
            String where = "pages._id=" + pageInfo.pageDBId;
            Cursor pageCursor = null;

            try
            {
                pageCursor = resolver.query(pageQuery, pageproj, where, null, null);
                Log.e("++TestPDF++", "queried pages: " + pageCursor.getCount());
                if (pageCursor != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                {
                    PdfDocument document = new PdfDocument();
                    int pageCount = 0;
                    int minPageNumber = Integer.MAX_VALUE - 1;
                    int maxPageNumber = 0;
                    while (pageCursor.moveToNext())
                    {
                        long pageDBId = pageCursor.getLong(pageCursor.getColumnIndexOrThrow("_id"));
                        int pageNNBType = pageCursor.getInt(pageCursor.getColumnIndexOrThrow("notebook_type"));
                        int pageNum = pageCursor.getInt(pageCursor.getColumnIndexOrThrow("page_number"));

                        // Digital notebooks take the min and max over all rows; others take the
                        // first row as min and the last row as max. With one row, both equal that
                        // page's number.
                        if (isDigital)
                        {
                            minPageNumber = Math.min(minPageNumber, pageNum);
                            maxPageNumber = Math.max(maxPageNumber, pageNum);
                        }
                        else
                        {
                            if (pageCount == 0)
                            {
                                maxPageNumber = minPageNumber = pageNum;
                            }
                            else
                            {
                                maxPageNumber = pageNum;
                            }
                        }

                        float width = PageSizeProvider.getInstance().getWidth(pageNNBType, pageNum);
                        float height = PageSizeProvider.getInstance().getHeight(pageNNBType, pageNum);

                        // BACKGROUND AS FALSE!!!
                        boolean background = false;
                        // Path of the cached 2048x2048 rendering without background; loadImageSync
                        // reads it through the image loader and returns null if it cannot.
                        String savedPath = ImageLoaderUtils.makeNotePageRenderingPath(context, pageNNBType, pageNum, pageDBId, 2048, 2048, background);
                        Bitmap loadedImage = ImageLoader.getInstance().loadImageSync(savedPath);
                        if (loadedImage == null)
                        {
                            // Closes the document before returning; the outer finally still closes
                            // the cursor.
                            document.close();
                            return null;
                        }

                        // divisor turning the page size into the PDF page size
                        final float resize = 0.14880952f;

                        // The PDF page size is the provider's size divided by the constant,
                        // truncated by the int cast. Example: a width of 100 gives about 672.
                        int widthf = (int) (width / resize);
                        int heightf = (int) (height / resize);

                        NLog.d("widthf=" + widthf + " heightf=" + heightf);

                        PdfDocument.PageInfo pdfPageInfo = new PdfDocument.PageInfo.Builder(widthf, heightf, pageNum).create();
                        PdfDocument.Page page = document.startPage(pdfPageInfo);
                        Rect src = new Rect(0, 0, loadedImage.getWidth(), loadedImage.getHeight());
                        Rect dst = new Rect(0, 0, widthf, heightf);
                        // The whole bitmap is scaled to the full PDF page size, whatever its own
                        // dimensions.
                        page.getCanvas().drawBitmap(loadedImage, src, dst, null);
                        document.finishPage(page);
                        ++pageCount;
                    }

                    String mediaTempDir = ShareAsyncTaskFactory.getCacheDirectory(context);
                    // The name joins title, page range and date in a form decided by the
                    // ShareAsyncTaskFactory helpers.
                    String fileName = ShareAsyncTaskFactory.getFilename(notebookTitle, minPageNumber, maxPageNumber, dateString) + ".pdf";
                    String filePath = mediaTempDir + java.io.File.separator + fileName;
                    java.io.File output = new java.io.File(filePath);

                    try
                    {
                        NLog.d("writing pdf file " + output.getAbsolutePath());
                        FileOutputStream outputStream = new FileOutputStream(output);
                        try
                        {
                            document.writeTo(outputStream);
                        }
                        finally
                        {
                            outputStream.close();
                        }
                        // The inner finally closes the stream before this return takes effect, and
                        // the outer finally then closes the document.
                        return output;
                    }
                    catch (IOException e)
                    {
                        NLog.e("failed writing pdf file", e);
                    }
                    finally
                    {
                        document.close();
                    }
                }
            }
            catch (Exception f)
            {
                f.printStackTrace();
            }
            finally
            {
                if (pageCursor != null)
                {
                    pageCursor.close();
                }
            }

            // Reached on a platform older than KitKat, after a write failure, or after any other
            // exception.
            return null;
        }

        private String getUploadMimeType()
        {
            String result = "application/pdf";

            return result;
        }
    }

    /**
     * Auth callback for a single page: it re-enters uploadDrive, which now finds credential and
     * service set.
     */
    @Override
    public void onSuccess(int noteId, int pageNumber)
    {
        uploadDrive(noteId, pageNumber);
    }

    /**
     * Auth callback for a sync request: it re-enters syncDrive.
     */
    @Override
    public void onSuccess()
    {
        syncDrive();
    }

    /**
     * Clears the credential and service built before the failure, so a later call starts
     * authentication over.
     */
    @Override
    public void onFail()
    {
        logout();
    }

    /**
     * Called from a sync task's onPostExecute. Dropping the reference lets the next syncDrive
     * start a task without cancelling one, and makes cancelSync do nothing until then.
     */
    @Override
    public void onSyncComplete()
    {
        if(mUploadDriveTask != null)
        {
            mUploadDriveTask = null;
        }
    }
}
