/*
 * Draws one stroked arc whose length is proportional to a stored percentage, starting at twelve
 * o'clock and sweeping clockwise. The arc's box comes from dimension resources.
 */
package com.daldelor.extendedcalendarview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import kr.dravevel.neonote.R;

public class DonutChartView extends View {

    /**
     * The default of 60 sweeps 216 degrees.
     */
    private int mPercent = 60;

    public DonutChartView(Context context) {
        super(context);
    }

    public DonutChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DonutChartView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

    }
	
	/**
	 * No redraw is requested here, so the new value appears on the next onDraw.
	 */
	public void setPercent(int percent) {
		this.mPercent = percent;
	}

    @Override
    protected void onDraw(Canvas canvas) {
        // percent converted to a sweep angle in degrees
        float percent = mPercent * 3.6f;
        Paint paint = new Paint();

        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(5);
        // Has no effect, because setColor below also sets alpha, and "#3FFFE7" has no alpha
        // digits, so it is opaque.
        paint.setAlpha(0);

        float circle = getResources().getDimension(R.dimen.donut_chart_circle);
        float start = getResources().getDimension(R.dimen.donut_chart_start);

        // circle is the far corner of the box, not its diameter.
        RectF r = new RectF(start, start, circle, circle);

        paint.setColor(Color.parseColor("#3FFFE7"));
        // -90 degrees is the top; for 25 percent the sweep is 90 degrees, ending at three o'clock.
        canvas.drawArc(r, -90f, percent, false, paint);
    }


}
