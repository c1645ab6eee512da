/*
 * Keeps only the rows that overlap the view as children and tracks the adapter indices just
 * outside them. Touch goes through a GestureDetector that moves mNextX on a drag or starts the
 * Scroller on a fling, then requests a layout. onLayout clamps mNextX to 0..mMaxX, recycles rows
 * that left the view, adds rows to fill the gaps and positions them from mDisplayOffset. While the
 * Scroller runs, onLayout posts another requestLayout, so an animation advances one layout pass at
 * a time. Gesture callbacks and layout share the scroll state under the view's own lock.
 */
package kr.dravevel.neonote.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

import java.util.LinkedList;
import java.util.Queue;

/**
 * A list that lays its rows out side by side and scrolls horizontally (notebook cover strips,
 * page thumbnails). Only the visible rows are views; rows scrolled out are reused.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {

	private ListAdapter mAdapter;
	/**
	 * Children cover indices mLeftViewIndex+1 to mRightViewIndex-1; -1 and 0 mean nothing is shown
	 * yet.
	 */
	private int mLeftViewIndex = -1;
	private int mRightViewIndex = 0;
	/**
	 * mCurrentX is the scroll position the children are laid out for; mNextX is the target for the
	 * next layout pass.
	 */
	private int mCurrentX;
	private int mNextX;
	/**
	 * Stays MAX_VALUE until the last row has been added, so scrolling right is bounded only after
	 * that.
	 */
	private int mMaxX = Integer.MAX_VALUE;
	/**
	 * Left edge of the first child relative to the view; it is zero or negative when a row is
	 * partly scrolled out.
	 */
	private int mDisplayOffset = 0;
	private final Scroller mScroller;
	private final GestureDetector mGesture;
	/**
	 * One queue for all rows, whatever getItemViewType says, handed back to getView as
	 * convertView.
	 */
	private final Queue<View> mRemovedViewQueue = new LinkedList<View>();
	private boolean mDataChanged = false;

	private final DataSetObserver mDataObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			// A content change keeps the scroll position: onLayout rebuilds the children at the
			// old mCurrentX.
			mDataChanged = true;
			invalidate();
			requestLayout();
		}

		@Override
		public void onInvalidated() {
			// Invalidation drops the position and the children and starts again from 0.
			reset();
			invalidate();
			requestLayout();
		}
	};

	public HorizontalListView(Context context) {
		this(context, null);
	}

	public HorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScroller = new Scroller(context);
		mGesture = new GestureDetector(context, mOnGesture);
	}

	private void initView() {
		mLeftViewIndex = -1;
		mRightViewIndex = 0;
		mDisplayOffset = 0;
		mCurrentX = 0;
		mNextX = 0;
		mMaxX = Integer.MAX_VALUE;
	}

	private void reset() {
		initView();
		removeAllViewsInLayout();
		requestLayout();
	}

	@Override
	public ListAdapter getAdapter() {
		return mAdapter;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		if (mAdapter != null) {
			mAdapter.unregisterDataSetObserver(mDataObserver);
		}
		mAdapter = adapter;
		if (mAdapter != null) {
			mAdapter.registerDataSetObserver(mDataObserver);
		}
		reset();
	}

	@Override
	public View getSelectedView() {
		return null;
	}

	@Override
	public void setSelection(int position) {
	}

	@Override
	public int getFirstVisiblePosition() {
		return mLeftViewIndex + 1;
	}

	@Override
	public int getLastVisiblePosition() {
		return mRightViewIndex - 1;
	}

	private void addAndMeasureChild(View child, int viewPos) {
		LayoutParams params = child.getLayoutParams();
		if (params == null) {
			// Rows without layout params get a wrap-content width and the full height.
			params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		}
		addViewInLayout(child, viewPos, params, true);
		// A fixed width is measured exactly, otherwise at most the view's width. For height, a
		// fixed size or MATCH_PARENT is exact (the view's height), and wrap-content is at most
		// that height.
		int w = params.width >= 0 ? MeasureSpec.makeMeasureSpec(params.width, MeasureSpec.EXACTLY)
				: MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.AT_MOST);
		int h = params.height >= 0 ? MeasureSpec.makeMeasureSpec(params.height, MeasureSpec.EXACTLY)
				: MeasureSpec.makeMeasureSpec(getHeight(), params.height == LayoutParams.MATCH_PARENT ? MeasureSpec.EXACTLY : MeasureSpec.AT_MOST);
		child.measure(w, h);
	}

	@Override
	protected synchronized void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (mAdapter == null) {
			return;
		}
		if (mDataChanged) {
			int oldCurrentX = mCurrentX;
			initView();
			removeAllViewsInLayout();
			// With no children and mCurrentX at 0, rows are added from index 0 and shifted by dx =
			// -oldCurrentX, so the visible rows land where they were.
			mNextX = oldCurrentX;
			mDataChanged = false;
		}
		if (mScroller.computeScrollOffset()) {
			// During a fling or an animated scroll, the Scroller supplies the position for this
			// pass.
			mNextX = mScroller.getCurrX();
		}
		if (mNextX <= 0) {
			mNextX = 0;
			// Clamping also stops the Scroller, so a fling past either end stops there and no
			// further layout is posted.
			mScroller.forceFinished(true);
		}
		if (mNextX >= mMaxX) {
			mNextX = mMaxX;
			mScroller.forceFinished(true);
		}

		// Example: mCurrentX 300 and mNextX 340 give dx -40, so every child moves 40 pixels left.
		int dx = mCurrentX - mNextX;
		// Order matters: removal puts views in the queue before filling reuses them, and both
		// compare edges at their old positions plus dx.
		removeNonVisibleItems(dx);
		fillList(dx);
		positionItems(dx);
		mCurrentX = mNextX;

		if (!mScroller.isFinished()) {
			// Posting, rather than calling requestLayout inside layout, lets the next frame
			// advance the animation.
			post(new Runnable() {
				@Override
				public void run() {
					requestLayout();
				}
			});
		}
	}

	private void fillList(int dx) {
		int edge = 0;
		// New rows go after the last child's right edge and before the first child's left edge;
		// with no children both start at 0.
		View child = getChildAt(getChildCount() - 1);
		if (child != null) {
			edge = child.getRight();
		}
		fillListRight(edge, dx);

		edge = 0;
		child = getChildAt(0);
		if (child != null) {
			edge = child.getLeft();
		}
		fillListLeft(edge, dx);
	}

	private void fillListRight(int rightEdge, int dx) {
		// Example: width 500, edge 420 and dx -40 give 380 < 500, so another row is added if the
		// adapter has one.
		while (rightEdge + dx < getWidth() && mRightViewIndex < mAdapter.getCount()) {
			View child = mAdapter.getView(mRightViewIndex, mRemovedViewQueue.poll(), this);
			addAndMeasureChild(child, -1);
			rightEdge += child.getMeasuredWidth();
			if (mRightViewIndex == mAdapter.getCount() - 1) {
				// mMaxX becomes the position where the last row's right edge meets the view's
				// right side, or 0 when all rows fit. Example: mCurrentX 0, rows ending at 1200
				// and width 500 give 700.
				mMaxX = Math.max(0, mCurrentX + rightEdge - getWidth());
			}
			mRightViewIndex++;
		}
	}

	private void fillListLeft(int leftEdge, int dx) {
		while (leftEdge + dx > 0 && mLeftViewIndex >= 0) {
			View child = mAdapter.getView(mLeftViewIndex, mRemovedViewQueue.poll(), this);
			addAndMeasureChild(child, 0);
			leftEdge -= child.getMeasuredWidth();
			mLeftViewIndex--;
			// Each row added on the left moves the start further left by its width, so
			// positionItems keeps the old rows in place.
			mDisplayOffset -= child.getMeasuredWidth();
		}
	}

	private void removeNonVisibleItems(int dx) {
		View child = getChildAt(0);
		while (child != null && child.getRight() + dx <= 0) {
			// Dropping a left row moves the start right by its width, so the remaining rows keep
			// their places.
			mDisplayOffset += child.getMeasuredWidth();
			mRemovedViewQueue.offer(child);
			removeViewInLayout(child);
			mLeftViewIndex++;
			child = getChildAt(0);
		}
		child = getChildAt(getChildCount() - 1);
		while (child != null && child.getLeft() + dx >= getWidth()) {
			mRemovedViewQueue.offer(child);
			removeViewInLayout(child);
			// Stepping back means these rows are fetched again when they scroll in.
			mRightViewIndex--;
			child = getChildAt(getChildCount() - 1);
		}
	}

	private void positionItems(int dx) {
		if (getChildCount() > 0) {
			// dx is applied once to the saved offset, and the children are then laid side by side
			// from it, top-aligned.
			mDisplayOffset += dx;
			int left = mDisplayOffset;
			for (int i = 0; i < getChildCount(); i++) {
				View child = getChildAt(i);
				int childWidth = child.getMeasuredWidth();
				child.layout(left, 0, left + childWidth, child.getMeasuredHeight());
				left += childWidth;
			}
		}
	}

	/** Scrolls to x at once. */
	public synchronized void scrollTo(int x) {
		// Stops any fling so the next layout uses x instead of the scroller's position; onLayout
		// clamps x to 0..mMaxX.
		mScroller.forceFinished(true);
		mNextX = x;
		requestLayout();
	}

	/** Scrolls to x, animated over duration milliseconds. */
	@Override
	public synchronized void scrollTo(int x, int duration) {
		// The animation starts at the pending target mNextX and moves by x - mNextX; onLayout then
		// follows the scroller.
		mScroller.startScroll(mNextX, 0, x - mNextX, 0, duration);
		requestLayout();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		boolean handled = super.dispatchTouchEvent(ev);
		// Children get the event first and the detector always sees it too, so a row's own touch
		// handling and list scrolling can both act on one touch.
		handled |= mGesture.onTouchEvent(ev);
		return handled;
	}

	private boolean isEventWithinView(MotionEvent e, View child) {
		Rect viewRect = new Rect();
		int[] childPosition = new int[2];
		child.getLocationOnScreen(childPosition);
		// Uses screen coordinates to match getRawX and getRawY.
		viewRect.set(childPosition[0], childPosition[1], childPosition[0] + child.getWidth(), childPosition[1] + child.getHeight());
		return viewRect.contains((int) e.getRawX(), (int) e.getRawY());
	}

	private final GestureDetector.OnGestureListener mOnGesture = new GestureDetector.SimpleOnGestureListener() {

		@Override
		public boolean onDown(MotionEvent e) {
			mScroller.forceFinished(true);
			// A touch stops a running fling; returning true makes dispatchTouchEvent claim the
			// gesture so its later events arrive.
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			synchronized (HorizontalListView.this) {
				// Velocity is negated because a leftward fling (negative velocity) must raise the
				// scroll position.
				mScroller.fling(mNextX, 0, (int) -velocityX, 0, 0, mMaxX, 0, 0);
			}
			requestLayout();
			return true;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			synchronized (HorizontalListView.this) {
				// distanceX is positive when the finger moves left, so it adds straight to the
				// target position.
				mNextX += (int) distanceX;
			}
			requestLayout();
			return true;
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			for (int i = 0; i < getChildCount(); i++) {
				View child = getChildAt(i);
				if (isEventWithinView(e, child)) {
					// Child i shows adapter index mLeftViewIndex+1+i.
					int position = mLeftViewIndex + 1 + i;
					performItemClick(child, position, mAdapter.getItemId(position));
					break;
				}
			}
			return true;
		}

		@Override
		public void onLongPress(MotionEvent e) {
			for (int i = 0; i < getChildCount(); i++) {
				View child = getChildAt(i);
				if (isEventWithinView(e, child)) {
					int position = mLeftViewIndex + 1 + i;
					if (getOnItemLongClickListener() != null) {
						getOnItemLongClickListener().onItemLongClick(HorizontalListView.this, child, position, mAdapter.getItemId(position));
					}
					break;
				}
			}
		}
	};
}
