package kr.dravevel.neonote.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView used for the ray menu titles: the text carries a dark outline shadow so it reads on
 * top of a page.
 */
public class MagicTextView extends TextView {

	public MagicTextView(Context context) {
		this(context, null);
	}

	public MagicTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setShadowLayer(2f, 0f, 0f, 0xC0000000);
	}
}
