/*
 * Lays out the first child at the top and the second as a panel whose top is computed from
 * mSlideOffset, and moves the panel with a ViewDragHelper. Drags start only on the drag view, are
 * clamped between collapsed and expanded, and on release settle to one of those two ends.
 * expandPanel, collapsePanel, hidePanel and showPanel slide the panel by code. mSettleRunnable
 * steps each settle frame by frame. When the helper goes idle, the offset is read back from the
 * panel's top, and updateState turns it into a state and a listener call.
 */
package kr.dravevel.neonote.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.ViewDragHelper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import kr.dravevel.neonote.R;

/**
 * A layout of two children: the main content, and a panel that slides up over it from the bottom.
 * Collapsed, the panel shows its top panelHeight (the drag view); expanded, it covers the layout;
 * hidden, it is below the bottom edge. The panel is dragged by its drag view or moved by code.
 */
public class SlidingUpPanelLayout extends ViewGroup {

	public interface PanelSlideListener {
		void onPanelSlide(View panel, float slideOffset);
		void onPanelCollapsed(View panel);
		void onPanelExpanded(View panel);
		void onPanelAnchored(View panel);
		void onPanelHidden(View panel);
	}

	private static final int STATE_COLLAPSED = 0;
	private static final int STATE_EXPANDED = 1;
	private static final int STATE_ANCHORED = 2;
	private static final int STATE_HIDDEN = 3;

	private int mPanelHeight;
	private int mSlideState;
	/** 0 collapsed, 1 expanded, below 0 towards hidden. */
	private float mSlideOffset;
	private boolean mOverlayed;
	private boolean mSlidingEnabled = true;
	private boolean mDragViewTouchEvents;
	private View mDragView;
	private View mSlideableView;
	private PanelSlideListener mPanelSlideListener;
	private final ViewDragHelper mDragHelper;

	private final Runnable mSettleRunnable = new Runnable() {
		@Override
		public void run() {
			// continueSettling moves the panel one step. Reposting on each animation frame until
			// it returns false finishes the slide.
			if (mDragHelper.continueSettling(true)) {
				ViewCompat.postOnAnimation(SlidingUpPanelLayout.this, this);
			}
		}
	};

	public SlidingUpPanelLayout(Context context) {
		this(context, null);
	}

	public SlidingUpPanelLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SlidingUpPanelLayout);
		mPanelHeight = a.getDimensionPixelSize(R.styleable.SlidingUpPanelLayout_panelHeight, 0);
		mSlideState = a.getInt(R.styleable.SlidingUpPanelLayout_initialState, STATE_COLLAPSED);
		a.recycle();
		// Maps the initialState attribute onto an offset: 1 for expanded, 0 otherwise, and -1 for
		// hidden, which puts the panel fully below the bottom edge.
		mSlideOffset = mSlideState == STATE_EXPANDED ? 1f : mSlideState == STATE_HIDDEN ? -1f : 0f;
		// A sensitivity of 0.5 doubles the helper's touch slop, so a drag must travel further
		// before the panel moves.
		mDragHelper = ViewDragHelper.create(this, 0.5f, new DragHelperCallback());
	}

	public void setPanelSlideListener(PanelSlideListener listener) {
		mPanelSlideListener = listener;
	}

	public void setDragView(View dragView) {
		mDragView = dragView;
	}

	public void setEnableDragViewTouchEvents(boolean enabled) {
		mDragViewTouchEvents = enabled;
	}

	public void setOverlayed(boolean overlayed) {
		mOverlayed = overlayed;
		requestLayout();
	}

	public void setSlidingEnabled(boolean enabled) {
		mSlidingEnabled = enabled;
	}

	public boolean isSlidingEnabled() {
		// Without a second child there is no panel, so every slide method treats sliding as off.
		return mSlidingEnabled && mSlideableView != null;
	}

	public boolean isPanelExpanded() {
		return mSlideState == STATE_EXPANDED;
	}

	/** Slides the panel up over the content; false if sliding is disabled or it is expanded. */
	public boolean expandPanel() {
		if (mSlideState == STATE_EXPANDED || !isSlidingEnabled()) {
			return false;
		}
		// updateState made a hidden panel INVISIBLE, so it is shown again before it slides into
		// view.
		mSlideableView.setVisibility(View.VISIBLE);
		return smoothSlideTo(1f);
	}

	/** Slides the panel down to its collapsed height; false if sliding is disabled or it is collapsed. */
	public boolean collapsePanel() {
		if (mSlideState == STATE_COLLAPSED || !isSlidingEnabled()) {
			return false;
		}
		mSlideableView.setVisibility(View.VISIBLE);
		return smoothSlideTo(0f);
	}

	public void hidePanel() {
		if (mSlideableView == null || mSlideState == STATE_HIDDEN) {
			return;
		}
		// An offset of -panelHeight/range lowers the top by the panel height below the collapsed
		// top. For example, with height 1000, no padding and panelHeight 100, the range is 900 and
		// the top moves from 900 to about 1000, the bottom edge.
		smoothSlideTo(mSlideRange() > 0 ? -(float) mPanelHeight / mSlideRange() : 0f);
	}

	public void showPanel() {
		if (mSlideableView == null || mSlideState != STATE_HIDDEN) {
			return;
		}
		mSlideableView.setVisibility(View.VISIBLE);
		smoothSlideTo(0f);
	}

	private int mSlideRange() {
		// The distance the panel top travels between collapsed and expanded. It is zero or
		// negative before measuring, so callers guard against that.
		return getMeasuredHeight() - getPaddingTop() - getPaddingBottom() - mPanelHeight;
	}

	private int computePanelTop(float slideOffset) {
		// Offset 0 puts the top panelHeight above the bottom padding, and offset 1 puts it at the
		// top padding. With height 1000 and panelHeight 100, offset 0.5 gives 900 - 450 = 450.
		return getMeasuredHeight() - getPaddingBottom() - mPanelHeight - (int) (slideOffset * mSlideRange());
	}

	private float computeSlideOffset(int top) {
		int range = mSlideRange();
		// The inverse of computePanelTop: in that example, a top of 450 gives (900 - 450) / 900 =
		// 0.5.
		return range > 0 ? (float) (computePanelTop(0f) - top) / range : 0f;
	}

	private boolean smoothSlideTo(float slideOffset) {
		// Without a layout the helper cannot animate, so the offset is stored and onLayout places
		// the panel there. updateState runs now because no drag callback will.
		if (getMeasuredHeight() == 0 || !isLaidOut()) {
			// Not laid out yet: take the place at once.
			mSlideOffset = slideOffset;
			requestLayout();
			updateState();
			return true;
		}
		if (mDragHelper.smoothSlideViewTo(mSlideableView, mSlideableView.getLeft(), computePanelTop(slideOffset))) {
			ViewCompat.postOnAnimation(this, mSettleRunnable);
			return true;
		}
		return false;
	}

	/** Called when the panel rests: works out the state from its place and tells the listener. */
	private void updateState() {
		int old = mSlideState;
		// Any offset strictly between 0 and 1 counts as anchored, for example a settle that stops
		// at 0.4.
		if (mSlideOffset >= 1f) {
			mSlideState = STATE_EXPANDED;
		} else if (mSlideOffset == 0f) {
			mSlideState = STATE_COLLAPSED;
		} else if (mSlideOffset < 0f) {
			mSlideState = STATE_HIDDEN;
		} else {
			mSlideState = STATE_ANCHORED;
		}
		// Listeners hear only changes, so settling back into the same state reports nothing.
		if (old == mSlideState) {
			return;
		}
		if (mSlideState == STATE_HIDDEN) {
			mSlideableView.setVisibility(View.INVISIBLE);
		}
		if (mPanelSlideListener == null) {
			return;
		}
		switch (mSlideState) {
			case STATE_EXPANDED:
				mPanelSlideListener.onPanelExpanded(mSlideableView);
				break;
			case STATE_COLLAPSED:
				mPanelSlideListener.onPanelCollapsed(mSlideableView);
				break;
			case STATE_HIDDEN:
				mPanelSlideListener.onPanelHidden(mSlideableView);
				break;
			default:
				mPanelSlideListener.onPanelAnchored(mSlideableView);
				break;
		}
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// The panel is always the second child. The first child, and any further ones, are laid
		// out as content.
		mSlideableView = getChildCount() > 1 ? getChildAt(1) : null;
		if (mDragView == null) {
			mDragView = mSlideableView;
		}
		if (mSlideableView != null && mSlideState == STATE_HIDDEN) {
			mSlideableView.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		setMeasuredDimension(width, height);
		int childWidth = width - getPaddingLeft() - getPaddingRight();
		int childHeight = height - getPaddingTop() - getPaddingBottom();
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			int h = childHeight;
			// Content children lose panelHeight so they end where the collapsed panel starts. A
			// layout 1000 tall with panelHeight 100 gives 900 to the content and the full 1000 to
			// the panel. When overlayed, the content takes the full height under the panel.
			if (child != mSlideableView && !mOverlayed) {
				h -= mPanelHeight;
			}
			child.measure(MeasureSpec.makeMeasureSpec(childWidth, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(Math.max(0, h), MeasureSpec.EXACTLY));
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int left = getPaddingLeft();
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			int top = child == mSlideableView ? computePanelTop(mSlideOffset) : getPaddingTop();
			child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
		}
	}

	private boolean isDragViewUnder(int x, int y) {
		if (mDragView == null) {
			return false;
		}
		// The drag view may sit deep inside the panel, so both it and the touch are compared in
		// screen coordinates rather than in this layout's own.
		int[] viewLocation = new int[2];
		mDragView.getLocationOnScreen(viewLocation);
		int[] parentLocation = new int[2];
		getLocationOnScreen(parentLocation);
		int screenX = parentLocation[0] + x;
		int screenY = parentLocation[1] + y;
		return screenX >= viewLocation[0] && screenX < viewLocation[0] + mDragView.getWidth()
				&& screenY >= viewLocation[1] && screenY < viewLocation[1] + mDragView.getHeight();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (!isSlidingEnabled()) {
			mDragHelper.cancel();
			return false;
		}
		// A down outside the drag view is left to the children.
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN && !isDragViewUnder((int) ev.getX(), (int) ev.getY())) {
			return false;
		}
		boolean intercept = mDragHelper.shouldInterceptTouchEvent(ev);
		// Without its own touch events, the drag view's children get no tap either.
		return intercept || (!mDragViewTouchEvents && ev.getActionMasked() == MotionEvent.ACTION_DOWN);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!isSlidingEnabled()) {
			return super.onTouchEvent(ev);
		}
		mDragHelper.processTouchEvent(ev);
		// Returning true keeps the rest of the gesture coming here, so the helper can follow it.
		return true;
	}

	private class DragHelperCallback extends ViewDragHelper.Callback {

		@Override
		public boolean tryCaptureView(View child, int pointerId) {
			return child == mSlideableView;
		}

		@Override
		public void onViewDragStateChanged(int state) {
			if (state == ViewDragHelper.STATE_IDLE) {
				// Reading the offset back from the real top once the helper rests keeps
				// mSlideOffset exact before the state is worked out.
				mSlideOffset = computeSlideOffset(mSlideableView.getTop());
				updateState();
			}
		}

		@Override
		public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
			// This runs on every frame of a drag or settle, so the listener sees each intermediate
			// offset.
			mSlideOffset = computeSlideOffset(top);
			if (mPanelSlideListener != null) {
				mPanelSlideListener.onPanelSlide(mSlideableView, mSlideOffset);
			}
			invalidate();
		}

		@Override
		public void onViewReleased(View releasedChild, float xvel, float yvel) {
			// Any upward fling expands and any downward fling collapses. With no speed, the panel
			// goes past halfway: 0.6 expands, while 0.5 collapses.
			float target = (yvel < 0 || (yvel == 0 && mSlideOffset > 0.5f)) ? 1f : 0f;
			mDragHelper.settleCapturedViewAt(releasedChild.getLeft(), computePanelTop(target));
			ViewCompat.postOnAnimation(SlidingUpPanelLayout.this, mSettleRunnable);
		}

		@Override
		public int getViewVerticalDragRange(View child) {
			return mSlideRange();
		}

		@Override
		public int clampViewPositionVertical(View child, int top, int dy) {
			// Keeps a drag between the expanded top and the collapsed top, so dragging alone
			// cannot hide the panel.
			return Math.min(Math.max(top, computePanelTop(1f)), computePanelTop(0f));
		}
	}
}
