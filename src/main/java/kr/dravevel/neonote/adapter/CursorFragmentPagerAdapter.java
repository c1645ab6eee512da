package kr.dravevel.neonote.adapter;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.ViewGroup;

/**
 * FragmentStatePagerAdapter over the rows of a Cursor: one fragment per row, made by
 * getItem(Context, Cursor) with the cursor moved to the row.
 */
public abstract class CursorFragmentPagerAdapter extends FragmentStatePagerAdapter {

	protected Context mContext;
	protected Cursor mCursor;
	protected boolean mDataValid;
	protected int mRowIDColumn = -1;
	private Fragment mCurrentFragment;

	public CursorFragmentPagerAdapter(Context context, FragmentManager fm, Cursor cursor) {
		super(fm);
		mContext = context;
		mCursor = cursor;
		mDataValid = cursor != null;
		mRowIDColumn = mDataValid ? cursor.getColumnIndexOrThrow("_id") : -1;
	}

	public abstract Fragment getItem(Context context, Cursor cursor);

	@Override
	public Fragment getItem(int position) {
		if (mDataValid && mCursor.moveToPosition(position)) {
			return getItem(mContext, mCursor);
		}
		return null;
	}

	@Override
	public int getCount() {
		return mDataValid ? mCursor.getCount() : 0;
	}

	public long getItemId(int position) {
		if (mDataValid && mCursor.moveToPosition(position)) {
			return mCursor.getLong(mRowIDColumn);
		}
		return 0;
	}

	public Cursor getCursor() {
		return mCursor;
	}

	/** The fragment of the page the pager shows. */
	public Fragment getCurrentFragment() {
		return mCurrentFragment;
	}

	@Override
	public void setPrimaryItem(ViewGroup container, int position, Object object) {
		super.setPrimaryItem(container, position, object);
		mCurrentFragment = (Fragment) object;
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
		mDataValid = newCursor != null;
		mRowIDColumn = mDataValid ? newCursor.getColumnIndexOrThrow("_id") : -1;
		notifyDataSetChanged();
		return oldCursor;
	}
}
