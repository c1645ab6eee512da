package kr.dravevel.neonote.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.viewpagerindicator.IconPagerAdapter;

/**
 * A row of page icons (the adapter's IconPagerAdapter icons) under the notebook carousel. It shows
 * at most a group of setIndicatorsWithCount icons; the selected one is the position's place in its
 * group of ten.
 */
public class MyIconPageIndicator extends LinearLayout {

	private static final int GROUP_SIZE = 10;

	private ViewPager mViewPager;
	private int mSelectedIndex;
	private int mIndicatorCount = -1;

	public MyIconPageIndicator(Context context) {
		this(context, null);
	}

	public MyIconPageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER);
	}

	public void setViewPager(ViewPager view) {
		mViewPager = view;
		notifyDataSetChanged();
	}

	/** Rebuilds the icons from the pager's adapter. */
	public void notifyDataSetChanged() {
		removeAllViews();
		PagerAdapter adapter = mViewPager == null ? null : mViewPager.getAdapter();
		if (adapter == null) {
			return;
		}
		IconPagerAdapter iconAdapter = (IconPagerAdapter) adapter;
		int count = adapter.getCount() <= GROUP_SIZE ? adapter.getCount() : (mIndicatorCount >= 0 ? mIndicatorCount : GROUP_SIZE);
		for (int i = 0; i < count; i++) {
			ImageView view = new ImageView(getContext());
			view.setImageResource(iconAdapter.getIconResId(i));
			addView(view);
		}
		setCurrentItem(mSelectedIndex);
	}

	/** Shows count icons (the size of the current group). */
	public void setIndicatorsWithCount(int count) {
		if (count != mIndicatorCount) {
			mIndicatorCount = count;
			notifyDataSetChanged();
		}
	}

	public void setCurrentItem(int item) {
		mSelectedIndex = item;
		int selected = item % GROUP_SIZE;
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).setSelected(i == selected);
		}
	}
}
