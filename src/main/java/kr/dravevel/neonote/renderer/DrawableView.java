/*
 * A custom View that shows a DrawablePage's bitmaps and turns touch gestures into panning and
 * pinch or double-tap zoom of that page. Touch handlers record where each finger started and where
 * it is now, and they set m_Mode; onDraw reads both to preview the gesture by drawing
 * m_bitmap_zoom shifted or scaled, or in REFRESH mode draws m_bitmap unchanged. When a gesture
 * ends, the page's m_scale and m_offsetX/Y are updated and kept in range by getBoundFitOffset.
 * mZoomOffsetX0/Y0 are then recomputed from them and RedrawFrameBuffer(true) is called on the
 * page. init must run before layout, drawing or touch, because nearly every method uses m_page and
 * mDetector without checking them; stroke and loading calls are simply passed to the page.
 */
package kr.dravevel.neonote.renderer;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.support.v4.view.GestureDetectorCompat;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

import java.util.LinkedList;

import kr.dravevel.neonote.model.NNStroke;
import kr.dravevel.neonote.renderer.structure.DrawablePage;
import kr.dravevel.sdk.util.NLog;

@SuppressLint("WrongCall")
@TargetApi(11)
public class DrawableView extends View implements DrawablePage.onViewSizeChangeListener{

	/**
	 * Receives every touch event before the isUseTouchEvent check, so double and single taps reach
	 * MyGestureListener even when pan and zoom are switched off.
	 */
	public GestureDetectorCompat mDetector;
	
	/**
	 * At or below this scale the page counts as unzoomed: a one-finger drag does not pan, and a
	 * pinch or drag that ends here resets scale and offset.
	 */
	public final float MIN_SCALE=1.0f;

	/**
	 * REFRESH draws the page back buffer unchanged; ZOOM, MOVE and NONE draw the zoom buffer
	 * placed from finger positions and mZoomOffsetX0/Y0.
	 */
	public enum RendererMode{NONE, MOVE, ZOOM, SWIPE, REFRESH};
	public RendererMode m_Mode = RendererMode.NONE;
	public RendererMode m_prevMode = RendererMode.NONE;

	/**
	 * old* hold each finger's position at the start of the gesture and new* its latest position;
	 * their differences drive the pan and pinch previews.
	 */
	public float oldX1, oldX2, oldY1, oldY2;
	public float newX1, newX2, newY1, newY2;

	public float startOldX1, startOldX2, startOldY1, startOldY2;
	public float startNewX1, startNewX2;

	/**
	 * Pointer ids of the two tracked fingers, -1 when that slot is empty; a third finger is
	 * ignored.
	 */
	public int fingerId1=-1;
	public int fingerId2=-1;

	/**
	 * Reused by every draw pass instead of being allocated per frame.
	 */
	public final RectF mRectF = new RectF();
	public final Rect mRect = new Rect();

	public DrawablePage m_page = null;

	/**
	 * When false, onTouchEvent returns right after the gesture detector, so taps still work but
	 * panning and zooming are off.
	 */
	public boolean isUseTouchEvent = true;

	/**
	 * Set to -(m_offsetX - m_offsetXorigin*m_scale) after each scale or offset change; e.g. offset
	 * -300, origin 20, scale 2 gives 340. onDraw subtracts it to place the zoom buffer.
	 */
	public float mZoomOffsetX0 = 0;
	public float mZoomOffsetY0 = 0;
	private Bitmap mBaseBitmap = null;

	Paint page_text_paint = new Paint();

	boolean m_bWaitFor2ndBufferReady = false;

	private Path mClipPath = new Path();//同心圓Path

	/**
	 * Stroke paint with CLEAR mode, so the circle drawn with it erases a 100-pixel band instead of
	 * painting. The band is centered on the radius min/2+50, so on a 400x300 bitmap it runs from
	 * 150 to 250 px from the center, which reaches the corners exactly.
	 */
	private Paint mMaskingPaint = new Paint() {  //挖同心圓形
		{
			setAntiAlias(true);
			setFilterBitmap(true);
			setStyle(Style.STROKE);
			setStrokeWidth(100);//外圈空心寬度
			setAntiAlias(true);
			setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));//清除內部
		}
	};

	public DrawableView(Context context) {
		super(context);
		m_Mode=RendererMode.NONE;
	}

	public DrawableView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		m_Mode=RendererMode.NONE;
	}

	/**
	 * Delegates to the three-argument constructor with defStyle 0.
	 */
	public DrawableView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
		m_Mode=RendererMode.NONE;
	}


	/**
	 * Builds a new page bound to this view and registers this view as its size listener. The
	 * current width and height may still be 0 before layout; onSizeChanged passes the real size
	 * later.
	 */
	public void init(DrawablePage.DrawablePageListener eventListener, DrawableViewGestureListener drawableViewGestureListener)
	{
		m_page = new DrawablePage();
		m_page.bindView(this);
		m_page.setDrawablePageListener(eventListener);
		m_page.setViewSizeChangeListener(this);
		m_page.onViewSizeChanged(this.getWidth(), this.getHeight(), 0, 0);

		this.listener = drawableViewGestureListener;
		
		mDetector = new GestureDetectorCompat(this.getContext(),new MyGestureListener());

	}

	/**
	 * Does nothing if there is no page. Afterwards m_page is null, so init has to run again before
	 * the view is drawn or touched.
	 */
	public void clear()
	{
		if(m_page==null) return;
		this.listener=null;
		m_page.clearAllContents();
		m_page = null;
		mBaseBitmap = null;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// Hands the new size to the page; this uses m_page unchecked, so init must come before the
		// first layout.
		m_page.onViewSizeChanged(w, h, oldw, oldh);
	}

	public LinkedList<NNStroke> getArchivedStrokes()
	{
		return m_page.getArchivedStrokes();
	}

	public LinkedList<NNStroke> getNewStrokes()
	{
		return m_page.getNewStrokes();
	}

	/**
	 * Ratio of the current finger distance to the starting one; e.g. 100 px apart growing to 250
	 * px gives 2.5. It returns 1 when the fingers started under 10 px apart or the ratio is
	 * outside 0.1–10.
	 */
	public float pinchZoomScaleFactor()
	{
		float diffOldX = oldX1-oldX2;
		float diffOldY = oldY1-oldY2;
		float lengthOld = (float)Math.sqrt(diffOldX*diffOldX+diffOldY*diffOldY);

		if(lengthOld<10.0f) return 1.0f;

		float diffNewX = newX1-newX2;
		float diffNewY = newY1-newY2;
		float lengthNew = (float)Math.sqrt(diffNewX*diffNewX+diffNewY*diffNewY);

		float scale = lengthNew / lengthOld;
		if(scale<0.1f || scale>10.0f) return 1.0f;	// range_check

		return scale;
	}

	/**
	 * Erases the same ring as the REFRESH mask on the given bitmap itself (so it must be mutable)
	 * and returns that same object.
	 */
	public Bitmap getCircularBitmap(Bitmap bitmap) {


		int width = bitmap.getWidth();
		int height = bitmap.getHeight();

		Canvas canvas = new Canvas(bitmap);
		canvas.drawCircle(width / 2, height / 2, Math.min(width, height) / 2+50, mMaskingPaint);
		return bitmap;
	}

	@Override
	protected void onDraw(Canvas canvas) {

		if(getVisibility()!=View.VISIBLE) return;

		// Both page buffers must exist with a nonzero width; otherwise this frame draws nothing.
		if(m_page.m_bitmap==null || m_page.m_bitmap.getWidth()==0 || m_page.m_bitmap_zoom==null || m_page.m_bitmap_zoom.getWidth()==0) return;

		if(m_Mode==RendererMode.REFRESH && (m_prevMode==RendererMode.MOVE || m_prevMode==RendererMode.ZOOM || m_prevMode==RendererMode.SWIPE))
		{
			m_Mode=m_prevMode;
		}

		// Pinch preview: the zoom buffer is drawn cw*scale wide, where scale is the pinch factor
		// times the page scale. Its position keeps the content under the old finger midpoint under
		// the new one; e.g. page scale 1, factor 2, offsets 0, old midpoint 100 and new 120 give
		// left = -100*2+120 = -80.
		if(m_Mode==RendererMode.ZOOM)
		{
			canvas.drawARGB(255, 224, 224, 224);

			float cw = canvas.getWidth();
			float ch = canvas.getHeight();

			float viewCenterOldX = (oldX1 + oldX2) / 2.0f;
			float viewCenterOldY = (oldY1 + oldY2) / 2.0f;    
			float viewCenterNewX = (newX1 + newX2) / 2.0f;
			float viewCenterNewY = (newY1 + newY2) / 2.0f;
			float scale = pinchZoomScaleFactor();
			scale *= m_page.m_scale;
			// Same 5x cap that ACTION_POINTER_UP applies when the pinch is committed.
			if (scale > 5.0f) scale = 5.0f;

			float left = -(viewCenterOldX + mZoomOffsetX0) * scale / m_page.m_scale + viewCenterNewX;
			float top = -(viewCenterOldY + mZoomOffsetY0) * scale / m_page.m_scale + viewCenterNewY;

			mRectF.set(left, top, (left + cw * scale), (top + ch * scale));

			mRect.set(0, 0, canvas.getWidth(), canvas.getHeight());

			// Reads the zoom bitmap while holding the page's back-buffer lock, the same lock the
			// copy and snapshot code here take.
			synchronized (m_page.mLockBackBuffer) {
				canvas.drawBitmap(m_page.m_bitmap_zoom, mRect, mRectF, null);
			}

		}
		else if(m_Mode==RendererMode.MOVE)
		{
			canvas.drawARGB(255, 224, 224, 224);

			float cw = canvas.getWidth();
			float ch = canvas.getHeight();

			// The clamp result is used only to decide interception: when no horizontal move is
			// allowed (page at an edge or narrower than the view), the parent may take the drag.
			PointF pt = getBoundFitOffset(newX1-oldX1, newY1-oldY1);
			if(pt.x==0) disallowParentInterceptTouchEvent(false);


			// (oldX1+oldX1)/2 is just oldX1, so left is the raw finger delta minus mZoomOffsetX0;
			// the pan is clamped only when the finger lifts.
			float left = -((oldX1+oldX1)/2.0f+mZoomOffsetX0)+(newX1+newX1)/2.0f;
			float top = -((oldY1+oldY1)/2.0f+mZoomOffsetY0)+(newY1+newY1)/2.0f;

			mRectF.set(left, top, (left + cw * m_page.m_scale), (top + ch * m_page.m_scale));		
			mRect.set(0, 0, getWidth(), getHeight());

			synchronized (m_page.mLockBackBuffer) {
				canvas.drawBitmap(m_page.m_bitmap_zoom, mRect, mRectF, null);
			}

		}
		else if(m_Mode==RendererMode.REFRESH) 
		{


			// With the circular mask on, the ring outside the inscribed circle is erased directly
			// on the view canvas after the back buffer is drawn.
			synchronized (m_page.mLockBackBuffer) {
				if(mCircularMaskUse ){

					int width = m_page.m_bitmap.getWidth(); //取得 bitmap 寬度
					int height = m_page.m_bitmap.getHeight(); //取得 bitmap 高度

					canvas.drawBitmap(m_page.m_bitmap, 0, 0, null);
					canvas.drawCircle(width / 2, height / 2, Math.min(width, height) / 2+50,mMaskingPaint);
				}else{
					canvas.drawBitmap(m_page.m_bitmap, 0, 0, null);
				}
			}
			m_bWaitFor2ndBufferReady=false;
		}
		else 
		{
			// The finger term cancels out here, so left is just -mZoomOffsetX0: the zoom buffer is
			// drawn at the committed offset and scale.
			canvas.drawARGB(255, 224, 224, 224);

			float cw = canvas.getWidth();
			float ch = canvas.getHeight();

			float center_x0 = (newX1+newX1)/2.0f;
			float center_y0 = (newY1+newY1)/2.0f;

			float left = -(mZoomOffsetX0+center_x0)+center_x0;
			float top = -(mZoomOffsetY0+center_y0)+center_y0;


			mRectF.set(left, top, (left + cw * m_page.m_scale), (top + ch * m_page.m_scale));
			mRect.set(0, 0, getWidth(), getHeight());

			synchronized (m_page.mLockBackBuffer) {
				canvas.drawBitmap(m_page.m_bitmap_zoom, mRect, mRectF, null);
			}

		}

	}


	/**
	 * Trims a proposed move so the page offset stays in range and returns the trimmed move. A page
	 * narrower than the view has one allowed offset, which centers it; a wider one ranges from
	 * view-minus-page up to 0. E.g. view 1000, page 500*2*1.5 = 1500 gives -500..0, and offset
	 * -400 moving -300 becomes -100; a move of (0,0) gives the correction back into range.
	 */
	@SuppressWarnings("deprecation")
	public PointF getBoundFitOffset(float moveX, float moveY)
	{
		// 移動範圍限制 //offset_x,offset_y原始值+ 移動值
		float offset_x=m_page.m_offsetX;
		float offset_y=m_page.m_offsetY;

		int current_width = this.getWidth(); // 取得螢幕寬度長
		int current_height = this.getHeight(); //取得螢幕長度

		//1.取得最大最小的X offset
		float smallest_offset_x = 0;        //最小X位置
		float biggest_offset_x = 0;			//最大X位置
		float page_current_width = m_page.m_papercode_width * m_page.m_scale*m_page.m_paperscale;
		//如果目前頁面寬度<目前螢幕.最小X位置=(目前螢幕-目前頁面)/2.biggest_offset_x= (目前螢幕-目前頁面)/2
		if(page_current_width < current_width){
			smallest_offset_x = (current_width - page_current_width) / 2.0f;
			biggest_offset_x = smallest_offset_x;
		}
		else{
			//biggest_offset_x=0
			//smallest_offset_x=目前螢幕-目前頁面
			smallest_offset_x = current_width - page_current_width;
			biggest_offset_x = 0;
		}

		//原始值+ 移動值
		float future_offset_x = offset_x + moveX;



		if(future_offset_x > biggest_offset_x){
			// 不能超過最大位置
			moveX = biggest_offset_x - offset_x;
		}else if(future_offset_x < smallest_offset_x){
			// 不能超過最小位置
			moveX = smallest_offset_x - offset_x;
		}

		//2.取得最大最小的Y offset
		float smallest_offset_y = 0;
		float biggest_offset_y = 0;
		float page_current_height = m_page.m_papercode_height * m_page.m_scale*m_page.m_paperscale;

		if(page_current_height< current_height){
			smallest_offset_y = (current_height - page_current_height) / 2.0f;
			biggest_offset_y = smallest_offset_y;
		}else{
			smallest_offset_y = current_height - page_current_height;
			biggest_offset_y = 0;
		}

		//原始值+ 移動值
		float future_offset_y = offset_y + moveY;

		if(future_offset_y > biggest_offset_y){
			moveY = biggest_offset_y - offset_y;
		}else if(future_offset_y < smallest_offset_y){
			moveY = smallest_offset_y - offset_y;
		}

		return new PointF(moveX, moveY);
	}


	/**
	 * Redraws m_bitmap into the page's m_canvas with the current gesture geometry: scaled about
	 * the finger midpoints for ZOOM, shifted by the finger delta for MOVE, otherwise copied at
	 * 0,0.
	 */
	protected void copy1stFrameTo2ndFrame()
	{	
		if(m_page.m_bitmap.getWidth()==0) return;

		Canvas canvas = m_page.m_canvas;

		if(m_Mode==RendererMode.ZOOM)
		{
			canvas.drawARGB(255, 224, 224, 224);

			float cw = canvas.getWidth();
			float ch = canvas.getHeight();

			float scale = pinchZoomScaleFactor();

			float viewCenterOldX = (oldX1+oldX2)/2.0f;
			float viewCenterOldY = (oldY1+oldY2)/2.0f;		
			float viewCenterNewX = (newX1+newX2)/2.0f;
			float viewCenterNewY = (newY1+newY2)/2.0f;

			// Maps the old midpoint onto the new one: old midpoint 100, factor 2, new midpoint 120
			// gives left -80, and -80+100*2 = 120.
			mRectF.set((-viewCenterOldX*scale)+viewCenterNewX, (-viewCenterOldY*scale)+viewCenterNewY, ((-viewCenterOldX+cw)*scale)+viewCenterNewX, ((-viewCenterOldY+ch)*scale)+viewCenterNewY);
			mRect.set(0, 0, canvas.getWidth(), canvas.getHeight());

			synchronized (m_page.mLockBackBuffer) {
				canvas.drawBitmap(m_page.m_bitmap, mRect, mRectF, null);
			}

		}
		else if(m_Mode==RendererMode.MOVE)
		{
			canvas.drawARGB(255, 224, 224, 224);

			float dx = newX1-oldX1;
			float dy = newY1-oldY1;

			synchronized (m_page.mLockBackBuffer) {
				canvas.drawBitmap(m_page.m_bitmap, dx, dy, null);
			}

		}
		else
		{
			//copy from BackBuffer
			synchronized (m_page.mLockBackBuffer) {
				canvas.drawBitmap(m_page.m_bitmap, 0, 0, null);

			}
			m_bWaitFor2ndBufferReady=false;

		}
	}


	/**
	 * Has no effect while the view has no parent.
	 */
	public void disallowParentInterceptTouchEvent(boolean bDisallow)
	{
		ViewParent viewParent = this.getParent();
		if(viewParent!=null) viewParent.requestDisallowInterceptTouchEvent(bDisallow);
	}

	/**
	 * Lets a container pass events in and learn whether this view claimed the gesture, instead of
	 * reading onTouchEvent's return value.
	 */
	public boolean onTouchSlidingView(MotionEvent event)
	{

		onTouchEvent(event);

		return m_bCatchTouchEvent;
	}
	float touchDownX = -1 ;
	float touchDownY = -1;
	/**
	 * True while this view owns the gesture: set on down when zoomed in or when a second finger
	 * lands, and cleared on up or pointer up. Only while it is true does a one-finger move pan.
	 */
	public boolean m_bCatchTouchEvent = false;
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		this.mDetector.onTouchEvent(event);
		if(!isUseTouchEvent ) return false;
		int pointerIndex;

		switch (event.getActionMasked()) {

		// Old and new positions start equal, so a drag begins at zero delta. When zoomed in, the
		// view claims the gesture and blocks parent interception; at 1x the parent may still take
		// the drag.
		case MotionEvent.ACTION_DOWN: 


			touchDownX = event.getX();
			touchDownY = event.getY();



			newX1 = event.getX();
			newY1 = event.getY();

			oldX1 = newX1;
			oldY1 = newY1;

			fingerId1=event.getPointerId(0);
			fingerId2=-1;
			if(m_page.m_scale>MIN_SCALE){
				m_bCatchTouchEvent	= true;
				disallowParentInterceptTouchEvent(true);
			}else{
				disallowParentInterceptTouchEvent(false);
			}

			return true;

		// Starts a pinch only if a first finger is tracked and no second one is. The page prepares
		// its zoom buffer before the first ZOOM frame.
		case MotionEvent.ACTION_POINTER_DOWN:{

			if(fingerId1==-1) return true;
			if(fingerId2!=-1) return true;
			this.m_bCatchTouchEvent = true;

			pointerIndex = event.getActionIndex();

			newX2 = event.getX(pointerIndex);
			newY2 = event.getY(pointerIndex);

			oldX2 = newX2;
			oldY2 = newY2;

			fingerId2 = event.getPointerId(pointerIndex);

			m_Mode = RendererMode.ZOOM;

			m_page.copyZoomBackBufferToZoom();

			disallowParentInterceptTouchEvent(true);

			return false;

		}

		// Commits the pinch when either tracked finger lifts; e.g. page scale 2 with factor 3
		// would give 6, so the factor becomes 2.5 and the scale 5.
		case MotionEvent.ACTION_POINTER_UP: {

			this.m_bCatchTouchEvent = false;

			if(fingerId1==-1) return true;
			pointerIndex = event.getActionIndex();
			int pointerId = event.getPointerId(pointerIndex);

			if(fingerId1==pointerId || fingerId2==pointerId)
			{
				// apply pinch zoom, limited to 5x
				float factor = pinchZoomScaleFactor();
				float scale = factor * m_page.m_scale;
				if(scale>5.0f)
				{
					factor = 5.0f / m_page.m_scale;
					scale = 5.0f;
				}

				float viewCenterOldX = (oldX1+oldX2)/2.0f;
				float viewCenterOldY = (oldY1+oldY2)/2.0f;		
				float viewCenterNewX = (newX1+newX2)/2.0f;
				float viewCenterNewY = (newY1+newY2)/2.0f;

				if(scale>=MIN_SCALE)
				{
					m_page.m_scale = scale;

					// Equivalent to offset = factor*(offset - oldMid) + newMid, then a clamp with
					// getBoundFitOffset(0,0); e.g. offset 0, factor 2, old midpoint 100, new 120
					// gives -80.
					m_page.m_offsetX*=factor;
					m_page.m_offsetY*=factor;
					m_page.m_offsetX -= factor*viewCenterOldX;
					m_page.m_offsetY -= factor*viewCenterOldY;
					m_page.m_offsetX += viewCenterNewX;
					m_page.m_offsetY += viewCenterNewY;
					PointF pt = getBoundFitOffset(0, 0);
					m_page.m_offsetX += pt.x;
					m_page.m_offsetY += pt.y;

					mZoomOffsetX0 = -(m_page.m_offsetX-m_page.m_offsetXorigin*m_page.m_scale);
					mZoomOffsetY0 = -(m_page.m_offsetY-m_page.m_offsetYorigin*m_page.m_scale);

				}
				else // zoom cancel
				{
					mZoomOffsetX0 = 0;
					mZoomOffsetY0 = 0;
					m_page.resetScaleAndOffset();

				}

				// Both ids are cleared, so moves by the finger still down are ignored until a new
				// ACTION_DOWN.
				m_Mode=RendererMode.NONE;

				m_page.RedrawFrameBuffer(true);

				fingerId1=-1;
				fingerId2=-1;

				disallowParentInterceptTouchEvent(false);

				return false;
			}

			return true;
		}

		// 手指移動
		case MotionEvent.ACTION_MOVE: {

			// Pointers are looked up by id because a pointer's index can change when other fingers
			// go down or up.
			if(fingerId1==-1) return true;

			if(fingerId2==-1)
			{
				if(this.m_bCatchTouchEvent==true)
				{
					pointerIndex = event.findPointerIndex(fingerId1);
					if(pointerIndex==-1) return true;

					newX1 = event.getX(pointerIndex);
					newY1 = event.getY(pointerIndex);

					m_Mode = RendererMode.MOVE;
					invalidate();
				}
			}
			else
			{
				int pointerIndex1 = event.findPointerIndex(fingerId1);
				int pointerIndex2 = event.findPointerIndex(fingerId2);

				if(pointerIndex1==-1 || pointerIndex2==-1) return true;

				newX1 = event.getX(pointerIndex1);
				newY1 = event.getY(pointerIndex1);

				newX2 = event.getX(pointerIndex2);
				newY2 = event.getY(pointerIndex2);

				invalidate();
			}


			return true;

		}

		// Drops both fingers and shows the back buffer as it is.
		case MotionEvent.ACTION_CANCEL: {

			fingerId1=-1;
			fingerId2=-1;
			m_Mode=RendererMode.REFRESH;

			disallowParentInterceptTouchEvent(false);

			return true;
		}

		// ACTION_UP : 손을 뗌
		case MotionEvent.ACTION_UP: {

			float value = Math.abs(event.getX()-touchDownX);
			float value2 = Math.abs(event.getY()-touchDownY);

			if(m_bCatchTouchEvent==true)
			{
				m_bCatchTouchEvent = false;

				if(m_page.m_scale <= MIN_SCALE)
				{
					m_page.resetScaleAndOffset();
					mZoomOffsetX0 = 0;
					mZoomOffsetY0 = 0;
					m_Mode=RendererMode.NONE;

					invalidate();
					m_page.RedrawFrameBuffer(true);

					fingerId1=-1;
					fingerId2=-1;

					return true;
				}

				if(fingerId1==-1) return true;
				if(fingerId2!=-1)
				{
					fingerId1 = fingerId2 = -1;
					invalidate();
					return true;
				}

				newX1 = event.getX();
				newY1 = event.getY();

				PointF pt = getBoundFitOffset(newX1-oldX1, newY1-oldY1);
				m_page.m_offsetX += pt.x;
				m_page.m_offsetY += pt.y;

				m_bWaitFor2ndBufferReady = true;
				mZoomOffsetX0 = -(m_page.m_offsetX-m_page.m_offsetXorigin*m_page.m_scale);
				mZoomOffsetY0 = -(m_page.m_offsetY-m_page.m_offsetYorigin*m_page.m_scale);

				m_Mode=RendererMode.NONE;

				invalidate();

				m_page.RedrawFrameBuffer(true);

				fingerId1=-1;
				fingerId2=-1;

				disallowParentInterceptTouchEvent(false);

				return true;
			}

			// An unclaimed lift releases the parent and falls through to return false.
			disallowParentInterceptTouchEvent(false);

		}

		}
		return false;
	}

	public Rect getClientRect()
	{
		return m_page.getScreenRect();
	}

	public float getClientScale()
	{
		return m_page.m_scale;
	}



	/**
	 * Exact comparison with 1, so any scale change, even below 1 through setScale, counts.
	 */
	public boolean isChangeScale()
	{
		return m_page.m_scale!=1; // 혹은 1.0f
	}

	/**
	 * When zoomed, converts paper point (w,h) to page pixels: (w - paper offset) * paperscale *
	 * scale. E.g. offset 10, paperscale 3, scale 2, w 60 gives 300. If that point lies outside the
	 * middle half of the visible area, the view is recentered on it, with centers below 0 raised
	 * to 0 so the offset never goes positive.
	 */
	public void moveToActiveArea(float w, float h) {

		if(isChangeScale())
		{

			float nowMaxLeft = -m_page.m_offsetX;
			float nowMaxTop = -m_page.m_offsetY;
			float nowMaxRight = nowMaxLeft + this.getWidth();
			float nowMaxBottom = nowMaxTop + this.getHeight();

			RectF nowVisiblePageRectF 
			= new RectF(nowMaxLeft+getWidth()/4, nowMaxTop+getHeight()/4, nowMaxRight-getWidth()/4, nowMaxBottom-getHeight()/4);

			float zeroLeft = -m_page.m_papercode_offset_x * m_page.m_paperscale*m_page.m_scale;
			float zeroTop = -m_page.m_papercode_offset_y * m_page.m_paperscale*m_page.m_scale;

			float offsetX = zeroLeft + w * m_page.m_scale*m_page.m_paperscale;

			float offsetY = zeroTop + h * m_page.m_scale*m_page.m_paperscale;

			if(!nowVisiblePageRectF.contains(offsetX, offsetY))
			{
				float centerX = offsetX-this.getWidth()/2;
				float centerY = offsetY-this.getHeight()/2;

				if(centerX<0) centerX = 0;
				if(centerY<0) centerY = 0;


				m_page.m_offsetX=-centerX;			
				m_page.m_offsetY=-centerY;

				mZoomOffsetX0 = -(m_page.m_offsetX-m_page.m_offsetXorigin*m_page.m_scale);
				mZoomOffsetY0 = -(m_page.m_offsetY-m_page.m_offsetYorigin*m_page.m_scale);

				m_page.RedrawFrameBuffer(true);
			}
		}

	}

	public void CreateStroke(int section, int owner, int page, int note)
	{
		m_page.CreateStroke(section, owner, page, note);
	}

	public void AddPointToCurrStroke(float x, float y, int f, long timestamp, int action)
	{
		m_page.AddPointToCurrStroke(x, y, f, timestamp, action);
	}

	public void CloseCurrStroke(float x, float y, int f, long timestamp, int action)
	{
		m_page.CloseCurrStroke(x, y, f, timestamp, action);
	}

	/**
	 * The page may change its offsets here, so the zoom offsets are recomputed afterwards to keep
	 * NONE-mode drawing aligned.
	 */
	public void setPaperSizeAndOffset(float pw, float ph, float offset_x, float offset_y)
	{
		NLog.d("setPaperSizeAndOffset w="+pw+",h="+ph+",offset_x="+offset_x+"offset_y="+offset_y);
		m_page.setPaperSizeAndOffset(pw, ph, offset_x, offset_y);
		mZoomOffsetX0 = -(m_page.m_offsetX-m_page.m_offsetXorigin*m_page.m_scale);
		mZoomOffsetY0 = -(m_page.m_offsetY-m_page.m_offsetYorigin*m_page.m_scale);
	}

	public void stopBackgroundJobs()
	{
		m_page.stopBackgroundJobs();
	}

	public void loadPageStrokesAsync(long pageId, int sectionId, int owerId, boolean lockObject, long delay)
	{
		m_page.loadPageStrokesAsync(pageId, sectionId, owerId, lockObject, delay);
	}

	/**
	 * Passes false as the page's extra last argument.
	 */
	public void loadPageStrokesAsync(long pageId, int sectionId, int owerId, boolean lockObject, long delay, boolean replacePage)
	{
		m_page.loadPageStrokesAsync(pageId, sectionId, owerId, lockObject, delay, replacePage, false);
	}

	public void resetScaleAndOffset()
	{
		mZoomOffsetX0 = 0;
		mZoomOffsetY0 = 0;
		m_page.resetScaleAndOffset();
	}

	/**
	 * Changes scale without moving or clamping the offset; only the zoom offsets are recomputed
	 * before the redraw.
	 */
	public void setScale(float scale)
	{
		m_page.m_scale = scale;		
		mZoomOffsetX0 = -(m_page.m_offsetX-m_page.m_offsetXorigin*m_page.m_scale);
		mZoomOffsetY0 = -(m_page.m_offsetY-m_page.m_offsetYorigin*m_page.m_scale);
		m_page.RedrawFrameBuffer(true);
	}

	/**
	 * Returns null before the back buffer exists; otherwise copies it while holding the lock.
	 */
	public Bitmap getSnapShotBitmap()
	{
		if(m_page.m_bitmap == null) return null;
		synchronized (m_page.mLockBackBuffer) {
			return Bitmap.createBitmap(m_page.m_bitmap);
		}
	}

	public void setPreview(Bitmap bmPreview)
	{
		m_page.m_bm_preview = bmPreview;
	}

	/**
	 * Fits bm into a w x h area keeping its aspect by the smaller ratio, with 10 px added so it
	 * slightly overfills. E.g. w 1000, h 800, bm 500x500 gives scale 1.62, a 810x810 page at left
	 * 95, top -5, drawn over a shadowed white rectangle.
	 */
	public static void drawBitmapToPageViewFormat(Canvas canvas, int w, int h, Bitmap bm)
	{
		canvas.drawARGB(255, 224, 224, 224);

		float bm_w = bm.getWidth();
		float bm_h = bm.getHeight();

		float dx = (w+10)/bm_w;
		float dy = (h+10)/bm_h;
		float scale = Math.min(dx, dy);

		bm_w *= scale;
		bm_h *= scale;

		float left = (w-bm_w)/2.0f;
		float top = (h-bm_h)/2.0f;

		RectF pageRect = new RectF(left, top, left+bm_w, top+bm_h);
		Rect bitmapRect = new Rect(0, 0, bm.getWidth(), bm.getHeight());

		Paint paint = new Paint();
		paint.setColor(Color.WHITE);
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.FILL);
		paint.setShadowLayer(10f, 5.0f, 5.0f, 0x99000000);
		canvas.drawRect(pageRect, paint);

		canvas.drawBitmap(bm, bitmapRect, pageRect, null);
	}

	/**
	 * Draws into the page canvas at the back buffer's size, so the buffer must already exist.
	 */
	public void drawPreview(Bitmap bm)
	{
		int w = m_page.m_bitmap.getWidth();
		int h = m_page.m_bitmap.getHeight();
		drawBitmapToPageViewFormat(m_page.m_canvas, w, h, bm);
	}

	private class MyGestureListener extends GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onDoubleTap(MotionEvent e) {


			// At 5x a double tap resets; below that, scale steps to 2.5 (if under 2.5) or 5, and
			// the tapped point is moved to the view center. E.g. offset -100, scale 1, tap x 300
			// gives page x 400, which becomes 1000 at 2.5; in an 800-wide view the offset is
			// 400-1000 = -600, with no clamp.
			if(m_page.m_scale>= 5f){
				mZoomOffsetX0 = 0;
				mZoomOffsetY0 = 0;
				m_page.resetScaleAndOffset();

				m_Mode=RendererMode.NONE;
			}else{
				float touchX = e.getX();
				float touchY= e.getY();

				float currentMaxLeft = - (m_page.m_offsetX - touchX) / m_page.m_scale;
				float currentMaxTop = - (m_page.m_offsetY - touchY) / m_page.m_scale;

				float targetScale = m_page.m_scale < 2.5f ? 2.5f : 5f;
				m_page.m_scale = targetScale;
				float factorX = currentMaxLeft;
				float factorY = currentMaxTop;

				float targetMaxLeft = factorX * targetScale;
				float targetMaxTop = factorY * targetScale;


				m_page.m_offsetX = getWidth()/2 - targetMaxLeft;
				m_page.m_offsetY = getHeight()/2 - targetMaxTop;	

				mZoomOffsetX0 = -(m_page.m_offsetX-m_page.m_offsetXorigin*m_page.m_scale);
				mZoomOffsetY0 = -(m_page.m_offsetY-m_page.m_offsetYorigin*m_page.m_scale);
			}


			// The redraw is posted 100 ms later on the calling thread's looper.
			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {
					m_page.RedrawFrameBuffer(true);
				}
			}, 100);



			return super.onDoubleTap(e);
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			// Consumes the tap only when a listener is set.
			if(listener!=null){
				listener.onCatchSingleTab();
				return true;
			}

			return super.onSingleTapConfirmed(e);
		}

	}
	/**
	 * Set by setCircularMask, which also turns off pan and zoom; only REFRESH-mode draws apply the
	 * mask.
	 */
	public boolean mCircularMaskUse=false;
	public void setCircularMask() {
		this.isUseTouchEvent = false;
		this.mCircularMaskUse=true;
	}



	@Override
	public void onViewSizeChange() {
		
		// Called by the page after it resizes; keeps the zoom offsets in step with the page's new
		// offset and scale.
		mZoomOffsetX0 = -(m_page.m_offsetX-m_page.m_offsetXorigin*m_page.m_scale);
		mZoomOffsetY0 = -(m_page.m_offsetY-m_page.m_offsetYorigin*m_page.m_scale);
		NLog.d("onViewSizeChange");
	}

	@Override
	public void onVisibilityChanged(View changedView, int visibility) {
	}
	
	 /**
	  * Receives confirmed single taps from MyGestureListener.
	  */
	 public interface DrawableViewGestureListener {
	        public void onCatchSingleTab();
	 }

	public DrawableViewGestureListener listener;
	
}
