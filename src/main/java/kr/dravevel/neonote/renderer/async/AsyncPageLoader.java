/*
 * Reads the strokes of one page from the note content provider on an AsyncTask worker thread and
 * hands them to a listener on the UI thread. The caller passes the page's database ID to execute.
 * doInBackground gets a Context from the listener's drawable page and reads the strokes.
 * onPostExecute passes them, with the view-size flag, to the listener only when the task was not
 * cancelled and the listener is the very object held in the weak page reference. Completion and
 * cancellation both end in clearReferences, so a task notifies its listener at most once.
 */
package kr.dravevel.neonote.renderer.async;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import kr.dravevel.neonote.Configuration;
import kr.dravevel.neonote.app.ReplayPageActivity;
import kr.dravevel.neonote.model.NNStroke;
import kr.dravevel.neonote.provider.NoteStore;
import kr.dravevel.neonote.renderer.structure.DrawablePage;
import kr.dravevel.sdk.util.NLog;

/**
 * Loads the strokes of a page from the DB and hands them to the listener.
 */
public class AsyncPageLoader extends AsyncTask< Long, Void, ArrayList<NNStroke> > {


	/**
	 * Stays -1 until doInBackground stores the requested ID; both end callbacks report this stored
	 * value to the listener.
	 */
	private long loading_page_DBId  = (long) -1;	
	
	/**
	 * Set only by the DrawablePage constructor, just as pageReferenceRe is set only by the replay
	 * constructor, so exactly one of the two is non-null until clearReferences.
	 */
	private WeakReference<DrawablePage> 		pageReference	= null;
	
	// Using for replay
	private WeakReference<ReplayPageActivity>	pageReferenceRe	= null;

	private AsyncPageLoaderListener listener = null;
	
	
    Cursor mPageCursor = null;
    
    private boolean isCancelled = false;
    /**
     * Only passed through to onNotifyPageLoadingComplete; it does not change how the strokes are
     * read.
     */
    private boolean isViewSizeChanged = false;

    public AsyncPageLoader( ReplayPageActivity page2, AsyncPageLoaderListener listener )
    {
    	this.pageReferenceRe = new WeakReference<ReplayPageActivity>(page2);
        this.listener = listener;
    }
    public AsyncPageLoader( DrawablePage page, AsyncPageLoaderListener listener )
    {
    	this.pageReference = new WeakReference<DrawablePage>(page);
        this.listener = listener;
    }
    
    public void setViewSizeChanged(boolean changed)
    {
    	isViewSizeChanged = changed;
    }
    
    
	@Override
	protected ArrayList<NNStroke> doInBackground(Long... params) {
    	// Param check
    	loading_page_DBId = params[0];
    	// A negative ID fails the task with an exception on the worker thread instead of producing
    	// a result.
    	if( loading_page_DBId < 0 ) throw new IllegalArgumentException("AsyncPageLoader need valid page ID");
    	
    	// For ID 42 the worker thread is named "AsyncPageLoaderPageID: 42".
    	Thread.currentThread().setName(AsyncPageLoader.this.getClass().getSimpleName() + "PageID: " + loading_page_DBId);

		Context context=null;
		
		if ( this.listener != null )
		{
			if ( this.listener.onGetDrawablePage() != null )
			{
				 context = this.listener.onGetDrawablePage().getCurrentContext();
			}
			
		}
    	NLog.d( "[AsyncPageLoader] AsyncTask load Page page:" + loading_page_DBId + "begin" );

    	// Without a listener or a drawable page there is no ContentResolver, so the listener later
    	// receives an empty list rather than null.
    	if( context == null ) return new ArrayList<NNStroke>();

        // read strokes from db.
    	return  readPageStrokesInPageFromDB_SYNC(context.getContentResolver(),loading_page_DBId);
	}	
	
    @Override
    protected void onPostExecute(ArrayList<NNStroke> result) 
    {
        super.onPostExecute(result);
        if( result == null )
        	NLog.d( "[AsyncPageLoader] result= " + result);
        	
				NLog.i( "[AsyncPageLoader]  onPostExecute p:" + loading_page_DBId+"isViewSizeChanged="+isViewSizeChanged);
        if( isCancelled() == false )
        {
            // complete status, not cancelled
            if( pageReferenceRe == null )
            {
                // The check compares by identity, so completion is delivered only when the
                // listener is the same object as the page given to the constructor.
                if ( pageReference.get() == listener )
                {
                        listener.onNotifyPageLoadingComplete( loading_page_DBId, result, isViewSizeChanged);
                }

            }
            else if( pageReference == null )
            {
                if ( pageReferenceRe.get() == listener )
                {
                        listener.onNotifyPageLoadingComplete( loading_page_DBId, result, isViewSizeChanged);
                }

            }
        }
        clearReferences();
    }
    
    @Override
    protected void onCancelled()
    {
		NLog.d( "[AsyncPageLoader]  On cancelled p:" + loading_page_DBId+"  Cancelled" );
    	if( mPageCursor != null )
    	{
    		mPageCursor.close();
    		mPageCursor = null;
    	}
        // Only tasks built with a DrawablePage report cancellation; a task built for the replay
        // activity gets no cancel callback.
        if( pageReference != null && listener != null )
        {
        	listener.onNotifyPageLoadingCancelled( loading_page_DBId );
        }
        isCancelled=true;
        clearReferences();
    }
    

    
	/**
	 * Reads the strokes of a page from the DB.
	 * In developer mode the error strokes of the page are added.
	 * 
	 * This method has to be executed on a worker thread.
	 * 
	 * @return Loaded strokes, or null for an invalid page ID
	 */
	private ArrayList<NNStroke> readPageStrokesInPageFromDB_SYNC(ContentResolver cr,long pageId)
	{
		// This returns null rather than an empty list, but doInBackground already rejects negative
		// IDs, so this branch is not reached from there.
		if(pageId<0){
			return null;
		}
		ArrayList<NNStroke> result=null;
		
        long elapsed = System.currentTimeMillis();

		NLog.i( "[AsyncPageLoader] Start   p:" + pageId );
		
		// Read strokes from DB
		try {
			// If the read is interrupted, the stack trace is printed and result stays null, and
			// onPostExecute forwards that null as the stroke list.
			result = NoteStore.Strokes.getStrokes(cr, pageId );
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		NLog.i( "[AsyncPageLoader]  p: "+pageId+"   DB Elapsed Time: " + ( System.currentTimeMillis() - elapsed ) );
		
		// plus error strokes
		if( Configuration.DEVELOPER_MODE  )
		{
			if( result == null || result.size() <= 0 )
			{
				NLog.i( "[AsyncPageLoader]  tStrokes is null or empty." );
			}
			else
			{				
			    // Error strokes are looked up from the first loaded stroke, which is why this step
			    // needs at least one stroke.
			    ArrayList<NNStroke> errorStrokes = NoteStore.Log.getErrDotByStroke(result.get(0),cr);
			    if( errorStrokes.size() > 0 )
			    {
			        result.addAll( errorStrokes );
			    }
			    else
			    {
			        NLog.i( "[AsyncPageLoader]  errorStrokes is empty." );
			    }
			}
		}
        if( isCancelled() == false )
        {
            NLog.i( "[AsyncPageLoader]  Add Strokes p:"+pageId+"   Elapsed Time: " + ( System.currentTimeMillis() - elapsed ) );
        }
        else
        {
            NLog.i( "[AsyncPageLoader]  Add Strokes p:"+pageId+"  Cancelled at phase 2" );

            // A cancel noticed after the read empties the list, so the loaded strokes are dropped.
            if ( result != null )
                result.clear();
        }

		return result;
	}

	/**
	 * Called from both end callbacks; afterwards the identity checks find no listener, so no
	 * further callback reaches it.
	 */
	public void clearReferences() {
		this.pageReference = null;
		this.pageReferenceRe = null;
		this.listener = null;
	}


    /**
     * onPostExecute delivers completion only when the listener is the page or replay activity
     * passed to the constructor; onGetDrawablePage is called on the worker thread to obtain the
     * Context.
     */
    public interface AsyncPageLoaderListener
    {
        public void onNotifyPageLoadingComplete( long pageId , ArrayList<NNStroke>  result,boolean isViewSizeChanged);
        
        public void onNotifyPageLoadingCancelled( long pageId  );
        
        public DrawablePage onGetDrawablePage();
    }


}
