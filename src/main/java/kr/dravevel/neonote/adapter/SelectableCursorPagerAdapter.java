/*
 * The same position-based multi-selection as SelectableCursorAdapter, built on CursorPagerAdapter:
 * selected positions are kept as true-only entries and reset on swapCursor unless
 * keepSelectedPosition(true) was called.
 */
package kr.dravevel.neonote.adapter;

import android.content.Context;
import android.database.Cursor;
import android.util.SparseBooleanArray;

public abstract class SelectableCursorPagerAdapter extends CursorPagerAdapter {
	/**
	 * No initial value; this class assigns it only in swapCursor, selectAll(false) and
	 * removeSelection, so one of those has to run before the other selection methods.
	 */
	private SparseBooleanArray mSelectedItemPositions;
	private boolean keepSelectedPositionWhenCursorSwap = false;

	public SelectableCursorPagerAdapter(Context context, Cursor c, boolean autoRequery) {
		super(context, c, autoRequery);
	}

	public SelectableCursorPagerAdapter(Context context, Cursor c) {
		super(context, c);
	}

	public void keepSelectedPosition(boolean isKeepSelected) {
		this.keepSelectedPositionWhenCursorSwap = isKeepSelected;
	}

	@Override
	public Cursor swapCursor(Cursor newCursor) {
		if (!keepSelectedPositionWhenCursorSwap ){
			mSelectedItemPositions = new SparseBooleanArray();
		}
		return super.swapCursor(newCursor);
	}

	public void toggleSelection(int position) {
		selectView(position, !mSelectedItemPositions.get(position));
	}

	public boolean isAllSelected() {
		return getCount() == mSelectedItemPositions.size();
	}

	public boolean toggleAllSelection() {
		// The flag flips the current state, and the new state is returned to the caller.
		boolean isAllSelected = !isAllSelected();
		selectAll(isAllSelected);
		return isAllSelected;
	}

	public void selectAll(boolean isSelected) {
		if (isSelected) {
			int itemCount = getCount();
			for (int idx = 0; idx < itemCount; idx++) {
				mSelectedItemPositions.put(idx, true);
			}
		} else {
			mSelectedItemPositions = new SparseBooleanArray();
		}
		notifyDataSetChanged();
	}

	public void removeSelection() {
		mSelectedItemPositions = new SparseBooleanArray();
		notifyDataSetChanged();
	}

	public void selectView(int position, boolean value) {
		if (value){
			// Only true is stored, so size() equals the number of selected pages; that is what
			// isAllSelected compares with getCount.
			mSelectedItemPositions.put(position, value);
		}else{
			mSelectedItemPositions.delete(position);
		}
	}

	public int getSelectedCount() {
		return mSelectedItemPositions.size();
	}

	public boolean isSelectedItem(int position){
		return mSelectedItemPositions.get(position, false);
	}

	public long[] getSelectedItemIds(){
		int size = mSelectedItemPositions.size();
		long [] itemIds = new long[size];
		for( int i=0; i < size ; i++){
			// Positions are read in ascending order and turned into ids by getItemId at call time,
			// so a cursor swapped with kept positions gives the new cursor's ids.
			itemIds[i] = getItemId(mSelectedItemPositions.keyAt(i));
		}
		return itemIds;
	}

	public int[] getSelectedItemPositions() {
		int size = mSelectedItemPositions.size();
		int [] itemPositions = new int[size];
		for( int i=0; i < size ; i++){
			itemPositions[i] = mSelectedItemPositions.keyAt(i);
		}
		return itemPositions;
	}
}
