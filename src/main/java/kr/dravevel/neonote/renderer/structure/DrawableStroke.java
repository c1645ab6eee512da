/*
 * Holds one pen stroke as parallel arrays of coordinates and pressure, copied from a slice of
 * larger input, and draws it onto an Android Canvas at a given scale and offset. The constructor
 * copies the slice and sets up paints, then turns raw pressure into factors smoothed by a
 * five-point moving average; these factors set the local width of the fountain-pen outline.
 * redrawStroke picks a debug view, plain lines for fewer than three points, or a filled outline
 * built from cubic Bézier pieces joined at segment midpoints. Pressure mapping and debug paints
 * come from the GlobalValue singleton.
 */
package kr.dravevel.neonote.renderer.structure;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Cap;
import android.graphics.Paint.Style;
import android.graphics.Path;

import java.util.Arrays;

import junit.framework.Assert;

import kr.dravevel.neonote.renderer.global.GlobalValue;

public class DrawableStroke 
{
	public static final float	PEN_PRESSURE_SCALE  = 255;
	/**
	 * Read by getPressureFactor when factors are computed, so a change affects only factors
	 * computed afterwards; strokes already built keep theirs.
	 */
	public static boolean       PEN_FORCE_CORRECTION = false;
	/**
	 * Thickness is thick*scale times this factor; thick 100 at scale 1000 gives about 71.4.
	 */
	public static float 		LINE_THICKNESS_SCALE= .0007142857f;
	protected static final float	EPSILON = .0002f;

	/**
	 * mX, mY, mP and mFP are parallel arrays of length mN; mFP holds smoothed pressure factors
	 * derived from mP.
	 */
	public float [] 	mX ;
	public float [] 	mY ;
	public int   [] 	mP ;
	public float [] 	mFP ;
	public int   		mN ;
	protected int       mPenType = 0;
	protected int   	mPenThickness = 1;
	protected int   	mPenColor = Color.BLACK;
	protected int   	mPenAlpha = 255; //0 ~ 255
	/**
	 * One Path is reused for every piece a stroke draws, and each piece rewinds it first.
	 */
	protected Path   	mDrawPath = new Path();
	protected final Paint 		mFountainPaint 	= new Paint();
	protected final Paint 		mPencilPaint 	= new Paint();
	/**
	 * Set from GlobalValue in InitPaints, so every stroke holds the same debug Paint objects.
	 */
	protected Paint 	mDebugLinePaint = null;
	protected Paint 	mDebugCirclePaint = null;
	/**
	 * Next point index reached by incremental drawing; a full redraw resets it to 0.
	 */
	protected int               mDrawnPointIdx = 0;
	
	GlobalValue mGv = null;

	/**
	 * Leaves the arrays null and mN at 0 for a subclass to fill.
	 */
	protected DrawableStroke()
	{
		mGv = GlobalValue.getInstance();
		mDrawnPointIdx = 0;
		InitPaints();
	}

	public DrawableStroke(int type, int thick, int color, float[] xs, float [] ys, int[]ps, int from_idx, int to_idx_plus )
	{
		mGv = GlobalValue.getInstance();
		mPenType = type;
		mPenThickness = thick;
		mPenColor     = color;
		mPenAlpha     = 0xff;
		InitPaints();
		mDrawnPointIdx = 0;
		
		// Keeps points from from_idx up to, but not including, to_idx_plus, so 3 to 8 gives mN 5.
		// An empty range makes mN 0, and the smoothing below then throws on index -1.
		mN = to_idx_plus - from_idx;
		mX = Arrays.copyOfRange(xs, from_idx, to_idx_plus);
		mY = Arrays.copyOfRange(ys, from_idx, to_idx_plus);
		mP = Arrays.copyOfRange(ps, from_idx, to_idx_plus);
		mFP= new float[mN];	
		// Must run after mP is copied and mFP allocated, since it reads the first and fills the
		// second.
		RecalcPressureFactor();
	}

	protected void InitPaints(){
		mDebugLinePaint = mGv.mDebugLinePaint;
        mDebugCirclePaint = mGv.mDebugCirclePaint;
		
		// FILL style makes the closed fountain-pen outlines paint solid, and the round cap turns
		// zero-length lines into dots.
		mFountainPaint.setColor(mPenColor);
		mFountainPaint.setStrokeCap(Cap.ROUND);
		mFountainPaint.setStyle(Style.FILL);
		mFountainPaint.setAntiAlias(true);
		
		mPencilPaint.setColor(mPenColor);
		mPencilPaint.setAlpha(mPenAlpha);
		mPencilPaint.setAntiAlias(true);
		mPencilPaint.setStrokeCap(Cap.ROUND);
	}
	protected void InitPaintColors(int color){
		mFountainPaint.setColor(color);
	}

	protected void RecalcPressureFactor(){
		//calculate pressure factors
		for(int i =0;i<mN;i++){
			mFP[i] = getPressureFactor(mP[i]);
		}
		//moving average, walking back from the last point
		int KERNEL_SIZE = 5;
		// Walking back from the end, sum collects raw factors, so each of the last five points is
		// averaged with every point after it. Reading mFP[ri] before overwriting it keeps sum on
		// raw values.
		float sum=mFP[mN-1];
		for(int i =1; i < KERNEL_SIZE && i < mN ;i ++){ 
			int ri = mN-1-i;
			sum += mFP[ri];
			mFP[ri] = sum / (1+i);
		}
		for(int i =KERNEL_SIZE; i < mN ; i++){
			int ri = mN-1-i;
			sum += mFP[ri];
			// mFP[ri+KERNEL_SIZE] already holds a smoothed value, so the raw factor leaving the
			// window is recomputed from mP. With mN 7 and i 5, ri is 1 and sum moves from raw
			// f2..f6 to f1..f5, whose mean is stored.
			sum = sum - getPressureFactor(mP[ri+KERNEL_SIZE]);
			mFP[ri] = sum / KERNEL_SIZE;
		}
	}


	public static float getScaledPenThickness(float thick, float scale){
		return thick * scale * LINE_THICKNESS_SCALE;
	}
	public float getPressureFactor(int pressure)
	{
		if ( PEN_FORCE_CORRECTION )
			return GlobalValue.getPressureFactorStrong(pressure);
		else 
			return GlobalValue.getPressureFactor(pressure);
	}
	
	/**
	 * Redraws the whole stroke from point 0: debug view first, otherwise lines below three points,
	 * otherwise the fountain outline.
	 */
	public void redrawStroke(Canvas c, float scale, float delta_x, float delta_y, boolean debug_mode)
	{
		if( debug_mode )
			redrawWithLineAndCircle(c, scale, delta_x, delta_y);
		else if(mN < 3)
			redrawWithStraightLine(c, scale, delta_x, delta_y);
		else
			redrawFountainPen(c, scale, delta_x, delta_y);
		mDrawnPointIdx = 0;
	}

	private void redrawWithStraightLine(Canvas c, float scale , float delta_x, float delta_y)
	{
		float thick = getScaledPenThickness(mPenThickness, scale);
		mFountainPaint.setStrokeWidth(thick);
		// A single point is drawn as a zero-length line, which the round cap shows as a dot.
		if(mN < 2)
		{
			float x = mX[0] * scale + delta_x;
			float y = mY[0] * scale + delta_y;
			c.drawLine(x,y,x,y,mFountainPaint);
		}
		for(int i = 0; i < mN-1;i ++)
		{
			float x0 = mX[i]   * scale + delta_x;
			float x1 = mX[i+1] * scale + delta_x;
			float y0 = mY[i]   * scale + delta_y;
			float y1 = mY[i+1] * scale + delta_y;
			c.drawLine(x0,y0,x1,y1,mFountainPaint);
		}

	}

	private void redrawWithLineAndCircle(Canvas c, float scale , float delta_x, float delta_y){  //test code...  
        float line_thick = scale / 32;        
        if(line_thick > 1) line_thick = 1;
        mDebugLinePaint.setStrokeWidth(line_thick);
        for(int i =0;i<mN-1;i++){
            float x0 = mX[i]* scale + delta_x;
            float y0 = mY[i]* scale + delta_y;
            float x1 = mX[i+1]* scale + delta_x;
            float y1 = mY[i+1]* scale + delta_y;
            
            c.drawLine(x0,y0,x1,y1, mDebugLinePaint);
        }
        float rx = scale/8;
        // Above 20 the radius grows at half speed: scale 240 gives rx 30, softened to 25.
        if(rx > 20) rx = ((rx-20)/2 + 20);
        for(int i =0;i<mN;i++){
            float x0 = mX[i]* scale + delta_x;
            float y0 = mY[i]* scale + delta_y;
            // Unlike the playback debug view, the radius uses the smoothed factor, and it is never
            // below 2.
            float radius = rx*(0.2f + (mFP[i] / 256.f ) * 1.98f );
            if(radius < 2) radius = 2;
            c.drawCircle(x0, y0, radius, mDebugCirclePaint);
        }
		
	}

	private void redrawFountainPen(Canvas c, float scale , float delta_x, float delta_y)
	{
		// redrawStroke calls this only when mN is at least 3, so points 0, 1 and mN-1 are distinct
		// indices.
		Assert.assertTrue(mN >= 2);
		float thick = getScaledPenThickness(mPenThickness, scale);
		float x0 = mX[0] * scale + delta_x + 0.1f;
		float y0 = mY[0] * scale + delta_y;
		float f0 = mFP[0];
		float x1 = mX[1] * scale + delta_x + 0.1f;
		float y1 = mY[1] * scale + delta_y;
		float f1 = mFP[1];

		float dx = x1 - x0;
		float dy = y1 - y0;
		float r  = (float) Math.sqrt( dx*dx + dy*dy + 0.0001f ) * 2;
		float nx = dx / r;
		float ny = dy / r;
		// The rear offset at point 0 is perpendicular to the first edge and half of thick*f0 long,
		// because r holds the doubled length. Its sign matches the offsets built in the loop, so
		// the first piece's sides line up.
		float dx0 =  ny * thick * f0;
		float dy0 = -(nx * thick * f0);
		float dxp, dyp;
		// Each pass outlines from the previous midpoint (point 0 on the first pass) through point
		// p-1 to the midpoint of p-1 and p, with caps bulging past both ends so pieces overlap.
		// With mN 3 the loop is skipped and the block below draws from 0 through 1 to 2.
		for(int p = 2;p<mN-1;p++){
			float x2 = mX[p] * scale + delta_x + 0.1f, y2 = mY[p] * scale + delta_y;
			float f2 = mFP[p];
			float x3 = (x1 + x2) / 2;			//middle point between 1,2
			float y3 = (y1 + y2) / 2;
			float f3 = (f1 + f2) / 2;		
			float dx1 = x1 - x3;				//vector from middle point to 1
			float dy1 = y1 - y3;
			float r1 = (float) Math.sqrt(dx1*dx1 + dy1*dy1 + 0.0001f) * 2;
			dxp = -(dy1 / r1 * thick * f3);
			dyp =  dx1 / r1 * thick * f3;
			//draw polygon x0,y0 . x3,y3, x1,y1,
			mDrawPath.rewind();
			mDrawPath.moveTo(      x0 + dx0,     y0 + dy0);
			mDrawPath.cubicTo(     x1 + dx0,     y1 + dy0,                    x1 + dxp, y1 + dyp, 
		                           x3 + dxp,     y3 + dyp );
			mDrawPath.cubicTo(     x3 + dxp - dyp, y3 + dyp + dxp, x3 - dxp - dyp, y3 - dyp + dxp, 
		                           x3 - dxp,     y3 - dyp );
			mDrawPath.cubicTo(     x1 - dxp,     y1 - dyp,     x1 - dx0,     y1 - dy0, 
                                   x0 - dx0,     y0 - dy0 );
			mDrawPath.cubicTo(     x0 - dx0 + dy0, y0 - dy0 - dx0, x0 + dx0 + dy0, y0 + dy0 - dx0, 
                                   x0 + dx0,     y0 + dy0 );
			c.drawPath(mDrawPath, mFountainPaint);
			x0 = x3;
			y0 = y3;
			dx0 = dxp;
			dy0 = dyp;
			x1 = x2;
			y1 = y2;
			f1 = f2;
		}
		{//draw last point.
			// The final piece ends at the last point itself rather than at a midpoint, and uses
			// that point's pressure for its end width and cap.
			float x2 = mX[mN-1] * scale + delta_x + 0.1f, y2 = mY[mN-1] * scale + delta_y;
			float f2 = mFP[mN-1];
			dx = x1 - x2;
			dy = y1 - y2;
			r = (float)Math.sqrt( dx*dx + dy*dy + 0.0001f) * 2;
			nx = dx / r;
			ny = dy / r;
			dxp = -(ny * thick * f2);
			dyp =  nx * thick * f2;
			mDrawPath.rewind();
			mDrawPath.moveTo(      x0 + dx0,     y0 + dy0);
			mDrawPath.cubicTo(     x1 + dx0,     y1 + dy0,                    x1 + dxp, y1 + dyp, 
		                           x2 + dxp,     y2 + dyp );
			mDrawPath.cubicTo(     x2 + dxp - dyp, y2 + dyp + dxp, x2 - dxp - dyp, y2 - dyp + dxp, 
		                           x2 - dxp,     y2 - dyp );
			mDrawPath.cubicTo(     x1 - dxp,     y1 - dyp,     x1 - dx0,     y1 - dy0, 
                                   x0 - dx0,     y0 - dy0 );
			mDrawPath.cubicTo(     x0 - dx0 + dy0, y0 - dy0 - dx0, x0 + dx0 + dy0, y0 + dy0 - dx0, 
                                   x0 + dx0,     y0 + dy0 );
			c.drawPath(mDrawPath, mFountainPaint);
		}
		return;
	
	}
}
