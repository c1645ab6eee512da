/*
 * Turns a selected set of note pages into PDF files in the share cache directory and returns
 * content URIs for them. getMimeType reports the PDF type. getStreamUris queries the pages by id
 * and loads each page's cached rendering through ImageLoader, using a path built for a 2048 by
 * 2048 size. drawPage then scales that bitmap over a PDF page sized from PageSizeProvider. The
 * document is written out after every 30 pages and after the last page, then closed, and a new one
 * is started for the next page, so each file holds at most 30 pages.
 */
package kr.dravevel.neonote.ctrl;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.util.Log;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import kr.dravevel.neonote.model.NNStroke;
import kr.dravevel.neonote.provider.NoteStore;
import kr.dravevel.neonote.renderer.util.PageSizeProvider;
import kr.dravevel.neonote.util.ImageLoaderUtils;
import kr.dravevel.sdk.util.NLog;

public class SharePdfBulkPagesAsyncTask extends AbsSharePagesAsyncTask {

    /**
     * Selects the sort order of the page query, copy date instead of page number. It also decides
     * whether the file-name range is the smallest and largest page number seen, or the first and
     * latest in query order.
     */
    private boolean mIsDigitalNotebookPages = false;

    /**
     * Constructor of this class.
     * @param context   Context which uses this class.
     */
    public SharePdfBulkPagesAsyncTask(Context context, String notebookName, long[] pageIds, String suggestedFilename, boolean isDigitalNotebookPages) {
        super(context, notebookName, pageIds, suggestedFilename);
        mIsDigitalNotebookPages = isDigitalNotebookPages;
    }

    /**
     * PdfDocument exists only from KitKat on; the runtime SDK check below keeps older devices away
     * from it, and they get an empty list.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    @Override
    protected ArrayList<Uri> getStreamUris(Context context) {
        ArrayList<Uri> ret = new ArrayList<Uri>();
        ContentResolver cr = context.getContentResolver();
        String notebookNmae = getNotebookName();
        boolean isDigitalNotebookPages = mIsDigitalNotebookPages;
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
        Date today = Calendar.getInstance().getTime();
        String todayString = formatter.format(today);

        Uri pages_uri = NoteStore.Pages.getContentUri();
        String[] proj = new String[]{"_id", "page_number", "notebook_type", "date_modified"};
        String where = NoteStore.makeWhereInClause("pages._id", getPageIds());
        // Copy-date order can deliver page numbers out of sequence, which is why the digital
        // branch below tracks the range with min and max.
        String sortOrder = mIsDigitalNotebookPages ? "date_copy" : "page_number";
        Cursor cursor = null;
        try {
            cursor = cr.query(pages_uri, proj, where, null, sortOrder);
            Log.e("++TestPDF++", "queried pages: " + cursor.getCount());

            if (cursor != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                PdfDocument document = new PdfDocument();

                int totalCount = cursor.getCount();
                int processedPageCount = 0;
                // Starts high so the first Math.min in the digital branch takes the first real
                // page number; the other branch overwrites it on the first row.
                int page_num_start = Integer.MAX_VALUE - 1;
                int page_num_end = 0;
                // Stays false until a file has been written; then the next page's number is stored
                // in firstPageNum to name the following file.
                boolean isFirstPageProcessed = false;
                int firstPageNum = 0;
                while (cursor.moveToNext()) {
                    if(document == null){
                        document = new PdfDocument();
                    }
                    long page_id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
                    int notebook_type = cursor.getInt(cursor.getColumnIndexOrThrow("notebook_type"));
                    int page_number = cursor.getInt(cursor.getColumnIndexOrThrow("page_number"));

                    if(isDigitalNotebookPages) {
                        page_num_start = Math.min(page_num_start, page_number);
                        page_num_end = Math.max(page_num_end, page_number);
                    }else{
                        // Rows arrive sorted by page number here, so the first row sets the start
                        // and each later row moves the end. The start is never reset, so files
                        // after the first are named with firstPageNum instead.
                        if(processedPageCount == 0) {
                            page_num_start = page_number;
                            page_num_end = page_num_start;
                        }else{
                            page_num_end = page_number;
                        }
                    }

                    // Example: with 65 pages the first file is written at page 30 and the flag is
                    // set, so page 31's number becomes firstPageNum for the file written at page
                    // 60.
                    if(isFirstPageProcessed){
                        firstPageNum = page_number;
                        isFirstPageProcessed = false;
                    }
                    try {
                        NLog.d("[SharePdfBulkPagesAsyncTask]  totalCount : " + totalCount + "  processed page Count : " + processedPageCount);

                        float width = PageSizeProvider.getInstance().getWidth(notebook_type, page_number);
                        float height = PageSizeProvider.getInstance().getHeight(notebook_type, page_number);
                        int bitmap_size = 2048;
                        String full_bitmap_path = ImageLoaderUtils.makeNotePageRenderingPath(mContext, notebook_type, page_number, page_id, bitmap_size, bitmap_size, false);
                        Bitmap page_bitmap = ImageLoader.getInstance().loadImageSync(full_bitmap_path);
                        // The page size is divided by a fixed factor and truncated to whole PDF
                        // points; a width of 100 gives about 672.
                        int widthf = (int) (width / 0.14880952F);
                        int heightf = (int) (height / 0.14880952F);
                        NLog.d("widthf=" + widthf + " heightf=" + heightf);

                        PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(widthf, heightf, page_number).create();
                        PdfDocument.Page page = document.startPage(pageInfo);
                        // finishPage runs even if drawing throws, so no page is left open before
                        // the next startPage or writeTo.
                        try {
                            drawPage(page.getCanvas(), page_bitmap, widthf,heightf);
                        } finally {
                            document.finishPage(page);
                        }
                        processedPageCount++;

                        // A PDF file is written every 30 pages and after the last page.
                        if(processedPageCount % 30 != 0 && processedPageCount != totalCount) {
                            // Example: 65 pages skip this point except after pages 30, 60 and 65,
                            // giving three files.
                            continue;
                        }
                        String cachePath = ShareAsyncTaskFactory.getCacheDirectory(mContext);
                        String filename = "";
                        // A selection under 30 pages is written once, at the end, named by the
                        // whole start-to-end range.
                        if (totalCount < 30) {
                            filename = ShareAsyncTaskFactory.getFilename(notebookNmae, page_num_start, page_num_end, todayString) + ".pdf";
                        } else {
                            // The first chunk of a larger selection starts at page_num_start and
                            // later chunks at their own first page. For digital pages page_num_end
                            // is the largest number seen so far, not the chunk's last page.
                            if(processedPageCount <= 30){
                                filename = ShareAsyncTaskFactory.getFilename(notebookNmae, page_num_start, page_num_end, todayString) + ".pdf";
                            }else {
                                filename = ShareAsyncTaskFactory.getFilename(notebookNmae, firstPageNum, page_num_end, todayString) + ".pdf";
                            }
                        }
                        String path = cachePath + File.separator + filename;
                        File file = new File(path);

                        try {
                            NLog.d("writing pdf file " + file.getAbsolutePath());
                            FileOutputStream out = new FileOutputStream(file);
                            try {
                                document.writeTo(out);
                            } finally {
                                out.close();
                            }
                            // The authority must name a FileProvider whose paths cover the cache
                            // directory. Otherwise getUriForFile throws IllegalArgumentException,
                            // which the outer catch turns into the end of the loop.
                            Uri uri = FileProvider.getUriForFile(mContext, "kr.dravevel.neonote.fileprovider", new File(path));
                            if(uri != null) {
                                ret.add(uri);
                            }
                        } catch (IOException e) {
                            NLog.e("failed writing pdf file", e);
                            // A write failure discards everything: URIs gathered for earlier files
                            // are dropped and the caller receives null.
                            return null;
                        } finally {
                            // Closes the document after every write attempt, successful or not,
                            // and arms isFirstPageProcessed for the next chunk.
                            if(document != null) {
                                document.close();
                                document = null;
                                isFirstPageProcessed = true;
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        break;
                    }
                }
                // Closes a document left open when the loop broke off partway through a chunk.
                if (document != null) {
                    document.close();
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return ret;
    }

    /**
     * Stretches the whole bitmap over the page rectangle, so the drawn proportions follow the page
     * size; page_bitmap must not be null.
     */
    private void drawPage(Canvas canvas, Bitmap page_bitmap, int width, int height) {
        Rect bitmapRect = new Rect(0, 0, page_bitmap.getWidth(), page_bitmap.getHeight());
        Rect destRect = new Rect(0, 0, width, height);
        canvas.drawBitmap(page_bitmap, bitmapRect, destRect, null);
    }

    private NNStroke[] getStrokesForPage(long pageId) {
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
        return "application/pdf";
    }

}
