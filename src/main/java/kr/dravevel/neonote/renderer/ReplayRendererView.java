/*
 * Shows a page's print background scaled and centered inside the view, and paints strokes handed
 * to it one at a time directly into that background bitmap. initBackground reads the page size and
 * origin, sizes the fitted area through setPageSize, and builds a fresh background. addStroke then
 * draws onto it under a lock shared with onDraw. The computed scale and offsets are also written
 * to AudioSetting, and SampleThread draws the view into a SurfaceHolder canvas while running.
 */
package kr.dravevel.neonote.renderer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.SurfaceHolder;
import android.view.View;

import java.util.ArrayList;

import kr.dravevel.neonote.audio.AudioSetting;
import kr.dravevel.neonote.model.NNStroke;
import kr.dravevel.neonote.renderer.structure.DrawablePage;
import kr.dravevel.neonote.renderer.util.PageSizeProvider;
import kr.dravevel.sdk.ink.structure.Stroke;
import kr.dravevel.sdk.util.NLog;

public class ReplayRendererView extends View
{

	//-----------------------------------------------
	// Member var
	//------------------------------------------------
	
	// static var for debug
	private static final String TAG = "NeoNote/ReplayRendererView";	
	/**
	 * Lock shared by onDraw and addStroke around background and strokes.
	 */
	private Object msynchronized = new Object();
	
	private Bitmap background = null;
	
	private ArrayList<NNStroke> strokes = new ArrayList<NNStroke>();
	private Stroke stroke = null;
	
	private int noteId = 0;
	private int pageId = 0;
	
    private float scale = 11;
    private float offsetX = 0;
    private float offsetY = 0;
    
    private int offsetViewX = 0;
    private int offsetViewY = 0;
    
    int mColor = Color.BLACK;

	private SampleThread mSampleThread;
    float dx, dy;
    int viewWidth, viewHeight;
	
	public ReplayRendererView(Context context) {
		super(context);
	}
	
	public void setPageSize(float originalPageWidth, float originalPageHeight)
	{
		// Does nothing until the view has been laid out, so scale and offsets keep their previous
		// values and initBackground then returns early.
		if(getWidth() <=0 || getHeight() <=0)
			return;
		
		if(originalPageWidth <=0 || originalPageHeight <=0 )
			return;
 	
		float scaleX = getWidth()  / (float)originalPageWidth ;
        float scaleY = getHeight() / (float)originalPageHeight;
        
        NLog.d("initBackground setPageSize getWidth())=" + getWidth());
        
        // Fits the page inside the view and centers it: a 1000x1000 view with a 500x800 page gives
        // scale 1.25, a 625x1000 area and offsetViewX 187.
        scale = Math.min(scaleX, scaleY);
        
        viewWidth = (int)(originalPageWidth * scale);
        viewHeight = (int)(originalPageHeight * scale);
	
        int rw = getWidth() -viewWidth;
        int rh = getHeight() - viewHeight;
        offsetViewX = rw /2;
        offsetViewY = rh /2;
       
        // dx and dy must already be set, as initBackground does before calling this.
        offsetX = -dx * scale;
        offsetY = -dy * scale;
        
        // Publishes the same scale and offsets to the AudioSetting statics, so other code maps
        // dots the same way this view does.
        AudioSetting.dotscale = scale;
        AudioSetting.dx = offsetX;
        AudioSetting.dy = offsetY;
        
	}
	
	public void initBackground(int category, int noteId )
	{
		NLog.d("initBackground Start");
		
		float originalPageHeight = PageSizeProvider.getInstance().getHeight( category, noteId );
		float originalPageWidth = PageSizeProvider.getInstance().getWidth( category, noteId );
		
		dx =  PageSizeProvider.getInstance().getDx( category, noteId );
		dy =  PageSizeProvider.getInstance().getDy( category, noteId );
	
		setPageSize(originalPageWidth, originalPageHeight);
		
		if(viewHeight<=0 || viewWidth<=0)
			return;
		
		// A blank bitmap of the fitted size is the fallback when the page has no print background.
		background = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_8888);
		Bitmap b = DrawablePage.drawBackgroundSync(this.getContext(), category, noteId, scale, originalPageWidth, originalPageHeight);
		
		if(b != null) {
			background = b;	
		}
		
		synchronized(msynchronized) {
		  // Strokes are cleared for the new page, and the fresh background carries none of the
		  // earlier ink.
		  strokes.clear();
		}
		
		NLog.d("initBackground W:"+viewWidth +"H: "+viewHeight);
	}
	
	
	public void setStrokeColor( int color ) {
		mColor = color;
	}
	
	@Override
	public void onDraw(Canvas canvas) {
		// White fills the margins around the centered page bitmap.
		canvas.drawColor( Color.WHITE);
		
		synchronized(msynchronized)
		{
			if(background != null)
				canvas.drawBitmap(background, offsetViewX, offsetViewY, null);			

		}
	
	}
	
	public void addStroke( NNStroke stroke, int pageId, int noteId ) {

		synchronized(msynchronized)
		{
			// The list holds only the newest stroke; ink accumulates in background because each
			// call paints onto it, and nothing here invalidates the view.
			strokes.clear();
			strokes.add(stroke);
			
			// background에 draw한다. 
			if(background != null) Renderer.draw(background, strokes.toArray(new NNStroke[strokes.size()]), scale, offsetX, offsetY, pageId, noteId, stroke.type);
		}
	}
	
	public void addStrokes( NNStroke[] stroke ) {
		// Appends to the list only; these strokes are not drawn onto background.
		for( NNStroke s : stroke )
			this.strokes.add(s);
	}
	
	public void drawStrokes()
	{
		
		
	}
	
	public class SampleThread extends Thread {	
		
		private boolean running = false;
		private SurfaceHolder surfaceholder;
		private ReplayRendererView mSampleiView;
		
		public SampleThread(SurfaceHolder surfaceholder, ReplayRendererView mSampleiView) {
			super();
			this.surfaceholder = surfaceholder;
			this.mSampleiView = mSampleiView;
		}
		
	 	public void setRunning(boolean run) { 
	          running = run;
	      }
		
	    @Override
	      public void run() {
	          Canvas c;
	          
	          this.setName("SampleThread");
	          
	          // Loops until setRunning(false), drawing the view into each locked surface canvas; a
	          // null canvas skips drawing, but the loop continues.
	          while (running) {
	              c = null;
	              try {
	                  c = surfaceholder.lockCanvas();	           
	                  synchronized (surfaceholder) {
	                      if(c != null) mSampleiView.draw(c);
	                  }
	              } finally {
	                  // do this in a finally so that if an exception is thrown
	                  // during the above, we don't leave the Surface in an
	                  // inconsistent state
	                  if (c != null) {
	                      surfaceholder.unlockCanvasAndPost(c);
	                  }
	              }
	          }
	      }
	}
	
}
