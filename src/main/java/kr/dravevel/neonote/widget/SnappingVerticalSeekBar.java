package kr.dravevel.neonote.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Vertical thickness bar (landscape) whose thumb snaps to its steps; the first step is at the bottom.
 */
public class SnappingVerticalSeekBar extends SnappingBar {

	public interface OnVerticalItemSelectionListener {
		void onVerticalItemSelected(int index, String itemName);
	}

	private OnVerticalItemSelectionListener mListener;

	public SnappingVerticalSeekBar(Context context) {
		this(context, null);
	}

	public SnappingVerticalSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs, true);
	}

	public void setOnItemSelectionListener(OnVerticalItemSelectionListener listener) {
		mListener = listener;
	}

	@Override
	void onIndexSelected(int index, String itemName) {
		if (mListener != null) {
			mListener.onVerticalItemSelected(index, itemName);
		}
	}
}
