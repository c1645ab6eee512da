/*
 * Provides the editable page view: it sets up an EditablePage as the page being rendered, turns
 * touch input into pan and pinch-zoom transforms or forwards it to the page for editing, and
 * exposes the page's editing operations. init() must run first, because it assigns m_page, which
 * onDraw, onTouchEvent and the delegating methods cast to EditablePage. Touch handling records
 * finger positions (oldX1/newX1 and so on) and sets m_Mode. onDraw then reads that state and draws
 * m_bitmap_zoom stretched and shifted, giving live gesture feedback. When the gesture ends, the
 * result is stored in the page's m_scale and m_offsetX/Y and the page redraws its frame buffer.
 */
package kr.dravevel.neonote.renderer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.support.v4.view.GestureDetectorCompat;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Stack;

import kr.dravevel.neonote.model.NNStroke;
import kr.dravevel.neonote.renderer.structure.DrawablePage;
import kr.dravevel.neonote.renderer.structure.EditablePage;
import kr.dravevel.sdk.util.NLog;

public class EditableView extends DrawableView
{
	/**
	 * The page created by init(); m_page refers to the same object once init() has run.
	 */
	public EditablePage m_editPage = null;
	/**
	 * Kept here so a listener set before init() still reaches the page that init() creates.
	 */
	private EditablePage.EditablePageListener mEditablePageListener;

	/**
	 * Set when a second finger goes down and cleared on each ACTION_DOWN. On ACTION_UP it stops
	 * the lifting pointer from being forwarded to the page after a pinch.
	 */
	public boolean			m_bZoomCatchTouchEvent		= false;

	public EditableView(Context context) {
		super(context);
	}

	public EditableView(Context context, AttributeSet attrs) {
		super(context, attrs, 0);
	}

	public EditableView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Keeps the listener for init() and also sets it on the current page when that is already the
	 * EditablePage.
	 */
	public void setEditablePageListener(EditablePage.EditablePageListener listener){
		mEditablePageListener = listener;
		if (m_page instanceof EditablePage)
			((EditablePage)m_page).setEditablePageListener(listener);
	}
	
	@Override
	public void init(DrawablePage.DrawablePageListener listener, final DrawableViewGestureListener panelListener){
		m_editPage = new EditablePage();
		m_editPage.bindView(EditableView.this);
		m_editPage.setDrawablePageListener(listener);
		m_editPage.setViewSizeChangeListener(EditableView.this);
		m_editPage.setEditablePageListener(mEditablePageListener);
		m_editPage.onViewSizeChanged(getWidth(), getHeight(), 0, 0);
		
		this.listener = panelListener;
		// Double-tap zoom and single-tap callbacks come from this detector, which onTouchEvent
		// feeds before anything else.
		mDetector = new GestureDetectorCompat(getContext(),new MyEditGestureListener());


		m_page = m_editPage;
	}

	public class MyEditGestureListener extends GestureDetector.SimpleOnGestureListener {

		/**
		 * Only acts in ZOOM edit mode and steps the scale 1 to 2.5 to 5, then back to fit. For
		 * example, scale 1 becomes 2.5 and scale 2.5 becomes 5; any scale of 5 or more resets.
		 */
		public boolean onDoubleTap(MotionEvent e) {
			if(((EditablePage)m_page).getEditMode()!=EditablePage.EditMode.ZOOM)
				return super.onDoubleTap(e);

			if(m_page.m_scale >= 5.0f){
				mZoomOffsetX0 = 0;
				mZoomOffsetY0 = 0;
				m_page.resetScaleAndOffset();
			}else{
				float x = e.getX();
				float y = e.getY();
				float s = 5.0f;
				if(m_page.m_scale < 2.5f)
					s = 2.5f;
				// Page coordinate under the tap: (x - offsetX) / scale. With offset 0, scale 1 and
				// a tap at x=100, this gives 100.
				float mid_x_new = - (m_page.m_offsetX - x) / m_page.m_scale;
				float mid_y_new = - (m_page.m_offsetY - y) / m_page.m_scale;

				m_page.m_scale = s;
				// Re-centres the tapped point at the view middle. With width 400 and s=2.5, the
				// earlier example gives offsetX = 200 - 100*2.5 = -50.
				m_page.m_offsetX = getWidth()/2 - mid_x_new * s;
				m_page.m_offsetY = getHeight()/2 - mid_y_new * s;

				// mZoomOffsetX0 is the offset measured from the scaled origin, and onDraw shifts
				// the zoom bitmap by it during later gestures.
				mZoomOffsetX0 = -(m_page.m_offsetX - m_page.m_offsetXorigin * m_page.m_scale);
				mZoomOffsetY0 = -(m_page.m_offsetY - m_page.m_offsetYorigin * m_page.m_scale);
			}
			m_page.RedrawFrameBuffer(true);

			return super.onDoubleTap(e);
		}

		public boolean onSingleTapConfirmed(MotionEvent e) {
			// A registered panel listener consumes every confirmed single tap.
			if(listener != null){
				listener.onCatchSingleTab();
				return true;
			}
			return super.onSingleTapConfirmed(e);
		}
	}
	
	// --------------------------------
	// draw mode
	// --------------------------------
	protected void onDraw(Canvas canvas)
	{
		NLog.d("DRAW: NeoPageView OnDraw m_Mode=" + m_Mode + ";m_prevMode=" + m_prevMode);

		if(this.getVisibility() != View.VISIBLE) return;

		// Draws nothing until both the main and the zoom bitmaps exist with a non-zero width.
		if(!(m_page.m_bitmap != null && m_page.m_bitmap.getWidth() != 0 && m_page.m_bitmap_zoom != null && m_page.m_bitmap_zoom.getWidth() != 0)) return;

		if(m_Mode == RendererMode.REFRESH){
			// A refresh requested in the middle of a MOVE, ZOOM or SWIPE gesture keeps drawing
			// that gesture's transform instead of the plain bitmap.
			if(m_prevMode == RendererMode.MOVE || m_prevMode == RendererMode.ZOOM || m_prevMode == RendererMode.SWIPE){	// in case of touch event
				m_Mode = m_prevMode;
			}
		}

		if(m_Mode == RendererMode.ZOOM){
			// set background color
			canvas.drawARGB(255, 224, 224, 224);
			float w = canvas.getWidth();
			float h = canvas.getHeight();
			float mid_x0 = (oldX1 + oldX2) / 2;
			float mid_y0 = (oldY1 + oldY2) / 2;
			float mid_x1 = (newX1 + newX2) / 2;
			float mid_y1 = (newY1 + newY2) / 2;
			// The live pinch scale is multiplied by the committed scale and capped at 5. For
			// example, scale 2 times pinch factor 3 gives 6, so s0 becomes 5.
			float s = pinchZoomScaleFactor();
			float s0 = m_page.m_scale * s;
			float s1 = 5.0f;
			if(s0 > s1){
				s = s1 / m_page.m_scale;
				s0 = s1;
			}
			// Keeps the page point that was under the starting finger midpoint under the current
			// midpoint as the fingers move, then draws the view-sized zoom bitmap scaled by s0.
			float offsetX = - (mid_x0 + mZoomOffsetX0) * s0 / m_page.m_scale + mid_x1;
			float offsetY = - (mid_y0 + mZoomOffsetY0) * s0 / m_page.m_scale + mid_y1;
			mRectF.set(offsetX, offsetY, w * s0 + offsetX, h * s0 + offsetY);
			mRect.set(0, 0, canvas.getWidth(), canvas.getHeight());
			synchronized(m_page.mLockBackBuffer){
				canvas.drawBitmap(m_page.m_bitmap_zoom, mRect, mRectF, null);
			}
		}else if(m_Mode == RendererMode.MOVE){
			// set background color
			canvas.drawARGB(255, 224, 224, 224);
			float w = canvas.getWidth();
			float h = canvas.getHeight();
			float dx = newX1 - oldX1;
			float dy = newY1 - oldY1;
			// When getBoundFitOffset returns no horizontal correction, the parent is allowed to
			// intercept again, so a horizontal drag can pass to it.
			PointF fdxy = getBoundFitOffset(dx, dy);
			if (fdxy.x == 0)disallowParentInterceptTouchEvent(false);
			// The midpoints use only finger one, so the drawn image is the committed zoom offset
			// plus the drag distance newX1 - oldX1.
			float mid_x0 = (oldX1 + oldX1) / 2;
			float mid_y0 = (oldY1 + oldY1) / 2;
			float mid_x1 = (newX1 + newX1) / 2;
			float mid_y1 = (newY1 + newY1) / 2;
			float offsetX = - (mid_x0 + mZoomOffsetX0) + mid_x1;
			float offsetY = - (mid_y0 + mZoomOffsetY0) + mid_y1;
			mRectF.set(offsetX, offsetY, w * m_page.m_scale + offsetX, h * m_page.m_scale + offsetY);
			mRect.set(0, 0, getWidth(), getHeight());
			synchronized(m_page.mLockBackBuffer){
				canvas.drawBitmap(m_page.m_bitmap_zoom, mRect, mRectF, null);
			}
		}else if(m_Mode == RendererMode.REFRESH){			
			synchronized(m_page.mLockBackBuffer){				
				// Only the refresh path draws the page bitmap itself, optionally passed through
				// the circular mask, and it clears the wait flag set when a pan ends.
				Bitmap bitmap = mCircularMaskUse? getCircularBitmap(m_page.m_bitmap): m_page.m_bitmap;				
				canvas.drawBitmap(bitmap, 0, 0, null);
			}
			m_bWaitFor2ndBufferReady = false;
		}else{
			// set background color
			canvas.drawARGB(255, 224, 224, 224);
			float w = canvas.getWidth();
			float h = canvas.getHeight();
			// The midpoint terms cancel, so this draws the zoom bitmap at -mZoomOffsetX0 and
			// -mZoomOffsetY0 with the committed scale and no gesture delta.
			float mid_x0 = (newX1 + newX1) / 2;
			float mid_y0 = (newY1 + newY1) / 2;
			float offsetX = - (mZoomOffsetX0 + mid_x0) + mid_x0;
			float offsetY = - (mZoomOffsetY0 + mid_y0) + mid_y0;
			mRectF.set(offsetX, offsetY, w * m_page.m_scale + offsetX, h * m_page.m_scale + offsetY);
			mRect.set(0, 0, getWidth(), getHeight());
			synchronized(m_page.mLockBackBuffer){
				canvas.drawBitmap(m_page.m_bitmap_zoom, mRect, mRectF, null);
			}
		}
	}
	
	// --------------------------------
	// After the view size changes
	// --------------------------------
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);

		// After a resize, the page listener is asked to show progress.
		if (((EditablePage) m_page).getEditablePageListener() != null) {
			((EditablePage) m_page).getEditablePageListener().onRequestProgress(true);
		}

		NLog.d("onSizeChanged");
	}

	// --------------------------------
	// THIS IS MULTI-TOUCH HANDLER
	// --------------------------------
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// The gesture detector sees every event, even while isUseTouchEvent is false, so taps and
		// double taps are still reported.
		mDetector.onTouchEvent(event);

		if (!isUseTouchEvent) return false;

		final int action = event.getActionMasked();
		int pointerIndex;

		NLog.d("NeoPageView:onTouchEvent: " + action + "getAxisValue=" + event.getAxisValue(2) + "event" + event.getSize() + "m_bCatchTouchEvent="+m_bCatchTouchEvent);
		switch (action & MotionEvent.ACTION_MASK)
		{
			case MotionEvent.ACTION_DOWN :
				m_bZoomCatchTouchEvent = false;
				touchDownX = event.getX();
				touchDownY = event.getY();
				newX1 = event.getX();
				oldX1 = newX1;
				newY1 = event.getY();
				oldY1 = newY1;
				fingerId1 = event.getPointerId(0);
				fingerId2 = -1;
				m_Mode = RendererMode.MOVE;
				// A first finger pans only when the page is zoomed in and in ZOOM edit mode.
				// Otherwise the view falls back to REFRESH drawing and leaves interception to the
				// parent.
				if(m_page.m_scale > 1.0f && ((EditablePage)m_page).getEditMode() == EditablePage.EditMode.ZOOM){
					m_bCatchTouchEvent = true;
					disallowParentInterceptTouchEvent(true);
				}else {
					m_Mode=RendererMode.REFRESH;
					disallowParentInterceptTouchEvent(false);
				}
				((EditablePage)m_page).onDeliverTouchEvent(event,true);
				return true;

			case MotionEvent.ACTION_POINTER_UP :// two-finger
			{
				m_bCatchTouchEvent = false;
				// Ignores pointer-ups unless a pinch is tracked and the lifted finger is one of
				// the two being tracked.
				if(fingerId1 == -1) return true;
				int upPointerId = event.getPointerId(event.getActionIndex());
				if(fingerId1 != upPointerId && fingerId2 != upPointerId) return true;

				// apply the pinch zoom to the page, limited to scale 5
				float s = pinchZoomScaleFactor();
				float s0 = m_page.m_scale * s;
				if(s0 > 5.0f){
					s = 5.0f / m_page.m_scale;
					s0 = 5.0f;
				}
				float mid_x0 = (oldX1 + oldX2) / 2;
				float mid_y0 = (oldY1 + oldY2) / 2;
				float mid_x1 = (newX1 + newX2) / 2;
				float mid_y1 = (newY1 + newY2) / 2;
				// Commits the pinch: the new offset keeps the page point under the old midpoint at
				// the new midpoint. It then adds the correction from getBoundFitOffset and
				// re-derives the zoom offsets. A result below scale 1 resets instead.
				if(s0 >= 1.0f){
					m_page.m_scale = s0;
					m_page.m_offsetX = m_page.m_offsetX * s - mid_x0 * s + mid_x1;
					m_page.m_offsetY = m_page.m_offsetY * s - mid_y0 * s + mid_y1;
					PointF fdxy = getBoundFitOffset(0, 0);
					m_page.m_offsetX += fdxy.x;
					m_page.m_offsetY += fdxy.y;
					mZoomOffsetX0 = -(m_page.m_offsetX - m_page.m_offsetXorigin * m_page.m_scale);
					mZoomOffsetY0 = -(m_page.m_offsetY - m_page.m_offsetYorigin * m_page.m_scale);
				}else{
					mZoomOffsetX0 = 0;
					mZoomOffsetY0 = 0;
					m_page.resetScaleAndOffset();
				}
				m_Mode = RendererMode.NONE;
				((EditablePage)m_page).onDeliverTouchEvent(event,true);
				m_page.RedrawFrameBuffer(true, true);

				// Clearing both ids ends the gesture, so later MOVE and UP events for the
				// remaining finger are not treated as a pan.
				fingerId1 = -1;
				fingerId2 = -1;
				disallowParentInterceptTouchEvent(false);
				break;
			}

			case MotionEvent.ACTION_POINTER_DOWN :// two-finger
				// A second finger counts only when a first finger is tracked and no second one is
				// already tracked; any third finger is ignored.
				if(fingerId1 == -1) return true;
				if(fingerId2 != -1) return true;
				m_bCatchTouchEvent = true;
				m_bZoomCatchTouchEvent = true;
				((EditablePage)m_page).onDeliverTouchEvent(event,true);
				pointerIndex = event.getActionIndex();
				oldX2 = newX2 = event.getX(pointerIndex);
				oldY2 = newY2 = event.getY(pointerIndex);
				fingerId2 = event.getPointerId(pointerIndex);
				((EditablePage)m_page).copyZoomBackBufferToZoom();
				m_Mode = RendererMode.ZOOM;
				disallowParentInterceptTouchEvent(true);
				break;

			case MotionEvent.ACTION_MOVE :
				if(fingerId1 == -1) return true; // no pen down

				if(fingerId2 == -1)
				{
					// A single finger pans only when the touch was caught on down; otherwise the
					// move goes to the page as an edit event.
					if(m_bCatchTouchEvent){
						((EditablePage)m_page).onDeliverTouchEvent(event,false);

						// ---------------------------------------------
						// move page
						// ---------------------------------------------
						int pointerIndex1 = event.findPointerIndex(fingerId1);
						// The tracked finger is absent from this event, so it is skipped.
						if(pointerIndex1 == -1) return true;

						newX1 = event.getX(pointerIndex1);
						newY1 = event.getY(pointerIndex1);

						invalidate();
					}
					else{
						((EditablePage)m_page).onDeliverTouchEvent(event,true);
					}
				}
				else
				{
					int pointerIndex1 = event.findPointerIndex(fingerId1);
					int pointerIndex2 = event.findPointerIndex(fingerId2);
					if(pointerIndex1 == -1 || pointerIndex2 == -1) return true;

					newX1 = event.getX(pointerIndex1);
					newY1 = event.getY(pointerIndex1);
					newX2 = event.getX(pointerIndex2);
					newY2 = event.getY(pointerIndex2);

					invalidate();
				}

				return true;

			case MotionEvent.ACTION_UP :
				NLog.d("onInterceptTouchEvent : MotionEvent.ACTION_UP"+" dx : "+(Math.abs(event.getX()-touchDownX))+", dy : "+Math.abs(event.getY()-touchDownY)+"fingerId2="+fingerId2+"m_bCatchTouchEvent="+m_bCatchTouchEvent);

				// A caught touch ends a pan. At scale 1 or below the view resets fully; otherwise
				// the drag distance, corrected by getBoundFitOffset, is added to the page offset.
				if(m_bCatchTouchEvent)
				{
					if(!m_bZoomCatchTouchEvent)
						((EditablePage)m_page).onDeliverTouchEvent(event, false);
					m_bCatchTouchEvent = false;
					if(m_page.m_scale <= 1.0f)
					{
						m_page.resetScaleAndOffset();
						mZoomOffsetX0 = 0;
						mZoomOffsetY0 = 0;
						m_Mode = RendererMode.NONE;
						invalidate();
						m_page.RedrawFrameBuffer(true);

						fingerId1 = -1;
						fingerId2 = -1;
						return true;
					}
					else
					{
						if((fingerId1 == -1)) return true;
						// A second finger was still tracked (the first finger lifted after the
						// pinch was committed), so the tracking is cleared without applying a pan.
						if(fingerId2 != -1)
						{
							fingerId1 = -1;
							fingerId2 = -1;
							invalidate();
							return true;
						}

						newX1 = event.getX();
						newY1 = event.getY();
						PointF fdxy = getBoundFitOffset(newX1 - oldX1, newY1 - oldY1);
						m_page.m_offsetX += fdxy.x;
						m_page.m_offsetY += fdxy.y;
						// The flag holds until a refresh draw, which clears it in onDraw.
						m_bWaitFor2ndBufferReady = true;
						mZoomOffsetX0 = -(m_page.m_offsetX - m_page.m_offsetXorigin * m_page.m_scale);
						mZoomOffsetY0 = -(m_page.m_offsetY - m_page.m_offsetYorigin * m_page.m_scale);

						m_Mode = RendererMode.NONE;
						invalidate();
						m_page.RedrawFrameBuffer(true);

						fingerId1 = -1;
						fingerId2 = -1;
						disallowParentInterceptTouchEvent(false);
						return true;
					}
				}else if(m_bZoomCatchTouchEvent){
					m_Mode = RendererMode.NONE;
					((EditablePage)m_page).copyZoomBackBufferToZoom();
				}else {
					((EditablePage) m_page).onDeliverTouchEvent(event, true);
				}
				disallowParentInterceptTouchEvent(false);
				break;

			case MotionEvent.ACTION_CANCEL :// multi-touch canceled
				fingerId1 = -1;
				fingerId2 = -1;
				m_Mode = RendererMode.REFRESH;
				disallowParentInterceptTouchEvent(false);
				return true;
		}

		return false;
	}

	// ---------------------------------------
	// for edit
	// ---------------------------------------
	public void loadPageStrokesAsync(long sectionId, int ownerId, int pageId, boolean bNewPage, long timeLineTime,
			boolean bRemoveStrokes, boolean mIsPageMovement) {
		// Delegates directly to the current page, so init() must have run first.
		m_page.loadPageStrokesAsync(sectionId, ownerId, pageId, bNewPage, timeLineTime, bRemoveStrokes , mIsPageMovement);
	}

	/**
	 * The null checks in this and the following methods make calls before init() do nothing, or
	 * return null, false, an empty list or 0.
	 */
	public void setMode(EditablePage.EditMode mode){
		if(m_page != null){
			((EditablePage) m_page).setEditMode(mode);
		}

	}

	public EditablePage.EditMode getMode(){
		if(m_page != null){
			return  ((EditablePage) m_page).getEditMode();
		}else{
			return null;
		}
	}

	/**
	 * Unlike most delegates here, this one and the next three cast m_page without a null check, so
	 * they need init() to have run.
	 */
	public void setPen(int color, int width){
		((EditablePage) m_page).setPen(color,width);

	}

	public void setHighlight(int color, int width){
		((EditablePage) m_page).setHighlight(color,width);
	}
	public LinkedList<NNStroke> getSelecetStrokes() {
		return ((EditablePage) m_page).getSelecetStrokes();
	}

	public Stack<Object> getUndoStack(){
		return ((EditablePage) m_page).getUndoStack();
	}
	public Stack<Object> getRedoStack(){
		return ((EditablePage) m_page).getRedoStack();
	}

	public boolean canUndo(){
		if(m_page != null){
			return ((EditablePage) m_page).canUndo();
		}else{
			return false;
		}
	}

	public boolean canRedo(){
		if(m_page != null){
			return ((EditablePage) m_page).canRedo();
		}else{
			return false;
		}
	}

	public void unDo(){
		if(m_page != null){
			((EditablePage) m_page).unDo();
		}
	}

	public void reDo(){
		if(m_page != null){
			((EditablePage) m_page).reDo();
		}
	}

	public void delete(){

		if(m_page != null){
			((EditablePage) m_page).delete();
		}

	}

	public void copy(){

		if(m_page != null){
			((EditablePage) m_page).copy();
		}

	}

	public void paste(){

		if(m_page != null){
			((EditablePage) m_page).paste();
		}

	}

	public void changeColor(int color){

		if(m_page != null){
			((EditablePage) m_page).changeColor(color);
		}

	}

	public void changeThickness(int thickness){

		if(m_page != null){
			((EditablePage) m_page).changeThickness(thickness);
		}

	}

	/**
	 * A fresh empty list is returned when there is no page yet.
	 */
	public ArrayList<Long> getChangeIdList() {
		if(m_page != null){
			return ((EditablePage) m_page).getChangeIdList() ;
		}else{
			return new ArrayList<>();
		}
	}

	public int getTempUndoSize(){
		if(m_page != null){
			return ((EditablePage) m_page).getTempUndoSize() ;
		}
		return 0;
	}
	/**
	 * Returns false when there is no page; otherwise it passes along the page's result.
	 */
	public boolean processSelectUndo( boolean isUndo){
		if(m_page != null){
			return ((EditablePage) m_page).processSelectUndo(isUndo) ;
		}
		return false;
	}

	public void addDeleteStrokes(HashMap<Long, NNStroke> insertStrokes) {
		if(m_page != null){
			((EditablePage) m_page).addDeleteStrokes(insertStrokes) ;
		}
	}

	public void setInsertStrokes(HashMap<Long, Long> insertStrokes) {
		if(m_page != null){
			((EditablePage) m_page).setInsertStrokes(insertStrokes) ;
		}
	}
}
