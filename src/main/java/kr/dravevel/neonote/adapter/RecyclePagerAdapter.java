/*
 * A base ViewPager adapter whose subclasses supply newView for fresh pages and bindView, which
 * runs on fresh and reused pages alike. With recycling on (the default), destroyItem parks removed
 * page views on a stack of weak references, and instantiateItem reuses one before asking for a new
 * view. With recycling off, a destroyed page instead loses its tag, its background and the
 * drawables of every nested ImageView.
 */
package kr.dravevel.neonote.adapter;

import android.annotation.SuppressLint;
import android.os.Build;
import android.support.v4.view.PagerAdapter;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.lang.ref.WeakReference;
import java.util.Stack;

public abstract class RecyclePagerAdapter extends PagerAdapter{

	protected boolean mRecyclePages = true;

	/**
	 * Weak references let the garbage collector reclaim parked pages, and the stack hands back the
	 * most recently destroyed page first.
	 */
	protected Stack<WeakReference<View>> mPages = new Stack<>();

	public RecyclePagerAdapter() {
	}

	public RecyclePagerAdapter(boolean isRecyclePages) {
		mRecyclePages = isRecyclePages;
	}

	public abstract void bindView(View view, ViewGroup container, int position);

	public abstract View newView(ViewGroup container, int position);


	@SuppressLint("NewApi")
	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		View view = (View)object;
		container.removeView(view);

		// 잔존한 리소스 회수.
		if (mRecyclePages ){
			mPages.push(new WeakReference<>(view));
			Log.d("[RecyclePageAdapter]", "destroyItem recycle view count: " + mPages.size());
		}else {
			view.setTag(null);
			if (view instanceof ViewGroup) {
				recycleChildImageView((ViewGroup) view);
			}
			//View가 참조하고 있는 이미지리소스를 없앤다
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				view.setBackground(null);
			} else {
				view.setBackgroundDrawable(null);
			}
		}
	}

	/**
	 * Walks the tree depth first: nested groups are recursed into, leaf ImageViews lose their
	 * drawable, and every child loses its background.
	 */
	@SuppressLint("NewApi")
	private void recycleChildImageView(ViewGroup viewGroup) {
		int childCount = viewGroup.getChildCount();
		for (int i = 0; i < childCount; i++) {
			View child = viewGroup.getChildAt(i);
			if (child instanceof ViewGroup) {
				recycleChildImageView((ViewGroup) child);
			} else if (child instanceof ImageView) {
				((ImageView) child).setImageDrawable(null);
			}
			//View가 참조하고 있는 이미지리소스를 없앤다
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				child.setBackground(null);
			} else {
				child.setBackgroundDrawable(null);
			}
		}
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// A reused view may still show an earlier page, so bindView has to set every field it
		// depends on.
		View view = (View)getExtraObject();
		if (view == null) {
			view = newView(container, position);
		}
		bindView(view, container, position);

		container.addView(view);

		return view;
	}

	protected Object getExtraObject() {
		if (!mRecyclePages){ return null;}

		View view = null;
		WeakReference<View> weakRef = null;
		// Pops until a live view turns up; references already cleared by the collector are
		// dropped, and an empty stack yields null.
		while(view==null && mPages.size()>0) {
			weakRef = mPages.pop();
			view = weakRef.get();
		}
		if (view != null) {
			weakRef.clear();
		}
		return view;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// The key object from instantiateItem is the page view itself, so identity comparison is
		// enough.
		return view == (View)object;
	}


}
