/*
 * Extends the drawable page with touch-driven pen and highlighter drawing, rectangle selection of
 * strokes, recoloring, thickness changes and deletion of the selection, plus an undo/redo history.
 * Touch input enters through onDeliverTouchEvent and is rendered in layers: the inherited second
 * bitmap is the base layer, the third bitmap composites it with the fourth (selected-stroke
 * overlay) and the in-progress path, and the result is copied to the visible first canvas, while a
 * zoom-select bitmap overlays the zoom canvas. Selection, edits and undo/redo run on daemon
 * threads and report back through EditablePageListener and a handler that invalidates the view.
 * History is kept as stacks of NEditData lists, one list per user action and keyed by stroke id,
 * and deleted strokes are parked in a map so undo and redo can reinsert them under fresh ids.
 */
package kr.dravevel.neonote.renderer.structure;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.MotionEvent;

import com.evtatec.iink.graphics.Point;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Stack;
import java.util.TimerTask;

import kr.dravevel.neonote.model.NNStroke;
import kr.dravevel.neonote.renderer.DrawableView;
import kr.dravevel.neonote.renderer.global.GlobalValue;
import kr.dravevel.sdk.util.NLog;

/**
 * Subclass of DrawablePage that adds the editing layer; most methods here assume
 * setEditablePageListener has been called and m_pageView is set, because several paths call them
 * without a null check.
 */
public class EditablePage extends DrawablePage {

    /**
     * Receives progress, selection-type and undo/redo-availability callbacks; these are invoked
     * from worker threads as well as from the handler below.
     */
    private EditablePageListener mEditablePageListener;

    /**
     * Third bitmap is the compositing buffer copied to the visible canvas; the fourth holds the
     * rendered selected strokes; zoom_select holds the selection overlay drawn over the zoom
     * canvas.
     */
    public Bitmap m_bitmap_3rd = null, m_bitmap_4th=null, m_bitmap_zoom_select=null;
    /**
     * Each canvas is bound to the bitmap of the same suffix; initSelectCanvas reuses the canvas
     * objects and only swaps the bitmaps underneath.
     */
    public Canvas m_canvas_3rd = null, m_canvas_4th = null, m_canvas_zoom_select=null;

    /** 획 선택기에 대한 페인트 */
    private final Paint mSelectorRectPaint = new Paint(), mSelectorFillPaint = new Paint();
    /** 하이라이트펜에 대한 페인트 */
    private final Paint mHighlightPaint = new Paint();
    /** 펜 획 그리기의 경우 페인트 */
    private final Paint mPencilPaint = new Paint();

    /**
     * Monitor guarding mSelectStrokes; held by chkSelectStroke, RedrawWithSelectStrokes_SYNC,
     * delete, changeColor, changeThickness, setEditMode and the selection-clearing worker.
     */
    public Object mLockSelectStrokes = new Object();
    /**
     * Created with the no-argument Handler constructor, so it posts to the looper of the thread
     * that constructs the page; onNotifyRedrawCompleted uses it to defer redrawing while a
     * selection exists.
     */
    public Handler editHandler = new Handler();
    /** 선택한 획 저장 배열 */
    public LinkedList<NNStroke> mSelectStrokes = new LinkedList<NNStroke>();

    // 삭제된 획 보관 맵
    private HashMap<Long, NNStroke> mDeleteStrokesMap = new HashMap<Long, NNStroke>();

    /**
     * Each entry is an ArrayList<NEditData> for one user action; mSaveStack is a snapshot of
     * mUndoStack taken by addDeleteStrokes, and getChangeIdList compares the two.
     */
    private Stack<Object> mUndoStack = new Stack<>(),
            mRedoStack = new Stack<>(),
            mSaveStack = new Stack<>();

    /**
     * Pending color/thickness edits for the current selection; they are recorded once, on the
     * first change, and committed to mUndoStack as a single entry by processSelectUndo when the
     * selection is released.
     */
    ArrayList<NEditData> undoTempList = new ArrayList<NEditData>();

    /**
     * Marshals the worker threads' results to the handler's thread; what 0 and 1 carry a
     * SelectedType in obj, 2 and 3 carry nothing.
     */
    private Handler mHandlerInvalidate = new Handler(){
        public void handleMessage(Message msg){
            super.handleMessage(msg);

            // Codes 0 and 1 come from the selection worker: both report the selection type,
            // disable undo/redo while a selection is active and hide the progress indicator; only
            // 0 also invalidates the view.
            if(msg.what == 0 || msg.what == 1) {
                EditablePage.SelectedType type = (EditablePage.SelectedType) msg.obj;

                mEditablePageListener.onSelected(type);
                mEditablePageListener.onActivateRedo(false);
                mEditablePageListener.onActivateUndo(false);

                if(msg.what == 0 && m_pageView != null) {
                    m_pageView.invalidate();
                }

                mEditablePageListener.onRequestProgress(false);
            }
            else if(msg.what == 2) {
                // Code 2 follows clearing a selection: repaint and hide progress.
                if (m_pageView != null) {
                    m_pageView.invalidate();
                }
                mEditablePageListener.onRequestProgress(false);
            }
            else if(msg.what == 3) {
                // Code 3 only repaints; the selection worker sends it before it has finished
                // building the overlay.
                if (m_pageView != null) {
                    m_pageView.invalidate();
                }
            }
        }
    };

    /** Available editing modes. */
    public enum EditMode{ SELECTOR, PEN, HIGHLIGHT, ZOOM}

    /**
     * ZOOM is the initial mode, so touches draw nothing until setEditMode switches to SELECTOR,
     * PEN or HIGHLIGHT.
     */
    private EditMode m_editMode = EditMode.ZOOM;

    /**
     * LOW selects a stroke only when one of its points lies inside the selection rectangle; MID
     * and HIGH also select strokes whose segments cross a rectangle edge.
     */
    public enum SelectChkLevel{LOW, MID, HIGH}
    public SelectChkLevel m_chkLevel = SelectChkLevel.MID;

    /**
     * startX/startY are set on ACTION_DOWN and endX/endY on ACTION_UP, in view pixels;
     * chkSelectStroke reads all four, and oldX/oldY hold the previous path point for curve
     * smoothing.
     */
    private float startX = 0, startY = 0;
    private float oldX, oldY;
    private float endX, endY;
    /**
     * Thickness and color are in stroke units and ARGB; the pen default is opaque (alpha 0xFF)
     * while the highlighter default has alpha 0x10, which keeps it translucent.
     */
    private int m_nPenThickness =1;
    private int m_nHighlightThickness=1;
    private int m_nPenColor = 0xFF191919;
    private int m_nHighlightColor = 0x10191919;

    /**
     * mSelectOn is true while a selection is shown; mSelectIng and mSelectClearIng are set while a
     * selection or clearing worker runs so that another ACTION_UP is ignored until it finishes.
     */
    private boolean mSelectOn = false, mSelectIng = false, mSelectClearIng = false;
	/**
	 * Screen-space path of the stroke being drawn, used only for the live preview; the stroke's
	 * stored points go through AddPointToCurrStroke.
	 */
	private Path mWritePath;

	/**
	 * Callbacks can arrive on a background thread, so implementations that touch views must post
	 * to the UI thread themselves.
	 */
	public interface EditablePageListener
    {
        public void onRequestProgress(boolean bShow);
        void onSelected(SelectedType type);
        void onActivateUndo(boolean aBool);
        void onActivateRedo(boolean aBool);
    }

    /**
     * EQUAL_All_ATTR means all selected strokes share color and thickness, EQUAL_COLOR_ATTR and
     * EQUAL_THICK_ATTR mean only one attribute is shared, and DIFF_ATTR means neither is.
     */
    public enum SelectedType {NONE, EQUAL_All_ATTR, EQUAL_COLOR_ATTR,
        EQUAL_THICK_ATTR, DIFF_ATTR}

    /**
     * 생성자
     */
    public EditablePage() {
        // Paints are configured right after the superclass constructor; bitmaps are not created
        // here but later by createBitmapsIfNull once the screen size is known.
        super();

        initPaints2();

        NLog.d("EditablePage EditablePage()");

        mWritePath = new Path();
    }

    /**
     * Recycles the three extra bitmaps and nulls them after the superclass does its own; the
     * canvases are kept, so createBitmapsIfNull can rebind them to new bitmaps.
     */
    public void initBitmaps()
    {
        super.initBitmaps();
        if(m_bitmap_3rd != null) {
            if (!m_bitmap_3rd.isRecycled())
                m_bitmap_3rd.recycle();
            m_bitmap_3rd = null;
        }
        if(m_bitmap_4th != null) {
            if (!m_bitmap_4th.isRecycled())
                m_bitmap_4th.recycle();
            m_bitmap_4th = null;
        }
        if(m_bitmap_zoom_select != null) {
            if (!m_bitmap_zoom_select.isRecycled())
                m_bitmap_zoom_select.recycle();
            m_bitmap_zoom_select = null;
        }
    }
    // 선택기, 펜, 하이라이트펜 모양에 대한 초기 설정
    public void initPaints2(){
        // Selector outline is a 4 px cyan square-capped stroke; the fill uses the same color at
        // alpha 100 so strokes under the rubber band stay visible.
        NLog.d("EditablePage initPaints ");
        // 획 선택기에 대한 페인트 관련 설정
        mSelectorRectPaint.setStrokeWidth(4);
        // Pen and highlighter widths set here are placeholders; drawNewStroke resets color and
        // width from the current settings before every draw.
        mSelectorRectPaint.setColor(0xFF1EFFF0);
        mSelectorRectPaint.setStrokeCap(Paint.Cap.SQUARE);
        mSelectorRectPaint.setStyle(Paint.Style.STROKE);

        mSelectorFillPaint.setColor(0xFF1EFFF0);
        mSelectorFillPaint.setStyle(Paint.Style.FILL);
        mSelectorFillPaint.setAlpha(100);

        // 펜 페인트 관련 설정
        mPencilPaint.setColor(m_nPenColor);
        mPencilPaint.setStyle(Paint.Style.STROKE);

        mPencilPaint.setStrokeWidth(m_nPenThickness);
        mPencilPaint.setStrokeCap(Paint.Cap.ROUND);

        // 하이라이트 페인트 관련 설정
        mHighlightPaint.setColor(m_nHighlightColor);
        mHighlightPaint.setStyle(Paint.Style.STROKE);
        mHighlightPaint.setStrokeWidth(m_nHighlightThickness);
        mHighlightPaint.setStrokeCap(Paint.Cap.ROUND);
    }

    /**
     * Creates each missing buffer at screen size in ARGB_8888, four bytes per pixel, so a
     * 1080×1920 screen costs 8,294,400 bytes per bitmap.
     */
    @Override
    public void createBitmapsIfNull() {
        super.createBitmapsIfNull();
        NLog.d("EditablePage createBitmapsIfNull ");
        if (m_bitmap_3rd == null) {
            int w = m_screen_width, h = m_screen_height;

            // A zero or negative size returns at once, leaving this and any later bitmap null; the
            // drawing paths check for null or recycled bitmaps before using them.
            if (w <= 0 || h <= 0) return;

            m_bitmap_3rd = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            m_canvas_3rd = new Canvas();

            m_canvas_3rd.setBitmap(m_bitmap_3rd);
        }

        if (m_bitmap_4th == null) {
            int w = m_screen_width, h = m_screen_height;

            if (w <= 0 || h <= 0) return;

            m_bitmap_4th = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            m_canvas_4th = new Canvas();

            m_canvas_4th.setBitmap(m_bitmap_4th);
        }

        if (m_bitmap_zoom_select == null) {
            int w = m_screen_width, h = m_screen_height;

            if (w <= 0 || h <= 0) return;

            m_bitmap_zoom_select = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            m_canvas_zoom_select = new Canvas();

            m_canvas_zoom_select.setBitmap(m_bitmap_zoom_select);
        }
    }

    /**
     * Recreating the fourth bitmap (and by default the zoom-select one) yields fresh transparent
     * buffers, which is how the selection overlay is erased.
     */
    private void initSelectCanvas() { initSelectCanvas(true); }
    /**
     * When bZoom is false only the fourth bitmap is reset and the zoom-select overlay is kept; if
     * the screen size is not positive, the fourth bitmap is left null.
     */
    private void initSelectCanvas(boolean bZoom) {
        if(m_bitmap_4th != null&& !m_bitmap_4th.isRecycled())
            m_bitmap_4th.recycle();
        m_bitmap_4th = null;

        int w = m_screen_width, h = m_screen_height;

        if(w > 0 && h > 0) {
            m_bitmap_4th = Bitmap.createBitmap(w, h ,Bitmap.Config.ARGB_8888);
            if(m_canvas_4th == null) m_canvas_4th = new Canvas();
            m_canvas_4th.setBitmap(m_bitmap_4th);

            // Returning here keeps the current zoom-select bitmap untouched.
            if(!bZoom) return;

            if(m_bitmap_zoom_select != null&& !m_bitmap_zoom_select.isRecycled())
                m_bitmap_zoom_select.recycle();
            m_bitmap_zoom_select = null;

            m_bitmap_zoom_select = Bitmap.createBitmap(w, h ,Bitmap.Config.ARGB_8888);
            if(m_canvas_zoom_select == null) m_canvas_zoom_select = new Canvas();
            m_canvas_zoom_select.setBitmap(m_bitmap_zoom_select);

            NLog.d("initSelectCanvas");
        }
    }

    /**
     * Copies and pastes from the second back buffer to the first back buffer.
     */
    public void copy2ndBufferTo1stBuffer()
    {
        // Drawing the base layer into the third buffer happens under mLockBackBuffer so it does
        // not interleave with other compositing of the same buffers.
        synchronized (mLockBackBuffer) {
            if(m_bitmap_2nd != null && !m_bitmap_2nd.isRecycled())
                m_canvas_3rd.drawBitmap(m_bitmap_2nd, 0, 0, null);
        }

        // The final composite and invalidate run on uiHandler, so m_pageView's mode change and
        // repaint happen on that handler's thread; the previous mode is saved in m_prevMode before
        // REFRESH is set.
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                copy3rdBufferTo1stBuffer();
                m_b2ndBufferReady = true;
                m_pageView.m_prevMode = m_pageView.m_Mode;
                m_pageView.m_Mode = DrawableView.RendererMode.REFRESH;

                m_pageView.invalidate();
            }
        });
    }

    /**
     * Lets the superclass fill the zoom canvas first, then overlays the selected-stroke bitmap so
     * the selection box stays visible when zoomed.
     */
    public void copyZoomBackBufferToZoom()
    {
        NLog.d("copyZoomBackBufferToZoom");
        super.copyZoomBackBufferToZoom();

        if(m_bitmap_zoom_select != null && !m_bitmap_zoom_select.isRecycled())
            m_canvas_zoom.drawBitmap(m_bitmap_zoom_select, 0, 0, null);
    }

    /**
     * Sets the page's edit mode.
     * @param mode Edit mode.
     */
    public void setEditMode(EditMode mode) {
        // 편집 모드가 변경되었을 때 선택된 획 외곽선이 남지 않도록, 미리 클리어 후 저장한다
        m_editMode = mode;
        // Changing mode drops the selection: pending color/thickness edits are committed to undo,
        // the overlay is erased and listeners are told that nothing is selected.
        mSelectOn = false;

        // processSelectUndo is called without bActive, so it sends no callbacks; the undo/redo
        // buttons are re-enabled here from the stack sizes instead.
        synchronized (mLockSelectStrokes) {
            if(mSelectStrokes.size() > 0)
            {
                initSelectCanvas();
                processSelectUndo();

                if(mRedoStack.size() > 0)
                    mEditablePageListener.onActivateRedo(true);
                if(mUndoStack.size() > 0)
                    mEditablePageListener.onActivateUndo(true);
            }
            mSelectStrokes.clear();
        }
        // Runs even when nothing was selected, so the toolbar always returns to the no-selection
        // state after a mode switch.
        mEditablePageListener.onSelected(SelectedType.NONE);
        copyZoomBackBufferToZoom();
        reDrawBackBuffer();
        copy3rdBufferTo1stBuffer();
        m_b2ndBufferReady = true;
        m_pageView.invalidate();
    }

    /**
     * Returns the current edit mode.
     * @return Edit mode.
     */
    public EditMode getEditMode() {
        return m_editMode;
    }

    /**
     * Sets the listener.
     * @param listener The listener to set.
     */
    public void setEditablePageListener(EditablePageListener listener) {
        mEditablePageListener = listener;
    }

    /**
     * Returns the listener attached to the page.
     * @return The listener attached to the page.
     */
    public EditablePageListener getEditablePageListener() {
        return mEditablePageListener;
    }

    /**
     * Only stores the values; they take effect on the next ACTION_DOWN, which passes them to
     * CreateStroke, and in drawNewStroke.
     */
    public void setPen(int nColor, int nSize) {
        m_nPenColor = nColor;
        m_nPenThickness = nSize;
    }

    /**
     * Highlight color is passed through as given here; only changeColor forces alpha 0x33 on
     * existing highlight strokes.
     */
    public void setHighlight(int nColor, int nSize) {
        m_nHighlightColor = nColor;
        m_nHighlightThickness = nSize;
    }

    /**
     * Returns the live list rather than a copy; callers that iterate it must hold
     * mLockSelectStrokes to avoid racing the worker threads.
     */
    public LinkedList<NNStroke> getSelecetStrokes() {
        return mSelectStrokes;
    }

	/**
	 * Pass the touch event to the page. The page will process the delivered MotionEvent
	 * object based on what editing mode it has currently set.
	 */
	public void onDeliverTouchEvent(MotionEvent event, boolean bInvalidate) {
        // Only the primary pointer's coordinates are read; a second finger triggers
        // ACTION_POINTER_DOWN handling rather than being tracked.
        int action = event.getActionMasked();
        float nX = event.getX(), nY = event.getY();

        NLog.d("onDeliverTouchEvent action="+action
                + bInvalidate + "m_page_id=" + m_page_id);

		switch (action) {
            // 첫 번째 손가락 터치가 생성될 때
            case MotionEvent.ACTION_DOWN:
                startX = nX;
                startY = nY;

                // PEN strokes are created with type 1 and HIGHLIGHT strokes with type 2, matching
                // the paints chosen by type in RedrawWithNewStrokes_SYNC.
                if(m_editMode == EditMode.HIGHLIGHT || m_editMode == EditMode.PEN) {
                    GlobalValue gv = GlobalValue.getInstance();
                    if(m_editMode == EditMode.PEN)
                        CreateStroke(gv.gPenType, this.m_nPenThickness, this.m_nPenColor, 1, true);
                    else CreateStroke(gv.gPenType, this.m_nHighlightThickness ,this.m_nHighlightColor,2, true);

                    // The touch point is converted to paper coordinates (truncated to two
                    // decimals) and back, so the preview path starts where the stored point will
                    // be drawn; for example view x 100 can come back as 99.
                    Point viewPt = new Point(nX, nY);
                    Point temp = translateFromViewPointToNeoPoint(viewPt);
                    Point translate = translateFromNeoPointToViewPoint(temp);
                    NLog.d("onDeliverTouchEvent viewPt.x="+viewPt.x + ";viewPt.y="+viewPt.y
                            +";temp.x"+temp.x+"temp.y="+temp.y +"translate x"+translate.x+"translate y" +translate.y);

                    // Pressure is fixed at 255 for finger input, the same value drawNewStroke uses
                    // to size the preview line.
                    AddPointToCurrStroke(temp.x, temp.y, 255, System.currentTimeMillis(), 2, true);

                    // 그리기용 Path 초기화
                    mWritePath.reset();
                    // The preview path starts at the round-tripped screen point and oldX/oldY seed
                    // the first quadTo on the next move.
                    mWritePath.moveTo(translate.x, translate.y);

                    oldX = translate.x;
                    oldY = translate.y;

                    // 새 획 그리기
                    reDrawBackBuffer();
                    drawNewStroke(bInvalidate);
                }
                break;
            // 다수의 손가락 터치가 처리될 때
            case MotionEvent.ACTION_POINTER_DOWN:
                // A second finger in drawing modes clears the partial preview by resetting the
                // superclass counters and repainting the buffers; in selector mode it is ignored.
                if(m_editMode != EditMode.SELECTOR) {
                    // 이전에 선택한 획이 있으면 긋기 직전에 다시 그려주기 때문에
                    // 이전에 그려주었던 획이 지워지도록 수행되도록 하는 루틴
                    mN = 0;
                    // Zeroing the drawn-point count makes the superclass redraw the current stroke
                    // from its start on its next incremental draw.
                    nDrawnPoints = 0;
                    reDrawBackBuffer();
                    copy3rdBufferTo1stBuffer();
                    m_b2ndBufferReady = true;
                    if(bInvalidate) m_pageView.invalidate();
                }
                break;
            // 손가락을 이동할 때
            case  MotionEvent.ACTION_MOVE:
                // While dragging the selector, and only when no selection is shown, the
                // rubber-band rectangle from the ACTION_DOWN point to the finger is redrawn each
                // move.
                if(m_editMode == EditMode.SELECTOR) {
                    if(!mSelectOn) {
                        reDrawBackBuffer();
                        drawSelector(nX, nY, false);
                        copy3rdBufferTo1stBuffer();
                        m_b2ndBufferReady = true;
                        if(bInvalidate && m_pageView != null)
                            m_pageView.invalidate();
                    }
                }
                else if(m_editMode == EditMode.HIGHLIGHT || m_editMode == EditMode.PEN) {
                    // Each move point goes through the same view→paper→view round trip as
                    // ACTION_DOWN so preview and stored stroke agree.
                    Point viewPt = new Point(nX, nY);
                    Point temp = translateFromViewPointToNeoPoint(viewPt);
                    Point translate = translateFromNeoPointToViewPoint(temp);

                    NLog.d("onDeliverTouchEvent viewPt.x="+viewPt.x + ";viewPt.y="+viewPt.y
                            +";temp.x"+temp.x+"temp.y="+temp.y +"translate x"+translate.x+"translate y" +translate.y);

                    // quadTo를 이용해서 곡선 처리
                    mWritePath.quadTo(oldX, oldY, (translate.x + oldX) / 2, (oldY + translate.y) / 2);

                    // The raw point becomes the next control point while the curve ends at the
                    // midpoint; with old (10,10) and new (20,30) the quad ends at (15,20), which
                    // smooths corners between samples.
                    oldX = translate.x;
                    oldY = translate.y;

                    if(m_editMode == EditMode.PEN)
                        AddPointToCurrStroke(temp.x, temp.y, 255, System.currentTimeMillis(), 1, true);
                    else AddPointToCurrStroke(temp.x, temp.y, 255, System.currentTimeMillis(), 2, true);

                    // 새 획 그리기
                    reDrawBackBuffer();
                    drawNewStroke(bInvalidate);
                }
                break;
            // 손가락을 떼었을 때
            case MotionEvent.ACTION_UP:
                endX = nX;
                endY = nY;
                if(m_editMode == EditMode.SELECTOR) {
                    NLog.d("ACTION_UP mSelectOn="+mSelectOn + ";mSelectIng=" + mSelectIng + ";mSelectClearIng="+mSelectClearIng);
                    // A worker still running from a previous release causes this release to be
                    // ignored entirely.
                    if(!mSelectClearIng && !mSelectIng) {
                        // 선택 획이 있는 경우에는 해당 선택 획을 해제해야 하기 때문에
                        // 선택 획 해제와 Undo처리를 위한 루틴
                        if(mSelectOn) {
                            // With a selection already shown, lifting the finger anywhere releases
                            // it; the work runs on a daemon thread behind a progress indicator.
                            mSelectClearIng = true;

                            mEditablePageListener.onRequestProgress(true);
                            // The worker commits pending attribute edits under mLockSelectStrokes,
                            // clears the selection, redraws the frame buffer and zoom buffer, then
                            // reports back through mHandlerInvalidate.
                            Thread thread = new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    // Cleared first so a touch that arrives while this worker runs
                                    // is not treated as still having a selection.
                                    mSelectOn = false;

                                    synchronized (mLockSelectStrokes) {
                                        if (mSelectStrokes.size() > 0) {
                                            initSelectCanvas();
                                            // processSelectUndo turns pending color/thickness
                                            // changes into one undo entry and clears the redo
                                            // stack; the buttons are then enabled from the stack
                                            // sizes.
                                            boolean bUndo = processSelectUndo();
                                            NLog.d("ACTION_UP undo="+bUndo);
                                            if (mRedoStack.size() > 0)
                                                mEditablePageListener.onActivateRedo(true);
                                            if (mUndoStack.size() > 0)
                                                mEditablePageListener.onActivateUndo(true);
                                        }
                                        mSelectStrokes.clear();
                                    }
                                    mEditablePageListener.onSelected(SelectedType.NONE);

                                    // Rebuilds the frame buffer from the page's strokes so the
                                    // stroke colors and thicknesses drawn reflect any edits made
                                    // during the selection.
                                    RedrawFrameBuffer(false, true);
                                    copyZoomBackBufferToZoom();
                                    m_b2ndBufferReady = true;
                                    // Code 2 both invalidates and hides progress; without
                                    // invalidation only the progress indicator is hidden.
                                    if(bInvalidate && m_pageView != null) {
                                        Message msg = Message.obtain();
                                        msg.what = 2;
                                        mHandlerInvalidate.sendMessage(msg);
                                    }
                                    else {
                                        mHandlerInvalidate.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                mEditablePageListener.onRequestProgress(false);
                                            }
                                        });
                                    }

                                    // Reset last, so a new ACTION_UP can only start after the
                                    // redraw has been queued.
                                    mSelectClearIng = false;
                                }
                            });
                            thread.setDaemon(true);
                            thread.start();
                        }
                        // 선택 획이 없는 경우에는 기존 선택 획을 선택 해제 후
                        // 이번에 선택되는 선택 획의 단위가 달라질 수 있기 때문에
                        // 기존 선택 획 해제와 새로 생성될 선택 획에 대한 데이터 세팅 처리하는 부분
                        else if(mSelectOn = chkSelectStroke()) {
                            // Reached only when no selection was shown; the condition assigns
                            // chkSelectStroke's result to mSelectOn, so mSelectOn becomes true
                            // exactly when at least one stroke was hit.
                            mSelectIng = true;

                            Thread thread = new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    mEditablePageListener.onRequestProgress(true);
                                    // 선택된 획 속성이 같다면 툴바에 적용해야 하기 때문에 체크 루틴

                                    // 선택된 획 정보 속성 초기 설정
                                    SelectedType selectType = SelectedType.EQUAL_All_ATTR;
                                    // The first selected stroke sets the reference thickness and
                                    // color; every stroke, including the first, is then compared
                                    // against them.
                                    int nTempThickness = mSelectStrokes.get(0).mThickness;
                                    // Highlight strokes (type 2) compare by RGB with alpha forced
                                    // to 0xFF, since (rgb & 0xffffff) - 0x1000000 equals
                                    // 0xFF000000 | rgb as an int; so 0x33123456 becomes 0xFF123456
                                    // and matches a pen stroke of the same RGB.
                                    int nTempColor = mSelectStrokes.get(0).type ==2 ? (mSelectStrokes.get(0).mColor & 0xffffff) -0x1000000 : mSelectStrokes.get(0).mColor;
                                    boolean bEqualColor = true, bEqualThickness = true;

                                    // 선택된 획 정보 속성 세팅
                                    for (int i = 0; i < mSelectStrokes.size(); i++) {
                                        // Each stroke is normalized the same way so highlight and
                                        // pen strokes of the same RGB count as the same color.
                                        int nLoopColor = mSelectStrokes.get(i).type ==2 ? (mSelectStrokes.get(i).mColor & 0xffffff) -0x1000000 : mSelectStrokes.get(i).mColor;
                                        if (bEqualColor && nLoopColor != nTempColor) {
                                            bEqualColor = false;
                                        }
                                        if (bEqualThickness && mSelectStrokes.get(i).mThickness != nTempThickness) {
                                            bEqualThickness = false;
                                        }
                                        // Once both attributes differ, the result is DIFF_ATTR and
                                        // further strokes cannot change it, so the loop stops
                                        // early.
                                        if(!bEqualColor && !bEqualThickness) {
                                            selectType = SelectedType.DIFF_ATTR;
                                            break;
                                        }
                                    }
                                    // If the loop ran to the end at least one attribute matched
                                    // throughout; when only one matched, the corresponding
                                    // single-attribute type is chosen.
                                    if(bEqualColor && bEqualThickness) selectType = SelectedType.EQUAL_All_ATTR;
                                    else {
                                        if(bEqualColor) selectType = SelectedType.EQUAL_COLOR_ATTR;
                                        if(bEqualThickness) selectType = SelectedType.EQUAL_THICK_ATTR;
                                    }
                                    // Mode NONE while the overlay is being rebuilt, then REFRESH
                                    // once the composite is ready.
                                    m_pageView.m_Mode = DrawableView.RendererMode.NONE;

                                    // This early repaint (code 3) shows the cleared state before
                                    // the selection overlay is drawn; the final repaint comes from
                                    // code 0 below.
                                    if(bInvalidate && m_pageView != null) {
                                        Message msg = Message.obtain();
                                        msg.what = 3;
                                        mHandlerInvalidate.sendMessage(msg);
                                    }
                                    mEditablePageListener.onSelected(selectType);
                                    mEditablePageListener.onActivateRedo(false);
                                    mEditablePageListener.onActivateUndo(false);

                                    // Rebuilds the third buffer, renders the selected strokes into
                                    // the fourth and zoom-select bitmaps, draws the bounding box
                                    // and composites everything into the visible canvas.
                                    reDrawBackBuffer();
                                    drawSelectStroke(true);
                                    drawSelector(nX, nY,true);
                                    copy3rdBufferTo1stBuffer();
                                    m_b2ndBufferReady = true;

                                    copyZoomBackBufferToZoom();

                                    // REFRESH tells the view to redraw from the composited buffer
                                    // on the next invalidate.
                                    m_pageView.m_Mode = DrawableView.RendererMode.REFRESH;
                                    // Code 0 repaints and code 1 does not; both repeat the
                                    // selection callbacks on the handler's thread and hide the
                                    // progress indicator.
                                    if(bInvalidate&& m_pageView != null) {
                                        Message msg = Message.obtain();

                                        msg.what = 0;
                                        msg.obj = selectType;
                                        mHandlerInvalidate.sendMessage(msg);
                                    }
                                    else {
                                        Message msg = Message.obtain();

                                        msg.what = 1;
                                        msg.obj = selectType;
                                        mHandlerInvalidate.sendMessage(msg);
                                    }
                                    // Cleared after the message is queued so the next ACTION_UP
                                    // can be handled.
                                    mSelectIng = false;
                                }
                            });
                            thread.setDaemon(true);
                            thread.start();
                        }
                        else {
                            // 선택된 획이 없을 경우 해당 영역에 기존 선택된 획만
                            // 선택 획 정보를 초기화 하고 선택 획 선택을 해제할 필요가 없음
                            mEditablePageListener.onSelected(SelectedType.NONE);
                            // Nothing was hit, so only the rubber band is erased; there is no
                            // overlay or undo state to update.
                            reDrawBackBuffer();
                            copy3rdBufferTo1stBuffer();
                            m_b2ndBufferReady = true;
                            copyZoomBackBufferToZoom();
                            if (bInvalidate && m_pageView != null)
                                m_pageView.invalidate();
                            mSelectIng = false;
                        }
                    }
                }
                else if(m_editMode == EditMode.HIGHLIGHT || m_editMode == EditMode.PEN) {
                    // Final point of the stroke, converted the same way as DOWN and MOVE.
                    Point viewPt = new Point(nX, nY);
                    Point temp = translateFromViewPointToNeoPoint(viewPt);
                    Point translate = translateFromNeoPointToViewPoint(temp);

                    // quadTo를 이용해서 곡선 처리
                    mWritePath.quadTo(oldX, oldY, (translate.x + oldX) / 2, (oldY + translate.y) / 2);
                    // The closing lineTo reaches the exact last point, which the midpoint quadTo
                    // stops short of.
                    mWritePath.lineTo(translate.x, translate.y);

                    oldX = translate.x;
                    oldY = translate.y;

                    reDrawBackBuffer();
                    drawNewStroke(bInvalidate);

                    // CloseCurrStroke receives the last point and type code and returns the
                    // finished stroke, or null, in which case the zoom buffer is not updated.
                    NNStroke stroke = null;
                    if(m_editMode == EditMode.PEN)
                        stroke = CloseCurrStroke(temp.x, temp.y, 255, System.currentTimeMillis(), 1, true);
                    else stroke = CloseCurrStroke(temp.x, temp.y, 255, System.currentTimeMillis(), 2, true);
                    // The finished stroke is also drawn into the zoom canvas at paper scale so the
                    // zoom view shows it without a full redraw.
                    if(stroke != null) {
                        drawNewStrokeZoomBuffer(stroke);
                    }
                }

                break;
        }
	}

	/**
	 * Draws a single stroke onto m_canvas_zoom at view scale 1 and the origin offsets, forcing
	 * bDrawNew so the stroke is drawn regardless of what the second buffer already holds.
	 */
	public void drawNewStrokeZoomBuffer(NNStroke stroke) {
        // Paper-code offsets are scaled by paper scale only; the zoom canvas does not apply
        // m_scale.
        float sx = (-m_papercode_offset_x * m_paperscale);
        float sy = (-m_papercode_offset_y * m_paperscale);

        LinkedList<NNStroke> tTempNewStrokes = new LinkedList<>();
        tTempNewStrokes.add(stroke);

        // An interrupt while drawing is caught and printed, leaving the zoom buffer with whatever
        // was drawn before it.
        try {
            RedrawWithNewStrokes_SYNC(m_canvas_zoom, tTempNewStrokes, 1, m_paperscale
                    , sx+m_offsetXorigin, sy + m_offsetYorigin, true);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

	/**
	 * Default redraw also repaints the page's new strokes on top.
	 */
	private void reDrawBackBuffer() { reDrawBackBuffer(true); }
	/**
	 * Order matters: base layer first, then the selected-stroke overlay, then new strokes, so the
	 * overlay never covers a stroke being drawn.
	 */
	private void reDrawBackBuffer(boolean bNewStroke) {
        synchronized (mLockBackBuffer) {
            // Clear1stFrameBuffer is called only when the second bitmap is usable, so the first
            // frame buffer keeps its content when there is no base layer to copy.
            if (m_bitmap_2nd != null&& !m_bitmap_2nd.isRecycled()) {
                Clear1stFrameBuffer();
                m_canvas_3rd.drawBitmap(m_bitmap_2nd, 0, 0, null);
            }

            // The fourth bitmap is transparent except for selected strokes, so drawing it over the
            // base layer only adds the highlighted selection.
            if(m_bitmap_4th != null&& !m_bitmap_4th.isRecycled())
                m_canvas_3rd.drawBitmap(m_bitmap_4th, 0, 0, null);
        }
        // The draw of new strokes runs outside mLockBackBuffer, and RedrawWithNewStrokes_SYNC
        // takes mLockNewStrokes itself.
        if(bNewStroke) reDrawNewStroke();
    }
	/**
	 * Draws the page's new strokes into the third buffer with view scale and offsets, skipping
	 * those the second buffer already contains.
	 */
	private void reDrawNewStroke() {
        // The offset is the negated paper-code origin in screen pixels: with offset 10, paper
        // scale 1.5 and view scale 2, sx is -30 before m_offsetX is added.
        float sx = (-m_papercode_offset_x * m_paperscale * m_scale);
        float sy = (-m_papercode_offset_y * m_paperscale * m_scale);


        try {
            RedrawWithNewStrokes_SYNC(m_canvas_3rd, this.getNewStrokes(), m_scale, m_paperscale, sx+m_offsetX,
                    sy + m_offsetY, false);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

	// bDrawNew가 false이면 2번째 버퍼에 이미 그려진 획은 건너뛴다
	private void RedrawWithNewStrokes_SYNC(Canvas target, LinkedList<NNStroke> new_strokes, float scale,
                                           float paperScale, float offset_x, float offset_y, boolean bDrawNew) throws InterruptedException
	{
        // A fresh StrokeDrawer per call, so concurrent redraws from different threads do not share
        // drawer state.
        StrokeDrawer drawer = new StrokeDrawer();
		// Holding mLockNewStrokes keeps the list from being modified while it is iterated.
		synchronized (mLockNewStrokes)
		{
			NLog.i("[EditablePage] Draw tNewStrokes:" + new_strokes.size());
			// draw new strokes
			int idx = 0;
			for (NNStroke s : new_strokes)
			{
				// Checked once per stroke; Thread.interrupted clears the flag, and the resulting
				// InterruptedException stops the redraw part way.
				if (Thread.interrupted())
				{
					throw new InterruptedException();
				}

				// Without bDrawNew, the first m_nDrawNewStrokeCountCanvas_2nd strokes are skipped:
				// with a count of 3 and five strokes, only indexes 3 and 4 are drawn.
				if(m_nDrawNewStrokeCountCanvas_2nd <= idx || bDrawNew) {
                    drawer.setStroke(s);
                    // draw single stroke
                    float tempScale = scale * paperScale;
                    Paint fountainPaint = null;
                    // Type 0 strokes use the fountain-pen renderer with combined scale; strokes
                    // with fewer than three dots are drawn as straight lines.
                    if (s.type == 0)
                    {

                        fountainPaint = drawer.mFountainPaint;
                        if(s.dot_count < 3)
                        {
                            drawer.redrawWithStraightLine(target, tempScale, offset_x, offset_y);
                        }
                        else
                            drawer.redrawFountainPen(target, tempScale, offset_x, offset_y, s, fountainPaint);
                    }
                    else
                    {
                        // Type 1 uses the pencil paint and type 2 the write paint; any other type
                        // passes a null paint.
                        Paint p = null;
                        if(s.type == 1)
                            p = drawer.mPencilPaint;
                        else if(s.type == 2)
                            p = drawer.mWritePaint;

                        // Unlike the fountain-pen branch, scale and paper scale are passed
                        // separately here.
                        drawer.redrawWriteStroke(target, scale, paperScale, offset_x, offset_y, p);
                    }
                }
				idx++;
			}
		}
	}

	/**
	 * Default draws on the third (screen) canvas rather than the zoom-select canvas.
	 */
	public void drawSelector(float nX, float nY, boolean bSelect) { drawSelector(nX, nY, bSelect, false); }
	/**
	 * With bSelect, draws the bounding box of the selected strokes (nX and nY are ignored);
	 * otherwise draws the rubber band from the ACTION_DOWN point to (nX, nY).
	 */
	public void drawSelector(float nX, float nY, boolean bSelect, boolean bZoom) {
        NLog.d("EditablePage drawSelector isWrapStroke="+bSelect + mSelectStrokes.size());
        // With an empty selection nothing is drawn in the bSelect case.
        if(bSelect) {
            if(mSelectStrokes.size() > 0) {
                // Bounds start inverted at ±Float.MAX_VALUE so the first point sets them; strokes
                // with no dots leave them unchanged.
                float minX = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, minY = Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
                // The zoom variant uses paper scale alone and the origin offsets, matching how
                // drawSelectStroke renders into the zoom-select bitmap.
                if (bZoom)
                {
                    // Same offset formula as elsewhere, without m_scale.
                    float sx = (-m_papercode_offset_x * m_paperscale);
                    float sy = (-m_papercode_offset_y * m_paperscale);

                    for (NNStroke tempS : this.mSelectStrokes)
                    {
                        if (tempS.dot_count <= 0) continue;
                        // Each point's extent is half the scaled thickness times its pressure
                        // factor, so the box encloses the drawn ink rather than only the
                        // centerline.
                        float pressure_factor[] = StrokeDrawer.RecalcPressureFactor(tempS);

                        for (int i = 0; i < tempS.dot_count; i++)
                        {
                            // For a point at x 10 with a scaled thickness of 4 and pressure factor
                            // 1, the box reaches x 8, and the 2 px margin below moves the edge to
                            // 6.
                            float sThickness_Screen = StrokeDrawer.getScaledPenThickness(tempS.mThickness, m_paperscale);
                            float tX = (tempS.mX[i] * m_paperscale) + sx + m_offsetXorigin;
                            float tY = (tempS.mY[i] * m_paperscale) + sy + m_offsetYorigin;
                            // The same four comparisons follow for each axis in both variants.
                            if (tX - pressure_factor[i] * sThickness_Screen / 2 < minX)
                                minX = tX - pressure_factor[i] * sThickness_Screen / 2;
                            if (tX + pressure_factor[i] * sThickness_Screen / 2 > maxX)
                                maxX = tX + pressure_factor[i] * sThickness_Screen / 2;

                            if (tY - pressure_factor[i] * sThickness_Screen / 2 < minY)
                                minY = tY - pressure_factor[i] * sThickness_Screen / 2;
                            if (tY + pressure_factor[i] * sThickness_Screen / 2 > maxY)
                                maxY = tY + pressure_factor[i] * sThickness_Screen / 2;
                        }
                    }
                    // The box is widened by 2 px on each side so the 4 px outline does not
                    // overdraw the strokes.
                    m_canvas_zoom_select.drawRect(minX - 2, minY - 2, maxX + 2, maxY + 2, mSelectorRectPaint);
                }
                else {
                    // Screen variant: paper scale times view scale, plus the current scrolled
                    // offsets.
                    float sx = (-m_papercode_offset_x * m_paperscale * m_scale);
                    float sy = (-m_papercode_offset_y * m_paperscale * m_scale);

                    for (NNStroke tempS : this.mSelectStrokes)
                    {
                        if (tempS.dot_count <= 0) continue;

                        float pressure_factor[] = StrokeDrawer.RecalcPressureFactor(tempS);

                        for (int i = 0; i < tempS.dot_count; i++)
                        {
                            // Thickness is scaled by the full screen scale here, unlike the zoom
                            // variant.
                            float sThickness_Screen = StrokeDrawer.getScaledPenThickness(tempS.mThickness, m_paperscale*m_scale);
                            float tX = (tempS.mX[i] * m_scale * m_paperscale) + sx + m_offsetX;
                            float tY = (tempS.mY[i] * m_scale * m_paperscale) + sy + m_offsetY;
                            if (tX - pressure_factor[i] * sThickness_Screen / 2 < minX)
                                minX = tX - pressure_factor[i] * sThickness_Screen / 2;
                            if (tX + pressure_factor[i] * sThickness_Screen / 2 > maxX)
                                maxX = tX + pressure_factor[i] * sThickness_Screen / 2;

                            if (tY - pressure_factor[i] * sThickness_Screen / 2 < minY)
                                minY = tY - pressure_factor[i] * sThickness_Screen / 2;
                            if (tY + pressure_factor[i] * sThickness_Screen / 2 > maxY)
                                maxY = tY + pressure_factor[i] * sThickness_Screen / 2;
                        }
                    }

                    // Drawn straight onto the third buffer, so it lasts only until the next
                    // reDrawBackBuffer.
                    m_canvas_3rd.drawRect(minX - 2, minY - 2, maxX + 2, maxY + 2, mSelectorRectPaint);
                }
            }
        }
        else
        {
            // The fill is drawn only when the drag exceeds 4 px in both directions, and inset 2 px
            // so it sits inside the outline.
            if (Math.abs(startX - nX) > 4 && Math.abs(startY - nY) > 4)
                m_canvas_3rd.drawRect(startX + 2, startY + 2, nX - 2, nY - 2, mSelectorFillPaint);
            // The outline is always drawn, even for a tiny drag; drawRect accepts reversed
            // corners, so dragging up or left works.
            m_canvas_3rd.drawRect(startX, startY, nX, nY, mSelectorRectPaint);
        }

	}

    /**
     * Draws the live preview path into the third buffer and pushes it to the visible canvas; it is
     * called after reDrawBackBuffer, which has already repainted everything beneath the path.
     */
    private void drawNewStroke(boolean bInvalidate) {
        // Uses the same fixed pressure of 255 that touch points are recorded with, so the preview
        // width matches the stored stroke.
        float pressure_factor = StrokeDrawer.getPressureFactor(255);
        if(m_editMode == EditMode.PEN) {
            mPencilPaint.setColor(m_nPenColor);
            float tTempT = StrokeDrawer.getScaledPenThickness(this.m_nPenThickness,
                    m_paperscale * m_scale);
            // The color and width are set fresh on each call, so setPen/setHighlight take effect
            // immediately even mid-stroke.
            this.mPencilPaint.setStrokeWidth(tTempT * pressure_factor);
            m_canvas_3rd.drawPath(mWritePath, mPencilPaint);
        }
        else {
            mHighlightPaint.setColor(m_nHighlightColor);
            float tTempT = StrokeDrawer.getScaledPenThickness(this.m_nHighlightThickness,
                    m_paperscale * m_scale);
            this.mHighlightPaint.setStrokeWidth(tTempT * pressure_factor);
            m_canvas_3rd.drawPath(mWritePath, mHighlightPaint);
        }

        // Composites the overlays into the visible canvas; bInvalidate decides whether the view is
        // asked to repaint now.
        copy3rdBufferTo1stBuffer();
        m_b2ndBufferReady = true;

        if(bInvalidate) m_pageView.invalidate();
    }

    // 터치 좌표에 따라 선택을 포함하는 획 체크 루틴
    private boolean chkSelectStroke() {
        // Replaces any previous selection; it returns true if at least one non-deleted stroke was
        // hit.
        mSelectStrokes.clear();
        float startX = this.startX, endX = this.endX;
        float startY = this.startY, endY = this.endY;
        float moveX = 0, moveY = 0;

        // Normalizes the rectangle so start is the smaller corner: a drag from (50,80) to (10,20)
        // becomes start (10,20), end (50,80).
        if(!(startX < endX)) {
            moveX = endX;
            endX = startX;
            startX = moveX;
        }
        if(!(startY < endY)) {
            moveY = endY;
            endY = startY;
            startY = moveY;
        }

        float sx = (-m_papercode_offset_x * m_paperscale * m_scale);
        float sy = (-m_papercode_offset_y * m_paperscale * m_scale);

        boolean bFind = false;
        // Archived and new strokes are merged into one temporary list under the selection lock, so
        // both saved and unsaved strokes can be selected.
        synchronized (mLockSelectStrokes) {
            LinkedList<NNStroke> temp = new LinkedList<>();
            temp.addAll(this.getArchivedStrokes());
            temp.addAll(this.getNewStrokes());
            for(NNStroke s : temp)
            {
                // Strokes marked deleted are skipped, so a deleted stroke can only come back
                // through undo.
                if(s.isDelete) continue;

                for(int i = 0; i < s.dot_count; i++)
                {
                    float tX = (s.mX[i] * m_scale * m_paperscale) + sx + m_offsetX;
                    float tY = (s.mY[i] * m_scale * m_paperscale) + sy + m_offsetY;
                    // A point inside the rectangle, edges included, selects the stroke; the break
                    // keeps each stroke in the list once.
                    if(tX >=startX && tX <= endX && tY >= startY && tY <= endY)
                    {
                        mSelectStrokes.add(s);
                        bFind = true;
                        break;
                    }
                    // 선택 영역 안의 Point를 포함하거나 선택 영역을 타고 지나가는지 체크할지 유무
                    else if((m_chkLevel == SelectChkLevel.MID || m_chkLevel == SelectChkLevel.HIGH) && i < s.dot_count-1){
                        // Next point, used to form the segment from point i to point i+1; the last
                        // point has no segment, which the i < dot_count-1 test guarantees.
                        float tnX = (s.mX[i + 1] * m_scale * m_paperscale) + sx + m_offsetX;
                        float tnY = (s.mY[i + 1] * m_scale * m_paperscale) + sy + m_offsetY;

                        Point curr1 = new Point(), curr2 = new Point();
                        Point l1 = new Point(), l2 = new Point(), l3 = new Point(), l4 = new Point();
                        curr1.x = tX;curr1.y = tY;
                        curr2.x = tnX;curr2.y = tnY;

                        // 선택영역의 top, bottom, left, right에 대한 정보
                        l1.x = startX;l1.y = startY;
                        // l1 to l2 is the left edge, l1 to l3 the top, l3 to l4 the right and l4
                        // to l2 the bottom.
                        l2.x = startX;l2.y = endY;
                        l3.x = endX;l3.y = startY;
                        l4.x = endX;l4.y = endY;

                        // A segment crossing any edge selects the stroke even when both its
                        // endpoints lie outside, such as a long line passing through the
                        // rectangle.
                        if(isLineCross(curr1, curr2, l1, l2) || isLineCross(curr1, curr2, l1, l3) ||
                            isLineCross(curr1, curr2, l3, l4) || isLineCross(curr1, curr2, l4, l2)) {
                            mSelectStrokes.add(s);
                            bFind = true;
                            break;
                        }
                    }
                }
            }
        }

        NLog.d("EditablePage drawSelectStroke bFind="+bFind);
        return bFind;
    }

    // 두 선분이 겹치는지에 대한 체크 루틴
    public boolean isLineCross(Point lineNew1, Point lineNew2, Point lineOld1, Point lineOld2){
        // Solves the two segments as parametric lines; a zero denominator means they are parallel
        // or collinear and is reported as no crossing.
        float denominator = (lineOld2.y - lineOld1.y) * (lineNew2.x - lineNew1.x)
                - ((lineOld2.x - lineOld1.x) * (lineNew2.y - lineNew1.y));
        // Parallel segments are treated as not crossing, even when they overlap.
        if (denominator == 0)
            return false;

        // r is the position along the first segment and s along the second; for (0,0)-(2,2)
        // against (0,2)-(2,0) the denominator is -8 and both numerators are -4, so r = s = 0.5 and
        // they cross.
        float numerator1 = ((lineOld2.x - lineOld1.x) * (lineNew1.y - lineOld1.y) - (lineOld2.y - lineOld1.y) * (lineNew1.x - lineOld1.x));
        float numerator2 = ((lineNew2.x - lineNew1.x) * (lineNew1.y - lineOld1.y) - (lineNew2.y - lineNew1.y) * (lineNew1.x - lineOld1.x));

        // The division happens in float before widening to double, so the bounds tests use float
        // precision.
        double r = numerator1 / denominator;
        double s = numerator2 / denominator;

        /*
         * If 0<=r<=1 these two lines' intersection is on current line poly(lineNew1 ~ lineNew2);
         * If 0<=s<=1 on past line current(lineOld1 ~ lineOld2)
         */
        if ((r < 0 || r > 1) || (s < 0 || s > 1))
            return false;
        // ignore intersection points which don't belong to the polys
        if (numerator2 == 0 && numerator1 == 0)
            return false;

        // Reached only when both parameters lie in [0, 1], endpoints included, so segments
        // touching at an end count as crossing.
        return true;
    }

    /**
     * Inverse of translateFromNeoPointToViewPoint: subtracts the screen offset and divides by view
     * scale times paper scale.
     */
    private Point translateFromViewPointToNeoPoint(Point pt) {
        float sx = (-m_papercode_offset_x * m_paperscale * m_scale);
        float sy = (-m_papercode_offset_y * m_paperscale * m_scale);

        // With paper-code offset 10, paper scale 1.5, view scale 2 and m_offsetX 5, sx + m_offsetX
        // is -25, so view x 100 maps to 125 / 3 = 41.666…, stored as 41.66.
        Point result = new Point();
        result.x = (pt.x - (sx + m_offsetX)) / (m_scale * m_paperscale);
        result.y = (pt.y - (sy + m_offsetY)) / (m_scale * m_paperscale);

        //소숫점 두 자리까지
        result.x = (int) (result.x * 100) / 100f;
        // The int cast truncates toward zero, so -1.239 becomes -1.23, not -1.24.
        result.y = (int) (result.y * 100) / 100f;
        return result;
    }

    /**
     * Paper point to view pixels, using the same offsets as the inverse.
     */
    private Point translateFromNeoPointToViewPoint(Point pt){
        float sx = (-m_papercode_offset_x * m_paperscale * m_scale);
        float sy = (-m_papercode_offset_y * m_paperscale * m_scale);

        Point result = new Point();
        // The scaled coordinate is truncated to an int before the offset is added: 41.66 × 3 =
        // 124.98 becomes 124, and -25 + 124 gives 99.
        result.x = (sx + m_offsetX) + (int) (pt.x * m_scale * m_paperscale);
        result.y = (sy + m_offsetY) + (int) (pt.y * m_scale * m_paperscale);

        return result;
    }

    /**
     * Draws only the screen overlay, and only when something is selected.
     */
    private void drawSelectStroke() {
        if(mSelectStrokes.size() > 0)
            drawSelectStroke(false);
    }

    /**
     * Renders the selected strokes into the fourth bitmap at screen scale and, if bZoom, into the
     * zoom-select bitmap with its box and onto the zoom canvas.
     */
    private void drawSelectStroke(boolean bZoom) {
        float sx = (-m_papercode_offset_x * m_paperscale * m_scale);
        float sy = (-m_papercode_offset_y * m_paperscale * m_scale);

        // draw selected stroke
        try {
            // Errors from the shared list, including ConcurrentModificationException, are caught
            // and printed, leaving the overlay partly drawn.
            RedrawWithSelectStrokes_SYNC(m_canvas_4th, mSelectStrokes, m_scale, m_paperscale, sx+m_offsetX,
                    sy +m_offsetY);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The zoom pass uses view scale 1 and the origin offsets, matching
        // drawNewStrokeZoomBuffer.
        if(bZoom) {
            sx = (-m_papercode_offset_x * m_paperscale);
            sy = (-m_papercode_offset_y * m_paperscale);

            try {
                RedrawWithSelectStrokes_SYNC(m_canvas_zoom_select, mSelectStrokes, 1
                        , m_paperscale, sx + m_offsetXorigin, sy + m_offsetYorigin);

                // Coordinates are ignored in bSelect mode; this draws the bounding box into the
                // zoom-select bitmap before it is copied onto the zoom canvas.
                drawSelector(0, 0, true, true);
                if(m_bitmap_zoom_select != null && !m_bitmap_zoom_select.isRecycled())
                    m_canvas_zoom.drawBitmap(m_bitmap_zoom_select, 0, 0, null);


                NLog.d("SelectCanvas");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Rebinds the selection and trims unsaved strokes before the superclass takes the newly loaded
     * strokes.
     */
    @Override
    public void onNotifyPageLoadingComplete(long page_id, ArrayList<NNStroke> Archived_strokes, boolean bFromServer) {
        // Selected strokes are looked up again by _id in the freshly loaded archived list, because
        // the loaded objects replace the old ones; ids not found simply drop out of the selection.
        if(mSelectStrokes.size() > 0) {
            ArrayList<Long> tempIdList = new ArrayList<>();
            for (NNStroke s : this.mSelectStrokes)
                tempIdList.add(s._id);

            mSelectStrokes.clear();

            // Keeps the selection order of the previous list; the break stops at the first match
            // for each id.
            for (long id : tempIdList)
                for (NNStroke s : Archived_strokes) {
                    if (id == s._id) {
                        mSelectStrokes.add(s);
                        break;
                    }
                }
        }

        // After a temporary save, new strokes are pruned: only those whose id appears in some redo
        // entry stay in the new-stroke list.
        if(m_bTempSave) {
            synchronized (mLockNewStrokes) {
                LinkedList<NNStroke> temp = this.getNewStrokes();
                LinkedList<NNStroke> temp2 = new LinkedList<NNStroke>();
                for (NNStroke s : temp) {
                    boolean bFind = false;

                    // getRedoStack returns the live stack, and each entry is cast to
                    // ArrayList<NEditData>, the only entry type the stacks hold.
                    for (Object obj : this.getRedoStack()) {
                        ArrayList<NEditData> data = (ArrayList<NEditData>) obj;
                        for (NEditData d : data)
                            if (d.storkeId == s._id) {
                                bFind = true;
                                break;
                            }
                        if (bFind) break;
                    }
                    // Strokes to remove are collected first and removed afterwards, since removing
                    // during the for-each would throw ConcurrentModificationException.
                    if (!bFind) temp2.add(s);
                }

                for (NNStroke s : temp2)
                    temp.remove(s);
            }

            m_bTempSave = false;
        }

        // Called last, after selection rebinding and pruning.
        super.onNotifyPageLoadingComplete(page_id, Archived_strokes, bFromServer);
    }

    /**
     *
     * @param b 유저의 진행화면 화면이 변지않아 redraw를 한경우 false<br>
     * 새로운 사이즈로 변경된 경우 true
     */
	@Override
	public void onNotifyRedrawCompleted(final boolean b)
	{
        // Nothing to update when the page is not attached to a view.
        if(this.m_pageView == null) return;

        // Drops the preview bitmap reference; the next preview must be built from the new frame.
        this.m_bm_preview = null;
        // With a selection, the overlay must be rebuilt for the new layout before the frame is
        // copied, so the work is posted to editHandler.
        if(mSelectStrokes.size() > 0) {
            editHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    onNotifyRedrawCompletedWithSelect(b);
                }
            });
        }
        else {
            // Without a selection the freshly redrawn second buffer is copied straight through.
            copy2ndBufferTo1stBuffer();

            // Resetting the drawn-point counter makes drawCurrentStroke repaint the in-progress
            // stroke from its first point on top of the new frame.
            nDrawnPoints = 0;
            super.drawCurrentStroke();

            NLog.d("[Time Check] onNotifyRedrawCompleted load Page page : " + this.m_page_id + "time : " + System.currentTimeMillis() + ";isViewSizeChanged=" + b);
            // The progress indicator is hidden only when b is true, meaning the view size changed.
            if (mEditablePageListener != null)
                if (b) mEditablePageListener.onRequestProgress(false);

            // Signals the superclass that this redraw cycle is finished.
            super.notifyFinish();
        }
	}

    /**
     * Resets only the fourth bitmap (the zoom-select overlay is kept), redraws the selected
     * strokes into it, then finishes like the no-selection path.
     */
    private void onNotifyRedrawCompletedWithSelect(boolean bProgress) {
        // Passing false keeps the zoom-select bitmap and its content.
        initSelectCanvas(false);

        drawSelectStroke();

        copy2ndBufferTo1stBuffer();

        nDrawnPoints = 0;
        super.drawCurrentStroke();

        NLog.d("[Time Check] onNotifyRedrawCompleted load Page page : "+this.m_page_id+"time : " + System.currentTimeMillis() + ";isViewSizeChanged="+bProgress);
        if (mEditablePageListener !=null )
            if(bProgress) mEditablePageListener.onRequestProgress(false);

        super.notifyFinish();

    }

    /**
     * Renders each selected stroke with drawSelectStroke3 under mLockSelectStrokes, stopping with
     * InterruptedException if the thread is interrupted.
     */
    private void RedrawWithSelectStrokes_SYNC(Canvas target, LinkedList<NNStroke> select_strokes, float scale,
                                            float paperScale, float offset_x, float offset_y) throws InterruptedException, ConcurrentModificationException
    {
        StrokeDrawer drawer = new StrokeDrawer();
        // The caller's list is iterated directly, so holding the selection lock keeps other users
        // of that lock from changing it meanwhile.
        synchronized (mLockSelectStrokes)
        {
            NLog.i("[EditablePage] Draw tSelectStrokes:" + select_strokes.size());

            // draw selected strokes
            for(NNStroke s : select_strokes)
            {
                // Interruption is checked before each stroke, as in RedrawWithNewStrokes_SYNC.
                if (Thread.interrupted())
                {
                    NLog.w("[RedrawWithArchivedStrokes_SYNC] - THREAD INTERRUPTED");
                    throw new InterruptedException();
                }
                drawer.setStroke(s);
                drawer.drawSelectStroke3(target, scale, paperScale, offset_x, offset_y);
            }
        }
    }

    private class Scheduler extends TimerTask
    {
        private int count=0;

        public void run(){

            new Handler(Looper.getMainLooper()).postDelayed(new Runnable()
            {
                @Override
                public void run()
                {

                }
            }, 0);
        }
    }

	/**
	 * Pops the newest action and reverses it on a daemon thread; with an empty undo stack nothing
	 * happens and no progress is shown.
	 */
	public void unDo(){
        if(mUndoStack.size() > 0) {
            NLog.d("unDo :"+mUndoStack.size());
            mEditablePageListener.onRequestProgress(true);
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // Popped first, so the id rewriting below does not see this entry in
                    // mUndoStack; its own ids are updated through d directly.
                    ArrayList<NEditData> undoList = (ArrayList<NEditData>) mUndoStack.pop();

                    // 스택안에서 삭제되었던 스트로크를 복원 시킬때 신규 스트로크에 추가할때 새로운 아이디 값으로 교체
                    boolean bFind = false;
                    // Snapshot of the strokes currently on the page, used to find edit entries
                    // whose stroke is gone.
                    LinkedList<NNStroke> tempList = new LinkedList<NNStroke>();
                    tempList.addAll(EditablePage.this.getArchivedStrokes());
                    tempList.addAll(EditablePage.this.getNewStrokes());

                    LinkedList<NNStroke> addDeleteNewStroke = new LinkedList<NNStroke>();
                    HashMap<Long, Long> modifyUIdList = new HashMap<Long, Long>();
                    for (NEditData d : undoList) {

                        // Entries whose stroke still exists need no reinsertion; the loop
                        // continues to the end rather than stopping at the first match.
                        bFind = false;
                        for (NNStroke s : tempList)
                            if (s._id == d.storkeId)
                                bFind = true;

                        if (bFind) continue;
                        // A missing stroke is taken from the deleted-stroke map and reinserted as
                        // a new stroke under a fresh id; ids missing from the map are left alone
                        // and the entry later matches nothing.
                        if (mDeleteStrokesMap.containsKey(d.storkeId)) {
                            NNStroke add = mDeleteStrokesMap.get(d.storkeId);
                            long swapId = add._id;

                            // The new id is the current time in milliseconds, and the 1 ms sleep
                            // keeps the next reinserted stroke from receiving the same value.
                            add._id = System.currentTimeMillis();
                            try {Thread.sleep(1);} catch (InterruptedException e) {}
                            addDeleteNewStroke.add(add);

                            // The old id is rewritten in all three stacks so later undo, redo and
                            // change tracking find the stroke under its new id.
                            for (Object obj : mSaveStack) {
                                ArrayList<NEditData> datas = (ArrayList<NEditData>) obj;
                                for (NEditData undo : datas)
                                    if (undo.storkeId == swapId) {
                                        undo.storkeId = add._id;
                                    }
                            }
                            for (Object obj : mUndoStack) {
                                ArrayList<NEditData> datas = (ArrayList<NEditData>) obj;
                                for (NEditData undo : datas)
                                    if (undo.storkeId == swapId) {
                                        undo.storkeId = add._id;
                                    }
                            }
                            for (Object obj : mRedoStack) {
                                ArrayList<NEditData> datas = (ArrayList<NEditData>) obj;
                                for (NEditData undo : datas)
                                    if (undo.storkeId == swapId) {
                                        undo.storkeId = add._id;
                                    }
                            }
                            // Removed from the map because the stroke is back on the page; a later
                            // delete must add it again through addDeleteStrokes.
                            mDeleteStrokesMap.remove(d.storkeId);
                            d.storkeId = add._id;
                        }
                    }

                    NLog.d("unDo addDeleteNewStroke:"+addDeleteNewStroke.size());
                    for(NNStroke s : addDeleteNewStroke)
                        NLog.d("unDo addDeleteNewStroke id:"+s._id);

                    // Reinserted strokes are appended to the page's new strokes so they are drawn
                    // and can be saved.
                    EditablePage.this.getNewStrokes().addAll(addDeleteNewStroke);

                    // 스택에 담겨져 있는 Edit에 대한 정보와 현재 페이지에 속한 획들을 비교
                    // 획 생성/획 삭제/획 속성 변경에 따라서 처리
                    LinkedList<NNStroke> diffList2 = new LinkedList<NNStroke>();
                    // Rebuilt after reinsertion so reinserted strokes are also matched.
                    diffList2.addAll(EditablePage.this.getArchivedStrokes());
                    diffList2.addAll(EditablePage.this.getNewStrokes());
                    for (NEditData d : undoList) {
                        NLog.d("unDo Compare NEditData:" + d.storkeId);
                        for (NNStroke s : diffList2) {
                            NLog.d("unDo Compare tempList:" + s._id);
                            // Each edit entry is applied to the first stroke with its id; undo
                            // inverts the action: a deletion is restored and a painted stroke is
                            // hidden.
                            if (s._id == d.storkeId) {
                                if (d.action == NEditData.EditAction.DEL) {
                                    s.isDelete = false;
                                    break;
                                } else if (d.action == NEditData.EditAction.PAINT) {
                                    s.isDelete = true;
                                    break;
                                } else if (d.action == NEditData.EditAction.CHANGE_COLOR) {
                                    // Before restoring the old value, the current one is saved
                                    // into redoColor/redoThickness so reDo can reapply it.
                                    d.redoColor = s.mColor;
                                    s.mColor = d.undoColor;
                                    break;
                                } else if (d.action == NEditData.EditAction.CHANGE_THICKNESS) {
                                    d.redoThickness = s.mThickness;
                                    s.mThickness = d.undoThickness;
                                    break;
                                } else if (d.action == NEditData.EditAction.CHANGE_COLOR_THICKNESS) {
                                    d.redoColor = s.mColor;
                                    s.mColor = d.undoColor;
                                    d.redoThickness = s.mThickness;
                                    s.mThickness = d.undoThickness;
                                    break;
                                }
                                // Actions not listed above are matched but change nothing.
                                break;
                            }
                        }
                    }

                    // The same list object moves to the redo stack, now holding the redo values
                    // captured above.
                    mRedoStack.push(undoList);

                    // Undo is disabled only when the stack is empty; redo is always enabled after
                    // an undo.
                    if (mUndoStack.size() == 0) mEditablePageListener.onActivateUndo(false);
                    mEditablePageListener.onActivateRedo(true);

                    // The selection overlay is erased and the whole frame buffer redrawn to
                    // reflect the reversed action.
                    initSelectCanvas();
                    RedrawFrameBuffer(false, true);
                    mEditablePageListener.onRequestProgress(false);
                }
            });
            thread.setDaemon(true);
            thread.start();
        }
    }

	/**
	 * Mirror of unDo: pops the newest redo entry, reinserts missing strokes under fresh ids and
	 * reapplies the action on a daemon thread.
	 */
	public void reDo() {
        if (mRedoStack.size() > 0) {
            NLog.d("reDo :"+mRedoStack.size());
            mEditablePageListener.onRequestProgress(true);
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {

                    // Popped first, so the id rewriting below only reaches the other entries, and
                    // this entry's ids are updated through d.
                    ArrayList<NEditData> redoList = (ArrayList<NEditData>) mRedoStack.pop();

                    boolean bFind = false;
                    LinkedList<NNStroke> tempList = new LinkedList<NNStroke>();
                    tempList.addAll(EditablePage.this.getArchivedStrokes());
                    tempList.addAll(EditablePage.this.getNewStrokes());

                    // 스택안에서 삭제되었던 스트로크를 복원 시킬때 신규 스트로크에 추가할때 새로운 아이디 값으로 교체
                    LinkedList<NNStroke> addDeleteNewStroke = new LinkedList<NNStroke>();
                    HashMap<Long, Long> modifyUIdList = new HashMap<Long, Long>();
                    for (NEditData d : redoList) {

                        bFind = false;
                        for (NNStroke s : tempList)
                            if (s._id == d.storkeId)
                                bFind = true;

                        if (bFind) continue;

                        if (mDeleteStrokesMap.containsKey(d.storkeId)) {
                            NNStroke add = mDeleteStrokesMap.get(d.storkeId);
                            long swapId = add._id;

                            // Same time-based id and 1 ms sleep as in unDo, so reinserted strokes
                            // get distinct ids.
                            add._id = System.currentTimeMillis();
                            try {Thread.sleep(1);} catch (InterruptedException e) {}
                            addDeleteNewStroke.add(add);

                            for (Object obj : mSaveStack) {
                                ArrayList<NEditData> datas = (ArrayList<NEditData>) obj;
                                for (NEditData undo : datas)
                                    if (undo.storkeId == swapId) {
                                        undo.storkeId = add._id;
                                    }
                            }
                            for (Object obj : mUndoStack) {
                                ArrayList<NEditData> datas = (ArrayList<NEditData>) obj;
                                for (NEditData undo : datas)
                                    if (undo.storkeId == swapId) {
                                        undo.storkeId = add._id;
                                    }
                            }
                            for (Object obj : mRedoStack) {
                                ArrayList<NEditData> datas = (ArrayList<NEditData>) obj;
                                for (NEditData undo : datas)
                                    if (undo.storkeId == swapId) {
                                        undo.storkeId = add._id;
                                    }
                            }
                            mDeleteStrokesMap.remove(d.storkeId);
                            d.storkeId = add._id;
                        }
                    }

                    NLog.d("reDo addDeleteNewStroke:"+addDeleteNewStroke.size());
                    for(NNStroke s : addDeleteNewStroke)
                        NLog.d("reDo addDeleteNewStroke id:"+s._id);

                    // Appended to the new strokes before matching, so a redo of a painted stroke
                    // whose object was in the deleted map can find it.
                    EditablePage.this.getNewStrokes().addAll(addDeleteNewStroke);

                    // 스택에 담겨져 있는 Edit에 대한 정보와 현재 페이지에 속한 획들을 비교
                    // 획 생성/획 삭제/획 속성 변경에 따라서 처리
                    LinkedList<NNStroke> diffList2 = new LinkedList<NNStroke>();
                    diffList2.addAll(EditablePage.this.getArchivedStrokes());
                    diffList2.addAll(EditablePage.this.getNewStrokes());
                    for (NEditData d : redoList) {
                        for (NNStroke s : diffList2) {
                            if (s._id == d.storkeId) {
                                NLog.d("reDo stroke._id="+s._id + " editData.storkeId="+d.storkeId);
                                // Redo reapplies the original action: a deletion hides the stroke
                                // again and a paint shows it again.
                                if (d.action == NEditData.EditAction.DEL) {
                                    s.isDelete = true;
                                    break;
                                } else if (d.action == NEditData.EditAction.PAINT) {
                                    s.isDelete = false;
                                    break;
                                } else if (d.action == NEditData.EditAction.CHANGE_COLOR) {
                                    // The current value is stored as the undo value before the
                                    // redo value is applied, so the entry can be undone again.
                                    d.undoColor = s.mColor;
                                    s.mColor = d.redoColor;
                                    break;
                                } else if (d.action == NEditData.EditAction.CHANGE_THICKNESS) {
                                    d.undoThickness = s.mThickness;
                                    s.mThickness = d.redoThickness;
                                    break;
                                } else if (d.action == NEditData.EditAction.CHANGE_COLOR_THICKNESS) {
                                    d.undoColor = s.mColor;
                                    s.mColor = d.redoColor;
                                    d.undoThickness = s.mThickness;
                                    s.mThickness = d.redoThickness;
                                    break;
                                }
                                break;
                            }
                        }
                    }

                    // Returned to the undo stack with its undo values refreshed.
                    mUndoStack.push(redoList);

                    // Redo is disabled only when no entries remain; undo is always enabled after a
                    // redo.
                    if (mRedoStack.size() == 0) mEditablePageListener.onActivateRedo(false);
                    mEditablePageListener.onActivateUndo(true);

                    initSelectCanvas();
                    RedrawFrameBuffer(false, true);

                    mEditablePageListener.onRequestProgress(false);
                }
            });
            thread.setDaemon(true);
            thread.start();
        }
    }

	/**
	 * Marks every selected stroke as deleted and records the deletion as one undo entry; strokes
	 * are only flagged, not removed from the page lists.
	 */
	public void delete() {
        mEditablePageListener.onRequestProgress(true);
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // With an empty selection the loop adds nothing and an empty entry is still pushed
                // onto mUndoStack.
                synchronized (mLockSelectStrokes) {
                    ArrayList<NEditData> ownList = new ArrayList<NEditData>();
                    for (NNStroke select : mSelectStrokes) {
                        select.isDelete = true;

                        NEditData editData = new NEditData();
                        editData.storkeId = select._id;
                        editData.action = NEditData.EditAction.DEL;
                        ownList.add(editData);
                    }
                    // A new action invalidates the redo history, which is cleared below.
                    mUndoStack.push(ownList);
                    mSelectStrokes.clear();
                }
                mEditablePageListener.onSelected(SelectedType.NONE);

                // The redo button is disabled only if there was something to clear.
                if (mRedoStack.size() > 0) {
                    mRedoStack.clear();
                    mEditablePageListener.onActivateRedo(false);
                }

                mEditablePageListener.onActivateUndo(true);

                // The selection is gone, so the overlay bitmaps are recreated empty before the
                // full redraw.
                mSelectOn = false;
                initSelectCanvas();

                RedrawFrameBuffer(false, true);
                mEditablePageListener.onRequestProgress(false);
            }
        });
        thread.setDaemon(true);
        thread.start();
    }
	
	public void copy() {

	}
	
	public void paste() {

	}

	// 펜 획 색 변경에 대한 작업
    public void changeColor(final int color) {
        // Applies the color to all selected strokes on a daemon thread; the undo data is kept
        // pending in undoTempList until the selection is released.
        mEditablePageListener.onRequestProgress(true);
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (mLockSelectStrokes) {
                    boolean bChange = true;
                    // Original values are captured only when no pending edit exists, so the first
                    // change in a selection session records the true starting color and thickness,
                    // and later changes overwrite without recording.
                    if (undoTempList.size() > 0) bChange = false;
                    for (NNStroke select : mSelectStrokes) {
                        if (bChange) {
                            NEditData tempData = new NEditData();
                            tempData.storkeId = select._id;
                            tempData.action = NEditData.EditAction.CHANGE_COLOR_THICKNESS;
                            tempData.undoColor = select.mColor;
                            tempData.undoThickness = select.mThickness;
                            undoTempList.add(tempData);
                        }
                        // Highlight strokes keep RGB but get alpha 0x33: 0xFF123456 becomes
                        // 0x33123456, keeping them translucent.
                        if (select.type == 2)
                            select.mColor = (color & 0xffffff) + (0x33000000);
                        else select.mColor = color;
                    }
                }
                // Erases and rebuilds the overlays and redraws everything with the new color.
                initSelectCanvas();
                RedrawFrameBuffer(false, true);
                mEditablePageListener.onRequestProgress(false);
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    // 펜 획 굵기 변경에 대한 작업
    public void changeThickness(final int thickness) {
        // Same flow as changeColor, setting mThickness on every selected stroke instead of color.
        mEditablePageListener.onRequestProgress(true);
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (mLockSelectStrokes) {
                    boolean bChange = true;
                    // Shares undoTempList with changeColor, so a color change followed by a
                    // thickness change records one combined entry with both original values.
                    if (undoTempList.size() > 0) bChange = false;
                    for (NNStroke select : mSelectStrokes) {
                        if (bChange) {
                            NEditData tempData = new NEditData();
                            tempData.storkeId = select._id;
                            tempData.action = NEditData.EditAction.CHANGE_COLOR_THICKNESS;
                            tempData.undoColor = select.mColor;
                            tempData.undoThickness = select.mThickness;
                            undoTempList.add(tempData);
                        }
                        // Thickness is applied as given, with no range check.
                        select.mThickness = thickness;
                    }
                }
                initSelectCanvas();
                RedrawFrameBuffer(false, true);
                mEditablePageListener.onRequestProgress(false);
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Collects ids of strokes touched by actions that differ between the saved snapshot and the
     * current undo stack, with each id listed once.
     */
    public ArrayList<Long> getChangeIdList(){
        ArrayList<Long> tempIdList = new ArrayList<Long>();

        Stack<Object> bigger, smaller;
        // Whichever stack is taller is walked from the top; entries above the shorter stack's
        // height always count as changed.
        if(mSaveStack.size() > mUndoStack.size()){
            bigger = mSaveStack;
            smaller = mUndoStack;
        }
        else {
            bigger = mUndoStack;
            smaller = mSaveStack;
        }

        // With save [A,B] and undo [A,B,C], index 2 contributes C's ids and indexes 1 and 0
        // compare equal and add nothing.
        for(int i=bigger.size() - 1; i>=0; i--){
            // For the same index in both stacks the entries are compared with ArrayList.equals,
            // which compares element by element; when they differ, the ids from both are
            // collected.
            if(i > smaller.size() -1){
                for(NEditData data : (ArrayList<NEditData>)bigger.get(i)){
                    if(!tempIdList.contains(data.storkeId)) tempIdList.add(data.storkeId);
                }
            }
            else{
                // The snapshot holds the same list objects as the undo stack, so unchanged entries
                // compare equal.
                if(!bigger.get(i).equals(smaller.get(i))){
                    ArrayList<NEditData> big = (ArrayList<NEditData>)bigger.get(i), small = (ArrayList<NEditData>)smaller.get(i);
                    for(NEditData data : big){
                        if(!tempIdList.contains(data.storkeId)) tempIdList.add(data.storkeId);
                    }
                    for(NEditData data : small){
                        if(!tempIdList.contains(data.storkeId)) tempIdList.add(data.storkeId);
                    }
                }
            }
        }

        return tempIdList;
    }

    /**
     * Count of pending attribute edits not yet committed by processSelectUndo.
     */
    public int getTempUndoSize(){
        return undoTempList.size();
    }

    /**
     * Adds strokes to the deleted-stroke map, keyed by id, so undo/redo can reinsert them, and
     * snapshots the undo stack into mSaveStack.
     */
    public void addDeleteStrokes(HashMap<Long, NNStroke> data){
        mDeleteStrokesMap.putAll(data);
        // The snapshot is rebuilt from the bottom of mUndoStack upward so indexes line up for
        // getChangeIdList; it holds references to the same entry lists.
        mSaveStack.clear();
        for(Object obj : mUndoStack)
            mSaveStack.push(obj);

    }

    /**
     * Replaces stroke ids using the old→new map in the undo and redo stacks and in the selection;
     * mSaveStack is not walked here, though its entries are the same list objects as those in the
     * undo stack.
     */
    public void setInsertStrokes(HashMap<Long, Long> tempList){
        for (Object o : mUndoStack) {
            ArrayList<NEditData> tmp = (ArrayList<NEditData>) o;
            for (NEditData editData : tmp)
                if (tempList.containsKey(editData.storkeId))
                    editData.storkeId = tempList.get(editData.storkeId);
        }
        for (Object o : mRedoStack) {
            ArrayList<NEditData> tmp = (ArrayList<NEditData>) o;
            for (NEditData editData : tmp)
                if (tempList.containsKey(editData.storkeId))
                    editData.storkeId = tempList.get(editData.storkeId);
        }

        // Selected strokes have their own _id rewritten so later edits record the new id.
        for(NNStroke s : mSelectStrokes)
            if (tempList.containsKey(s._id))
                s._id = tempList.get(s._id);
    }

    /**
     * Default variant sends no listener callbacks; callers update the buttons themselves.
     */
    public boolean processSelectUndo() { return processSelectUndo(false); }
    /**
     * Commits pending attribute edits as one undo entry; it returns false and does nothing when
     * none are pending.
     */
    public boolean processSelectUndo(boolean bActive) {
        if(undoTempList.size() == 0) return false;
        // A shallow clone is pushed because undoTempList is cleared and reused, while the
        // NEditData objects are shared with the pushed list.
        ArrayList<NEditData> tempList = (ArrayList<NEditData>)undoTempList.clone();

        mUndoStack.push(tempList);
        undoTempList.clear();

        // Any committed edit starts a new branch of history, so the redo stack is discarded.
        if (mRedoStack.size() > 0) {
            mRedoStack.clear();
            if(bActive)
                mEditablePageListener.onActivateRedo(false);
        }
        if(bActive)
            mEditablePageListener.onActivateUndo(true);

        return true;
    }

    /**
     * Records a newly drawn stroke as a PAINT action so undo can hide it again.
     */
    public void changeAddStroke(NNStroke stroke) {
        ArrayList<NEditData> ownList = new ArrayList<NEditData>();
        NEditData editData = new NEditData();
        editData.storkeId = stroke._id;
        editData.action = NEditData.EditAction.PAINT;
        ownList.add(editData);
        // Each new stroke is its own undo entry, and any redo history is dropped.
        mUndoStack.push(ownList);
        if (mRedoStack.size() > 0) {
            mRedoStack.clear();
            mEditablePageListener.onActivateRedo(false);
        }
        mEditablePageListener.onActivateUndo(true);
    }
	
	public boolean canUndo() {
		return mUndoStack.size() > 0;
	}
	
	public boolean canRedo() {
		return mRedoStack.size() > 0;
	}
	
	/**
	 * Returns the live stack; callers that push or pop change the page's history directly.
	 */
	public Stack<Object> getUndoStack() {
		return mUndoStack;
	}
	
	public Stack<Object> getRedoStack() {
		return mRedoStack;
	}

    /**
     * Final compositing step: overlays selected strokes, then in selector mode the selection box,
     * then copies the third buffer to the visible canvas.
     */
    private void copy3rdBufferTo1stBuffer()
    {
        synchronized (mLockBackBuffer) {
            // Drawn again here even though reDrawBackBuffer has already drawn it, so this
            // composite also works when called without that step.
            if(m_bitmap_4th != null && !m_bitmap_4th.isRecycled())
                m_canvas_3rd.drawBitmap(m_bitmap_4th, 0, 0, null);
            // The box is redrawn on every composite so it stays visible, and with no selection
            // drawSelector draws nothing.
            if(m_editMode == EditMode.SELECTOR)
                drawSelector(0,0, true);
            // All three steps run under mLockBackBuffer so another thread cannot recycle or
            // replace a buffer mid-copy.
            if(m_bitmap_3rd != null && !m_bitmap_3rd.isRecycled())
                m_canvas.drawBitmap(m_bitmap_3rd, 0, 0, null);
        }
    }



    /**
     * Records each added stroke in the undo history after the superclass adds it, so strokes
     * arriving from outside the touch path are undoable too.
     */
    @Override
    public void addNewStrokes(NNStroke stroke) {
        super.addNewStrokes(stroke);

        changeAddStroke(stroke);
    }

    @Override
    public void stopBackgroundJobs() {
        super.stopBackgroundJobs();
    }

    /**
     * Resets page content, then recycles the extra bitmaps and drops their canvases.
     */
    @Override
    public void clearAllContents() {
        super.clearAllContents();
        this.initBitmaps();
        // With canvases nulled, createBitmapsIfNull creates new ones when the bitmaps are
        // recreated.
        m_canvas_3rd = null;
        m_canvas_4th = null;
        m_canvas_zoom_select = null;
    }
}
