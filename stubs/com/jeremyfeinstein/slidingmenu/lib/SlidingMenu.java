// Stand-in for SlidingMenu (com.jeremyfeinstein.slidingmenu.lib.SlidingMenu): a frame holding the
// menu behind and the content above. Showing the menu slides the content aside (leaving the behind
// offset uncovered) and shows the menu; showing the content slides it back and hides the menu. A
// tap on the uncovered content closes the menu. No drag gestures.
package com.jeremyfeinstein.slidingmenu.lib;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {
	public static final int TOUCHMODE_MARGIN = 0;
	public static final int TOUCHMODE_FULLSCREEN = 1;
	public static final int TOUCHMODE_NONE = 2;

	private final FrameLayout mBehind;
	private final FrameLayout mAbove;
	private int mBehindOffset;
	private int mTouchModeAbove = TOUCHMODE_MARGIN;
	private int mTouchmodeMarginThreshold;
	private boolean mSlidingEnabled = true;
	private boolean mMenuShowing;

	public SlidingMenu(Context context) {
		super(context);
		mBehind = new FrameLayout(context);
		mAbove = new FrameLayout(context) {
			@Override
			public boolean onInterceptTouchEvent(MotionEvent ev) {
				return mMenuShowing;
			}

			@Override
			public boolean onTouchEvent(MotionEvent ev) {
				if (mMenuShowing && ev.getAction() == MotionEvent.ACTION_UP) showContent();
				return mMenuShowing || super.onTouchEvent(ev);
			}
		};
		mBehind.setVisibility(View.GONE);
		addView(mBehind, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		addView(mAbove, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setMenu(View menu) {
		mBehind.removeAllViews();
		mBehind.addView(menu, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setContent(View content) {
		mAbove.removeAllViews();
		mAbove.addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}



	public void setBehindOffset(int offset) {
		mBehindOffset = offset;
		mBehind.setPadding(0, 0, offset, 0);
	}

	public void setBehindOffsetRes(int resId) {
		setBehindOffset((int) getContext().getResources().getDimension(resId));
	}


	/**
	 * The mode is only stored and never read in this stub; in the library it decides where on the
	 * content a drag may open the menu.
	 */
	public void setTouchModeAbove(int mode) {
		mTouchModeAbove = mode;
	}


	public void setTouchmodeMarginThreshold(int threshold) {
		mTouchmodeMarginThreshold = threshold;
	}


	/**
	 * Only stored here; in the library turning sliding off stops drags from moving the menu.
	 */
	public void setSlidingEnabled(boolean enabled) {
		mSlidingEnabled = enabled;
	}


	public boolean isMenuShowing() {
		return mMenuShowing;
	}

	public void showMenu() {
		mMenuShowing = true;
		mBehind.setVisibility(View.VISIBLE);
		// The content jumps aside at once; the library's showMenu() animates the slide.
		mAbove.setTranslationX(Math.max(0, getWidth() - mBehindOffset));
	}

	public void showContent() {
		mMenuShowing = false;
		mAbove.setTranslationX(0);
		mBehind.setVisibility(View.GONE);
	}

	public void toggle() {
		if (mMenuShowing) showContent();
		else showMenu();
	}
}
