/*
 * Draws one NNStroke at a time onto an Android Canvas in several styles. setStroke stores the
 * stroke and any colour or thickness override, sets the paint colours and precomputes the smoothed
 * per-dot pressure factors in mFP. The redraw and select methods then read mStroke, mFP, the
 * shared paints and the reused mDrawPath. Type 0 strokes are drawn as filled outlines built from
 * cubic segments whose width follows pressure. Other types are drawn as one quadratic-smoothed
 * path stroked at a fixed width. A non-zero nLastTS limits drawing to dots whose timestamp is at
 * most that value.
 */
package kr.dravevel.neonote.renderer.structure;

import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

import junit.framework.Assert;

import kr.dravevel.neonote.model.NNStroke;
import kr.dravevel.neonote.renderer.global.GlobalValue;
import kr.dravevel.sdk.util.NLog;

public class StrokeDrawer {

	protected static final float EPSILON = 0.0002f;
	/**
	 * Converts stroke thickness times view scale into pixels, e.g. thickness 2 at scale 1400 gives
	 * 2 * 1400 * 0.0007142857 ≈ 2.0 px. It is static and mutable, so a change affects every
	 * drawer.
	 */
	public static float LINE_THICKNESS_SCALE = 0.0007142857f;

	/**
	 * Global switch read by getPressureFactor on every call; it picks which GlobalValue pressure
	 * curve is used by all drawers.
	 */
	public static boolean	PEN_FORCE_CORRECTION	= false;
	public static final float PEN_PRESSURE_SCALE = 255.0f;
	
	/**
	 * Rewound and refilled for each segment by the fountain and dashed-select methods, so its
	 * contents are only valid during one drawPath call.
	 */
	protected Path  mDrawPath      = new Path();

	protected final Paint mFountainPaint = new Paint();
	protected final Paint mPencilPaint 	 = new Paint();
	protected final Paint mDebugPaint 	 = new Paint();
	protected final Paint mSelectPaint	 = new Paint();
	protected final Paint mErasePaint	 = new Paint();
	protected final Paint mWritePaint	 = new Paint();
	protected final Paint mDotLinePaint	 = new Paint();
	protected Paint mDebugLinePaint   	 = null;
	protected Paint mDebugCirclePaint 	 = null;

	protected int 	mDrawnPointIdx = 0;
	/**
	 * Applied only in initPaints; the later setColor in initStroke replaces the pencil paint's
	 * alpha with the stroke colour's own alpha.
	 */
	protected int   mPenAlpha      = 255;

	private NNStroke  mStroke = null;

	/**
	 * -1 means no override for both fields. Because the int -1 is 0xFFFFFFFF, a forced
	 * opaque-white colour cannot be told apart from no override.
	 */
	private int         mForceColor = -1;
	private int         mForceThickness = -1;

	/**
	 * Smoothed pressure factor per dot, index-aligned with mStroke.mX/mY. It is rebuilt by each
	 * setStroke, and every method that reads pressure depends on it.
	 */
	public float[]      mFP;

	/**
	 * initPaints is protected and called from the constructor, so a subclass override runs before
	 * that subclass's own field initialisers.
	 */
	public StrokeDrawer() {
		this.initPaints();
	}

	protected void initPaints() {
		// These are references to the GlobalValue singleton's paints, not copies, so
		// setStrokeWidth on them changes the shared objects.
		this.mDebugLinePaint = GlobalValue.getInstance().mDebugLinePaint;
		this.mDebugCirclePaint = GlobalValue.getInstance().mDebugCirclePaint;

		this.mDebugPaint.setColor(0xff181818);
		this.mDebugPaint.setStrokeCap(Paint.Cap.ROUND);
		this.mDebugPaint.setStyle(Style.STROKE);
		this.mDebugPaint.setAntiAlias(true);

		this.mFountainPaint.setColor(0xff181818);
		this.mFountainPaint.setStrokeCap(Paint.Cap.ROUND);
		this.mFountainPaint.setStyle(Style.FILL);
		this.mFountainPaint.setAntiAlias(true);

		this.mPencilPaint.setColor(0xff181818);
		this.mPencilPaint.setAlpha(this.mPenAlpha);
		this.mPencilPaint.setAntiAlias(true);
		this.mPencilPaint.setStyle(Style.STROKE);
		this.mPencilPaint.setStrokeCap(Paint.Cap.ROUND);

		this.mSelectPaint.setColor(0xff1efff0);
		this.mSelectPaint.setStyle(Style.STROKE);
		this.mSelectPaint.setAntiAlias(true);
		this.mSelectPaint.setStrokeWidth(10);

		this.mErasePaint.setColor(0xff181818);
		this.mErasePaint.setStyle(Style.FILL);
		// CLEAR mode makes anything drawn with this paint erase pixels to transparent;
		// drawSelectStroke3 uses it to cut out the interior of a selection halo.
		this.mErasePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

		this.mWritePaint.setColor(0x10191919);
		this.mWritePaint.setStrokeWidth(1);
		this.mWritePaint.setStrokeCap(Paint.Cap.ROUND);
		this.mWritePaint.setStyle(Style.STROKE);

		this.mDotLinePaint.setColor(0xffff0000);
		this.mDotLinePaint.setAntiAlias(true);
		this.mDotLinePaint.setStrokeCap(Paint.Cap.SQUARE);
		this.mDotLinePaint.setStyle(Style.STROKE);
		this.mDotLinePaint.setStrokeWidth(2);
	}

	/**
	 * Clears any earlier overrides before initStroke, so a stroke set this way always uses its own
	 * colour and thickness.
	 */
	public void setStroke(NNStroke stroke) {
		this.mStroke = stroke;
		mForceColor = -1;
		mForceThickness = -1;
		initStroke();
	}

	/**
	 * Pass -1 for either value to keep the stroke's own colour or thickness.
	 */
	public void setStroke(NNStroke stroke, int forceColor, int forceThickness) {
		this.mForceColor = forceColor;
		this.mForceThickness = forceThickness;
		this.mStroke = stroke;
		initStroke();
	}

	/**
	 * The stroke must be non-null with at least one dot, since RecalcPressureFactor reads the last
	 * element. mForceColor is not applied here; the draw methods apply it to the paint at draw
	 * time.
	 */
	private void initStroke(){
		this.mDrawnPointIdx = 0;
		this.mFountainPaint.setColor(this.mStroke.mColor);
		this.mPencilPaint.setColor(this.mStroke.mColor);
		this.mWritePaint.setColor(this.mStroke.mColor);
		int stroke_thickness = this.mStroke.mThickness;
		// Temporary width: redrawWriteStroke always sets its own width before drawing.
		this.mWritePaint.setStrokeWidth(stroke_thickness );
		this.mFP = RecalcPressureFactor(this.mStroke);
	}

	/**
	 * Builds one factor per dot, then smooths them from the end backwards so each dot averages
	 * itself with up to four later raw values. With zero dots, fp[last_idx] is fp[-1] and throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public static float[] RecalcPressureFactor(NNStroke stroke){
		float[] fp = new float[stroke.dot_count];
		int count = stroke.dot_count;
		for(int i = 0; i < count; i++){
			// For software-calibrated type 0 strokes, mForce already holds a factor and is copied
			// as is; otherwise the raw force goes through the global pressure curve.
			if(stroke.type == 0 && stroke.isSoftwareCalibration){
				fp[i] = stroke.mForce[i];
			}else {
				fp[i] = StrokeDrawer.getPressureFactor(stroke.mForce[i]);
			}
		}
		int N = 5;
		int last_idx = count - 1;
		float last = fp[last_idx];
		// running average over the last N points, starting from the end
		for(int i = 1; i < N && i < count; i++){
			last += fp[last_idx - i];
			fp[last_idx - i] = last / (float)(i+1);
		}

		// moving window of N raw values for the remaining points
		for(int i = N ; i < count; i++){
			int idx = last_idx - i;
			last += fp[idx];
			if(stroke.type == 0 && stroke.isSoftwareCalibration){
				// fp[idx + N] was already overwritten with an average, so its raw value is
				// recomputed from mForce before being removed from the window. Continuing the
				// 7-dot example: fp[1] = avg(raw1..raw5) and fp[0] = avg(raw0..raw4).
				last -= stroke.mForce[idx + N];
			}else{
				last -= StrokeDrawer.getPressureFactor(stroke.mForce[idx + N]);
			}
			fp[idx] = last / (float)N;
		}

		return fp;
	}

	public static float getScaledPenThickness(float penThickness, float scale) {
		return penThickness * scale * LINE_THICKNESS_SCALE;
	}
	
	/**
	 * The result depends on the static PEN_FORCE_CORRECTION at call time, so toggling it changes
	 * widths on the next redraw without a setStroke.
	 */
	public static float getPressureFactor(int p) {
		if(PEN_FORCE_CORRECTION){
			return GlobalValue.getPressureFactorStrong(p);
		}else{
			return GlobalValue.getPressureFactor(p);
		}

	}

	private float distance(float x1, float y1, float x2, float y2){
		return (float)Math.sqrt(Math.pow(x2 - x1, 2) + Math.pow(y2 - y1, 2));
	}

	/**
	 * Uses the gap to the next dot, or to the previous dot for the last one. Examples: a gap of 0
	 * gives 1.0, a gap of 1 gives 1 - 0.4 = 0.6, and a gap of 4 gives 1 - 0.8 = 0.2, which is
	 * raised to the 0.3 floor. Strokes with under two dots return 1.0.
	 */
	private float  getDistancePressureAt(int idx) {
		float distance_pressure = 1.0f;
		if(this.mStroke.dot_count < 2) return 1.0f;
		float distance_for_calc = 0;

		if(idx < this.mStroke.dot_count - 1) { //기본 방향
			distance_for_calc = distance(mStroke.mX[idx], mStroke.mY[idx],
					mStroke.mX[idx+1], mStroke.mY[idx+1]);
		}else { //마지막 점의 경우
			distance_for_calc = distance(mStroke.mX[idx], mStroke.mY[idx],
					mStroke.mX[idx-1], mStroke.mY[idx-1]);
		}

		distance_pressure = 1f-(float)Math.sqrt(distance_for_calc)*0.4f;
		if(distance_pressure< 0.3f) distance_pressure = 0.3f;

		return  distance_pressure;
	}

	public void redrawStroke(Canvas canvas, float scale, float t_scale, float dx, float dy, boolean debug) {
		this.redrawStroke(canvas, scale, t_scale, dx, dy, debug, 0);
	}

	/**
	 * Dispatches by stroke type. Type 0 with fewer than three dots uses plain line segments; other
	 * type 0 strokes use the pressure outline. All other types go to redrawWriteStroke, which
	 * receives scale and t_scale separately and multiplies them itself.
	 */
	public void redrawStroke(Canvas canvas, float scale, float t_scale, float dx, float dy, boolean debug, long nLastTS) {
		
		if(this.mStroke == null || this.mStroke.isDelete == true) return;

		float full_scale = scale * t_scale;

		// In debug mode every type is drawn with mDebugPaint, and the type 0 paths are drawn
		// without the nLastTS cut-off.
		if (debug) {
			Paint p = this.mDebugPaint;
            if(this.mStroke.type==0){
                if (this.mStroke.dot_count < 3) {
                    this.redrawWithStraightLine(canvas, full_scale, dx, dy);
                }else {
					redrawFountainPen(canvas, full_scale, dx, dy, mStroke, p);
				}
            }else{
		        this.redrawWriteStroke(canvas, scale, t_scale, dx, dy, p, 0, nLastTS);
		    }
		} else {
			// Only types 0, 1 and 2 map to a paint here; p remains null for any other type.
			Paint p = null;
            if(this.mStroke.type==0) {
                p = this.mFountainPaint;
            }else if(this.mStroke.type==1) {
                p = this.mPencilPaint;
            }else if(this.mStroke.type == 2){
				p = this.mWritePaint;
			}
            if(this.mStroke.type==0) {
            	// redrawFountainPen asserts at least two dots, and this check routes the short
            	// strokes away from it.
            	if (this.mStroke.dot_count < 3) {
					this.redrawWithStraightLine(canvas, full_scale, dx, dy, nLastTS);
				}else {
					redrawFountainPen(canvas, full_scale, dx, dy, mStroke, p, nLastTS);
				}
            }else {
                this.redrawWriteStroke(canvas, scale, t_scale, dx, dy, p, 0, nLastTS);
            }
		}
		// Reset after every redraw, whichever branch ran.
		this.mDrawnPointIdx = 0;
	}

	public void redrawWithStraightLine(Canvas canvas, float scale, float dx, float dy){
		redrawWithStraightLine(canvas, scale, dx, dy, 0);
	}
	
	/**
	 * Draws with mFountainPaint whatever the stroke type. A forced colour set here stays on that
	 * paint until the next setStroke restores the stroke colour.
	 */
	public void redrawWithStraightLine(Canvas canvas, float scale, float dx, float dy, long nLastTS){
		if(this.mStroke == null || this.mStroke.isDelete == true) return;
		NNStroke	s				= this.mStroke;
		Paint       p				= this.mFountainPaint;
		if(this.mForceColor != -1) p.setColor(this.mForceColor);
		int stroke_thickness = this.mStroke.mThickness;
		if(this.mForceThickness !=-1) stroke_thickness = this.mForceThickness;
		float scaled_pen_thickness = StrokeDrawer.getScaledPenThickness(stroke_thickness, scale);

		p.setStrokeWidth(scaled_pen_thickness);

		int 		dc				= s.dot_count;

		// With dot_count 0 this still reads mX[0], so the arrays must hold at least one element;
		// the zero-length line shows as a dot only because the paint has a round cap.
		if (dc < 1) {
			if (nLastTS == 0 || s.mTS[0] <= nLastTS){
				float cx = s.mX[0] * scale + dx;
				float cy = s.mY[0] * scale + dy;
				canvas.drawLine(cx, cy, cx, cy, p);
			}
		}else if ( dc == 1) {
			float sx = s.mX[0] * scale + dx;
			float sy = s.mY[0] * scale + dy;

			// A single dot becomes a filled circle whose radius equals the full scaled thickness,
			// not half of it.
			canvas.drawCircle(sx, sy, scaled_pen_thickness, p);
		}else {
			for (int i = 0; i < dc - 1; i++) {
				// Segment i is kept when dot i is within nLastTS, whatever dot i+1's timestamp;
				// the first later dot ends the whole drawing.
				if (nLastTS == 0 || s.mTS[i] <= nLastTS) {
					float sx = s.mX[i] * scale + dx;
					float sy = s.mY[i] * scale + dy;
					float ex = s.mX[i + 1] * scale + dx;
					float ey = s.mY[i + 1] * scale + dy;

					canvas.drawLine(sx, sy, ex, ey, p);
				}else {
					return;
				}
			}
		}
	}
	
	/**
	 * Debug view: raw polyline plus one circle per dot sized by its smoothed pressure from mFP. It
	 * therefore needs the mFP from setStroke for this same stroke.
	 */
	private void redrawWithLineAndCircle(Canvas canvas, float scale, float dx, float dy) {

		if(this.mStroke == null || this.mStroke.isDelete == true) return;

		// Example: scale 16 gives 0.5 px lines; any scale of 32 or more is capped at 1 px.
		float line_width = scale / 32;
		if (line_width > 1) {
			line_width = 1;
		}
		mDebugLinePaint.setStrokeWidth(line_width);

		NNStroke	s				= this.mStroke;
		
		
		int 		dc				= s.dot_count;

		for (int i = 0; i < dc - 1; i++) {

			float sx = s.mX[i]   * scale + dx;
			float sy = s.mY[i]   * scale + dy;
			float ex = s.mX[i+1] * scale + dx;
			float ey = s.mY[i+1] * scale + dy;

			canvas.drawLine(sx, sy, ex, ey, mDebugLinePaint);			
		}


		float factor = 8f;
		float circle_radius = scale / factor;

		// Above 20 px the radius grows at half rate, e.g. scale 240 gives 30, which becomes (30 -
		// 20) / 2 + 20 = 25.
		if (circle_radius > 20) {
			circle_radius = ((circle_radius - 20) / 2) + 20;
		}

		for (int i = 0 ; i < dc; i++) {
			float sx = s.mX[i]   * scale + dx;
			float sy = s.mY[i]   * scale + dy;

			// Maps a factor of 0 to 0.2 and 256 to 0.2 + 1.98 = 2.18 of the base radius, before
			// the 2 px minimum.
			float circle_radius_factor = mFP[i] / (float) 256 * (2.18f-0.2f)+ 0.2f;
			float r = circle_radius * circle_radius_factor;
			if (r <2) {
				r = 2;
			}
			canvas.drawCircle(sx, sy, r, mDebugCirclePaint);
		}
	}


	/**
	 * Draws a red dashed outline around the type 0 pressure shape. Dots are thinned first, then
	 * one pass draws one side plus the start cap, a second pass draws the other side, and a final
	 * path closes the last segment with an end cap.
	 */
	public void drawSelectStroke(
			Canvas canvas, 
			float m_scale,
			float t_scale, 
			float frame_cx, 
			float frame_cy, 
			int offset
		){
		if(this.mStroke == null || this.mStroke.isDelete == true || this.mStroke.dot_count < 2)
			return;
		float scale = m_scale * t_scale;
		DashPathEffect effect;
		// Alternating offset parity shifts the dash phase by one full dash (10 px), so redrawing
		// with offset+1 swaps dashes and gaps.
		if (offset % 2 == 0) {
			effect = new DashPathEffect(new float[] {10, 10}, 0);
		} else {
			effect = new DashPathEffect(new float[] {10, 10}, 10);
		}

		Paint p = this.mDotLinePaint;
        p.setColor(0xffff0000);
		p.setPathEffect(effect);
        // The buffers hold one entry per dot, enough for every kept dot.
        float[] fx = new float[this.mStroke.dot_count];
        float[] fy = new float[this.mStroke.dot_count];
        float[] fp = new float[this.mStroke.dot_count];
        fx[0] = this.mStroke.mX[0];
        fy[0] = this.mStroke.mY[0];
		// Thinning thresholds scale inversely with zoom. At m_scale 1, facter = 2.5 * 0.08 = 0.2
		// and facter2 = 0.6. At m_scale 10, facter = 1 * 0.08 = 0.08 and facter2 = 0.06.
		float facter = Math.max(5/ m_scale  * 0.5f, 1) * 0.08f;
		float facter2 = 0.59999996f / m_scale;
		float lastX = this.mStroke.mX[0];
        float lastY = this.mStroke.mY[0];
		fp[0] = this.mFP[0];
		int idx = 1;
        for(int i = 1; i < this.mStroke.dot_count-1 ; i ++){
			// Once the kept count idx reaches dot_count - 2, every remaining interior dot is kept
			// without the distance test.
			if(this.mStroke.dot_count - 1 - idx <= 1){
				fx[idx] = this.mStroke.mX[i];
				fy[idx] = this.mStroke.mY[i];
				lastX = fx[idx];
				lastY = fy[idx];
				fp[idx] = this.mFP[i];
				idx++;
				continue;
			}
			// A dot is dropped only when it is close to both the previous raw dot and the last
			// kept dot on both axes; failing any one of the four tests keeps it.
			if(Math.abs(this.mStroke.mX[i] - this.mStroke.mX[i-1]) < facter &&
					Math.abs(this.mStroke.mY[i] - this.mStroke.mY[i-1]) < facter &&
				Math.abs(this.mStroke.mX[i] - lastX) < facter2 &&
				Math.abs(this.mStroke.mY[i] - lastY) < facter2){
				continue;
			}
			fx[idx] = this.mStroke.mX[i];
			fy[idx] = this.mStroke.mY[i];
			lastX = fx[idx];
			lastY = fy[idx];
			fp[idx] = this.mFP[i];
			idx++;
        }
        // The last dot is always appended, so at least two points (first and last) reach the
        // outline code, which reads fx[1].
        fx[idx] = this.mStroke.mX[this.mStroke.dot_count-1];
        fy[idx] = this.mStroke.mY[this.mStroke.dot_count-1];
		fp[idx] = this.mFP[this.mStroke.dot_count-1];
        idx++;

		float ntos = 0.1f;
		// Uses thickness + 1 so the dashed outline sits slightly outside the drawn ink.
		float thickness = StrokeDrawer.getScaledPenThickness(this.mStroke.mThickness + 1, scale);
		float x0 = fx[0] * scale + frame_cx + ntos;
		float y0 = fy[0] * scale + frame_cy;
		float p0 = fp[0];
		float x1 = fx[1] * scale + frame_cx + ntos;
		float y1 = fy[1] * scale + frame_cy;
		float p1 = fp[1];

		float dx = x1 - x0;
		float dy = y1 - y0;
		// The 0.0001 term keeps norm above zero when two points coincide, avoiding a division by
		// zero. The factor 2 makes each offset half the width, thickness * p / 2, on each side.
		float norm = (float)Math.sqrt(dx * dx + dy * dy + 0.0001f) * 2;

		float ax0 = (dx / norm) * thickness * p0;
		float ay0 = (dy / norm) * thickness * p0;

		// First pass: each cubic runs from the previous midpoint, uses the current point as its
		// control, and ends at the next midpoint, all offset to one side. Each segment is stroked
		// separately, not filled.
		for(int i = 2; i < idx-1; i++){
			float x2 = fx[i] * scale + frame_cx + ntos;
			float y2 = fy[i] * scale + frame_cy;
			float p2 = fp[i];

			float mx1 = (x1 + x2) / 2.0f;
			float my1 = (y1 + y2) / 2.0f;
			float pm = (p1 + p2) / 2.0f;

			float mdx = x1 - mx1;
			float mdy = y1 - my1;

			float mnorm = (float)(Math.sqrt(mdx * mdx + mdy * mdy + 0.0001f)) * 2;

			float ax1 = (mdx / mnorm) * thickness * pm;
			// mdx and mdy point from the midpoint back toward x1, against the direction of travel.
			// The sign flips here and at the end of the loop keep the offset on the same side as
			// at the start.
			float ay1 = (mdy / mnorm) * thickness * pm * -1;

			this.mDrawPath.rewind();
			this.mDrawPath.moveTo(x0 + ay0, y0 + ax0 * -1);

			this.mDrawPath.cubicTo(x1 + ay0, y1 + ax0 * -1,
					x1 + ay1, y1 + ax1,
					mx1 + ay1, my1 + ax1);
			// Only on the first segment, a cap curve joins the opposite edge back to the first
			// edge around the start point.
			if (i == 2) {
				// 2 점 기준 두번째 라인의 뒤에서 그려야 할부분을 따라 그려준다. 
				
				this.mDrawPath.moveTo(x0 - ay0, y0 - ax0 * -1);
				this.mDrawPath.cubicTo(x0 - ay0 - ax0, y0 - ax0 * -1 - ay0, 
						x0 + ay0 - ax0, y0 + ax0 * -1 - ay0,
						x0 + ay0, y0 + ax0 * -1);
			}		
			canvas.drawPath(this.mDrawPath, p);

			x0 = mx1;
			y0 = my1;
			p0 = pm;

			x1 = x2;
			y1 = y2;
			p1 = p2;

			ax0 = ax1 * -1;
			ay0 = ay1;
		}


        // Second pass restarts from the first two points to trace the opposite edge, using the
        // mirrored signs.
        x0 = fx[0] * scale + frame_cx + ntos;
        y0 = fy[0] * scale + frame_cy;
		p0 = fp[0];
        x1 = fx[1] * scale + frame_cx + ntos;
        y1 = fy[1] * scale + frame_cy;
		p1 = fp[1];
		dx = x1 - x0;
		dy = y1 - y0;
		norm = (float)Math.sqrt(dx * dx + dy * dy + 0.0001f) * 2;

		float by0 = (dy / norm) * thickness * p0;
		float bx0 = (dx / norm) * thickness * p0 * -1;


		// Each path here runs from the midpoint back to the previous point, so this edge is drawn
		// in the reverse direction.
		for(int i = 2; i < idx-1; i++){
			float x2 = fx[i] * scale + frame_cx + ntos;
			float y2 = fy[i] * scale + frame_cy;
			float p2 = fp[i];

			float mx1 = (x1 + x2) / 2.0f;
			float my1 = (y1 + y2) / 2.0f;
			float pm = (p1 + p2) / 2.0f;
			float mdx = x1 - mx1;
			float mdy = y1 - my1;

			float mnorm = (float)(Math.sqrt(mdx * mdx + mdy * mdy + 0.0001f)) * 2;

			float bx1 = (mdx / mnorm) * thickness * pm;
			float by1 = (mdy / mnorm) * thickness * pm * -1;

			this.mDrawPath.rewind();
			this.mDrawPath.moveTo(mx1 - by1, my1 - bx1);
			this.mDrawPath.cubicTo(x1 - by1, y1 - bx1 , 
					x1 - by0, y1 - bx0,
					x0 - by0, y0 - bx0);
			canvas.drawPath(this.mDrawPath, p);

			x0 = mx1;
			y0 = my1;
			p0 = pm;
			x1 = x2;
			y1 = y2;
			p1 = p2;

			by0 = by1;
			bx0 = bx1;

		}

		// The final segment draws the near edge, a cap around the last point, and the far edge in
		// one path, using the last point's own pressure for the end width.
		float x2 = fx[idx-1] * scale + frame_cx + ntos;
		float y2 = fy[idx-1] * scale + frame_cy;
		float p2 = fp[idx-1];

		dx = x1 - x2;
		dy = y1 - y2;
		norm = (float)Math.sqrt(dx * dx + dy * dy + 0.0001f) * 2;

		float bx1 = (dx / norm) * thickness * p2;
		float by1 = (dy / norm) * thickness * p2 * -1;


		this.mDrawPath.rewind();
		this.mDrawPath.moveTo(x0 + by0, y0 + bx0);

		this.mDrawPath.cubicTo(x1 + by0, y1 + bx0,
				x1 + by1, y1 + bx1,
				x2 + by1, y2 + bx1);
		this.mDrawPath.cubicTo(x2 + by1 - bx1, y2 + bx1 + by1,
				x2 - by1 - bx1, y2 - bx1 + by1,
				x2 - by1, y2 - bx1);
		this.mDrawPath.cubicTo(x1 - by1, y1 - bx1,
				x1 - by0, y1 - bx0,
				x0 - by0, y0 - bx0);

		canvas.drawPath(this.mDrawPath, p);
    }

	public void redrawFountainPen(Canvas canvas,
								  float scale,
								  float dx,
								  float dy,
								  NNStroke s,
								  Paint p){
		redrawFountainPen(canvas,
				scale,
				dx,
				dy,
				s,
				p,
				0);
	}
	
	/**
	 * Fills one closed shape per segment: one edge out to the midpoint, a rounded cap there, the
	 * other edge back, and a cap at the start. Neighbouring shapes overlap at the caps so joins
	 * look continuous. Widths come from this.mFP, so s should be the stroke given to setStroke.
	 */
	public void redrawFountainPen(Canvas canvas,
								  float scale,
								  float dx,
								  float dy,
								  NNStroke s,
								  Paint p,
								  long nLastTS){
		if(s == null || s.isDelete == true) return;
		int dc = s.dot_count;
		// junit's assertTrue throws AssertionFailedError for strokes with under two dots.
		Assert.assertTrue(dc >= 2);

		// The forced colour is written into the caller's paint and stays there after this call
		// returns.
		if(this.mForceColor!=-1) p.setColor(this.mForceColor);

		int stroke_thickness = s.mThickness;
		if(this.mForceThickness !=-1) stroke_thickness = this.mForceThickness;
		float penThickness = StrokeDrawer.getScaledPenThickness(stroke_thickness, scale);
		float ntos = 0.1f;
		float x0 = s.mX[0] * scale + dx + ntos;
		float y0 = s.mY[0] * scale + dy;
		float p0 = this.mFP[0];

		float x1 = s.mX[1] * scale + dx + ntos;
		float y1 = s.mY[1] * scale + dy;
		float p1 = mFP[1];

		float dx0 = x1 - x0;
		float dy0 = y1 - y0;
		// Same zero-length guard and halving as in the select outline: offsets are half of
		// penThickness * pressure.
		float dn0 = (float)Math.sqrt(dx0 * dx0 + dy0 * dy0 + 0.0001f) * 2;

		float ax0 = (dx0 / dn0) * penThickness * p0;
		float ay0 = (dy0 / dn0) * penThickness * p0;

		// (bx0, by0) is (ax0, ay0) turned a right angle, the sideways offset of the first edge.
		float bx0 = ay0;
		float by0 = -ax0;

		// endIndex = 4 + the number of leading dots within nLastTS, capped at dot_count. Example:
		// 3 such dots in a 10-dot stroke gives endIndex 7, so dots 0 to 6 are drawn, a few dots
		// past the cut-off.
		int endIndex = dc;
        if(nLastTS != 0){
            endIndex = 4;
            for(int i = 0; i < s.dot_count; i++){
                if(s.mTS[i] > nLastTS)
                    break;
                endIndex++;
            }
            if(endIndex > s.dot_count)
                endIndex = s.dot_count;
            if(endIndex < 2)
                return;
        }
		for (int i = 2; i < endIndex - 1; i++) {
			
			float x2 = s.mX[i] * scale + dx + ntos;
			float y2 = s.mY[i] * scale + dy;
			float p2 = mFP[i];

			// The width at each midpoint is the mean of the two neighbouring dots' pressures.
			float pm = (p1 + p2) / 2.0f;

			float x = (x1 + x2) / 2.0f;
			float y = (y1 + y2) / 2.0f;

			float dx1 = x1 - x;
			float dy1 = y1 - y;
			float dn1 = (float)Math.sqrt(dx1 * dx1 + dy1 * dy1 + 0.0001f) * 2;

			float ax1 = (dx1 / dn1) * penThickness * pm;
			float ay1 = (dy1 / dn1) * penThickness * pm;

			float bx1 = -ay1;
			float by1 = ax1;

			this.mDrawPath.rewind();
			this.mDrawPath.moveTo(x0 + bx0, y0 + by0);
			this.mDrawPath.cubicTo(x1 + bx0, y1 + by0, 
					x1 + bx1, y1 + by1,
					x + bx1, y + by1);
			// Cap around the midpoint, bending forward along the stroke with control points built
			// from the offset vectors.
			this.mDrawPath.cubicTo(x + bx1 - by1, y + by1 - ay1,
					x - bx1 - by1, y - by1 - ay1,
					x - bx1, y - by1);
			this.mDrawPath.cubicTo(x1 - bx1, y1 - by1, 
							x1 - bx0, y1 - by0,
							x0 - bx0, y0 - by0);
			// Cap around the start point x0, closing the shape back to its first vertex.
			this.mDrawPath.cubicTo(x0 - bx0 - ax0, y0 - by0 - bx0, 
					x0 + bx0 - ax0, y0 + by0 - bx0,
					x0 + bx0, y0 + by0);
			canvas.drawPath(this.mDrawPath, p);

			x0 = x;
			y0 = y;
			x1 = x2;
			y1 = y2;
			p1 = p2;

			// Carry the end offsets forward so the next shape starts where this one ended, with
			// the forward component flipped back to the direction of travel.
			ax0 = -ax1;
			bx0 = bx1;
			by0 = by1;
		}

		//마지막 처리
		float xe = s.mX[endIndex - 1] * scale + dx + ntos;
		float ye = s.mY[endIndex - 1] * scale + dy;
		float pe = mFP[endIndex - 1];

		// The tail shape ends at dot endIndex - 1, using that dot's pressure, and is drawn even
		// when the loop drew nothing.
		float dx2 = x1 - xe;
		float dy2 = y1 - ye;
		float dn2 = (float)Math.sqrt(dx2 * dx2 + dy2 * dy2 + 0.0001f) * 2;

		float ax2 = (dx2 / dn2) * penThickness * pe;
		float ay2 = (dy2 / dn2) * penThickness * pe;

		float bx2 = -ay2;
		float by2 = ax2;

		this.mDrawPath.rewind();
		this.mDrawPath.moveTo(x0 + bx0, y0 + by0);
		this.mDrawPath.cubicTo(x1 + bx0, y1 + by0,
				x1 + bx2, y1 + by2,
				xe + bx2, ye + by2);
		this.mDrawPath.cubicTo(xe + bx2 - by2, ye + by2 - ay2,
				xe - bx2 - by2, ye - by2 - ay2,
				xe - bx2, ye - by2);
		this.mDrawPath.cubicTo(x1 - bx2, y1 - by2,
				x1 - bx0, y1 - by0,
				x0 - bx0, y0 - by0);
		this.mDrawPath.cubicTo(x0 - bx0 - ax0, y0 - by0 - bx0, 
				x0 + bx0 - ax0, y0 + by0 - bx0,
				x0 + bx0, y0 + by0);
		
		canvas.drawPath(this.mDrawPath, p);
		
	}



	/**
	 * Blue dashed outlines on both sides of the stroke's quadratic centre line, offset by a fixed
	 * pen size with no pressure. It reuses one Path for both sides.
	 */
	public void drawSelectStroke2(
			Canvas canvas,
			float m_scale,
			float t_scale, 
			float frame_cx, 
			float frame_cy, 
			int offset
	){
		if(this.mStroke == null || this.mStroke.isDelete == true) return;
		if(this.mStroke.dot_count < 2) return;
		NNStroke stroke = this.mStroke;


		float scale = m_scale * t_scale;

		DashPathEffect effect;
		
		if (offset % 2 == 0) {
			effect = new DashPathEffect(new float[] {10, 10}, 0);
		} else {
			effect = new DashPathEffect(new float[] {10, 10}, 10);
		}

		// Pixel half-width plus 1, e.g. thickness 4 at m_scale 2 gives 4 * 2 / 2 + 1 = 5. It does
		// not use LINE_THICKNESS_SCALE.
		float penSize = stroke.mThickness * m_scale / 2 + 1 ;

		float cur_x_plus = penSize;
		float cur_y_plus = penSize;

		Paint p = this.mDotLinePaint;
		p.setColor(0xff0000ff);

		Path path = new Path();
		
		// outline on one side of the stroke
		for (int i = 0 ; i < stroke.dot_count; i++) {
			
			if (i == 0) {
				path.reset();
				path.moveTo(
						stroke.mX[i] * scale + frame_cx - cur_x_plus, 
						stroke.mY[i] * scale + frame_cy - cur_y_plus
				);

			} else {
				//변화폭 체크 
				if(stroke.mX[i-1] == stroke.mX[i]) {
					cur_y_plus = 0;
				}else if(stroke.mX[i-1] < stroke.mX[i]) {
					cur_y_plus = penSize * -1;
				}else{
					cur_y_plus = penSize; 
				}

				if(stroke.mY[i-1] == stroke.mY[i]) {
					cur_x_plus = 0;
				}else if (stroke.mY[i-1] > stroke.mY[i]) {
					cur_x_plus = penSize * -1;
				}else{
					cur_x_plus = penSize; 
				}

				// Offsets are picked per step from the movement sign: moving right sets the y
				// offset to -penSize and left to +penSize; moving down sets the x offset to
				// +penSize and up to -penSize; no movement on an axis zeroes the other axis's
				// offset.
				path.quadTo( 
						stroke.mX[i-1] * scale + frame_cx +  cur_x_plus,
						stroke.mY[i-1] * scale + frame_cy +  cur_y_plus,
						(stroke.mX[i-1]  + stroke.mX[i]) / 2 * scale + frame_cx + cur_x_plus,
						(stroke.mY[i-1] + stroke.mY[i]) /2 * scale + frame_cy + cur_y_plus
				);
				
				if (i == stroke.dot_count-1) {
					path.lineTo(
							stroke.mX[i] * scale + frame_cx + cur_x_plus,
							stroke.mY[i] * scale + frame_cy + cur_y_plus
					);
				}
			}
		}
		// The dash effect stays on mDotLinePaint after this method, along with the blue colour.
		p.setPathEffect(effect);
		canvas.drawPath(path, p);
		
		// outline on the other side of the stroke
		cur_x_plus = penSize;
		cur_y_plus = penSize;
		// The second side starts at +penSize on both axes and reverses every movement-sign test,
		// which puts this outline on the opposite side.
		for (int i = 0 ; i < stroke.dot_count; i++) {

			if (i == 0) {
				path.reset();
				path.moveTo(
						stroke.mX[i] * scale + frame_cx + cur_x_plus, 
						stroke.mY[i] * scale + frame_cy + cur_y_plus
				);

			} else {
				//변화폭 체크 
				if(stroke.mX[i-1] == stroke.mX[i]) {
					cur_y_plus = 0;
				}else if(stroke.mX[i-1] > stroke.mX[i]) {
					cur_y_plus = penSize * -1;
				}else{
					cur_y_plus = penSize; 
				}

				if(stroke.mY[i-1] == stroke.mY[i]) {
					cur_x_plus = 0;
				}else if (stroke.mY[i-1] < stroke.mY[i]) {
					cur_x_plus = penSize * -1;
				}else{
					cur_x_plus = penSize; 
				}
				

				path.quadTo( 
						stroke.mX[i-1] * scale + frame_cx +  cur_x_plus,
						stroke.mY[i-1] * scale + frame_cy +  cur_y_plus,
						(stroke.mX[i-1]  + stroke.mX[i] )/ 2 * scale + frame_cx + cur_x_plus,
						(stroke.mY[i-1] + stroke.mY[i]) / 2 * scale + frame_cy + cur_y_plus
				);
				
				
				if (i == stroke.dot_count-1) {
					path.lineTo(
							stroke.mX[i] * scale + frame_cx + cur_x_plus,
							stroke.mY[i] * scale + frame_cy + cur_y_plus
					);
				}
			}
		}

		canvas.drawPath(path, p);
	}

	/**
	 * Draws a selection halo. The outline is first stroked with the select paint, then the same
	 * shape is drawn with the CLEAR paint so the pixels inside are erased and only the outer band
	 * stays.
	 */
	public void drawSelectStroke3(
			Canvas canvas,
			float m_scale,
			float t_scale, 
			float frame_cx, 
			float frame_cy
	){
		if(this.mStroke == null || this.mStroke.isDelete == true) return;
		if(this.mStroke.dot_count < 2) return;
		NNStroke stroke = this.mStroke;
		float scale = m_scale * t_scale;

		//펜타입을 여기서 구분해서 틀리게 해준다 
		if(stroke.type == 0){
			// For type 0 the halo is 5 * m_scale wide, centred on the edge, so about half of it
			// lies outside the filled shape.
			mSelectPaint.setStyle(Style.STROKE);
			mSelectPaint.setStrokeWidth(5* m_scale);
			mErasePaint.setStyle(Style.FILL);

			// Passes the combined scale because redrawFountainPen expects a single scale, unlike
			// redrawWriteStroke.
			this.redrawFountainPen(canvas,
					scale,
					frame_cx,
					frame_cy,
					stroke,
					mSelectPaint);
			this.redrawFountainPen(canvas,
					scale,
					frame_cx,
					frame_cy,
					stroke,
					mErasePaint);
		}else{
			// Both branches set round caps, so pencil and other types get the same halo ends.
			mSelectPaint.setStyle(Style.STROKE);
			mErasePaint.setStyle(Style.STROKE);
			if(stroke.type == 1){
				mSelectPaint.setStrokeCap(Paint.Cap.ROUND);
				mErasePaint.setStrokeCap(Paint.Cap.ROUND);
			}else{
				mSelectPaint.setStrokeCap(Paint.Cap.ROUND);
				mErasePaint.setStrokeCap(Paint.Cap.ROUND);
			}


			// A margine of 5 * m_scale widens this pass and keeps mSelectPaint's own colour, since
			// only a zero margine resets the colour to the stroke's.
			this.redrawWriteStroke(canvas,
					m_scale,
					t_scale,
					frame_cx,
					frame_cy,
					mSelectPaint,
					(int)(5*m_scale),
					0);
			// The erase pass uses the normal width, leaving a ring of about 2.5 * m_scale per
			// side.
			this.redrawWriteStroke(canvas,
					m_scale,
					t_scale,
					frame_cx,
					frame_cy,
					mErasePaint);


		}

	}

	public void redrawWriteStroke(Canvas canvas, float scale, float t_scale, float dx, float dy, Paint p){
		this.redrawWriteStroke(canvas, scale, t_scale, dx, dy, p, 0, 0);
	}

	/**
	 * Builds a path through midpoints: each step is a quadratic with the previous dot as control,
	 * ending midway to the current dot. The last step ends with a straight line to the final dot.
	 * Width is the scaled thickness at full pressure, plus margine.
	 */
	public void redrawWriteStroke(Canvas canvas, float scale, float t_scale, float dx, float dy, Paint p, int margine, long nLastTS) {
		if(this.mStroke == null || this.mStroke.isDelete == true) return;
		if(this.mStroke.dot_count < 2) return;
		NNStroke stroke = this.mStroke;
		float full_scale = scale * t_scale;
		Path path = new Path();

		for (int i = 0 ; i < stroke.dot_count; i++) {


			if (i == 0) {
				path.reset();
				path.moveTo(
						stroke.mX[i] * full_scale + dx, 
						stroke.mY[i] * full_scale + dy
				);

			} else {

				// Midpoint smoothing: the path passes near, not through, each interior dot.
				path.quadTo( 
						stroke.mX[i-1] * full_scale + dx,
						stroke.mY[i-1] * full_scale + dy,
						(stroke.mX[i-1]  + stroke.mX[i])/ 2 * full_scale + dx,
						(stroke.mY[i-1] + stroke.mY[i])/2 * full_scale + dy
				);

				if (i == stroke.dot_count-1) {
					path.lineTo(
							stroke.mX[i] * full_scale + dx,
							stroke.mY[i] * full_scale + dy
					);
				} else if(nLastTS != 0 && stroke.mTS[i] > nLastTS){
					// When a later dot is past nLastTS, the path lines back to the previous dot
					// and stops there.
					path.lineTo(
							stroke.mX[i-1] * full_scale + dx,
							stroke.mY[i-1] * full_scale + dy
					);
					break;
				}
			}
		}
		// Colour precedence: the stroke colour when margine is 0, otherwise the paint's colour,
		// and mForceColor over either.
		if(margine == 0) p.setColor(stroke.mColor);
		if(this.mForceColor!=-1) p.setColor(this.mForceColor);

		int force = 255;
		int stroke_thickness = stroke.mThickness;
		if(this.mForceThickness !=-1) stroke_thickness = this.mForceThickness;
		float pen_thickness = StrokeDrawer.getScaledPenThickness(stroke_thickness, full_scale);
		// Pressure is fixed at 255, so this style ignores per-dot force and mFP.
		float scaled_pen_thickness = pen_thickness * StrokeDrawer.getPressureFactor(force);

		NLog.d("redrawHighlight "
				+ "scale="+full_scale
				+ "s.mThickness="+stroke.mThickness
				+ "t_scale="+scale
				+ "scaled_pen_thickness="+pen_thickness
				+ "scaled_pen_thickness * p0="+scaled_pen_thickness
				+",mForceColor="+mForceColor
				+",mForceThickness="+mForceThickness
		);


		// margine is in pixels and is added after scaling, so the widened border stays the same
		// size at any zoom.
		float penSize = scaled_pen_thickness + margine;

		p.setStrokeWidth(penSize);
		canvas.drawPath(path, p);
	}

}
