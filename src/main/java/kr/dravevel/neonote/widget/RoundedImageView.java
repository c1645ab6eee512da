/*
 * Clips the image's drawing to a rounded rectangle with 6dp corners, and rebuilds the clip path
 * whenever the view's size changes.
 */
package kr.dravevel.neonote.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView whose content is clipped to a rounded rectangle (notebook covers).
 */
public class RoundedImageView extends ImageView {

	private final Path mClipPath = new Path();
	private final RectF mRect = new RectF();
	private float mCornerRadius;

	public RoundedImageView(Context context) {
		this(context, null);
	}

	public RoundedImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Converted from dp to pixels; at density 2 this is a 12px radius.
		mCornerRadius = 6 * getResources().getDisplayMetrics().density;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		mRect.set(0, 0, w, h);
		mClipPath.reset();
		mClipPath.addRoundRect(mRect, mCornerRadius, mCornerRadius, Path.Direction.CW);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Saving and restoring around the clip confines it to the image drawing, so later drawing
		// on the same canvas is not clipped.
		int save = canvas.save();
		canvas.clipPath(mClipPath);
		super.onDraw(canvas);
		canvas.restoreToCount(save);
	}
}
