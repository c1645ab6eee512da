/*
 * Renders a notebook page to a 720x1280 PNG in the Evernote temp folder and wraps it as an
 * Evernote image Resource. The resource either goes inside a new Note, whose ENML content embeds
 * it, or is returned on its own. Both public builders call getBitmapFile, which renders the page
 * and writes it through BitmapToFile, and deletTempImageFile later empties that same folder.
 * EvernoteSetting.context must already be set, because the folder path and the content resolver
 * are both taken from it.
 */
package kr.dravevel.evernote;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.util.Log;

import com.evernote.client.android.EvernoteUtil;
import com.evernote.client.conn.mobile.FileData;
import com.evernote.edam.type.Note;
import com.evernote.edam.type.Resource;
import com.evernote.edam.type.ResourceAttributes;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;

import kr.dravevel.neonote.NeoNoteApplication;
import kr.dravevel.neonote.model.NNStroke;
import kr.dravevel.neonote.provider.NoteStore;
import kr.dravevel.neonote.renderer.InstantRenderer;
import kr.dravevel.sdk.util.NLog;

public class EvernoteWithImage {

    private static String TAG = "[EvernoteWithImage]";

    /**
     * When no image file can be written, this returns an empty Note rather than null. If hashing
     * or reading the file fails, the Note comes back without its title, resource or content, so
     * callers cannot tell success from failure by null.
     */
    public static Note UpdateNoteImage(int page_num, int page_id, long book_id) {
        Note note = null;
        String imagepath = "";

        File noteimage_file = getBitmapFile(page_num, page_id, book_id);
        if (noteimage_file == null) {
            Log.d(TAG, TAG + page_id + "resource making fail");
            return new Note();
        }

        Log.d(TAG, TAG + "Create resource NoteID = " + page_num + " PageID = " + page_id + ", file size=" + noteimage_file.length());

        imagepath = noteimage_file.getPath();

        note = new Note();
        try {
            InputStream iptSt = new BufferedInputStream(new FileInputStream(imagepath));
            // The hash is computed by reading the whole file through the stream, while FileData is
            // given the File itself rather than the consumed stream.
            final FileData data = new FileData(EvernoteUtil.hash(iptSt), new File(imagepath));
            iptSt.close();
            final Resource resource = new Resource();

            resource.setData(data);

            resource.setMime("image/png");

            final ResourceAttributes mAttr = new ResourceAttributes();
            mAttr.setFileName("neonoteimage.png");
            resource.setAttributes(mAttr);

            note.setTitle("Android test note");//set note title
            note.addToResources(resource);

            // The en-media tag is built from the resource's mime type and hash, so setData and
            // setMime have to run before this line or the embedded reference would not match the
            // attached resource.
            final String content = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><!DOCTYPE en-note SYSTEM \"http://xml.evernote.com/pub/enml2.dtd\"><en-note>"
                    + EvernoteUtil.createEnMediaTag(resource) + "</en-note>";
            final String mediatag = EvernoteUtil.createEnMediaTag(resource);
            Log.d(TAG, TAG + "length" + mediatag.length() + " mediatag hash=" + mediatag);
            note.setContent(content);
            Log.d(TAG, TAG + page_id + "resource making success");
        } catch (Exception e) {
            Log.d(TAG, TAG + page_id + "resource making fail");
        }
        return note;
    }

    /**
     * This works like UpdateNoteImage but returns only the Resource, to replace the image of an
     * existing note. note_idx and pageNum are passed to getBitmapFile in its page_num and page_id
     * positions. If the file cannot be made, an empty Resource is returned.
     */
    public static Resource UpdateResourceImage(int note_idx, int pageNum, long book_id) {
        Resource resource = null;
        String imagepath = "";
        Log.d(TAG, TAG + "update resource NoteID = " + note_idx + " Pagenumber = " + pageNum);

        File noteimage_file = getBitmapFile(note_idx, pageNum, book_id);
        if (noteimage_file == null) {
            Log.d(TAG, TAG + "updating resource making fail");
            return new Resource();
        }

        imagepath = noteimage_file.getPath();

        resource = new Resource();
        try {
            InputStream iptSt = new BufferedInputStream(new FileInputStream(imagepath));
            final FileData data = new FileData(EvernoteUtil.hash(iptSt), new File(imagepath));
            iptSt.close();
            resource.setData(data);
            resource.setMime("image/png");

            final ResourceAttributes mAttr = new ResourceAttributes();
            mAttr.setFileName("neonoteimage.png");
            resource.setAttributes(mAttr);
            Log.d(TAG, TAG + "updating resource making success");
        } catch (Exception e) {
            Log.d(TAG, TAG + "updating resource making fail");
        }
        return resource;
    }

    /**
     * The file name joins the two numbers without a separator, so page_num 3 and page_id 7 give
     * "neonote37". A later call with the same numbers overwrites that file.
     */
    private static File getBitmapFile(int page_num, int page_id, long book_id) {
        Bitmap mBitmap = InstantRenderer.createPageBitmap(NeoNoteApplication.mAppContext, page_num, page_id, book_id, 720, 1280);
        getStrokesForPage(book_id, page_id);
        String filename = "neonote" + page_num + page_id;
        File mFile = BitmapToFile(mBitmap, EvernoteSetting.getEvernoteFile(EvernoteSetting.context).getAbsolutePath(), filename);

        return mFile;
    }

    /**
     * This reads the stroke list for the whole book from the note content provider. An interrupted
     * read returns an empty array instead of propagating the exception.
     */
    private static NNStroke[] getStrokesForPage(long book_id, int pageID) {

        ContentResolver mResolver = EvernoteSetting.context.getContentResolver();

        ArrayList<NNStroke> mStrokeList = new ArrayList<NNStroke>();

        try {
            mStrokeList = NoteStore.Strokes.getStrokes(mResolver, book_id);
        } catch (InterruptedException e) {
            e.printStackTrace();
            return new NNStroke[0];
        }

        return mStrokeList.toArray(new NNStroke[mStrokeList.size()]);
    }

    /**
     * The directory is created if it is missing. A null bitmap still leaves an empty file that is
     * returned as a success. Any exception returns null, which is the case the public builders
     * check for.
     */
    private static File BitmapToFile(Bitmap bitmap, String path, String filename) {
        try {
            File f = new File(path);

            if (!f.isDirectory())
                f.mkdirs();

            filename = path + "/" + filename;

            NLog.d("BitmapToFile : " + filename);

            FileOutputStream out = new FileOutputStream(filename);
            if (bitmap != null) {
                // The quality value is ignored for PNG, which is always lossless.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            out.close();

            return new File(filename);
        } catch (Exception e) {
            NLog.e("FileNotFoundException:", e);
            return null;
        }

    }

    public static void deletTempImageFile() {
        String path = EvernoteSetting.getEvernoteFile(EvernoteSetting.context).getAbsolutePath();


        File folder = new File(path);

        // listFiles returns null when the folder does not exist, and the loop then throws, which
        // the catch below absorbs.
        File[] childFileList = folder.listFiles();
        try {
            for (File childFile : childFileList) {
                childFile.delete();
            }
        } catch (Exception e) {
            NLog.e("[drawPdfBackground] EvernoteDeleteError maybe empty folder");
            e.printStackTrace();
        }
    }

}
