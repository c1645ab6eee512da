// Stand-in for com.jess.ui.TwoWayAbsListView (the TwoWayGridView library, not served by any
// registry): a list of adapter views that scrolls sideways by drag and fling, with taps and long
// presses reported as item clicks.
package com.jess.ui;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.Scroller;

public abstract class TwoWayAbsListView extends TwoWayAdapterView<ListAdapter> {

	public static class LayoutParams extends ViewGroup.LayoutParams {
		public LayoutParams(int width, int height) {
			super(width, height);
		}
	}

	protected ListAdapter mAdapter;
	/** How far the content is scrolled to the left, in pixels. */
	protected int mScrollOffset;
	private final Scroller mScroller;
	private final GestureDetector mGesture;

	private final DataSetObserver mDataObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			updateEmptyStatus();
			requestLayout();
		}

		@Override
		public void onInvalidated() {
			onChanged();
		}
	};

	public TwoWayAbsListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScroller = new Scroller(context);
		mGesture = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				mScroller.forceFinished(true);
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				// distanceY is ignored, so this stub scrolls only sideways, while the library's
				// list can also scroll vertically, depending on its scroll direction.
				scrollContentTo(mScrollOffset + (int) distanceX);
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				// The fling is also limited to the x axis, between 0 and getMaxScroll(); the
				// vertical velocity is dropped.
				mScroller.fling(mScrollOffset, 0, (int) -velocityX, 0, 0, getMaxScroll(), 0, 0);
				requestLayout();
				return true;
			}

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				int index = childIndexAt(e);
				if (index >= 0) {
					int position = mFirstPosition + index;
					performItemClick(getChildAt(index), position, mAdapter.getItemId(position));
				}
				return true;
			}

			@Override
			public void onLongPress(MotionEvent e) {
				int index = childIndexAt(e);
				if (index >= 0) {
					int position = mFirstPosition + index;
					performItemLongClick(getChildAt(index), position, mAdapter.getItemId(position));
				}
			}
		});
	}

	/** The largest scroll offset the content allows. */
	protected abstract int getMaxScroll();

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
		// A new adapter always starts again at the left edge.
		mScrollOffset = 0;
		removeAllViewsInLayout();
		updateEmptyStatus();
		requestLayout();
	}

	private void scrollContentTo(int offset) {
		mScrollOffset = Math.max(0, Math.min(getMaxScroll(), offset));
		requestLayout();
	}

	/** Called at the start of a layout: moves on an ongoing fling. */
	protected void computeScrollOffsetInLayout() {
		if (mScroller.computeScrollOffset()) {
			mScrollOffset = Math.max(0, Math.min(getMaxScroll(), mScroller.getCurrX()));
			post(new Runnable() {
				@Override
				public void run() {
					requestLayout();
				}
			});
		}
	}

	private int childIndexAt(MotionEvent e) {
		Rect rect = new Rect();
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).getHitRect(rect);
			if (rect.contains((int) e.getX(), (int) e.getY())) {
				return i;
			}
		}
		return -1;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		boolean handled = super.dispatchTouchEvent(ev);
		return mGesture.onTouchEvent(ev) || handled;
	}

	@Override
	protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
		return p instanceof LayoutParams;
	}

	@Override
	protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
		return new LayoutParams(p.width, p.height);
	}

	@Override
	protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
		return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	}
}
