/*
 * Screen that pairs local notebooks, or archived ones on the "note box" tab, with notebooks stored
 * on a remote drive, each in its own horizontal list, and lets the user rename, delete, upload,
 * download or overwrite between them. Local rows come from a CursorLoader whose query depends on
 * isNoteBox. Drive rows arrive through the base class's request methods, which report back via
 * onProgress, onComplete, onCompleteAll and onError keyed by the task numbers this class passes: 0
 * list, 1 download, 2 upload, 3 backup, 4 images, 5 rename, 6 trash. A selection in one list
 * narrows the other: both adapters compute enabled, selected or disabled rows from the two
 * selection counts and a shared note type, and setCommandMode rebuilds each command bar from those
 * counts. Each command sets isLoading first so repeated taps are ignored until a dialog dismissal
 * or a callback clears it, and the pen device dropped on entry is reconnected in onDestroy.
 */
package kr.dravevel.neonote.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import kr.dravevel.neonote.Configuration;
import kr.dravevel.neonote.NeoNoteApplication;
import kr.dravevel.neonote.R;
import kr.dravevel.neonote.adapter.SelectableCursorAdapter;
import kr.dravevel.neonote.audio.RecorderCtrlService;
import kr.dravevel.neonote.dialog.GoogleLoadingDialog;
import kr.dravevel.neonote.dialog.GooglePreviewDialog;
import kr.dravevel.neonote.dialog.GoogleRenameDialog;
import kr.dravevel.neonote.dialog.SyncToGoogleDriveDialogFragment;
import kr.dravevel.neonote.drive.AsyncDownloadDrive;
import kr.dravevel.neonote.drive.AsyncDriveListener;
import kr.dravevel.neonote.drive.AsyncUploadDrive;
import kr.dravevel.neonote.drive.DriveNoteBookFileInfo;
import kr.dravevel.neonote.drive.FailReport;
import kr.dravevel.neonote.drive.LocalNoteBookFileInfo;
import kr.dravevel.neonote.model.NNPage;
import kr.dravevel.neonote.model.PenInfo;
import kr.dravevel.neonote.provider.NoteStore;
import kr.dravevel.neonote.util.CommonUtils;
import kr.dravevel.neonote.util.Constants;
import kr.dravevel.neonote.util.ImageLoaderUtils;
import kr.dravevel.neonote.util.PrefHelper;
import kr.dravevel.neonote.util.ServiceBindingHelper;
import kr.dravevel.neonote.widget.HorizontalListView;
import kr.dravevel.sdk.util.NLog;

/**
 * Registers itself as the listener for its own buttons, the loader, each drive request and the
 * rename dialog, so all callbacks funnel into methods of this one class and share its fields.
 */
public class LinkToGDActivity extends GoogleDriveBaseActivity implements View.OnClickListener, Constants, LoaderManager.LoaderCallbacks<Cursor>, AsyncDriveListener, TextView.OnEditorActionListener
{

    /**
     * Row states returned by both adapters' getItemViewType; the values double as view-type
     * indexes, so they must stay within 0..2 to match getViewTypeCount returning 3.
     */
    private static final int		VT_ENABLE		= 0;
    private static final int		VT_SELECTED		= 1;
    private static final int		VT_DISABLE		= 2;


    /**
     * Same object as this; kept so anonymous listeners and the inner adapters can build dialogs
     * and convert dp without qualifying the outer instance.
     */
    private Context				mContext;
    private HorizontalListView	gdListView;
    private HorizontalListView	notesListView;
    /**
     * Null until the drive list request (task 0) completes in onComplete, then replaced by a new
     * adapter each time the list is reloaded through initView, which also resets all drive
     * selections.
     */
    private ImageThumbnailAdapter		mGDAdapter;
    private ImageThumbnailCursorAdapter	mNotesAdapter;
    /**
     * false shows active notebooks, true shows archived ones; it selects the loader query in
     * onCreateLoader and the delete call in LocalNotebookDeletTask, and is passed inverted to
     * requestDownload.
     */
    private boolean				isNoteBox	= false;
    private TextView				btn_notes, gd_selected_num, local_selected_num;
    private TextView				btn_box, select_note, select_gd;
    /**
     * Image-loader options shared by both adapters and built once in onCreate: the same
     * placeholder drawable while loading, for an empty URI and on failure, cached in memory only.
     */
    DisplayImageOptions				options;
    /**
     * Thumbnail size from getListSize, applied to both adapters before their rows are inflated.
     */
    private int					item_width, item_height;
    private TextView				tip_note, tip_gd;
    private LinearLayout			gd_tip_ll, note_tip_ll;
    private LinearLayout			gd_command, note_command;
    private FrameLayout				edit_gd, edit_note;
    private FrameLayout				overwrite_gd, overwrite_note;
    /**
     * One progress dialog reused by every operation; setMode and setProgress switch it between a
     * plain busy state and a titled progress bar.
     */
    GoogleLoadingDialog				mGoogleLoadingDialog;
    GoogleRenameDialog				mGoogleRenameDialog;
    /**
     * Outcome of the last upload or download per notebook: key is the notebook id as a string,
     * value true for failure and false for success; a missing key means no result icon is drawn.
     */
    private HashMap<String, Boolean>	localFailMap;
    /**
     * Same as localFailMap but keyed by the drive folder id, read by the drive adapter's getView.
     */
    private HashMap<String, Boolean>	driveFailMap;
    /**
     * Local notebook to overwrite on download; null asks requestDownload to create new notebooks
     * instead.
     */
    private Long					targetID;
    /**
     * Kept so a gd_cancel click can cancel the transfer that is still running.
     */
    private AsyncUploadDrive			uploadAsync;
    private AsyncDownloadDrive			downloadAsync;
    /**
     * Checked in onDestroy to decide whether to reconnect with the stored pen address.
     */
    private boolean isPenDisconnected = false; // 이 화면에서 펜 연결을 해제했는지

    boolean offLineSync = false; // 오프라인 동기화 중인지 여부
    /**
     * Set by onClick before each command and cleared by dialog dismissals and by completion or
     * error callbacks; while true, command clicks return early.
     */
    boolean isLoading = false; // 드라이브/노트 작업 진행 중인지 여부
    /**
     * Tracks offline sync broadcasts so initView does not disconnect the pen mid-sync; once a
     * finishing result arrives, the receiver performs the disconnect itself.
     */
    BroadcastReceiver mOffLineBroadcastReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive( Context c, Intent intent )
        {
            // A missing extra yields -1, which is not one of the two finishing codes and so counts
            // as still syncing.
            int penOffLineSyncResult = intent.getIntExtra( "kr.dravevel.neonote.broadcast.extra.offline_result", -1 );

            // 51, 52 이외의 결과는 동기화 진행 중으로 처리
            if( penOffLineSyncResult != 52 && penOffLineSyncResult != 51 )
            {
                // Any result other than the two finishing codes marks a sync in progress, which
                // keeps initView from disconnecting the pen.
                offLineSync = true;
            }
            else
            {
                offLineSync = false;
                // Disconnects only when the device is still connected; the flag set below makes
                // onDestroy reconnect it.
                if( ServiceBindingHelper.isDeviceConnected() )
                {
                    // 기기 연결을 해제하고 화면 종료 시 다시 연결한다
                    ServiceBindingHelper.disconnectDevice();
                    isPenDisconnected = true;
                    stopService( new Intent( LinkToGDActivity.this, RecorderCtrlService.class ) );
                }
            }
            NLog.d( "mOffLineBroadcastReceiver ServiceBindingHelper.isDeviceConnected() result=" + penOffLineSyncResult );
        }
    };

    /**
     * Limits showGuide to one display per activity instance, since initView runs again after
     * uploads, renames and deletes.
     */
    private boolean mShowGuide = true;
    
    /**
     * Latest text taken from the rename dialog in onEditorAction; updateNotebookName resets it to
     * an empty string after a successful local rename.
     */
    private String name = "";
    /**
     * Drive title captured when the rename dialog opens, compared in onEditorAction to skip a
     * rename that changes nothing.
     */
    private String gdPrevName = "";
    
    /**
     * Registers the sync receiver, prepares image options and the loading dialog, inflates the
     * layout and starts the local loader; the drive list is requested not here but in initView,
     * which the base class calls later.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	
        super.onCreate(savedInstanceState);
        
        NeoNoteApplication application = (NeoNoteApplication) getApplication();
        // Reports a screen view to the analytics tracker under this class's simple name.
        mTracker = NeoNoteApplication.getDefaultTracker();
        mTracker.setScreenName(LinkToGDActivity.class.getSimpleName());
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        
        /*
         * 오프라인 동기화 중 상태 체크를 위해서 Broadcast Receiver 등록
         */
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction( "kr.dravevel.neonote.broadcast.action.offline_data" );
        // Paired with the unregisterReceiver call in onDestroy; the receiver must not be
        // registered twice.
        this.registerReceiver( mOffLineBroadcastReceiver, intentFilter );
        
        mContext = this;

        // init images
        options = new DisplayImageOptions.Builder().showImageOnLoading( R.drawable.archives_bookcover_empty ).showImageForEmptyUri( R.drawable.archives_bookcover_empty ).showImageOnFail( R.drawable.archives_bookcover_empty ).cacheInMemory( true ).cacheOnDisk( false ).build();
        // Shown at once and cancelable until initView runs, which makes it non-cancelable before
        // requesting the drive list.
        mGoogleLoadingDialog = new GoogleLoadingDialog( mContext, this );
        mGoogleLoadingDialog.setCancelable( true );
        mGoogleLoadingDialog.setMode( "", false );
        mGoogleLoadingDialog.show();
        // Must run before anything touches the view fields, since it calls setContentView and
        // assigns them.
        findViewById();
        // 로컬 버전 셋팅
        mNotesAdapter = new ImageThumbnailCursorAdapter( this, null );
        // The adapter starts with no cursor, and setEmptyView immediately calls updateEmptyStatus,
        // so the empty view is shown until onLoadFinished swaps in the query result.
        mNotesAdapter.setEmptyView( findViewById( R.id.gd_list_empty_notes ) );
        // Loader id 0 is the one restartLoader reuses whenever the tab changes.
        getSupportLoaderManager().initLoader( 0, null, this );
        // Both result maps exist before any row can be bound, since the loader delivers its cursor
        // on a later main-thread pass.
        localFailMap = new HashMap<String, Boolean>();
        driveFailMap = new HashMap<String, Boolean>();
    }

    /**
     * Overloads the framework name: it inflates the layout, caches the widgets in fields and wires
     * every button to onClick, then adjusts label styling for Japanese.
     */
    private void findViewById(){
        setContentView( R.layout.activity_link_to_gd );
        findViewById( R.id.btn_close ).setOnClickListener( this );
        select_gd = (TextView)findViewById( R.id.btn_gd_select );
        select_note = (TextView)findViewById( R.id.btn_note_select );
        gd_selected_num = (TextView)findViewById( R.id.gd_drive_selected_num );
        local_selected_num = (TextView)findViewById( R.id.gd_local_selected_num );
        select_gd.setOnClickListener( this );
        select_note.setOnClickListener( this );
        btn_notes = (TextView)findViewById( R.id.btn_notes );
        btn_box = (TextView)findViewById( R.id.btn_note_box );
        btn_notes.setOnClickListener( this );
        btn_box.setOnClickListener( this );
        gdListView = (HorizontalListView)findViewById( R.id.gd_notebooks );
        notesListView = (HorizontalListView)findViewById( R.id.notes_notebooks );
        
        tip_gd = (TextView)findViewById( R.id.gd_tip );
        tip_note = (TextView)findViewById( R.id.note_tip );
        gd_tip_ll = (LinearLayout)findViewById( R.id.gd_ll_tip );
        note_tip_ll = (LinearLayout)findViewById( R.id.note_ll_tip );
        gd_command = (LinearLayout)findViewById( R.id.gd_command_btn );
        note_command = (LinearLayout)findViewById( R.id.note_command_btns );
        edit_gd = (FrameLayout)findViewById( R.id.action_edit_name_gd );
        edit_note = (FrameLayout)findViewById( R.id.action_edit_name_note );
        overwrite_gd = (FrameLayout)findViewById( R.id.gd_overwrite );
        overwrite_note = (FrameLayout)findViewById( R.id.note_overwrite );
        edit_gd.setOnClickListener( this );
        edit_note.setOnClickListener( this );
        findViewById( R.id.action_del_note ).setOnClickListener( this );
        findViewById( R.id.action_del_gd ).setOnClickListener( this );
        overwrite_gd.setOnClickListener( this );
        overwrite_note.setOnClickListener( this );
        findViewById( R.id.action_upload_note ).setOnClickListener( this );
        findViewById( R.id.action_download_gd ).setOnClickListener( this );

        //language
        Locale sLoc = getResources().getConfiguration().locale;
        String lang = sLoc.getLanguage();
        NLog.d("language="+lang + "language639-2=" + sLoc.getISO3Language() + "getCountry:"+sLoc.getCountry());
        Locale.JAPANESE.getDisplayLanguage();
        // For Japanese the six command labels are set to 14 sp (unit 2 is
        // TypedValue.COMPLEX_UNIT_SP) with no drawable padding, then the two delete labels get 4
        // dp of padding back.
        if(lang.equals(Locale.JAPANESE.getLanguage())){
            int[] array = {R.id.gd_upload_text,R.id.gd_gd_rename_text,R.id.gd_gd_del_text,R.id.gd_download_text,R.id.gd_local_rename_text,R.id.gd_local_del_text};
            
            for(int i =0;i<array.length;i++){
                TextView temp = (TextView)findViewById(array[i]);
                temp.setTextSize(2, 14);
                temp.setCompoundDrawablePadding(0);
            }
            ((TextView)findViewById(R.id.gd_gd_del_text)).setCompoundDrawablePadding(CommonUtils.dpToPixel(mContext, 4));
            ((TextView)findViewById(R.id.gd_local_del_text)).setCompoundDrawablePadding(CommonUtils.dpToPixel(mContext, 4));
        }
    }
    @Override
    public void onResume(){
    	super.onResume();
    	// Hides the action bar while this screen is in front; onPause shows it again so the change
    	// does not outlive the screen.
    	if( getActionBar() != null )
    		getActionBar().hide();		
    }
    @Override
    protected void onPause(){
    	super.onPause();
    	if( getActionBar() != null )
    		getActionBar().show();		
    }

    /**
     * Undoes side effects of onCreate and initView: the broadcast receiver, the loading dialog
     * window, and the pen connection if this screen dropped it.
     */
    @Override
    public void onDestroy(){
        super.onDestroy();

        /*
         * 오프라인 동기화 상태 처리를 위한 Broadcast Receiver 해제
         */
        unregisterReceiver( this.mOffLineBroadcastReceiver );

        // Dismissed here so the dialog window is not left attached to a destroyed activity.
        if(mGoogleLoadingDialog!=null&&mGoogleLoadingDialog.isShowing()){
            mGoogleLoadingDialog.dismiss();
            mGoogleLoadingDialog = null;
        }
        
        // 이 화면에서 펜 연결을 해제했다면 다시 연결
        if( isPenDisconnected )
        {
            Configuration.CONNECTION_TOAST_SHOW = true; // 연결시 토스트 메세지가 보일 수 있게끔 처리
            // Reconnects with the address stored for the pen; nothing happens when no pen record
            // exists.
            PenInfo penInfo = NoteStore.Pens.getPenInfo( getContentResolver() );

            if( penInfo != null )
            {
                ServiceBindingHelper.connectDevice( penInfo.macAddress );
            }
        }
    }
    
    //Drive  init이후 초기화 해야할 처리
    @Override
    public void initView()
    {
        // Called by the base class once the drive is ready, and by this class again after
        // successful uploads, renames and deletes to reload the drive list; it returns early when
        // the activity is finishing so a late call does not touch a closing screen.
        super.initView();
        if(isFinishing()){
            return;
        }
        // From here the loading dialog cannot be cancelled; it is dismissed when task 0 completes
        // or fails.
        mGoogleLoadingDialog.setCancelable( false );
        // Without a connection accepted by checkWifi no list is requested, so mGDAdapter stays as
        // it was, null on first entry.
        if(checkWifi()){
            mGoogleLoadingDialog.show();
            requestDriveList( 0, this, null );
        }
        // getListSize reads the list's measured size, which is zero before layout, so it runs here
        // rather than in onCreate; setImageSize must come before setAdapter because newView uses
        // the size for each row's layout params.
        getListSize();
        mNotesAdapter.setImageSize( item_width, item_height );
        notesListView.setAdapter( mNotesAdapter );
        notesListView.setOnItemClickListener( mLocalItemClickListener );
        
        /*
         * 기기가 연결되어 있고 오프라인 동기화 중이 아니면 기기 연결을 해제한다
         */
        if( ServiceBindingHelper.isDeviceConnected() && !ServiceBindingHelper.isOfflineWorking() && !offLineSync )
        {
            // Reached only when connected and neither the service nor the broadcast receiver
            // reports an offline sync; otherwise the receiver disconnects later when a finishing
            // result arrives.
            Configuration.DISCONNECT_DIALOG_SHOW = false;
            ServiceBindingHelper.disconnectDevice();
            isPenDisconnected = true;//화면 종료시 다시 연결처리해야함
            stopService( new Intent( this, RecorderCtrlService.class ) );
        }
        NLog.d("ServiceBindingHelper.isOfflineWorking()="+ServiceBindingHelper.isOfflineWorking()+"offLineSync="+offLineSync);
        
        // Offered after the lists are set up; showGuide itself limits it to one display.
        showGuide();
    }

    private void showGuide() {
    	
    	// Skips when the guide was already shown in this instance or the stored preference turns
    	// it off.
    	if( !mShowGuide || !PrefHelper.getInstance( LinkToGDActivity.this ).getShowGdGuide() ){
    		return;
    	}
    	mShowGuide = false;
    	
    	SyncToGoogleDriveDialogFragment dialog = new SyncToGoogleDriveDialogFragment();
    	FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
    	ft.add( dialog, "sync_to_google_drive_dialog_fragment" );
        // commitAllowingStateLoss lets the transaction through even if the activity state was
        // already saved, since initView can also run from asynchronous callbacks; the fragment may
        // then not be restored.
        ft.commitAllowingStateLoss();
    }

    /**
     * Each thumbnail takes 40% of the list width at a 2:3 width-to-height shape; if that is taller
     * than the list, height becomes 89% of the list height and width two thirds of it. Example: a
     * 1000x500 list gives 400x600, too tall, so height 445 and width (445/3)*2 = 296 by integer
     * division; a 1000x700 list keeps 400x600.
     */
    private void getListSize(){
        int galleryWidth = notesListView.getWidth();
        int galleryHeight = notesListView.getHeight();
        item_width = (int)(galleryWidth * 0.4f);
        item_height = (int)(item_width * 1.5f);
        if(item_height > galleryHeight){
            item_height = (int)(galleryHeight * 0.89f);
            item_width = (item_height / 3) * 2;
        }
    }

    /**
     * Dispatches every button wired in findViewById; command buttons share a pattern of a
     * connection check for drive work, the isLoading guard, then the operation.
     */
    @Override
    public void onClick(View v){
        switch(v.getId()){
        case R.id.btn_close:
            onBackPressed();
            break;
        case R.id.btn_gd_select:
            // Select-all toggles: selects every drive item when none is selected, otherwise clears
            // them all, then recomputes the constraints on the local list.
            if(mGDAdapter.getSelectedCount()==0){
                mGDAdapter.selectAll(true);
            }else{
                mGDAdapter.selectAll(false);
            }
            // Old result icons are cleared on any selection change so they never describe a
            // different set of items.
            clearResult();
            setGDNoteType();
            mGDAdapter.notifyDataSetChanged();
            break;
        case R.id.btn_note_select:
            // Same toggle for the local list, followed by recomputing the drive list's
            // constraints.
            if(mNotesAdapter.getSelectedCount()==0){
                mNotesAdapter.selectAll(true);
            }else{
                mNotesAdapter.selectAll(false);
            }
            clearResult();
            setLocalNoteType();
            mNotesAdapter.notifyDataSetChanged();
            break;
        // Switching tabs reloads loader 0 with the other query; the local selection is cleared
        // because its positions belonged to the previous cursor.
        case R.id.btn_notes:
            isNoteBox = false;
            btn_notes.setTextColor( getResources().getColor( R.color.gd_text_section_enable ) );
            btn_notes.setBackgroundColor( getResources().getColor( R.color.gd_bg_section_enable ) );
            btn_box.setTextColor( getResources().getColor( R.color.gd_text_section_disable ) );
            btn_box.setBackgroundColor( getResources().getColor( R.color.gd_bg_section_disable ) );
            getSupportLoaderManager().restartLoader( 0, null, this );
            mNotesAdapter.selectAll( false );
            setCommandMode( false );
            break;
        case R.id.btn_note_box:
            isNoteBox = true;
            btn_box.setTextColor( getResources().getColor( R.color.gd_text_section_enable ) );
            btn_box.setBackgroundColor( getResources().getColor( R.color.gd_bg_section_enable ) );
            btn_notes.setTextColor( getResources().getColor( R.color.gd_text_section_disable ) );
            btn_notes.setBackgroundColor( getResources().getColor( R.color.gd_bg_section_disable ) );
            getSupportLoaderManager().restartLoader( 0, null, this );
            mNotesAdapter.selectAll( false );
            setCommandMode( false );
            break;
        case R.id.action_edit_name_note:
        	// Each command sets isLoading before opening its dialog so a second tap is ignored;
        	// the dialog's dismiss listener or the task's callback clears it again.
        	if( isLoading ) return;
        	isLoading = true;
            showLocaleNameEditDialog();
            break;
        case R.id.action_edit_name_gd:
        	// Drive commands need a connection accepted by checkWifi; on failure a visible loading
        	// dialog is closed and isLoading is left untouched.
        	if( !checkWifi() ){
        		if( mGoogleLoadingDialog.isShowing() )
        			mGoogleLoadingDialog.dismiss();
        		return;
        	}
        	if( isLoading ) return;
        	isLoading = true;
            showDriveNameEditDialog();
            break;
        case R.id.action_del_note:
        	if( isLoading ) return;
        	isLoading = true;
            deleteSelectedNotes();
            break;
        case R.id.action_del_gd:
        	if( !checkWifi() ){
        		if( mGoogleLoadingDialog.isShowing() )
        			mGoogleLoadingDialog.dismiss();
        		return;
        	}
        	if( isLoading ) return;
        	isLoading = true;
            deleteDriveNotebook();
            break;
        // Upload and local-side overwrite share one path; whether a drive notebook is overwritten
        // is decided later in onComplete case 3 from the drive selection count.
        case R.id.action_upload_note:
        case R.id.note_overwrite:        	
            if( !checkWifi() ){
        		if( mGoogleLoadingDialog.isShowing() )
        			mGoogleLoadingDialog.dismiss();
            	return;
            }
        	if( isLoading ) return;
        	isLoading = true;
            uploadNotebook();
            break;
        // Download and drive-side overwrite share one path; downloadNotebook chooses overwrite
        // when exactly one local notebook is selected.
        case R.id.action_download_gd:
        case R.id.gd_overwrite:
        	if( !checkWifi() ){
        		if( mGoogleLoadingDialog.isShowing() )
        			mGoogleLoadingDialog.dismiss();
        		return;
        	}
        	if( isLoading ) return;
        	isLoading = true;
            downloadNotebook();
            break;
        case R.id.gd_cancel:
            // Cancels whichever transfer is still running, the upload first; a task whose status
            // is FINISHED is left alone.
            if(uploadAsync!=null&&uploadAsync.getStatus()!=AsyncTask.Status.FINISHED){
                uploadAsync.cancel();
            }else if(downloadAsync!=null&&downloadAsync.getStatus()!=AsyncTask.Status.FINISHED){
                downloadAsync.cancel();
            }
            break;
        }
    }
    
    private void showLocaleNameEditDialog(){
        // Uses the first selected local notebook; the rename button is enabled only in
        // single-selection mode, so it is the only one. The entered text comes back through
        // onEditorAction.
        int[] selected = mNotesAdapter.getSelectedItemPositions();
        int position = selected[0];
        Cursor cursor = (Cursor)mNotesAdapter.getItem( position );
        String notebookName = cursor.getString( cursor.getColumnIndexOrThrow( "_name" ) );
        String uri = NoteStore.Notebooks.getNoteCoverPath( this, cursor.getInt( cursor.getColumnIndex( "_type" ) ), cursor.getString( cursor.getColumnIndex( "cover" ) ) );
        // The final false marks a local rename; onEditorAction reads it back with getIsGD.
        mGoogleRenameDialog = new GoogleRenameDialog( this, notebookName, uri, this, false );
        mGoogleRenameDialog.show();
        
        // rename 다이얼로그가 닫히면 로딩 플래그 해제
    	mGoogleRenameDialog.setOnDismissListener(new OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface dialog) {
				isLoading = false;
			}
		});
    }

    private void showDriveNameEditDialog(){
        // Renames the single selected drive notebook, showing its cover: the downloaded bitmap for
        // a custom cover, otherwise the resource path for its note type.
        DriveNoteBookFileInfo selected = mGDAdapter.getSelectedNoteBookInfo().get(0);
        gdPrevName = selected.title;
        Object uri;

        // Note type 0 with rawData "-1" marks a custom cover, fetched earlier as a bitmap into
        // mBitmapMap; that is why uri is declared as Object.
        if( selected.noteType == 0 && selected.rawData.equals( "-1" ) ){
            uri = mGDAdapter.mBitmapMap.get(selected.folderDriveId);
            if(uri == null) uri = null;
        }else{
            uri = NoteStore.Notebooks.getNoteCoverPath( this, selected.noteType, selected.rawData );
        }
        // A missing cover or the placeholder URI is replaced by the other drawable URI, the same
        // substitution the drive adapter's getView makes.
        if(uri == null || uri.equals( "drawable://2131230959" )){
            uri = "drawable://2131230956";
        }
        mGoogleRenameDialog = new GoogleRenameDialog( this, gdPrevName, uri, this, true );
        mGoogleRenameDialog.show();
        
        // rename 다이얼로그가 닫히면 로딩 플래그 해제
    	mGoogleRenameDialog.setOnDismissListener(new OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface dialog) {
				isLoading = false;
			}
		});
    }

    //원래 있던 이름(prevName)과 같은지 비교 후 로컬 노트 이름 변경
    private boolean updateNotebookName(String prevName,Cursor cursor,int position){
        // Rejects an empty name, an unchanged name, and a name another notebook already uses,
        // showing a toast for the first and last; only then writes through the provider. Returns
        // true only when the name was updated.
        if(TextUtils.isEmpty( name )){
            CommonUtils.showToast( this, R.string.gd_edit_emptyname );
            return false;
        }
        if(prevName.equals( name )){
            NLog.d( "[updateNotebookName] notebook name is not changed" );
            return false;
        }

        long id = cursor.getLong( cursor.getColumnIndexOrThrow( "_id" ) );
        if( NoteStore.Notebooks.isNotebookNameExists( this.getContentResolver(), name ) ){
            CommonUtils.showToast( this, getResources().getString( R.string.gd_edit_samename, name ) );
            return false;
        }else{
            NoteStore.Notebooks.updateNotebookName( this.getContentResolver(), id, name );
            name="";
            // After the update the row is rebound in place, its selection toggled off, and both
            // command bars rebuilt; false runs before true, so any tip text written by the
            // drive-side update wins.
            invalidateItem(notesListView, position);
            mNotesAdapter.toggleSelection(position);
            mGDAdapter.notifyDataSetChanged();
            setCommandMode(false);
            setCommandMode(true);

            return true;
        }
    }

    private void deleteSelectedNotes(){
        // Deletes the selected local notebooks or archives after confirmation; an empty selection
        // or a running offline sync aborts with a toast and clears isLoading.
        final long[] deletedItems = mNotesAdapter.getSelectedItemIds();
        if(deletedItems==null||deletedItems.length==0){
            CommonUtils.showToast( this, R.string.t_no_selected_notebooks );
            isLoading = false;
            return;
        }
        
    	if( ServiceBindingHelper.isOfflineWorking() ){
            CommonUtils.showToast( this, R.string.t_cant_delete_note_offline );
            isLoading = false;
            return;
    	}

        AlertDialog.Builder adb = new AlertDialog.Builder( this );
        adb.setMessage( R.string.d_delete_confirm_message );
        adb.setTitle( R.string.d_note_delete_confirm_title );
        adb.setPositiveButton( R.string.delete, new DialogInterface.OnClickListener() {
            @Override
            public void onClick( DialogInterface dialogInterface, int i ){
                LocalNotebookDeletTask task = new LocalNotebookDeletTask();
                // On API 11 and later the task runs on the shared thread pool rather than the
                // default serial executor; the empty string argument is not read by
                // doInBackground.
                if( Build.VERSION.SDK_INT >= 11 ){
                    task.executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR, "" );
                }else{
                    task.execute( "" );
                }
            }
        } );
        adb.setNegativeButton( R.string.cancel, null );
        adb.setCancelable( false );
        AlertDialog alertDialog = adb.create();
        // The dismiss listener fires for either button, so isLoading is cleared as soon as the
        // dialog closes; the delete task clears it again when it finishes.
        alertDialog.show();
        // 삭제 다이얼로그가 닫히면 로딩 플래그 해제
    	alertDialog.setOnDismissListener(new OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface dialog) {				
				isLoading = false;
			}
		});
    }
    private void deleteDriveNotebook(){
        // After confirmation, sends the folder ids of all selected drive notebooks to requestTrash
        // as task 6; onComplete or onError case 6 then refreshes the screen.
        AlertDialog.Builder adb = new AlertDialog.Builder( this );
        adb.setMessage( R.string.d_delete_confirm_message );
        adb.setTitle( R.string.d_note_delete_confirm_title );
        adb.setPositiveButton( R.string.delete, new DialogInterface.OnClickListener() {
            @Override
            public void onClick( DialogInterface dialogInterface, int i ){
            	                
                // The busy dialog is shown only after the user confirms, so cancelling leaves the
                // screen untouched.
                mGoogleLoadingDialog.setMode( "", false );
                mGoogleLoadingDialog.show();

                ArrayList<DriveNoteBookFileInfo> driveBookFileList = mGDAdapter.getSelectedNoteBookInfo();
                ArrayList<String> folderIdList = new ArrayList<String>();
                for(DriveNoteBookFileInfo info:driveBookFileList){
                    folderIdList.add( info.folderDriveId );
                }
                requestTrash( 6, LinkToGDActivity.this, folderIdList, null);
            }
        } );
        adb.setNegativeButton( R.string.cancel, null );
        adb.setCancelable( false );
        AlertDialog alertDialog = adb.create();
        alertDialog.show();
        alertDialog.setOnDismissListener(new OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface dialog) {
				isLoading = false;
			}
		});
    }

    /**
     * Downloads the selected drive notebooks: with exactly one local notebook selected it asks
     * twice (overwrite, then size) and downloads into that notebook; otherwise it checks note
     * types and asks once before downloading as new notebooks.
     */
    private void downloadNotebook(){
        // Reset so a plain download never reuses an earlier overwrite target.
        targetID = null;
        final ArrayList<DriveNoteBookFileInfo> list = mGDAdapter.getSelectedNoteBookInfo();
        if(mNotesAdapter.getSelectedCount()==1){
            final Dialog dialog = new Dialog( mContext );
            dialog.setContentView( R.layout.dialog_gd_overwrite );
            dialog.findViewById( R.id.gd_over_cancel ).setOnClickListener( new OnClickListener() {
                @Override
                public void onClick( View arg0 ){
                	isLoading = false;
                    dialog.dismiss();
                }
            } );
            dialog.findViewById( R.id.gd_over_ok ).setOnClickListener( new OnClickListener() {

                @Override
                public void onClick( View arg0 ){
                	// isLoading is cleared when this dialog closes; the size alert that follows
                	// does not set it again.
                	isLoading = false;
                    dialog.dismiss();
                    int[] selected = mNotesAdapter.getSelectedItemPositions();
                    Cursor cursor = (Cursor)mNotesAdapter.getItem( selected[0] );

                    // The target is the local notebook's _id, read when OK is pressed from the
                    // first selected position.
                    targetID = cursor.getLong( cursor.getColumnIndex( "_id" ) );
                    String title = getResources().getString( R.string.gd_overwrite_ready_title );
                    AlertDialog.Builder builder = new AlertDialog.Builder( mContext );
                    builder.setPositiveButton( R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick( DialogInterface dialog, int which ){

                            // Task 1 reports through onProgress and onComplete case 1; the last
                            // argument is true on the notebooks tab and false on the note box tab.
                            downloadAsync = requestDownload( 1, LinkToGDActivity.this, list, targetID, null, !isNoteBox );
                            mGoogleLoadingDialog.setMode( getResources().getString( R.string.gd_loading_download ), true );
                            mGoogleLoadingDialog.setProgress( 0 );
                            mGoogleLoadingDialog.show();
                        }
                    } );
                    builder.setNegativeButton( R.string.cancel, null );
                    builder.setTitle( title );
                    // Wi-Fi only changes which size warning is shown, not whether the download
                    // proceeds.
                    if(isWifiConnected()){
                        builder.setMessage( R.string.gd_size_overwrite_wifi_msg );
                    }else{
                        builder.setMessage( R.string.gd_size_overwrite_msg );
                    }
                    builder.setCancelable( false );
                    AlertDialog alert = builder.create();
                    // Transparent window background, so only the alert's own layout is drawn.
                    alert.getWindow().setBackgroundDrawable( new ColorDrawable( Color.TRANSPARENT ) );
                    alert.show();
                }
            } );
            dialog.setTitle( R.string.gd_overwrite_title );
            TextView msg = (TextView)dialog.findViewById( R.id.gd_overwrite_msg );
            msg.setText( R.string.gd_overwrite_gd_msg );
            ImageView from_img = (ImageView)dialog.findViewById( R.id.gd_over_from_img );
            ImageView to_img = (ImageView)dialog.findViewById( R.id.gd_over_to_img );
            from_img.setImageResource( R.drawable.icon_gd_alert_overwrite_gd );
            to_img.setImageResource( R.drawable.icon_gd_alert_overwrite_neo );
            dialog.setCancelable( false );
            dialog.show();
            dialog.setOnDismissListener(new OnDismissListener() {
				
				@Override
				public void onDismiss(DialogInterface dialog) {
					isLoading = false;							
				}
			});
        }else{
            // checkNoteTypeBeforeDownload may refuse and switch tabs instead; the user then starts
            // the download again.
            if(checkNoteTypeBeforeDownload( list )){
                String title = getResources().getString( R.string.gd_download_ready_title );
                AlertDialog.Builder builder = new AlertDialog.Builder( mContext );
                builder.setPositiveButton( R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick( DialogInterface dialog, int which ){
                    	isLoading = false;
                        downloadAsync = requestDownload( 1, LinkToGDActivity.this, list, targetID, null, !isNoteBox );
                        mGoogleLoadingDialog.setMode( getResources().getString( R.string.gd_loading_download ), true );
                        mGoogleLoadingDialog.setProgress( 0 );
                        mGoogleLoadingDialog.show();
                    }
                } );
                builder.setNegativeButton( R.string.cancel, null );
                builder.setTitle( title );
                if(isWifiConnected()){
                    builder.setMessage( R.string.gd_size_download_wifi_msg );
                }else{
                    builder.setMessage( R.string.gd_size_download_msg );
                }
                builder.setCancelable( false );
                AlertDialog alert = builder.create();
                alert.getWindow().setBackgroundDrawable( new ColorDrawable( Color.TRANSPARENT ) );
                alert.show();
                alert.setOnDismissListener(new OnDismissListener() {
					
					@Override
					public void onDismiss(DialogInterface dialog) {
						isLoading = false;							
					}
				});
            }
        }
    }
    //내려받기 전에 노트 타입 확인 해서 노트 박스 강제 변경
    private boolean checkNoteTypeBeforeDownload(ArrayList<DriveNoteBookFileInfo> list){
        // Despite its name, count is a flag: it becomes true when any selected drive item has a
        // note type above 0 for which NoteStore reports an active notebook (an id other than -1).
        // Example: types 0 and 5 with an active type-5 notebook set it; type 0 alone never does.
        boolean count = false;
        for(DriveNoteBookFileInfo item : list){

            if( item.noteType > 0 ){
                long id = NoteStore.Notebooks.getActiveNotebookId( this, item.noteType, false );
                if( id != -1L )
                    count = true;
            }
        }
        //강제 노트 박스로 변경
        if( !isNoteBox && count ){

            // On the notebooks tab such items block the download: the alert's OK switches to the
            // note box tab, reloads the list and clears the local selection, and the method
            // returns false. On the note box tab, or with no such items, it returns true at once.
            AlertDialog.Builder builder = new AlertDialog.Builder( mContext );
            builder.setPositiveButton( R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick( DialogInterface dialog, int which ){
                    isNoteBox = true;
                    btn_box.setTextColor( getResources().getColor( R.color.gd_text_section_enable ) );
                    btn_box.setBackgroundColor( getResources().getColor( R.color.gd_bg_section_enable ) );
                    btn_notes.setTextColor( getResources().getColor( R.color.gd_text_section_disable ) );
                    btn_notes.setBackgroundColor( getResources().getColor( R.color.gd_bg_section_disable ) );
                    getSupportLoaderManager().restartLoader( 0, null, LinkToGDActivity.this );
                    mNotesAdapter.selectAll( false );
                    select_note.setEnabled( false );
                    setCommandMode( false );
                    dialog.dismiss();
                }
            } );
            builder.setTitle( R.string.gd_download_fail_title );
            builder.setMessage( R.string.gd_download_fail_msg );
            AlertDialog alert = builder.create();
            alert.setCancelable( false );
            alert.show();
            alert.setOnDismissListener(new OnDismissListener() {
				
				@Override
				public void onDismiss(DialogInterface dialog) {
					isLoading = false;							
				}
			});
            return false;
        }else{
            return true;
        }
    }
    private void uploadNotebook(){
        
        // Packs each selected local row into a LocalNoteBookFileInfo and starts requestBackup as
        // task 3; the actual upload starts only after onComplete case 3 and a confirmation.
        ArrayList<LocalNoteBookFileInfo> list = new ArrayList<LocalNoteBookFileInfo>();
        Boolean UploadAsyncProgressFlag = false;

        for(int i = 0; mNotesAdapter.getSelectedCount()>i; i++){
            // get note cursor
            Cursor cursor = (Cursor)mNotesAdapter.getItem( mNotesAdapter.getSelectedItemPositions()[i] );
            long notebookId = cursor.getLong( cursor.getColumnIndex( "_id" ) );
            String notebookName = cursor.getString( cursor.getColumnIndexOrThrow( "_name" ) );
            long dateCreated = cursor.getLong( cursor.getColumnIndexOrThrow( "date_created" ) );
            long dateModified = cursor.getLong( cursor.getColumnIndexOrThrow( "date_modified" ) );
            String cover = cursor.getString( cursor.getColumnIndex( "cover" ) );
            int type = cursor.getInt( cursor.getColumnIndex( "_type" ) );
            LocalNoteBookFileInfo localNoteBookFile = new LocalNoteBookFileInfo( notebookId );
            localNoteBookFile.title = notebookName;
            localNoteBookFile.createTime = dateCreated;
            localNoteBookFile.lastModifiedTime = dateModified;
            // A cover string longer than three characters is sent as "-1", the rawData value the
            // drive adapter treats, with note type 0, as a cover to fetch as a bitmap; shorter or
            // empty values pass unchanged. Example: a four-character path becomes "-1", while "12"
            // stays "12".
            if(!TextUtils.isEmpty( cover )&&cover.length()>3)
                cover = "-1";
            localNoteBookFile.rawData = cover;
            localNoteBookFile.noteType = type;
            list.add( localNoteBookFile );
        }
        
    	// Both branches make the same call; the overwrite or new-upload choice is made later in
    	// onComplete case 3.
    	if(mGDAdapter.getSelectedCount()==1){
            requestBackup( 3, LinkToGDActivity.this, list, null );
            mGoogleLoadingDialog.setMode( "", UploadAsyncProgressFlag );
            mGoogleLoadingDialog.show();
        }else{
            requestBackup( 3, LinkToGDActivity.this, list, null );
            mGoogleLoadingDialog.setMode( "", UploadAsyncProgressFlag );
            mGoogleLoadingDialog.show();
        }
        
    }

    // 작업 결과 보고서로 로컬/드라이브 항목별 성공 실패 표시 정보 설정
    private void getFailResult(boolean dataStatus,ArrayList<FailReport> arrayList){
        // Each report first records success (false) for its notebook and folder, then flips both
        // to true if the data failed or any preview or cover entry failed. Example: dataFail false
        // with previewFailArray {false, true} ends as true in both maps. A later report for the
        // same id overwrites an earlier one.
        for(FailReport fail : arrayList){
            driveFailMap.put( fail.folderDriveId, false );
            localFailMap.put( fail.notebookId, false );

            if(fail.dataFail){
                localFailMap.put(fail.notebookId, true);
                driveFailMap.put( fail.folderDriveId, true );

            }

            else{
                // preview page fail count
                if( fail.previewFailArray != null ){
                    for(boolean failed : fail.previewFailArray){
                        if(failed){
                            localFailMap.put(fail.notebookId, true);
                            driveFailMap.put( fail.folderDriveId, true );
                        }
                    }
                }
                // cover page fail count
                if( fail.coverFailArray != null ){
                    for(boolean failed : fail.coverFailArray){
                        if(failed){
                            localFailMap.put(fail.notebookId, true);
                            driveFailMap.put( fail.folderDriveId, true );
													}
												}
					}
			}
		}
		
    }
    
    
    /**
     * Clears the result icons, notifying each adapter only if its map held something, so an
     * untouched list is not redrawn.
     */
    private void clearResult() {
        if(!localFailMap.isEmpty()){
            localFailMap.clear();
            mNotesAdapter.notifyDataSetChanged();
        }
        if(!driveFailMap.isEmpty()){
            driveFailMap.clear();
            mGDAdapter.notifyDataSetChanged();
        }

    }

    @Override
    public Loader<Cursor> onCreateLoader(int arg0, Bundle arg1){
        // Both queries keep only notebooks with at least one page and sort by most recent
        // modification; the notebooks tab also requires seal_activated=1, the note box tab reads
        // the archive URI. The loader id and bundle are ignored.
        if(this.isNoteBox){
          return new CursorLoader( this, NoteStore.Archives.getContentUri(), null, "(select count(pages._id) from pages where pages.notebook_id=notebooks._id)>0", null, "date_modified DESC" );
      }else{
          return new CursorLoader( this, NoteStore.Notebooks.getContentUri(), null, "seal_activated=1 AND (select count(pages._id) from pages where pages.notebook_id=notebooks._id)>0", null, "date_modified DESC" );
      }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> arg0, Cursor arg1){
        // Hands the new cursor to the adapter; onLoaderReset clears it so the adapter stops using
        // a cursor the loader is releasing.
        mNotesAdapter.swapCursor( arg1 );
    }

    @Override
    public void onLoaderReset(Loader<Cursor> arg0){
        mNotesAdapter.swapCursor( null );
    }

    // 아카이브와 로컬노트 각각 세팅
    public class ImageThumbnailCursorAdapter extends SelectableCursorAdapter{

        /**
         * Local list adapter: its row states depend on its own selection and the drive adapter's
         * count and note type, and its empty view also hides the tip and the select-all button.
         */
        private View					mEmptyView;
        /**
         * -1 equals ViewGroup.LayoutParams.MATCH_PARENT, which newView uses until setImageSize is
         * called.
         */
        private int					mImageWidth			= -1;
        private int					mImageHeight		= -1;
        /**
         * -1 means no note-type restriction; setGDNoteType sets it to the type of the single
         * selected drive notebook.
         */
        private int					selectedNoteType	= -1;
        // 아직까지 비활성화 처리가 안된 첫번째 상태인지
        private boolean				isFirstEnable		= true;

        public ImageThumbnailCursorAdapter(Context context, Cursor c){
            super( context, c, 0 );
        }

        public void setImageSize(int width, int height){
            mImageWidth = width;
            mImageHeight = height;
        }

        public void setEmptyView(View emptyView){
            mEmptyView = emptyView;
            updateEmptyStatus();
        }

        private void updateEmptyStatus(){
            if( mEmptyView == null ) return;
            // Shows the empty view and hides the tip and select-all button when there is no cursor
            // or no rows, otherwise the reverse.
            if( getCursor() == null || getCount() == 0 ){
                note_tip_ll.setVisibility( View.INVISIBLE );
                mEmptyView.setVisibility( View.VISIBLE );
                select_note.setVisibility( View.INVISIBLE );
            }else{
                note_tip_ll.setVisibility( View.VISIBLE );
                mEmptyView.setVisibility( View.INVISIBLE );
                select_note.setVisibility( View.VISIBLE );
            }
        }

        /**
         * Each data change also re-evaluates the empty state, so the placeholder follows the
         * cursor's row count.
         */
        @Override
        public void notifyDataSetChanged(){
            super.notifyDataSetChanged();

            updateEmptyStatus();
        }
        //노트 박스 타입 설정
        public void setSelectedNoteType( int selectedNoteType ){
            // isFirstEnable is re-armed only when nothing is selected here, so bindView scrolls
            // once toward the first matching notebook.
            this.selectedNoteType = selectedNoteType;
            if( getSelectedCount() == 0 ){
                isFirstEnable = true;
            }else{
                isFirstEnable = false;
            }
        }
        /**
         * Caches the row's child views in its tag so bindView avoids repeated lookups.
         */
        private class ViewHolder{
            ImageView	imageView;
            ImageView	resultView;
            TextView	titleView;
            TextView	pageView;
            TextView	audioView;
            TextView	preView;
            View		cover_unselect;
            CheckBox	checkBox;
            LinearLayout	selected_outline;
        }
        /**
         * Binds title, page count and a voice memo count queried for every bind, then styles the
         * row for its state, result icon and cover.
         */
        @Override
        public void bindView(View view, Context context, Cursor cursor){
            ViewHolder holder = (ViewHolder)view.getTag(); 
            String name = cursor.getString( cursor.getColumnIndexOrThrow( "_name" ) );
            holder.titleView.setText( name );
            long notebookId = cursor.getLong( cursor.getColumnIndex( "_id" ) );
            int page_count = cursor.getInt( cursor.getColumnIndexOrThrow( "page_count" ) );
            int audio_count  = NoteStore.VoiceMemos.getVoiceMemoFileCount(getContentResolver(), notebookId);
            holder.pageView.setText( "" + page_count );
            holder.audioView.setText( "" + audio_count );
            int position = cursor.getPosition();
            switch (getItemViewType( position ))
            {
            case VT_ENABLE:
                // The first enabled row bound while isFirstEnable is armed scrolls the list to it:
                // offset = (thumbnail width + 10 dp) x position, e.g. 296 px + 30 px at density 3
                // for position 4 gives 1304. An enabled row disarms the flag.
                if(isFirstEnable&&selectedNoteType!=-1) {
                    int scroll_final = (mImageWidth + CommonUtils.dpToPixel(mContext, 10)) * position;
                    NLog.d("scrollX final"+scroll_final);
                    notesListView.scrollTo( scroll_final,2000 );
                    isFirstEnable = false;
                }
                holder.cover_unselect.setVisibility( View.INVISIBLE );
                holder.selected_outline.setBackgroundResource(0);
                holder.preView.setBackgroundResource( R.drawable.bg_default_selector );
                holder.preView.setClickable( true);
                holder.preView.setFocusable( true );
                holder.checkBox.setChecked( false );
                holder.preView.setOnClickListener( mLocalePreviewClickListener );
                break;
            case VT_SELECTED:
                if(isFirstEnable)
                    isFirstEnable = false;
                holder.cover_unselect.setVisibility( View.INVISIBLE );
                holder.selected_outline.setBackgroundResource( R.drawable.bg_item_notebook_selected );
                holder.preView.setBackgroundResource( 0 );
                holder.preView.setClickable( false );
                holder.preView.setFocusable( false );
                holder.checkBox.setChecked( true );
                break;
            case VT_DISABLE:
                // Disabled rows scroll too but leave the flag armed, so the scroll keeps moving
                // until an enabled row is bound.
                if(isFirstEnable&&selectedNoteType!=-1) {
                    int scroll_final = (mImageWidth + CommonUtils.dpToPixel(mContext, 10)) * position;
                    NLog.d("scrollX to find enable"+scroll_final);
                    notesListView.scrollTo( scroll_final );
                }
                holder.cover_unselect.setVisibility( View.VISIBLE );
                holder.selected_outline.setBackgroundResource(0);
                holder.preView.setBackgroundResource( 0 );
                holder.preView.setClickable( false);
                holder.preView.setFocusable( false );
                holder.checkBox.setChecked( false );
                break;
            default:
                break;
            }
            // The position travels in the preview view's tag for mLocalePreviewClickListener.
            holder.preView.setTag(Integer.valueOf( position ));
            // Icon from localFailMap: the failure icon for true, the success icon for false,
            // hidden when the id has no entry.
            if(localFailMap.get( ""+notebookId )!=null){
                holder.resultView.setVisibility( View.VISIBLE );
                if(localFailMap.get( ""+notebookId )){
                    holder.resultView.setImageResource( R.drawable.icon_gd_task_f );
                }else{
                    holder.resultView.setImageResource( R.drawable.icon_gd_task_s );
                }
            }else{
                holder.resultView.setVisibility( View.GONE );
            }
            // 커버 만들기
            String uri = cursor.getString( cursor.getColumnIndex( "cover" ) );
            String imageUri = NoteStore.Notebooks.getNoteCoverPath( context, cursor.getInt( cursor.getColumnIndex( "_type" ) ), uri );
            if(imageUri.startsWith( "file://" )){
                holder.imageView.setScaleType( ScaleType.CENTER_CROP );
            }else{
                holder.imageView.setScaleType( ScaleType.FIT_CENTER );
            }
            ImageLoader.getInstance().displayImage( imageUri, holder.imageView, options );

        }

        /**
         * Sizes each row from setImageSize and attaches a ViewHolder; rows inflated before the
         * sizes are set keep MATCH_PARENT.
         */
        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent){
            View view = LayoutInflater.from( context ).inflate( R.layout.item_notebook_drive, parent, false );
            view.setLayoutParams( new ViewGroup.LayoutParams( mImageWidth, mImageHeight ) );
            ViewHolder holder = new ViewHolder();
            holder.imageView = (ImageView)view.findViewById( R.id.drive_image );
            holder.resultView = (ImageView)view.findViewById( R.id.drive_result );
            holder.titleView = (TextView)view.findViewById( R.id.drive_title );
            holder.pageView = (TextView)view.findViewById( R.id.drive_page );
            holder.audioView = (TextView)view.findViewById( R.id.drive_audio );
            holder.preView = (TextView)view.findViewById( R.id.drive_preview );
            holder.cover_unselect = view.findViewById( R.id.drive_unselect_cover ); 
            holder.checkBox = (CheckBox)view.findViewById( R.id.drive_chk );
            holder.selected_outline = (LinearLayout)view.findViewById( R.id.drive_note_outline );
            
            view.setTag( holder );
            return view;
        }

        /**
         * With one drive notebook selected and its type known, a single local selection locks the
         * pair (that row selected, others disabled); otherwise only rows of the same type are
         * enabled. Two or more drive selections disable every row. Else selected rows stay
         * selected and the rest are enabled unless one drive notebook is selected. Before the
         * drive list loads, only the last rule applies. Example: drive type 3 selected, no local
         * selection, rows of types 3, 0, 3 give enable, disable, enable.
         */
        @Override
        public int getItemViewType(int position){
            // 드라이브 목록 어댑터가 생성되었는지
            boolean isGD;
            if(mGDAdapter!=null){
                isGD=true;
            }else{
                isGD=false;
            }

            if(selectedNoteType>-1&&isGD&&mGDAdapter.getSelectedCount()==1){

                if(getSelectedCount()==1){
                    if(isSelectedItem( position )){
                        return VT_SELECTED;
                    }else{
                        return VT_DISABLE;
                    }
                }else{
                    // Rows are compared by their _type column against the type taken from the
                    // drive selection.
                    Cursor cursor = (Cursor)getItem( position );
                    int noteType = cursor.getInt( cursor.getColumnIndexOrThrow( "_type" ) );
                    if(selectedNoteType==noteType){
                        return VT_ENABLE;
                    }else{
                        return VT_DISABLE;
                    }
                }
            }else if(isGD&&mGDAdapter.getSelectedCount()>1){
                // 드라이브 에서 2개 이상 상태라면 무조건 다 비활성
                return VT_DISABLE;
            }
            if(isSelectedItem( position )){
                return VT_SELECTED;
            }else if(isGD&&mGDAdapter.getSelectedCount()==1){
                // 노트북선택 비활성화 상태
                return VT_DISABLE;
            }else{
                return VT_ENABLE;
            }

        }

        @Override
        public int getViewTypeCount(){
            // Must equal the number of VT_ constants, because the list recycles views per type
            // index.
            return 3;
        }

    }
    
    /**
     * Error callback for every task type; UI work goes through runOnUiThread, and whatever the
     * type, the loading dialog is dismissed at the end. Nothing runs once the activity is
     * finishing.
     */
    @Override
    public void onError(int taskType,Bundle para, int index, String message){
        if(isFinishing()){
            return;
        }
        switch( taskType ){
        // A failed list load cannot be recovered on this screen: the alert's OK leaves it.
        case 0:
            NLog.d( "List - Error=" + message );
            runOnUiThread( new Runnable()
            {
                @Override
                public void run(){
                    android.app.AlertDialog.Builder adb = new android.app.AlertDialog.Builder( mContext );
                    adb.setPositiveButton( R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick( DialogInterface arg0, int arg1 ){
                            arg0.dismiss();
                            onBackPressed();
                        }
                    } );
                    adb.setTitle( R.string.gd_list_fail_title );
                    adb.setMessage( R.string.gd_list_fail_msg);
                    AlertDialog alert = adb.create();
                    alert.setCancelable( false );
                    alert.show();
                }
            } );

            break;
        case 1:
            NLog.d( "Download - Error=" + message );
            break;
        case 2:
            NLog.d( "Upload - Error=" + message );
            break;
        // Backup failure: the message text decides between the illegal-character alert and the
        // generic upload failure alert.
        case 3:
        	runOnUiThread( new Runnable(){

                @Override
                public void run(){     
                	isLoading = false;

                    if(message.contains( "Illegal character" )){
                        String title = getString( R.string.gd_illegal_character_title );
                        String description = getString( R.string.gd_illegal_character_msg );
                        CommonUtils.showAlert( LinkToGDActivity.this, description, title );
                    }else{
                        String title = getString( R.string.gd_upload_fail_title );
                        String description = getString( R.string.gd_upload_fail_msg );
                        CommonUtils.showAlert( LinkToGDActivity.this, description, title );
                    }

                }

            });
        	NLog.d( "BackUp - Error=" + message );
            break;
        case 4:
            NLog.d( "requestDriveImage onError index="+ index+"errorMsg="+message);
            // Only cover failures are recorded, as a null bitmap so getView keeps the placeholder;
            // a failed preview just closes the loading dialog below.
            if(para.getString( "downloadType" ).equals( "cover" )){
                runOnUiThread( new Runnable()
                {
                    @Override
                    public void run(){
                        // index is the position of the failed id within the list sent with the
                        // request.
                        ArrayList<String> driveIdList = para.getStringArrayList( "driveIdList" );
                        if(driveIdList!=null){
                            mGDAdapter.addCoverBitmap( driveIdList.get( index ), null );
                        }
                    }
                } );
            }
            break;
        case 5:
            NLog.d( "Rename - Error=" + message );
            runOnUiThread( new Runnable()
            {
                @Override
                public void run(){
                	isLoading = false;
                    String failMsg = getString( R.string.gd_fail_msg, getString( R.string.gd_edit_name ) );
                    String failTitle = getString( R.string.gd_fail_title, getString( R.string.gd_edit_name ) );
                    CommonUtils.showAlert(LinkToGDActivity.this, failMsg, failTitle);
                }
            } );
            break;
        case 6:
            NLog.d( "Delete - Error=" + message );
            runOnUiThread( new Runnable()
            {
                @Override
                public void run(){
                	// Rebuilds the drive command bar for the unchanged selection before the alert.
                	setCommandMode(true);
                	isLoading = false;
                    String failMsg = getString( R.string.gd_fail_msg, getString( R.string.gd_delete ) );
                    String failTitle = getString( R.string.gd_fail_title, getString( R.string.gd_delete ) );
                    CommonUtils.showAlert(LinkToGDActivity.this, failMsg, failTitle);
                }
            } );
            break;
        default:
            break;
        }
        
        // onError 시에 프로그레스 다이얼로그 종료 처리
        runOnUiThread( new Runnable()
        {
            @Override
            public void run(){
                // Runs for every task type, including cover-image failures that had no dialog of
                // their own.
                mGoogleLoadingDialog.dismiss();
            }
        } );
    }

    /**
     * Fires once all images of a task 4 request are done: for covers the whole drive list is
     * redrawn, for a preview the pages are shown in GooglePreviewDialog.
     */
    @Override
    public void onCompleteAll(int taskType, Bundle para, Object result){
        if(isFinishing()){
            return;
        }
        switch( taskType ){
        case 4:
            String downType = para.getString( "downloadType" );
            NLog.d( "downType=" + downType + "para.getString( Drive.KEY_COVER_URI )=" + para.getString( "coverUri" ) );
            if(downType.equals( "cover" )){
                NLog.d( "onCompleteAll" );
                runOnUiThread( new Runnable()
                {
                    @Override
                    public void run(){
                        ArrayList<String> driveIdList = para.getStringArrayList( "driveIdList" );
                        if(driveIdList!=null){
                            mGDAdapter.notifyDataSetChanged();
                        }
                    }
                } );
            }else if(downType.equals( "preview" )){
                runOnUiThread( new Runnable()
                {
                    @Override
                    public void run(){
                        mGoogleLoadingDialog.dismiss();
                        ArrayList list = (ArrayList)result;
                        Object coverUri = para.getString( "coverUri" );
                        // Without a coverUri in the bundle, the image at coverIndex is moved out
                        // of the page list to serve as the cover; when coverIndex is -1 or past
                        // the end, a default drawable is used. Example: three images with
                        // coverIndex 0 give that cover plus two pages.
                        if(coverUri == null){
                        	if(para.getInt( "coverIndex" ) != -1 && list.size() > para.getInt( "coverIndex" ) ){
                        		coverUri = list.get(para.getInt( "coverIndex" ));
                        		list.remove(para.getInt( "coverIndex" ));
                        	}
                        	else
                        	{
                        		coverUri = "drawable://2131230956";
                        	}
                        }
                        // position was stored by mGDPreviewClickListener and picks the drive item
                        // whose details the dialog shows.
                        int position = para.getInt( "position" );
                        DriveNoteBookFileInfo targetObj = (DriveNoteBookFileInfo)mGDAdapter.getItem( position );
                        new GooglePreviewDialog( mContext, list, targetObj, coverUri).show();
                    }
                } );
            }
            break;
        default:
            break;
        }
    }

    /**
     * Per-item or per-task success callback; each case pairs with its onError counterpart and
     * nothing runs once the activity is finishing.
     */
    @Override
    public void onComplete(int taskType, Bundle para, int index, Object result){
        if(isFinishing()){
        	return;
        }
        switch( taskType ){
        case 0:
            final ArrayList<DriveNoteBookFileInfo> result_drive = (ArrayList<DriveNoteBookFileInfo>)result;
            ArrayList<String> gdCoverDownloadList = new ArrayList<String>();
            // A fresh adapter replaces any earlier one, so all drive selections reset, and the
            // loading dialog closes.
            mGDAdapter = new ImageThumbnailAdapter( this, result_drive );
            mGDAdapter.setEmptyView( findViewById( R.id.gd_list_empty_gd ) );
            mGDAdapter.setImageSize( item_width, item_height );
            gdListView.setAdapter( mGDAdapter );
            gdListView.setOnItemClickListener( mGDItemClickListener );
            mGoogleLoadingDialog.dismiss();
            // Items with a custom cover need their image fetched; their ids go into one task 4
            // request whose results come back by index into driveIdList.
            for(DriveNoteBookFileInfo item : result_drive){
                if( item.noteType == 0 && item.rawData.equals( "-1" ) ){
                    gdCoverDownloadList.add( item.folderDriveId );
                }
            }
            // 커버 파일 로드
            Bundle paraBundle = new Bundle();
            paraBundle.putStringArrayList( "driveIdList", gdCoverDownloadList );
            paraBundle.putString( "downloadType", "cover" );
            requestDriveImage( 4, this, paraBundle, gdCoverDownloadList );
            break;
        case 1:
        	final ArrayList<FailReport> downReports = (ArrayList<FailReport>)result;
        	// Fills the result maps before the lists are redrawn below.
        	getFailResult(false,downReports);
            NLog.d("Download - Complete");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                	// Selections are cleared on both sides and the command bars rebuilt, local
                	// last, so only the result icons remain.
                	mNotesAdapter.selectAll(false);
                	mGDAdapter.selectAll(false);
                	mNotesAdapter.notifyDataSetChanged();
                	mGDAdapter.notifyDataSetChanged();
                	setCommandMode(true);
                	setCommandMode(false);
                    ArrayList<String> notFoundDataFile = new ArrayList<String>();
                    ArrayList<String> failedList = new ArrayList<String>();
                    for(FailReport item : downReports){

                        // Titles whose data file was missing and titles that failed otherwise are
                        // listed separately; with neither, the loading dialog closes, otherwise it
                        // stays open showing the lists.
                        if( item.dataFileNotFound )
                            notFoundDataFile.add( item.title );
                        if(!item.dataFileNotFound&&item.dataFail){
                            failedList.add(item.title);
                        }
                    }
                    if(notFoundDataFile.size() == 0 && failedList.size() == 0){                        
                    	mGoogleLoadingDialog.dismiss();
                    	
                    }else{
                    	if(notFoundDataFile.size()>0){
                    		mGoogleLoadingDialog.setDataFileNotFoundList(notFoundDataFile);
                    	}
                    	if(failedList.size()>0){
                    		mGoogleLoadingDialog.setFailList(failedList, false);
                    	}
                    }
                }
            });
            break;
        case 2:
            // A notebook counts as failed if its data, any cover or any preview failed; failures
            // are listed in the loading dialog, and with none, initView reloads the drive list.
            final ArrayList<FailReport> uploadReports = (ArrayList<FailReport>)result;
            getFailResult(true,uploadReports);
            NLog.d("Update - Complete");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mGDAdapter.selectAll(false);
                    mNotesAdapter.selectAll(false);
                    setCommandMode(true);
                    setCommandMode(false);
                    ArrayList<String> failedList = new ArrayList<String>();
                    for(FailReport item : uploadReports){
                        boolean fail = item.dataFail;
                        if(item.coverFailArray!=null&&!fail){
                            for(boolean coverFail:item.coverFailArray){
                                if(coverFail){
                                    fail = true;
                                    break;
                                }
                            }
                        }
                        if(item.previewFailArray!=null&&!fail){
                            for(boolean previewFail:item.previewFailArray){
                                if(previewFail){
                                    fail = true;
                                    break;
                                }
                            }
                        }
                        if(fail)
                            failedList.add(item.title);
                    }
                    if(failedList.size()>0){
                        mGoogleLoadingDialog.setFailList(failedList, true);
                    }else{
                    	initView();
                    }
                }
            });

            break;
        // Backup data ready: with one drive notebook selected, the user confirms an overwrite and
        // then the size, and updateNoteBook replaces that folder; otherwise a single size prompt
        // leads to upLoadNoteBook. Both run as task 2.
        case 3:
            runOnUiThread( new Runnable()
            {
                @Override
                public void run(){
                    mGoogleLoadingDialog.dismiss();
                    isLoading = false;
                    ArrayList<LocalNoteBookFileInfo> list = (ArrayList<LocalNoteBookFileInfo>)result;

                    final Dialog dialog = new Dialog( mContext );
                    // 드라이브 노트가 1개 선택되어 있으면 덮어쓰기
                    if(mGDAdapter.getSelectedCount()==1){
                    	
                        dialog.setContentView( R.layout.dialog_gd_overwrite );
                        dialog.findViewById( R.id.gd_over_cancel ).setOnClickListener( new OnClickListener() {
                            @Override
                            public void onClick( View arg0 ){
                                dialog.dismiss();
                            }
                        } );

                        dialog.findViewById( R.id.gd_over_ok ).setOnClickListener( new OnClickListener() {

                            @Override
                            public void onClick( View arg0 ){
                                dialog.dismiss();
                                String title = getResources().getString( R.string.gd_overwrite_ready_title );
                                AlertDialog.Builder builder = new AlertDialog.Builder( mContext );
                                builder.setPositiveButton( R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick( DialogInterface dialog, int which ) {
                                        // The overwrite target is read when OK is pressed, from
                                        // the first selected drive notebook.
                                        String updateTargetID = mGDAdapter.getSelectedNoteBookInfo().get(0).folderDriveId;
                                        uploadAsync = updateNoteBook( 2, LinkToGDActivity.this, (ArrayList<LocalNoteBookFileInfo>)result, updateTargetID, null );
                                        mGoogleLoadingDialog.setMode( getResources().getString( R.string.gd_loading_upload ), true );
                                        mGoogleLoadingDialog.setProgress( 0 );
                                        mGoogleLoadingDialog.show();
                                        dialog.dismiss();
                                    }
                                } );
                                builder.setNegativeButton( R.string.cancel, null );
                                builder.setTitle( title );
                                if(isWifiConnected()){
                                    builder.setMessage( R.string.gd_size_overwrite_wifi_msg );
                                }else{
                                    builder.setMessage( R.string.gd_size_overwrite_msg );
                                }
                                builder.setCancelable( false );
                                AlertDialog alert = builder.create();
                                alert.getWindow().setBackgroundDrawable( new ColorDrawable( Color.TRANSPARENT ) );
                                alert.show();
                            }
                        } );

                        dialog.setTitle( R.string.gd_overwrite_title );
                        TextView msg = (TextView)dialog.findViewById( R.id.gd_overwrite_msg );
                        msg.setText( R.string.gd_overwrite_notes_msg );
                        ImageView from_img = (ImageView)dialog.findViewById( R.id.gd_over_from_img );
                        ImageView to_img = (ImageView)dialog.findViewById( R.id.gd_over_to_img );
                        from_img.setImageResource( R.drawable.icon_gd_alert_overwrite_neo );
                        to_img.setImageResource( R.drawable.icon_gd_alert_overwrite_gd );
                        dialog.setCancelable( false );
                        dialog.show();
                        
                    }else{
                    	
                        String title = getResources().getString( R.string.gd_upload_ready_title );
                        AlertDialog.Builder builder = new AlertDialog.Builder( mContext );
                        builder.setPositiveButton( R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick( DialogInterface dialog, int which ){
                                uploadAsync = upLoadNoteBook( 2, LinkToGDActivity.this, (ArrayList<LocalNoteBookFileInfo>)result, null );
                                mGoogleLoadingDialog.setMode( getResources().getString( R.string.gd_loading_upload ), true );
                                mGoogleLoadingDialog.setProgress( 0 );
                                mGoogleLoadingDialog.show();
                                dialog.dismiss();
                            }
                        } );
                        builder.setNegativeButton( R.string.cancel, null );
                        builder.setTitle( title );
                        if(isWifiConnected()){
                            builder.setMessage( R.string.gd_size_upload_wifi_msg );
                        }else{
                            builder.setMessage( R.string.gd_size_upload_msg );
                        }
                        builder.setCancelable( false );
                        AlertDialog alert = builder.create();
                        alert.getWindow().setBackgroundDrawable( new ColorDrawable( Color.TRANSPARENT ) );
                        alert.show();
                    }
                    // Debug logging of the prepared data and preview buffers for each notebook.
                    for(LocalNoteBookFileInfo item:list){
                        if(item.dataBuffer!=null)
                            NLog.d( "AsyncProgressDriveListener onComplete ="+item.dataBuffer.getName()+";"+item.dataBuffer.getPath()+"info.countPreview="+item.countPreview );
                        if(item.previewBufferList.size()>0)
                            NLog.d( "AsyncProgressDriveListener onComplete info.previewBufferList="+item.previewBufferList.get( 0 ).getName()+";"+item.previewBufferList.get(0).getPath() );
                    }
                }
            } );
            break;
        case 4:
            if(para.getString( "downloadType" ).equals( "cover" )){
                runOnUiThread( new Runnable()
                {
                    @Override
                    public void run(){
                        ArrayList<String> driveIdList = para.getStringArrayList( "driveIdList" );
                        if(driveIdList!=null){
                            // Stores the bitmap for the folder at this index and rebinds only
                            // visible rows with that folder id; rows off screen pick it up when
                            // next bound.
                            mGDAdapter.addCoverBitmap( driveIdList.get( index ), (Bitmap)result );
                            for(int i = 0; i<mGDAdapter.getCount(); i++){
                                if(driveIdList.get( index ).equals( ((DriveNoteBookFileInfo)mGDAdapter.getItem( i )).folderDriveId )){
                                    invalidateItem( gdListView, i );
                                }
                            }
                        }
                    }
                } );
            }
            break;
        case 5:
            runOnUiThread( new Runnable()
            {
                @Override
                public void run(){
                    // Rename done: the drive list is reloaded rather than patched in place, and
                    // the drive-side command bar update runs last.
                    mGDAdapter.selectAll( false );
                    initView();
                    setCommandMode( false );
                    setCommandMode( true );
                    isLoading = false;
                }
            } );
            break;
        case 6:
        	NLog.d("Delete - Complete");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Delete done: clears the drive selection and reloads the list the same way,
                    // then rebuilds the command bars with the local side last.
                    mGDAdapter.selectAll(false);
                    initView();
                    isLoading = false;
                    mNotesAdapter.notifyDataSetChanged();
                    mGDAdapter.notifyDataSetChanged();
                    setCommandMode( true );
                    setCommandMode( false );
                }
            });
            break;
        default:
            break;
        }
    }

    /**
     * Progress from downloads (1) and uploads (2) switches the loading dialog to a titled bar with
     * the new value; backup (3) returns it to the plain busy state.
     */
    @Override
    public void onProgress(int taskType, final int progress){
        if(isFinishing()){
            return;
        }
        switch( taskType ){
        case 1:
            runOnUiThread( new Runnable()
            {
                @Override
                public void run(){
                    mGoogleLoadingDialog.setMode( getResources().getString( R.string.gd_loading_download ), true );
                    mGoogleLoadingDialog.setProgress( progress );
                }
            } );
            break;
        case 2:
            runOnUiThread( new Runnable()
            {
                @Override
                public void run(){
                    mGoogleLoadingDialog.setMode( getResources().getString( R.string.gd_loading_upload ), true );
                    mGoogleLoadingDialog.setProgress( progress );
                }
            } );
            break;
        case 3:
            runOnUiThread( new Runnable()
            {
                @Override
                public void run(){
                    mGoogleLoadingDialog.setMode( "", false );
                }
            } );
            break;
        default:
            break;
        }
    }

    // 드라이브 노트 선택 변경 시 로컬 목록 상태 변화
    private void setGDNoteType(){
        // r is the number of selected drive notebooks. With exactly one, and fewer than two local,
        // the local list is restricted to its note type and local select-all is disabled.
        // Otherwise the restriction is lifted: two or more drive selections on the notebooks tab
        // force a switch to the note box tab, and local select-all is enabled only when nothing is
        // selected on the drive.
        int r =  mGDAdapter.getSelectedCount();
        if(r==1&&mNotesAdapter.getSelectedCount()<2){
            int item = mGDAdapter.getSelectedNoteBookInfo().get(0).noteType;
            mNotesAdapter.setSelectedNoteType( item );
            select_note.setEnabled( false );
        }else{
            if(!isNoteBox&&r>1){
                isNoteBox = true;
                btn_box.setTextColor( getResources().getColor( R.color.gd_text_section_enable ) );
                btn_box.setBackgroundColor( getResources().getColor( R.color.gd_bg_section_enable ) );
                btn_notes.setTextColor( getResources().getColor( R.color.gd_text_section_disable ) );
                btn_notes.setBackgroundColor( getResources().getColor( R.color.gd_bg_section_disable ) );
                getSupportLoaderManager().restartLoader( 0, null, this );
                mNotesAdapter.selectAll( false );
                select_note.setEnabled( false );
            }else if(r==0){
                select_note.setEnabled( true );
            }else{
                select_note.setEnabled( false );
            }
            mNotesAdapter.setSelectedNoteType( -1 );
        }
        // The local list is redrawn for its new row states, and its command bar update runs last,
        // so any tip texts it writes win.
        mNotesAdapter.notifyDataSetChanged();
        setCommandMode( true );
        setCommandMode( false );
    }
    private void setLocalNoteType(){
        // Mirror of setGDNoteType for a local selection, without any tab switch: one local
        // notebook, with fewer than two on the drive, restricts the drive list to its type.
        int r= mNotesAdapter.getSelectedCount();
        if(r==1&&mGDAdapter.getSelectedCount()<2){
            int[] selected = mNotesAdapter.getSelectedItemPositions();
            Cursor cursor = (Cursor)mNotesAdapter.getItem( selected[0] );
            int noteType = cursor.getInt( cursor.getColumnIndexOrThrow( "_type" ) );
            mGDAdapter.setSelectedNoteType( noteType );
            select_gd.setEnabled( false );
        }else{
            if(r==0){
                select_gd.setEnabled( true );
            }else{
                select_gd.setEnabled( false );
            }
            mGDAdapter.setSelectedNoteType( -1 );
        }
        mGDAdapter.notifyDataSetChanged();
        // The drive side is updated last here, the reverse of setGDNoteType.
        setCommandMode( false );
        setCommandMode( true );
    }
    // position 아이템이 화면에 보이면 해당 뷰만 다시 그리기
    private void invalidateItem(HorizontalListView listView, int position){
        // Rebinds a visible row in place by handing its current child view back to the adapter's
        // getView as convertView; the child index is position minus the first visible position,
        // e.g. first visible 5 and position 7 give child 2. Rows off screen are left to normal
        // binding.
        int start = listView.getFirstVisiblePosition();
        int end = listView.getLastVisiblePosition();
        if(position>=start&&position<=end){
            View view = listView.getChildAt( position-start );
            listView.getAdapter().getView( position, view, listView );
        }else{
            return;
        }

    }
    // 선택 개수에 따라 명령 버튼 상태 변경
    private void setCommandMode(boolean isGD){
        // Picks the command bar layout for one side from its selection count: none, exactly one,
        // or several.
        if(isGD){
            if(mGDAdapter.getSelectedCount()==0){
                setNoSelectedMode( true );
            }else if(mGDAdapter.getSelectedCount()==1){
                setSingleSelectedMode( true );
            }else{
                setMultiSelectedMode( true );
            }
        }else{
            if(mNotesAdapter.getSelectedCount()==0){
                setNoSelectedMode( false );
            }else if(mNotesAdapter.getSelectedCount()==1){
                setSingleSelectedMode( false );
            }else{
                setMultiSelectedMode( false );
            }
        }
    }
    // 이름 변경 다이얼로그의 입력 완료 처리
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event){
        // Accepts the Done action or an Enter key (key code 66) from the rename dialog; any other
        // action is also reported as handled by the final return true.
        if(actionId==EditorInfo.IME_ACTION_DONE||(event != null && event.getKeyCode() == 66))
        {
        	isLoading = false;
            name = mGoogleRenameDialog.getChangedTitle();
            if( mGoogleRenameDialog.getIsGD() == false ){
                // 로컬 노트 수정 부분
                int[] selected = mNotesAdapter.getSelectedItemPositions();
                // The previous name is read from the cursor before the dialog is dismissed, then
                // updateNotebookName validates and writes.
                int position = selected[0];
                Cursor cursor = (Cursor)mNotesAdapter.getItem( position );
                String prevName = cursor.getString( cursor.getColumnIndexOrThrow( "_name" ) );
                mGoogleRenameDialog.dismiss();
                return updateNotebookName(prevName,cursor, position);
            }else{
            	// Drive rename: unchanged text is checked before empty text, and neither shows the
            	// loading dialog; otherwise requestRename runs as task 5.
            	mGoogleRenameDialog.dismiss();
                // 드라이브 수정처리
                if( gdPrevName.equals( name ) ){
                    NLog.d( "[updateNotebookName] notebook name is not changed" );
                    return false;
                }
                if( TextUtils.isEmpty( name ) ){
                    CommonUtils.showToast( this, R.string.gd_edit_emptyname );
                    return false;
                }
                mGoogleLoadingDialog.setMode( "", false );
                mGoogleLoadingDialog.show();
                requestRename( 5, this, (DriveNoteBookFileInfo) mGDAdapter.getSelectedNoteBookInfo().get(0), name, null );
            }
        }
        return true;
    }

    //선택 했을때 click event
    private OnItemClickListener	mLocalItemClickListener	= new OnItemClickListener() {
                                                            // Disabled rows ignore clicks. With one drive
                                                            // notebook selected, a local toggle can change every
                                                            // local row's state, so the whole list is redrawn;
                                                            // otherwise only the clicked row changes and it
                                                            // alone is rebound.
                                                            @Override
                                                            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                                                            {
                                                                if(mNotesAdapter.getItemViewType( position )!=VT_DISABLE){
                                                                    //선택시 이전 작업 결과 표시 지우기
                                                                	clearResult();
                                                                    mNotesAdapter.toggleSelection( position );
                                                                    
                                                                    setLocalNoteType();
                                                                if(mGDAdapter.getSelectedCount()==1){
                                                                        mNotesAdapter.notifyDataSetChanged();
                                                                    }else{
                                                                        invalidateItem( notesListView, position );
                                                                    }
                                                                }
                                                            }
                                                        };
    private OnItemClickListener	mGDItemClickListener	= new OnItemClickListener() {
                                                            // Mirror of the local listener: with one local
                                                            // notebook selected the whole drive list is redrawn,
                                                            // otherwise only the clicked row.
                                                            @Override
                                                            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                                                            {
                                                                if(mGDAdapter.getItemViewType( position )!=VT_DISABLE){
                                                                	//선택시 이전 작업 결과 표시 지우기
                                                                	clearResult();
                                                                    mGDAdapter.toggleSelection( position );
                                                                	
                                                                    setGDNoteType();
                                                                    if(mNotesAdapter.getSelectedCount()==1){
                                                                        mGDAdapter.notifyDataSetChanged();
                                                                        
                                                                    }else{
                                                                        invalidateItem( gdListView, position );
                                                                    }
                                                                }
                                                            }
                                                        };
    private OnClickListener		mGDPreviewClickListener	= new OnClickListener() {
                                                            // Fetches a drive notebook's pages for preview as
                                                            // task 4. A custom cover, or a path equal to the
                                                            // placeholder URI, leaves coverUri out of the
                                                            // bundle, so onCompleteAll takes the cover from the
                                                            // downloaded images; a notebook with no pages only
                                                            // shows a toast.
                                                            @Override
                                                            public void onClick(View v)
                                                            {
                                                                // 드라이브 노트의 미리보기 이미지를 내려받아 보여준다
                                                            	if( !checkWifi() ){
                                                            		return;
                                                            	}

                                                                clearResult();
                                                                // The tag holds the row position set by the drive
                                                                // adapter's getView.
                                                                int fromWhere = (Integer)v.getTag();
                                                                DriveNoteBookFileInfo obj = (DriveNoteBookFileInfo)mGDAdapter.getItem( fromWhere );
                                                                int fromCover_type = obj.noteType;
                                                                String raw_data = obj.rawData;
                                                                String coverUri = "";
                                                                if(fromCover_type == 0&& raw_data.equals( "-1" )){
                                                                    coverUri = "drawable://2131230959";
                                                                }else{
                                                                    coverUri = NoteStore.Notebooks.getNoteCoverPath( LinkToGDActivity.this, fromCover_type, raw_data );
                                                                }
                                                                if(coverUri.equals( "drawable://2131230959" )){
                                                                    coverUri = null;
                                                                }

                                                                Bundle paraBundle = new Bundle();
                                                            	ArrayList<String> driveIDlistPreView = new ArrayList<String>();
                                                                driveIDlistPreView.add( obj.folderDriveId );
                                                                paraBundle.putString( "downloadType", "preview" );
                                                                paraBundle.putInt( "position", fromWhere );
                                                                
                                                                if (obj.pageCount == 0){
                                                                	CommonUtils.showToast(mContext, R.string.gd_preview_nopage);
                                                                }
                                                                else{
                                                                    
                                                                    if(coverUri!=null){
                                                                        paraBundle.putString( "coverUri", coverUri );
                                                                    }
                                                                    mGoogleLoadingDialog.setMode("", false);
                                                                	mGoogleLoadingDialog.show();
                                                                    requestDriveImage( 4, LinkToGDActivity.this, paraBundle, driveIDlistPreView );
                                                                }

                                                            }
                                                        };
    private OnClickListener		mLocalePreviewClickListener	= new OnClickListener() {
                                                            // Opens the local preview for the position stored in
                                                            // the tag by bindView.
                                                            @Override
                                                            public void onClick(View v)
                                                            {
                                                            	clearResult();
                                                                int fromWhere = (Integer)v.getTag();                        
                                                                showLocaleNotebookPages(  fromWhere );
                                                            }

                                                        };
    /**
     * Drive list adapter over DriveNoteBookFileInfo objects, holding its own selection and
     * downloaded cover bitmaps; its row states mirror the local adapter's, with the two lists'
     * roles swapped.
     */
    public class ImageThumbnailAdapter extends BaseAdapter{

        private View					mEmptyView;
        private int					mImageWidth			= -1;
        private int					mImageHeight		= -1;
        private int					selectedNoteType	= -1;
        // 아직까지 비활성화 처리가 안된 첫번째 상태인지
        private boolean				isFirstEnable		= true;
        /**
         * Folder drive id to downloaded cover bitmap; a failed download stores null.
         * showDriveNameEditDialog reads it directly.
         */
        private HashMap<String, Bitmap> mBitmapMap;
        private Context				mContext;
        /**
         * Selection by position; the constructor puts false for each position, so keys 0..n-1 all
         * exist and the index-based loops below read the right entries.
         */
        private SparseBooleanArray	selected;
        private ArrayList<DriveNoteBookFileInfo> mBookInfoList;

        public ImageThumbnailAdapter(Context context, ArrayList<DriveNoteBookFileInfo> result_drive){
            mContext = context;
            mBookInfoList = result_drive;
            mBitmapMap = new HashMap<String, Bitmap>();
            selected = new SparseBooleanArray();
            for(int i = 0; i<mBookInfoList.size(); i++){
                selected.put( i, false );
            }

        }

        public void setImageSize(int width, int height){
            mImageWidth = width;
            mImageHeight = height;
        }

        public void setEmptyView(View emptyView){
            mEmptyView = emptyView;
            updateEmptyStatus();
        }

        private void updateEmptyStatus(){
            if( mEmptyView == null ) return;
            // Same empty-state handling as the local adapter, applied to the drive tip and
            // select-all button.
            if(mBookInfoList == null || getCount() == 0){
                gd_tip_ll.setVisibility( View.INVISIBLE );
                mEmptyView.setVisibility( View.VISIBLE );
                select_gd.setVisibility( View.INVISIBLE );
            }else{
                gd_tip_ll.setVisibility( View.VISIBLE );
                mEmptyView.setVisibility( View.INVISIBLE );
                select_gd.setVisibility( View.VISIBLE );
            }
        }

        @Override
        public void notifyDataSetChanged(){
            super.notifyDataSetChanged();

            updateEmptyStatus();
        }
        //노트 박스 타입 설정
        public void setSelectedNoteType( int selectedNoteType ){
            // Re-arms the one-time scroll only when no drive notebook is selected.
            this.selectedNoteType = selectedNoteType;
            if( getSelectedCount() == 0 ){
                isFirstEnable = true;
            }else{
                isFirstEnable = false;
            }
        }
        public void addCoverBitmap(String folderDriveId,Bitmap cover){
            mBitmapMap.put( folderDriveId, cover );
        }

        /**
         * Counts true entries among positions 0..size-1.
         */
        public int getSelectedCount(){
            int count = 0;
            for(int i = 0; i<selected.size(); i++){
                if(selected.get( i )){
                    count++;
                }

            }
            return count;
        }

        /**
         * Returns selected items in list order; callers that need a single item take index 0.
         */
        public ArrayList<DriveNoteBookFileInfo> getSelectedNoteBookInfo(){
            ArrayList<DriveNoteBookFileInfo> list = new ArrayList<DriveNoteBookFileInfo>();
            for(int i = 0; i<selected.size(); i++){
                if(selected.get( i )){
                    list.add( mBookInfoList.get(i) );
                }
            }
            return list;
        }

        /**
         * First selected position, or -1 when none is selected.
         */
        public int getSelectPosition(){
			for (int i = 0; i < selected.size(); i++) {
				if (selected.get(i)) {
					return i;
				}
			}
			return -1;
		}
        public void setDriveNoteBookName(String name,int position){
            // Replaces the title of the item at position in place.
            DriveNoteBookFileInfo number = mBookInfoList.get(position);
            number.title = name;
            mBookInfoList.set( position, number );
        }

        public void selectAll(boolean isSelectAll){
            // Sets every position without notifying; callers refresh the list themselves.
            for(int i = 0; i<mBookInfoList.size(); i++){
                selected.put( i, isSelectAll );

            }
        }

        @Override
        public int getCount(){
            return mBookInfoList.size();
        }

        @Override
        public Object getItem(int position){
            return mBookInfoList.get( position );
        }

        @Override
        public long getItemId(int position){
            return 0;
        }

        /**
         * Reuses convertView when given, which invalidateItem depends on, and binds title, counts,
         * row state, result icon and cover.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent){
            View view;
            if(convertView==null){
                view = newView( parent );
            }else{
                view = (View)convertView;
            }
            ImageView imageImg = (ImageView)view.findViewById( R.id.drive_image );
            ImageView resultImg = (ImageView)view.findViewById( R.id.drive_result );
            TextView title = (TextView)view.findViewById( R.id.drive_title );
            TextView page = (TextView)view.findViewById( R.id.drive_page );
            TextView audio = (TextView)view.findViewById( R.id.drive_audio );
            TextView preView = (TextView)view.findViewById( R.id.drive_preview );
            View cover_unselect = view.findViewById( R.id.drive_unselect_cover ); 
            
            CheckBox checkBox = (CheckBox)view.findViewById( R.id.drive_chk );

            LinearLayout selected_outline = (LinearLayout)view.findViewById( R.id.drive_note_outline );
            
            DriveNoteBookFileInfo viewItem = mBookInfoList.get(position);
            String titleText = viewItem.title;
            int note_type = viewItem.noteType;
            String raw_data = viewItem.rawData;
            title.setText( titleText );
            page.setText( "" + viewItem.pageCount );
            audio.setText( "" + viewItem.audioCount);
            switch (getItemViewType( position ))
            {
            case VT_ENABLE:
                // Same one-time scroll as the local adapter, with offset (width + 10 dp) x
                // position.
                if(isFirstEnable&&selectedNoteType!=-1){
                    int scroll_final = (mImageWidth + CommonUtils.dpToPixel(mContext, 10)) * position;
                    NLog.d("scrollX final"+scroll_final);
                    gdListView.scrollTo( scroll_final,2000 );
                    isFirstEnable = false;
                }
                cover_unselect.setVisibility( View.INVISIBLE );
                selected_outline.setBackgroundResource(0);
                preView.setBackgroundResource( R.drawable.bg_default_selector );
                preView.setClickable( true);
                preView.setFocusable( true );
                checkBox.setChecked( false  );
                preView.setOnClickListener(mGDPreviewClickListener);
                break;
            case VT_SELECTED:
                cover_unselect.setVisibility( View.INVISIBLE );
                selected_outline.setBackgroundResource( R.drawable.bg_item_notebook_selected );
                preView.setBackgroundResource( 0 );
                preView.setClickable( false );
                preView.setFocusable( false );
                checkBox.setChecked( true  );
                break;
            case VT_DISABLE:
            	
                if(isFirstEnable&&selectedNoteType!=-1){
                    int scroll_final = (mImageWidth + CommonUtils.dpToPixel(mContext, 10)) * position;
                    NLog.d("scrollX to find enable"+scroll_final);
                    gdListView.scrollTo( scroll_final );
                }
                cover_unselect.setVisibility( View.VISIBLE );
                selected_outline.setBackgroundResource(0);
                preView.setBackgroundResource( 0 );
                preView.setClickable( false);
                preView.setFocusable( false );
                checkBox.setChecked( false  );
                break;
            default:
                break;
            }
            preView.setTag(Integer.valueOf( position ));
            // Icon from driveFailMap keyed by folder id: failure for true, success for false,
            // hidden when absent.
            if(driveFailMap.get( viewItem.folderDriveId )!=null){
                resultImg.setVisibility( View.VISIBLE );
                if(driveFailMap.get( viewItem.folderDriveId )){
                    resultImg.setImageResource( R.drawable.icon_gd_task_f );
                }else{
                    resultImg.setImageResource( R.drawable.icon_gd_task_s );
                }
            }else{
                resultImg.setVisibility( View.GONE );
            }

            String imageUri;
            // Custom covers use the downloaded bitmap directly and return early; until it arrives,
            // or after it failed, the placeholder URI is used.
            if(note_type == 0&& raw_data.equals( "-1" )){
                Bitmap cover = mBitmapMap.get(mBookInfoList.get( position ).folderDriveId);
                if(cover!=null){
                    imageImg.setScaleType( ScaleType.CENTER_CROP );
                    imageImg.setImageBitmap( cover );
                    return view;
                }else{
                    imageUri = "drawable://2131230959";
                }
            }else{
                imageUri = NoteStore.Notebooks.getNoteCoverPath( mContext, note_type, raw_data );
            }
            NLog.d( "getView note_type="+note_type+"rawdata="+raw_data+"imageUri="+imageUri );
            // The placeholder URI is always replaced before loading, so it is never displayed
            // itself.
            if(imageUri.equals( "drawable://2131230959" )){
                imageUri = "drawable://2131230956";
            }
            ImageLoader.getInstance().displayImage( imageUri, imageImg, options );
            return view;
        }

        private boolean isSelectedItem(int position){
            // SparseBooleanArray.get returns false for a missing key.
            return selected.get( position );
        }

        public void toggleSelection(int position){
            if(selected.get( position )){
                selected.put( position, false );
            }else{
                selected.put( position, true );
            }
        }

        private View newView(ViewGroup parent){
            View view = LayoutInflater.from( mContext ).inflate( R.layout.item_notebook_drive, parent, false );
            view.setLayoutParams( new ViewGroup.LayoutParams( mImageWidth, mImageHeight ) );
            return view;
        }
        @Override
        public int getItemViewType(int position){
            // Same decision table as the local adapter, reading the local selection count and the
            // note type set by setLocalNoteType.
            if(selectedNoteType>-1&&mNotesAdapter.getSelectedCount()==1){
                if(getSelectedCount()==1){
                    if(isSelectedItem( position )){
                        return VT_SELECTED;
                    }else{
                        return VT_DISABLE;
                    }
                }else{
                    // check note book type
                    DriveNoteBookFileInfo note = (DriveNoteBookFileInfo) getItem( position );
                    if( selectedNoteType == note.noteType ){
                        return VT_ENABLE;
                    }else{
                        return VT_DISABLE;
                    }
                }
            }else if(mNotesAdapter.getSelectedCount()>1){
                // 로컬 선택이 2개 이상 상태라면 무조건 다 비활성
                return VT_DISABLE;
            }
            if(isSelectedItem( position )){
                return VT_SELECTED;
            }else if(mNotesAdapter.getSelectedCount()==1){
                // 노트북선택 비활성화 상태
                return VT_DISABLE;
            }else{
                return VT_ENABLE;
            }

        }

        @Override
        public int getViewTypeCount(){
            return 3;
        }

    }

    // 한개도 선택 안했을때
    private void setNoSelectedMode(boolean isGD){
        // Hides the count, command bar and overwrite button for the side and shows its tip;
        // select-all stays enabled only while the other side has nothing selected. Before the
        // drive adapter exists, local select-all is disabled.
        if(isGD){
            select_gd.setText( R.string.gd_select_all );
            gd_selected_num.setVisibility( View.GONE );
            tip_gd.setVisibility( View.VISIBLE );
            gd_command.setVisibility( View.GONE );
            overwrite_gd.setVisibility( View.GONE );
            if(mNotesAdapter.getSelectedCount()>0){
                select_gd.setEnabled( false );
            }else{
                select_gd.setEnabled( true );
                tip_gd.setText( R.string.gd_tip_gd_01 );
            }

        }else{
            select_note.setText( R.string.gd_select_all );
            local_selected_num.setVisibility( View.GONE );
            tip_note.setVisibility( View.VISIBLE );
            note_command.setVisibility( View.GONE );
            overwrite_note.setVisibility( View.GONE );
            if(mGDAdapter!=null&&mGDAdapter.getSelectedCount()<=0){
                select_note.setEnabled( true );
                tip_note.setText( R.string.gd_tip_notes_01 );
            }else{
                select_note.setEnabled( false );
            }

        }
    }
    // 두개 이상 선택이 되었을때
    private void setMultiSelectedMode(boolean isGD){
        // Several selected: shows the count and command bar but disables rename, which needs
        // exactly one, and sets the other side's tip text.
        if(isGD){
            select_gd.setText( R.string.gd_select_cancel );
            gd_selected_num.setText( getResources().getString( R.string.gd_select_num, mGDAdapter.getSelectedCount() ) );
            gd_selected_num.setVisibility( View.VISIBLE );
            tip_gd.setVisibility( View.INVISIBLE );
            overwrite_gd.setVisibility( View.GONE );
            gd_command.setVisibility( View.VISIBLE );
            edit_gd.setEnabled( false );
            edit_gd.getChildAt(0).setEnabled( false );
            tip_note.setText( R.string.gd_tip_common_02 );
        }else{
            select_note.setText( R.string.gd_select_cancel );
            local_selected_num.setText( getResources().getString( R.string.gd_select_num, mNotesAdapter.getSelectedCount() ) );
            local_selected_num.setVisibility( View.VISIBLE );
            tip_note.setVisibility( View.INVISIBLE );
            overwrite_note.setVisibility( View.GONE );
            note_command.setVisibility( View.VISIBLE );
            edit_note.setEnabled( false );
            edit_note.getChildAt(0).setEnabled( false );
            tip_gd.setText( R.string.gd_tip_common_02 );
        }
    }

    // 한개만 선택이 되었을때
    private void setSingleSelectedMode(boolean isGD){
        // A single selection always shows 1. When the other side also has exactly one selected,
        // both command bars are hidden and both overwrite buttons shown; otherwise this side's
        // command bar appears with rename enabled.
        Integer intExt = 1;
        if(isGD){
            select_gd.setText( R.string.gd_select_cancel );

            gd_selected_num.setText( getResources().getString( R.string.gd_select_num, intExt ) );
            gd_selected_num.setVisibility( View.VISIBLE );
            tip_gd.setVisibility( View.INVISIBLE );

            if(mNotesAdapter.getSelectedCount()==1){
                gd_command.setVisibility( View.GONE );
                note_command.setVisibility( View.GONE );
                overwrite_gd.setVisibility( View.VISIBLE );
                overwrite_note.setVisibility( View.VISIBLE );
            }else{
                gd_command.setVisibility( View.VISIBLE );
                edit_gd.setEnabled( true );
                edit_gd.getChildAt(0).setEnabled( true );
                overwrite_gd.setVisibility( View.GONE );
                overwrite_note.setVisibility( View.GONE );
                tip_note.setText( R.string.gd_tip_common_01 );
            }
        }else{
            select_note.setText( R.string.gd_select_cancel );
            local_selected_num.setText( getResources().getString( R.string.gd_select_num, intExt ) );
            local_selected_num.setVisibility( View.VISIBLE );
            tip_note.setVisibility( View.INVISIBLE );
            if(mGDAdapter.getSelectedCount()==1){
                gd_command.setVisibility( View.GONE );
                note_command.setVisibility( View.GONE );
                overwrite_gd.setVisibility( View.VISIBLE );
                overwrite_note.setVisibility( View.VISIBLE );
            }else{
                note_command.setVisibility( View.VISIBLE );
                edit_note.setEnabled( true );
                edit_note.getChildAt(0).setEnabled( true );
                overwrite_gd.setVisibility( View.GONE );
                overwrite_note.setVisibility( View.GONE );
                tip_gd.setText( R.string.gd_tip_common_01 );
            }
        }
    }

    /**
     * Deletes the currently selected local rows in the background, then refreshes both lists and
     * reports how many were deleted.
     */
    private class LocalNotebookDeletTask extends AsyncTask<String, Integer, Integer>{

        @Override
        protected Integer doInBackground(String... params){

            // Ids are read from the adapter when the task runs, not when it was created.
            long[] ids = mNotesAdapter.getSelectedItemIds();
            int count = 0;
            try{
                for(long id: ids){
					// Sums what each delete call returns; a SQLiteException stops the loop and the
					// count so far is returned.
					count += isNoteBox ? NoteStore.Archives.deleteArchive( getContentResolver(), id ) : NoteStore.Notebooks.deleteNote( LinkToGDActivity.this, id ); 
                }
            }catch(SQLiteException e){
				e.printStackTrace();
            }

            return count;
        }
        
        @Override
        protected void onPreExecute(){
            super.onPreExecute();
        	// Shows the busy dialog on the main thread before the background work begins.
        	mGoogleLoadingDialog.setMode( "", false );
        	mGoogleLoadingDialog.show();
        }

        @Override
        protected void onPostExecute(Integer result){
            super.onPostExecute( result );
            // Runs on the main thread after the deletions: clears the local selection, rebuilds
            // the command bars with the drive side last, clears isLoading and shows the count in a
            // toast.
            mNotesAdapter.selectAll( false );
            mNotesAdapter.notifyDataSetChanged();
            mGDAdapter.notifyDataSetChanged();
            setCommandMode( false );
            setCommandMode( true );
            isLoading = false;
            mGoogleLoadingDialog.dismiss();
            String description = getString( R.string.t_notebook_deleted, result );
            CommonUtils.showToast(LinkToGDActivity.this, description);
        }
    }
    private void showLocaleNotebookPages(int position){
        // Previews a local notebook: one with no pages only gets an alert; otherwise its details
        // go into a DriveNoteBookFileInfo so GooglePreviewDialog is shared with the drive preview.
        Cursor cursor = (Cursor)mNotesAdapter.getItem( position );
        int pages = cursor.getInt( cursor.getColumnIndexOrThrow( "page_count" ) );
        if(pages == 0){
            AlertDialog.Builder adb = new AlertDialog.Builder( this );
            adb.setMessage( R.string.d_no_pages );
            adb.setTitle( R.string.d_no_pages_title );
            adb.setPositiveButton( R.string.ok, null );
            AlertDialog alertDialog = adb.create();
            alertDialog.show();
            return;
        }
        ArrayList<Object> uriList = new ArrayList<Object>();
        long id = cursor.getLong( cursor.getColumnIndex( "_id" ) );
        int audioCount  = NoteStore.VoiceMemos.getVoiceMemoFileCount(getContentResolver(), id);
        int type;
        String description;
        String coverUri;
        long dateCreated;
        long dateModified;
        // Both branches read the same columns from the current row.
        if(isNoteBox){
            type = cursor.getInt( cursor.getColumnIndexOrThrow( "_type" ) );
            coverUri = cursor.getString( cursor.getColumnIndex( "cover" ) );
            description = cursor.getString( cursor.getColumnIndexOrThrow( "_name" ) );
            dateCreated = cursor.getLong( cursor.getColumnIndexOrThrow( "date_created" ) );
            dateModified = cursor.getLong( cursor.getColumnIndexOrThrow( "date_modified" ) );
        }else{
            type = cursor.getInt( cursor.getColumnIndexOrThrow( "_type" ) );
            coverUri = cursor.getString( cursor.getColumnIndex( "cover" ) );
            description = cursor.getString( cursor.getColumnIndexOrThrow( "_name" ) );
            dateCreated = cursor.getLong( cursor.getColumnIndexOrThrow( "date_created" ) );
            dateModified = cursor.getLong( cursor.getColumnIndexOrThrow( "date_modified" ) );
        }
        coverUri = NoteStore.Notebooks.getNoteCoverPath( this, type, coverUri );
        // 첫 페이지와 마지막 페이지 이미지 경로
        ArrayList<NNPage> pageList = NoteStore.Pages.getPagesSortByModifiedTime( getContentResolver(), id );
        // Pages come back ordered by modified time; one page yields a single rendering path, more
        // yield the first and last. Example: five pages give two images.
        NNPage page = pageList.get( 0 );
        if(pages == 1){
            String path = ImageLoaderUtils.makeNotePageRenderingPath( mContext, page.notebook_type, page.page_number, page._id, page.date_modified );
            uriList.add( path );
            
        }else{
        	String path = ImageLoaderUtils.makeNotePageRenderingPath( mContext, page.notebook_type, page.page_number, page._id, page.date_modified );
            uriList.add( path );

            page = pageList.get( pageList.size() - 1 );
            path = ImageLoaderUtils.makeNotePageRenderingPath( mContext, page.notebook_type, page.page_number, page._id, page.date_modified );
            uriList.add( path );

        }
        DriveNoteBookFileInfo info = new DriveNoteBookFileInfo();
        info.title = description;
        info.noteType = type;
		info.audioCount = audioCount;
        info.pageCount = pages;
        info.createTime = dateCreated;
        info.lastModifiedTime = dateModified;

        new GooglePreviewDialog( mContext, uriList, info, (Object)coverUri ).show();
    }
    
    /**
     * Builds a 2048 x 2048 rendering path stamped with the current time in seconds and decodes it
     * with loadImageSync, which blocks the calling thread.
     */
    private Bitmap createBitmap( int noteType, long notebookId, int pageNumber){
    	Bitmap bitmap = null;
	    String	thumbnailFullPath = ImageLoaderUtils.makeNotePageRenderingPath( mContext, noteType, pageNumber, notebookId, 2048, 2048, System.currentTimeMillis() / 1000 );
    	bitmap = ImageLoader.getInstance().loadImageSync(thumbnailFullPath);
    	
    	return bitmap;
    }	
    /**
     * Checks only the Wi-Fi network; callers use it to pick the size warning text, while checkWifi
     * decides whether drive work may start.
     */
    boolean isWifiConnected() {
    	ConnectivityManager manager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
    	NetworkInfo netInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
    	if (netInfo != null && netInfo.isConnected()) {
    		return true;
    	}else return false;
    }
}
