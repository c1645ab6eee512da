/*
 * Exports each selected page's strokes as its own SVG file in the share cache directory and
 * returns content URIs for them; getMimeType reports the SVG type. getStreamUris walks the queried
 * pages in page-number order and calls getStreamUri for each row. getStreamUri loads the strokes
 * through getStrokesForPage and writes them with SVGUtils.exportSVG. A page with no strokes, or
 * whose export fails, yields no file and no URI.
 */
package kr.dravevel.neonote.ctrl;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import kr.dravevel.neonote.model.NNStroke;
import kr.dravevel.neonote.provider.NoteStore;
import kr.dravevel.neonote.util.SVGUtils;
import kr.dravevel.sdk.util.NLog;

public class ShareSVGPagesAsyncTask extends AbsSharePagesAsyncTask {

    /**
     * Constructor of this class.
     *
     * @param context Context which uses this class.
     */
    public ShareSVGPagesAsyncTask(Context context, String notebookName, long[] pageIds, String suggestedFilename) {
        super(context, notebookName, pageIds, suggestedFilename);
    }

    @Override
    protected ArrayList<Uri> getStreamUris(Context context) {
        ArrayList<Uri> ret = new ArrayList<Uri>();
        ContentResolver cr = context.getContentResolver();
        String notebookNmae = getNotebookName();
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
        Date today = Calendar.getInstance().getTime();
        String todayString = formatter.format(today);

        Uri pages_uri = NoteStore.Pages.getContentUri();
        String[] proj = new String[]{"_id", "page_number", "notebook_type", "date_modified"};
        String where = NoteStore.makeWhereInClause("pages._id", getPageIds());

        Cursor cursor = null;
        try {
            // A null cursor gives an empty list; otherwise at most one URI is added per page, in
            // page-number order.
            cursor = cr.query(pages_uri, proj, where, null, "page_number");
            if (cursor == null) {
                return ret;
            }
            Uri uri = null;
            while (cursor.moveToNext()) {
                uri = getStreamUri(cursor, notebookNmae, todayString);
                if (uri != null) {
                    ret.add(uri);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return ret;
    }

    private Uri getStreamUri(Cursor cursor, String notebookNmae, String todayString) {
        long pageId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
        int pageNo = cursor.getInt(cursor.getColumnIndexOrThrow("page_number"));
        String path = ShareAsyncTaskFactory.getCacheDirectory(mContext);
        // The page number is passed as the start of the name's range and 0 as its end.
        String filename = ShareAsyncTaskFactory.getFilename(notebookNmae, pageNo, 0, todayString) + ".svg";

        NNStroke[] strokes = getStrokesForPage(pageId, pageNo);

        Uri uri = null;
        // Pages without strokes are skipped, and an IOException from the export is only printed.
        // Both leave uri null, which the caller ignores.
        if (strokes != null && strokes.length > 0) {
            try {
                File file = SVGUtils.exportSVG(strokes, path, filename);
                uri = FileProvider.getUriForFile(mContext, "kr.dravevel.neonote.fileprovider", file);
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            NLog.d("[ShareSVGPagesAsyncTask][getStreamUri_SVG] strokes is null or empty");
        }
        return uri;
    }

    /**
     * An interrupted stroke load returns an empty array, which getStreamUri treats like a page
     * with no strokes.
     */
    private NNStroke[] getStrokesForPage(long pageId, int pageNumber) {
        ContentResolver resolver = mContext.getContentResolver();
        try {
            ArrayList<NNStroke> strokes = NoteStore.Strokes.getStrokes(resolver, pageId);
            return strokes.toArray(new NNStroke[strokes.size()]);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return new NNStroke[0];
    }

    @Override
    protected String getMimeType() {
        return "image/svg+xml";
    }

}
