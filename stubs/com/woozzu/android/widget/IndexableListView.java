// Stand-in for com.woozzu.android.widget.IndexableListView (an indexable list view library, not
// served by any registry): a ListView with an index bar of its adapter's sections (SectionIndexer)
// down its right edge; touching a section jumps the list to it.
package com.woozzu.android.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SectionIndexer;

/**
 * In this stub the index bar is drawn and takes touches whenever the adapter is a SectionIndexer
 * with sections, and it has no background and no preview of the section under the finger. The
 * library's view shows its index bar only after setFastScrollEnabled(true), and it draws both the
 * background and the preview.
 */
public class IndexableListView extends ListView {

	private final Paint mIndexPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float mBarWidth;
	private boolean mIndexing;

	public IndexableListView(Context context) {
		this(context, null);
	}

	public IndexableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = getResources().getDisplayMetrics().density;
		mBarWidth = 20 * density;
		mIndexPaint.setColor(Color.GRAY);
		mIndexPaint.setTextAlign(Paint.Align.CENTER);
		mIndexPaint.setTextSize(11 * getResources().getDisplayMetrics().scaledDensity);
	}

	private Object[] getSections() {
		ListAdapter adapter = getAdapter();
		if (adapter instanceof SectionIndexer) {
			Object[] sections = ((SectionIndexer) adapter).getSections();
			return sections != null ? sections : new Object[0];
		}
		return new Object[0];
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		Object[] sections = getSections();
		if (sections.length == 0) {
			return;
		}
		float step = (float) getHeight() / sections.length;
		float x = getWidth() - mBarWidth / 2;
		for (int i = 0; i < sections.length; i++) {
			canvas.drawText(String.valueOf(sections[i]), x, step * i + step / 2 - (mIndexPaint.ascent() + mIndexPaint.descent()) / 2, mIndexPaint);
		}
	}

	/** The section under y on the index bar. */
	private int sectionAt(float y, int count) {
		int section = (int) (y * count / getHeight());
		return Math.max(0, Math.min(count - 1, section));
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		Object[] sections = getSections();
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				mIndexing = sections.length > 0 && ev.getX() >= getWidth() - mBarWidth;
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (mIndexing) {
					mIndexing = false;
					return true;
				}
				break;
		}
		if (mIndexing && sections.length > 0) {
			SectionIndexer indexer = (SectionIndexer) getAdapter();
			setSelection(indexer.getPositionForSection(sectionAt(ev.getY(), sections.length)));
			return true;
		}
		return super.onTouchEvent(ev);
	}
}
