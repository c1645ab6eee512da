/*
 * Buffers incoming pen dots into one array per stroke and writes each stroke as a row through a
 * ContentResolver. insert() routes down, move and up dots. A down dot on a new note type or page
 * first flushes the buffer, so every buffered stroke belongs to the current pageId. flush()
 * serializes each stroke with its color, the current pen thickness and timestamps, and updates the
 * notebook's modified date. Strokes are not written until flush() is called or the note or page
 * changes.
 */
package kr.dravevel.neonote.service;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import kr.dravevel.neonote.provider.NoteStore;
import kr.dravevel.neonote.renderer.structure.NColor;
import kr.dravevel.sdk.ink.structure.Dot;
import kr.dravevel.sdk.ink.structure.DotType;
import kr.dravevel.sdk.util.NLog;

public class DotBulkStoreHelper {

    /**
     * Initial capacity of each stroke's dot list.
     */
    private static final int DOT_CAPACITY = 500;
    private Context mContext = null;
    private ContentResolver resolver = null;
    private long notebookId = -1;
    private long pageId = -1;
    private int noteType = -1;
    private int pageNumber = -1;
    private int bulkSize = -1;
    /**
     * Number of dots in the open stroke. 0 means no stroke is open, so a move dot arriving then is
     * treated as a new stroke.
     */
    private int strokeDotCount = 0;

    private ArrayList<ArrayList<Dot>> strokeDots = null;
    private ArrayList<Dot> dotArray = new ArrayList<>();

    public DotBulkStoreHelper(Context context, int size) {
        mContext = context;
        resolver = context.getContentResolver();
        bulkSize = size;
        strokeDots = new ArrayList<>();
    }

    public long getLastNotebookId() {
        return notebookId;
    }

    public long getLastPageId() {
        return pageId;
    }

    /**
     * Buffered strokes are not cleared. The next down dot calls flush() while pageId is -1, and
     * that discards them.
     */
    public void reset() {
        notebookId = -1;
        pageId = -1;
        noteType = -1;
        pageNumber = -1;
        strokeDotCount = 0;
    }

    public void insert(Dot dot) {

        if(DotType.isPenActionDown(dot.dotType)) {

            // noteType holds the dot's noteId. A change resolves the active notebook, creating it
            // if needed, and forces a page lookup.
            if (notebookId == -1 || noteType != dot.noteId) {
                // Change Notebook
                flush();
                noteType = dot.noteId;
                notebookId = NoteStore.Notebooks.getActiveNotebookId(mContext, noteType, true);
                pageId = -1;
                pageNumber = -1;
            }

            // Flushing before switching keeps earlier strokes under the page they were drawn on.
            if (pageId == -1 || pageNumber != dot.pageId) {
                // New PageID for each page
                flush();
                pageNumber = dot.pageId;
                pageId = NoteStore.Pages.getPageIdOrInsertPageIfNotExists(resolver, notebookId, noteType, pageNumber, true);
            }

            // New array for each stroke, down dot
            dotArray = new ArrayList<>(DOT_CAPACITY);
            dotArray.add(dot);
            strokeDotCount = 1;
            strokeDots.add(dotArray);
        } else if(DotType.isPenActionMove(dot.dotType)) {

            // A move with no open stroke is replaced by a synthesized down dot, which opens a
            // stroke. Only that down dot is stored for this move.
            if (strokeDotCount == 0) {
                insert(Dot.makeDownDot(dot));
                return;
            }
            dotArray.add(dot);
            strokeDotCount++;
        } else if(DotType.isPenActionUp(dot.dotType)) {

            dotArray.add(dot);
            // Resetting the count closes the stroke, so the next move without a down dot opens a
            // new one.
            strokeDotCount = 0;
        }
    }

    public void flush() {

        if(strokeDots.size() == 0)
            return;

        // With no page id the buffered strokes cannot be stored and are discarded.
        if(pageId == -1) {
            // pageId is not available.
            strokeDots.clear();
        }
        else {
            for(ArrayList<Dot> dotArray : strokeDots) {
                insertStrokeDotsArray(dotArray);
            }
            strokeDots.clear();
        }
    }

    /**
     * Returns the new stroke row id from the URI's last segment, 0 for an empty array, or -1 when
     * the insert returned no URI. Dots are serialized at 16 bytes each. The color comes from the
     * first dot, and the thickness from the pen setting at write time, not per dot. The array is
     * cleared afterwards in every case.
     */
    private long insertStrokeDotsArray(ArrayList<Dot> array) {
        int size = array.size();
        if(size == 0)
            return 0;

        ByteArrayOutputStream baos = new ByteArrayOutputStream(size * 16);
        Uri uri = null;
        try {

            for(Dot dot : array) {
                baos.write(dot.toByteArray(16));
            }
            Dot startDot = array.get(0);
            Dot endDot = array.get(array.size() - 1);

            int width = NoteStore.Pens.getPenInfo(mContext.getContentResolver()).size;
            int color = NColor.getNColorFromLedColor(startDot.color).getPaintColor();

            ContentValues value = new ContentValues();
            value.put("dots", baos.toByteArray());
            value.put("color", color);
            value.put("thickness", width);
            value.put("page_id", pageId);
            value.put("start", startDot.timestamp);
            value.put("end", endDot.timestamp);

            uri = resolver.insert(NoteStore.Strokes.getContentUri(), value);

            if(notebookId == -1 || noteType != endDot.noteId) {
                noteType = endDot.noteId;
                notebookId = NoteStore.Notebooks.getActiveNotebookId(mContext, noteType, true);
            }

            // Update date_modified
            ContentValues noteValue = new ContentValues();
            noteValue.put("date_modified", endDot.timestamp);
            resolver.update(NoteStore.Notebooks.getContentUri(), noteValue, "_id=" + notebookId, null);

            NLog.d("[DotStoreHelper] insertStrokeDotsArray - " + size);

        } catch (IOException e) {
            e.printStackTrace();
        }

        array.clear();

        if(uri == null) {
            return -1;
        }
        return Long.valueOf(uri.getLastPathSegment());
    }
}
