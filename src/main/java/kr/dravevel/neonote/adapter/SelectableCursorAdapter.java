/*
 * Adds multi-selection to a CursorAdapter by keeping selected row positions in a
 * SparseBooleanArray that holds only true entries. Selection is by position, so swapCursor clears
 * it unless keepSelectedPosition(true) was called. getSelectedItemIds maps positions to ids
 * through the current cursor at call time.
 */
package kr.dravevel.neonote.adapter;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.util.SparseBooleanArray;

public abstract class SelectableCursorAdapter extends CursorAdapter {
	private SparseBooleanArray mSelectedItemPositions = new SparseBooleanArray();
	private boolean keepSelectedPositionWhenCursorSwap = false;

	public SelectableCursorAdapter(Context context, Cursor c, boolean autoRequery) {
		super(context, c, autoRequery);
	}

	public SelectableCursorAdapter(Context context, Cursor c, int flags) {
		super(context, c, flags);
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
		// get defaults to false, so a position never touched becomes selected.
		selectView(position, !mSelectedItemPositions.get(position));
	}

	public boolean isAllSelected() {
		// Works because selectView deletes rather than stores false entries: 4 rows with 4 entries
		// counts as all selected, and 0 rows with 0 entries also does.
		return getCount() == mSelectedItemPositions.size();
	}

	public boolean toggleAllSelection() {
		// Returns the new state: true when every row has just been selected.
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

	/**
	 * Unlike selectAll and removeSelection this does not call notifyDataSetChanged, so the caller
	 * must refresh the views.
	 */
	public void selectView(int position, boolean value) {
		if (value){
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
			// keyAt walks keys in ascending order, so ids come back in row order.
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
