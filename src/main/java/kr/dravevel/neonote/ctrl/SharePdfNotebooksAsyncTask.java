/*
 * Exports whole notebooks to PDF on a background thread and hands the files to one chosen app
 * through a share intent. onPreExecute shows a cancellable spinner and keeps the screen on.
 * doInBackground runs getStreamUriList for each notebook id and joins the content URIs.
 * onPostExecute or onCancelled takes the spinner down and clears the screen flag, and
 * onPostExecute also sends the intent or shows a failure toast. mWrittenPaths is shared by every
 * notebook in one run, so equal file names get numbered suffixes instead of overwriting.
 */
package kr.dravevel.neonote.ctrl;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.view.WindowManager;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;

import kr.dravevel.neonote.R;
import kr.dravevel.neonote.model.NNStroke;
import kr.dravevel.neonote.provider.NoteStore;
import kr.dravevel.neonote.renderer.util.PageSizeProvider;
import kr.dravevel.neonote.util.ImageLoaderUtils;
import kr.dravevel.sdk.util.NLog;

public class SharePdfNotebooksAsyncTask extends AsyncTask<Void, Void, ArrayList<Uri>> {

    /**
     * Supplies the content resolver, the dialog's context, the window whose keep-screen-on flag is
     * toggled, and the context that starts the share intent.
     */
    protected Activity mActivity;

    private long [] mNotebookIds = null;

    /**
     * The one app the share intent is addressed to, through setPackage.
     */
    private String mPackageName = null;

    /** Files written by this task, so two notebooks of one name get a file each. */
    private HashSet<String> mWrittenPaths = new HashSet<String>();

    /**
     * Created in onPreExecute, then dismissed and cleared in onPostExecute or onCancelled,
     * whichever AsyncTask calls.
     */
    private ProgressDialog mSpinnerDialog = null;

    public SharePdfNotebooksAsyncTask(Activity activity, long [] notebookIds, String packageName){
        mActivity = activity;
        mPackageName = packageName;
        mNotebookIds = notebookIds;
    }

    @Override
    protected void onPreExecute() {
        mSpinnerDialog = new ProgressDialog(mActivity);
        mSpinnerDialog.setCancelable(true);
        mSpinnerDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mSpinnerDialog.setMessage(mActivity.getString(R.string.plz_wait));
        mSpinnerDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // cancel(true) makes AsyncTask call onCancelled instead of onPostExecute once
                // doInBackground returns.
                cancel(true);
            }
        });
        // Keeps the display on during a long export; both completion paths clear the flag again.
        mActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        mSpinnerDialog.show();
    }

    @Override
    protected ArrayList<Uri> doInBackground(Void... params) {

        ArrayList<Uri> ret = new ArrayList<Uri>();
        // One yyyyMMdd date for the whole run, so every notebook's files carry the same day.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
        Date today = Calendar.getInstance().getTime();
        String todayString = formatter.format(today);

        for(long notebookId : mNotebookIds){
            ArrayList<Uri> list = getStreamUriList(notebookId, todayString);
            // A null list, from a write failure, or an empty one adds nothing, and the remaining
            // notebooks still run.
            if(list != null && list.isEmpty() == false){
                ret.addAll(list);
            }
        }
        return ret;
    }

    @Override
    protected void onPostExecute(ArrayList<Uri> result) {
        mSpinnerDialog.dismiss();
        mSpinnerDialog = null;
        mActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // No files at all, even when every notebook failed, ends in a failure toast and no intent.
        if (result == null || result.size() == 0) {
            Toast.makeText(mActivity, R.string.share_file_failure, Toast.LENGTH_SHORT).show();
            return;
        }

        Intent shareIntent = new Intent();
        // Several URIs go out as ACTION_SEND_MULTIPLE with a list extra; a single one goes as
        // ACTION_SEND with one stream extra.
        if (result.size() > 1) {
            shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
            shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, result);
        } else {
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.putExtra(Intent.EXTRA_STREAM, result.get(0));
        }
        shareIntent.setType("application/pdf");
        shareIntent.setPackage(mPackageName);
        mActivity.startActivity(shareIntent);
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        mActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        mSpinnerDialog.dismiss();
        mSpinnerDialog = null;
    }



    /**
     * Renders one notebook's pages into PDF files of at most 30 pages and returns their URIs. The
     * list is partial or empty if an exception stopped the work, and null if writing a file
     * failed.
     */
    private ArrayList<Uri> getStreamUriList(long notebookId, String todayString) {
        ArrayList<Uri> ret = new ArrayList<Uri>();

        String notebookNmae = null;
        int notebookType = 0;
        Cursor cursor = null;
        try{
            cursor = getNotebookCursor(notebookId);
            // Without a notebook row the name stays null and the type 0, so the files are named
            // "0" and pages are sorted by copy date.
            if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                notebookNmae = cursor.getString(cursor.getColumnIndexOrThrow("_name"));
                notebookType = cursor.getInt(cursor.getColumnIndexOrThrow("_type"));
            }
        }finally{
            if(cursor != null){
                cursor.close();
            }
        }

        // Example: an empty name on a notebook of type 3 gives the name "3".
        if(TextUtils.isEmpty(notebookNmae)){
            notebookNmae = "" + notebookType;
        }

        Uri pages_uri = NoteStore.Pages.getContentUri();
        String where = "notebook_id=" + notebookId;
        String sortOrder = notebookType == 0 ? "date_copy" : "page_number";
        Cursor pageCursor = null;
        PdfDocument pdf_document = null;
        try {
            // A null projection returns every column; only _id, notebook_type and page_number are
            // read.
            pageCursor = mActivity.getContentResolver().query(pages_uri, null, where, null, sortOrder);
            // PdfDocument needs KitKat; on older devices the returned list stays empty.
            if (pageCursor != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                pdf_document = new PdfDocument();

                int totalCount = pageCursor.getCount();
                int processedPageCount = 0;
                int processedNoteCount = 0;

                while(pageCursor.moveToNext()){
                    // The document is closed and cleared after each written chunk, so the next
                    // page starts a new one.
                    if(pdf_document == null){
                        pdf_document = new PdfDocument();
                    }

                    NLog.d("[SharePdfNotebookAsyncTask]  page Count : " + processedPageCount + "  note Count : " + processedNoteCount);

                    long page_id = pageCursor.getLong(pageCursor.getColumnIndexOrThrow("_id"));
                    int notebook_type = pageCursor.getInt(pageCursor.getColumnIndexOrThrow("notebook_type"));
                    int pageNo = pageCursor.getInt(pageCursor.getColumnIndexOrThrow("page_number"));

                    NLog.d("[SharePdfNotebookAsyncTask]  totalCount : " + totalCount + "  processed page Count : " + processedPageCount);

                    float width = PageSizeProvider.getInstance().getWidth(notebook_type, pageNo);
                    float height = PageSizeProvider.getInstance().getHeight(notebook_type, pageNo);
                    int bitmap_size = 2048;
                    String full_bitmap_path = ImageLoaderUtils.makeNotePageRenderingPath(mActivity, notebook_type, pageNo, page_id, bitmap_size, bitmap_size, false);
                    Bitmap page_bitmap = ImageLoader.getInstance().loadImageSync(full_bitmap_path);
                    // The page size is divided by a fixed factor and truncated to whole PDF
                    // points; a width of 100 gives about 672.
                    int widthf = (int) (width / 0.14880952F);
                    int heightf = (int) (height / 0.14880952F);
                    NLog.d("widthf=" + widthf + " heightf=" + heightf);
                    PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(widthf, heightf, pageNo).create();
                    PdfDocument.Page page = pdf_document.startPage(pageInfo);
                    // finishPage runs even if drawing throws, so neither the next startPage nor
                    // writeTo meets an open page.
                    try {
                        drawPage(page.getCanvas(), page_bitmap, widthf,heightf);
                    } finally {
                        pdf_document.finishPage(page);
                    }
                    processedPageCount++;

                    // A PDF file is written every 30 pages and after the last page.
                    if(processedPageCount % 30 != 0 && processedPageCount != totalCount) {
                        continue;
                    }
                    String cachePath = ShareAsyncTaskFactory.getCacheDirectory(mActivity);
                    String filename = "";
                    // A notebook under 30 pages gets one file. Its page numbers are passed as 0,
                    // so the name depends only on the notebook name and date.
                    if (totalCount < 30) {
                        int firstPageNumber = 0;
                        int lastPageNumber = 0;
                        filename = ShareAsyncTaskFactory.getFilename(notebookNmae, firstPageNumber, lastPageNumber, todayString) + ".pdf";
                    }else {
                        String subfileNumber = "";
                        int firstPageNumber = 0;
                        int lastPageNumber = 0;
                        // Chunks are numbered from 1. With 65 pages the writes at 30 and 60 give
                        // _1 and _2, and the last write at 65 gives 65/30+1, that is _3.
                        if (processedPageCount % 30 == 0) {
                            firstPageNumber = 0;
                            lastPageNumber = 0;
                            subfileNumber = String.valueOf(processedPageCount / 30);
                        } else {
                            firstPageNumber = 0;
                            lastPageNumber = 0;
                            subfileNumber = String.valueOf((processedPageCount / 30) + 1);
                        }
                        filename = ShareAsyncTaskFactory.getFilename(notebookNmae, firstPageNumber, lastPageNumber, todayString) + "_" + subfileNumber + ".pdf";
                    }

                    String path = cachePath + File.separator + filename;
                    // a notebook of the same name shared earlier in this task keeps its file
                    for (int n = 2; !mWrittenPaths.add(path); n++) {
                        // Each try starts again from the unsuffixed filename, so a taken name.pdf
                        // becomes name(2).pdf, then name(3).pdf, until add succeeds.
                        path = cachePath + File.separator + filename.replace(".pdf", "(" + n + ").pdf");
                    }
                    File file = new File(path);

                    try {
                        NLog.d("writing pdf file " + file.getAbsolutePath());
                        FileOutputStream out = new FileOutputStream(file);
                        try {
                            pdf_document.writeTo(out);
                        } finally {
                            out.close();
                        }
                        Uri uri = FileProvider.getUriForFile(mActivity, "kr.dravevel.neonote.fileprovider", new File(path));
                        if(uri != null) {
                            ret.add(uri);
                        }
                    } catch (IOException e) {
                        NLog.e("failed writing pdf file", e);
                        // Returning null drops this notebook's URIs, even for chunks already
                        // written; doInBackground skips the null and moves on to the next
                        // notebook.
                        return null;
                    } finally {
                        // Nulling after close keeps the outer finally from closing the same
                        // document a second time.
                        if(pdf_document != null) {
                            pdf_document.close();
                            pdf_document = null;
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Closes a document left open when the loop stopped partway through a chunk.
            if (pdf_document != null) {
                pdf_document.close();
            }
            if (pageCursor != null) {
                pageCursor.close();
            }
        }

        return ret;
    }

    /**
     * Stretches the whole bitmap over the page rectangle; page_bitmap must not be null.
     */
    private void drawPage(Canvas canvas, Bitmap page_bitmap, int width, int height) {
        Rect bitmapRect = new Rect(0, 0, page_bitmap.getWidth(), page_bitmap.getHeight());
        Rect destRect = new Rect(0, 0, width, height);
        canvas.drawBitmap(page_bitmap, bitmapRect, destRect, null);
    }

    /**
     * Queries the notebook's own content URI for its row; the caller must close the cursor.
     */
    private Cursor getNotebookCursor(long notebookId) {
        Uri uri = NoteStore.Notebooks.getContentUri(notebookId);
        ContentResolver cr = mActivity.getContentResolver();
        return cr.query(uri, null, null, null, null);
    }

    private NNStroke[] getStrokesForPage(long pageId) {
        ContentResolver resolver = mActivity.getContentResolver();
        try {
            ArrayList<NNStroke> strokes = NoteStore.Strokes.getStrokes(resolver, pageId);
            return strokes.toArray(new NNStroke[strokes.size()]);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return new NNStroke[0];
    }

}
