/*
 * Holds the current color in colorHsv and renders the disc into a bitmap, rebuilt whenever the
 * size or the brightness changes. onDraw draws that bitmap centred, with a ring marker at the
 * selected hue and saturation. Touches move the marker and notify the listener.
 */
package kr.dravevel.neonote.dialog.colorpicker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Disc of hues (angle) and saturations (distance from the centre), shaded by the brightness set
 * with setColorBrightness. A touch picks the hue and saturation under it and reports that color
 * at full brightness to the listener (the value slider keeps its own brightness).
 */
public class HSVColorWheel extends View
{
	private HSVColorPickerDialog.OnColorSelectedListener listener;
	/**
	 * Hue in degrees, saturation 0 to 1, value 0 to 1; starts as white.
	 */
	private final float[] colorHsv = { 0f, 0f, 1f };
	private final Paint markerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Bitmap bitmap;
	private int[] pixels;
	private int radius;

	public HSVColorWheel(Context context)
	{
		this(context, null);
	}

	public HSVColorWheel(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		markerPaint.setStyle(Paint.Style.STROKE);
		markerPaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
	}

	public void setListener(HSVColorPickerDialog.OnColorSelectedListener listener)
	{
		this.listener = listener;
	}

	/** Places the marker on the color's hue and saturation and shades the disc by its brightness. */
	public void setColor(int color)
	{
		Color.colorToHSV(color, colorHsv);
		createBitmap();
	}

	public void setColorBrightness(float brightness)
	{
		colorHsv[2] = brightness;
		createBitmap();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);
		// The disc fits the shorter side: a 300×200 view gives radius 100 and a 200×200 bitmap.
		radius = Math.min(w, h) / 2;
		if (radius <= 0) return;
		bitmap = Bitmap.createBitmap(radius * 2, radius * 2, Bitmap.Config.ARGB_8888);
		pixels = new int[radius * 2 * radius * 2];
		createBitmap();
	}

	private void createBitmap()
	{
		// Before the first size change there is no bitmap, so setColor only stores the HSV values.
		if (bitmap == null) return;
		int size = radius * 2;
		float[] hsv = { 0f, 0f, colorHsv[2] };
		for (int y = 0; y < size; y++) {
			for (int x = 0; x < size; x++) {
				float dx = x - radius;
				float dy = y - radius;
				double d = Math.sqrt(dx * dx + dy * dy);
				// Corners outside the circle stay transparent. Inside, saturation grows linearly
				// from 0 at the centre to 1 at the rim.
				if (d > radius) {
					pixels[y * size + x] = Color.TRANSPARENT;
				} else {
					hsv[0] = hueAt(dx, dy);
					hsv[1] = (float) (d / radius);
					pixels[y * size + x] = Color.HSVToColor(hsv);
				}
			}
		}
		bitmap.setPixels(pixels, 0, size, 0, 0, size, size);
		invalidate();
	}

	private static float hueAt(float dx, float dy)
	{
		// Screen y grows downward, so hues run clockwise: straight up (dx 0, dy -10) gives atan2
		// -90°, shifted to 270°.
		float hue = (float) Math.toDegrees(Math.atan2(dy, dx));
		return hue < 0 ? hue + 360f : hue;
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		if (bitmap == null) return;
		float left = getWidth() / 2f - radius;
		float top = getHeight() / 2f - radius;
		canvas.drawBitmap(bitmap, left, top, null);
		double angle = Math.toRadians(colorHsv[0]);
		// Uses the same angle convention as hueAt, so the marker lands on the pixel whose hue and
		// saturation were picked.
		float mx = getWidth() / 2f + (float) (Math.cos(angle) * colorHsv[1] * radius);
		float my = getHeight() / 2f + (float) (Math.sin(angle) * colorHsv[1] * radius);
		// A dark marker on a bright disc and a light one on a dark disc.
		markerPaint.setColor(colorHsv[2] > 0.5f ? Color.BLACK : Color.WHITE);
		canvas.drawCircle(mx, my, radius / 12f, markerPaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev)
	{
		switch (ev.getActionMasked())
		{
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_MOVE:
			if (radius <= 0) return true;
			float dx = ev.getX() - getWidth() / 2f;
			float dy = ev.getY() - getHeight() / 2f;
			colorHsv[0] = hueAt(dx, dy);
			// Touches beyond the rim clamp to full saturation and keep their angle.
			colorHsv[1] = Math.min(1f, (float) Math.sqrt(dx * dx + dy * dy) / radius);
			invalidate();
			if (listener != null) {
				listener.colorSelected(Color.HSVToColor(new float[] { colorHsv[0], colorHsv[1], 1f }));
			}
			return true;
		}
		return super.onTouchEvent(ev);
	}
}
