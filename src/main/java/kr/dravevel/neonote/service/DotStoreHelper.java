/*
 * Groups pen dots into strokes and writes each finished stroke to the note content provider.
 * insert drives the flow: checkNotebookAndPageChange maps the dot's noteId and pageId to database
 * notebook and page ids, and closes a pending stroke with a made-up up dot when they change.
 * insert then buffers the dot and, on a pen-up, hands the buffer to insertStrokeDotsArray. The
 * cached ids, counters and buffer are shared state, touched under the object's lock through insert
 * and reset.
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
import kr.dravevel.sdk.ink.structure.Dot;
import kr.dravevel.sdk.ink.structure.DotType;

public class DotStoreHelper
{
	/**
	 * Only used as the initial capacity of the dot buffer.
	 */
	private static final int DOT_INSERT_DELAY = 100;
	
    /**
     * Database id of the notebook strokes go to, looked up from the dot's noteId; -1 forces a new
     * lookup on the next dot.
     */
    private long notebookId = -1;
    /**
     * Database id of the target page row; -1 makes checkNotebookAndPageChange resolve it again and
     * flush any pending dots.
     */
    private long pageId = -1;
    
    /**
     * The dot noteId and pageId that the two ids above were resolved from, compared with each
     * incoming dot to notice a switch.
     */
    private int noteType = -1;
    private int pageNumber = -1;
    /**
     * Dots in the current stroke; zero on a move dot means no down dot has been buffered yet.
     */
    private int dotCount=0;

    /**
     * True while the current stroke began with a down dot made here rather than by the pen.
     */
    private boolean isMakeDownDot = false;
    private ArrayList<Dot> dotArray= new ArrayList<Dot>(DOT_INSERT_DELAY);

	private Context mContext;
	private ContentResolver resolver;
    
    public DotStoreHelper(Context context)
    {
    	this.mContext = context;
    	this.resolver = mContext.getContentResolver();
    }

	/**
	 * A deletion of any other notebook leaves the cached ids in place.
	 */
	public void notebookDeleted(long deletedId) {
		if(notebookId == deletedId) reset();
	}
	
	/**
	 * Buffered dots and isMakeDownDot are kept. The next insert sees notebookId -1 and flushes any
	 * pending dots. The service resets from the main thread, so a reset waits for the dot being
	 * inserted rather than taking its page away halfway.
	 */
	public synchronized void reset(){
		notebookId = -1;
    	pageId = -1;
    	noteType = -1;
    	pageNumber = -1;
    	dotCount = 0;
	}
    
	public synchronized void insert(Dot dot, boolean nodePlus)
    {
    	// Dots with sectionId 4 return before any state changes, so they are neither stored nor
    	// checked.
    	if(dot.sectionId == 4)
    		return;
    	
        // Runs before buffering so that a pending stroke from another page is stored there and not
        // mixed with this dot.
        checkNotebookAndPageChange(dot);
        
        if (DotType.isPenActionDown(dot.dotType) ) {
            dotArray.add(dot);
            dotCount ++;
            isMakeDownDot = false;
        }
        else if(DotType.isPenActionMove(dot.dotType))
        {
        	// A move after a flush gets a down dot copied from it; the reentrant lock lets the
        	// recursive insert buffer it first, so the buffer reads down, move.
        	if(dotCount==0){
        		insert(Dot.makeDownDot(dot), false);
            	isMakeDownDot = true;
            }
            dotArray.add(dot);
            dotCount ++;
        }
        else if(DotType.isPenActionUp(dot.dotType) )
        {
        	// These -1 values reach the Strokes2 row, because insertStrokeDotsArray copies the
        	// counters from the stroke's last dot.
        	if(isMakeDownDot){
        		dot.dotCount = -1;
        		dot.totalImgCount = -1;
        		dot.processImgCount = -1;
        		dot.successImgCount = -1;
        		dot.sendImgCount = -1;
        		isMakeDownDot = false;
        	}
            dotArray.add(dot);
            dotCount ++;
        	insertStrokeDotsArray(dotArray);
        }
        
        if(!nodePlus){
        	SymbolChecker.getInstance().checkRawDot(notebookId, pageId, dot);
        }
 
    }

	private void checkNotebookAndPageChange(Dot p)
    {
        boolean databaseFlush = false;
        // A pending stroke of a known page is closed and stored on that page before the switch.
        if(pageId != -1 && (noteType != p.noteId || pageNumber != p.pageId) && dotArray.size() > 0)
        {
        	dotArray.add(Dot.makeUpDot(dotArray.get(dotArray.size()-1)));
        	insertStrokeDotsArray(dotArray);
        }
        // A new noteId also clears the page ids, so the next block then resolves the page inside
        // the new notebook.
        if(notebookId == -1 || noteType != p.noteId)
        {
            noteType = p.noteId;
            notebookId = NoteStore.Notebooks.getActiveNotebookId(mContext, p.noteId, true);
            pageId = -1;
            pageNumber = -1;
            databaseFlush = true;
        }   
        
        if(pageId == -1 || pageNumber != p.pageId)
        {
            pageNumber = p.pageId;
            pageId = NoteStore.Pages.getPageIdOrInsertPageIfNotExists(resolver, notebookId, noteType, p.pageId, true);
            databaseFlush = true;
        }
        // Dots still pending here were buffered before a reset, so their page is unknown.
        if(databaseFlush && dotArray.size() > 0)
        {
        	// Example: a stroke on page 3 is buffered, reset runs, and the next dot is on page 5;
        	// the first block is skipped, the ids now point at page 5, and insertStrokeDotsArray
        	// sees the last dot's page 3 differ and looks page 3 up again.
        	Dot sendUpDot = Dot.makeUpDot(dotArray.get(dotArray.size()-1));
        	dotArray.add(sendUpDot);
        	insertStrokeDotsArray(dotArray);
        }
    }
    
    /**
     * Returns 0 for an empty list, -1 when the provider gives back no URI, otherwise the new
     * stroke row id.
     */
    private long insertStrokeDotsArray(ArrayList<Dot> dots)
    {
    	int dotCount = dots.size();
    	
    	if(dotCount == 0){
    		return 0;
    	}
    	    	
        Uri result = null;
        ByteArrayOutputStream bos = new ByteArrayOutputStream(dotCount * 16);
        try
        {
            for (Dot item : dots) {
                byte[] output = item.toByteArray(16);
                bos.write(output);
            }
            
            Dot first = dots.get(0);
            Dot last = dots.get(dots.size()-1);
            
            // Thickness comes from the current pen setting, while color is taken from the first
            // dot.
            int thickness = NoteStore.Pens.getPenInfo(mContext.getContentResolver()).size;
            int color = first.color;
            
            // Resolves the notebook and page of the stroke again if it was buffered before a reset.
            long strokeNotebookId = notebookId;
            long strokePageId = pageId;
            if (notebookId == -1 || noteType != last.noteId || pageNumber != last.pageId) {
                strokeNotebookId = NoteStore.Notebooks.getActiveNotebookId(mContext, last.noteId, true);
                strokePageId = NoteStore.Pages.getPageIdOrInsertPageIfNotExists(resolver, strokeNotebookId, last.noteId, last.pageId, true);
            }
            
            ContentValues values = new ContentValues();
            values.put("dots", bos.toByteArray());
            values.put("color", color);
            values.put("thickness", thickness);
            values.put("page_id", strokePageId);
            values.put("start", first.timestamp);
            values.put("end", last.timestamp);
            values.put("type", 100);

            result = resolver.insert(NoteStore.Strokes.getContentUri(), values);
            
            if (result != null)
            {
            	String uri = result.toString();
            	int number = 0;
            	try{
            		// If the last URI segment is not a number, the Strokes2 row is still inserted
            		// with stroke_id 0.
            		number = Integer.parseInt(uri.substring(uri.lastIndexOf('/') + 1));
        		}catch(NumberFormatException e){ e.printStackTrace(); }
                        
                ContentValues addValue = new ContentValues();
            	addValue.put("stroke_id", number);
            	addValue.put("transfer_type", 1);
            	addValue.put("dot_count", last.dotCount);
            	addValue.put("total_image_count", last.totalImgCount);
            	addValue.put("process_image_count", last.processImgCount);
            	addValue.put("success_image_count", last.successImgCount);
            	addValue.put("send_image_count", last.sendImgCount);
            	resolver.insert(NoteStore.Strokes2.getContentUri(), addValue);
            }
            
            ContentValues values2 = new ContentValues();
            values2.put("date_modified", last.timestamp);

            // The notebook row chosen is the one the stroke was stored under, and its
            // date_modified becomes the stroke's end time.
            resolver.update(NoteStore.Notebooks.getContentUri(), values2, "_id=" + strokeNotebookId, null);
            
            
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        
        // The buffer is cleared after the catch, so a stroke that failed to serialize is dropped;
        // this.dotCount is the field, not the local of the same name.
        dots.clear();
        this.dotCount = 0;
        if (result == null) return -1;
        return Long.valueOf(result.getLastPathSegment());
    }
}
