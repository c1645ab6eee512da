// Stand-in for com.example.listviewfilter.PinnedHeaderListView (a list-filter sample library, not
// served by any registry). Its only caller uses it as a plain ListView.
package com.example.listviewfilter;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class PinnedHeaderListView extends ListView {

	public PinnedHeaderListView(Context context) {
		super(context);
	}

	public PinnedHeaderListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
