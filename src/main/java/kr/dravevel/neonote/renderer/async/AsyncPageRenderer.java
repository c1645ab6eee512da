/*
 * Redraws a note page, on an AsyncTask worker thread, into canvases supplied by the caller. It
 * draws a detail-view background, the paper image scaled to the view, and the archived and new
 * strokes; optionally it also fills a 1:1 zoom buffer, and in symbol test mode it adds overlay
 * images. doInBackground returns null on every path, so the drawing remains only in the canvases
 * passed to the constructor. Each callback fires only while the weakly held listener is the same
 * object as the strong field, and clearReferences nulls that field after completion or
 * cancellation. Cancellation is checked between drawing phases, and an interrupt during symbol
 * drawing ends the task early.
 */
package kr.dravevel.neonote.renderer.async;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.LinkedList;

import kr.dravevel.neonote.Constant;
import kr.dravevel.neonote.R;
import kr.dravevel.neonote.model.NNStroke;
import kr.dravevel.neonote.noteserver.NoteChecker;
import kr.dravevel.neonote.renderer.structure.DrawablePage;
import kr.dravevel.neonote.util.FileUtils;
import kr.dravevel.sdk.metadata.MetadataCtrl;
import kr.dravevel.sdk.metadata.structure.Symbol;
import kr.dravevel.sdk.util.NLog;

/**
 * Draws the page background and its strokes on Canvas.
 */
public class AsyncPageRenderer extends AsyncTask<Integer, Integer, Bitmap> {
	
	/**
	 * The weak and strong references point to the same listener; comparing them lets the callbacks
	 * stop once clearReferences has nulled mListener.
	 */
	private WeakReference<AsyncPageRendererListener> lsnReference = null;
	private AsyncPageRendererListener mListener = null;
	
	private Canvas m_canvas_2nd ;
	/**
	 * The paper image for the page; when it is null, doInBackground renders one with
	 * drawBackgroundSync and keeps it here.
	 */
	private Bitmap bitmap_original;
	private Canvas m_canvas_zoom ;
	/**
	 * An offscreen buffer sized like m_canvas_zoom and recreated on each run; the zoom pass draws
	 * into it and then copies it onto m_canvas_zoom in one step.
	 */
	private Canvas m_canvas_zoom_temp ;
	private Bitmap m_bitmap_zoom_temp ;
	private  LinkedList<NNStroke> mArchivedStrokes = null;
    private LinkedList<NNStroke> mNewStrokes = null;
    int m_noteType;
    int m_pageNumber;
    /**
     * m_scale is the view zoom and m_paperscale the paper-to-pixel factor; sizes on the main
     * canvas multiply both, while the zoom buffer uses only m_paperscale.
     */
    private float m_scale;
    private float m_paperscale;
    /**
     * m_offsetX/Y place the page on the main canvas, and the origin pair places it in the zoom
     * buffer at scale 1.
     */
    private float m_offsetX;
    private float m_offsetY;
    private float m_offsetXorigin;
    private float m_offsetYorigin;
	private   boolean m_bDebugMode ;
    private float m_papercode_width;
	private float m_papercode_height;
	private float m_papercode_offset_x;
	private float m_papercode_offset_y;

   
    int m_screen_width;
    int m_screen_height;
    
	boolean sleep=true;
	boolean sleep2=true;
	
	/**
	 * When true, the run also fills the zoom canvas; clearReferences resets it to false at the end
	 * of each run.
	 */
	public boolean bZoomBufferForce = false;

	private  boolean isViewSizeChanged = false; 	
	
	public void setViewSizeChanged(boolean changed)
	{
		isViewSizeChanged=changed;	
	}

	public AsyncPageRenderer( AsyncPageRendererListener listener,
			
							  Canvas m_canvas_2nd,Canvas m_canvas_zoom,Bitmap bitmap_original,  LinkedList<NNStroke> mArchivedStrokes,
							  LinkedList<NNStroke> mNewStrokes, int m_noteType, int m_pageNumber, float m_scale, float m_paperscale,
							  float m_papercode_width, float m_papercode_height, float m_papercode_offset_x, float m_papercode_offset_y
							  					, float m_offsetX, float m_offsetY, float m_offsetXorigin, float m_offsetYorigin
							                    ,int m_screen_width
							                    ,int m_screen_height
							                    ,boolean m_bDebugMode,
							 boolean bZoomBufferForce
							                    )
	{
		this.lsnReference = new WeakReference<AsyncPageRendererListener>(listener);
		this.mListener = listener;
		
		this.m_canvas_2nd = m_canvas_2nd;
		this.bitmap_original = bitmap_original;
		this.m_canvas_zoom = m_canvas_zoom;
		this.mArchivedStrokes = mArchivedStrokes;
		this.mNewStrokes = mNewStrokes;
        
        this.m_noteType = m_noteType;
        this.m_pageNumber = m_pageNumber;
        this.m_scale = m_scale;
        this.m_paperscale = m_paperscale;
        
        this.m_offsetX = m_offsetX;
        this.m_offsetY = m_offsetY;
        this.m_offsetXorigin = m_offsetXorigin;
        this.m_offsetYorigin = m_offsetYorigin;
        
		this.m_bDebugMode = m_bDebugMode ;        
		this.m_papercode_width = m_papercode_width;
		this.m_papercode_height = m_papercode_height;
		this.m_papercode_offset_x = m_papercode_offset_x ;
		this.m_papercode_offset_y = m_papercode_offset_y ;

        this.m_screen_width = m_screen_width;
        this.m_screen_height = m_screen_height;
    	this.bZoomBufferForce = bZoomBufferForce;
        
        
    }
	
	private void clearReferences() {
    	mListener = null;
    	this.mArchivedStrokes = null;
    	this.mNewStrokes = null;
    	bZoomBufferForce = false;
	}	
	@Override
	protected void onPostExecute(Bitmap m_bitmap_background ){
		
		NLog.i("[NeoPage] DrawAsync completed isCancelled()="+this.isCancelled());
		NLog.d("[Async Check] DrawAsync completed isCancelled()="+this.isCancelled()+"isViewSizeChanged="+isViewSizeChanged);
		// The bitmap argument is always null, because doInBackground returns null on every path.
		if(this.isCancelled() == false)
		{
			AsyncPageRendererListener currentLsn = lsnReference.get();
			if(currentLsn != null && currentLsn == mListener )
			{
				currentLsn.onNotifyRedrawCompleted(isViewSizeChanged);
			}
		}
        clearReferences();

	}
	

	
	@Override
	protected void onCancelled()
	{
		NLog.i("[NeoPage] DrawAsync cancelled"); 
		super.onCancelled();
		
		
		AsyncPageRendererListener currentLsn = lsnReference.get();
		// Cancellation is reported whenever the listener is still the original one, even if no
		// drawing phase ran.
		if(currentLsn != null && currentLsn == mListener )
		{
			currentLsn.onNotifyRedrawCancelled();
		}
        clearReferences();
		
	}
	@Override
    protected void onProgressUpdate(Integer... progress) 
    {	
		
		// Progress values are ignored; any update is forwarded as PDF-completed, under the same
		// cancel and identity checks.
		if(this.isCancelled() == false)
		{
			AsyncPageRendererListener currentLsn = lsnReference.get();
			if(currentLsn != null && currentLsn == mListener )
			{
				
				currentLsn.onNotifyRedrawPDFCompleted();
			}
		}

	}
	
	
	@Override
    protected Bitmap doInBackground(Integer... params) 
    {
		Thread.currentThread().setName(AsyncPageRenderer.this.getClass().getSimpleName());
		AsyncPageRendererListener currentLsn = lsnReference.get();
		// With no listener there is no page to draw through, so the task ends before touching any
		// canvas.
		if (currentLsn == null)
			return null;
        
        // A value of -1 in either field means nothing is drawn, not even the background.
        if(m_noteType==-1 || m_pageNumber==-1){
        	return null;
        	}
        try{

			Context context=null;

			if ( currentLsn.onGetDrawablePage() != null )
				 context = currentLsn.onGetDrawablePage().getCurrentContext();


			if(isCancelled()){
				return null;
			}
			
           // Drawn first, so the paper and strokes below land on top of it.
           DrawablePage.drawDetailViewBackground(m_canvas_2nd); 

			if(isCancelled()){
				return null;
			}

m_canvas_zoom_temp = new Canvas();
m_bitmap_zoom_temp = null;
// A new transparent ARGB_8888 bitmap with the zoom canvas's dimensions is made on every run.
m_bitmap_zoom_temp = Bitmap.createBitmap( m_canvas_zoom.getWidth(), m_canvas_zoom.getHeight(), Bitmap.Config.ARGB_8888 );
m_canvas_zoom_temp.setBitmap( m_bitmap_zoom_temp );
 if ( bitmap_original == null  ) {
	// The background is rendered only when the caller passed none; the result may still be null,
	// which the check below covers.
	bitmap_original = DrawablePage.drawBackgroundSync(context, m_noteType, m_pageNumber, m_paperscale, m_papercode_width, m_papercode_height);	
		
}

 if ( bitmap_original != null && !bitmap_original.isRecycled() )
 {
    	// The destination size is in pixels: a paper width of 600 with m_scale 2 and m_paperscale
    	// 0.5 gives ww = 600, placed from (m_offsetX, m_offsetY).
    	int ww = (int)(m_papercode_width * m_scale * m_paperscale);
			int hh = (int)(m_papercode_height * m_scale * m_paperscale);
			NLog.d("m_bitmap_original="+bitmap_original.getWidth()+"h="+bitmap_original.getHeight());
	
            m_canvas_2nd.drawBitmap( bitmap_original
            		, new Rect( 0, 0, bitmap_original.getWidth(), bitmap_original.getHeight() )
            		, new RectF( m_offsetX, m_offsetY
            				   , m_offsetX + ww, m_offsetY + hh )
            		, null);
   
    if ( bZoomBufferForce ) {
        // The zoom copy is drawn unscaled at the origin offsets, to match the scale-1.0 stroke
        // pass later.
        m_canvas_zoom_temp.drawBitmap( bitmap_original, (int)m_offsetXorigin, (int)m_offsetYorigin, null );
    }
 }  else {	
	
	// With no usable paper bitmap, a missing note image file starts a download through
	// NoteChecker; an existing stream is opened only to test for the file and is closed at once.
	InputStream noteImageStream = FileUtils.getNoteImageInputStream(context, m_noteType, 0);
	if ( noteImageStream == null ) {
	    // check and re-download
	    NoteChecker.getInstance( context ).downloadNote( m_noteType );
	} else {
	    try { noteImageStream.close(); } catch ( IOException e ) { NLog.w("[AsyncPageRenderer] - note image stream close failed"); }
	}
 }
                
        if(isCancelled()){
        	return null;
        	}
      // These shift the paper code origin to the canvas origin: offset_x 10, m_paperscale 2 and
      // m_scale 1.5 give ox = -30, and m_offsetX is then added.
      float ox = -m_papercode_offset_x * m_paperscale * m_scale;
		float oy = -m_papercode_offset_y * m_paperscale * m_scale;

      currentLsn.onGetDrawablePage().RedrawWithArchivedStrokes_SYNC(m_canvas_2nd
										, mArchivedStrokes, mNewStrokes
										, m_scale, m_paperscale
										, m_papercode_width, m_papercode_height
										, ox + m_offsetX, oy + m_offsetY
										, m_bDebugMode, true);


           if(isCancelled()){
        	return null;
        	}
         if(bZoomBufferForce)
         {
        DrawablePage.drawDetailViewBackground( m_canvas_zoom );
      	// The same shift without m_scale, because the zoom buffer is drawn at scale 1.0.
      	ox = -m_papercode_offset_x * m_paperscale ;
		oy = -m_papercode_offset_y * m_paperscale ;

	      currentLsn.onGetDrawablePage().RedrawWithArchivedStrokes_SYNC(m_canvas_zoom_temp
											, mArchivedStrokes, mNewStrokes
											, 1.0f, m_paperscale
											, m_papercode_width, m_papercode_height
											, ox + m_offsetXorigin, oy + m_offsetYorigin
											, m_bDebugMode,
											true);

         // The finished buffer is copied over the background just drawn on m_canvas_zoom; its
         // transparent pixels leave that background visible.
         m_canvas_zoom.drawBitmap(m_bitmap_zoom_temp, 0, 0, null);
	     }

         if ( Constant.TEST_SYMBOLS )
         {
        	 // Symbols are looked up by the notebook type and page number of the first archived
        	 // stroke, so nothing is overlaid when there are no archived strokes.
        	 if(mArchivedStrokes != null && mArchivedStrokes.size() > 0 )
        	 {
        		 NNStroke stroke = mArchivedStrokes.get(0); 
                 
                 Symbol [] aSymbol =   MetadataCtrl.getInstance().findApplicableSymbols(stroke.notebook_type,	stroke.page_number); 

                 if ( aSymbol != null  )
                 {
                	Bitmap testImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.symbol_rect);
                	drawSymbolOverlayImage_SYNC( m_canvas_2nd, m_scale, m_paperscale, -m_papercode_offset_x * m_paperscale * m_scale, -m_papercode_offset_y * m_paperscale * m_scale, m_offsetX, (float)m_offsetY, aSymbol, testImage );
                 }
                 
        	 }

         }

      
      
         } catch ( InterruptedException e)
         {
        	 // An interrupt, such as one from cancel(true), is only logged here, and the task
        	 // still returns null.
        	 NLog.w("[AsyncPageRenderer] - THREAD INTERRUPTED");
        	 
         }
        	return null;
        }

	private void drawSymbolOverlayImage_SYNC( Canvas m_canvas_2nd, float m_scale, float m_paperscale, float ox, float oy,
			float m_offsetX, float m_offsetY, Symbol[] aSymbol, Bitmap testImage )
			throws InterruptedException {
		for (Symbol symbol:aSymbol)
		 {
			 // Thread.interrupted clears the flag as it checks it; the exception ends the loop and
			 // is logged by doInBackground.
			 if (Thread.interrupted())
			 {
				 throw new InterruptedException();
			 }
			 // Crop-area symbols get no overlay image.
			 if ( symbol.getParam().equals("crop_area_common") || symbol.getParam().equals("crop_area") ) {continue;}
			 
			 NLog.d( "Test Symbol symbol.getParam()="+symbol.getParam()+","+ "symbol.getX()"+symbol.getX()+","+"symbol.getY()"+symbol.getY());
             
			 Rect src = new Rect(0, 0, testImage.getWidth(), testImage.getHeight());
			 // Symbol coordinates are in paper units: x = 100 with m_scale 2 and m_paperscale 0.5
			 // lands 100 px right of ox + m_offsetX, and width and height scale the same way.
			 float left = ox + m_offsetX + ((float)(symbol.getX())*m_scale*m_paperscale);
			 float top = oy + m_offsetY + ((float)(symbol.getY())*m_scale*m_paperscale);
			 float right = left+((float)(symbol.getWidth())*m_scale*m_paperscale);
			 float bottom = top+((float)(symbol.getHeight())*m_scale*m_paperscale);
			 
			 RectF dest = new RectF( left, top, right, bottom);
			 m_canvas_2nd.drawBitmap(testImage, src, dest, null);
		 }
	}
	
	/**
	 * onGetDrawablePage is called on the worker thread to get the Context and to draw strokes,
	 * while the notify methods run on the UI thread from AsyncTask's callbacks.
	 */
	public interface AsyncPageRendererListener
	{
		public void onNotifyRedrawCompleted(boolean isViewSizeChanged);
        public void onNotifyRedrawCancelled();
        public DrawablePage onGetDrawablePage();
		public void onNotifyRedrawPDFCompleted();
	}
	
}
