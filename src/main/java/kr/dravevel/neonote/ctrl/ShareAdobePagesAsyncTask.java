/*
 * Builds the list of page files for the Adobe share flow. getStreamUris queries the selected pages
 * ordered by page number and turns each row into a file in the cache directory: either a rendered
 * PNG or an SVG written from the page's strokes. The format is chosen from getMimeType, which
 * forces SVG when the task was created for auto-save and otherwise uses the base class's choice.
 * Rows that yield no file are dropped, such as pages without strokes in SVG mode, so the returned
 * list can be shorter than the page ID array or empty.
 */
package kr.dravevel.neonote.ctrl;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;

import com.adobe.creativesdk.foundation.storage.AdobeAssetMimeTypes;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import kr.dravevel.neonote.model.NNStroke;
import kr.dravevel.neonote.provider.NoteStore;
import kr.dravevel.neonote.util.ImageLoaderUtils;
import kr.dravevel.neonote.util.PrefHelper;
import kr.dravevel.neonote.util.SVGUtils;
import kr.dravevel.sdk.util.NLog;

public class ShareAdobePagesAsyncTask extends AbsShareAdobePagesAsyncTask {
    /**
     * Set once by the constructor; when true, getMimeType returns the SVG type whatever the base
     * class would choose.
     */
    Boolean mIsAutoSave = false;

    public ShareAdobePagesAsyncTask(Context context, String notebookName, long[] pageIds, boolean isAutoSave, boolean isAll) {
        super(context,notebookName,pageIds,isAll);
        mIsAutoSave = isAutoSave;
    }

    @Override
    protected ArrayList<Uri> getStreamUris(Context context) {
        ArrayList<Uri> uris = new ArrayList<Uri>();

        ContentResolver cr = context.getContentResolver();
        String notebookName = getNotebookName();
        String postfixName = new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(Calendar.getInstance().getTime());

        Uri uri = NoteStore.Pages.getContentUri();

        String[] projection = new String[] {
                "_id", "page_number", "notebook_type", "date_modified" };

        // Restricts the query to the page IDs given to the constructor, and the cursor is sorted
        // by page_number, so output files follow page order rather than the order of the ID array.
        String selection = NoteStore.makeWhereInClause("pages._id", getPageIds());

        String mimeType = getMimeType();

        Cursor cursor = null;
        try {
            cursor = cr.query(uri, projection, selection, null, "page_number");
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    Uri pageUri=null;
                    // Compared ignoring case; only the PNG type renders a page image, while the
                    // SVG type and every other type go to stroke export.
                    if (mimeType.equalsIgnoreCase(AdobeAssetMimeTypes.MIMETYPE_PNG.getMimeType())) {
                        pageUri = getStreamUri_PNG(cursor, notebookName, postfixName);
                    } else if (mimeType.equalsIgnoreCase("image/svg+xml")){
                        pageUri = getStreamUri_SVG(cursor, notebookName);
                    } else{
                        pageUri = getStreamUri_SVG(cursor, notebookName);
                    }
                    if (pageUri != null) {
                        uris.add(pageUri);
                    }
                }
            }
        } finally {
            // Closing in finally releases the cursor even when reading a row throws partway
            // through the loop.
            if (cursor != null) {
                cursor.close();
            }
        }

        return uris;
    }

    private Uri getStreamUri_PNG(Cursor cursor, String notebookName, String postfixName) {
        long pageId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
        int pageNumber = cursor.getInt(cursor.getColumnIndexOrThrow("page_number"));
        int notebookType = cursor.getInt(cursor.getColumnIndexOrThrow("notebook_type"));

        // Passing to=0 gives the single-page form with a second-resolution timestamp. For example,
        // notebook "My Note" page 3 becomes "My_Note_p3_<yyyyMMdd_HHmmss>.png".
        String filename = ShareAsyncTaskFactory.getAdobeCCFilename(notebookName, pageNumber,0) + ".png";

        int shareBGOption = PrefHelper.getInstance(mContext).getShareBGOption();
        String renderingFilepath;
        // A shareBGOption of 2 passes option 0 to the renderer, and 1 or any other positive value
        // passes -1; zero or less uses the overload without the background flag. Every case
        // renders at 2048 by 2048.
        if (shareBGOption > 0) {
            int option = shareBGOption == 2 ? 0 : -1;
            renderingFilepath = ImageLoaderUtils.makeNotePageRenderingPath(mContext, notebookType, pageNumber, pageId,
                    2048, 2048, true, option);
        } else {
            renderingFilepath = ImageLoaderUtils.makeNotePageRenderingPath(mContext, notebookType, pageNumber, pageId,
                    2048, 2048, false);
        }
        Bitmap bitmap = ImageLoader.getInstance().loadImageSync(renderingFilepath);

        File file = new File(ShareAsyncTaskFactory.getCacheDirectory(mContext), filename);
        FileOutputStream fos = null;
        Uri uri = null;
        try {
            fos = new FileOutputStream(file);
            // PNG is lossless, so the quality of 0 has no effect; the file-scheme URI is set only
            // when compress reports success, otherwise null is returned and the page is skipped.
            if (bitmap.compress(Bitmap.CompressFormat.PNG, 0, fos)) {
                uri = Uri.fromFile(file);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return uri;
    }

    private Uri getStreamUri_SVG(Cursor cursor, String notebookName) {
        long pageId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
        int pageNumber = cursor.getInt(cursor.getColumnIndexOrThrow("page_number"));

        String filepath = ShareAsyncTaskFactory.getCacheDirectory(mContext);
        String filename = ShareAsyncTaskFactory.getAdobeCCFilename(notebookName, pageNumber,0) + ".svg";

        // getStrokesForPage returns an empty array rather than null when loading is interrupted,
        // so that case is also caught by the empty check below.
        NNStroke[] nnStrokes = getStrokesForPage(pageId);

        if(nnStrokes == null || nnStrokes.length<=0){
            NLog.d("[ShareAdobePagesAsyncTask][getStreamUri_SVG] strokes is null or empty");
            return null;
        }

        File svgFile;
        Uri exportUri = null;

        try {
            // An IOException from the SVG writer is only printed and leaves exportUri null, so the
            // caller skips this page.
            svgFile = SVGUtils.exportSVG(nnStrokes, filepath, filename);
            exportUri = Uri.fromFile(svgFile);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return exportUri;
    }

    private NNStroke[] getStrokesForPage(long id) {

        ContentResolver contentResolver = mContext.getContentResolver();
        // This empty default is returned when getStrokes is interrupted.
        NNStroke[] strokes = new NNStroke[0];

        try {
            ArrayList<NNStroke> strokeList = NoteStore.Strokes.getStrokes(contentResolver, id);
            strokes = new NNStroke[strokeList.size()];
            strokeList.toArray(strokes);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return strokes;
    }

    @Override
    protected String getMimeType() {
        if(mIsAutoSave){
            return "image/svg+xml";
        }

        return super.getMimeType();
    }
}
