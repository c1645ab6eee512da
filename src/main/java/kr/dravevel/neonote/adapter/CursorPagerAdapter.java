package kr.dravevel.neonote.adapter;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

/**
 * PagerAdapter over the rows of a Cursor: one page view per row, made by newView and filled by
 * bindView. The cursor comes in through the constructor or swapCursor (a loader's result).
 */
public abstract class CursorPagerAdapter extends PagerAdapter {

	protected Context mContext;
	protected Cursor mCursor;
	protected boolean mDataValid;
	protected int mRowIDColumn = -1;

	/**
	 * autoRequery is not supported: the callers pass false and swap in each new loader cursor.
	 */
	public CursorPagerAdapter(Context context, Cursor c, boolean autoRequery) {
		mContext = context;
		swapCursor(c);
	}

	public CursorPagerAdapter(Context context, Cursor c) {
		this(context, c, false);
	}

	public abstract View newView(Context context, Cursor cursor, ViewGroup parent, int position);

	public abstract void bindView(View view, Context context, Cursor cursor, int position);

	public Cursor getCursor() {
		return mCursor;
	}

	/** Returns the cursor moved to position, or null. */
	public Object getItem(int position) {
		if (mDataValid && mCursor.moveToPosition(position)) {
			return mCursor;
		}
		return null;
	}

	public long getItemId(int position) {
		if (mDataValid && mCursor.moveToPosition(position)) {
			return mCursor.getLong(mRowIDColumn);
		}
		return 0;
	}

	@Override
	public int getCount() {
		return mDataValid ? mCursor.getCount() : 0;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		if (!mDataValid) {
			throw new IllegalStateException("this should only be called when the cursor is valid");
		}
		if (!mCursor.moveToPosition(position)) {
			throw new IllegalStateException("couldn't move cursor to position " + position);
		}
		View view = newView(mContext, mCursor, container, position);
		bindView(view, mContext, mCursor, position);
		container.addView(view);
		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public int getItemPosition(Object object) {
		return POSITION_NONE;
	}

	/**
	 * Takes newCursor and returns the old one (not closed), or null if it is the same.
	 */
	public Cursor swapCursor(Cursor newCursor) {
		if (newCursor == mCursor) {
			return null;
		}
		Cursor oldCursor = mCursor;
		mCursor = newCursor;
		if (newCursor != null) {
			mRowIDColumn = newCursor.getColumnIndexOrThrow("_id");
			mDataValid = true;
		} else {
			mRowIDColumn = -1;
			mDataValid = false;
		}
		notifyDataSetChanged();
		return oldCursor;
	}
}
