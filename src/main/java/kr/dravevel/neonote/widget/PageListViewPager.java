/*
 * Subclasses VelocityViewPager without adding behavior: both constructors defer to the superclass,
 * then call an empty init.
 */
package kr.dravevel.neonote.widget;

import android.content.Context;
import android.util.AttributeSet;

public class PageListViewPager extends VelocityViewPager {

	public PageListViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	public PageListViewPager(Context context) {
		super(context);
		init();
	}
	
    private void init() {
    }
}
