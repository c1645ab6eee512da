// Stand-in for com.jess.ui.TwoWayAdapterView (the TwoWayGridView library, not served by any
// registry): a view whose children come from an Adapter, with item click listeners and an empty view.
package com.jess.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;

public abstract class TwoWayAdapterView<T extends Adapter> extends ViewGroup {

	public interface OnItemClickListener {
		void onItemClick(TwoWayAdapterView<?> parent, View view, int position, long id);
	}

	public interface OnItemLongClickListener {
		boolean onItemLongClick(TwoWayAdapterView<?> parent, View view, int position, long id);
	}

	/** Adapter position of the first child. */
	protected int mFirstPosition;
	private OnItemClickListener mOnItemClickListener;
	private OnItemLongClickListener mOnItemLongClickListener;
	private View mEmptyView;

	public TwoWayAdapterView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public abstract T getAdapter();

	public abstract void setAdapter(T adapter);

	public void setOnItemClickListener(OnItemClickListener listener) {
		mOnItemClickListener = listener;
	}

	public void setOnItemLongClickListener(OnItemLongClickListener listener) {
		mOnItemLongClickListener = listener;
	}

	public boolean performItemClick(View view, int position, long id) {
		if (mOnItemClickListener == null) {
			return false;
		}
		mOnItemClickListener.onItemClick(this, view, position, id);
		return true;
	}

	public boolean performItemLongClick(View view, int position, long id) {
		return mOnItemLongClickListener != null && mOnItemLongClickListener.onItemLongClick(this, view, position, id);
	}

	public int getFirstVisiblePosition() {
		return mFirstPosition;
	}

	public int getLastVisiblePosition() {
		return mFirstPosition + getChildCount() - 1;
	}

	/** The view shown instead of this one while the adapter is empty. */
	public void setEmptyView(View emptyView) {
		mEmptyView = emptyView;
		updateEmptyStatus();
	}

	protected void updateEmptyStatus() {
		T adapter = getAdapter();
		boolean empty = adapter == null || adapter.isEmpty();
		if (mEmptyView != null) {
			mEmptyView.setVisibility(empty ? View.VISIBLE : View.GONE);
			setVisibility(empty ? View.GONE : View.VISIBLE);
		}
	}
}
