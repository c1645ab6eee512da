/*
 * Draws a five-step track with a thumb and turns touches into a step index. While a finger is
 * down, mDragFraction follows it freely. On release, the place is rounded to the nearest step,
 * stored in mIndex and passed to the subclass's onIndexSelected. Both orientations share the same
 * fraction math; only x(), y() and the touch position differ.
 */
package kr.dravevel.neonote.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Track with a fixed number of steps and a thumb that always rests on a step (the pen thickness
 * levels). Drawn across (horizontal) or from bottom to top (vertical).
 */
abstract class SnappingBar extends View {

	private static final int ITEM_COUNT = 5;

	private final boolean mVertical;
	private final Paint mTrackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mProgressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mIndicatorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mThumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private int mIndex;
	/** Thumb place 0..1 while dragged, -1 when resting on mIndex. */
	private float mDragFraction = -1;

	SnappingBar(Context context, AttributeSet attrs, boolean vertical) {
		super(context, attrs);
		mVertical = vertical;
		float density = getResources().getDisplayMetrics().density;
		mTrackPaint.setColor(0xFFC8C8C8);
		mTrackPaint.setStrokeWidth(2 * density);
		mProgressPaint.setColor(0xFF000000);
		mProgressPaint.setStrokeWidth(4 * density);
		mIndicatorPaint.setColor(0xFF000000);
		mThumbPaint.setColor(0xFF000000);
	}

	/** Called when a touch ends on a step. */
	abstract void onIndexSelected(int index, String itemName);

	public void setProgressToIndex(int index) {
		mIndex = Math.max(0, Math.min(ITEM_COUNT - 1, index));
		mDragFraction = -1;
		invalidate();
	}

	public void setIndicatorColor(int color) {
		mIndicatorPaint.setColor(color);
		invalidate();
	}

	public void setProgressColor(int color) {
		mProgressPaint.setColor(color);
		invalidate();
	}

	public void setThumbnailColor(int color) {
		mThumbPaint.setColor(color);
		invalidate();
	}

	private float radius() {
		// The radius is a third of the short side. The track is shortened by one radius at each
		// end so the thumb stays inside the view.
		return Math.min(getWidth(), getHeight()) / 3f;
	}

	private float length() {
		return (mVertical ? getHeight() : getWidth()) - 2 * radius();
	}

	/** Place 0..1 of a touch along the track. */
	private float fractionAt(MotionEvent e) {
		float pos = mVertical ? getHeight() - e.getY() : e.getX();
		// Example: width 300 and height 60 give radius 20 and length 260, so a touch at x 150 is
		// (150 - 20) / 260 = 0.5. An empty track yields 0.
		float f = length() > 0 ? (pos - radius()) / length() : 0;
		return Math.max(0f, Math.min(1f, f));
	}

	private float x(float fraction) {
		return mVertical ? getWidth() / 2f : radius() + fraction * length();
	}

	private float y(float fraction) {
		return mVertical ? getHeight() - radius() - fraction * length() : getHeight() / 2f;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Steps sit at fractions 0, 0.25, 0.5, 0.75 and 1, so resting on index 3 puts the thumb
		// three quarters along.
		float thumb = mDragFraction >= 0 ? mDragFraction : (float) mIndex / (ITEM_COUNT - 1);
		canvas.drawLine(x(0), y(0), x(1), y(1), mTrackPaint);
		canvas.drawLine(x(0), y(0), x(thumb), y(thumb), mProgressPaint);
		for (int i = 0; i < ITEM_COUNT; i++) {
			float f = (float) i / (ITEM_COUNT - 1);
			canvas.drawCircle(x(f), y(f), radius() / 3f, mIndicatorPaint);
		}
		canvas.drawCircle(x(thumb), y(thumb), radius(), mThumbPaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled()) {
			return false;
		}
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_MOVE:
				// Keeps a scrolling parent from taking over the drag once the thumb is moving.
				getParent().requestDisallowInterceptTouchEvent(true);
				mDragFraction = fractionAt(event);
				invalidate();
				return true;
			case MotionEvent.ACTION_UP:
				// Rounds to the nearest step, so fraction 0.6 gives round(2.4) = 2. The item name
				// passed on is just the index as text.
				int index = Math.round(fractionAt(event) * (ITEM_COUNT - 1));
				setProgressToIndex(index);
				onIndexSelected(index, String.valueOf(index));
				return true;
			case MotionEvent.ACTION_CANCEL:
				// A cancelled gesture drops the drag place and returns the thumb to its last
				// index, without calling onIndexSelected.
				setProgressToIndex(mIndex);
				return true;
		}
		return false;
	}
}
