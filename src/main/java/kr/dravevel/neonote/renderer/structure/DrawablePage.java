/*
 * Holds the drawing state of one note page: the pen stroke in progress, kept in fixed-size point
 * arrays; the lists of newly written and loaded ("archived") strokes; and three screen-sized
 * bitmaps (first, second and zoom buffers). Incoming points go through AddPointToCurrStroke and
 * CloseCurrStroke. Each point is drawn at once onto the first buffer, and each finished stroke is
 * added to the new-stroke list. A full redraw paints the background and every stroke into the
 * second buffer, and optionally the zoom buffer, either inline or through AsyncPageRenderer, whose
 * callbacks return here. The second buffer is then copied into the first, and an invalidate of the
 * bound DrawableView is posted to the main thread. Page loading runs AsyncPageLoader, whose
 * completion appends to the archived list and starts an async redraw; separate lock objects guard
 * each stroke list and the first-buffer swap.
 */
package kr.dravevel.neonote.renderer.structure;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedList;

import kr.dravevel.neonote.Constant;
import kr.dravevel.neonote.R;
import kr.dravevel.neonote.model.NNStroke;
import kr.dravevel.neonote.noteserver.NoteChecker;
import kr.dravevel.neonote.renderer.DrawableView;
import kr.dravevel.neonote.renderer.async.AsyncPageLoader;
import kr.dravevel.neonote.renderer.async.AsyncPageRenderer;
import kr.dravevel.neonote.renderer.global.GlobalValue;
import kr.dravevel.neonote.util.FileUtils;
import kr.dravevel.sdk.metadata.MetadataCtrl;
import kr.dravevel.sdk.metadata.structure.Symbol;
import kr.dravevel.sdk.util.NLog;

/**
 * Note Drawable Instance
 */
@SuppressLint("NewApi")
public class DrawablePage implements AsyncPageLoader.AsyncPageLoaderListener, AsyncPageRenderer.AsyncPageRendererListener
{
	// ///////////////////////////////////
	// Public Vars

	public Object mLockBackBuffer = new Object(); // for Buffer Copy
	/**
	 * Guards mArchivedStrokes while it is cleared, appended to on load completion and iterated by
	 * the synchronous redraw.
	 */
	public Object mLockArchivedStrokes = new Object();
	/**
	 * Guards mNewStrokes for every add, clear and redraw iteration.
	 */
	public Object mLockNewStrokes = new Object();

	/**
	 * View updates are posted through this handler so they run on the main thread, whichever
	 * thread finished the redraw.
	 */
	public  Handler uiHandler = new Handler(Looper.getMainLooper()); //ui thread handler

	// Current Stroke
	protected static final int NN = 1024;
	static final float pressure_for_current_stroke = 100.0f;

	/**
	 * Number of valid points in the current stroke; entries 0..mN-1 of mX, mY, mP and mTS belong
	 * to it.
	 */
	public 	int mN = 0;
	/**
	 * Parallel arrays of capacity NN (1024): point i is (mX[i], mY[i]) in paper units, with
	 * pressure mP[i] narrowed to short and timestamp mTS[i].
	 */
	public 	float[] mX = new float[NN];
	public 	float[] mY = new float[NN];
	public 	short[] mP = new short[NN];
	public 	long[] mTS = new long[NN];
	/**
	 * Set by clearAllContents and reset by each added point; drawWithStraightLine draws a lone dot
	 * only while this is false.
	 */
	boolean isCleared = false;

	/**
	 * Only type 0 is drawn live on the first buffer, and type 1 flushes its buffer at half
	 * capacity.
	 */
	public int mCurrentStrokeType = 0;

	// Temp Current Stroke
	public float[] temp_mX = new float[NN];
	/**
	 * Screen-drawing copies of the current points; for notes of kind 2 they are shifted by the
	 * note offsets, so mX and mY stay unshifted.
	 */
	public float[] temp_mY = new float[NN];
	public short[] mTempP = new short[NN];
	public long[] mTempTS = new long[NN];

	// Paint and Bitmap 1st&2nd
	private final Paint mFountainPaint = new Paint();
	/**
	 * Pen width and colour of the stroke now being collected; CreateStroke replaces them only
	 * after pending points have been saved with the old values.
	 */
	private int mPenThickness = 1;
	private int mPenColor = Color.BLACK;

	// NewStrokes for Saving 
	private LinkedList<NNStroke> mNewStrokes = new LinkedList<NNStroke>();
	public LinkedList<NNStroke> mTempStrokes = new LinkedList<NNStroke>();
	// Archived Strokes for Loading and Displaying
	private LinkedList<NNStroke> mArchivedStrokes = new LinkedList<NNStroke>();

	/**
	 * -1 means no page is set; the background image and the view-size redraw are skipped while the
	 * note type or page number is -1.
	 */
	public  int m_note_type = -1;
	public  int m_page_number = -1;
	public  long m_page_id = -1;

	/**
	 * Reset to -1 by recyclePreview.
	 */
	public 	int m_preview_notetype = -1;
	public 	int m_preview_page_number = -1;

	/**
	 * Paper size in paper-code units, -1 until setPaperSizeAndOffset; calcPaperScale does nothing
	 * while the width is not positive.
	 */
	public float m_papercode_width = -1;
	public float m_papercode_height = -1;
	/**
	 * Paper-code origin, subtracted (after scaling) from every stroke coordinate when drawing.
	 */
	public float m_papercode_offset_x = 0;
	public float m_papercode_offset_y = 0;

	/**
	 * Screen pixels per paper unit when the paper is fitted into the view; computed by
	 * calcPaperScale.
	 */
	public float m_paperscale = 1.0f;

	/**
	 * Offsets that centre the fitted paper in the view; the zoom buffer is always drawn at these.
	 */
	public float m_offsetXorigin = 0.f;
	public float m_offsetYorigin = 0.f;

	public int m_screen_width = -1;
	public int m_screen_height = -1;
	/**
	 * User zoom applied on top of m_paperscale, with the current pan offsets; calcPaperScale
	 * resets all three when the fit scale changes.
	 */
	public float m_scale = 1.f;
	public float m_offsetX = 0.f;
	public float m_offsetY = 0.f;

	private boolean m_bDebugMode = false;

	// Bitmap for frame buffer
	public Bitmap m_bitmap = null;
	/**
	 * First buffer, the one the view displays; the current stroke is drawn onto it point by point.
	 */
	public Canvas m_canvas = null;

	/**
	 * Second buffer, the target of full redraws, copied into the first buffer when a redraw is
	 * done.
	 */
	public Bitmap m_bitmap_2nd = null;
	public Canvas m_canvas_2nd = null;

	/**
	 * Zoom buffer: the whole page at scale 1 placed at the origin offsets, independent of user
	 * zoom and pan.
	 */
	public Bitmap m_bitmap_zoom = null;
	public Canvas m_canvas_zoom = null;

	/**
	 * While non-null, redraws paint this preview into the zoom buffer; a completed async redraw
	 * drops the reference.
	 */
	public Bitmap m_bm_preview = null;
	/**
	 * Page background image, already scaled to paper size times m_paperscale; loaded lazily by the
	 * synchronous redraw and discarded whenever the buffers are recreated.
	 */
	private Bitmap m_bitmap_original = null;


	/**
	 * Set by initStroke or a finished load; strokes are redrawn only while it is true, and a load
	 * request for the same page reuses the page while it is true.
	 */
	public boolean mRealPageLoaded = false;

	/**
	 * Cleared when an async redraw starts; set on the main thread once the second buffer has been
	 * copied.
	 */
	public boolean m_b2ndBufferReady = false;
	public DrawableView m_pageView = null;

	private AsyncPageRenderer m_asyncDrawer = null;
	private AsyncPageLoader m_asyncPageLoader = null;
	
	private StrokeDrawer mDrawer = null;
	/**
	 * Number of new strokes drawn by the last synchronous redraw that passed the timestamp filter.
	 */
	public int m_nDrawNewStrokeCountCanvas_2nd = 0;
	/**
	 * When true, a page load keeps mNewStrokes instead of clearing it.
	 */
	public boolean m_bTempSave = false;
	
	// ///////////////////////////////////

	public DrawablePage()
	{
		// Pen settings are read before initPaints because the paint takes its colour from
		// mPenColor.
		GlobalValue gv = GlobalValue.getInstance();
		mPenThickness = gv.gPenThickness;
		mPenColor = gv.gColor;
		initPaints();
		mDrawer = new StrokeDrawer();
	}

	public void bindView(DrawableView view){
		m_pageView = view;
	}
	
	public Context getCurrentContext() {
		// Null when no view is bound, which includes after clearAllContents.
		if (m_pageView == null) return null;
		return m_pageView.getContext();
	}
	
	private DrawablePageListener listener;
	public void setDrawablePageListener(final DrawablePageListener listener)
	{
		this.listener = listener;
	}

	private onViewSizeChangeListener viewSizeChangeListener;

	public void setViewSizeChangeListener(final onViewSizeChangeListener viewSizeChangeListener){
		this.viewSizeChangeListener = viewSizeChangeListener;
	}
	
	/**
	 * Tear-down: cancels both tasks, recycles all bitmaps, drops the point arrays and both stroke
	 * lists, and unbinds the view, listener and drawer.
	 */
	public void clearAllContents()
	{
		NLog.d("clearAllContents");
		
		recyclePreview();
		
		// Tasks are cancelled and dropped before the bitmaps are recycled, so the next load or
		// redraw creates fresh tasks.
		if (m_asyncDrawer != null) m_asyncDrawer.cancel(true);
		m_asyncDrawer = null;
		if (m_asyncPageLoader != null) m_asyncPageLoader.cancel(true);
		m_asyncPageLoader = null;

		initBitmaps();

		mX = null;
		mY = null;
		mP = null;
		mTS = null;
		mN = 0;
		mCurrentStrokeType = 0;
		nDrawnPoints = 0;
		isCleared = true;

		synchronized (mLockNewStrokes)
		{
			mNewStrokes.clear();
			mNewStrokes = new LinkedList<NNStroke>();
		}


		synchronized (mLockArchivedStrokes)
		{
			mArchivedStrokes.clear();
			mArchivedStrokes = new LinkedList<NNStroke>();
		}

		mRealPageLoaded = false;
		m_page_id = -1;
		m_page_number = -1;
		
		listener = null;
		m_pageView = null;
		mDrawer = null;
		
		m_canvas = null;
		m_canvas_zoom = null;

		m_canvas_2nd = null;


	}

	/**
	 * Recycles and nulls every owned bitmap. The canvases are not reset here; createBitmapsIfNull
	 * assigns new ones when it reallocates.
	 */
	public void initBitmaps()
	{
		if (m_bitmap != null)
		{
			if (!m_bitmap.isRecycled())
				m_bitmap.recycle();
			m_bitmap = null;
		}
		if (m_bitmap_2nd != null)
		{
			if (!m_bitmap_2nd.isRecycled())
				m_bitmap_2nd.recycle();
			m_bitmap_2nd = null;
		}

		if (m_bm_preview != null)
		{
			if (!m_bm_preview.isRecycled())
				m_bm_preview.recycle();
			m_bm_preview = null;
		}

		if (m_bitmap_zoom != null)
		{
			if (!m_bitmap_zoom.isRecycled())
				m_bitmap_zoom.recycle();
			m_bitmap_zoom = null;
		}
		if (m_bitmap_original != null)
		{
			if (!m_bitmap_original.isRecycled())
				m_bitmap_original.recycle();
			m_bitmap_original = null;
		}
	}

	/**
	 * @return LinkedList<NNStroke>
	 */
	public LinkedList<NNStroke> getNewStrokes()
	{
		// Returns the live list, not a copy; iterate it under mLockNewStrokes as the rest of this
		// class does.
		return mNewStrokes;
	}

	/**
	 * @return LinkedList<NNStroke>
	 */
	public LinkedList<NNStroke> getArchivedStrokes()
	{
		return mArchivedStrokes;
	}

	// ///////////////////////////////////
	// Bitmap Graphic Buffer

	public void Clear1stFrameBuffer()
	{
		// Paints opaque white over the whole first buffer.
		drawDetailViewBackground(m_canvas);
	}

	// ///////////////////////////////////
	// Page Management

	public void initStroke(int notebook_id, int page_number)
	{
		// Marks the page as loaded with empty lists and runs no loader, so later redraws show only
		// the background and strokes added afterwards.
		m_note_type = notebook_id;
		m_page_number = page_number;
		synchronized (mLockNewStrokes)
		{
			mNewStrokes.clear();
		}

		synchronized (mLockArchivedStrokes)
		{
			mArchivedStrokes.clear();
		}
		
		mRealPageLoaded = true;
	}

	public void loadPageStrokesAsync(long pgID, int noteid, int pageNum, boolean bForce,long page_id)
	{
		// Convenience form: no view-size change and no temp save, so new strokes are cleared on a
		// real load.
		loadPageStrokesAsync(pgID,  noteid,  pageNum,  bForce, page_id, false, false);
	}
	
	public void loadPageStrokesAsync(long pageId, int noteid, int pageNum, boolean bForce,long page_id, boolean isViewSizeChanged, boolean bTempSave)
	{
		// Any earlier load is cancelled so that only this request is pending.
		if (m_asyncPageLoader != null)
		{
			m_asyncPageLoader.cancel(true);
		}

		if (m_preview_notetype == noteid && m_preview_page_number == pageNum)
		{
			
		}

		// Reuse case. For example, with note 5 page 3 already loaded, a call for 5/3 with bForce
		// false only starts an async redraw and returns without reloading.
		if (this.m_note_type == noteid && this.m_page_number == pageNum && this.mRealPageLoaded && !bForce)
		{
			NLog.d("[Time Check] RedrawFrameBuffer REUSE Page page : " + this.m_page_id +  "time : " + System.currentTimeMillis());
			RedrawFrameBuffer(true);
			NLog.d("[DrawablePage] load Page page:" + this.m_page_id + "REUSE this page");
			return;
		}

		NLog.d("[Time Check] Page Load start page : " + this.m_page_id +  "time : " + System.currentTimeMillis());
		
		// Cleared before the new load so that redraws made in between skip strokes until the
		// completion callback sets it again.
		mRealPageLoaded = false;

	
		m_note_type = noteid;
		m_page_number = pageNum;
		this.m_page_id = page_id;
		NLog.d("[DrawablePage] load Page m_note_type=" + this.m_note_type + " page:" + m_page_number + "begin");

		this.m_bTempSave = bTempSave;
		synchronized (mLockNewStrokes)
		{
			// With temp save, strokes written before the load survive it and are drawn together
			// with the loaded ones.
			if (!this.m_bTempSave) mNewStrokes.clear();
		}

		synchronized (mLockArchivedStrokes)
		{
			mArchivedStrokes.clear();
		}
		NLog.d("[DrawablePage] m_threadPageLoder.executeOnExecutor :" + pageId + ", " + pageNum + ", CPU count:" + Runtime.getRuntime().availableProcessors());
		// The loader receives this object both as listener and as page source (see
		// onGetDrawablePage).
		m_asyncPageLoader = new AsyncPageLoader(this, this);
		m_asyncPageLoader.setViewSizeChanged(isViewSizeChanged);
		// On API 11 and later the thread-pool executor lets loads run in parallel with renderer
		// tasks; older platforms use plain execute.
		if (Build.VERSION.SDK_INT >= 11)
			m_asyncPageLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, page_id);
		else
			m_asyncPageLoader.execute( page_id);
	}

	@Override
	public void onNotifyPageLoadingComplete(long pageId, ArrayList<NNStroke> strokes,boolean isViewSizeChanged)
	{
		// A null list is ignored, so mRealPageLoaded stays false and nothing is redrawn.
		if (strokes == null)
			return;
		createBitmapsIfNull();
		synchronized (mLockArchivedStrokes)
		{
			// Loaded strokes are appended, and the async redraw with forced zoom buffer is started
			// while still holding the archived lock.
			mArchivedStrokes.addAll(strokes);
			mRealPageLoaded = true;

			NLog.d("[Time Check] onNotifyPageLoadingComplete page : " + this.m_page_id + "mArchivedStrokes:"+mArchivedStrokes.size() +  "time : " + System.currentTimeMillis()+"isViewSizeChanged="+isViewSizeChanged);
			RedrawFrameBuffer(true, true, isViewSizeChanged);
		}
		NLog.i("[DrawablePage] Load Page p:" + pageId + " LOADED");

	}

	@Override
	public void onNotifyPageLoadingCancelled(long pageId)
	{
		// With the flag cleared, redraws skip stroke drawing until another page is loaded or
		// initialised.
		mRealPageLoaded = false;
		NLog.i("[DrawablePage] Load Page p:" + pageId + " CANCELLED");

	}

	public void setPaperSizeAndOffset(float width, float height, float offset_x, float offset_y)
	{

		this.m_papercode_width = width;
		this.m_papercode_height = height;
		this.m_papercode_offset_x = offset_x;
		this.m_papercode_offset_y = offset_y;

		// The fit scale depends on paper and screen size, so it is recomputed whenever either one
		// changes.
		calcPaperScale();

	}

	// ///////////////////////////////////
	// Stroke Management

	public synchronized void AddStrokeToNewStrokes(final NNStroke strk)
	{
		// Takes both the instance monitor and the list lock; addNewStrokes takes only the list
		// lock.
		synchronized (mLockNewStrokes)
		{
			mNewStrokes.add(strk);
		}
	}
	

	public void CreateStroke(int c_penIndex, int c_pen_size, int c_pen_color, int type)
	{
		// Same as the full form with the library timestamp rather than the current time.
		CreateStroke(c_penIndex, c_pen_size, c_pen_color, type, false);
	}
	
	/**
	 * Pending points are saved first with the previous mPenThickness and mPenColor; the new size and
	 * colour apply from the next stroke.
	 */
	public void CreateStroke(int c_penIndex, int c_pen_size, int c_pen_color, int type, boolean isCurrentTime)
	{
		// Pending points become a stroke using the old pen values; an async redraw with forced
		// zoom buffer then shows it.
		if (mN > 0)
		{
			// Logs only the pressure of each pending point.
			for(int p = 0 ; p != mN ; p++ ) {
				NLog.d("CreateStroke mN="+p+"mP[p]="+(int)mP[p]);
			}
			
			final NNStroke strk;
			if (isCurrentTime){
				 strk  = new NNStroke(System.currentTimeMillis(),mPenThickness, mPenColor, mX, mY, mP, mTS,0,mN,type);
			}else{
				 strk  = new NNStroke(mPenThickness, mPenColor, mX, mY, mP, mTS,0,mN,type);
			}
			
			// The stroke is tagged with the page identity; the redraw looks up the note kind from
			// notebook_type.
			strk.isSoftwareCalibration = true;
			strk.page_id = this.m_page_id;
			strk.page_number = this.m_page_number;
			strk.notebook_type = this.m_note_type;
			
			NLog.d ("CreateStroke add");
			addNewStrokes(strk);

			mN = 0;
			nDrawnPoints = 0;

			RedrawFrameBuffer(true, true);
		}

		// Reset even when nothing was pending, so the next point always lands at index 0.
		mN  = 0;
		nDrawnPoints  = 0;

		this.mPenThickness = c_pen_size;
		this.mPenColor = c_pen_color;
		mCurrentStrokeType = type;

		// Only type 0 is drawn live; with no points this just resets nDrawnPoints, or draws
		// nothing after clearAllContents.
		if (type == 0) {
			drawCurrentStroke();
		}
	}

	public void AddPointToCurrStroke(float x, float y, int p, long t,int type){
		AddPointToCurrStroke(x, y, p, t,type, false);
	}
	
	public void AddPointToCurrStroke(float x, float y, int p, long t,int type, boolean isCurrentTime)
	{
		// Flush the current stroke once the point buffer is full (half size for type 1)
		if ((type != 1 && mN >= NN - 1) || (type == 1 && mN >= (NN /2)-1))
		{

			// On overflow the incoming point ends the flushed stroke and is stored again below as
			// index 0 of the next one, so the pieces join. For example, type 0 with mN 1023
			// flushes 1024 points; type 1 flushes at mN 511, giving 512.
			mX[mN] = x;
			mY[mN] = y;
			mP[mN] = (short) p;
			mTS[mN] = t;
			mN++;

			final NNStroke strk;
			if (isCurrentTime){
				strk  = new NNStroke(System.currentTimeMillis(),mPenThickness, mPenColor, mX, mY, mP, mTS,0,mN,type);
			}else{
				strk  = new NNStroke(mPenThickness, mPenColor, mX, mY, mP, mTS,0,mN,type);
			}
			strk.isSoftwareCalibration = true;
			strk.page_id = this.m_page_id;
			strk.page_number = this.m_page_number;
			strk.notebook_type = this.m_note_type;
			
			NLog.d ("AddPointToCurrStroke add = "+type+",mN="+mN);

			addNewStrokes(strk);

			mN = 0;
			nDrawnPoints = 0;

			RedrawFrameBuffer(true, true);
		}


		// A point has been stored, so a single-point stroke can now be drawn as a dot.
		isCleared = false;
		mX[mN] = x;
		mY[mN] = y;

		mP[mN] = (short) p;
		mTS[mN] = t;

		mN++;
		mCurrentStrokeType = type;
		// Only type 0 strokes are drawn live on the first buffer.
		if (type == 0) {
			drawCurrentStroke();
		}

	}

	public void CloseCurrStroke(float x, float y, int p, long t,int type){
		CloseCurrStroke(x, y, p, t,type,false);
	}
	/**
	 * Returns the saved stroke, or null when no points were collected.
	 */
	public NNStroke CloseCurrStroke(float x, float y, int p, long t,int type, boolean isCurrentTime)
	{
		NNStroke strk  = null;
		if (mN > 0)
		{
			// Only with isCurrentTime is the closing point appended; otherwise the stroke ends at
			// the last added point and x, y, p and t are ignored.
			if (isCurrentTime){
				isCleared = false;
				mX[mN] = x;
				mY[mN] = y;
				mP[mN] = (short) p;
				mTS[mN] = t;
				mN++;
			}
			

			// Pad short strokes up to three points
			if( mN == 1)
			{
				// One point is copied twice, giving three identical points.
				mN = 1;
				while( mN < 3)
				{
					mX[mN] = mX[mN-1];
					mY[mN] = mY[mN-1];
					mP[mN] = mP[mN-1];
					mTS[mN] = mTS[mN-1];
					
					mN++;
				}
			}
			else if( mN == 2)
			{
				// Two points: point 1 moves to index 2 and index 1 becomes the midpoint. For
				// example, x values 10 and 20 become 10, 15, 20; pressures 100 and 51 give 51 +
				// 49/2 = 75 in the middle.
				mX[mN] = mX[mN-1];
				mY[mN] = mY[mN-1];
				mP[mN] = mP[mN-1];
				mTS[mN] = mTS[mN-1];
				
				mX[1] = Math.min( mX[2] ,mX[0]) + Math.abs( mX[2]  - mX[0]) / 2f;
				mY[1] = Math.min( mY[2] ,mY[0]) + Math.abs( mY[2]  - mY[0]) / 2f;
				mP[1] = (short) ( Math.min( mP[2] ,mP[0]) + Math.abs( mP[2]  - mP[0]) /2);
				mTS[1] = (long) ( Math.min( mTS[2] ,mTS[0]) + Math.abs( mTS[2]  - mTS[0]) /2);
				mN++;
			}
			
			if (isCurrentTime){
				strk =  new NNStroke(System.currentTimeMillis(),mPenThickness, mPenColor, mX, mY, mP, mTS,0,mN,type);
			}else{
				 strk =  new NNStroke(mPenThickness, mPenColor, mX, mY, mP, mTS,0,mN,type);
			}
			strk.isSoftwareCalibration = true;
			strk.page_id = this.m_page_id;
			strk.page_number = this.m_page_number;
			strk.notebook_type = this.m_note_type;

			NLog.d ("AddPointToCurrStroke add ="+type+"strk.page_id"+strk.page_id);
			addNewStrokes(strk);
			
			mN = 0;
			nDrawnPoints = 0;
			// A loaded page draws the finished stroke straight onto the zoom buffer, then redraws
			// the other buffers asynchronously without forcing the zoom buffer.
			if (type == 0) {
				if( mRealPageLoaded == true) {
					drawNewStrokeZoomBuffer(strk);
					RedrawFrameBuffer(true);
				}
				else {
					RedrawFrameBuffer(true, true);
				}
			}     
		}
		return strk;
	}

	public void addNewStrokes(NNStroke stroke)
	{
		synchronized (mLockNewStrokes)
		{

			mNewStrokes.add(stroke);
		}
	}

	// ///////////////////////////////////
	// Async

	private void RedrawWithArchivedStrokes_ASYNC(boolean bZoomBufferForce)
	{
		// Async redraw without a view-size change.
		RedrawWithArchivedStrokes_ASYNC(bZoomBufferForce, false);
	}

	/**
	 * Replaces any running renderer. The new one gets the live stroke lists, the canvases and a
	 * snapshot of the current scales and offsets; its results come back through the onNotifyRedraw
	 * callbacks.
	 */
	private void RedrawWithArchivedStrokes_ASYNC(boolean bZoomBufferForce, boolean isViewSizeChanged)
	{


		if (m_asyncDrawer != null)
		{ 
			NLog.d("[Async Check] RedrawWithArchivedStrokes_ASYNC cancel !! m_asyncDrawer.bZoomBufferForce="+m_asyncDrawer.bZoomBufferForce+"isViewSizeChanged="+isViewSizeChanged);
			if (m_asyncDrawer.bZoomBufferForce) bZoomBufferForce = true;	// 이전 스레드가 Force 인데 간단히 현재것으로 바꾸면 문제가 될 수 있음			
			m_asyncDrawer.cancel(true);
		}
		
		// Stays false until copy2ndBufferTo1stBuffer posts its update.
		m_b2ndBufferReady = false;
		m_asyncDrawer = new AsyncPageRenderer( this, m_canvas_2nd, 
				m_canvas_zoom, m_bitmap_original, 
				mArchivedStrokes, mNewStrokes, 
				m_note_type, m_page_number, 
				m_scale, m_paperscale,
				m_papercode_width, m_papercode_height,
				m_papercode_offset_x, m_papercode_offset_y,
				m_offsetX, m_offsetY, m_offsetXorigin, m_offsetYorigin,
				m_screen_width, m_screen_height,
				m_bDebugMode,
				bZoomBufferForce) ;
		m_asyncDrawer.setViewSizeChanged(isViewSizeChanged);
		// On API 11 and later, runs on the thread pool so it does not queue behind other
		// AsyncTasks.
		if (Build.VERSION.SDK_INT >= 11)
			m_asyncDrawer.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 1);
		else
			m_asyncDrawer.execute(1);
	}

	@Override
	public void onNotifyRedrawCompleted(boolean isViewSizeChanged)
	{
		// Without a bound view nothing is copied, and the listener is not notified.
		if (m_pageView == null) return;
		m_bm_preview = null;	// 다시 그리고 preview 없어짐
		
		copy2ndBufferTo1stBuffer();
		
		// The copy has overwritten the first buffer, so the whole current stroke is drawn again,
		// starting from segment 0-1.
		nDrawnPoints = 0;
		drawCurrentStroke();
		NLog.d("[Time Check] onNotifyRedrawCompleted load Page page : " + this.m_page_id +  "time : " + System.currentTimeMillis()+",isViewSizeChanged"+isViewSizeChanged);
		notifyFinish();
	}

	@Override
	public void onNotifyRedrawCancelled()
	{
		if (m_bm_preview != null && !mRealPageLoaded)
		{

		}
	}

	@Override
	public void onNotifyRedrawPDFCompleted()
	{
		if (m_pageView == null) return;
		// The second buffer is copied only while no preview is shown and no real page is loaded.
		if (m_bm_preview == null && !mRealPageLoaded)
		{
			copy2ndBufferTo1stBuffer();
		}
	}


	
	/**
	 * Current Stroke Draw
	 */
	public void drawCurrentStroke() {
		// Skip until the canvas has been created
		if (m_canvas == null)
			return;
		// Converts the paper-code origin to screen pixels; for example, offset 10 at paperscale 2
		// and zoom 1.5 gives -30 px.
		float translatedCurrOffsetX = -m_papercode_offset_x * m_paperscale * m_scale;
		float translatedCurrOffsetY = -m_papercode_offset_y * m_paperscale * m_scale;
		
		drawStroke(m_canvas, m_scale, m_paperscale, m_offsetX + translatedCurrOffsetX, m_offsetY + translatedCurrOffsetY, m_bDebugMode);
	}

	public void RedrawWithPreview()
	{
		// Held so the preview paint does not overlap a buffer swap in createBitmapsIfNull or the
		// copy into the first buffer.
		synchronized (mLockBackBuffer)
		{
			if (m_pageView == null) return;
			if (m_canvas_zoom != null && m_bm_preview != null)
			{
				m_canvas_zoom.drawColor(Color.WHITE);
				// The preview is stretched into the area inset by the origin offsets on each side,
				// after the white fill.
				m_canvas_zoom.drawBitmap(m_bm_preview, null, new Rect((int) m_offsetXorigin, (int) m_offsetYorigin,
					m_canvas_zoom.getWidth() - (int) m_offsetXorigin, m_canvas_zoom.getHeight() - (int) m_offsetYorigin),
					null );
			}
		}
	}
	
	// ///////////////////////////////////
	// Sync
	
	public void RedrawWithArchivedStrokes_SYNC(final Canvas canvas, final LinkedList<NNStroke> tArchivedStrokes,
			final LinkedList<NNStroke> tNewStrokes, float scale, float paperscale, 
			float m_papercode_width, float m_papercode_height, 
			float offsetX, float offsetY, boolean bDebugMode, boolean bDrawArchive) throws InterruptedException
	{
		// No timestamp limit: every stroke is drawn.
		RedrawWithArchivedStrokes_SYNC(canvas, tArchivedStrokes, tNewStrokes, scale, paperscale, 
				m_papercode_width, m_papercode_height, offsetX, offsetY, bDebugMode, bDrawArchive, 0);
	}
	
	/**
	 * Draws archived strokes (if bDrawArchive) and then new strokes in list order. A limit of 0
	 * draws all of them; a nonzero limit draws strokes starting before it and stops at the first
	 * one that does not. The interrupt check before each stroke lets a cancelled task stop, and it
	 * clears the interrupt flag.
	 */
	public void RedrawWithArchivedStrokes_SYNC(final Canvas canvas, final LinkedList<NNStroke> tArchivedStrokes,
			final LinkedList<NNStroke> tNewStrokes, float scale, float paperscale, 
			float m_papercode_width, float m_papercode_height, 
			float offsetX, float offsetY, boolean bDebugMode, boolean bDrawArchive, long udp_last_int_length) throws InterruptedException
	{
		NLog.d("[Time Check] RedrawWithArchivedStrokes_SYNC Start: "+this.m_page_id + "time : " + System.currentTimeMillis());

		// Uses a fresh drawer, so it shares no stroke state with the live drawer in mDrawer.
		final StrokeDrawer drawer = new StrokeDrawer();

		if (bDrawArchive)
		{
			synchronized (mLockArchivedStrokes)
			{
				NLog.i("[DrawablePage] RedrawWithArchivedStrokes_SYNC tArchivedStrokes:"+tArchivedStrokes.size());
				for (final NNStroke stkT : tArchivedStrokes)
				{
					if (Thread.interrupted())
						throw new InterruptedException();
					if( stkT.ts_dot_start < udp_last_int_length || udp_last_int_length == 0 ) {		
						drawer.setStroke(stkT);
						drawer.redrawStroke(canvas, scale, paperscale, offsetX, offsetY, Constant.DEBUG_DRAW, udp_last_int_length);
					}
					else
						break;
				}
			}
		}


			synchronized (mLockNewStrokes)
			{
				NLog.i("[DrawablePage] RedrawWithArchivedStrokes_SYNC tNewStrokes:"+tNewStrokes.size());
				m_nDrawNewStrokeCountCanvas_2nd=0;
				for (final NNStroke stkT : tNewStrokes)
				{
					if (Thread.interrupted())
						throw new InterruptedException();
					
					if( stkT.ts_dot_start < udp_last_int_length || udp_last_int_length == 0 ) {
						int kind = MetadataCtrl.getInstance().getKind(stkT.notebook_type);

						// For kind-2 notes, type 0 strokes are drawn from a clone shifted by the
						// note offsets, leaving the stored stroke unchanged.
						if( stkT.type == 0 && kind == 2 ) {
							NNStroke stkTemp = stkT.clone();
							float offset_x = MetadataCtrl.getInstance().getNoteOffsetLeft(stkTemp.notebook_type );
							float offset_y = MetadataCtrl.getInstance().getNoteOffsetTop(stkTemp.notebook_type);
							for(int i=0; i < stkTemp.dot_count; i++) {
								stkTemp.mX[i] += offset_x;
								stkTemp.mY[i] += offset_y;
							}
							
							drawer.setStroke(stkTemp);
						}
						else {
							drawer.setStroke(stkT);
						}
						
						drawer.redrawStroke(canvas, scale, paperscale, offsetX, offsetY, Constant.DEBUG_DRAW, udp_last_int_length);
						// Counts only strokes actually drawn, so a timestamp limit lowers the
						// count.
						m_nDrawNewStrokeCountCanvas_2nd++;
					}
					else
						break;
				}
			}

			NLog.d("[Time Check] RedrawWithArchivedStrokes_SYNC End: " + this.m_page_id + "time : " + System.currentTimeMillis());
		}
	
	public void copy2ndBufferTo1stBuffer(){
		if (m_pageView == null) return;
		// The lock keeps the copy from overlapping a first-buffer swap in createBitmapsIfNull.
		synchronized (mLockBackBuffer)
		{
			
			if (m_bitmap_2nd != null && !m_bitmap_2nd.isRecycled())
			{
				
				m_canvas.drawBitmap(m_bitmap_2nd, 0, 0, null);
			}
			// On the main thread: marks the buffer ready, saves the previous view mode, switches
			// to REFRESH and invalidates.
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					if (m_pageView == null) return;
					m_b2ndBufferReady = true;
					m_pageView.m_prevMode = m_pageView.m_Mode;
					m_pageView.m_Mode = DrawableView.RendererMode.REFRESH;
					m_pageView.invalidate();
				}
			});

		}
	}
	public void drawNewStrokeZoomBuffer(NNStroke strk)
	{
		// A view never laid out (the hidden live thumbnail) has no zoom buffer yet.
		if (m_canvas_zoom == null)
			return;
		// The zoom buffer ignores user zoom: offsets use m_paperscale only and are placed at the
		// origin offsets, with scale 1 passed below.
		float translatedCurrOffsetX = -m_papercode_offset_x * m_paperscale;
		float translatedCurrOffsetY = -m_papercode_offset_y * m_paperscale;
		
		StrokeDrawer drawer = new StrokeDrawer();
		int kind = MetadataCtrl.getInstance().getKind(strk.notebook_type);

		if( strk.type == 0 && kind == 2 ) {
			// Shifted clone for kind-2 type 0 strokes, as in the synchronous redraw.
			NNStroke stkTemp = strk.clone();
			float offset_x = MetadataCtrl.getInstance().getNoteOffsetLeft(stkTemp.notebook_type );
			float offset_y = MetadataCtrl.getInstance().getNoteOffsetTop(stkTemp.notebook_type);
			for(int i=0; i < strk.dot_count; i++) {
				stkTemp.mX[i] += offset_x;
				stkTemp.mY[i] += offset_y;
			}
			
			drawer.setStroke(stkTemp);
		}
		else {
			drawer.setStroke(strk);
		}
		
		drawer.redrawStroke(m_canvas_zoom, 1, m_paperscale, translatedCurrOffsetX + m_offsetXorigin, translatedCurrOffsetY + m_offsetYorigin, Constant.DEBUG_DRAW);
	}
	// ///////////////////////////////////
	// Buffer Redraw Implicitly, Re-Get Stroke Info from Sync or Async

	public interface DrawablePageListener
	{
		void onFinish();
	}

	public interface onViewSizeChangeListener{
		void onViewSizeChange();
	}

	public enum PenStatus
	{
		UP, DOWN, MOVE
	}

	public void notifyFinish()
	{
		if (listener != null) {

			listener.onFinish();
		}
	}

	public void RedrawFrameBuffer( long udp_last_int_length)
	{
		// Synchronous redraw limited to strokes starting before the given timestamp.
		RedrawFrameBuffer(false, false, false, udp_last_int_length);
	}
	public void RedrawFrameBuffer(boolean bAsync)
	{
		RedrawFrameBuffer(bAsync, false, false, 0);
	}

	public void RedrawFrameBuffer(boolean bAsync, boolean bZoomBufferForce)
	{
		RedrawFrameBuffer(bAsync, bZoomBufferForce, false, 0);
	}
	
	public void RedrawFrameBuffer(boolean bAsync, boolean bZoomBufferForce, boolean isViewSizeChanged)
	{
		RedrawFrameBuffer(bAsync, bZoomBufferForce, isViewSizeChanged, 0);
	}
	
	public void RedrawFrameBuffer(boolean bAsync, boolean bZoomBufferForce, boolean isViewSizeChanged, long udp_last_int_length)
	{
		NLog.d ("[Time Check] RedrawFrameBuffer page : " + this.m_page_id + "m_note_type=" + this.m_note_type + " bAsync: " + bAsync + "bZoomBufferForce : " + bZoomBufferForce + "time : " + System.currentTimeMillis());
		NLog.d ("[Async Check] RedrawFrameBuffer bAsync: " + bAsync + "bZoomBufferForce : " + bZoomBufferForce + "isViewSizeChanged=" + isViewSizeChanged);

	// Nothing can be drawn until createBitmapsIfNull has made the second buffer.
	if( m_canvas_2nd == null )
			return;
		
		// A hidden view skips the redraw; a missing view does not.
		if (m_pageView != null && m_pageView.getVisibility() != View.VISIBLE) {
		
			return;
		}
		
		// Preview path: preview and new strokes go onto the zoom buffer, the current stroke onto
		// the first buffer, and the view mode is set to NONE. A loaded page is then still redrawn
		// below.
		if (m_bm_preview != null){
			if (m_pageView == null) return;
			RedrawWithPreview();
			
			synchronized (mLockNewStrokes)
			{
				for (NNStroke strk : mNewStrokes)
				{
					drawNewStrokeZoomBuffer(strk);
				}
			}
			nDrawnPoints = 0;
			drawCurrentStroke();
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					if (m_pageView == null) return;
					m_pageView.m_Mode = DrawableView.RendererMode.NONE;
					m_pageView.invalidate();
					NLog.d("[Time Check] RedrawFrameBuffer RedrawWithPreview : " );
				}
			});			
		}

		// Strokes are redrawn only for a loaded page; otherwise only the preview path above can
		// run.
		if (mRealPageLoaded)
		{
			NLog.i("[DrawablePage] Redraw Framebuffer realview");
			
			if (bAsync)
			{
				NLog.i("[DrawablePage] Redraw Framebuffer realview: async");
				RedrawWithArchivedStrokes_ASYNC(bZoomBufferForce, isViewSizeChanged);
			}		
			else
			{
				// Synchronous path: the second buffer is whitened, and the zoom buffer too when
				// forced.
				drawDetailViewBackground(m_canvas_2nd);
				int note_type = this.m_note_type;
				int page_number = this.m_page_number;
				if (bZoomBufferForce) drawDetailViewBackground(m_canvas_zoom);
				if (note_type != -1 && page_number != -1)
				{
					Context getcontext = getCurrentContext();

					// The scaled background is loaded once and reused until the buffers are
					// recreated.
					if( m_bitmap_original == null)
						m_bitmap_original = drawBackgroundSync(getcontext, note_type, page_number,m_paperscale, m_papercode_width, m_papercode_height);
					// No page image: if the note's page 0 image stream is also missing, a download
					// of the note is requested; otherwise the probe stream is closed. Strokes are
					// still drawn over the white background.
					if( m_bitmap_original == null ){
						InputStream is = FileUtils.getNoteImageInputStream(getcontext, note_type, 0);
						if( is == null ) {
							NoteChecker.getInstance(getcontext).downloadNote(note_type);
						}
						else {
							try { is.close(); } catch (Exception e) { e.printStackTrace(); }
						}
					}
					else {
					// Paper size in screen pixels at the current zoom, truncated to int; for
					// example, width 100 at paperscale 2.5 and zoom 1 gives 250.
					float paperWidth = (int) (m_papercode_width * m_scale * m_paperscale);
					float paperHeight = (int) (m_papercode_height * m_scale * m_paperscale);
					NLog.d("m_bitmap_original=" + m_bitmap_original.getWidth()+"h="+m_bitmap_original.getHeight());
					Rect rf = new Rect(0,0, m_bitmap_original.getWidth(),  m_bitmap_original.getHeight());
					RectF rfF = new RectF(m_offsetX ,m_offsetY , paperWidth + m_offsetX, paperHeight + m_offsetY);
					m_canvas_2nd.drawBitmap(m_bitmap_original, rf, rfF , null);
					if (bZoomBufferForce){
						// The background was scaled to paper size times m_paperscale, so drawing
						// it unscaled at the origin offsets matches zoom 1.
						m_canvas_zoom.drawBitmap(m_bitmap_original, (int)m_offsetXorigin, (int)m_offsetYorigin, null);
					}
					}
					}
					
					// Paper-code origin converted to screen pixels at the current zoom, then added
					// to the pan offset below.
					float modified_offset_x = -m_papercode_offset_x * m_paperscale * m_scale;
					float modified_offset_y = -m_papercode_offset_y * m_paperscale * m_scale;
					try
					{
						RedrawWithArchivedStrokes_SYNC(m_canvas_2nd, mArchivedStrokes,
								mNewStrokes, m_scale, m_paperscale,
								m_papercode_width, m_papercode_height, 
								modified_offset_x + m_offsetX, modified_offset_y + m_offsetY, m_bDebugMode, true, udp_last_int_length);
						
						if (bZoomBufferForce){
							// The zoom buffer is redrawn at scale 1, so the origin correction
							// leaves out m_scale.
							modified_offset_x = -m_papercode_offset_x  * m_paperscale;
							modified_offset_y = -m_papercode_offset_y  * m_paperscale;
								RedrawWithArchivedStrokes_SYNC(m_canvas_zoom, mArchivedStrokes,
										mNewStrokes, 1, m_paperscale,
										m_papercode_width, m_papercode_height, 
										modified_offset_x+m_offsetXorigin,modified_offset_y+m_offsetYorigin, m_bDebugMode, true, udp_last_int_length);
						}

						// Test overlay: markers for the symbols of the first archived stroke's
						// page are drawn onto the second buffer.
						if( Constant.TEST_SYMBOLS ) 						
						{
							if (mArchivedStrokes != null && mArchivedStrokes.size()>0) {
								NNStroke firstStroke = mArchivedStrokes.get(0);
								Symbol[] symbols = MetadataCtrl.getInstance().findApplicableSymbols(  firstStroke.notebook_type, firstStroke.page_number);
								if( symbols != null ) {
									Resources res = this.getCurrentContext().getResources();
									Bitmap marker = BitmapFactory.decodeResource(res, R.drawable.symbol_rect);
									drawSymbolOverlayImage_SYNC( this.m_canvas_2nd, this.m_scale, this.m_paperscale, modified_offset_x, modified_offset_y, m_offsetX, m_offsetY, symbols, marker) ;
								}
							}
						}
					
							// Copy, full current-stroke redraw and listener notification happen
							// only when no interrupt occurred.
							copy2ndBufferTo1stBuffer();
						nDrawnPoints = 0;
						drawCurrentStroke();
	
						notifyFinish();
					} catch( InterruptedException e)
					{
						e.printStackTrace();
					}

			}

		}
	}

	public void setDebugMode(boolean d)
	{
		m_bDebugMode = d;
	}

	public void onViewSizeChanged(int w, int h, int scrollX, int scrollY)
	{
		{
			// cur_w and cur_h always end equal to w and h; the bitmap size is only logged.
			int cur_w = 0;
			int cur_h = 0;
			
			if( m_bitmap == null ) {
				cur_w = 0;
				cur_h = 0;
			}
			else {
				cur_w = m_bitmap.getWidth();
				cur_h = m_bitmap.getHeight();
			}
			if (cur_w != w)
				cur_w = w;
			if (cur_h != h)
				cur_h = h;
			NLog.d("onViewSizeChanged curW=" + cur_w+";curH="+cur_h+";w="+w+";h="+h);
			int preWidth = m_screen_width;
			int preHeight = m_screen_height;
			
			m_screen_width = cur_w;
			m_screen_height = cur_h;

			
			// An unchanged size keeps the existing buffers; any change recycles them for
			// reallocation.
			if (preWidth == cur_w && preHeight == cur_h)
			{
			}
			else
			{
				initBitmaps();
			}

			calcPaperScale();

			if (m_note_type != -1 && m_page_number != -1)
			{
				// Called without a null check, so a size listener must be set before a page is
				// assigned.
				viewSizeChangeListener.onViewSizeChange();
				createBitmapsIfNull();
				RedrawFrameBuffer(true, true, true);
			}
		}

	}

	public void createBitmapsIfNull()
	{
		{
			NLog.d("createBitmapsIfNull m_screen_width="+m_screen_width+";m_screen_height="+m_screen_height);
			// The buffers take the recorded screen size; a failed allocation is caught and logged
			// below.
			if( m_screen_width != 0 && m_screen_height != 0)
			{	
				// If any of the three is missing, all three are reallocated.
				if( m_bitmap == null || m_bitmap_2nd == null || m_bitmap_zoom == null)
				{	
					int w = m_screen_width;
					int h = m_screen_height;

					try {
						Bitmap bitmap_temp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
						Canvas canvas_temp = new Canvas();
						canvas_temp.setBitmap(bitmap_temp);
						// Only the first-buffer swap is locked, matching the readers that use
						// mLockBackBuffer.
						synchronized (mLockBackBuffer)
						{
							m_bitmap = bitmap_temp;
							m_canvas = canvas_temp;
						}
				
						m_bitmap_2nd = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
						m_canvas_2nd = new Canvas();
						m_canvas_2nd.setBitmap(m_bitmap_2nd);
				
						if (m_bitmap_original != null)
						{
							if (!m_bitmap_original.isRecycled())
								m_bitmap_original.recycle();
						}
						// The cached background is discarded so the next synchronous redraw
						// reloads it at the current paper scale.
						m_bitmap_original = null;

						m_bitmap_zoom = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
						m_canvas_zoom = new Canvas();
						m_canvas_zoom.setBitmap(m_bitmap_zoom);
						// A shown preview is painted into the new zoom buffer at once.
						if (m_bm_preview != null){
							m_canvas_zoom.drawColor(Color.WHITE);
							m_canvas_zoom.drawBitmap(m_bm_preview, null, new Rect((int) m_offsetXorigin, (int) m_offsetYorigin,
								m_canvas_zoom.getWidth() - (int) m_offsetXorigin, m_canvas_zoom.getHeight() - (int) m_offsetYorigin),
								null );
						}

					} catch (Exception e) {
						// Buffers created before a failure stay assigned; the rest keep their old
						// values.
						NLog.e("[DrawablePage] onViewSizeChanged bitmap assign error", e);
					}
				}
			}
		}

	}

	/**
	 * Fits the paper into the screen by the smaller axis ratio and centres it. For example, screen
	 * 1080x1920 and paper 60x90 give ratios 18 and 21.33, so scale 18, X offset 0 and Y offset
	 * (1920-1620)/2 = 150. Only the screen and paper widths are checked for being positive.
	 */
	private void calcPaperScale()
	{
		if (m_screen_width > 0 && m_papercode_width > 0)
		{
			float widthScale = m_screen_width / m_papercode_width;
			float heightScale = m_screen_height / m_papercode_height;

			float scale = Math.min(widthScale, heightScale);

			m_offsetXorigin = (m_screen_width - m_papercode_width * scale) / 2;
			m_offsetYorigin = (m_screen_height - m_papercode_height * scale) / 2;
			// User zoom and pan are reset only when the fit scale actually changes; otherwise they
			// are kept.
			if (m_paperscale != scale) {
				m_offsetX = m_offsetXorigin;
				m_offsetY = m_offsetYorigin;
				m_scale = 1.0f;
			}
			m_paperscale = scale;


		}
	}

	public static void drawDetailViewBackground(Canvas canvas)
	{
		// Opaque white fill of the whole canvas.
		canvas.drawARGB(255, 255, 255, 255);
	}
	/**
	 * Decodes the page image and scales it to paper size times scale; the unscaled bitmap is
	 * recycled when a new one was made. A missing stream or any exception returns null.
	 */
	public static Bitmap drawBackgroundSync(Context context, int id, int page_number, float scale, float m_papercode_width,float  m_papercode_height)
	{
		try
		{		
			InputStream is = FileUtils.getNoteImageInputStream(context, id, page_number);
			if( is == null )
				return null;
			Bitmap bm = BitmapFactory.decodeStream(is);
			is.close();
			Bitmap newbm = Bitmap.createScaledBitmap(bm, (int)(m_papercode_width*scale), (int)(m_papercode_height*scale), true);
			
			if (newbm != bm)
				bm.recycle();
			return newbm;
		} catch (Exception e)
		{
			e.printStackTrace();
			System.gc();
			return null;
		}
	}
	
	public Rect getOriginalScreenRect()
	{
		// Fitted-paper rectangle at the origin offsets, grown by one pixel on each side and sized
		// with the current zoom.
		Rect rect = new Rect();		
		rect.top = (int) m_offsetYorigin - 1;
		rect.left = (int) m_offsetXorigin - 1;
		rect.bottom = (int) ((m_offsetYorigin + (m_papercode_height * m_paperscale * m_scale))) + 1;
		rect.right = (int) ((m_offsetXorigin + (m_papercode_width * m_paperscale * m_scale))) + 1;		
		return rect;
	}
	
	public Rect getScreenRect()
	{
		// Same as getOriginalScreenRect but at the current pan offsets.
		Rect rect1 = new Rect();
		rect1.top = (int) m_offsetY - 1;
		rect1.left = (int) m_offsetX - 1;
		rect1.bottom = (int) ((m_offsetY + (m_papercode_height * m_paperscale * m_scale))) + 1;
		rect1.right = (int) ((m_offsetX + (m_papercode_width * m_paperscale * m_scale))) + 1;		
		return rect1;
	}

	public void resetScaleAndOffset()
	{
		// Returns to the fitted, centred view that calcPaperScale set up.
		m_scale = 1;
		m_offsetX = m_offsetXorigin;
		m_offsetY = m_offsetYorigin;
	}
	
	public void copyZoomBackBufferToZoom() {
	}
	
	public void recyclePreview()
	{
		// Whitens the first buffer if it exists and drops the preview reference without recycling
		// the bitmap.
		m_preview_notetype = -1;
		m_preview_page_number = -1;
		// canvas initialized
		if (m_canvas != null)
		{
			Clear1stFrameBuffer();
		}
		if (m_bm_preview != null)
		{
			m_bm_preview = null;
		}
		mN = 0;
		mCurrentStrokeType = 0;
		nDrawnPoints = 0;
	}
	
	// ///////////////////////////////////
	// Paint Functions
	private void initPaints()
	{
		GlobalValue gv = GlobalValue.getInstance();
		// The debug paints are shared objects from GlobalValue, so width changes made here are
		// seen by other users.
		mDebugLinePaint = gv.mDebugLinePaint;
		mDebugCirclePaint = gv.mDebugCirclePaint;

		// Placeholder width; drawWithStraightLine sets the real width before each draw.
		mFountainPaint.setStrokeWidth(0.01f);
		mFountainPaint.setColor(mPenColor);
		mFountainPaint.setStrokeCap(Paint.Cap.ROUND);
		mFountainPaint.setStyle(Paint.Style.FILL);
		mFountainPaint.setAntiAlias(true);
	}

	// ///////////////////////////////////
	// Stroke Drawer for Debug Mode
	private Paint mDebugLinePaint = null;
	private Paint mDebugCirclePaint = null;

	private void drawStroke(final Canvas canvas, final float scale, final float paperSize, final float offsetX,
			final float offsetY, boolean debugMode)
	{
		// Debug mode shows every point; normal mode draws only new segments.
		if (debugMode)
		{
			drawWithLineAndCircle(canvas, scale * paperSize, offsetX, offsetY);
		} else
		{
			drawWithStraightLine(canvas, scale, paperSize, offsetX, offsetY);
		}
	}

	/**
	 * Draws lines between points and a circle at each point with radius between half and full
	 * max_size, depending on pressure. For example, fScale 64 gives line width 1 (2, capped) and
	 * max_size 8, so pressure 256 gives radius 8 and pressure 0 gives radius 4.
	 */
	private void drawWithLineAndCircle(final Canvas canvas, final float fScale, final float offsetX, final float offsetY)
	{
		if (mN < 1)
			return;
		
		float circle_max_size = 32f;
		float width = fScale / 32f;
		if (width > 1)
			width = 1;
		mDebugLinePaint.setStrokeWidth(width);
		for (int i = 0; i < mN - 1; i++)
		{
			canvas.drawLine(fScale * mX[i] + offsetX, fScale * mY[i] + offsetY,
					fScale * mX[i + 1] + offsetX, fScale * mY[i + 1] + offsetY, mDebugLinePaint);
		}
		float max_size = fScale / 8f;
		if( max_size > circle_max_size )
			max_size = circle_max_size;
		for (int i = 0; i < mN; i++)
		{
			canvas.drawCircle(fScale * mX[i] + offsetX, fScale * mY[i] + offsetY,
					(0.5f + 0.5f * (mP[i] / 256f)) * max_size, mDebugCirclePaint);
		}
	}

	// ///////////////////////////////////
	// Stroke Drawer Normal Mode
	public int nDrawnPoints = 0;
	/**
	 * @param canvas
	 * @param scale
	 * @param paperSize
	 * @param offsetX
	 * @param offsetY
	 */
	private void drawWithStraightLine(final Canvas canvas, final float scale, final float paperSize, final float offsetX,
			final float offsetY)
	{
		// Width is the pen thickness scaled for the zoom, times the newest point's pressure, so
		// one pressure applies to every segment drawn in this call.
		float fFactorPenWidth = StrokeDrawer.getScaledPenThickness(mPenThickness,  scale * paperSize);
		
		
		float paperSizeMulScale = scale * paperSize;

		// Pressure of the newest point; with mN 0 it falls back to mP[0].
		float nPressure = mN > 0 && mN <= NN ? mP[mN - 1] : mP[0];
		int nDot = mN;

		float fPenWidthByPressure = fFactorPenWidth;
		
			fPenWidthByPressure *= (float) nPressure;
		mFountainPaint.setStrokeWidth(fPenWidthByPressure);
		mFountainPaint.setColor(mPenColor);

		// Kind-2 notes shift the copies by the note offsets, matching what the redraw does to
		// stored strokes.
		int kind = MetadataCtrl.getInstance().getKind(m_note_type);
		
		if( mCurrentStrokeType == 0
				&& kind == 2)
		{
			for (int i = 0; i < nDot; i++)
			{
				temp_mX[i] = mX[i];
				temp_mY[i] = mY[i];
			}
			
			float offset_x = MetadataCtrl.getInstance().getNoteOffsetLeft(m_note_type);
			float offset_y = MetadataCtrl.getInstance().getNoteOffsetTop(m_note_type);
			
			for (int i = 0; i < nDot; i++)
			{
				
				temp_mX[i]+= offset_x;
				temp_mY[i]+= offset_y;
			}
		}
		else
		{
			for (int i = 0; i < nDot; i++)
			{
				temp_mX[i] = mX[i];
				temp_mY[i] = mY[i];
			}
		}
		
		if (nDot > 1)
		{
			// Draw only the segments added since the last call
			for (int i = nDrawnPoints + 1; i < nDot; i++) 
			{
				canvas.drawLine(paperSizeMulScale * temp_mX[i - 1] + offsetX, paperSizeMulScale * temp_mY[i - 1] + offsetY,
						paperSizeMulScale * temp_mX[i] + offsetX, paperSizeMulScale * temp_mY[i] + offsetY, mFountainPaint);
			}
			// Records the last drawn index. For example, with nDrawnPoints 4 and nDot 7 the loop
			// draws segments 4-5 and 5-6 and stores 6, so the next call starts at segment 6-7.
			nDrawnPoints = nDot - 1;
		} else if (isCleared == false)
		{
			// draw a point
			if (nDot == 0)
			{
				nDrawnPoints = 0;
				return;
			}
			// A single point is drawn as a zero-length line, which the round cap shows as a dot.
			final float stk_x = paperSizeMulScale * temp_mX[0] + offsetX;
			final float stk_y = paperSizeMulScale * temp_mY[0] + offsetY;
			canvas.drawLine(stk_x, stk_y, stk_x, stk_y, mFountainPaint);
			nDrawnPoints = 0;
		}
	}

	
	
	
	/**
	 * Stretches the marker bitmap over each symbol's rectangle, scaled like the strokes; crop-area
	 * symbols are skipped, and an interrupt stops the loop.
	 */
	private void drawSymbolOverlayImage_SYNC(Canvas canvas, float scale, float paperSize, float modified_offset_x, float modified_offset_y,
			float offsetX, float offsetY, Symbol[] symbols, Bitmap marker_bitmap) throws InterruptedException {

		for(Symbol symbol : symbols) {
			if (Thread.interrupted())
				throw new InterruptedException();

			if( symbol.getParam().equals("crop_area_common" ) )
				continue;
			if( symbol.getParam().equals("crop_area" ) )
				continue;
			
			NLog.d( "Test Symbol symbol.getParam()="+symbol.getParam()
					+ ",symbol.getX()"+symbol.getX()
					+ ",symbol.getY()"+symbol.getY() );
			Rect rf = new Rect(0 ,0 , marker_bitmap.getWidth(), marker_bitmap.getHeight());
			float scaled_x = symbol.getX() * scale * paperSize;
			float scaled_y = symbol.getY() * scale * paperSize;
			float scaled_width = symbol.getWidth() * scale * paperSize;
			float scaled_height = symbol.getHeight() * scale * paperSize;
			RectF rfF = new RectF(modified_offset_x + offsetX + scaled_x  ,modified_offset_y + offsetY +scaled_y
					, scaled_x + scaled_width + modified_offset_x + offsetX
					, scaled_y + scaled_height + modified_offset_y + offsetY);
			canvas.drawBitmap(marker_bitmap, rf, rfF , null);
		}
	}

	public void stopBackgroundJobs() {
	}

	/**
	 * Gives the loader and renderer this page object.
	 */
	@Override
	public DrawablePage onGetDrawablePage() {
		return this;
	}
}
