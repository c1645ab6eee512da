/*
 * Runs the app's main screen: a sliding drawer menu behind a non-swipeable ViewPager whose pages
 * are the drawer's fragment entries, plus the routing of push messages, broadcasts, permission
 * results and sign-in results that arrive while it is open. onCreate builds the layout before it
 * sets up the menu and selects page 0, then starts push services, registers three receivers,
 * starts the note-server and OCR checks and starts background transcription; onDestroy undoes the
 * receivers, the services and the transcription. Drawer picks, push menu codes, the Home button
 * and Back all move between pages through switchFragment, which also sets the up-button icon and
 * the title. The adapter caches one fragment per position; onSaveInstanceState writes their class
 * names by position, and initLayout matches them back to the restored fragments so that no
 * duplicates are created.
 */
package kr.dravevel.neonote.app;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import com.evernote.client.android.EvernoteSession;
import com.google.android.gms.analytics.HitBuilders;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.pushwoosh.BaseRegistrationReceiver;
import com.pushwoosh.PushManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kr.dravevel.neonote.Constant;
import kr.dravevel.neonote.DrawerMenu;
import kr.dravevel.neonote.NeoNoteApplication;
import kr.dravevel.neonote.R;
import kr.dravevel.neonote.dialog.OfflineTransferDialogFragment;
import kr.dravevel.neonote.audio.RecorderCtrlService;
import kr.dravevel.neonote.broadcast.EmailSelectActivity;
import kr.dravevel.neonote.ctrl.AsyncOcrAllowList;
import kr.dravevel.neonote.dialog.EditAppTutorialDialogFragment;
import kr.dravevel.neonote.fragment.SettingEmailFragment;
import kr.dravevel.neonote.fragment.SettingFragment;
import kr.dravevel.neonote.fragment.SettingTranscribeFragment;
import kr.dravevel.neonote.hwr.BackgroundHwrCtrl;
import kr.dravevel.neonote.noteserver.AsyncNoteServerListener;
import kr.dravevel.neonote.noteserver.DownloadNoteData;
import kr.dravevel.neonote.noteserver.NoteChecker;
import kr.dravevel.neonote.one.MsGraphCtrl;
import kr.dravevel.neonote.util.CommonUtils;
import kr.dravevel.neonote.util.PrefHelper;
import kr.dravevel.neonote.util.ServiceBindingHelper;
import kr.dravevel.neonote.widget.NonSwipeableViewPager;
import kr.dravevel.neonote.widget.SlidingUpPanelLayout;
import kr.dravevel.sdk.util.NLog;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity   extends BaseSlidingActivity  implements DrawerMenuFragment.OnMenuItemSelectedListener {

	/**
	 * Request code for the Google Drive permission request made in onMenuItemSelected;
	 * onRequestPermissionsResult handles only this code.
	 */
	private static final int REQ_EXTERNAL_GD_PERMISSION = 0x1012;

	private static final int REQ_PUSH_PERMISSION = 4113;

    private DrawerMenuFragment menuFrag;

	private NonSwipeableViewPager mViewPager;

	private boolean isFirstShow = true;

	/**
	 * Bundle key for the list of fragment simple class names. Index i holds the class of pager
	 * position i, or null when that position had no fragment.
	 */
	private static final String SAVE_INSTANCE_FRAGMENT_NAME_LIST = "fragment_list";

	/**
	 * Created in initLayout and read by switchFragment, popBackStacks and getCurrentView, which
	 * all call getItem to reach the live fragment of a page.
	 */
	public MenuViewPageAdapter mAdapter;

	private int startPage = 0;

	/**
	 * Set only for the archive menu entry, so that the switch to page 0 does not expand the
	 * library panel. Cleared at the start of each onMenuItemSelected.
	 */
	private boolean mArchivedSelected = false;

	/**
	 * Limits the delayed pen-connect or intro check in onResume to one run. onNewIntent clears it
	 * so the check runs again.
	 */
	private boolean mIsAlreadyShownIntroActivity = false;

	/**
	 * Holds a position-keyed fragment map under a Serializable type.
	 */
	public class FragmentsData implements Serializable
	{
		private SparseArray<Fragment> data = new SparseArray<Fragment>();

		public FragmentsData(SparseArray<Fragment> data) {
			super();
			this.data = data;
		}

		public SparseArray<Fragment> getFragmentsData() {
			return data;
		}

	}

	/**
	 * Handles the three app actions that the filter built in onCreate registers: opening the email
	 * chooser, opening a rendered page, and showing offline transfer progress.
	 */
	BroadcastReceiver mCommonBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			String strAction = intent.getAction();

			if ("kr.dravevel.neonote.broadcast.action.default_email_app_select".equals(strAction))
			{
				// The sender's extras are passed on unchanged. NEW_TASK lets the start work from
				// the receiver's context, which is not guaranteed to be an activity.
				Intent i = new Intent(context, EmailSelectActivity.class);
                i.putExtras(intent.getExtras());
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(i);
			}
			else if ("kr.dravevel.neonote.broadcast.action.rendering_page_start".equals(strAction))
			{
				// Both ids default to 0 when absent, and the check below then skips opening the
				// page.
				long notebookId = intent.getLongExtra("kr.dravevel.neonote.broadcast.extra.notebook_id", 0);
				long pageId = intent.getLongExtra("kr.dravevel.neonote.broadcast.extra.page_id", 0);
				NLog.d("ACTION_RENDERING_PAGE_START notebookId="+notebookId+",pageId="+pageId);
				// a notification's tap (Noti_ID) opens its page in CommonBroadcastReceiver, running or not
				if (notebookId > 0 && pageId > 0 && intent.getIntExtra("Noti_ID", 0) == 0) {
					// Opens the page after one second. The calibration flag is read when the delay
					// ends, so a calibration started in the meantime still blocks it.
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							if (!Constant.isCalibrationOn) {
								PageDetailActivity.startPageDetailActivity(MainActivity.this, notebookId, pageId, true);
							}
						}
					}, 1000);
				}
			}
			else if ("kr.dravevel.neonote.broadcast.action.offline_data_transfer_start".equals(strAction))
			{
				// the pen's offline notes are coming in: show their progress
				OfflineTransferDialogFragment.showOfflineTransferDlg(getSupportFragmentManager(), intent.getExtras());
			}
		}

	};

	/**
	 * 푸시 메시지 클릭 시 동작
	 */
	BroadcastReceiver mPushBroadcastReceiver = new BroadcastReceiver() {
		
		// "push_app_running" either shows PushDialogActivity or runs the stored push through
		// chkPushRun(false), which applies the forceYN rules. "push_go_menu" maps 0 to the
		// settings page, 1 to the notice screen and 2 to the drawer entry tagged "firmUpgrade";
		// any other value does nothing.
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			if( intent.getAction().equals( "kr.dravevel.neonote.broadcast.action.push_app_running" ) )
			{
				if( intent.getBooleanExtra( "kr.dravevel.neonote.broadcast.extra.push_is_dialog", false ) )
				{
					Intent i = new Intent( context, PushDialogActivity.class );
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity( i );
				}
				else
				{
					chkPushRun(false);
				}
			}
			else if( intent.getAction().equals( "kr.dravevel.neonote.broadcast.action.push_go_menu" ) )
			{
				// The default of -1 matches no branch, so a broadcast without this extra is
				// ignored.
				int gomenu = intent.getIntExtra( "kr.dravevel.neonote.broadcast.extra.push_gomenu" , -1);
				
				if( gomenu == 0 )
				{
					switchFragment( DrawerMenu.getItem( DrawerMenu.getDrawerMenuPosition( "setting" ) ) );
					getSlidingMenu().showContent();
				}
				else if( gomenu == 1 )
				{
					Intent i = new Intent( mContext, NoticeActivity.class );
					int notinumber = intent.getIntExtra( "kr.dravevel.neonote.broadcast.extra.push_notinumber", -1);
					// Only numbers above 0 are forwarded here, while pushRun forwards any number
					// above -1, so 0 reaches NoticeActivity only by that path.
					if( notinumber > 0 )
					{
						i.putExtra( "kr.dravevel.neonote.broadcast.extra.push_notinumber", notinumber );
					}
					mContext.startActivity( i );
				}
				else if( gomenu == 2 )
				{
					// Scans the drawer entries for the tag and switches to the first match. When
					// none matches, the drawer is left as it is.
					for( int i = 0; i < DrawerMenu.getDrawerMenus().size(); i ++ )
					{
						DrawerMenu.Item item = DrawerMenu.getItem( i );
						
						if( item.mTag.equals( "firmUpgrade" ) )
						{
							switchFragment( item );
							getSlidingMenu().showContent();
							break;
						}
					}					
				}
			}
		}
		
	};
	
	/**
	 * Receives the push library's registration broadcasts (action registered in registerReceivers)
	 * and only logs the PUSH_RECEIVE_EVENT extra.
	 */
	BroadcastReceiver mRegisterBroadcastReceiver = new BaseRegistrationReceiver()
	{
		
		@Override
		public void onRegisterActionReceive(Context context, Intent intent)
		{
			if( intent.hasExtra( "PUSH_RECEIVE_EVENT" ) )
			{
				Log.d("", "mRegisterBroadcastReceiver " + intent.getExtras().getString( "PUSH_RECEIVE_EVENT" ) );
			}
		}
		
	};
	
	private PushManager pushManager;
	
	/**
	 * Set to this at the start of onCreate, before any receiver is registered. The receivers and
	 * the push methods start activities through it.
	 */
	private Context mContext;
			
	/**
	 * Back-press exit flag: set by the first Back on page 0 and cleared 2 seconds later, so only a
	 * second press within that window closes the activity.
	 */
	private boolean mBackPressed = false;
   
    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        // Order matters here: initLayout creates mViewPager and mAdapter, and both
        // initSlidingMenu's action bar and switchFragment rely on them. switchFragment(item 0)
        // opens the library page, and on a first start it may expand the library panel instead of
        // setting the title.
        super.onCreate( savedInstanceState );

		NeoNoteApplication instance = (NeoNoteApplication)getApplication();
		// Sends one screen view for this activity on every create, including recreation after a
		// configuration change.
		mTracker = NeoNoteApplication.getDefaultTracker();
		mTracker.setScreenName(MainActivity.class.getSimpleName());
		mTracker.send(new HitBuilders.ScreenViewBuilder().build());

		Constant.GoogleDriveSuperUserMode = false;

		mContext = this;
    	initLayout( savedInstanceState );

		initSlidingMenu();
	
		switchFragment( DrawerMenu.getItem( 0 ) );

        // init pushwoosh
        pushManager = PushManager.getInstance(this);

        // A push startup failure is printed and ignored, so the rest of onCreate still runs.
        try {
            pushManager.onStartup(this);
        }
        catch(Exception e) {

            e.printStackTrace();
        }

        // Registration for push notifications happens only while the user preference is on.
        // Startup above runs in every case.
        if(PrefHelper.getInstance(this).getPushIsUse())
        {
            pushManager.registerForPushNotifications();
        }

		registerReceivers();

		showArchiveGuideDialogIfNotShown();

		// Both server checks run once per create and are skipped when there is no network.
		chkNoteServer();
		chkOcrServer();

		// Every action listed here must also be handled in mCommonBroadcastReceiver; it is
		// unregistered in onDestroy.
		IntentFilter ift = new IntentFilter("kr.dravevel.neonote.broadcast.action.default_email_app_select");
		ift.addAction("kr.dravevel.neonote.broadcast.action.rendering_page_start");
		ift.addAction("kr.dravevel.neonote.broadcast.action.offline_data_transfer_start");
		registerReceiver(mCommonBroadcastReceiver,ift);

		// Cancelled in onDestroy through the same singleton.
		BackgroundHwrCtrl.getInstance(this).startBackgroundTranscribe();

    }

	/**
	 * Asks the note server for its check list. On completion it reads the list back from the
	 * NoteChecker singleton, not from result, and downloads each note flagged isNeedUpdate by
	 * note_id. Errors are ignored, and a null list downloads nothing.
	 */
	private void chkNoteServer() {
		if (CommonUtils.checkNetworkStatus(this) != CommonUtils.NETWORK_STATE_NONE) {
			NoteChecker.getInstance(getApplicationContext()).getNoteCheckList(
					new AsyncNoteServerListener() {
						@Override
						public void onError(String msg) {
						}

						@Override
						public void onComplete(Context context, Object result) {
							ArrayList<DownloadNoteData> downloadNoteDataArrayList = null;
							downloadNoteDataArrayList = NoteChecker
									.getInstance(getApplicationContext())
									.getNoteCheckList();
							if (downloadNoteDataArrayList != null) {
								for (DownloadNoteData d : downloadNoteDataArrayList) {
									if (d.isNeedUpdate) {
										NoteChecker.getInstance(
												getApplicationContext())
												.downloadNote(d.note_id);
									}
								}
							}

						}
					});
		}

	}

	/**
	 * With a network, loads the OCR allow list in the background. From Honeycomb on, execute()
	 * runs tasks one after another, so executeOnExecutor with the thread pool keeps this task from
	 * waiting behind other AsyncTasks.
	 */
	private void chkOcrServer() {
		if (CommonUtils.checkNetworkStatus(this) != CommonUtils.NETWORK_STATE_NONE) {
			AsyncOcrAllowList a = new AsyncOcrAllowList(this);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				a.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				a.execute();
			}
		}
	}

	/**
	 * The preference acts as a "still to show" flag; when it is false nothing is posted.
	 */
	private void showArchiveGuideDialogIfNotShown() {
		if (!PrefHelper.getInstance(this).getShowEditAppGuide())
			return;

		// The dialog is added 200 ms later. commitAllowingStateLoss keeps the commit from throwing
		// if the activity's state was saved before the runnable runs.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				EditAppTutorialDialogFragment dialog = new EditAppTutorialDialogFragment();
				FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
				ft.add(dialog, "edit_app_tutorial_dialog_fragment");
				ft.commitAllowingStateLoss();
			}
		}, 200);
	}

	/**
	 * Only the Drive request is handled. The permissions that were asked for depend on which ones
	 * onMenuItemSelected found missing, so one or two results may arrive.
	 */
	@Override
	public void onRequestPermissionsResult ( int requestCode, String[] permissions, int[] grantResults )
	{
		super.onRequestPermissionsResult( requestCode, permissions, grantResults );

		switch ( requestCode )
		{
			case REQ_EXTERNAL_GD_PERMISSION :
			{
				ArrayList<String> lackedGDPermissions = new ArrayList<>();
				boolean isGetAccount = false;
				boolean isExternal = false;
				// Records which of the two Drive permissions were granted; denied entries leave
				// their flag false.
				for ( int i = 0; i < grantResults.length; i++ )
				{

					if ( grantResults[i] == PackageManager.PERMISSION_GRANTED )
					{
						// 권한 부여됨
						String permission = permissions[i];

						if ( permission.equals( Manifest.permission.GET_ACCOUNTS ) )
						{
							isGetAccount = true;
						}
						else if ( permission.equals( Manifest.permission.WRITE_EXTERNAL_STORAGE ) )
						{
							isExternal = true;
						}
					}
				}

				// One result means only one permission was missing, so granting it is enough.
				// Example: only GET_ACCOUNTS missing gives grantResults of length 1, and granting
				// it sets isGetAccount and opens LinkToGDActivity.
				if ( grantResults.length == 1 && (isGetAccount || isExternal) )
				{
					Intent intent = new Intent( this, LinkToGDActivity.class );
					startActivity( intent );
				}
				// Storage 권한과 Account 권한이 모두 허용 됬을 경우
				else if ( isGetAccount && isExternal )
				{
					Intent intent = new Intent( this, LinkToGDActivity.class );
					startActivity( intent );
				}
				else
				{
					// A single denied request leaves both flags false and takes the first branch,
					// the combined message. With two results, the message names whichever
					// permission is still missing.
					String message = "";
					if ( !isExternal && !isGetAccount )
					{
						message = getString( R.string.permission_gd_external_account );

					}
					else if( !isExternal )
					{
						message = getString( R.string.permission_gd_external );
					}
					else if( !isGetAccount )
					{
						message = getString( R.string.permission_gd_account );
					}
					CommonUtils.showLongToast( this, message );
				}

				break;
			}
		}
	}
    
    @Override
	protected void onResume()
	{
		super.onResume();
		// Runs on every resume, so a pen that disconnected while away is handled when the user
		// returns.
		connectRegisteredPenOrStartIntroActivity();
	}
    
    /**
     * Reads the stored push once. The read flag is set before parsing, so later calls do nothing
     * until a new push clears it, even when the forced case below decides not to act. A parse
     * failure keeps the defaults (weburl "" and menu -1), and pushRun then does nothing.
     */
    public void chkPushRun( boolean need )
    {
		if (!PrefHelper.getInstance(mContext).getPushIsRead())
		{
			PrefHelper.getInstance( mContext ).setPushIsRead( true );
			String jsonPush = PrefHelper.getInstance( mContext ).getPushMsgInfo();
			String forceYN = "N";
			String weburl = "";
			int gomenu = -1;
			int notinumber = -1;
			try 
			{
				JSONObject json = new JSONObject( jsonPush );
				// The stored message keeps its fields in a JSON string under "u", which is parsed
				// a second time. Keys that are missing keep their defaults.
				json = new JSONObject( json.getString("u") );
                if( json.has("forceYN") )
                    forceYN = json.getString("forceYN");
                if( json.has("weburl") )
                    weburl = json.getString("weburl");
                if( json.has("menu") )
                    gomenu = json.getInt("menu");
                else
                    gomenu = -1;
                if( json.has("notinumber") )
                    notinumber = json.getInt("notinumber");
			} 
			catch (JSONException e) 
			{
				e.printStackTrace();
			}	
			
			// need is true when called after the pen check in onResume; the receiver calls with
			// false, which applies the forceYN rules.
			if( need )
			{
				pushRun( weburl, gomenu, notinumber );
			}
			else if( forceYN.equals("Y") )
			{
				// 표시하고 있는 화면이 이미 팝업에 대한 화면이 경우에는 넘어가줘 한다.
				if( CommonUtils.isTopMainActivity( mContext ) == false )
				{
					return;
				}
				
				// A forced push runs only when page 0 is shown, no pen is connected and the
				// library panel is expanded. Otherwise it is dropped, because its read flag is
				// already set.
				if( mViewPager != null && mAdapter != null )
				{
					// 현재 화면이 MyLibraryFragment 인 경우에만 사용가능
					if( mViewPager.getCurrentItem() != 0 )
					{
						
					}
					else
					{
						if( ServiceBindingHelper.isDeviceConnected() )
						{
							// 현재 펜과 연결되어 있는 경우에는 무시한다.
						}
						else
						{
							Fragment f = mAdapter.getItem( 0 );
							if( f instanceof MyLibraryFragment )
							{
								NLog.d("chkPushRun ( (MyLibraryFragment) f ).isPanelExpanded()=" + ( (MyLibraryFragment) f ).isPanelExpanded() );
								
								if( ( (MyLibraryFragment) f ).isPanelExpanded() )
								{
									pushRun( weburl, gomenu, notinumber );
								}
							}
						}
					}
				}
			}
			else
			{
				pushRun( weburl, gomenu, notinumber );
			}			
		}
    }
    
    /**
     * Menu code 0 opens the settings page and 1 opens the notice screen; other codes open no page.
     * A non-empty weburl also opens the web view, so one push can start both a page and the web
     * view.
     */
    private void pushRun( String weburl, int gomenu, int notinumber )
    {
		if( gomenu > -1 )
		{
			if( gomenu == 0 )
			{
				switchFragment( DrawerMenu.getItem( DrawerMenu.getDrawerMenuPosition( "setting" ) ) );
				getSlidingMenu().showContent();
			}
			else if( gomenu == 1 )
			{
				Intent i = new Intent( mContext, NoticeActivity.class );
				// Any number from 0 up is forwarded; -1 means the push had no notice number.
				if( notinumber > -1 )
				{
					i.putExtra( "kr.dravevel.neonote.broadcast.extra.push_notinumber", notinumber );
				}
				mContext.startActivity( i );
			}			
		}

		// 푸시에서 웹뷰창으로
		if( weburl.length() > 0 )
		{
			Intent i = new Intent( mContext, PushWebviewActivity.class );
			i.putExtra( "weburl", weburl );
			mContext.startActivity( i );
		}    	
    }
    
    /**
     * Registered once from onCreate and unregistered in onDestroy. Calling it again would register
     * the same receivers twice.
     */
    public void registerReceivers() 
    {
        // Register the push receivers.
    	IntentFilter intentFilter = new IntentFilter( "kr.dravevel.neonote.broadcast.action.push_app_running" );
    	intentFilter.addAction("kr.dravevel.neonote.broadcast.action.push_go_menu");
        registerReceiver( mPushBroadcastReceiver, intentFilter );
        
        // The push library's registration action is prefixed with this package's name.
        registerReceiver( mRegisterBroadcastReceiver, new IntentFilter(getPackageName() + "." + "com.pushwoosh.REGISTER_BROAD_CAST_ACTION") );
    }

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// A new launch intent makes the next onResume repeat the pen check and possibly show the
		// intro again.
		mIsAlreadyShownIntroActivity = false;
	}

	/**
	 * With a pen already connected, only the pending push is run. Otherwise, once per flag cycle
	 * and after 2 seconds, it calls connectRegisteredPen; when that returns false it starts
	 * IntroActivity. The pending push runs in both cases.
	 */
	private void connectRegisteredPenOrStartIntroActivity() {
		if (ServiceBindingHelper.isDeviceConnected()) {
			chkPushRun(true);
			return;
		}

		if (!mIsAlreadyShownIntroActivity) {
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					if (! connectRegisteredPen()) {
						IntroActivity.startIntroActivity(MainActivity.this);
						chkPushRun(true);
					}
					else {
						chkPushRun(true);
					}

					// The flag is set only inside the delayed runnable, so a resume within those 2
					// seconds posts a second check.
					mIsAlreadyShownIntroActivity = true;
				}
			}, 2000);
		}
	}

	/**
	 * Puts the drawer menu fragment behind the content and the pager in front. When restoring,
	 * each saved class name is matched to the first restored fragment of the same simple class
	 * name. Positions with no match stay empty, and getItem creates their fragments when they are
	 * needed.
	 */
	private void initLayout(Bundle savedInstanceState) {
		setBehindContentView( R.layout.fragment_menu_frame );
		FragmentTransaction t = this.getSupportFragmentManager().beginTransaction();
		menuFrag = new DrawerMenuFragment();
		t.replace( R.id.sliding_menu_frame, menuFrag );
		t.commitAllowingStateLoss();

		setContentView(R.layout.fragment_content_frame);
		mViewPager = (NonSwipeableViewPager) findViewById(R.id.content_frame);
		if(savedInstanceState != null)
		{
			// 저장해 두었던 fragment 목록 데이터, fragment가 없으면 생성하기 위해 index별로 클래스명 저장된 데이터 접근.
			ArrayList<String> strfragmentClassName =  savedInstanceState.getStringArrayList(SAVE_INSTANCE_FRAGMENT_NAME_LIST);
			SparseArray<Fragment> allFragements = new SparseArray<Fragment>();
			
			// 현재 Activity에서 사용중인 fragment들
			List<Fragment> activityFragmentMenuList = this.getSupportFragmentManager().getFragments();
			// Example: a saved list of [MyLibraryFragment, null, SettingFragment] reuses restored
			// fragments at positions 0 and 2 and leaves position 1 to be created.
			for(int i = 0; i < strfragmentClassName.size() ; i++)
			{		
				if (strfragmentClassName.get(i) != null)
				{
					NLog.d("savedInstanceState " + i + ":" + strfragmentClassName.get(i)
					+ "========================");
				}
				
				for(Fragment frag : activityFragmentMenuList)
				{
					if(frag != null && strfragmentClassName.get(i) != null &&
							strfragmentClassName.get(i).equals(frag.getClass().getSimpleName()))
					{
						NLog.d("savedInstanceState " + i + ":" + strfragmentClassName.get(i)
								+ ";f=" + frag.getClass().getSimpleName());
						allFragements.put(i, frag );
						break;
					}
				}
			}
			
			// Activity 에 있는 fragment들로 Adapter를 생성한다.
			mAdapter = new MenuViewPageAdapter( this, getSupportFragmentManager(), allFragements );
						
		}
		else
		{
			mAdapter = new MenuViewPageAdapter( this, getSupportFragmentManager() );
		}
		mViewPager.setAdapter( mAdapter );
		// Keeps up to five pages on each side alive, so switching pages with switchFragment keeps
		// their fragments and views instead of rebuilding them.
		mViewPager.setOffscreenPageLimit( 5 );
	}
	
	/**
	 * Called after initLayout, since it changes the action bar of the content that initLayout set.
	 */
	private void initSlidingMenu() {
		SlidingMenu menu = getSlidingMenu();
		menu.setBehindOffsetRes( R.dimen.slidingmenu_offset );
	
		// The menu opens by dragging only inside a margin at the screen edge. Its width is the
		// slidingmenu_touch_margin dimension passed through a dip conversion.
		menu.setTouchModeAbove( SlidingMenu.TOUCHMODE_MARGIN );
		menu.setTouchmodeMarginThreshold( 
				(int) TypedValue.applyDimension( 
						TypedValue.COMPLEX_UNIT_DIP, 
						getResources().getDimension( R.dimen.slidingmenu_touch_margin ), 
						getResources().getDisplayMetrics() ) );
		
		// set ActionBar UI
		getActionBar().setDisplayHomeAsUpEnabled(true);
	}
    
    /**
     * Returns v itself if it is a panel. Otherwise, at each level it returns the first child that
     * is a panel, or else the result of searching the first child ViewGroup, so siblings after
     * that ViewGroup are never visited. A null view or a leaf view gives null.
     */
    private SlidingUpPanelLayout findSlidingUpPanel(View v)
    {
    	if(v == null)
    	{
    		return null;
    	}
    	else if(v instanceof SlidingUpPanelLayout)
    	{
    		return (SlidingUpPanelLayout)v;
    	}
    	else if(v instanceof ViewGroup)
    	{
    		ViewGroup vg = (ViewGroup)v;
    		for(int i = 0; i < vg.getChildCount(); i++)
    		{
    			View cv = vg.getChildAt(i);
    			if(cv instanceof SlidingUpPanelLayout)
    			{
    				return (SlidingUpPanelLayout)cv;
    			}
    			else if(cv instanceof ViewGroup)
    			{
    				return findSlidingUpPanel(cv);
    			}
    		}
    	}
    	return null;
    }

    /**
     * Home first unwinds the settings back stack. Next, on the calendar page it collapses an
     * expanded panel. Otherwise it hides the keyboard and opens or closes the drawer.
     */
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch ( item.getItemId() )
		{
			case android.R.id.home:
			{
				if ( popBackStacks() )
				{
					return true;
				}
				else
				{
					int currentItem = mViewPager.getCurrentItem();
					Fragment currentFragment = mAdapter.getItem(currentItem);
					if ( currentFragment instanceof CalendarFragment )
					{
						// The panel is searched from the focused child of the pager, so the result
						// depends on which page's view holds the focus.
						View currentView = mViewPager.getFocusedChild();
						SlidingUpPanelLayout slidingUpPanelLayout = findSlidingUpPanel(currentView);
						if ( slidingUpPanelLayout != null )
						{
							if ( slidingUpPanelLayout.isPanelExpanded() )
							{
								slidingUpPanelLayout.collapsePanel();
								return true;
							}
						}
					}

					// getCurrentFocus can be null, which makes this throw. The catch ensures the
					// drawer still toggles.
					try
					{
						InputMethodManager imm = (InputMethodManager) getSystemService( INPUT_METHOD_SERVICE );
						imm.hideSoftInputFromWindow( getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS );
					}
					catch ( Exception e )
					{
						e.printStackTrace();
					}

					toggle();
					return true;
				}
			}
		}

		return super.onOptionsItemSelected( item );
	}
		
	/**
	 * Drawer items that open activities are started directly, except Google Drive, which is
	 * checked against the Wi-Fi-only preference and, from Android M, against its two runtime
	 * permissions. Fragment items move the pager through switchFragment and then close the drawer.
	 */
	@Override
	public void onMenuItemSelected( DrawerMenu.Item item ) 
	{
		NLog.d("onMenuItemSelected item.mTag=" + item.mTag + "item.mIsActivity=" + item.mIsActivity);
		
		mArchivedSelected = false;
		if ( item.mIsActivity ) 
		{
			if(item.mTag.equals("googleDrive"))
			{
				NLog.d("DriveWifiOnly" + PrefHelper.getInstance(mContext).getGoogleDriveWifiOnly()
						+ "NETWORK " + ( CommonUtils.checkNetworkStatus( mContext ).equals(CommonUtils.NETWORK_STATE_WIFI) ));
				if(PrefHelper.getInstance(mContext).getGoogleDriveWifiOnly() == true && CommonUtils.checkNetworkStatus(mContext).equals(CommonUtils.NETWORK_STATE_WIFI) == false) 
				{
					CommonUtils.showAlert(mContext, R.string.gd_alert_wifi);
				}
				else 
				{
					// From M on, only the missing permissions are requested;
					// onRequestPermissionsResult opens LinkToGDActivity once they are granted.
					if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M )
					{
						int isWriteExternal = ContextCompat.checkSelfPermission( this, Manifest.permission.WRITE_EXTERNAL_STORAGE );
						boolean showRequestPermissions = ActivityCompat.shouldShowRequestPermissionRationale( this, Manifest.permission.WRITE_EXTERNAL_STORAGE );
						int isGetAccounts = ContextCompat.checkSelfPermission( this, Manifest.permission.GET_ACCOUNTS );

						if ( isWriteExternal == PackageManager.PERMISSION_DENIED || isGetAccounts == PackageManager.PERMISSION_DENIED )
						{
							ArrayList<String> lackedGDPermission = new ArrayList<String>();
							if ( isWriteExternal == PackageManager.PERMISSION_DENIED )
							{
								lackedGDPermission.add( Manifest.permission.WRITE_EXTERNAL_STORAGE );
							}

							if ( isGetAccounts == PackageManager.PERMISSION_DENIED )
							{
								lackedGDPermission.add( Manifest.permission.GET_ACCOUNTS );
							}

							requestPermissions( lackedGDPermission.toArray( new String[lackedGDPermission.size()] ), REQ_EXTERNAL_GD_PERMISSION );
						}
						else
						{
							CommonUtils.startActivity( this, item.mClz );
						}
					}
					else
					{
						CommonUtils.startActivity( this, item.mClz );
					}
				}
			}
			else
			{
				CommonUtils.startActivity( this, item.mClz );
			}
			
			return;
		}
																																																																						
		// Archives live on the library page: mArchivedSelected stops switchFragment from expanding
		// the panel there, and the broadcast tells the library which view to show.
		if( item.mTag.equals("notebookArchives") )
		{
			mTracker.setScreenName(item.mTag + "Fragment");
			mTracker.send(new HitBuilders.ScreenViewBuilder().build());
			mArchivedSelected = true;
			switchFragment( DrawerMenu.getItem( 0 ) );
			getSlidingMenu().showContent();
			sendBroadcast( new Intent("kr.dravevel.neonote.broadcast.action.switch_mylibrary") );
		}
		else if ( item.mTag.equals( "search" ) || item.mTag.equals( "taglist" ) )
		{
			mTracker.setScreenName(item.mTag + "Fragment");
			mTracker.send(new HitBuilders.ScreenViewBuilder().build());
			switchFragment( item );
			getSlidingMenu().showContent();
			toggleSoftKeyboard( true );
		}
		else if ( item.mClz != null ) 
		{
			mTracker.setScreenName(item.mTag + "Fragment");
			mTracker.send(new HitBuilders.ScreenViewBuilder().build());

			// switchFragment returns false when it has already expanded the library panel itself,
			// so this call covers the case where it returned true.
			if ( switchFragment( item ) )
			{
				if ( item.mTag.equals( "mylibrary" ) )
				{
					Fragment f = mAdapter.getItem( 0 );
					if ( f instanceof MyLibraryFragment )
					{
						MyLibraryFragment myLibraryFragment = (MyLibraryFragment) f;
						myLibraryFragment.expandPanel();
					}
				}
			}
			getSlidingMenu().showContent();
		}
		else if(item.mTag.equals( "transfer" ))
		{
			Log.i("test","Transfer MenuItem");
		}
		else
		{
			Log.i("test","Activity 나 Fragment 와 관계 없는 MenuItem" );

			CommonUtils.showToast(this, item.mTitleRes);
			getSlidingMenu().showContent();			
		}
	}
	
	/**
	 * Both branches act on getCurrentFocus(). Hiding dereferences it directly, so it needs a
	 * focused view.
	 */
	private void toggleSoftKeyboard(boolean isVisible) {
		InputMethodManager imm = ( InputMethodManager ) getSystemService( INPUT_METHOD_SERVICE );
		if( isVisible ) {
			imm.showSoftInput( getCurrentFocus(), InputMethodManager.SHOW_IMPLICIT );
		} 
		else {
			imm.hideSoftInputFromWindow( getCurrentFocus().getWindowToken(), 0 );
		}
	}
		
	/**
	 * Pager adapter with one fragment per drawer position. getItem creates each fragment once and
	 * caches it, so the activity's repeated getItem calls return the instance the pager shows.
	 */
	public class MenuViewPageAdapter extends FragmentStatePagerAdapter 
	{
		private Context mContext;
		/**
		 * Replaced by the restored map in the second constructor; positions missing from it are
		 * filled on demand.
		 */
		private SparseArray<Fragment> mFragments = new SparseArray<Fragment>();
		
		public MenuViewPageAdapter( Context context, FragmentManager fm )
		{
			super(fm);
			mContext = context;
		}
		
		public MenuViewPageAdapter( Context context, FragmentManager fm, SparseArray<Fragment> fragments )
		{
			super(fm);
			mContext = context;
			mFragments = fragments;
		}
		
		@Override
		public Fragment getItem(int position) 
		{
			Fragment fragment = mFragments.get( position );
			if ( fragment == null ) 
			{
				DrawerMenu.Item item = DrawerMenu.getItem( position );
				// Built by class name with Fragment.instantiate, so each page's fragment class
				// needs a public no-argument constructor.
				fragment = Fragment.instantiate(mContext, item.mClz.getName() );
				mFragments.put( position, fragment );				
			}
			return fragment;	
		}
		
		public SparseArray<Fragment> getFragments()
		{
			return mFragments;
		}
		
		@Override
		public int getCount() 
		{	
			// The count comes from DrawerMenu, so positions must line up with DrawerMenu.getItem
			// indices.
			return DrawerMenu.getViewPageMenuCount();
		}
	}
	
	/**
	 * Returns false only when the target is the library at page 0 with its panel collapsed and the
	 * archive entry not chosen. In that case it expands the panel and leaves the title unchanged.
	 * Every other path sets the up icon and the title and returns true.
	 */
	private boolean switchFragment(DrawerMenu.Item item) 
	{
		int position = DrawerMenu.getDrawerMenuPosition( item );
		int prevIndex = mViewPager.getCurrentItem();

		Fragment fragment = mAdapter.getItem(prevIndex);

		NLog.d("switchFragment prevIndex=" + prevIndex + "position=" + position);
		if ( fragment instanceof MyLibraryFragment )
		{
			// Leaving the library for another page while its panel is collapsed shows the action
			// bar again.
			if ( prevIndex != position && position != 0 )
			{
				if ( !( (MyLibraryFragment) fragment ).isPanelExpanded() )
				{
					getActionBar().show();
				}
			}
		}

		// Jumps without animation; the target fragment is then taken from the adapter cache.
		mViewPager.setCurrentItem(position, false);
		Fragment frag = mAdapter.getItem( position );
		
		// The calendar page is refreshed on each visit. Its up icon is a back arrow while its
		// sliding panel is expanded and the drawer icon otherwise.
		if(frag instanceof CalendarFragment)
		{
			( (CalendarFragment)frag ).refreshFragment();
			SlidingUpPanelLayout slidingPanelLayout = findSlidingUpPanel( frag.getView() );
			
			if( slidingPanelLayout != null && slidingPanelLayout.isPanelExpanded() )
			{
				setActionBarUpButton( R.drawable.btn_back_down );
			}
			else
			{
				setActionBarUpButton( R.drawable.ic_navigation_drawer );
			}
		}
		else
		{
			if ( frag instanceof MyLibraryFragment )
			{
				setActionBarUpButton( R.drawable.ic_navigation_drawer );
				if ( position == 0 )
				{
					if ( !( (MyLibraryFragment) frag ).isPanelExpanded() && !mArchivedSelected )
					{
						( (MyLibraryFragment) frag ).expandPanel();
						return false;
					}
				}
			}
			else if ( frag instanceof SettingFragment )
			{

				if ( frag == null || frag.getFragmentManager() == null )
				{
					setActionBarUpButton( R.drawable.ic_navigation_drawer );
				}
				else
				{
					// On the settings page, a non-empty back stack means a sub-page is open, so
					// the up icon becomes a back arrow.
					if ( frag.getFragmentManager().getBackStackEntryCount() > 0 )
					{
						setActionBarUpButton( R.drawable.btn_back_down );
					}
					else
					{
						setActionBarUpButton( R.drawable.ic_navigation_drawer );
					}
				}


			}
			else
			{
				setActionBarUpButton( R.drawable.ic_navigation_drawer );
			}
		}
		
		setTitle(  item.mTitleRes );
		return true;
	}

	/**
	 * Writes each cached fragment's simple class name at its position and pads gaps with null.
	 * Example: cached keys 0 and 3 give [Name0, null, null, Name3], which initLayout reads back by
	 * index.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		
		if(mAdapter != null && mAdapter.getFragments() != null)
		{	
			// fragment의 클래스 이름들을 저장한다.
			ArrayList<String> fragmentClazz = new ArrayList<String>();
			for( int i = 0; i < mAdapter.getFragments().size() ; i++) 
			{
				Fragment f = mAdapter.getFragments().valueAt(i);
				int key = mAdapter.getFragments().keyAt(i);
				if(f != null)
				{
					while (fragmentClazz.size() < key)
						fragmentClazz.add(null);
					fragmentClazz.add(key, f.getClass().getSimpleName());
						
				}
			}
			outState.putStringArrayList(SAVE_INSTANCE_FRAGMENT_NAME_LIST, fragmentClazz);
			
			
		}
		super.onSaveInstanceState(outState);
	}

	/**
	 * Applies only on the settings page with a non-empty back stack. It returns true whenever it
	 * handled Back, including when an invalid email keeps the user on the email page.
	 */
	private boolean popBackStacks() {
		if ( mAdapter.getItem( mViewPager.getCurrentItem() ) instanceof SettingFragment )
		{
			if ( getSupportFragmentManager().getBackStackEntryCount() > 0 )
			{
				SettingEmailFragment emailFragment = (SettingEmailFragment) getSupportFragmentManager().findFragmentByTag( "setting_email" );
				SettingTranscribeFragment transcribeFragment = (SettingTranscribeFragment) getSupportFragmentManager().findFragmentByTag("setting_transcribe");

				if ( getSupportFragmentManager().findFragmentById(R.id.setting_frame) == emailFragment)
				{
					// The email fields are read before validation. Only valid addresses are saved
					// to preferences and the page popped; otherwise a toast is shown and the page
					// stays.
					emailFragment.getEmailText();
					if ( emailFragment.isValidEmail() )
					{
						PrefHelper.getInstance( this ).setEmailTo( emailFragment.csEmailTo.toString() );
						PrefHelper.getInstance( this ).setEmailCc( emailFragment.csEmailCc.toString() );
						getSupportFragmentManager().popBackStack();
					}
					else
					{
						CommonUtils.showToast( this, R.string.t_invalid_email );
					}
					return true;
				}
				else if ( getSupportFragmentManager().findFragmentById( R.id.setting_frame ) == transcribeFragment )
				{
					// The transcribe page may consume Back itself; the stack is popped only when
					// doBackPressed returns false.
					if ( !transcribeFragment.doBackPressed() )
						getSupportFragmentManager().popBackStack();

					return true;	/** 백스택이 남아있어도 이 부분에서 모두 처리 */
				}
				else
				{
					getSupportFragmentManager().popBackStack();
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Tries, in order: the settings back stack, procBackPressedListener, returning to page 0,
	 * letting switchFragment expand the library panel, and finally a double press to exit.
	 */
	@Override
	public void onBackPressed() 
	{
		if ( popBackStacks() )
		{
			return;
		}
		else if( procBackPressedListener() )
		{
			return;
		}
		else
		{
			if( mViewPager.getCurrentItem() != 0 )
			{
				switchFragment( DrawerMenu.getItem( 0 ) );
				return;
			}
			else 
			{
				// On page 0, a false result means the press only expanded the library panel.
				if ( ! switchFragment(DrawerMenu.getItem( 0 ) ) ) 
				{
					return;
				}

				// Example: the first press sets the flag and shows the exit warning. A second
				// press within 2 seconds closes the activity, and after 2 seconds the runnable
				// clears the flag.
				if (mBackPressed) 
				{
					super.onBackPressed();
					return;
				}
				mBackPressed = true;

				CommonUtils.showToast( this, R.string.warning_exit );
				new Handler().postDelayed(new Runnable() {

					@Override
					public void run() {
						mBackPressed = false;
					}
				}, 2000);
			}
		}
	}

	@Override
	protected void onDestroy()
	{
        // Clears the shared calibration flag, which the page-opening receiver checks, then
        // releases the shared caches, the recorder service and the service binding.
        Constant.isCalibrationOn = false;
        Log.d("Neonote/MainActivity", " Neonote / MainActivity onDestory");
        removeLangPackDownload();
		// clear const
		Constant.clearCachedBitmaps();
		stopService( new Intent(this, RecorderCtrlService.class) );
		NeoNoteApplication.unbindFromService();
		// These three unregister calls match the registrations in registerReceivers and onCreate;
		// onDestroy would throw if any had not been registered.
		unregisterReceiver(mPushBroadcastReceiver);
		unregisterReceiver(mRegisterBroadcastReceiver);
		unregisterReceiver(mCommonBroadcastReceiver);

		BackgroundHwrCtrl.getInstance(this).cancel();
		super.onDestroy();
	}
	
	/**
	 * Sign-in screens that the settings pages start on this activity answer here: MSAL's result
	 * (request 1001) goes to its client, which then calls the page back; Evernote's OAuth result is
	 * announced to the auto-save page.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 1001) {
			MsGraphCtrl.getInstance(getApplicationContext()).app.handleInteractiveRequestRedirect(requestCode, resultCode, data);
		} else if (requestCode == EvernoteSession.REQUEST_CODE_OAUTH) {
			Intent intent = new Intent("kr.dravevel.neonote.broadcast.action.evernote_auth_autosetting");
			intent.putExtra("evernote_login_result", resultCode);
			sendBroadcast(intent);
		} else if (requestCode == IntroActivity.REQ_DEFAULT_PASSWORD && resultCode == RESULT_OK && data != null) {
			// Intro's result: pressure calibration first, else a first password for a pen without one.
			if (data.getBooleanExtra("go_press_modify", false))
				startActivity(new Intent(this, SettingForceModifyActivity.class));
			else if (data.getBooleanExtra("default_password", false))
				startActivity(new Intent(this, FirstPasswordActivity.class));
		}
	}

	/**
	 * Returns the fragment of the current page, not a view, taken from the adapter cache.
	 */
	public Fragment getCurrentView() 
	{
		int prevIndex = mViewPager.getCurrentItem();
		return mAdapter.getItem(prevIndex);
	}
	
	/**
	 * Has an empty body, so the call in onDestroy does nothing.
	 */
	private void removeLangPackDownload()
	{
	}

}
