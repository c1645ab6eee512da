/*
 * Extends a pen stroke with a timestamp per point, so a recorded stroke can be played back one
 * piece at a time. A caller passes a time window to drawStroke_fromTStoTS, which turns both ends
 * into point indices by binary search over mTS and hands them to drawStroke_fromIDXtoIDX. That
 * method picks the debug, straight-line or fountain-pen renderer by the same rules the parent's
 * full redraw uses. Each renderer returns the index after the last point it covered, and that
 * index is kept in mDrawnPointIdx. Geometry, pressure factors and paints come from the parent's
 * arrays, so mTS must match mX in length and be sorted ascending.
 */
package kr.dravevel.neonote.renderer.structure;

import android.graphics.Canvas;

import java.util.Arrays;

import junit.framework.Assert;

public class DrawableReplayStroke extends DrawableStroke{
	/**
	 * Timestamps parallel to mX, mY and mP; the binary searches in this class need them in
	 * ascending order.
	 */
	public long[] mTS;
	
	/**
	 * Leaves mTS and the parent's arrays null and mN at 0, so no draw or timestamp call works
	 * until they are filled.
	 */
	public DrawableReplayStroke() {
		
	}

	public DrawableReplayStroke(int type, int thick, int color, 
			float[] xs, float[] ys, int[]ps, long[]ts, int from_idx, int to_idx_plus) {
		super(type, thick, color, xs, ys, ps, from_idx, to_idx_plus);
		// Copies the same [from_idx, to_idx_plus) slice the parent took for the coordinates, so
		// index k of mTS matches point k.
		mTS = Arrays.copyOfRange(ts, from_idx, to_idx_plus);
		mDrawnPointIdx = 0;
	}

	public long getLastTimeStamp(){
		// Assumes at least one point; with mN 0 the index is -1 and the call throws.
		return mTS[mN-1];
	}

	private int getMinIdxAfterTS(long ts){
		// An exact hit returns that index, which may be any of several points that share the
		// timestamp. A miss returns the first index with a later time, and that can equal
		// mTS.length when ts is past the end.
		int ret = Arrays.binarySearch(mTS, ts);
		if(ret < 0) return -ret -1;
		return ret;
	}
	/**
	 * Runs the same search as getMinIdxAfterTS, so an exact hit returns that point's own index.
	 */
	private int getMaxIdxBeforeTS(long ts){
		int ret = Arrays.binarySearch(mTS, ts);
		// A miss here gives the insertion point. With {10,20,30} and ts 15 it returns 1.
		if(ret < 0) return -ret -1;
		return ret;
	}

	public void drawStroke_fromTStoTS(Canvas c, float scale , float delta_x, float delta_y, boolean debug_mode, long from_ts, long to_ts)
	{
		// For a window of 15 to 30 over times {10,20,30}, min_idx is 1 and max_idx is 2, and both
		// go to the index-based draw unchanged.
		int min_idx = getMinIdxAfterTS(from_ts);
		int max_idx = getMaxIdxBeforeTS(to_ts);
		// Keeping the returned index records how far playback has drawn; redrawStroke in the
		// parent resets it to 0.
		mDrawnPointIdx = drawStroke_fromIDXtoIDX(c, scale, delta_x, delta_y, debug_mode, min_idx, max_idx);
	}

	public int drawStroke_fromIDXtoIDX(Canvas c, float scale , float delta_x, float delta_y, boolean debug_mode, 
			int min_idx, int max_idx){
		// Chooses the renderer in the same order as redrawStroke: debug view first, then plain
		// lines below three points, since the fountain outline reads points 0 and 1 before its
		// loop.
		if(debug_mode) return drawWithLineAndCircle_IDX(c, scale, delta_x, delta_y, min_idx, max_idx);
		if(mN < 3) return drawWithStraightLine_IDX(c, scale, delta_x, delta_y, min_idx, max_idx);
		return drawFountainPen_IDX(c, scale, delta_x, delta_y, min_idx, max_idx);
	}

	private int drawWithStraightLine_IDX(Canvas c, float scale , float delta_x, float delta_y, int min_idx, int max_idx)
	{
		// Requires max_idx to be no smaller than min_idx.
		Assert.assertTrue(max_idx - min_idx >= 0);
		float thick = getScaledPenThickness(mPenThickness, scale);
		mFountainPaint.setStrokeWidth(thick);
		// A max_idx of 0 means only the first point is in range. The round cap set in InitPaints
		// turns this zero-length line into a dot, and 1 is returned as the next index.
		if(max_idx < 1)
		{
			float x0 = mX[max_idx] * scale + delta_x;
			float y0 = mY[max_idx] * scale + delta_y;
			c.drawLine(x0,y0,x0,y0,mFountainPaint);
			return 1;
		}
		// Each pass joins point i-1 to i, so segments start at min_idx and the last one ends at
		// max_idx-1; with min_idx 0 and max_idx 2 only 0→1 is drawn and 3 is returned.
		for(int i = min_idx+1; i < max_idx;i ++)
		{
			float x0 = mX[i-1] * scale + delta_x;
			float y0 = mY[i-1] * scale + delta_y;
			float x1 = mX[i]   * scale + delta_x;
			float y1 = mY[i]   * scale + delta_y;
			c.drawLine(x0,y0,x1,y1,mFountainPaint);
		}
		return max_idx + 1;
		
	}

	private int drawWithLineAndCircle_IDX(Canvas c, float scale , float delta_x, float delta_y, int min_idx, int max_idx){  //test code...  
		// Line width is scale/32 capped at 1, so scale 16 gives 0.5 and any scale above 32 gives
		// 1. mDebugLinePaint is the shared GlobalValue paint, so later users see this width too.
		float line_thick = scale / 32;        
		if(line_thick > 1) line_thick = 1;
        mDebugLinePaint.setStrokeWidth(line_thick);
        // Joins point i to i+1 while i+1 stays below max_idx.
        for(int i =min_idx;i<max_idx-1;i++){
            float x0 = mX[i]* scale + delta_x;
            float y0 = mY[i]* scale + delta_y;
            float x1 = mX[i+1]* scale + delta_x;
            float y1 = mY[i+1]* scale + delta_y;
            
            c.drawLine(x0,y0,x1,y1, mDebugLinePaint);
        }
        float rx = scale/8;
        if(rx > 32) rx = 32;
        //circles on every second point
        for(int i =min_idx;i<max_idx;i += 2){
            float x0 = mX[i]* scale + delta_x;
            float y0 = mY[i]* scale + delta_y;
            // Uses raw pressure from mP rather than the smoothed mFP. With scale 64, rx is 8;
            // pressure 128 gives p 0.5 and radius 8*0.75 = 6.
            float p = mP[i] / 256.f;
            float radius = rx*(p*0.5f + 0.5f);
            c.drawCircle(x0,y0,radius,mDebugCirclePaint);
        }
        return max_idx + 1;
	}

	private int drawFountainPen_IDX(Canvas c, float scale , float delta_x, float delta_y, int min_idx, int max_idx){ 
		// Each piece outlines the stretch from the previous midpoint, through the current point,
		// to the next midpoint. It is offset by a perpendicular half-width on both sides and
		// filled, and pieces share midpoints so they join.
		Assert.assertTrue(min_idx >= 0);
		float thick = getScaledPenThickness(mPenThickness, scale);
		float last_delta_x, last_delta_y, next_delta_x, next_delta_y;
		float curr_x, curr_y, next_x, next_y, last_x, last_y;
		float curr_fp , next_fp, last_fp;
		// At the head of the stroke, the first edge's direction sets the rear offset at point 0.
		// The loop then starts at index 2, because points 0 and 1 are already held as last and
		// curr.
		if(min_idx < 2) {
			last_x = mX[0] * scale + delta_x + 0.1f;
			last_y = mY[0] * scale + delta_y;
			last_fp = mFP[0];
			
			curr_x = mX[1] * scale + delta_x + 0.1f; 
			curr_y = mY[1] * scale + delta_y;
			curr_fp = mFP[1];
			float dx = curr_x - last_x;
			float dy = curr_y - last_y;
			// Doubling the length makes the normal half a unit long, so offsets reach thick*fp/2
			// on each side, and the 0.0001 keeps coincident points from dividing by zero. For dx
			// 3, dy 4, thick 2 and fp 1: r is about 10, the offset is (0.8, -0.6), and the total
			// width is 2.
			float r = (float)Math.sqrt(dx*dx + dy*dy + 0.0001f) * 2;
			float nx = dx/r;
			float ny = dy/r; 
			last_delta_x = ny * thick * last_fp;
			last_delta_y = -(nx * thick * last_fp);
			min_idx = 2;
		} else {
			// Mid-stroke, this rebuilds the state the loop would hold on reaching min_idx: last is
			// the midpoint of points min_idx-2 and min_idx-1 with their averaged pressure, and
			// curr is min_idx-1. The offset comes from the backward vector, and after (-dy, dx) it
			// lands on the same side as the head case, so a later window joins the piece drawn
			// before it.
			float x0 = mX[min_idx-2] * scale + delta_x + 0.1f;
			float y0 = mY[min_idx-2] * scale + delta_y;
			float f0 = mFP[min_idx-2];
			float x1 = mX[min_idx-1] * scale + delta_x + 0.1f;
			float y1 = mY[min_idx-1] * scale + delta_y;
			float f1 = mFP[min_idx-1];
			
			//middle point between 0,1
			float x2 = (x0+x1)/2.f;
			float y2 = (y0+y1)/2.f;
			float f2 = (f0+f1)/2.f;
			//vector from middle point to 0
			float dx = (x0 - x2); 
			float dy = (y0 - y2);
			float r = (float)Math.sqrt(dx*dx + dy*dy + 0.0001f) * 2;
			dx /= r;
			dy /= r;
			
			last_x = x2;
			last_y = y2;
			last_fp = f2;
			
			curr_x = x1;
			curr_y = y1;
			curr_fp = f1;
			
			last_delta_x = -(dy * thick * last_fp);
			last_delta_y = dx * thick * last_fp;
		}
		// When the window reaches the stroke's last index, the loop stops one step early and the
		// block after it closes the stroke with an end cap instead of a midpoint.
		int endidx = max_idx;
		if(endidx == mN -1) endidx = endidx - 1; //not draw last one here.
		int i = min_idx;
		// Each pass takes point i as next and finds the midpoint between curr and next. It then
		// builds one closed outline: one side runs from last to mid, curving past curr; a cap
		// bulges forward beyond mid; the other side runs back; and a cap bulges backward beyond
		// last.
		for(; i < endidx; i++){ 
			next_x = mX[i] * scale + delta_x + 0.1f;
			next_y = mY[i] * scale + delta_y;
			next_fp = mFP[i];
			
			//middle point between curr,next
			float mid_x = (curr_x + next_x) / 2.f;
			float mid_y = (curr_y + next_y) / 2.f;
			float mid_fp = (curr_fp + next_fp) / 2.f;
			float dx = curr_x - mid_x;
			float dy = curr_y - mid_y;
			float r = (float)Math.sqrt(dx * dx + dy*dy+0.0001f)*2;
			float nx = dx/r;
			float ny = dy/r;
			next_delta_x = -(ny * thick * mid_fp);
			next_delta_y = nx * thick * mid_fp;
			
			mDrawPath.rewind();
	        mDrawPath.moveTo(      last_x +     last_delta_x, last_y +     last_delta_y);
	        mDrawPath.cubicTo(     curr_x +     last_delta_x, curr_y +     last_delta_y,     curr_x + next_delta_x, curr_y + next_delta_y, 
	        		               mid_x +      next_delta_x, mid_y +      next_delta_y );
	        mDrawPath.cubicTo(     mid_x +      next_delta_x - next_delta_y, mid_y + next_delta_y + next_delta_x, 
	        		               mid_x -      next_delta_x - next_delta_y, mid_y - next_delta_y + next_delta_x, 
	        		               mid_x -      next_delta_x, mid_y -      next_delta_y );
	        mDrawPath.cubicTo(     curr_x -     next_delta_x, curr_y -     next_delta_y,     curr_x - last_delta_x, curr_y - last_delta_y, 
	        		               last_x -     last_delta_x, last_y -     last_delta_y );
	        mDrawPath.cubicTo(     last_x -     last_delta_x + last_delta_y, last_y - last_delta_y - last_delta_x, 
	        		               last_x +     last_delta_x + last_delta_y, last_y + last_delta_y - last_delta_x, 
	        		               last_x +     last_delta_x, last_y +     last_delta_y );
			c.drawPath(mDrawPath, mFountainPaint);
			// Shifts the window: the midpoint and its offset become the next piece's rear end and
			// rear offset, so neighbouring pieces meet exactly there.
			last_delta_x = next_delta_x;
	        last_delta_y = next_delta_y;
	        last_x = mid_x;
	        last_y = mid_y;
	        curr_x = next_x;
	        curr_y = next_y;
	        curr_fp = next_fp;
		}
		// The closing piece runs to the point at index i, where the loop stopped, and uses that
		// point's own pressure rather than a midpoint average. It ends in a cap around that point.
		if(max_idx == mN-1){//draw last one
			next_x = mX[i] * scale + delta_x + 0.1f;
			next_y = mY[i] * scale + delta_y;
			next_fp = mFP[i];
			
			float dx = curr_x - next_x;
			float dy = curr_y - next_y;
			float r = (float)Math.sqrt(dx * dx + dy*dy+0.0001f)*2;
			float nx = dx/r;
			float ny = dy/r;
			next_delta_x = -(ny * thick * next_fp);
			next_delta_y = nx * thick * next_fp;

	        mDrawPath.rewind();
	        mDrawPath.moveTo(      last_x +     last_delta_x, last_y +     last_delta_y);
	        mDrawPath.cubicTo(     curr_x +     last_delta_x, curr_y +     last_delta_y,     curr_x + next_delta_x, curr_y + next_delta_y, 
	                               next_x +     next_delta_x, next_y +     next_delta_y );
	        mDrawPath.cubicTo(     next_x +     next_delta_x - next_delta_y, next_y + next_delta_y + next_delta_x, 
	                               next_x -     next_delta_x - next_delta_y, next_y - next_delta_y + next_delta_x, 
	                               next_x -     next_delta_x, next_y -     next_delta_y );
	        mDrawPath.cubicTo(     curr_x -     next_delta_x, curr_y -     next_delta_y,     curr_x - last_delta_x, curr_y - last_delta_y, 
	                               last_x -     last_delta_x, last_y -     last_delta_y );
	        mDrawPath.cubicTo(     last_x -     last_delta_x + last_delta_y, last_y - last_delta_y - last_delta_x, 
	                               last_x +     last_delta_x + last_delta_y, last_y + last_delta_y - last_delta_x, 
	                               last_x +     last_delta_x, last_y +     last_delta_y );
	        
	        c.drawPath(mDrawPath, mFountainPaint);
		}
		// Returns one past max_idx, whichever branch ran.
		return max_idx + 1;
	}
}
