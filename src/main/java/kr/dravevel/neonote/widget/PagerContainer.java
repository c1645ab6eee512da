package kr.dravevel.neonote.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import kr.dravevel.neonote.R;

/**
 * Frame around a ViewPager (@id/viewpager) narrower than itself, so the neighbour pages show at
 * the sides. Touches anywhere in the frame go to the pager, and the pager's page changes reach the
 * listener set with setPageChangeListener.
 */
public class PagerContainer extends FrameLayout implements ViewPager.OnPageChangeListener {

	public interface OnPageChangeListener {
		void onPageSelected(int position);
		void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);
		void onPageScrollStateChanged(int state);
	}

	private ViewPager mPager;
	private OnPageChangeListener mListener;

	public PagerContainer(Context context) {
		super(context);
		init();
	}

	public PagerContainer(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		setClipChildren(false);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		mPager = (ViewPager) findViewById(R.id.viewpager);
		if (mPager != null) {
			mPager.addOnPageChangeListener(this);
		}
	}

	public ViewPager getViewPager() {
		return mPager;
	}

	public void setPageChangeListener(OnPageChangeListener listener) {
		mListener = listener;
	}

	/**
	 * Detaches from the pager; the container is not used after this.
	 */
	public void clear() {
		if (mPager != null) {
			mPager.removeOnPageChangeListener(this);
		}
		mListener = null;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mPager == null) {
			return false;
		}
		// Touches beside the pager are moved into its coordinates, so the side pages drag and tap too.
		ev.offsetLocation(-mPager.getLeft(), -mPager.getTop());
		return mPager.dispatchTouchEvent(ev);
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		// The side pages are drawn outside the pager's bounds: redraw them while scrolling.
		invalidate();
		if (mListener != null) {
			mListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
		}
	}

	@Override
	public void onPageSelected(int position) {
		if (mListener != null) {
			mListener.onPageSelected(position);
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		if (mListener != null) {
			mListener.onPageScrollStateChanged(state);
		}
	}
}
