package kr.dravevel.neonote.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AutoCompleteTextView;

/**
 * Tag input with completion. Its drop-down may show with an empty text too (the recent tags).
 */
public class AutoCompleteTagView extends AutoCompleteTextView {

	public AutoCompleteTagView(Context context) {
		super(context);
	}

	public AutoCompleteTagView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean enoughToFilter() {
		return true;
	}
}
