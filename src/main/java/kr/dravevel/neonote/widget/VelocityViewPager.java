package kr.dravevel.neonote.widget;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * A ViewPager whose fling moves as many pages as its speed carries it, and which reports taps and
 * long presses on a page by the page's position (also for the side pages shown beside it).
 */
public class VelocityViewPager extends ViewPager {

	public interface OnItemClickListener {
		boolean onItemClick(int position);
	}

	public interface OnItemLongClickListener {
		void onItemLongClick(int position);
	}

	/** Fling speed (px/s) that carries the pager one more page. */
	private static final float VELOCITY_PER_PAGE = 2000f;

	private OnItemClickListener mOnItemClickListener;
	private OnItemLongClickListener mOnItemLongClickListener;
	private GestureDetector mGestureDetector;
	private int mFlingPages;
	private int mDownItem;
	private int mScrollXOffset;

	public VelocityViewPager(Context context) {
		super(context);
		init(context);
	}

	public VelocityViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				mFlingPages = 0;
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				int position = getPositionAt(e.getX());
				return position >= 0 && mOnItemClickListener != null && mOnItemClickListener.onItemClick(position);
			}

			@Override
			public void onLongPress(MotionEvent e) {
				int position = getPositionAt(e.getX());
				if (position >= 0 && mOnItemLongClickListener != null) {
					mOnItemLongClickListener.onItemLongClick(position);
				}
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				mFlingPages = (int) (-velocityX / VELOCITY_PER_PAGE);
				return false;
			}
		});
	}

	public void setOnItemClickListener(OnItemClickListener listener) {
		mOnItemClickListener = listener;
	}

	public void setOnItemLongClickListener(OnItemLongClickListener listener) {
		mOnItemLongClickListener = listener;
	}

	/** The page under x (view coordinates), or -1. */
	private int getPositionAt(float x) {
		PagerAdapter adapter = getAdapter();
		int pageWidth = getWidth() + getPageMargin();
		if (adapter == null || pageWidth <= 0) {
			return -1;
		}
		int position = (int) Math.floor((getScrollX() + mScrollXOffset + x) / pageWidth);
		return position >= 0 && position < adapter.getCount() ? position : -1;
	}

	/** The scroll x at which the current page sits. */
	public int getCurrentItemScrollPosition() {
		return getCurrentItem() * (getWidth() + getPageMargin());
	}

	public int getScrollXOffset() {
		return mScrollXOffset;
	}

	/**
	 * The scroll x that this pager's scroll 0 stands for: after a data change the pager lays the
	 * current page out at scroll 0, and the caller sets getCurrentItemScrollPosition() here.
	 */
	public void setScrollXOffset(int offset) {
		mScrollXOffset = offset;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Every gesture passes here, also the ones a page's own views take.
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			mDownItem = getCurrentItem();
		}
		mGestureDetector.onTouchEvent(ev);
		boolean handled = super.dispatchTouchEvent(ev);
		if (ev.getActionMasked() == MotionEvent.ACTION_UP && Math.abs(mFlingPages) > 1 && getAdapter() != null) {
			int target = Math.max(0, Math.min(getAdapter().getCount() - 1, mDownItem + mFlingPages));
			mFlingPages = 0;
			setCurrentItem(target, true);
		}
		return handled;
	}
}
