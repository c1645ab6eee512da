/*
 * Wraps a ViewPager so its touch handling can be turned off and back on. While it is off, pages
 * change only through code.
 */
package kr.dravevel.neonote.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * The notebook carousel's pager. Swiping can be switched off (edit mode, title edit, cover strip).
 */
public class NotebookViewPager extends ViewPager {

	private boolean mSwipeEnable = true;

	public NotebookViewPager(Context context) {
		super(context);
	}

	public NotebookViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setSwipeEnable(boolean enable) {
		mSwipeEnable = enable;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// The && short-circuit keeps super from seeing any event while swiping is disabled, so no
		// drag can start and the touch passes on to the pages' own views.
		return mSwipeEnable && super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return mSwipeEnable && super.onTouchEvent(ev);
	}
}
