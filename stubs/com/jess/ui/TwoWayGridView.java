// Stand-in for com.jess.ui.TwoWayGridView (the TwoWayGridView library, not served by any
// registry): a grid of numRows rows that fills column after column and scrolls sideways. Only the
// visible columns are views; views scrolled out are reused.
package com.jess.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import java.util.LinkedList;

public class TwoWayGridView extends TwoWayAbsListView {

	private int mNumRows = 1;
	private int mRowHeight;
	private int mColumnWidth;
	private final LinkedList<View> mScrap = new LinkedList<View>();

	public TwoWayGridView(Context context) {
		this(context, null);
	}

	/**
	 * attrs reaches only the superclass: unlike the library, this stub reads no grid settings such
	 * as the number of rows from XML, so they must be set in code.
	 */
	public TwoWayGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setNumRows(int numRows) {
		mNumRows = Math.max(1, numRows);
		requestLayout();
	}

	public void setRowHeight(int rowHeight) {
		mRowHeight = rowHeight;
		requestLayout();
	}

	public void setColumnWidth(int columnWidth) {
		mColumnWidth = columnWidth;
		requestLayout();
	}

	private int rowHeight() {
		return mRowHeight > 0 ? mRowHeight : getHeight() / mNumRows;
	}

	private int columnWidth() {
		return mColumnWidth > 0 ? mColumnWidth : rowHeight();
	}

	@Override
	protected int getMaxScroll() {
		if (mAdapter == null || columnWidth() <= 0) {
			return 0;
		}
		int columns = (mAdapter.getCount() + mNumRows - 1) / mNumRows;
		return Math.max(0, columns * columnWidth() - getWidth());
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Children are not measured here, so wrap_content does not size the grid to its items as
		// it does in the library.
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		for (int i = 0; i < getChildCount(); i++) {
			mScrap.add(getChildAt(i));
		}
		removeAllViewsInLayout();
		int columnWidth = columnWidth();
		int rowHeight = rowHeight();
		if (mAdapter == null || columnWidth <= 0 || rowHeight <= 0) {
			return;
		}
		computeScrollOffsetInLayout();
		mScrollOffset = Math.max(0, Math.min(getMaxScroll(), mScrollOffset));

		int firstColumn = mScrollOffset / columnWidth;
		int lastColumn = (mScrollOffset + getWidth()) / columnWidth;
		mFirstPosition = firstColumn * mNumRows;
		int end = Math.min(mAdapter.getCount(), (lastColumn + 1) * mNumRows);
		for (int position = mFirstPosition; position < end; position++) {
			View child = mAdapter.getView(position, mScrap.poll(), this);
			android.view.ViewGroup.LayoutParams lp = child.getLayoutParams();
			addViewInLayout(child, -1, lp != null ? lp : generateDefaultLayoutParams(), true);
			child.measure(MeasureSpec.makeMeasureSpec(columnWidth, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(rowHeight, MeasureSpec.EXACTLY));
			int left = (position / mNumRows) * columnWidth - mScrollOffset;
			int top = (position % mNumRows) * rowHeight;
			child.layout(left, top, left + columnWidth, top + rowHeight);
		}
		mScrap.clear();
	}
}
