/*
 * Shares the handwriting transcriptions of selected pages as plain-text files. getStreamUris first
 * refreshes the transcribe table through updateTranscribe, then reads the stored text. Pages with
 * no transcribe row are recognized first. Rows selected by the uptime and page_modified condition
 * are recognized again. Each row is then written as a .txt file in the share cache directory and
 * exposed through a FileProvider URI. onPostExecute sends an analytics event before handing the
 * URIs to the base class.
 */
package kr.dravevel.neonote.ctrl;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import kr.dravevel.neonote.NeoNoteApplication;
import kr.dravevel.neonote.hwr.HwrCtrl;
import kr.dravevel.neonote.hwr.HwrResult;
import kr.dravevel.neonote.model.NNPage;
import kr.dravevel.neonote.model.NNStroke;
import kr.dravevel.neonote.provider.NoteStore;
import kr.dravevel.neonote.util.PrefHelper;
import kr.dravevel.neonote.util.ServiceBindingHelper;

public class ShareTextPagesAsyncTask extends AbsSharePagesAsyncTask {

    public ShareTextPagesAsyncTask(Context context, String title, long[] pageIds, String password) {
        super(context, title, pageIds, password);
    }


    @Override
    protected ArrayList<Uri> getStreamUris(Context context) {
        // The refresh must run before the query below, so that every selected page has a current
        // transcribe row to read.
        updateTranscribe(context);

        ArrayList<Uri> uriList = new ArrayList<Uri>();

        ContentResolver cr = context.getContentResolver();

        String title = getNotebookName();
        // The eight-digit year-month-day stamp is computed once, so every file in this share
        // carries the same date.
        String currentDateString = new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(Calendar.getInstance().getTime());

        Cursor cursor = null;

        Uri queryUri = NoteStore.Transcribe.getContentUri();
        String[] projection = {
                "page_id",
                "page_number",
                "notebook_type",
                "contents"
        };

        String selection = NoteStore.makeWhereInClause("page_id", getPageIds());
        String sortOrder = "page_number";

        try {
            // Sorting by page_number makes the URI list follow page order rather than page id
            // order.
            cursor = cr.query(queryUri, projection, selection, null, sortOrder);

            if (cursor != null) {
                while (cursor.moveToNext()) {
                    Uri uri = getStreamUri(cursor, title, currentDateString);

                    // Rows whose file could not be written are dropped, so the list can be shorter
                    // than the page id array.
                    if (uri != null) {
                        uriList.add(uri);
                    }
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return uriList;
    }


    /**
     * Reads the cursor's current row and writes it to a cache file, returning the content URI. It
     * returns null if writing or URI creation throws.
     */
    private Uri getStreamUri(Cursor cursor, String title, String currentDateString) {
        long pageId = cursor.getLong(cursor.getColumnIndexOrThrow("page_id"));
        int pageNumber	= cursor.getInt(cursor.getColumnIndexOrThrow("page_number"));
        String contents = cursor.getString(cursor.getColumnIndexOrThrow("contents"));

        final String path = ShareAsyncTaskFactory.getCacheDirectory(mContext);

        // The page index argument is fixed at 0. FileOutputStream replaces any existing file of
        // the same name.
        String fileName = ShareAsyncTaskFactory.getFilename(title, pageNumber, 0, currentDateString) + ".txt";
        File file = new File(path, fileName);
        OutputStreamWriter ow = null;
        Uri streamUri = null;
        try {
            // A page with null or empty text becomes the literal marker, so the shared file is
            // never empty.
            if (contents == null || TextUtils.isEmpty(contents)) {
                contents = "[EMPTY]";
            }

            // OutputStreamWriter without a charset encodes with the platform default charset.
            ow = new OutputStreamWriter(new FileOutputStream(file));
            ow.write(contents);

            // The authority string must match a FileProvider registered by the app, or
            // getUriForFile throws and null is returned.
            streamUri = FileProvider.getUriForFile(mContext, "kr.dravevel.neonote.fileprovider", file);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (ow != null) {
                try {
                    ow.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return streamUri;
    }

    /**
     * Transcribe 값 갱신
     */
    private void updateTranscribe(Context context) {
        // The queue starts with every requested page id. Ids found in the transcribe table are
        // removed, so the leftovers are pages that have no transcribe row.
        Queue<Long> queue = new ConcurrentLinkedQueue<Long>();

        String selection = NoteStore.makeWhereInClause("page_id", getPageIds());

        Cursor cursor = null;
        try {
            for (long pageId : getPageIds()) {
            queue.add(pageId);
        }

            cursor = context.getContentResolver().query(
                    NoteStore.Transcribe.getContentUri(),
                    null,
                    selection,
                    null,
                    "page_id" + " ASC");

            if (cursor != null) {
                int pageIdIndex = cursor.getColumnIndexOrThrow("page_id");
                while (cursor.moveToNext()) {
                    long pageId = cursor.getLong(pageIdIndex);

                    // remove(Object) deletes one equal Long by value. If the input repeats a page
                    // id, one copy of it stays queued.
                    queue.remove(Long.valueOf(pageId));
                }
                // Closing and nulling here lets the same variable hold the second cursor without
                // the finally block closing the first one twice.
                cursor.close();
                cursor = null;
            }

            // pages without any transcribe row yet
            for (long pageId : queue.toArray(new Long[queue.size()])) {
                updateTranscribeContents(context, pageId);
            }

            // pages whose transcribe is missing or older than the page
            selection = NoteStore.makeWhereInClause("page_id", getPageIds()) + " AND ((uptime=0) OR (page_modified>uptime))";
            cursor = context.getContentResolver().query(
                    NoteStore.Transcribe.getContentUri(),
                    null,
                    selection,
                    null,
                    "page_id" + " ASC");

            if (cursor != null) {
                int pageIdIndex = cursor.getColumnIndexOrThrow("page_id");
                while (cursor.moveToNext()) {
                    long pageId = cursor.getLong(pageIdIndex);

                    updateTranscribeContents(context, pageId);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Transcribe 값 갱신
     */
    private void updateTranscribeContents(Context context, long pageId) {
        // Loads the page with its strokes, then runs recognition synchronously and stores the
        // result for this page id.
        NNPage page = NoteStore.Pages.getPage(context.getContentResolver(), pageId);

        ArrayList<NNStroke> allStrokeList = page.getStrokes();
        ArrayList<NNStroke> strokeList = new ArrayList<NNStroke>();

        for( NNStroke s : allStrokeList){
            // Strokes whose type is 2 are left out of the list passed to recognition.
            if(s.type != 2)
                strokeList.add(s);
        }

        HwrResult result;
        try {
            // analyzeSync blocks until recognition finishes. It uses the language saved in
            // preferences plus the page's notebook type and page number.
            result = HwrCtrl.getInstance().analyzeSync(context, PrefHelper.getInstance(context).getHwrUsingLang(), strokeList, page.notebook_type, page.page_number);
            NoteStore.Transcribe.updateTranscribeContents(
                    context.getContentResolver(),
                    pageId,
                    result,
                    result.getRecognizeTextResult().allWordCandidate);
        } catch (Exception e) {
            // Any failure is only logged. The share then uses whatever the transcribe table
            // already holds for this page.
            e.printStackTrace();
        }
    }

    @Override
    protected void onPostExecute(ArrayList<Uri> uris) {
        // The label is built as class name, recognition language and isAll flag, each followed by
        // ';', plus the connected device when there is one.
        String eventLabel = ShareTextPagesAsyncTask.class.getSimpleName() + ";";
        eventLabel += PrefHelper.getInstance(getContext()).getHwrUsingLang() + ";";

        // isAll is always false in this task.
        boolean isAll = false;
        eventLabel += "isAll:"+isAll+";";

        if(ServiceBindingHelper.isDeviceConnected()){
            eventLabel += ServiceBindingHelper.getConnectedDevice();
        }

        Tracker tracker = NeoNoteApplication.getDefaultTracker();
        HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder();
        eventBuilder.setCategory("Transcribe");
        eventBuilder.setAction("TranscribeRun");
        eventBuilder.setLabel(eventLabel);
        tracker.send(eventBuilder.build());

        // The base class receives the URIs only after the analytics event has been sent.
        super.onPostExecute(uris);
    }

    @Override
    protected String getMimeType() {
        return "text/plain";
    }
}
