/*
 * Shows a chosen set of notebook pages in a ViewPager, one rendered fragment per page, with a tag
 * bar, a toolbar, a ray menu and a sliding-up panel that hosts the transcription or tag-list
 * fragments. The static starter checks the pages against the content provider before launching.
 * onCreate builds the views and starts the pages loader; every page load or swipe then restarts
 * the tags loader for the current page id, and that cursor fills the tag bar. Sharing runs format
 * dialog, then an optional doc-type dialog, then app dialog, with mShareType and mDocxTextType
 * carrying the earlier choices to the later callbacks. Tapping the page flips mSoftIconShow, which
 * hides or shows the action bar, the toolbar and the tag bar together.
 */
package kr.dravevel.neonote.app;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.util.LongSparseArray;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;

import kr.dravevel.neonote.NeoNoteApplication;
import kr.dravevel.neonote.R;
import kr.dravevel.neonote.adapter.CursorFragmentPagerAdapter;
import kr.dravevel.neonote.ctrl.ShareAsyncTaskFactory;
import kr.dravevel.neonote.dialog.ShareDialogFragment;
import kr.dravevel.neonote.dialog.ShareDocTypeDialogFragment;
import kr.dravevel.neonote.dialog.ShareFormatDialogFragment;
import kr.dravevel.neonote.fragment.PageTagListFragment;
import kr.dravevel.neonote.fragment.PageTranscribeFragment;
import kr.dravevel.neonote.fragment.SettingTranscribeFragment;
import kr.dravevel.neonote.provider.NoteStore;
import kr.dravevel.neonote.util.CommonUtils;
import kr.dravevel.neonote.util.ImageLoaderUtils;
import kr.dravevel.neonote.util.PrefHelper;
import kr.dravevel.neonote.util.ServiceBindingHelper;
import kr.dravevel.neonote.widget.RayMenu;
import kr.dravevel.neonote.widget.SlidingUpPanelLayout;

public  class SearchResultActivity 
	extends BaseActivity
	implements LoaderManager.LoaderCallbacks<Cursor>,
	ShareFormatDialogFragment.OnShareFormatSelectedListener,
	ShareDialogFragment.OnShareAppSelectedListener,
	 PageRenderFragment.OnDrawableViewTapListener,
	ShareDocTypeDialogFragment.OnShareDocTypeSelectedListener  
{
	/**
	 * Loader ids: the pages loader feeds the pager adapter; the tags loader is restarted with a
	 * "page_id" argument each time the current page changes.
	 */
	private static final int LOADER_FOR_PAGES = 0;
	private static final int LOADER_FOR_TAGS = 1;
	/**
	 * Request code matched in onRequestPermissionsResult to resume a replay that waited for the
	 * storage permission.
	 */
	public static final int REQ_EXTERNAL_REPLAY_SEARCH_PERMISSION = 144;
	
	/**
	 * Request codes handed to the share dialogs; the callbacks here receive them but do not branch
	 * on them.
	 */
	private static final int REQ_SHARE_FORMAT = 100;
	private static final int REQ_SHARE_APP = 101;
	private ViewPager mViewPager;
	private PageRenderFragmentAdapter mAdapter;
	private SlidingUpPanelLayout mSlidingPanel;
	private RayMenu mRayMenu;
	private View mTagBarContainer;
	private LinearLayout mTagLayout;
	private LinearLayout mToolbarLayout;
	private LinearLayout mToolbarInnerLayout; 
	private View mFakeActionBar;
	/**
	 * Filled from the launch intent in onCreate; pageIds also drives the pages loader's where
	 * clause.
	 */
	private long notebookId;
	private long[] pageIds = null;
	/**
	 * -1 means no page to jump to once the pages first load.
	 */
	private long selectPageId;
	/**
	 * Loaded lazily from the content provider the first time a share needs it, then reused.
	 */
	private String notebookName = null;
	private ImageView mPenConnectionMenuView;
	/**
	 * Cursor from the tags loader for the current page; null before the first tag load and after a
	 * loader reset.
	 */
	private Cursor mTagCursor = null;
	private BroadcastReceiver ocrUseReceiver;
	
	/**
	 * True while the action bar, toolbar and tag bar are meant to be shown; flipped by
	 * onDrawableViewTap.
	 */
	private boolean mSoftIconShow = true;
	/**
	 * One-time guard so the jump to selectPageId happens on only one load, whichever loader
	 * finishes first.
	 */
	private boolean initPageLoding = false;
	
	/**
	 * Same as the full starter with -1 for selectPageId, so no page is preselected.
	 */
	public static boolean startSearchResultActivity(Context context, long notebookId, long[] pageIds) {
		return startSearchResultActivity(context, notebookId, pageIds, -1);
	}

	/**
	 * Returns false and starts nothing when the query yields no cursor or no rows. pageIds must
	 * not be null. A single-element array holding 0 means every page of the notebook.
	 */
	public static boolean startSearchResultActivity(Context context, long notebookId, long[] pageIds, long selectPageId)
	{
		long[] pageIdResults = pageIds;
		// For example {0} matches every page with this notebook_id, while {0, 5} or {7} filter by
		// those exact ids.
		boolean fetchAll = (pageIds.length == 1 && pageIds[0] == 0);

		Cursor cursor = null;
		try
		{
			// Make sure pages exist in this notebook
			String pageIdList = fetchAll ? "notebook_id="+notebookId : "notebook_id="+notebookId + " AND " + NoteStore.makeWhereInClause("pages._id", pageIds);
			cursor = context.getContentResolver().query(NoteStore.Pages.getContentUri(), null, pageIdList, null, null);
			// The return inside try still runs the finally block, so the cursor is closed on this
			// path too.
			if (cursor == null || cursor.getCount() == 0) return false;
		}
		finally
		{
			if ( cursor != null ) {
				if ( fetchAll ) {
					// collect the ids of all pages in the notebook
					cursor.moveToFirst();
					// Despite its name numCols holds the row count, so the array gets one slot per
					// page row.
					int numCols = cursor.getCount();
					pageIdResults = new long[numCols];
					
					for ( int i=0; i<numCols; ++i ) {
						pageIdResults[i] = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
						cursor.moveToNext();
					}	
				}
				
				cursor.close();
			}
		}

		Intent intent = new Intent(context, SearchResultActivity.class);
		intent.putExtra("notebookId", notebookId);
		// When fetchAll is set, this is the expanded id list from the query; otherwise it is the
		// caller's array as given.
		intent.putExtra("pageIds", pageIdResults);
		// Left out for -1; onCreate reads it back with -1 as the default, so both mean no
		// selection.
		if (selectPageId != -1L) intent.putExtra("selectPageId", selectPageId);
		context.startActivity(intent);
		
		return true;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		NeoNoteApplication application = (NeoNoteApplication) getApplication();
		
		
		// Records one screen view each time the activity is created.
		mTracker = NeoNoteApplication.getDefaultTracker();
		
		mTracker.setScreenName(SearchResultActivity.class.getSimpleName());
		mTracker.send(new HitBuilders.ScreenViewBuilder().build());

		setContentView(R.layout.activity_page_detail);
		// The system action bar is hidden; the fake bar set up below takes its place and can be
		// slid away on tap.
		getActionBar().hide();
		
		notebookId = getIntent().getLongExtra("notebookId", 0);
		pageIds = getIntent().getLongArrayExtra("pageIds");
		selectPageId = getIntent().getLongExtra("selectPageId", -1);

		// Views must exist before the pages loader starts, since onLoadFinished uses mAdapter and
		// mViewPager and the tag path uses mTagLayout and mTagBarContainer.
		initFakeActionBar();
		initSlidingPanel();
		initViewPager();
		initTagView();
		
		// Looked up here but filled in onResume by initToolbar, which returns early if the inner
		// layout is missing.
		mToolbarLayout = (LinearLayout) findViewById(R.id.toolbar_layout);
		mToolbarInnerLayout = (LinearLayout) findViewById(R.id.toolbar_inner_layout);
		
		getSupportLoaderManager().initLoader(LOADER_FOR_PAGES, null, this);
		
		// Closes this screen when the OCR-use setting broadcast arrives and the preference now
		// reads false, since the transcribe entry points depend on it.
		ocrUseReceiver = new BroadcastReceiver() 
		{
			@Override
			public void onReceive( Context context, Intent intent )
			{
				if( intent.getAction().equals("kr.dravevel.neonote.broadcast.action.pen_ocr_use_change" ) )
				{
					if( PrefHelper.getInstance( SearchResultActivity.this ).getOCRUser() == false )
					{
						finish();
					}
				}
			}
		};
		
		IntentFilter ocrUseInten = new IntentFilter();
		ocrUseInten.addAction( "kr.dravevel.neonote.broadcast.action.pen_ocr_use_change"  );
		// Registered for the activity's lifetime; onDestroy unregisters it.
		registerReceiver( ocrUseReceiver, ocrUseInten );
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Both are rebuilt on every resume so the transcribe entries follow the current OCR
		// preference; each clears its old views first to avoid duplicates.
		initRayMenu();
		initToolbar();
	}
	@Override
	protected void onPause() {
	    super.onPause();
	    // Collapses an open ray menu so the activity does not come back with it expanded.
	    if (mRayMenu.isExpanded())
	    {
	    	mRayMenu.toggle();
	    }
	}

	@Override
	public void updateActionBarPenStatusIcon() 
	{
		// No registered pen shows the unregistered icon whatever the connection status is.
		if (NoteStore.Pens.getPenInfo(getContentResolver()) == null)
		{
			mPenConnectionMenuView.setImageResource(R.drawable.btn_pen_nonregistered_selector);
		}
		else
		{
			int status = ServiceBindingHelper.getConnectionStatus();
			// Status 5 maps to the connected icon, 3 and 4 to the disconnected icon, 1 to an
			// animated connecting drawable; any other value leaves the current icon unchanged.
			switch (status)
			{
			case 5:
				mPenConnectionMenuView.setImageResource(R.drawable.btn_pen_connect_selector);
				break;
			case 3:
			case 4:
				mPenConnectionMenuView.setImageResource(R.drawable.btn_pen_disconnected_selector);
				break;
			case 1:
				mPenConnectionMenuView.setImageResource(R.drawable.progress_pen_connecting);
				try
				{
					// The cast assumes the connecting resource is an AnimationDrawable; if it is
					// not, the exception is printed and the icon stays static.
					AnimationDrawable connectimg = (AnimationDrawable)mPenConnectionMenuView.getDrawable();
					connectimg.start();
				}
				catch ( Exception e )
				{
					e.printStackTrace();
				}
				break;
			}
		}
	}
	
	private void initFakeActionBar(){
		
		mFakeActionBar = findViewById(R.id.fake_actionbar);
		
		findViewById(R.id.actionbar_home).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// Routes the home button through onBackPressed, so an open panel or ray menu is
				// closed before the activity finishes.
				onBackPressed();
			}
		});
		
		mPenConnectionMenuView = (ImageView) findViewById(R.id.actionbar_pen_connection);
		
		mPenConnectionMenuView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				onConnectionOptionSelected();
			}
		});
		
	}
	
	private void initSlidingPanel() {
		mSlidingPanel = ((SlidingUpPanelLayout)findViewById(R.id.sliding_panel));
		mSlidingPanel.setEnableDragViewTouchEvents(true);
		View dragView = findViewById(R.id.drag_view);
		mSlidingPanel.setDragView(dragView);
		mSlidingPanel.setPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
			
			@Override
			public void onPanelSlide(View arg0, float arg1) {
				// Any drag of the panel hides the tag bar at once; it is restored only when the
				// panel ends hidden or collapsed.
				if(mTagBarContainer.getVisibility() != View.GONE)
				{
					mTagBarContainer.setVisibility(View.GONE);
				}
			}
			
			@Override
			public void onPanelHidden(View arg0) {
				setPageTagViewVisible();
				
			}
			
			@Override
			public void onPanelExpanded(View arg0) {
				
			}
			
			@SuppressLint("NewApi")
			@SuppressWarnings("deprecation")
			@Override
			public void onPanelCollapsed(View arg0) {
				setPageTagViewVisible();
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
				{
					// Clears the blurred snapshot that setblurBackground put on the panel when it
					// opened.
					mSlidingPanel.setBackground(null);
				}
				else
				{
					mSlidingPanel.setBackgroundDrawable(null);
				}
				
				hideKeyboard();
				
				EditText tagInput = (EditText)arg0.findViewById(R.id.tag_input_form);
				if ( tagInput != null ) {
					// Making the tag input unfocusable keeps the keyboard from coming back while
					// the panel is closed.
					tagInput.setFocusable(false);	
				}
				// drop the transcribe settings fragment when the panel collapses
				if ( getSupportFragmentManager().getBackStackEntryCount() > 0 ) {
					getSupportFragmentManager()
		            .beginTransaction()
		            .remove( getSupportFragmentManager().findFragmentByTag("SettingTranscribeFragment") )
		            .commitAllowingStateLoss();  	
				}
			}
			
			@Override
			public void onPanelAnchored(View arg0) {
				
			}
		});
	}
	
	private void hideKeyboard() {
		// With no focused view there is no window token to pass, so nothing is done.
		View view = getCurrentFocus();
		if(view != null) {
			InputMethodManager inputManager =
					(InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);

			inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}
	
	private void initViewPager(){
		// Starts with no cursor; the pages loader supplies one through swapCursor.
		mAdapter = new PageRenderFragmentAdapter(this, getSupportFragmentManager(),null);

		mViewPager = (ViewPager)findViewById(R.id.viewpager);
		mViewPager.setAdapter(mAdapter);
		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int position) {
				// Every settled swipe reloads the tag bar for the new page.
				onPageChanged(position);
			}
			
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
				
			}
			
			@Override
			public void onPageScrollStateChanged(int arg0) {
				
			}
		});
	}
	
	private void initTagView(){
		
		mTagBarContainer = findViewById(R.id.tag_bar_container);
		
		mTagLayout = (LinearLayout)findViewById(R.id.tags_layout);
		
		// Shares the listener with the toolbar tag button, so both open the same tag list in the
		// panel.
		findViewById(R.id.taglist_open).setOnClickListener(mOnClickTag);
	}
	private void initToolbar(){
		
		
		// These four arrays are read together by index, so they must keep the same length and
		// order: icon, click listener and enabled flag for each button.
		int[] buttons = {
				R.drawable.btn_transcribe,
				R.drawable.btn_play,
				R.drawable.btn_share,
				R.drawable.btn_tag
				
		};
		
		View.OnClickListener[] listeners = {
			mOnClickTranscribe,
			mOnClickReplay,
			mOnClickShare,
			mOnClickTag
		};
		
		// Only the transcribe button depends on the OCR preference; it is added but disabled when
		// the preference is false.
		boolean[] activated = {
			PrefHelper.getInstance(this).getOCRUser(),
			true,
			true,
			true
		};
		
		if(mToolbarInnerLayout == null)
			return;
		
		// Cleared first because this runs on every resume.
		mToolbarInnerLayout.removeAllViews();
		
		for(int i = 0 ;i<buttons.length;i++)
		{
			Button btn = new Button(this);
			int width = CommonUtils.dpToPixel(this, 30);
			int height = CommonUtils.dpToPixel(this, 30);
			
			// Evaluated before the add, so the first button gets no start margin and each later
			// one gets 20dp; every button is 30x30dp.
			int marginDipValue = mToolbarInnerLayout.getChildCount() == 0 ? 0:20;
			
			LinearLayout.LayoutParams params = new  LinearLayout.LayoutParams(width,height);
			params.setMarginStart(CommonUtils.dpToPixel(this,marginDipValue));
			
			btn.setLayoutParams(params);
			
			btn.setBackgroundResource(buttons[i]);
			
			btn.setOnClickListener(listeners[i]);
			btn.setEnabled(activated[i]);
			mToolbarInnerLayout.addView(btn);
		}
	}
	
	private void initRayMenu(){
		mRayMenu = (RayMenu)findViewById(R.id.ray_menu);
		if ( mRayMenu != null ) {
			// Removes the items added on the previous resume before adding them again.
			mRayMenu.removeAllItemView();	
		}
		
		View transcribeItem = getLayoutInflater().inflate(R.layout.item_page_menu_icon,mRayMenu,false);
		setRayMenuIcon(transcribeItem,R.drawable.btn_page_submenu_transcribe,R.string.rvm_transcribe);
		
		View tagItem = getLayoutInflater().inflate(R.layout.item_page_menu_icon,mRayMenu,false);
		setRayMenuIcon(tagItem,R.drawable.btn_page_submenu_tag,R.string.rvm_tag);
		
		View replayItem = getLayoutInflater().inflate(R.layout.item_page_menu_icon,mRayMenu,false);
		setRayMenuIcon(replayItem,R.drawable.btn_page_submenu_replay,R.string.rvm_replay);

		View shareItem = getLayoutInflater().inflate(R.layout.item_page_menu_icon,mRayMenu,false);
		setRayMenuIcon(shareItem,R.drawable.btn_page_submenu_share,R.string.rvm_share);
		
		// The transcribe item is added only for OCR users, so the menu holds either three or four
		// items, always in the order transcribe, tag, replay, share.
		if( PrefHelper.getInstance( this ).getOCRUser() )
		{
			mRayMenu.addItem(transcribeItem,mOnClickTranscribe );
		}
		
		mRayMenu.addItem(tagItem,mOnClickTag );
		mRayMenu.addItem(replayItem,mOnClickReplay);
		mRayMenu.addItem(shareItem,mOnClickShare	 );
		
		
		
	}
	
	/**
	 * The inflated item layout must contain menu_icon and menu_title, or the lookups below return
	 * null.
	 */
	private void setRayMenuIcon(View view,int icon,int title){
		ImageView iconView = (ImageView)view.findViewById(R.id.menu_icon);
		TextView titleView = (TextView)view.findViewById(R.id.menu_title);
		
		iconView.setImageResource(icon);
		titleView.setText(title);
		
	}
	
	private void onPageChanged(int position){
		// The adapter's item id at this position is used as the page id, the same value
		// onLoadFinished compares with selectPageId.
		long id = mAdapter.getItemId(position);
		Bundle args = new Bundle();
		args.putLong("page_id", id);
		
		// restartLoader replaces any running tag query for the previous page, so only the latest
		// page's tags reach onLoadFinished.
		getSupportLoaderManager().restartLoader(LOADER_FOR_TAGS, args, this);
		
	}
	
	private void initPageTagView()
	{
		//load tags
		clearTags();
		// A null cursor, before the first load or after a reset, leaves the bar empty and then
		// hidden by the visibility check below.
		if(mTagCursor != null)
		{
			// Reads from the first row. isLast decides the separator, so tags A
			// and B show as "A, " and "B".
			mTagCursor.moveToPosition(-1);
			while(mTagCursor.moveToNext())
			{
				addTagWithSeperator(mTagCursor.getString(mTagCursor.getColumnIndexOrThrow("_title")),!mTagCursor.isLast());
			}
		}
		setPageTagViewVisible();
	}
	private void setPageTagViewVisible(){
		// The bar is hidden when there are no tags or the chrome is toggled off, and shown
		// otherwise; each animation plays only on an actual change.
		if(mTagCursor == null || mTagCursor.getCount() == 0 || !mSoftIconShow)
		{
			if(mTagBarContainer.getVisibility() == View.VISIBLE)
			{
				mTagBarContainer.startAnimation(AnimationUtils.loadAnimation(this,R.anim.slide_out_bottom));
				mTagBarContainer.setVisibility(View.GONE);
			}
		}
		else
		{
			if(mTagBarContainer.getVisibility() != View.VISIBLE)
			{
				mTagBarContainer.startAnimation(AnimationUtils.loadAnimation(this,R.anim.slide_in_bottom));
				mTagBarContainer.setVisibility(View.VISIBLE);
			}
		}
		
	}
	
	private void expandPanel(){
		// The panel opens first, then its background is replaced with a blurred snapshot of the
		// current page.
		mSlidingPanel.expandPanel();
		setblurBackground();
	}
	
	
	
	 private void setblurBackground(){
	    	// The translucent overlay colour is set at once, so the panel is dimmed even when the
	    	// blur below is skipped or fails.
	    	findViewById(R.id.sliding_overay_bg).setBackgroundColor(getResources().getColor(R.color.theme_default_common_opacity_bg));
	    	
	    	Fragment currentFragment = mAdapter.getCurrentFragment();
	    	// With no current fragment the overlay colour is all that changes.
	    	if(currentFragment == null)return;
			AsyncTask<Fragment, Void, BitmapDrawable> blurTask = new AsyncTask<Fragment, Void, BitmapDrawable>() {
				

				@Override
				protected BitmapDrawable doInBackground(Fragment... params) {
					Fragment fragment = params[0];
					BitmapDrawable blurDrawable = null;
					try
					{
		        		// Runs off the main thread: snapshots the page fragment's view and blurs
		        		// it with radius 5; any exception leaves the result null and the
		        		// background unchanged.
		        		Bitmap viewBitmap = ImageLoaderUtils.getBitmapFromView(fragment.getView());
		        		Bitmap blurBitmap = ImageLoaderUtils.createBlurBitmap(SearchResultActivity.this, viewBitmap, 5);
						
						blurDrawable = new BitmapDrawable(getResources(),blurBitmap);
					}
					catch ( Exception e )
					{
						e.printStackTrace();
					}
					return blurDrawable;
				}
				
				@SuppressLint("NewApi")
				@SuppressWarnings("deprecation")
				@Override
				protected void onPostExecute(BitmapDrawable result) {
					if( result != null )
					{
						if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
						{
							mSlidingPanel.setBackground(result);
						}
						else
						{
							mSlidingPanel.setBackgroundDrawable(result);
						}
					}
				}
				
			 };
			
			// On API 11 and later the task runs on the shared thread pool so it can run alongside
			// other AsyncTasks.
			if( Build.VERSION.SDK_INT >= 11 )
			{
				blurTask.executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR, currentFragment );
			}
			else
			{
				blurTask.execute( currentFragment ); 
			}
	    }
		
		private View.OnClickListener mOnClickTranscribe = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Captured up front but used only when a new transcribe fragment is created.
				long pageId = mAdapter.getItemId(mViewPager.getCurrentItem());
				
				// With a back stack entry present, a tap pops it instead of adding another
				// fragment; the panel is expanded in both cases.
				if (SearchResultActivity.this.getSupportFragmentManager().getBackStackEntryCount()!=0){
					SearchResultActivity.this.getSupportFragmentManager().popBackStack();
				}else{
					PageTranscribeFragment addFragment = new PageTranscribeFragment();
					addFragment.init(pageId);
					SearchResultActivity.this.getSupportFragmentManager().beginTransaction().replace(R.id.sliding_panel_container, 
							addFragment, PageTranscribeFragment.class.getSimpleName()).commitAllowingStateLoss();
					
				}
				
				expandPanel();
			}
		};
	    Fragment lastFragment = null;
		private View.OnClickListener mOnClickTag = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				long pageId = mAdapter.getItemId(mViewPager.getCurrentItem());
				
				PageTagListFragment addFragment = PageTagListFragment.newInstance(pageId);
				
				// Clears any transcribe fragment and the back stack entry so only the tag list
				// remains in the panel.
				if(getSupportFragmentManager().getBackStackEntryCount() > 0)
				{
					getSupportFragmentManager()
	                .beginTransaction()
	                .remove( getSupportFragmentManager().findFragmentByTag("PageTranscribeFragment"))
	                .commitAllowingStateLoss();
					
					getSupportFragmentManager().popBackStack();
				}
				
				// The tag "PageTagListFragment" is what onBackPressed looks up to let the list
				// handle back itself.
				getSupportFragmentManager().beginTransaction().replace(R.id.sliding_panel_container, 
						addFragment, "PageTagListFragment").commitAllowingStateLoss();
                
				// slliding panel open
				expandPanel();
			}
		};
		
		private View.OnClickListener mOnClickReplay = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean hasPerm = true;
				
				// From API 23 storage access is a runtime permission; when denied the request is
				// sent and replay waits for onRequestPermissionsResult. On older versions replay
				// starts directly.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					if (ContextCompat.checkSelfPermission( SearchResultActivity.this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE ) == PackageManager.PERMISSION_DENIED) {
						hasPerm = false;
						
						String[] perms = new String[] {
							android.Manifest.permission.WRITE_EXTERNAL_STORAGE
						};
						
						requestPermissions( new ArrayList<String>( Arrays.asList(perms) ).toArray(new String[perms.length]), REQ_EXTERNAL_REPLAY_SEARCH_PERMISSION );
					}
				}
				
				if ( hasPerm ) {
					startReplay();
				}
			}
		};
		private View.OnClickListener mOnClickShare = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showShareFormatDialog();
			}
		};		
		
private void startReplay(){
			
			// Moves the adapter's shared cursor to the pager position before reading that page's
			// id, notebook type and page number.
			Cursor cursor = mAdapter.getCursor();
			cursor.moveToPosition(mViewPager.getCurrentItem());

			long pageId = cursor.getLong( cursor.getColumnIndex("_id") );
			int notebookType = cursor.getInt(cursor.getColumnIndexOrThrow("notebook_type"));
			int pageNo = cursor.getInt(cursor.getColumnIndex("page_number"));
			
			// The last argument is always 0L from this screen.
			ReplayPageActivity.startReplayPageActivity( SearchResultActivity.this, pageId, pageNo, notebookType, 0L );
		}
		
		@Override
		public void onRequestPermissionsResult( int requestCode, String[] permissions, int[] grantResults ) {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			
			switch ( requestCode ) {
				case REQ_EXTERNAL_REPLAY_SEARCH_PERMISSION:
					// An empty result array counts as a denial and only shows the toast; a grant
					// starts the replay the user asked for.
					if ( grantResults == null || grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED ) {
						CommonUtils.showLongToast( this, R.string.permission_replay_external );
					} else {
						startReplay();
					}
					break;
			}
		}

	/**
	 * Share format chosen in the first dialog, kept for the app dialog and for
	 * onSharedAppSelected.
	 */
	private int mShareType = 0;
	/**
	 * Set by the doc-type dialog; stays false unless that dialog has answered.
	 */
	private boolean mDocxTextType = false;

	private void showShareFormatDialog()
	{
		ShareFormatDialogFragment.showShareFormatDlg( getSupportFragmentManager(), REQ_SHARE_FORMAT);
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		
		// Detaches listeners set in onCreate and the init methods, and unregisters the receiver
		// registered in onCreate.
		mSlidingPanel.setPanelSlideListener(null);
		mSlidingPanel.setDragView(null);
		
		findViewById(R.id.taglist_open).setOnClickListener(null);
		unregisterReceiver( ocrUseReceiver );
		
		mViewPager.setOnPageChangeListener(null);
		
		mRayMenu.clear();
		mRayMenu = null;
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle arg1) {
		if(id == LOADER_FOR_PAGES)
		{
			Uri pageUri = NoteStore.Pages.getContentUri();
			
			// Limits the query to the ids from the intent, sorted by page_number, so pager order
			// follows page numbers.
			String where = NoteStore.makeWhereInClause("pages._id", pageIds);
			return new CursorLoader(this, pageUri, null, where, null, "page_number ASC"); 
		}
		else if(id == LOADER_FOR_TAGS)
		{
			// The tag loader expects args carrying "page_id", which onPageChanged supplies.
			Uri tagsUri = NoteStore.Tags.getContentUriForPage(arg1.getLong("page_id"));
			return new CursorLoader(
					this, tagsUri, null,
					null,
					null, "_title ASC");
			
		}
		// Any other id gets no loader.
		return null;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		
		if(loader.getId() == LOADER_FOR_PAGES)
		{
			mAdapter.swapCursor(cursor);
			if(mAdapter.getCount()>0)
			{
				// The jump to selectPageId happens at most once, guarded by initPageLoding. Later
				// page loads, or loads with no selection, request the tags of the current position.
				if(!initPageLoding && selectPageId != -1)
				{
					int index = -1;
					// Linear search of the adapter for the selected page; if it is absent no jump
					// or tag load is forced here, and the guard is still set.
					for(int i = 0;i<mAdapter.getCount();i++)
					{
						if(mAdapter.getItemId(i) == selectPageId)
						{
							index = i;
							break;
						}
					}
					
					if(index != -1)
					{
						mViewPager.setCurrentItem(index,false);
						onPageChanged(index);
					}
					initPageLoding = true;
				}
				else
				{
					onPageChanged(mViewPager.getCurrentItem());
				}
			}
		}
		else if (loader.getId() == LOADER_FOR_TAGS)
		{
			// The loader owns this cursor; it is kept only until the next load or reset.
			mTagCursor = cursor;
			
			// Covers the case where tag results arrive before the pages branch ran the jump; this
			// search uses the intent's pageIds array index and does not reload tags.
			if(!initPageLoding && selectPageId != -1)
			{
				
				int index = -1;
				for(int i = 0;i<pageIds.length;i++)
				{
					if(pageIds[i] == selectPageId)
					{
						index = i;
						break;
					}
				}
				
				if(index != -1)
				{
					mViewPager.setCurrentItem(index,false);
					
				}
				initPageLoding = true;
				
			}
			
			initPageTagView();
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		if(loader.getId() == LOADER_FOR_PAGES)
		{
			// Dropping the adapter's cursor keeps it from reading a cursor the loader is about to
			// close.
			mAdapter.swapCursor(null);
		}
		else
		{
			// Forgets the old tag cursor and rebuilds the bar, which empties and hides it.
			mTagCursor = null;
			initPageTagView();
		}
	}
	@Override
	public void onBackPressed()
	{
		// Order of handling: an expanded panel with a back stack lets the transcribe settings
		// fragment consume back, otherwise pops; without a back stack the tag list may consume it,
		// otherwise the panel collapses. With the panel closed, an open ray menu closes before the
		// activity finishes.
		if(mSlidingPanel.isPanelExpanded())
		{
			if(getSupportFragmentManager().getBackStackEntryCount() > 0) {
				
				
				if(getSupportFragmentManager().findFragmentByTag("SettingTranscribeFragment") != null)
				{
					if( ((SettingTranscribeFragment)getSupportFragmentManager().findFragmentByTag("SettingTranscribeFragment")).doBackPressed( ) )
					{
						return;
					}
					
				}
				getSupportFragmentManager().popBackStack();
				// Restores the dimmed overlay after the pop.
				findViewById(R.id.sliding_overay_bg).setBackgroundColor(getResources().getColor(R.color.theme_default_common_opacity_bg));
			} else {
				// back front fragment computes whether it handles the back event itself
				if(getSupportFragmentManager().findFragmentByTag("PageTagListFragment") != null)
				{
					if( ((PageTagListFragment)getSupportFragmentManager().findFragmentByTag("PageTagListFragment")).doBackPressed( ) )
					{
						return;
					}
				}
				mSlidingPanel.collapsePanel();
				
			}
		}
		else
		{
			if(mRayMenu.isExpanded())
			{
				mRayMenu.toggle();
			}
			else
			{
				super.onBackPressed();	
			}
		}
	}
	
	public void addTag(String tag){
		// Always appends the ", " separator.
		addTagWithSeperator(tag,true);
	}
	
	public void addTagWithSeperator(String tag,boolean seperator)
	{
		TextView tagView = new TextView(this);
		if(seperator)
			tagView.setText(tag+", ");
		else
			tagView.setText(tag);
		
		
		// Tags use fixed styling: grey text, 20sp, at most 400 pixels wide, one line cut off with
		// an ellipsis.
		tagView.setTextColor(Color.parseColor("#505050"));
		tagView.setTextSize(20);
		tagView.setMaxWidth(400);
		tagView.setEllipsize(TextUtils.TruncateAt.END);
		tagView.setSingleLine(true);
		
		mTagLayout.addView(tagView);
	}
	
	private void clearTags(){
		mTagLayout.removeAllViews();
	}
	
	/**
	 * Caches one page fragment per page id through weak references, so a fragment is reused while
	 * still alive and rebuilt from the cursor once collected.
	 */
	private class PageRenderFragmentAdapter extends CursorFragmentPagerAdapter
	{
		LongSparseArray<WeakReference<PageRenderFragment>> mFragments = new LongSparseArray<>();
		
		public PageRenderFragmentAdapter(Context context, FragmentManager fragmentManager, Cursor cursor) {
			super(context, fragmentManager, cursor);
		}
		
		@Override
		public Fragment getItem(Context context, Cursor cursor) {
			// The base adapter positions the cursor, and its position selects the fragment.
			return getFragment(cursor.getPosition());
		}
		
		public PageRenderFragment getFragment(int position)
		{
			// Moves the adapter's shared cursor, so readers such as startReplay and the share
			// callbacks reposition it themselves before reading.
			Cursor cursor = getCursor();
			cursor.moveToPosition(position);
			long pageId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
			
			WeakReference<PageRenderFragment> ref = mFragments.get(pageId);
			PageRenderFragment pageRenderFragment = ref == null ? null : ref.get();
			if (pageRenderFragment == null) {
				int pageNo = cursor.getInt(cursor.getColumnIndexOrThrow("page_number"));
				// New fragments get the row's notebook id, notebook type, page number, page id and
				// modification date, plus a false flag.
				pageRenderFragment = PageRenderFragment.newInstance(cursor.getLong(cursor.getColumnIndexOrThrow("notebook_id")),
						cursor.getInt(cursor.getColumnIndexOrThrow("notebook_type")),
						pageNo, pageId,
						cursor.getLong(cursor.getColumnIndexOrThrow("date_modified")), false);
				mFragments.put(pageId, new WeakReference<>(pageRenderFragment));
			}

			return pageRenderFragment;
		}
	}
	
	@Override
	public void onShareFormatSelected( int request, int shareFormat )
	{
		// Formats 1, 2, 8 and 32 go straight to the app chooser below; 4 may show a one-time
		// notice first; 64 shares without the chooser; 16 asks for a document type first; any
		// other value throws.
		switch (shareFormat) {
			case 1:
			case 2:
			case 8:
			case 32:
				break;
			case 4:
				// The notice appears only while the preference allows it; ticking the box turns it
				// off for later shares. It cannot be cancelled, so OK is the only way on.
				if( PrefHelper.getInstance( this ).getShowNoHighLightDialg() )
				{
					View view = getLayoutInflater().inflate( R.layout.item_not_show_again, null );
					final CheckBox checkBox = (CheckBox)view.findViewById(R.id.chk_not_show_again );
					
					AlertDialog.Builder dlg = new AlertDialog.Builder( this );
					dlg.setTitle( R.string.vo_no_highlight_title );
					dlg.setMessage( R.string.vo_no_highlight_share );
					dlg.setView( view );
					dlg.setPositiveButton( R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick( DialogInterface dialog, int which ) {
							if( checkBox.isChecked() ) {
								PrefHelper.getInstance( SearchResultActivity.this ).setShowNoHighLightDialog( false );
							}
							
							mShareType = shareFormat;
							ShareDialogFragment.showShareAppsDlg( getSupportFragmentManager(), shareFormat, false, REQ_SHARE_APP );
						}
					});
					
					dlg.setCancelable( false );
					dlg.create().show();
				} else {
					mShareType = shareFormat;
					ShareDialogFragment.showShareAppsDlg( getSupportFragmentManager(), shareFormat, false, REQ_SHARE_APP );
				}
				return;
			case 64:
				int position = mViewPager.getCurrentItem();
				
				Cursor cursor = mAdapter.getCursor();
				// No row at the current position means nothing is shared.
				if (!cursor.moveToPosition(position))
					return;	
				
				long pageId = mAdapter.getItemId(position);
				int pageNo = cursor.getInt(cursor.getColumnIndexOrThrow("page_number"));
				
				if( TextUtils.isEmpty( notebookName ) ) {
					notebookName = NoteStore.Notebooks.getNotebookName(getContentResolver(), notebookId);
				}
				
				String appName = getResources().getString( R.string.set_adobe_cc );
				// A failed history insert stops the share before the task starts.
				if(NoteStore.History.addPageHistory(this, 0, notebookName, new int[] { pageNo }, notebookId, pageId, appName) == null)
					return;
				// This path hands the whole pageIds array to the share task, not just the current
				// page.
				ShareAsyncTaskFactory.executeAdobePageShareTask(this, notebookName, pageIds );
				
				// The event label is the class name and ";", followed by the connected device when
				// one is connected.
				String label = SearchResultActivity.class.getSimpleName() + ";";
				
				if( ServiceBindingHelper.isDeviceConnected() )
					label += ServiceBindingHelper.getConnectedDevice();
				
				if( mTracker != null )
				{
					HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder();
					builder.setCategory( "Share" );
					builder.setAction( "Share_Adobe" );
					builder.setLabel( label );
					
					mTracker.send( builder.build() );
				}
				return;
				case 16:
					// The format is stored and the app chooser is deferred to
					// onShareDocTypeSelected.
					mShareType = shareFormat;
					ShareDocTypeDialogFragment.showShareDocTypeDlg( getSupportFragmentManager() );
					return;
			default:
				throw new IllegalArgumentException("Unknown shareFormat: " + shareFormat);
		}
		
		// Reached only by the formats that break out of the switch above.
		mShareType = shareFormat;
		ShareDialogFragment.showShareAppsDlg( getSupportFragmentManager(), shareFormat, false, REQ_SHARE_APP );
	}

	@Override
	public void onSharedAppSelected( int request, ResolveInfo ri )
	{
		// Shares only the current page, using the format and doc-type flag stored by the earlier
		// dialogs.
		int position = mViewPager.getCurrentItem();
		
		Cursor cursor = mAdapter.getCursor();
		if (!cursor.moveToPosition(position))
			return;	
		
		long pageId = mAdapter.getItemId(position);
		int pageNo = cursor.getInt(cursor.getColumnIndexOrThrow("page_number"));
		
		if( TextUtils.isEmpty( notebookName ) ) {
			notebookName = NoteStore.Notebooks.getNotebookName(getContentResolver(), notebookId);
		}
		
		// The chosen app's label is stored in the history entry and decides the app code below.
		String appName = ri.loadLabel(getPackageManager()).toString();
		// 1 = shared by mail, 0 = shared through another app
		int appCode = CommonUtils.isMailApp(appName) ? 1 : 0;
		if(NoteStore.History.addPageHistory(this, appCode, notebookName, new int[] { pageNo }, notebookId, pageId, appName) == null)
			return;
		ShareAsyncTaskFactory.executePageShareTask(this, mShareType, notebookName, new long[] { pageId }, ri.activityInfo.packageName, mDocxTextType);
	}
	
	@Override
	public void onShareDocTypeSelected( boolean docxTextType )
	{
		// Stored before the chooser opens so onSharedAppSelected passes it to the share task.
		mDocxTextType = docxTextType;
		ShareDialogFragment.showShareAppsDlg( getSupportFragmentManager(), mShareType, false, REQ_SHARE_APP );
	}

	@Override
	public void onDrawableViewTap()
	{
		// An open ray menu closes before the chrome toggles.
		if(mRayMenu.isExpanded())
			mRayMenu.toggle();
		
		// One flag drives all three views, so repeated taps keep them in step.
		mSoftIconShow = !mSoftIconShow;
		
		setFakeActionBarShown(mSoftIconShow);
		setToolbarShown(mSoftIconShow);
		setPageTagViewVisible();
	}
	
	private void setRayMenuShown(boolean visible)
	{
		int visibility = mRayMenu.getVisibility();
		boolean isVisible = visibility == View.VISIBLE;

		// Returns when the menu is already in the requested state, so the fade plays only on a
		// real change.
		if ( visible == isVisible ) {
			return;
		}

		if(visible)
		{
			mRayMenu.startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_in));
			mRayMenu.setVisibility(View.VISIBLE);
		}
		else
		{
			mRayMenu.startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_out));
			mRayMenu.setVisibility(View.GONE);
		}
	}
	private void setToolbarShown(boolean isShown) {
		// Returns when already in the requested state, so the slide animation plays only on a
		// change.
		boolean isVisible = mToolbarLayout.getVisibility() == View.VISIBLE;
		
		if(isShown == isVisible)
			return;
		
		if(isShown)
		{
			mToolbarLayout.startAnimation(AnimationUtils.loadAnimation(this,R.anim.slide_in_top));
			mToolbarLayout.setVisibility(View.VISIBLE);
		}
		else
		{
			mToolbarLayout.startAnimation(AnimationUtils.loadAnimation(this,R.anim.slide_out_top));
			
			mToolbarLayout.setVisibility(View.GONE);
		}
		
	}
	
	private void setFakeActionBarShown(boolean isShown) {
		// Same as the toolbar: only a real change starts the top slide animation.
		boolean isVisible = mFakeActionBar.getVisibility() == View.VISIBLE;
		
		if(isShown == isVisible)
			return;
		
		if(isShown)
		{
			mFakeActionBar.startAnimation(AnimationUtils.loadAnimation(this,R.anim.slide_in_top));
			mFakeActionBar.setVisibility(View.VISIBLE);
		}
		else
		{
			mFakeActionBar.startAnimation(AnimationUtils.loadAnimation(this,R.anim.slide_out_top));
			
			mFakeActionBar.setVisibility(View.GONE);
		}
		
	}
}
