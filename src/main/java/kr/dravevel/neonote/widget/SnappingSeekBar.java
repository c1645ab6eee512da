/*
 * The horizontal form of the step bar, which forwards each chosen step to an
 * OnItemSelectionListener.
 */
package kr.dravevel.neonote.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Horizontal thickness bar whose thumb snaps to its steps.
 */
public class SnappingSeekBar extends SnappingBar {

	public interface OnItemSelectionListener {
		void onItemSelected(int index, String itemName);
	}

	private OnItemSelectionListener mListener;

	public SnappingSeekBar(Context context) {
		this(context, null);
	}

	public SnappingSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs, false);
	}

	public void setOnItemSelectionListener(OnItemSelectionListener listener) {
		mListener = listener;
	}

	@Override
	void onIndexSelected(int index, String itemName) {
		// With no listener set, a chosen step still moves the thumb but is reported to no one.
		if (mListener != null) {
			mListener.onItemSelected(index, itemName);
		}
	}
}
