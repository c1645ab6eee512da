/*
 * Draws an editable pressure curve: a bordered grid box holding a cubic curve and three round
 * handles, each handle standing for a 0–255 value on both axes. onSizeChanged works out the
 * plotting box and places the handles, either from stored values or from a default diagonal;
 * setControlPoint stores values and converts them to pixels. Dragging moves a handle only
 * vertically, clamped to the box, and pushes the other handles so the first stays no higher than
 * the second and the second no higher than the third. When a gesture ends, the pixel positions are
 * turned back into 0–255 values and sent to ControlPointListener.
 */
package kr.dravevel.neonote.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import kr.dravevel.neonote.util.CommonUtils;
import kr.dravevel.sdk.util.NLog;

public class PressGraphView extends View{
    /**
     * Margin between the view edges and the plotting box, set from 15dp in every constructor.
     */
    int INNER_PADDING;
    /**
     * Radius of a handle; the touch hit box reaches CIRCLE_RADIUS + 20 px on each side of a
     * handle's centre.
     */
    int CIRCLE_RADIUS;
    /**
     * Size of the plotting box, which is the view size less INNER_PADDING on both sides; zero
     * until onSizeChanged runs.
     */
    int width = 0;
    int height = 0;
    
    private Paint backLinePaint = new Paint();
    private Paint curveLinePaint = new Paint();
    private Paint controlPaint1 = new Paint();
    private Paint controlPaint2 = new Paint();
    private Paint controlPaint3 = new Paint();
    
    /**
     * Pixel corners of the box: start is bottom-left and end is top-right. Screen y grows
     * downward, so a larger 0–255 value gives a smaller y.
     */
    private float startX = 0;
    private float startY = 0;
    private float endX = 0;
    private float endY = 0;
    
    private float controlX1 = 0;
    private float controlY1 = 0;
    
    private float  controlX2 = 0;
    private float controlY2 = 0;
    
    private float  controlX3 = 0;
    private float controlY3 = 0;

    /**
     * Largest y the third handle may be dragged to, matching a value of LIMIT_MIN_PRESS.
     */
    private float minControlY3 = 0;
    static final int LIMIT_MIN_PRESS = 50;
    
    /**
     * Handle values on the 0–255 scale; -1 means not set, and onSizeChanged then uses the default
     * positions.
     */
    private int cX1 = -1;
    private int cY1 = -1;
    
    private int cX2 = -1;
    private int cY2 = -1;
    
    private int cX3 = -1;
    private int cY3 = -1;
    
    /**
     * Which handle the current gesture grabbed; ACTION_DOWN sets at most one, and UP or CANCEL
     * clears all three.
     */
    boolean isMoveC1 = false;
    boolean isMoveC2 = false;
    boolean isMoveC3 = false;
    
    
    private ControlPointListener listener = null;
    public PressGraphView(Context context) {
        super(context);
        INNER_PADDING = CommonUtils.dpToPixel(context, 15);
        CIRCLE_RADIUS = CommonUtils.dpToPixel(context, 15);
        init();
    }
    public PressGraphView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        INNER_PADDING = CommonUtils.dpToPixel(context, 15);
        CIRCLE_RADIUS = CommonUtils.dpToPixel(context, 15);
        init();
    }

    public PressGraphView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        INNER_PADDING = CommonUtils.dpToPixel(context, 15);
        CIRCLE_RADIUS = CommonUtils.dpToPixel(context, 15);
        init();
    }
    
    /**
     * Before the first layout, width, height and start are zero, so every handle lands at 0,0
     * until onSizeChanged recomputes positions from the stored values. The scaling uses int
     * arithmetic: cx 128 with width 510 gives 65280 / 255 = 256 px.
     */
    public void setControlPoint(int cx1, int cy1, int cx2, int cy2,int cx3, int cy3){
    	
    	cX1 = cx1;
    	cY1 = cy1;
    	
    	cX2 = cx2;
    	cY2 = cy2;	
    	
    	cX3 = cx3;
    	cY3 = cy3;
    	
    	controlX1 = startX + cx1 * width / 255;
    	controlX2 = startX + cx2 * width / 255;
    	controlX3 = startX + cx3 * width / 255;
    	
    	controlY1 = startY - cy1 * height / 255;
    	controlY2 = startY - cy2 * height / 255;
    	controlY3 = startY - cy3 * height / 255;
    	invalidate();
    	
    }

    public void setControlPointListener(ControlPointListener pressListener){
    	listener = pressListener;
    }
    private void init(){
        backLinePaint.setStyle(Paint.Style.STROKE);
        backLinePaint.setAntiAlias(true);
        backLinePaint.setStrokeWidth(2);
        backLinePaint.setColor(0xFFA8ABC4);
    	
        
        curveLinePaint.setStyle(Paint.Style.STROKE);
        curveLinePaint.setAntiAlias(true);
        curveLinePaint.setStrokeWidth(5);
        curveLinePaint.setColor(0xFFDEDFF1);
        
        controlPaint1.setStyle(Paint.Style.FILL);
        controlPaint1.setAntiAlias(true);
        controlPaint1.setColor(0xFF15D4E1);
        
        controlPaint2.setStyle(Paint.Style.FILL);
        controlPaint2.setAntiAlias(true);
        controlPaint2.setColor(0xFF14ABE2);

        controlPaint3.setStyle(Paint.Style.FILL);
        controlPaint3.setAntiAlias(true);
        controlPaint3.setColor(0xFF4288E0);
        
        
        
    }
    
    
    @Override
    protected void onDraw(Canvas canvas) {
    	super.onDraw(canvas);
       	canvas.drawLine(INNER_PADDING, INNER_PADDING + height,INNER_PADDING ,INNER_PADDING, backLinePaint); //Y Axis
    	canvas.drawLine(INNER_PADDING, INNER_PADDING + height,INNER_PADDING + width, INNER_PADDING + height, backLinePaint); //X Axis
    	canvas.drawLine(INNER_PADDING + width, INNER_PADDING + height,INNER_PADDING + width,INNER_PADDING, backLinePaint); // right border
        canvas.drawLine(INNER_PADDING,INNER_PADDING, INNER_PADDING + width,INNER_PADDING, backLinePaint); // top border
        canvas.drawLine(INNER_PADDING + width / 2 , INNER_PADDING + height,INNER_PADDING + width / 2 ,INNER_PADDING, backLinePaint); // Y Axis Grid 
    	canvas.drawLine(INNER_PADDING, INNER_PADDING + height / 2 , INNER_PADDING + width, INNER_PADDING + height / 2, backLinePaint); // X Axis Grid
    	
    	
        // The path starts at handle 1 and uses it again as the first Bezier control, so the curve
        // passes through handles 1 and 3 while handle 2 only bends it.
        Path curve = new Path();
        
        curve.reset();
        curve.moveTo(controlX1, controlY1);
        curve.cubicTo(controlX1, controlY1, controlX2, controlY2, controlX3, controlY3);
        canvas.drawPath(curve, curveLinePaint);
        
    	// Handles are drawn after the curve so they sit on top of it.
    	canvas.drawCircle(controlX1, controlY1, CIRCLE_RADIUS, controlPaint1);
    	canvas.drawCircle(controlX2, controlY2, CIRCLE_RADIUS, controlPaint2);
    	canvas.drawCircle(controlX3, controlY3, CIRCLE_RADIUS, controlPaint3);
    	NLog.d("onDraw width= "+width + "height=" + height + "startX=" +startX +"startY="+startY + "endX="+endX + "endY="+endY );
    }
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
    		int action = ev.getActionMasked();
    		
    		int x = (int) ev.getX();
        	int y = (int) ev.getY();
    		
        	
        	switch(action){
        		case MotionEvent.ACTION_DOWN:
                	// Hit boxes are tested in the order 1, 2, 3, so where boxes overlap the
                	// lower-numbered handle wins.
                	if(x > controlX1 - (CIRCLE_RADIUS + 20) && x < controlX1 + (CIRCLE_RADIUS + 20) && y >  controlY1 - (CIRCLE_RADIUS + 20) && y < controlY1 + (CIRCLE_RADIUS + 20) ){
                		isMoveC1 = true;
                		return true;
                	}
                	if(x > controlX2 - (CIRCLE_RADIUS + 20) && x < controlX2 + (CIRCLE_RADIUS + 20) && y > controlY2 - (CIRCLE_RADIUS + 20) && y < controlY2 + (CIRCLE_RADIUS + 20)){
                		isMoveC2 = true;
                		return true;
                	}
                	if(x > controlX3 - (CIRCLE_RADIUS + 20) && x < controlX3 + (CIRCLE_RADIUS + 20) && y > controlY3 - (CIRCLE_RADIUS + 20) && y < controlY3 + (CIRCLE_RADIUS + 20)){
                		isMoveC3 = true;
                		return true;
                	}
                    // Returning true even on a miss keeps this view receiving the rest of the
                    // gesture; with no flag set, MOVE then changes nothing.
                    return true;
        		case MotionEvent.ACTION_MOVE:
        			// Only y follows the finger; x stays where layout or setControlPoint put it.
        			// Handle 1 is clamped between endY and startY, and if it rises above handle 2
        			// or 3, that handle is lifted to its height.
        			if(isMoveC1){
        				controlY1 = y;
        				if(controlY1 > startY){
        					controlY1 = startY;
        				}else if(controlY1 < endY){
        					controlY1 = endY;
        				}
        				if(controlY1 < controlY2) controlY2 = controlY1;
        				if(controlY1 < controlY3) controlY3 = controlY1;
        				invalidate();
        			}else if(isMoveC2){
        				// Handle 2 pulls handle 1 down with it and pushes handle 3 up, keeping the
        				// y order handle 1 ≥ handle 2 ≥ handle 3.
        				controlY2 = y;
                		if(controlY2 > startY){
        					controlY2 = startY;
        				}else if(controlY2 < endY){
        					controlY2 = endY;
        				}
                		if(controlY2 > controlY1) controlY1 = controlY2;
                		if(controlY2 < controlY3) controlY3 = controlY2;
                		invalidate();
        			}else if(isMoveC3){
        				// Handle 3 cannot go below minControlY3, and every move event past that
        				// point calls limitAlert again. Lowering handle 3 pushes handles 2 and 1
        				// down to its height.
        				controlY3 = y;
        				if(controlY3 > minControlY3){
        					controlY3 = minControlY3;
        					if(listener !=null) listener.limitAlert();
        				}else if(controlY3 < endY){
        					controlY3 = endY;
        				}
        				if(controlY3 > controlY2) controlY2 = controlY3;
        				if(controlY3 > controlY1) controlY1 = controlY3;
        				invalidate();
        			}
        			return true;
        		case MotionEvent.ACTION_CANCEL:
        		// This runs at the end of every gesture, even a tap that grabbed no handle. Values
        		// are truncated: with width 500, value 100 maps to 196 px and back to 196 / 1.96 =
        		// 99.96, reported as 99.
        		case MotionEvent.ACTION_UP:
        			isMoveC1 = false;
        			isMoveC2 = false;
        			isMoveC3 = false;
        			if(listener !=null){
        				cX1 = (int)((controlX1 - startX)/ (width / 255f));
        				cX2 = (int)((controlX2 - startX)/ (width / 255f));
        				cX3 = (int)((controlX3 - startX)/ (width / 255f));
        				cY1 = (int)((startY - controlY1)/ (height / 255f));
        				cY2 = (int)((startY - controlY2)/ (height / 255f));
        				cY3 = (int)((startY - controlY3)/ (height / 255f));
        				listener.changeControlPoint(cX1,cY1,cX2,cY2,cX3,cY3);
        				
        			}
        			return true;
                default:
                	// Other actions are logged and passed to the base View.
                	NLog.d("xxx" +(int) ev.getX() + "yyy" + (int) ev.getY() );
                	break;
        	}

        return super.onTouchEvent(ev);}
    
    
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    	// Example with INNER_PADDING 45 and h = 600: height is 510, startY 555 and endY 45, and
    	// minControlY3 is 555 - 510 * 50 / 255 = 455.
    	width = w - (INNER_PADDING * 2);
    	height = h - (INNER_PADDING * 2);
    	
    	startX = INNER_PADDING;
    	startY = INNER_PADDING + height;
    	endX = INNER_PADDING + width;
    	endY = INNER_PADDING;
    	
        minControlY3 = startY - height * LIMIT_MIN_PRESS / 255;
    	
    	// If any value is still -1, the handles take the defaults: handle 1 at the bottom-left
    	// (0,0), handle 2 at the centre, and handle 3 at the top-right (255,255).
    	if(cX1 == -1 || cX2 == -1 || cY1 == -1 || cY2 == -1 || cX3 == -1 || cY3 == -1){
    		controlX1 = startX;
    		controlY1 = startY;
    		
    		controlX2 = startX + width / 2;
    		controlY2 = startY - height / 2;
    		
    		controlX3 = startX + width;
    		controlY3 = startY - height;  
 
    	}else{
    		controlX1 = startX + cX1 * width / 255;
    		controlX2 = startX + cX2 * width / 255;
    		controlX3 = startX + cX3 * width / 255;
    		controlY1 = startY - cY1 * height / 255;
    		controlY2 = startY - cY2 * height / 255;
    		controlY3 = startY - cY3 * height / 255;
    	}
    	NLog.d("width= "+width + "height=" + height + "startX=" +startX +"startY="+startY + "endX="+endX + "cX1="+cX1 + "cX2="+cX2 + "cX3="+cX3 +"cY1="+cY1 + "cY2="+cY2 + "cY3="+cY3  );
            	
        super.onSizeChanged(w, h, oldw, oldh);
    }
    
    
    /**
     * changeControlPoint receives the six 0–255 values when a gesture ends; limitAlert fires
     * whenever handle 3 is clamped at its floor.
     */
    public interface ControlPointListener{
    	public void changeControlPoint(int cx1, int cy1, int cx2, int cy2,int cx3, int cy3);
    	public void limitAlert();
    }
    
}
