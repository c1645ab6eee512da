/*
 * Shows one notebook's pages, one per screen, in a swipeable pager fed by a cursor loader, and
 * keeps the shown page in step with what a connected pen is writing. Pen dots arrive through a
 * receiver that is registered in onResume. checkPageChange compares each dot's note type and page
 * number with the current ones, then posts either a notebook reload or a page jump to a
 * main-thread handler, which restarts the pages loader or moves the pager. Each pages load
 * rebuilds two position maps that later page jumps, tag loads and the edit, replay and record
 * actions read. Around the pager sit a toolbar, a radial menu, a sliding panel for transcription
 * and tags, a voice-memo bar driven by broadcasts from the recorder service, a pen colour picker
 * and several share flows.
 */
package kr.dravevel.neonote.app;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseLongArray;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.adobe.creativesdk.foundation.auth.AdobeUXAuthManager;
import com.google.android.gms.analytics.HitBuilders;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import kr.dravevel.neonote.Configuration;
import kr.dravevel.neonote.NeoNoteApplication;
import kr.dravevel.neonote.R;
import kr.dravevel.neonote.adapter.CursorFragmentPagerAdapter;
import kr.dravevel.neonote.audio.AudioSetting;
import kr.dravevel.neonote.audio.RecorderCtrlService;
import kr.dravevel.neonote.ctrl.AdobeSynchronizationCtrl;
import kr.dravevel.neonote.ctrl.ShareAsyncTaskFactory;
import kr.dravevel.neonote.dialog.ColorPickerCustomView;
import kr.dravevel.neonote.dialog.EditPageTutorialDialogFragment;
import kr.dravevel.neonote.dialog.ShareDialogFragment;
import kr.dravevel.neonote.dialog.ShareDocTypeDialogFragment;
import kr.dravevel.neonote.dialog.ShareFormatDialogFragment;
import kr.dravevel.neonote.fragment.PageTagListFragment;
import kr.dravevel.neonote.fragment.PageTranscribeFragment;
import kr.dravevel.neonote.fragment.SettingTranscribeFragment;
import kr.dravevel.neonote.model.NNNotebook;
import kr.dravevel.neonote.model.PenInfo;
import kr.dravevel.neonote.provider.NoteStore;
import kr.dravevel.neonote.renderer.global.GlobalValue;
import kr.dravevel.neonote.renderer.structure.NColor;
import kr.dravevel.neonote.report.SendReportAsyncTask;
import kr.dravevel.neonote.service.IPenDotReceiver;
import kr.dravevel.neonote.util.CommonUtils;
import kr.dravevel.neonote.util.Constants;
import kr.dravevel.neonote.util.ImageLoaderUtils;
import kr.dravevel.neonote.util.PrefHelper;
import kr.dravevel.neonote.util.ServiceBindingHelper;
import kr.dravevel.neonote.widget.HackyViewPager;
import kr.dravevel.neonote.widget.MagicTextView;
import kr.dravevel.neonote.widget.RayMenu;
import kr.dravevel.neonote.widget.SlidingUpPanelLayout;
import kr.dravevel.sdk.ink.structure.DotType;
import kr.dravevel.sdk.util.NLog;

/**
 * Acts as its own Handler.Callback, so every message posted to mHandler is handled in
 * handleMessage on the thread that created the handler in onCreate. It also receives loader
 * results for both page and tag queries, and callbacks from the share dialogs, the colour picker,
 * the tutorial dialog and taps on the page view.
 */
public class PageDetailActivity extends BaseActivity implements
        LoaderManager.LoaderCallbacks<Cursor>,
        Handler.Callback,
        ShareFormatDialogFragment.OnShareFormatSelectedListener,
        ShareDialogFragment.OnShareAppSelectedListener,
        PageRenderFragment.OnDrawableViewTapListener,
        ColorPickerCustomView.OnColorPickerChangedListener,
        EditPageTutorialDialogFragment.OnGuideDlgDismissListener,
        ShareDocTypeDialogFragment.OnShareDocTypeSelectedListener
{
    /**
     * Request codes passed to requestPermissions and matched in onRequestPermissionsResult. Each
     * code leads to a different follow-up action once permission is granted: recording, replay or
     * page upload.
     */
    public final static int REQ_RECORD_PERMISSION = 4099;
    public final static int REQ_EXTERNAL_REPLAY_DETAIL_PERMISSION = 4100;
    public final static int REQ_EXTERNAL_ADOBECC_PUI_SYNC_PERMISSION = 8193 ;
    public final static int REQ_PAGE_CHANGE = 32670;

    /**
     * Request ids handed to the share dialogs. They identify which dialog a selection came from.
     */
    private static final int REQ_SHARE_FORMAT = 100;
    private static final int REQ_SHARE_APP = 101;

    /**
     * Ids that onCreateLoader and onLoadFinished switch on. The pages loader and the tags loader
     * run independently, and each delivers its own cursor.
     */
    private static final int LOADER_FOR_PAGES = 0;
    private static final int LOADER_FOR_TAGS = 1;
    private static final int LOADER_FOR_NEW_PAGES =  2;

    /**
     * Message kinds for handleMessage. removeMessages is called with these values to cancel one
     * pending kind without touching the others.
     */
    private static final int MESSAGE_PAGE_CHANGE = 0;
    private static final int MESSAGE_NOTEBOOK_CHANGE = 1;
    private static final int MESSAGE_SCREEN_OFF = 3;
    private static final int MESSAGE_WRITING = 2;

    /**
     * Posted with a 5-second delay when the title or the menu control is pressed, and removed when
     * the press is released, so only a long press opens the error-report prompt.
     */
    private static final int MSG_SEND_ERROR_REPORT = 1000;

    private long notebookId;
    /**
     * Type of the notebook on screen. The seal broadcast handlers set it to -1 so that the next
     * checkPageChange call always takes its notebook-switch branch.
     */
    private int curNoteType;
    /**
     * -1 means no page number is known yet. It is set from the position map in onPageChanged, or
     * directly from pen dots in checkPageChange.
     */
    private int curPageNumber = -1;
    /**
     * Pager position requested by the intent or last selected. It is -1 when the intent gave none,
     * and MoveToCurrentItemPosition then finds the page by curPageId instead.
     */
    private int curPagePosition;
    /**
     * Database _id of the page on screen. -1 means unknown.
     */
    private long curPageId = -1L;
    /**
     * Adapter count recorded at the last forced ready broadcast. It is only logged.
     */
    private int mPageCount = 0;

    // position -> page number
    private HashMap<Integer, Integer> mPageNumberToPosition;
    /**
     * Maps a cursor position to the page _id. It is rebuilt together with the page-number map on
     * every pages load, and MoveToCurrentItemPosition searches it by value to turn an id into a
     * position.
     */
    private SparseLongArray mPositionToPageId;

    /**
     * Created in onCreate with this activity as the callback. It carries page jumps, notebook
     * reloads, screen-on timing, the error-report prompt and the once-a-second recording timer.
     */
    private Handler mHandler;
    /**
     * Cursor from the latest tags load. It is null before the first load and after a loader reset,
     * and setPageTagViewVisible treats null, closed or empty as "no tags" and hides the tag bar.
     */
    private Cursor mTagCursor = null;

    /**
     * Same object as this. Anonymous listeners use it as the context for permission checks and
     * toasts.
     */
    private Activity oActivity;
    /**
     * Updated only in onConfigurationChanged. It starts at 0, which is the undefined orientation,
     * so the landscape checks fail until the first configuration change arrives.
     */
    private int orientation;

    private View mFakeActionBar;
    private ImageView mPenConnectionMenuView;

    private SlidingUpPanelLayout mSlidingPanel;
    private HackyViewPager mViewPager;
    private RayMenu mRayMenu;

    private View mTagBarContainer;
    private LinearLayout mTagLayout;

    private View mVmContainer;
    private LinearLayout mVmTab;

    private TextView mVmTimeView;
    private SeekBar mVmSeekbar;
    private ImageView mVmStopView;

    private ImageView imgColorPicker;
    private ColorPickerCustomView colorPickerView;

    /**
     * -1 while not recording. The first amplitude broadcast sets it to the service's start time,
     * and an AUDIO_ACTION status of -1 resets it. Many places test for a value above 0 to mean
     * "recording".
     */
    private long mRecordStartTime = -1L;
    private BroadcastReceiver ampBroadcastReceiver;
    private BroadcastReceiver audioFailReceiver;
    private BroadcastReceiver mVmBroadcastReceiver;
    private BroadcastReceiver ocrUseReceiver;
    private PageRenderFragmentAdapter mAdapter;

    private String notebookName= null;
    /**
     * Set when a pen page change names a page that is not in the adapter yet.
     * MoveToCurrentItemPosition retries the move after the next pages load.
     */
    private boolean isPendingPageMove = false;
    /**
     * Copied from the loader args in onCreateLoader. When true, the next pages load drops any
     * pending pen move so the page named by the new intent wins. When args is null it keeps its
     * previous value.
     */
    private boolean bNewIntent=false;
    /**
     * Toggled by tapping the page. It gates the action bar, the toolbar, the colour-picker button
     * and the tag bar.
     */
    private boolean mSoftIconShow = true;
    /**
     * Remembers that the palette was open when the icons were hidden, so onDrawableViewTap can
     * reopen it instead of showing just the button.
     */
    private boolean mColorPaletteShow = false;
	/**
	 * Read from the notebook record. While it is false, the next checkPageChange call treats any
	 * dot as a notebook switch, and that switch sets it to true.
	 */
	private boolean isSealActivated = false;
    private BroadcastReceiver adobeCCPuiReceiver;
    private BroadcastReceiver postcardPuiReceiver;

    private LinearLayout toolbar_layout;
    private LinearLayout toolbar_inner_layout;

    private TextView mCheckerText_top, mCheckerText_bot;
    private View voiceMemo;

    /**
     * Same as the four-argument form without starting a new task.
     */
    public static void startPageDetailActivity( Context context, long notebookId, long pageDBId)
    {
        startPageDetailActivity( context, notebookId, pageDBId, false);
    }

    /**
     * The intent carries only notebookId and pageId, never pagePosition. The receiving side
     * therefore starts with curPagePosition at -1 and finds the page by its database id.
     * FLAG_ACTIVITY_NEW_TASK is needed when the given context is not an activity.
     */
    public static void startPageDetailActivity( Context context, long notebookId, long pageDBId, boolean isFullTask)
    {
        Intent intent = new Intent( context, PageDetailActivity.class);
        intent.putExtra( "notebookId", notebookId);
        intent.putExtra( "pageId", pageDBId);

        if( isFullTask)
        {
            intent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        context.startActivity( intent);

        NLog.d("PageDetailActivity startPageDetailActivity notebookId=" + notebookId +"curPageId"+pageDBId);
    }

    /**
     * Registered through LocalBroadcastManager in onCreate, so only broadcasts sent inside this
     * process reach it. It routes the two actions to their handlers.
     */
    private BroadcastReceiver mNotePageChangedReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive( Context context, Intent intent)
        {
            String action = intent.getAction();

            if( "kr.dravevel.neonote.broadcast.action.write_page_changed".equals( action))
            {
                onWritePageChanged( intent);
            }
            else if( "kr.dravevel.neonote.broadcast.action.seal_activate_status".equals( action))
            {
                onNoteSealActivateStatus( intent);
            }
        }
    };

    /**
     * Works as a toggle. If anything is on the back stack (the settings fragment pushed from the
     * transcription screen), it is popped to return. Otherwise the transcription fragment for the
     * current page replaces the panel content without being added to the back stack. The panel is
     * expanded in both cases.
     */
    private View.OnClickListener mOnClickTranscribe = new View.OnClickListener()
    {
        @Override
        public void onClick( View v)
        {

            // The id is read before any fragment change, from the adapter row at the pager's
            // current item.
            final long pageDBId = mAdapter.getItemId( mViewPager.getCurrentItem());

            if(  getSupportFragmentManager().getBackStackEntryCount()!= 0)
            {
                getSupportFragmentManager().popBackStack();
            }
            else
            {
                PageTranscribeFragment fragment = new PageTranscribeFragment();
                // init must run before the transaction so the fragment knows which page to
                // transcribe when it is attached.
                fragment.init( pageDBId);


                FragmentManager fragmentManager =getSupportFragmentManager();
                // commitAllowingStateLoss lets this run even after the activity state has been
                // saved, at the cost of losing the change if the activity is later restored.
                fragmentManager.beginTransaction()
                        .replace( R.id.sliding_panel_container, fragment, "PageTranscribeFragment")
                        .commitAllowingStateLoss();
            }
            expandPanel();
        }
    };

    Fragment lastFragment =null;
    /**
     * Opens the tag list for the current page in the sliding panel and expands the panel.
     */
    private View.OnClickListener mOnClickTag = new View.OnClickListener()
    {
        @Override
        public void onClick( View v)
        {
            PageTagListFragment fragment = PageTagListFragment.newInstance( mAdapter.getItemId( mViewPager.getCurrentItem()));

            // A non-empty back stack means the transcription screen is showing something pushed.
            // The transcription fragment is removed by tag and the stack is popped, so the tag
            // list replaces a clean container.
            if(  getSupportFragmentManager().getBackStackEntryCount()> 0)
            {
                getSupportFragmentManager().beginTransaction().remove( getSupportFragmentManager().findFragmentByTag( "PageTranscribeFragment")).commitAllowingStateLoss();
                getSupportFragmentManager().popBackStack();
            }

            // The action bar is forced visible so its home button is reachable over the expanded
            // panel.
            setFakeActionBarShown( true);
            getSupportFragmentManager().beginTransaction()
                    .replace( R.id.sliding_panel_container, fragment, "PageTagListFragment")
                    .commitAllowingStateLoss();
            expandPanel();
        }

    };
    boolean tempVoiceValue=true;
    /**
     * On Android M and later both RECORD_AUDIO and WRITE_EXTERNAL_STORAGE must be granted. Only
     * the missing ones are requested, and onRequestPermissionsResult with REQ_RECORD_PERMISSION
     * starts recording once the grants arrive. Earlier versions record straight away.
     */
    private View.OnClickListener mOnClickVoiceMemo = new View.OnClickListener()
    {
        @Override
        public void onClick( View v)
        {
            // 마쉬멜로우 이상에는 권한을 체크해야 한다.
            if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            {
                int recordPermissionCheck = ContextCompat.checkSelfPermission(oActivity, Manifest.permission.RECORD_AUDIO);
                int storagePermissionCheck = ContextCompat.checkSelfPermission(oActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE);

                if( recordPermissionCheck == PackageManager.PERMISSION_GRANTED && storagePermissionCheck == PackageManager.PERMISSION_GRANTED)
                {
                    startRecord();
                }
                else
                {
                    // These rationale flags are only logged. The request is made either way.
                    boolean bRecordRequestPermission = ActivityCompat.shouldShowRequestPermissionRationale(oActivity, Manifest.permission.RECORD_AUDIO);
                    boolean bStorageRequestPermission = ActivityCompat.shouldShowRequestPermissionRationale(oActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    List<String> listPermission = new ArrayList<>();

                    NLog.d("RECORD_AUDIO = " + bRecordRequestPermission + "STORAGE=" + bStorageRequestPermission );


                    // Only denied permissions go into the request, so it holds one or two entries.
                    // onRequestPermissionsResult treats a single granted entry as enough, because
                    // the other permission was already held.
                    if( recordPermissionCheck == PackageManager.PERMISSION_DENIED)
                    {
                        listPermission.add( Manifest.permission.RECORD_AUDIO);
                    }

                    if( storagePermissionCheck == PackageManager.PERMISSION_DENIED)
                    {
                        listPermission.add( Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    }

                    if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    {
                        requestPermissions( listPermission.toArray( new String[listPermission.size()]), REQ_RECORD_PERMISSION);
                    }
                }
            }
            else
            {
                startRecord();
            }
        }
    };

    /**
     * Replay needs storage permission on M and later. The check value is computed on every version
     * but only consulted there.
     */
    private View.OnClickListener mOnClickReplay = new View.OnClickListener()
    {
        @Override
        public void onClick( View v)
        {
            int permissionCheck= ContextCompat.checkSelfPermission( oActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE);

            if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            {
                if( permissionCheck == PackageManager.PERMISSION_GRANTED)
                {
                    startReplay();
                }
                else
                {
                    List<String> listPermission = new ArrayList<>();

                    listPermission.add( Manifest.permission.WRITE_EXTERNAL_STORAGE);

                    requestPermissions( listPermission.toArray( new String[listPermission.size()]), REQ_EXTERNAL_REPLAY_DETAIL_PERMISSION);
                }
            }
            else
            {
                startReplay();
            }
        }
    };

    /**
     * The chosen format comes back through onShareFormatSelected.
     */
    private View.OnClickListener mOnClickShare = new View.OnClickListener()
    {
        @Override
        public void onClick( View v)
        {
            showShareFormatDialog();
        }
    };

    /**
     * Switching to edit mode finishes this activity, so any running recording is stopped first.
     */
    private View.OnClickListener mOnClickEdit = new View.OnClickListener()
    {
        @Override
        public void onClick( View v)
        {
            // 음성녹음 중이면 녹음을 중지하고 edit 모드로 전환할지 묻는다.
            if( mRecordStartTime > 0 && PrefHelper.getInstance( PageDetailActivity.this).getShowEditStopVoiceDialg())
            {
                // The checkbox layout becomes the dialog's custom view. Both buttons read its
                // state, so either choice can turn the dialog off for the future.
                View view = getLayoutInflater().inflate( R.layout.item_not_show_again, null);
                final CheckBox checkBox = (CheckBox) view.findViewById( R.id.chk_not_show_again);

                AlertDialog.Builder builder = new AlertDialog.Builder( PageDetailActivity.this);
                builder.setTitle( R.string.edit_stop_voice_title);
                builder.setMessage( R.string.edit_stop_voice_msg);
                builder.setView( view);
                builder.setPositiveButton( R.string.edit_to_editmode, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick( DialogInterface dialog, int which)
                    {
                        if( checkBox.isChecked())
                        {
                            PrefHelper.getInstance( PageDetailActivity.this).setShowEditStopVoiceDialog( false);
                        }
                        stopRecord();

                        // Reads the row for the current pager item from the adapter's shared
                        // cursor. Moving that cursor also moves it for every other reader of the
                        // adapter cursor.
                        if( mAdapter != null && mViewPager != null)
                        {
                            Cursor cursor = mAdapter.getCursor();
                            cursor.moveToPosition( mViewPager.getCurrentItem());

                            long nbId = cursor.getLong( cursor.getColumnIndex( "notebook_id"));
                            long pageDBId = cursor.getLong( cursor.getColumnIndex( "_id"));
                            int noteType = cursor.getInt( cursor.getColumnIndexOrThrow( "notebook_type"));
                            int pageNumber = cursor.getInt( cursor.getColumnIndex( "page_number"));

                            // Opens edit mode for the same notebook, type, page number and page
                            // id, then closes this screen.
                            PageDetailEditModeActivity.startPageDetailEditModeActivityForResult( PageDetailActivity.this, nbId, noteType, pageNumber, pageDBId, false);
                            finish();
                        }
                    }
                } );
                builder.setNegativeButton( R.string.cancel, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick( DialogInterface dialog, int which)
                    {
                        if( checkBox.isChecked())
                        {
                            PrefHelper.getInstance( PageDetailActivity.this).setShowEditStopVoiceDialog( false);
                        }
                        dialog.cancel();
                    }
                });
                // Not cancelable, so the user must press a button and the checkbox state is always
                // processed.
                builder.setCancelable( false);
                builder.create().show();
            }
            else
            {
                // Without the dialog, a toast still tells the user that recording is being
                // stopped.
                if( mRecordStartTime > 0) // 음성녹음 중인 경우 음성녹음 중지를 합니다.
                {
                    CommonUtils.showToast( PageDetailActivity.this, R.string.t_edit_stop_voice);
                }
                // This is called even when nothing is recording. stopService on a service that is
                // not running returns false and does nothing.
                stopRecord();

                if( mAdapter != null && mViewPager != null)
                {
                    Cursor cursor = mAdapter.getCursor();
                    cursor.moveToPosition( mViewPager.getCurrentItem());

                    long nbId = cursor.getLong( cursor.getColumnIndex( "notebook_id"));
                    long pageDBId = cursor.getLong( cursor.getColumnIndex( "_id"));
                    int noteType = cursor.getInt( cursor.getColumnIndexOrThrow( "notebook_type"));
                    int pageNumber = cursor.getInt( cursor.getColumnIndex( "page_number"));

                    PageDetailEditModeActivity.startPageDetailEditModeActivityForResult( PageDetailActivity.this, nbId, noteType, pageNumber, pageDBId, false);
                    finish();
                }
            }
        }
    };

    /**
     * curPageId is passed along so the list can relate to the page shown here.
     */
    private View.OnClickListener mOnClickPageList = new View.OnClickListener()
    {
        @Override
        public void onClick( View v)
        {
            PageListActivity.startPageListActivity( PageDetailActivity.this, notebookId, curPageId);
        }
    };


    // NCODE Checker 용 수치
    private int success = 0; //점수
    private int rate = 0; //백지대비 성공율
    private int pageRate = 0;
    private int pageRateSum = 0;
    private int strokeCount = 0; //페이지 내의 스트로크 개수.
    private long downTs = 0; //downTime = upTime 일때를 대비하여 다운하는 타임스탬프를 저장해 둔다.
    private boolean isPageChanged = false;
    /**
     * Highest dot-to-dot speed within the current stroke. It is cleared at every pen-up.
     */
    private float maxSpeedPerStroke = 0;
    /**
     * Distance and time summed over the segments of the current stroke. They are added into the
     * per-page sums at pen-up and then cleared.
     */
    private float sumDistancePerStroke = 0f;
    private long sumTimePerStroke = 0L;
    /**
     * Per-page totals. They are cleared only when a page change was flagged, at the next pen-up or
     * pen-down.
     */
    private float maxSpeedPerPage = 0;
    private float sumDistancePerPage = 0f;
    private long sumTimePerPage = 0L;
    /**
     * Previous dot position (with its fractional part) and timestamp. Zero means there is no
     * previous dot, and speed is then not computed.
     */
    private float prevX = 0, prevY = 0; private long prevTime = 0;
    /**
     * Latest dot. It is zeroed at pen-up, so the next stroke's first dot has no previous dot and
     * no speed is measured across the gap between strokes.
     */
    private float currX = 0, currY = 0; private long currTime = 0;

    /**
     * Implements the pen service's dot callback. Binder calls from another process arrive on a
     * binder thread, so text updates go through runOnUiThread, and page or screen work is queued
     * on mHandler.
     */
    private IPenDotReceiver mReceiver = new IPenDotReceiver.Stub()
    {
        @Override
        public void onDotReceived( final int section, final int owner, final int book, final int page, final int x, final int y, int fx, int fy, final int force, final long time, final int pentype) throws RemoteException
        {
            NLog.d("PageDetailActivity onDotReceived noteType=" + book + "pageNumber=" + page);
            // Every dot first checks for a page or notebook change, so writing on another page
            // moves the pager before any statistics are taken.
            checkPageChange( book, page);

            // Pen-down posts MESSAGE_WRITING, which keeps the screen on and schedules
            // MESSAGE_SCREEN_OFF 30 seconds out. Each pen-up cancels that and schedules it again.
            // The screen therefore stays on until 30 seconds after the last pen-up.
            if(DotType.isPenActionUp(pentype)) {
                mHandler.removeMessages(MESSAGE_SCREEN_OFF);
                mHandler.sendEmptyMessageDelayed(MESSAGE_SCREEN_OFF, 30 * 1000);
            } else if(DotType.isPenActionDown(pentype)) {
                mHandler.sendEmptyMessage(MESSAGE_WRITING);
            }

            if( Configuration.NCODE_CHECKER_MODE)
            {
                prevX = currX;
                prevY = currY;
                prevTime = currTime;

                // The position combines the integer coordinate with the fraction given in
                // hundredths. For example x 12 and fx 37 give 12.37.
                currX = x + (float)fx/100f;
                currY = y + (float)fy/100f;
                currTime = time;

                if (DotType.isPenActionUp(pentype))
                {
                    // term is the time in ms from the stroke's first pen-down to this pen-up.
                    // success counts the down and move dots. The rate divides that count by one
                    // slot per 8 ms plus one: with success 50 and term 400, this is 5000 / (400/8
                    // + 1) = 5000 / 51 = 98 in integer math.
                    final int term = (int) (time - downTs);
                    rate = success * 100 / (term / 8 + 1);

                    strokeCount++;


                    pageRateSum += rate;

                    // Page rate is the average of the stroke rates on this page. Two strokes at 98
                    // and 90 give 188 / 2 = 94.
                    pageRate = pageRateSum /strokeCount;
                    NLog.d("NCODE_CHECKER_MODE success : " + success + " / term : " + term + " / upTs : " + time + " / downTs : " + downTs);

                    // The final segment up to the pen-up point counts toward both the stroke's and
                    // the page's maximum speed.
                    float moveDistance = calDistance(prevX, prevY, currX, currY);
                    float tempspeed = moveDistance / (((float)(currTime - prevTime)) / 1000f );

                    if( maxSpeedPerStroke < tempspeed)
                        maxSpeedPerStroke = tempspeed;
                    if( maxSpeedPerPage < tempspeed)
                        maxSpeedPerPage = tempspeed;

                    sumDistancePerStroke += moveDistance;
                    // Time is added only when both timestamps are set, so a zeroed previous dot
                    // adds no time.
                    if( currTime != 0 && prevTime != 0 )
                        sumTimePerStroke += (currTime - prevTime);

                    // Stroke totals are folded into the page totals before the stroke totals are
                    // reset below.
                    sumDistancePerPage += sumDistancePerStroke;
                    sumTimePerPage += sumTimePerStroke;

                    // Speed is distance divided by seconds: a distance of 6 over 300 ms gives 6 /
                    // 0.3 = 20 per second.
                    final float speedPerStroke = sumDistancePerStroke / (((float) sumTimePerStroke) / 1000f);
                    NLog.d("NCODE_CHECKER_MODE avgSpeedPerStroke : " + speedPerStroke + ",sumDistancePerStroke="+sumDistancePerStroke+",sumTimePerStroke="+sumTimePerStroke);
                    final float speedPerPage = sumDistancePerPage / (((float) sumTimePerPage) / 1000f);
                    sumTimePerStroke =0;
                    sumDistancePerStroke = 0f;

                    NLog.d("NCODE_CHECKER_MODE avgSpeedPerStroke : "+speedPerStroke);
                    // Values are copied into final locals because the fields are reset below,
                    // before the posted Runnable runs on the UI thread.
                    final float maxSpeed = maxSpeedPerStroke;
                    final float maxSpeedPage = maxSpeedPerPage;
                    final int strokeRate = rate;
                    final int pageSuccess = pageRate;

                    currX = currY = 0;
                    currTime = 0;
                    maxSpeedPerStroke = 0;
                    runOnUiThread( new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            String message;

                            // With protocol version 1 the raw force is shown. Otherwise the force
                            // is shown multiplied by 4, with the raw value in parentheses.
                            if( ServiceBindingHelper.getConnectedDeviceProtocolVer() == 1)
                            {
                                message = "Press : " + force + " \n";
                            }
                            else
                            {
                                message = "Press : " + (force * 4) + "(" + force + ") \n";
                            }

                            mCheckerText_bot.setText(message + String.format( "Success : %d %%\nPage Success : %d %%", strokeRate, pageSuccess));

                            mCheckerText_top.setText( String.format( "Owner : %d, Section : %d,\nBook : %d, page : %d, x : %d, y : %d \nStroke\nMax Speed : %.01f cm/sec\nAVG Speed : %.01f cm/sec\nPage\nMax Speed : %.01f cm/sec\nAVG Speed : %.01f cm/sec"
                                    , owner, section, book, page, x, y, maxSpeed, speedPerStroke, maxSpeedPage, speedPerPage));
                        }
                    } );

                    // If a page change was seen during this stroke, page totals are
                    // cleared once the stroke's figures have been captured, so the next
                    // stroke starts a fresh page.
                    if( isPageChanged)
                    {
                        rate = 0;
                        pageRate = 0;
                        pageRateSum = 0;
                        strokeCount = 0;
                        isPageChanged = false;
                        prevX = prevY = 0;
                        prevTime = 0;
                        sumDistancePerPage = sumDistancePerStroke =0;
                        sumTimePerPage = sumTimePerStroke = 0;
                        maxSpeedPerPage = 0;
                        NLog.d("NCODE_CHECKER_MODE isPageChanged : " + isPageChanged);
                    }

                    // Clearing success and downTs makes the next stroke count from zero, and its
                    // first pen-down sets the new start time.
                    success = 0;
                    downTs = 0;
                }
                else if( DotType.isPenActionDown(pentype))
                {
                    // Covers a page change that was flagged between strokes. Page totals are
                    // cleared here before this stroke counts its first dot.
                    if( isPageChanged)
                    {
                        success = 0;
                        rate = 0;
                        pageRate = 0;
                        pageRateSum = 0;
                        strokeCount = 0;
                        downTs = 0;
                        prevX = prevY = 0;
                        prevTime = 0;
                        sumDistancePerPage = sumDistancePerStroke =0;
                        sumTimePerPage = sumTimePerStroke = 0;
                        maxSpeedPerPage = 0;
                        isPageChanged = false;
                        NLog.d("NCODE_CHECKER_MODE isPageChanged : " + isPageChanged);
                    }
                    success++;
                    // downTs is 0 only until the first pen-down of a stroke, so later downs within
                    // a stroke do not move the start time.
                    if( downTs == 0)
                        downTs = time;
                }
                else if( DotType.isPenActionMove(pentype))
                {
                    success++;
                }

                // For down and move dots, live speed is shown whenever a previous dot exists.
                // Otherwise only the coordinates are shown.
                if( !DotType.isPenActionUp( pentype))
                {
                    if( prevX != 0 && prevY != 0 && prevTime != 0 )
                    {
                        float moveDistance = calDistance(prevX, prevY, currX, currY);
                        final float currSpeed = moveDistance / (((float)(currTime - prevTime)) / 1000f );

                        if( maxSpeedPerStroke < currSpeed)
                            maxSpeedPerStroke = currSpeed;
                        if( maxSpeedPerPage < currSpeed)
                            maxSpeedPerPage = currSpeed;

                        sumDistancePerStroke += moveDistance;
                        if( currTime != 0 && prevTime != 0 )
                            sumTimePerStroke += (currTime - prevTime);

                        NLog.d("NCODE_CHECKER_MODE currSpeed : "+currSpeed);

                        runOnUiThread( new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                String message;

                                if( ServiceBindingHelper.getConnectedDeviceProtocolVer() == 1)
                                {
                                    message = "Press : " + force + " \n\n";
                                }
                                else
                                {
                                    message = "Press : " + (force * 4) + "(" + force + ") \n\n";
                                }

                                // calDistance returns 0 for a repeated point, and a zero speed
                                // leaves the previous top text in place.
                                if( currSpeed > 0)
                                {
                                    mCheckerText_top.setText( String.format( "Owner : %d, Section : %d,\nBook : %d, page : %d, x : %d, y : %d \nCurr Speed : %.01f cm/sec", owner, section, book, page, x, y, currSpeed));
                                }
                                mCheckerText_bot.setText( message);
                            }
                        } );
                    }
                    else
                    {
                        runOnUiThread( new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                String message;
                                if( ServiceBindingHelper.getConnectedDeviceProtocolVer() == 1)
                                {
                                    message = "Press : " + force + " \n\n";
                                }
                                else
                                {
                                    message = "Press : " + (force * 4) + "(" + force + ") \n\n";
                                }
                                mCheckerText_top.setText( String.format( "Owner : %d, Section : %d,\nBook : %d, page : %d, x : %d, y : %d", owner, section, book, page, x, y));
                                mCheckerText_bot.setText( message);
                            }
                        } );
                    }
                }
            }
        }
    };


    @Override
    protected void onCreate( Bundle savedInstanceState)
    {
        // Views are built before the pages loader starts, because onLoadFinished uses the adapter,
        // the pager and the tag views. The notebook is read before initLoader because curNoteType
        // decides the sort order of the pages query.
        super.onCreate( savedInstanceState);

        //Google Analytic
        NeoNoteApplication application = (NeoNoteApplication)getApplication();
        // Sends one analytics screen view each time the activity is created.
        mTracker = NeoNoteApplication.getDefaultTracker();
        mTracker.setScreenName(PageDetailActivity.class.getSimpleName());
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        setContentView( R.layout.activity_page_detail);
        oActivity = this;

        // The platform action bar is hidden. mFakeActionBar takes its place so it can slide in and
        // out with the other controls.
        if( getActionBar() != null)
        {
            getActionBar().hide();
        }

        // Both maps start empty, so page jumps and onPageChanged return early until the first
        // pages load fills them.
        mPageNumberToPosition = new HashMap<Integer, Integer>();
        mPositionToPageId = new SparseLongArray();

        mHandler = new Handler( this);

        // Missing extras give notebook 0, position -1 and page id -1. The -1 values send
        // MoveToCurrentItemPosition down its fallback paths.
        notebookId = getIntent().getLongExtra( "notebookId", 0);
        curPagePosition = getIntent().getIntExtra( "pagePosition", -1);
        curPageId = getIntent().getLongExtra( "pageId", -1);
        NLog.d("PageDetailActivity onCreate notebookId=" + notebookId +"curPagePosition="+curPagePosition+"curPageId"+curPageId);


        // Type and seal flag from the notebook record become the baseline that checkPageChange
        // compares incoming dots against.
        NNNotebook nnNotebook= NoteStore.Notebooks.getNote( getContentResolver(), notebookId);
        curNoteType = nnNotebook.type;
        isSealActivated = nnNotebook.isSealActivated;

        initFakeActionBar();
        initSlidingPanel();
        initViewPager();
        initTagView();
        initVmView();
        initColorPicker();

        mCheckerText_top = (TextView)findViewById(R.id.text_checker_top);
        mCheckerText_bot = (TextView)findViewById(R.id.text_checker_bot);
        toolbar_layout = (LinearLayout)findViewById(R.id.toolbar_layout);
        toolbar_inner_layout = (LinearLayout)findViewById(R.id.toolbar_inner_layout);

        // The rendering thumbnail stays hidden while this screen is up. onBackPressed shows it
        // again just before leaving.
        ServiceBindingHelper.hideRenderingThumb();
        // Null args leave bNewIntent false for the first load.
        getSupportLoaderManager().initLoader( LOADER_FOR_PAGES, null, this);

        IntentFilter ampIntentFilter = new IntentFilter();
        ampIntentFilter.addAction( AudioSetting.AUDIO_AMP);

        // Amplitude updates from the recorder. Progress is the amplitude divided by 20, so 2000
        // shows as 100. The first update that arrives while not recording marks the recording as
        // started.
        ampBroadcastReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive( Context context, Intent intent)
            {
                final int amp = intent.getIntExtra( "amplitude", 0);
                mVmSeekbar.post( new Runnable()
                {
                    @Override
                    public void run()
                    {
                        mVmSeekbar.setProgress( amp /20);
                    }
                });
                // Recording state begins here, on the service's first amplitude update rather than
                // in startRecord. This also picks up a recording that was already running when the
                // screen opened.
                if( mRecordStartTime < 0)
                {
                    // The start time comes from the AUDIO_STATUS extra. The timer, the voice-memo
                    // bar and the keep-screen-on flag all follow from it.
                    mRecordStartTime = intent.getLongExtra( "AUDIO_STATUS", -1);
                    doRecordingTimeCalc( true);
                    setVmViewVisible( true);

                    if( voiceMemo.isEnabled())
                    {
                        voiceMemo.setEnabled( false);
                        updateRayMenuIcon( voiceMemo, R.drawable.btn_page_submenu_03vm_dis, R.string.rvm_voice,  false);
                        updateToolbarItem( ToolbarItem.TOOLBAR_ITEM_VOICE,false);
                    }
                }
                NLog.d( "[VoiceRecord] ampBroadcastReceiver - " + amp);
            }
        };
        registerReceiver( ampBroadcastReceiver, ampIntentFilter);

        // OCR 기능이 off되었다면 기능관련 UI를 보여주는 슬라이딩 패널을 닫아줘야 한다.
        ocrUseReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive( Context context, Intent intent)
            {
                String action = intent.getAction();

                if( action.equals("kr.dravevel.neonote.broadcast.action.pen_ocr_use_change"))
                {
                    if( !PrefHelper.getInstance( oActivity).getOCRUser())
                    {
                        if( mSlidingPanel.isPanelExpanded())
                        {
                            if( getSupportFragmentManager().getBackStackEntryCount()> 0)
                            {
                                // The settings fragment first handles its own back action. The
                                // back stack is then popped, and any exception from the pop is
                                // ignored so the panel still collapses.
                                if( getSupportFragmentManager().findFragmentByTag( "SettingTranscribeFragment")!=null)
                                {
                                    ((SettingTranscribeFragment)getSupportFragmentManager().findFragmentByTag( "SettingTranscribeFragment")).doBackPressed();
                                    try
                                    {
                                        getSupportFragmentManager().popBackStack();
                                    }
                                    catch( Exception e)
                                    {
                                    }

                                    // The overlay colour is reset to the default translucent
                                    // background, matching the other paths that close the panel.
                                    final View view = PageDetailActivity.this.findViewById( R.id.sliding_overay_bg);
                                    view.setBackgroundColor( getResources().getColor( R.color.theme_default_common_opacity_bg));

                                    mSlidingPanel.collapsePanel();
                                }
                            }
                            else if( getSupportFragmentManager().findFragmentByTag( "PageTranscribeFragment")!=null)
                            {
                                mSlidingPanel.collapsePanel();
                            }
                        }
                    }
                }
            }
        };

        IntentFilter uiIntentFilter = new IntentFilter();
        uiIntentFilter.addAction( "kr.dravevel.neonote.broadcast.action.pen_ocr_use_change");
        registerReceiver( ocrUseReceiver, uiIntentFilter);

        // 녹음 실패 브로드케스트
        IntentFilter audioFailFilter = new IntentFilter();
        // When recording fails, the voice entry is enabled again, but only if a pen is still
        // connected, matching onPenConnected and onPenDisconnected.
        audioFailReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive( Context context, Intent intent)
            {
                if( ServiceBindingHelper.isDeviceConnected())
                {
                    voiceMemo.setEnabled( true);
                    updateRayMenuIcon( voiceMemo, R.drawable.btn_page_submenu_vm, R.string.rvm_voice,  true);
                    updateToolbarItem( ToolbarItem.TOOLBAR_ITEM_VOICE, true);
                    Toast.makeText( context, R.string.audio_fail_msg, Toast.LENGTH_SHORT).show();
                }
            }
        };
        audioFailFilter.addAction( AudioSetting.AUDIO_ACTION_RECORD_FAIL);
        registerReceiver( audioFailReceiver, audioFailFilter);

        // If the Adobe auth manager already holds a login, storage permission is requested up
        // front on M and later. A grant triggers a page upload in onRequestPermissionsResult.
        if( AdobeUXAuthManager.getSharedAuthManager().isAuthenticated())
        {
            if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            {
                int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                List<String> listPermission = new ArrayList<>();

                if( permissionCheck == PackageManager.PERMISSION_DENIED)
                {
                    if( permissionCheck == PackageManager.PERMISSION_DENIED)
                    {
                        listPermission.add( Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    }

                    requestPermissions( listPermission.toArray( new String[listPermission.size()]), REQ_EXTERNAL_ADOBECC_PUI_SYNC_PERMISSION);
                }
            }
        }

        // Adobe CC 동기화 관련.
        IntentFilter ccFilter = new IntentFilter();
        ccFilter.addAction( "kr.dravevel.neonote.broadcast.action.adobecc_pui_sync");
        // Results of a sync started from the pen. They are ignored without a connected pen. A
        // need-login flag shows a dialog, and otherwise a toast reports success or failure.
        adobeCCPuiReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive( Context context, Intent intent)
            {
                if( ServiceBindingHelper.isDeviceConnected())
                {
                    boolean syncResult = intent.getBooleanExtra( "kr.dravevel.neonote.broadcast.extra.adobecc_pui_sync_result", false);
                    boolean needToLogin = intent.getBooleanExtra( "kr.dravevel.neonote.broadcast.extra.adobecc_pui_sync_need_login", false);

                    if( needToLogin)
                    {
                        AlertDialog.Builder alert = new AlertDialog.Builder( PageDetailActivity.this);
                        alert.setTitle( R.string.adobe_cc_sync_need_login_header);
                        alert.setMessage( R.string.adobe_cc_sync_need_login_body);
                        alert.setPositiveButton( R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick( DialogInterface dialog, int which)
                            {
                                dialog.dismiss();
                            }
                        });
                        alert.setCancelable( true);
                        alert.create().show();
                    }
                    else
                    {
                        CommonUtils.showToast( PageDetailActivity.this, syncResult ? R.string.adobe_cc_sync_success : R.string.adobe_cc_sync_fail);
                    }
                }
            }
        };
        registerReceiver( adobeCCPuiReceiver, ccFilter);

        IntentFilter postCardFilter = new IntentFilter();
        postCardFilter.addAction( "kr.dravevel.neonote.broadcast.action.postcard_pui");
        // A postcard request from the pen always shares with type 1 and opens the app chooser
        // directly, skipping the format dialog.
        postcardPuiReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive( Context context, Intent intent)
            {
                mShareType = 1;
                ShareDialogFragment.showShareAppsDlg( getSupportFragmentManager(), mShareType, false, REQ_SHARE_APP);
            }
        };
        registerReceiver( postcardPuiReceiver, postCardFilter);
        // The local page-change receiver is registered last and unregistered in onDestroy.
        registerNotePageChangedReceiver();
        updateActionBarPenStatusIcon();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // A new intent reuses this instance. It drops any pending pen move, reads the new extras,
        // reloads the notebook record and reloads the pages with the newIntent flag set.
        super.onNewIntent(intent);


        //Google Analytic
        NeoNoteApplication application = (NeoNoteApplication)getApplication();
        mTracker = NeoNoteApplication.getDefaultTracker();
        mTracker.setScreenName(PageDetailActivity.class.getSimpleName());
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        NLog.d("PageDetailActivity onNewIntent");

        isPendingPageMove = false;

        // A missing notebookId extra gives 0.
        long tempnotebookId = intent.getLongExtra( "notebookId", 0);
        curPagePosition = intent.getIntExtra( "pagePosition", -1);
        curPageId = intent.getLongExtra( "pageId", -1);
        NLog.d("PageDetailActivity onNewIntent notebookId=" + notebookId +"curPagePosition="+curPagePosition+"curPageId"+curPageId);

        if( notebookId!=tempnotebookId)
            notebookId =tempnotebookId;
        NNNotebook nnNotebook= NoteStore.Notebooks.getNote( getContentResolver(), notebookId);
        curNoteType = nnNotebook.type;
        isSealActivated = nnNotebook.isSealActivated;
        ServiceBindingHelper.hideRenderingThumb();
        Bundle temp = new Bundle();
        temp.putBoolean( "newIntent", true);
        // Any running load is cancelled before the restart. The newIntent flag in the args reaches
        // onCreateLoader either way.
        if( getSupportLoaderManager().getLoader( LOADER_FOR_PAGES)==null)
            getSupportLoaderManager().initLoader( LOADER_FOR_PAGES, temp, this);
        else
        {
            getSupportLoaderManager().getLoader( LOADER_FOR_PAGES).cancelLoad();
            getSupportLoaderManager().restartLoader( LOADER_FOR_PAGES, temp, this);
        }
        // This first move uses the maps from the previous load. onLoadFinished moves again once
        // the new cursor arrives.
        MoveToCurrentItemPosition();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        NLog.d("onRestart");
    }

    @Override
    public void updateActionBarPenStatusIcon() {
        // Without a registered pen the "not registered" icon is shown. Otherwise each handled
        // connection status code picks an icon, and codes not listed leave the current icon as it
        // is.
        PenInfo penInfo = NoteStore.Pens.getPenInfo( getContentResolver());
        if( penInfo == null)
        {
            mPenConnectionMenuView.setImageResource( R.drawable.btn_pen_nonregistered_selector);
        }
        else
        {
            int connectState = ServiceBindingHelper.getConnectionStatus();
            if( connectState == 5) {
                mPenConnectionMenuView.setImageResource( R.drawable.btn_pen_connect_selector);
            } else if(connectState == 4 || connectState == 3) {
                mPenConnectionMenuView.setImageResource( R.drawable.btn_pen_disconnected_selector);
            } else if(connectState == 1) {
                mPenConnectionMenuView.setImageResource( R.drawable.progress_pen_connecting);
                try {
                    // The connecting image is an animation drawable that has to be started by
                    // hand. The cast is wrapped in try so a different drawable type is logged
                    // instead of crashing.
                    AnimationDrawable penConnectingDrawable = (AnimationDrawable)mPenConnectionMenuView.getDrawable();
                    penConnectingDrawable.start();
                } catch(Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void showPageGuide()
    {
        // Shown only while the guide preference is on. The screen is locked to portrait here, and
        // onGuideDlgDismiss releases the lock.
        boolean showGuide = PrefHelper.getInstance( this).getShowEditPageGuide();

        if( !showGuide)
        {
            return;
        }

        setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        android.os.Handler handler = new android.os.Handler();
        // The dialog is added 200 ms later with commitAllowingStateLoss, so the add still goes
        // through if state has been saved in the meantime.
        handler.postDelayed( new Runnable()
        {
            @Override
            public void run()
            {
                EditPageTutorialDialogFragment dlg= new EditPageTutorialDialogFragment();
                FragmentManager fm = PageDetailActivity.this.getSupportFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                ft.add( dlg, "edit_page_tutorial_dialog_fragment");
                ft.commitAllowingStateLoss();
            }
        }, 200);
    }

    @Override
    public void onPenConnected()
    {
        super.onPenConnected();

        // The picker button appears only while the soft icons are visible. Enabling the voice
        // entry updates both the radial menu and the toolbar button.
        if( mSoftIconShow)
        {
            showColorPickerButton();
        }

        setPageTagViewVisible();
        voiceMemo.setEnabled( true);
        updateRayMenuIcon( voiceMemo, R.drawable.btn_page_submenu_vm, R.string.rvm_voice,  true);
        updateToolbarItem(ToolbarItem.TOOLBAR_ITEM_VOICE, true);
    }

    @Override
    public void onPenDisconnected()    {
        super.onPenDisconnected();
        NLog.d("[PageDetailActivity] onPenDisconnected mRecordStartTime : " + mRecordStartTime);
        // Hiding the picker button also closes an open palette. The voice entry is greyed out in
        // both the menu and the toolbar.
        hideColorPickerButton();
        setPageTagViewVisible();
        voiceMemo.setEnabled( false);
        updateRayMenuIcon( voiceMemo, R.drawable.btn_page_submenu_03vm_dis, R.string.rvm_voice,  false);
        updateToolbarItem( ToolbarItem.TOOLBAR_ITEM_VOICE,false);

    }
    private void setKeepScreenOn(boolean keepOn) {
        // Any pending screen-off is removed first, so repeated calls leave at most one pending.
        // With true, MESSAGE_SCREEN_OFF is scheduled 30 seconds out and later calls this with
        // false.
        mHandler.removeMessages(MESSAGE_SCREEN_OFF);
        mSlidingPanel.setKeepScreenOn(keepOn);
        if(keepOn) {
            mHandler.sendEmptyMessageDelayed(MESSAGE_SCREEN_OFF, 30 * 1000);
        }
    }

    private void initFakeActionBar()
    {
        mFakeActionBar = findViewById( R.id.fake_actionbar);
        findViewById( R.id.actionbar_home).setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View v)
            {
                // The fake home button behaves exactly like the system back key, including the
                // panel and menu layers in onBackPressed.
                onBackPressed();
            }
        });

        mPenConnectionMenuView = (ImageView)findViewById( R.id.actionbar_pen_connection);
        mPenConnectionMenuView.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View v)
            {
                onConnectionOptionSelected();
            }
        });
        // A long press on the pen icon gets its own action, separate from a short click.
        mPenConnectionMenuView.setLongClickable(true);
        mPenConnectionMenuView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                onLongClickConnectionOptionSelected();
                return true;
            }
        });

        // long press on the title opens the error report prompt
        findViewById( R.id.actionbar_title).setOnTouchListener( new View.OnTouchListener()
        {
            @Override
            public boolean onTouch( View v, MotionEvent event)
            {
                switch( event.getAction())
                {
                    case MotionEvent.ACTION_DOWN:
                    {
                        // The press's down time and sendEmptyMessageAtTime both use the uptime
                        // clock, so the prompt fires 5 seconds after the press unless ACTION_UP
                        // removes it first. Returning true keeps the up events coming to this
                        // listener.
                        mHandler.sendEmptyMessageAtTime( MSG_SEND_ERROR_REPORT, event.getDownTime() + 5000);
                        break;
                    }

                    case MotionEvent.ACTION_UP:
                    {
                        mHandler.removeMessages( MSG_SEND_ERROR_REPORT);
                        break;
                    }
                }

                return true;
            }
        });
    }

    private void initSlidingPanel()
    {
        mSlidingPanel = (SlidingUpPanelLayout)findViewById( R.id.sliding_panel);
        // Touch events pass to the drag view's children.
        mSlidingPanel.setEnableDragViewTouchEvents( true);

        View dragView = findViewById( R.id.drag_view);
        mSlidingPanel.setDragView( dragView);
        mSlidingPanel.setPanelSlideListener( new SlidingUpPanelLayout.PanelSlideListener()
        {
            @Override
            public void onPanelSlide( View panel, float slideOffset)
            {
                // Any slide hides the tag bar. Collapse and hide bring it back through
                // setPageTagViewVisible.
                if( mTagBarContainer.getVisibility() != View.GONE)
                {
                    mTagBarContainer.setVisibility( View.GONE);
                }
            }

            @Override
            public void onPanelExpanded( View panel)
            {
                // Once expanded, the action bar is shown so its home button can close the panel.
                setFakeActionBarShown( true);
            }

            @SuppressLint("NewApi")
            @Override
            public void onPanelCollapsed( View panel)
            {
                // On collapse the tag bar and picker button come back, the blurred background set
                // by setblurBackground is removed, the keyboard is hidden and the tag input is
                // made unfocusable.
                setPageTagViewVisible();
                showColorPickerButton();

                // setBackground exists from API 16. Older devices use the deprecated
                // setBackgroundDrawable.
                if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                {
                    mSlidingPanel.setBackground( null);
                }
                else
                {
                    mSlidingPanel.setBackgroundDrawable( null);
                }
                hideKeyboard();

                EditText tagEditText = (EditText)panel.findViewById( R.id.tag_input_form);
                if( tagEditText != null)
                {
                    tagEditText.setFocusable( false);
                }

                // With a non-empty back stack, the settings fragment is removed by its tag.
                if( getSupportFragmentManager().getBackStackEntryCount()> 0)
                {
                    getSupportFragmentManager().beginTransaction().remove( getSupportFragmentManager().findFragmentByTag( "SettingTranscribeFragment")).commitAllowingStateLoss();
                }
            }

            @Override
            public void onPanelAnchored( View panel)
            {
            }

            @Override
            public void onPanelHidden( View panelView)
            {
                setPageTagViewVisible();
            }
        });
    }

    private void hideKeyboard()
    {
        // Nothing is done when no view has focus, because the window token comes from the focused
        // view.
        View v = getCurrentFocus();
        if( v != null)
        {
            InputMethodManager imm = (InputMethodManager)getSystemService( Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow( v.getWindowToken(), 0);
        }
    }

    private void initViewPager()
    {
        // The adapter starts without a cursor. onLoadFinished swaps in the pages cursor, and every
        // selection change goes to onPageChanged.
        mAdapter = new PageRenderFragmentAdapter( this, getSupportFragmentManager(), null);

        mViewPager = (HackyViewPager)findViewById( R.id.viewpager);
        mViewPager.setAdapter( mAdapter);
        mViewPager.setOnPageChangeListener( new ViewPager.OnPageChangeListener()
        {
            @Override
            public void onPageScrollStateChanged( int state)
            {
            }

            @Override
            public void onPageScrolled( int position, float positionOffset, int positionOffsetPixels)
            {
            }

            @Override
            public void onPageSelected( int position)
            {
                onPageChanged( position);
            }
        });
    }

    private void initTagView()
    {
        mTagBarContainer = findViewById( R.id.tag_bar_container);

        mTagLayout = (LinearLayout)findViewById( R.id.tags_layout);

        // The open button reuses the same listener as the tag entry in the radial menu.
        findViewById( R.id.taglist_open).setOnClickListener( mOnClickTag);
    }

    private void initVmView()
    {
        mVmContainer = findViewById( R.id.layout_view_vm_tab);
        mVmTab = (LinearLayout) findViewById(R.id.vm_tab);
        mVmTimeView = (TextView)mVmContainer.findViewById( R.id.tv_vm_time);
        mVmSeekbar = (SeekBar)mVmContainer.findViewById( R.id.voicetool_seekbar);
        mVmStopView = (ImageView)mVmContainer.findViewById( R.id.iv_vm_stop);

        mVmStopView.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View v)
            {
                // Only asks the service to stop. The UI resets when the service broadcasts an
                // AUDIO_STATUS of -1.
                stopRecord();
            }
        });
    }

    /**
     * Each value is the index of that button among toolbar_inner_layout's children, so it must
     * follow the order of the three arrays in initToolbar. updateToolbarItem relies on that index.
     */
    private enum ToolbarItem {
        TOOLBAR_ITEM_TRANSCRIBE (0),
        TOOLBAR_ITEM_REPLAY (1),
        TOOLBAR_ITEM_VOICE (2),
        TOOLBAR_ITEM_SHARE (3),
        TOOLBAR_ITEM_TAG (4),
        TOOLBAR_ITEM_PAGE_LIST (5),
        TOOLBAR_ITEM_EDIT (6);

        private final int value;

        ToolbarItem(final int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }
    private void initToolbar() {
        // The three arrays are parallel: entry i gives the icon, the click listener and the
        // enabled state of the button at child index i.
        final int drawableRes[] = {
                R.drawable.btn_transcribe,
                R.drawable.btn_play,
                R.drawable.btn_voice,
                R.drawable.btn_share,
                R.drawable.btn_tag,
                R.drawable.btn_page_list,
                R.drawable.btn_edit};

        final View.OnClickListener mOnClickToolbarItem[] = {
                mOnClickTranscribe,
                mOnClickReplay,
                mOnClickVoiceMemo,
                mOnClickShare,
                mOnClickTag,
                mOnClickPageList,
                mOnClickEdit
        };

        // Transcribe is enabled only for OCR users and voice only while a pen is connected.
        // Because the toolbar is rebuilt on every resume, these states reflect the latest values.
        final boolean validityToolbarItem [] = {
                PrefHelper.getInstance(this).getOCRUser(),
                true,
                ServiceBindingHelper.isDeviceConnected(),
                true,
                true,
                true,
                true
        };

        if (toolbar_inner_layout != null) {
            // Old buttons are removed first, so repeated resumes do not stack duplicates.
            toolbar_inner_layout.removeAllViews();
            for (int i = 0; i < drawableRes.length ; i++) {
                Button b = new Button(this);

                final int dp30WidthtoPixel =CommonUtils.dpToPixel(this, 30);
                final int dp30HeightToPixel = CommonUtils.dpToPixel(this, 30);
                // getChildCount is read before addView, so it counts only the buttons added
                // earlier in this loop.
                final int dpToMarginPixel = toolbar_inner_layout.getChildCount() == 0 ? 0 : 20; //첫번째 버튼은 Margin이 0이고

                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp30WidthtoPixel, dp30HeightToPixel);
                lp.setMarginStart(CommonUtils.dpToPixel(this,dpToMarginPixel)); //나머지 버튼은 Margin이 20 dp이다.
                b.setLayoutParams(lp);

                b.setBackgroundResource(drawableRes[i]);
                b.setOnClickListener(mOnClickToolbarItem[i]);
                b.setEnabled(validityToolbarItem[i]);

                toolbar_inner_layout.addView(b);
            }
        }
    }

    private void initRayMenu()
    {
        // Rebuilt on every resume. Old items are cleared and new item views are inflated.
        // voiceMemo is kept in a field because connection and recording events enable and disable
        // it later.
        mRayMenu = (RayMenu) findViewById( R.id.ray_menu);
        if( mRayMenu != null)
        {
            mRayMenu.removeAllItemView();
        }

        // Inflating with the menu as parent but not attached gives each item the layout params of
        // the menu without adding it yet.
        View TranscribstView = getLayoutInflater().inflate( R.layout.item_page_menu_icon, mRayMenu, false);
        setRayMenuIcon( TranscribstView, R.drawable.btn_page_submenu_transcribe, R.string.rvm_transcribe);

        View tagView = getLayoutInflater().inflate( R.layout.item_page_menu_icon, mRayMenu, false);
        setRayMenuIcon( tagView, R.drawable.btn_page_submenu_tag, R.string.rvm_tag);

        voiceMemo = getLayoutInflater().inflate( R.layout.item_page_menu_icon, mRayMenu, false);
        setRayMenuIcon( voiceMemo, R.drawable.btn_page_submenu_vm, R.string.rvm_voice);

        View replay = getLayoutInflater().inflate( R.layout.item_page_menu_icon, mRayMenu, false);
        setRayMenuIcon( replay, R.drawable.btn_page_submenu_replay, R.string.rvm_replay);

        View share = getLayoutInflater().inflate( R.layout.item_page_menu_icon, mRayMenu, false);
        setRayMenuIcon( share, R.drawable.btn_page_submenu_share, R.string.rvm_share);

        View edit = getLayoutInflater().inflate( R.layout.item_page_menu_icon, mRayMenu, false);
        setRayMenuIcon( edit, R.drawable.btn_page_submenu_edit, R.string.edit_title);

        ViewGroup controlLayout = (ViewGroup)mRayMenu.findViewById( R.id.control_layout);

        // Same 5-second long-press error report as the title. Returning false leaves the event to
        // the menu's own handling, so taps still work.
        controlLayout.setOnTouchListener( new View.OnTouchListener()
        {
            @Override
            public boolean onTouch( View v, MotionEvent event)
            {
                switch( event.getAction())
                {
                    case MotionEvent.ACTION_DOWN:
                    {
                        mHandler.sendEmptyMessageAtTime( MSG_SEND_ERROR_REPORT, event.getDownTime() + 5000);
                        break;
                    }

                    case MotionEvent.ACTION_UP:
                    {
                        mHandler.removeMessages( MSG_SEND_ERROR_REPORT);
                        break;
                    }
                }

                return false;

            }
        });

        // Without a pen connection the voice entry starts disabled and greyed out.
        if( !ServiceBindingHelper.isDeviceConnected())
        {
            voiceMemo.setEnabled( false);
            updateRayMenuIcon( voiceMemo, R.drawable.btn_page_submenu_03vm_dis,  R.string.rvm_voice, false);
            updateToolbarItem( ToolbarItem.TOOLBAR_ITEM_VOICE,false);
        }

        // Transcribe is added only for OCR users, so the positions of the other items shift
        // depending on that preference.
        if( PrefHelper.getInstance( this).getOCRUser())
        {
            mRayMenu.addItem( TranscribstView, mOnClickTranscribe);
        }

        mRayMenu.addItem( tagView, mOnClickTag);
        mRayMenu.addItem( voiceMemo, mOnClickVoiceMemo);
        mRayMenu.addItem( replay, mOnClickReplay);
        mRayMenu.addItem( share, mOnClickShare);
        mRayMenu.addItem( edit, mOnClickEdit);

        mRayMenu.setOnRayMenuStateListener( new RayMenu.OnRayMenuStateListener()
        {
            @Override
            public void onRayMenuState( boolean isExpanded)
            {
                NLog.d("getRequestedOrientation()="+getRequestedOrientation());
                if( orientation== android.content.res.Configuration.ORIENTATION_LANDSCAPE)
                {
                    setPageTagViewVisible();
                }
            }
        });

        // Setting a listener makes the menu view clickable, so taps on it are consumed instead of
        // reaching views beneath.
        mRayMenu.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View v)
            {
            }
        });
    }

    private void setRayMenuIcon( View view, int iconRes, int titleRes)
    {
        ImageView icon = (ImageView)view.findViewById( R.id.menu_icon);
        MagicTextView title = (MagicTextView)view.findViewById( R.id.menu_title);

        icon.setImageResource( iconRes);
        title.setText( titleRes);
    }

    /**
     * Like setRayMenuIcon, and also colours the title. A true flag gives the enabled teal colour
     * and false the dimmed grey.
     */
    private void updateRayMenuIcon(View view, int iconRes, int titleRes, boolean bVoiceMemo)
    {
        ImageView icon = (ImageView)view.findViewById( R.id.menu_icon);
        MagicTextView title = (MagicTextView)view.findViewById( R.id.menu_title);

        icon.setImageResource( iconRes);
        title.setText( titleRes);
        if(bVoiceMemo)
        {
            title.setTextColor(0xFF007F73);
        }
        else
        {
            title.setTextColor(0xFFC8C8C8);
        }
    }

    private void setRayMenuShown( boolean bShow)
    {
        // Returns early when already in the requested state, so the fade animation is not
        // replayed.
        boolean isRayMenuShown = mRayMenu.getVisibility() == View.VISIBLE;

        if( bShow == isRayMenuShown)
        {
            return;
        }

        if( bShow)
        {
            mRayMenu.startAnimation( AnimationUtils.loadAnimation( this, android.R.anim.fade_in));
            mRayMenu.setVisibility( View.VISIBLE);
        }
        else
        {
            mRayMenu.startAnimation( AnimationUtils.loadAnimation( this, android.R.anim.fade_out));
            mRayMenu.setVisibility( View.GONE);
        }
    }

    private void updateToolbarItem(ToolbarItem item, boolean enable) {
        // The child is found by the enum's value. It is null before initToolbar has built the
        // buttons, and the update is then skipped.
        View child = toolbar_inner_layout.getChildAt(item.getValue());
        if(child != null)
            child.setEnabled(enable);
    }

    private void setToolbarShown( boolean bShow)
    {
        boolean isToolbarLayoutShown = toolbar_layout.getVisibility() == View.VISIBLE;
        // The same early return as the other show/hide helpers, to avoid replaying the slide
        // animation.
        if( bShow == isToolbarLayoutShown) return;

        if( bShow)
        {
            toolbar_layout.startAnimation( AnimationUtils.loadAnimation( this, R.anim.slide_in_top));
            toolbar_layout.setVisibility( View.VISIBLE);
        }
        else
        {
            toolbar_layout.startAnimation( AnimationUtils.loadAnimation( this, R.anim.slide_out_top));
            toolbar_layout.setVisibility( View.GONE);
        }
    }

    private void setFakeActionBarShown( boolean bShown)
    {
        boolean isShown = mFakeActionBar.getVisibility() == View.VISIBLE;

        if( bShown == isShown)
        {
            return;
        }

        if( bShown)
        {
            mFakeActionBar.startAnimation( AnimationUtils.loadAnimation( this, R.anim.slide_in_top));
            mFakeActionBar.setVisibility( View.VISIBLE);
        }
        else
        {
            mFakeActionBar.startAnimation( AnimationUtils.loadAnimation( this, R.anim.slide_out_top));
            mFakeActionBar.setVisibility( View.GONE);
        }
    }

    private void initColorPicker()
    {
        imgColorPicker = (ImageView)findViewById( R.id.imgColorPicker);

        imgColorPicker.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View v)
            {
                openColorPalette();
                mColorPaletteShow = true;
            }
        });

        if( ServiceBindingHelper.isDeviceConnected())
        {
            showColorPickerButton();
        }

        colorPickerView = (ColorPickerCustomView)findViewById( R.id.colorPickerView);
        // Starts with a fixed default colour at level 0 and hidden. openColorPalette reloads the
        // actual colour and thickness from the global values each time.
        colorPickerView.set( 0xFF191919, 0, ColorPickerCustomView.PickerType.PEN);
        colorPickerView.setOnColorPickerChangedListener( this);
        colorPickerView.setActivity( this);
        colorPickerView.setVisibility( View.GONE);
    }

    private void showColorPickerButton()
    {
        // Nothing is shown unless the pen connection is authorized. The button becomes visible
        // only while the soft icons are shown, and its icon is refreshed even if it was already
        // visible.
        if( !ServiceBindingHelper.isDeviceConnectionAuthorized())
        {
            return;
        }

        if( imgColorPicker != null && imgColorPicker.getVisibility() != View.VISIBLE && mSoftIconShow)
        {
            imgColorPicker.clearAnimation();
            imgColorPicker.startAnimation( AnimationUtils.loadAnimation( this, android.R.anim.fade_in));
            imgColorPicker.setVisibility( View.VISIBLE);
        }

        refreshColorPickerIcon();
    }

    private void hideColorPickerButton()
    {
        // The palette is closed first, so hiding the button never leaves the palette open alone.
        closeColorPalette();

        if( imgColorPicker != null && imgColorPicker.getVisibility() == View.VISIBLE)
        {
            imgColorPicker.clearAnimation();
            imgColorPicker.startAnimation( AnimationUtils.loadAnimation( this, android.R.anim.fade_out));
            imgColorPicker.setVisibility( View.GONE);
        }
    }

    private void openColorPalette()
    {
        // An expanded radial menu is collapsed first so it does not overlap the palette.
        if( mRayMenu.isExpanded())
        {
            mRayMenu.toggle();
        }

        GlobalValue gv = GlobalValue.getInstance();
        // The palette is loaded with the current global pen colour and the pen thickness converted
        // to a level.
        colorPickerView.set( gv.gColor, CommonUtils.thicknessToLevel( gv.gPenThickness), ColorPickerCustomView.PickerType.PEN);
        NLog.d("openColorPicker gv.gPenThickness="+gv.gPenThickness);
        if( colorPickerView.getVisibility() != View.VISIBLE)
        {
            colorPickerView.startAnimation( AnimationUtils.loadAnimation( this, R.anim.fadein));
            colorPickerView.setVisibility( View.VISIBLE);
        }
    }

    private void closeColorPalette()
    {
        if( colorPickerView.getVisibility() == View.VISIBLE)
        {
            colorPickerView.startAnimation( AnimationUtils.loadAnimation( this, R.anim.fadeout));
            colorPickerView.setVisibility( View.GONE);
        }
    }

    private void setSColorPallete()
    {
        // Shows or hides the tag bar like setPageTagViewVisible, with one extra rule: a connected
        // pen hides it. It does not move the picker.
        if( mTagCursor == null || mTagCursor.getCount() == 0 || // Connected된경우 tag bar 안보임.
                mRecordStartTime > 0 || !mSoftIconShow ||
                ServiceBindingHelper.isDeviceConnected() || (orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE && mRayMenu.isExpanded()))
        {
            if( mTagBarContainer.getVisibility() == View.VISIBLE)
            {
                mTagBarContainer.startAnimation( AnimationUtils.loadAnimation( this, R.anim.slide_out_bottom));
                mTagBarContainer.setVisibility( View.GONE);
            }
        }
        else if( mTagBarContainer.getVisibility() != View.VISIBLE)
        {
            mTagBarContainer.startAnimation( AnimationUtils.loadAnimation( this, R.anim.slide_in_bottom));
            mTagBarContainer.setVisibility( View.VISIBLE);
        }
    }

    private void refreshColorPickerIcon()
    {
        GlobalValue gv = GlobalValue.getInstance();

        // Icon drawn from the current global colour and thickness level, so it matches what the
        // pen will draw.
        Bitmap bmIcon = ColorPickerCustomView.createPickerIcon( this, gv.gColor, CommonUtils.thicknessToLevel( gv.gPenThickness), false);
        imgColorPicker.setImageBitmap( bmIcon);
    }


    // 녹음시각 계산.
    private Runnable mVmTimerRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            // Elapsed whole seconds since the start time, split into hours, minutes and seconds.
            // 3725 seconds gives 1 hour, 62 % 60 = 2 minutes and 5 seconds, shown as 01:02:05. abs
            // keeps the value positive if the clock is earlier than the start time.
            int second = (int)Math.abs( (System.currentTimeMillis() - mRecordStartTime) / 1000);
            int hour = second / 3600;
            int min = second/ 60 % 60;
            int sec = second % 60;
            String recordTime = String.format( Locale.getDefault(), "%02d:%02d:%02d", hour, min, sec);
            mVmTimeView.setText( recordTime);
            // Reposts itself every second until doRecordingTimeCalc(false) or onPause removes it.
            mHandler.postDelayed( this, 1000);
        }
    };

    private void doRecordingTimeCalc( boolean bStart)
    {
        if( bStart)
        {
            // The first tick runs after one second, so the display keeps the 00:00:00 set by
            // startRecord until then.
            mHandler.postDelayed( mVmTimerRunnable, 1000);
        }
        else
        {
            mHandler.removeCallbacks( mVmTimerRunnable);
        }
    }

    private void registVmBroadcastReceiver()
    {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction( AudioSetting.AUDIO_ACTION);

        mVmBroadcastReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive( Context context, Intent intent)
            {
                long temp = intent.getLongExtra( "AUDIO_STATUS", -1);
                NLog.d("[VoiceRecord]registVmBroadcastReceiver : " + temp);
                // An AUDIO_STATUS of -1 while a start time is held means recording has ended. The
                // start time is reset, the timer stopped, the bar hidden and the keep-screen-on
                // flag cleared. The voice entry is enabled again only if a pen is connected. A
                // status of -2 only shows a storage-full toast.
                if( mRecordStartTime > 0 && temp == -1)
                {
                    mRecordStartTime = -1;
                    doRecordingTimeCalc( false);
                    setVmViewVisible( false);

                    setPageTagViewVisible();
                    PageDetailActivity.this.getWindow().clearFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

                    if( ServiceBindingHelper.isDeviceConnected() && !voiceMemo.isEnabled())
                    {
                        voiceMemo.setEnabled( true);
                        updateRayMenuIcon( voiceMemo, R.drawable.btn_page_submenu_vm, R.string.rvm_voice,  true);
                        updateToolbarItem( ToolbarItem.TOOLBAR_ITEM_VOICE,true);
                    }
                }
                else if( temp == -2)
                {
                    CommonUtils.showToast( context, "STORAGE IS FULL!!!!!");
                }
            }
        };

        registerReceiver( mVmBroadcastReceiver, intentFilter);
    }

    private void unregistVmBroadcastReceiver()
    {
        unregisterReceiver( mVmBroadcastReceiver);
    }

    private void onPageChanged( int position)
    {
        // The position is stored even when the checks below stop early, so a later load can still
        // move to it.
        curPagePosition = position;

        if (position < 0) {
            return;
        }

        HashMap<Integer, Integer> pageMap = mPageNumberToPosition;
        NLog.d("onPageChanged mPageNumberToPosition="+pageMap.size()+"position="+position);

        // The keys are positions 0 to count-1, so a size at or below the position means that
        // position has not been loaded.
        if (pageMap.size() <= position) //position cannot be for this map
        {
            return;
        }

        // The map value is unboxed to int here.
        int notePageNumber = pageMap.get( position);

        if (notePageNumber < 0) {
            return;
        }

        curPageNumber = notePageNumber;

        // Missing positions give -1, which stops before the tag load.
        long pageId = mPositionToPageId.get( position, -1);
        if (pageId < 0) {
            return;
        }

        curPageId = pageId;
        loadTags(position);

        // The checker overlay is cleared when the page changes, because its numbers belong to the
        // previous page.
        if( Configuration.NCODE_CHECKER_MODE)
        {
            mCheckerText_top.setText( "-");
            mCheckerText_bot.setText( "-");
        }
    }

    private void loadTags(int position)
    {
        // The page id is taken from the adapter row, not from mPositionToPageId.
        final long pageDBId = mAdapter.getItemId( position);

        Bundle args = new Bundle();
        args.putLong( "page_id", pageDBId);

        getSupportLoaderManager().restartLoader( LOADER_FOR_TAGS, args, this); // results arrive in onLoadFinished
    }

    private void initPageTagView()
    {
        // Tags are rebuilt from scratch for each cursor. Every tag but the last gets a trailing
        // comma, so tags A and B show as "A, " and "B".
        clearTags();

        if( mTagCursor != null)
        {
            // The cursor is moved before the first row, so a cursor that was read before is walked
            // again from the start.
            mTagCursor.moveToPosition( -1);
            while( mTagCursor.moveToNext())
            {
                addTagWithSeperator( mTagCursor.getString( mTagCursor.getColumnIndexOrThrow( "_title")), !mTagCursor.isLast());
            }
        }
        setPageTagViewVisible();
    }

    private void setPageTagViewVisible()
    {
        // The tag bar is hidden when there are no tags, during recording, while the icons are
        // hidden, or in landscape with the menu expanded. The picker is then raised only if
        // recording, because the voice-memo bar takes the bottom edge.
        if( mTagCursor == null || mTagCursor.isClosed() || mTagCursor.getCount() == 0 || mRecordStartTime > 0 ||
                !mSoftIconShow || (orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE && mRayMenu.isExpanded()))
        {
            if( mTagBarContainer.getVisibility() == View.VISIBLE)
            {
                mTagBarContainer.startAnimation( AnimationUtils.loadAnimation( this, R.anim.slide_out_bottom));
                mTagBarContainer.setVisibility( View.GONE);
            }

            if (mRecordStartTime >0)
            {
                setColorPickerMargin(true);
            }
            else
            {
                setColorPickerMargin(false);
            }
        }
        else if( mTagBarContainer.getVisibility() != View.VISIBLE)
        {
            mTagBarContainer.startAnimation( AnimationUtils.loadAnimation( this, R.anim.slide_in_bottom));
            mTagBarContainer.setVisibility( View.VISIBLE);
            setColorPickerMargin( true);
        }
        else
        {
            setColorPickerMargin( true);
        }
    }

    private void setVmViewVisible(boolean bShow)
    {
        if( bShow)
        {
            // Showing the voice-memo bar also keeps the screen on. The audio status receiver
            // clears that flag when recording ends.
            mVmContainer.startAnimation( AnimationUtils.loadAnimation( this, R.anim.slide_in_bottom));

            mVmContainer.setVisibility( View.VISIBLE);
            setColorPickerMargin( true);
            PageDetailActivity.this.getWindow().addFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        else
        {
            if( mVmContainer.getVisibility() == View.VISIBLE)
            {
                mVmContainer.startAnimation( AnimationUtils.loadAnimation( this, R.anim.slide_out_bottom));
            }
            // The visibility is set to GONE even when the bar was not visible, but the slide-out
            // animation plays only when it was.
            mVmContainer.setVisibility( View.GONE);
            setColorPickerMargin( false);
        }
        // Tag bar visibility depends on the recording state, so it is re-evaluated after every
        // change to the bar.
        setPageTagViewVisible();
    }

    private void setColorPickerMargin(boolean bDrawerRising)
    {
        // With a bar at the bottom, the picker button gets a 58 dp bottom margin and the palette
        // 50 dp of bottom padding to clear it. Without a bar, both drop to 9 dp and 0.
        if( bDrawerRising)
        {
            if( imgColorPicker != null)
            {
                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams( CommonUtils.dpToPixel( this, 46), CommonUtils.dpToPixel( this, 46));
                layoutParams.gravity = Gravity.BOTTOM | Gravity.RIGHT;
                layoutParams.setMargins( CommonUtils.dpToPixel( this, 9), CommonUtils.dpToPixel( this, 9),
                        CommonUtils.dpToPixel( this, 9), CommonUtils.dpToPixel( this, 58));
                imgColorPicker.setLayoutParams( layoutParams);
            }

            if( colorPickerView != null)
            {
                colorPickerView.setPadding( 0, 0, 0, CommonUtils.dpToPixel( this, 50));
            }
        }
        else
        {
            if( imgColorPicker != null)
            {
                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams( CommonUtils.dpToPixel( this, 46), CommonUtils.dpToPixel( this, 46));
                layoutParams.gravity = Gravity.BOTTOM | Gravity.RIGHT;
                layoutParams.setMargins( CommonUtils.dpToPixel( this, 9), CommonUtils.dpToPixel( this, 9), CommonUtils.dpToPixel( this, 9), CommonUtils.dpToPixel( this, 9));
                imgColorPicker.setLayoutParams( layoutParams);
            }

            if( colorPickerView != null)
            {
                colorPickerView.setPadding( 0, 0, 0, 0);
            }
        }
    }

    private void expandPanel()
    {
        mSlidingPanel.expandPanel();

        // The blur is applied after expansion starts. It is built in the background and appears
        // when ready.
        setblurBackground();
    }

    private void setblurBackground()
    {
        final View view = PageDetailActivity.this.findViewById( R.id.sliding_overay_bg);
        // The overlay colour is applied at once, so the panel has a backdrop even if no fragment
        // exists or the blur fails.
        view.setBackgroundColor( getResources().getColor( R.color.theme_default_common_opacity_bg));

        Fragment fragment = mAdapter.getCurrentFragment();
        if( fragment == null)
        {
            return;
        }

        AsyncTask<Fragment, Void, BitmapDrawable> task = new AsyncTask<Fragment, Void, BitmapDrawable>()
        {
            // Takes a snapshot of the current page's view and blurs it with radius 5 off the main
            // thread. Any exception leaves the result null, and then no background is set.
            @Override
            protected BitmapDrawable doInBackground( Fragment... params)
            {
                Fragment fragment = params[0];
                BitmapDrawable background = null;

                try
                {
                    Bitmap bm = ImageLoaderUtils.getBitmapFromView( fragment.getView());
                    Bitmap backgrondBitmap = ImageLoaderUtils.createBlurBitmap( PageDetailActivity.this, bm, 5f);
                    background = new BitmapDrawable( PageDetailActivity.this.getResources(), backgrondBitmap);
                }
                catch( Exception e)
                {
                    e.printStackTrace();
                }

                return background;
            }

            @SuppressLint("NewApi")
            @Override
            protected void onPostExecute( BitmapDrawable background)
            {
                // Runs on the main thread. The blurred image becomes the panel background until
                // onPanelCollapsed clears it.
                if( background != null)
                {
                    if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                    {
                        mSlidingPanel.setBackground( background);
                    }
                    else
                    {
                        mSlidingPanel.setBackgroundDrawable( background);
                    }
                }
            }
        };

        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        {
            // From API 11, tasks run one at a time by default, so the thread pool is used to avoid
            // waiting behind other tasks.
            task.executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR, fragment);
        }
        else
        {
            task.execute( fragment);
        }
    }

    @Override
    public void onRequestPermissionsResult( int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult( requestCode, permissions, grantResults);

        if( requestCode == REQ_RECORD_PERMISSION)
        {
            int requestCount = grantResults.length;
            boolean isRecordPermissionGrant = false;
            boolean isStoragePermissionGrant = false;
            int resultMessageId = 0;

            // Each granted entry is matched to its permission by name, because the request may
            // have held one or two permissions in any order.
            for( int index = 0; index < requestCount; index++)
            {
                if( grantResults[index] == PackageManager.PERMISSION_GRANTED)
                {
                    if( permissions[index].equals( Manifest.permission.RECORD_AUDIO))
                    {
                        isRecordPermissionGrant = true;
                    }
                    else if( permissions[index].equals( Manifest.permission.WRITE_EXTERNAL_STORAGE))
                    {
                        isStoragePermissionGrant = true;
                    }
                }
            }

            // A request with one entry asked only for the missing permission, so its grant is
            // enough. For example, when only storage was missing and is now granted, recording
            // starts.
            if( grantResults.length == 1 && (isStoragePermissionGrant || isRecordPermissionGrant))
            {
                startRecord();
            }
            else if( isStoragePermissionGrant && isRecordPermissionGrant)
            {
                startRecord();
            }
            else
            {
                // The message names what is still missing. With record denied and storage granted
                // from a two-entry request, the record-only message is shown.
                if( !isStoragePermissionGrant && !isRecordPermissionGrant)
                {
                    resultMessageId = R.string.permission_voice_record_external;
                }
                else if( !isStoragePermissionGrant)
                {
                    resultMessageId = R.string.permission_voice_external;
                }
                else if( !isRecordPermissionGrant)
                {
                    resultMessageId = R.string.permission_voice_record;
                }

                CommonUtils.showLongToast( oActivity, resultMessageId == 0 ? "" : getString( resultMessageId));
            }
        }
        else if( requestCode == REQ_EXTERNAL_REPLAY_DETAIL_PERMISSION)
        {
            // An empty result array, as when the request is interrupted, counts as a denial and
            // shows the toast.
            if( grantResults != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                startReplay();
            }
            else
            {
                CommonUtils.showLongToast( oActivity, R.string.permission_replay_external);
            }
        }
        else if( requestCode == REQ_EXTERNAL_ADOBECC_PUI_SYNC_PERMISSION)
        {
            if( grantResults != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                AdobeSynchronizationCtrl adobeCtrl = AdobeSynchronizationCtrl.getInstance( this);
                // Uploads the current page, identified by note type and page number, through the
                // sync controller.
                adobeCtrl.uploadPageFromPUI(curNoteType, curPageNumber);
            }
            else
            {
                CommonUtils.showLongToast( oActivity, R.string.permission_evernote_external);
            }
        }
    }

    private void startRecord()
    {
        // start recording if the recording is not started, prevent a case recoding is started twice. ex) when device connected
        if( mRecordStartTime < 0) {

            // The page and notebook come from the adapter row at the current pager item, so the
            // recording belongs to the page on screen.
            Cursor cursor = mAdapter.getCursor();
            cursor.moveToPosition(mViewPager.getCurrentItem());
            long pageDBId = cursor.getLong(cursor.getColumnIndex("_id"));
            long nbId = cursor.getInt(cursor.getColumnIndexOrThrow("notebook_id"));

            Intent i = new Intent(this, RecorderCtrlService.class);
            i.putExtra("pageDBId", pageDBId);
            i.putExtra("notebookId", nbId);
            startService(i);

            voiceMemo.setEnabled( false);
            updateRayMenuIcon( voiceMemo, R.drawable.btn_page_submenu_03vm_dis, R.string.rvm_voice,  false);
            updateToolbarItem( ToolbarItem.TOOLBAR_ITEM_VOICE,false);

        }

        // The timer text reset and the analytics event happen on every call, even when the guard
        // skipped starting the service.
        mVmTimeView.setText( "00:00:00");
        String category = "VoiceMemo";
        String action = "VoiceMemo";
        String label = "";

        if (ServiceBindingHelper.isDeviceConnected())
        {

            // The label is the connected device description, or empty without a connection.
            label +=""+ServiceBindingHelper.getConnectedDevice();
        }

        HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder();
        builder.setCategory(category);
        builder.setAction(action);
        builder.setLabel(label);

        mTracker.send(builder.build());

    }

    private void stopRecord()
    {
        // The service reports the end of the recording through the AUDIO_ACTION broadcast, which
        // resets the UI.
        stopService( new Intent( this, RecorderCtrlService.class));
    }

    private void startReplay()
    {
        // Replay is refused while recording. An OK-only dialog explains this.
        if( mRecordStartTime > 0)
        {
            AlertDialog.Builder dlg = new AlertDialog.Builder( this);
            dlg.setPositiveButton( R.string.ok, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick( DialogInterface dialog, int which)
                {
                    dialog.dismiss();
                }
            });
            dlg.setTitle( R.string.voice_memo_dialog_title);
            dlg.setMessage( R.string.voice_memo_dialog_msg);
            AlertDialog alertDialog = dlg.create();
            // A fully transparent background replaces the dialog window's default frame.
            alertDialog.getWindow().setBackgroundDrawable( new ColorDrawable( 0));
            alertDialog.show();
        }
        else
        {
            // The pager's current row supplies the page id, note type and page number for replay.
            Cursor cursor = mAdapter.getCursor();
            cursor.moveToPosition( mViewPager.getCurrentItem());
            long pageDBId = cursor.getLong( cursor.getColumnIndex( "_id"));
            int noteType = cursor.getInt( cursor.getColumnIndexOrThrow( "notebook_type"));
            int pageNum = cursor.getInt( cursor.getColumnIndex( "page_number"));

            ReplayPageActivity.startReplayPageActivityForResult( this, pageDBId, pageNum, noteType, 0);
        }
    }

    private void showShareFormatDialog()
    {
        ShareFormatDialogFragment.showShareFormatDlg( getSupportFragmentManager(), REQ_SHARE_FORMAT);
    }

    @Override
    public Loader<Cursor> onCreateLoader( int id, Bundle args)
    {
        // The pages query returns every page row of notebookId. Type 0 sorts by date_copy and
        // other types by ascending page number. The tags query returns the page's tags, newest _id
        // first. Unknown ids return null.
        switch( id)
        {
            case LOADER_FOR_PAGES:
            {
                // Null args, as from the notebook-change restart, leave bNewIntent unchanged.
                if (args!=null)
                    bNewIntent =args.getBoolean( "newIntent", false);

                Uri uri = NoteStore.Pages.getContentUri();
                String where = "notebook_id = " + notebookId;
                String sort = (curNoteType== 0) ? "date_copy" : "page_number ASC";
                NLog.d("PageDetailActivity onCreateLoader selection="+where);
                return new CursorLoader( this, uri, null, where, null, sort);
            }

            case LOADER_FOR_TAGS:
            {
                Uri uri = NoteStore.Tags.getContentUriForPage( args.getLong( "page_id")); // tags of this page

                return new CursorLoader( this, uri, null, null, null, "_id DESC");
            }
        }
        return null;
    }

    private void setPagePositionMap( Cursor c)
    {
        // New maps are filled and assigned at the end, so readers see either the old complete maps
        // or the new ones. Rows for pages 3, 5 and 9 give {0:3, 1:5, 2:9}, and the ids are stored
        // the same way. A null or empty cursor gives empty maps.
        HashMap<Integer, Integer> pageNumberToPositionMap = new HashMap<Integer, Integer>();
        SparseLongArray positionToPageIdArray = new SparseLongArray();

        if( c != null)
        {
            int count = c.getCount();
            NLog.d("setPagePositionMap cnt="+count);
            if( count > 0 && c.moveToFirst())
            {
                for( int i = 0; i < count; i++)
                {
                    c.moveToPosition( i);

                    int pageNum = c.getInt( c.getColumnIndexOrThrow( "page_number"));
                    pageNumberToPositionMap.put( i, pageNum);

                    positionToPageIdArray.put( i, c.getLong( c.getColumnIndexOrThrow( "_id")));
                }
            }
        }

        mPageNumberToPosition = pageNumberToPositionMap;
        mPositionToPageId = positionToPageIdArray;
    }

    private void MoveToCurrentItemPosition()
    {
        NLog.d("index=-1isPendingPageMove="+isPendingPageMove+"curPageNumber="+
                curPageNumber+"curPagePosition="+curPagePosition+"curPageId="+curPageId);
        int index = -1;
        // A pending pen move picks the last position whose page number equals curPageNumber. The
        // pending flag is cleared only once that position is inside the adapter, so the move is
        // retried after later loads until it is.
        if(isPendingPageMove) {
            HashMap<Integer, Integer> pageMap = mPageNumberToPosition;
            if( curPageNumber > -1 && pageMap.containsValue(curPageNumber)) {
                for( int i = 0; i < pageMap.size(); i++)
                    if( pageMap.get( i) == curPageNumber)
                        index = i;
            }
            if(index > -1 && mAdapter.getCount() > index) {
                isPendingPageMove = false;
            }
        } else {
            // Without a pending move, the intent's position is used if it lies within the adapter.
            // Otherwise the page id is searched by value: ids {0:11, 1:12, 2:15} with curPageId 15
            // give index 2 and key 2, so position 2.
            if(curPagePosition > -1 && curPagePosition < mAdapter.getCount())
                index = curPagePosition;
            else {
                if(curPageId > -1) {
                    int keyIndex = mPositionToPageId.indexOfValue(curPageId);
                    int toIndex = keyIndex < 0 ? -1 : mPositionToPageId.keyAt(keyIndex);

                    // When the intent gave no position, the found position is kept so the
                    // following onPageChanged call uses it.
                    if(toIndex >= 0 && curPagePosition < 0) { //It's new Intent.
                        curPagePosition = toIndex;
                    }
                    index = toIndex;
                }
            }
        }


        NLog.d("index="+index+"isPendingPageMove="+isPendingPageMove+"curPageNumber="+
                curPageNumber+"curPagePosition="+curPagePosition+"curPageId="+curPageId);

        // The jump is instant, without a smooth scroll. Nothing moves when no position was found.
        if( index > -1)
            mViewPager.setCurrentItem(index, false);
    }

    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data)
    {
        NLog.d("onActivityResult requestCode="+requestCode+"resultCode="+resultCode);
        // Results 32669 and 32671 re-render the current page when they return RESULT_OK. Result
        // 32666 carries a colour choice for the picker.
        switch( requestCode)
        {
            case 32669:
            case 32671:
            {
                if( resultCode== RESULT_OK)
                {
                    NLog.d("onActivityResult renderPage="+requestCode+"resultCode="+resultCode);
                    ((PageRenderFragment)mAdapter.getCurrentFragment()).renderPage(true);
                }
                break;
            }

            case 32666:
            {
                if( resultCode == RESULT_OK)
                {
                    int color = data.getIntExtra( "color", -1);
                    int pos = data.getIntExtra( "colorIndex", -1);

                    // Both the color and the index are required. -1 marks a missing index; a color
                    // can be -1 itself (white), so its presence is checked.
                    if( data.hasExtra( "color") && pos != -1)
                    {
                        if( colorPickerView != null)
                        {
                            colorPickerView.changeColor( color, pos);
                        }
                    }
                }
                break;
            }
        }

        super.onActivityResult( requestCode, resultCode, data);
    }

    private void forceDotReceiveReadyStatusIfNewPageLoaded()
    {
        NLog.d("mIsRenderPageDotReceiverReady forceDotReceiveReadyStatusIfNewPageLoaded  mAdapter.getCount()="+mAdapter.getCount()+"mPageCount="+mPageCount);

        // Sent after every pages load. Receivers of this local broadcast see the force_ready extra
        // as true.
        mPageCount=mAdapter.getCount();
        Intent i = new Intent( "kr.dravevel.neonote.broadcast.action.rendering_page_ready");
        i.putExtra( "kr.dravevel.neonote.broadcast.extra.force_ready", true);
        LocalBroadcastManager.getInstance( this).sendBroadcast( i);
    }

    @Override
    public void onLoadFinished( Loader<Cursor> loader, Cursor data)
    {
        NLog.d("PageDetailActivity onLoadFinished loader.getId()="+loader.getId());
        if( loader.getId() == LOADER_FOR_PAGES)
        {
            // Order matters here. The cursor is swapped in, the screen closes when the notebook
            // has no pages, and the maps are rebuilt before MoveToCurrentItemPosition reads them.
            // onPageChanged then loads tags for the resulting position.
            mAdapter.swapCursor( data);

            if( mAdapter.getCount() == 0)
            {
                finish();
                return;
            }
            setPagePositionMap( data);
            // A load started by a new intent drops any pending pen move so the intent's page is
            // shown.
            if( bNewIntent)
                isPendingPageMove=false;
            MoveToCurrentItemPosition();

            // open the page just opened
            onPageChanged( curPagePosition);

            forceDotReceiveReadyStatusIfNewPageLoaded();
        }
        else if( loader.getId() == LOADER_FOR_TAGS)
        {
            // The cursor is owned by the loader. It is only stored and read here, and
            // onLoaderReset drops the reference.
            mTagCursor = data;
            initPageTagView();
        }
    }

    @Override
    public void onLoaderReset( Loader<Cursor> loader)
    {
        NLog.d("PageDetailActivity onLoaderReset loader.getId()="+loader.getId());
        if( loader.getId() == LOADER_FOR_PAGES)
        {
            // The loader is about to close these cursors, so the adapter and the maps let go of
            // them.
            mAdapter.swapCursor( null);
            setPagePositionMap( null);
        }
        else
        {
            mTagCursor = null;
            initPageTagView();
        }
    }

    @Override
    public boolean handleMessage( Message msg)
    {
        switch( msg.what)
        {
            case MESSAGE_PAGE_CHANGE:
            {
                // Finds the last position holding curPageNumber. If the page is not loaded yet,
                // the move is marked pending for MoveToCurrentItemPosition after the next load.
                HashMap<Integer, Integer> pageMap = mPageNumberToPosition;
                int pageNumber = curPageNumber;
                boolean bExist = pageMap.containsValue( pageNumber);
                int index = -1;
                if( bExist)
                {
                    for( int i = 0; i < pageMap.size(); i++)
                    {
                        NLog.d("PageDetailActivity MESSAGE_PAGE_CHANGE: curPageNumber"+pageNumber+"mPageNumberToPosition.get( i )="+pageMap.get( i ));
                        if( pageMap.get( i ) == pageNumber)
                        {
                            index = i;
                        }
                    }
                }

                if( index > -1 && mAdapter.getCount() > index)
                {
                    mViewPager.setCurrentItem( index);
                }
                else
                {
                    isPendingPageMove = true;
                }
                break;
            }

            case MESSAGE_NOTEBOOK_CHANGE:
            {
                // The adapter is emptied and notified first, so old pages disappear. The restart
                // then queries the notebookId that checkPageChange just resolved.
                mAdapter.swapCursor( null);
                mAdapter.notifyDataSetChanged();
                getSupportLoaderManager().restartLoader( LOADER_FOR_PAGES, null, this);
                break;
            }

            case MESSAGE_WRITING:
            {
                setKeepScreenOn(true);
                break;
            }

            case MESSAGE_SCREEN_OFF:
            {
                setKeepScreenOn(false);
                break;
            }


            case MSG_SEND_ERROR_REPORT:
            {
                AlertDialog.Builder alert = new AlertDialog.Builder( PageDetailActivity.this);
                alert.setMessage( R.string.report_error_prompt);
                alert.setPositiveButton( R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick( DialogInterface dialog, int which)
                    {
                        // The ids are cast to int for the report task. render_view tells it which
                        // view to capture.
                        SendReportAsyncTask task = new SendReportAsyncTask( PageDetailActivity.this, (int)notebookId, (int)curPageId, curNoteType, curPageNumber, R.id.render_view);
                        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                        {
                            task.executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR);
                        }
                        else
                        {
                            task.execute();
                        }
                    }
                });
                alert.setNegativeButton( R.string.cancel, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick( DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                    }
                });
                alert.setCancelable( true);
                alert.create().show();
                break;
            }
        }

        // Every message kind is reported as handled.
        return true;
    }

    @Override
    public void onColorChanged( int num)
    {
        // Row num of the colour history holds the paint colour in column 0. A colour with no
        // matching NColor falls back to black for the pen-tip LED.
        int[][] myColors = CommonUtils.getColorHistory( this, true); // 펜 컬러 리스트
        GlobalValue gv = GlobalValue.getInstance();
        gv.gColor = myColors[num][0];
        NColor ncolor = NColor.getNColorFromPaintColor( myColors[num][0]);

        if( ncolor == null)
        {
            ncolor = NColor.BLACK;
        }

        PenInfo penInfo = NoteStore.Pens.getPenInfo( this.getContentResolver());
        // The colour index is written to the pen's record, keyed by its MAC address, and to the
        // profile, and the pen-tip LED is set to match.
        NoteStore.Pens.updatePenColorIndex( this.getContentResolver(), PageDetailActivity.this, penInfo.macAddress, num);

        ServiceBindingHelper.saveProfileColorIndex( num);
        ServiceBindingHelper.reqSetupPenTipColor( ncolor.getLedColor());
    }

    @Override
    public void onThicknessLevelChanged( int level)
    {
        GlobalValue gv = GlobalValue.getInstance();
        // The level indexes the thickness table. The value becomes the global thickness and is
        // saved to the pen record and the profile.
        gv.gPenThickness = Constants.PEN_THICKNESS_LEVEL_VALUE[level];
        PenInfo penInfo = NoteStore.Pens.getPenInfo( this.getContentResolver());
        NoteStore.Pens.updatePenSize( this.getContentResolver(), PageDetailActivity.this, penInfo.macAddress, gv.gPenThickness);
        ServiceBindingHelper.saveProfilePenStrokeThicknessLevel( level);
    }

    @Override
    public void onClosed()
    {
        // Closing the palette brings the button back and clears the flag, so hiding and showing
        // the icons later restores only the button.
        closeColorPalette();
        showColorPickerButton();
        mColorPaletteShow = false;
    }

    @Override
    public void onGuideDlgDismiss()
    {
        // Releases the portrait lock set in showPageGuide.
        setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    @Override
    public void onBackPressed()
    {
        // Back is handled in layers. With the panel expanded, a back-stack entry is popped unless
        // the settings fragment consumes back itself. Without an entry, the tag list may consume
        // back, and otherwise the panel collapses.
        if( mSlidingPanel.isPanelExpanded())
        {
            if( getSupportFragmentManager().getBackStackEntryCount()> 0)
            {
                if ( getSupportFragmentManager().findFragmentByTag( "SettingTranscribeFragment")!=null)
                    if( ((SettingTranscribeFragment)getSupportFragmentManager().findFragmentByTag( "SettingTranscribeFragment")).doBackPressed())
                        return;
                getSupportFragmentManager().popBackStack();

                final View view = PageDetailActivity.this.findViewById( R.id.sliding_overay_bg);
                view.setBackgroundColor( getResources().getColor( R.color.theme_default_common_opacity_bg));
            }
            else
            {
                if ( getSupportFragmentManager().findFragmentByTag( "PageTagListFragment")!=null)
                    if( ((PageTagListFragment)getSupportFragmentManager().findFragmentByTag( "PageTagListFragment")).doBackPressed())
                        return;
                mSlidingPanel.collapsePanel();
            }
            return;
        }

        // An expanded menu is collapsed next. Only after that does back show the rendering
        // thumbnail again and leave the screen.
        if( mRayMenu.isExpanded())
        {
            mRayMenu.toggle();
        }
        else
        {
            NLog.d("PageDetailActivity super.onBackPressed();");
            ServiceBindingHelper.showRenderingThumb();

            super.onBackPressed();
        }
    }

    public void addTag( String tagStr)
    {
        // Always adds the trailing comma separator.
        addTagWithSeperator( tagStr, true);
    }

    public void addTagWithSeperator( String tagStr, boolean sep)
    {
        TextView tagView = new TextView( this);
        if( sep)
        {
            tagView.setText( tagStr + ", ");
        }
        else
        {
            tagView.setText( tagStr);
        }

        // Fixed styling for every tag. The width is capped at 400 px and longer text ends with an
        // ellipsis on one line.
        tagView.setTextColor( Color.parseColor( "#505050"));
        tagView.setTextSize( 20);
        tagView.setMaxWidth( 400);
        tagView.setEllipsize( TextUtils.TruncateAt.END);
        tagView.setSingleLine( true);
        mTagLayout.addView( tagView);
    }

    private void clearTags()
    {
        mTagLayout.removeAllViews();
    }

    @Override
    public void onConfigurationChanged( android.content.res.Configuration newConfig)
    {
        Log.i( "PageDetailActivity", "onConfigurationChanged");
        super.onConfigurationChanged( newConfig);
        // The stored orientation feeds the landscape rules of the tag bar. The null check covers
        // calls made before the tag views exist.
        orientation=newConfig.orientation;
        if( mTagBarContainer != null)
        {
            setPageTagViewVisible();
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // The expanded menu is collapsed, and the dot and voice-memo receivers are unregistered.
        // onResume registers them again. The timer is stopped, and onResume restarts it if
        // recording is still active.
        if( mRayMenu.isExpanded())
        {
            mRayMenu.toggle();
        }
        unregisterPenDotReceiver();

        unregistVmBroadcastReceiver();
        mHandler.removeCallbacks( mVmTimerRunnable);
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // The menu and toolbar are rebuilt on every resume, so OCR and connection changes made
        // elsewhere show up.
        initRayMenu();
        initToolbar();

        registerPenDotReceiver();


        registVmBroadcastReceiver();
        // A recording that continued while paused gets its timer back. The elapsed time is
        // computed from the start time, so no seconds are lost.
        if( mRecordStartTime > 0)
        {
            doRecordingTimeCalc( true);
        }
        if( !ServiceBindingHelper.isDeviceConnectionAuthorized())
        {
            hideColorPickerButton();
        }

        ServiceBindingHelper.hideRenderingThumb();
        // In checker mode only the top overlay is shown at resume.
        if( Configuration.NCODE_CHECKER_MODE)
        {
            mCheckerText_top.setVisibility( View.VISIBLE);
            mCheckerText_bot.setVisibility( View.GONE);
        }

        else
        {
            mCheckerText_top.setVisibility( View.GONE);
            mCheckerText_bot.setVisibility( View.GONE);
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        NLog.d("PageDetailActivity onDestroy");
        // Removes any pending screen-off message and drops the keep-screen-on flag.
        setKeepScreenOn(false);

        // Unregisters the receivers registered in onCreate. The dot and voice-memo receivers were
        // already removed in onPause.
        unregisterReceiver( ampBroadcastReceiver);
        unregisterReceiver( ocrUseReceiver);
        unregisterReceiver( audioFailReceiver);
        unregisterReceiver( adobeCCPuiReceiver);
        unregisterReceiver( postcardPuiReceiver);

        unregisterNotePageChangedReceiver();

        ampBroadcastReceiver = null;
        mSlidingPanel.setPanelSlideListener( null);
        mSlidingPanel.setDragView( null);
        findViewById( R.id.taglist_open).setOnClickListener( null);
        mVmStopView.setOnClickListener( null);
        imgColorPicker.setOnClickListener( null);
        mViewPager.setOnPageChangeListener( null);

        mRayMenu.clear();
        mRayMenu = null;

        System.gc();
    }


    /**
     * notification process
     */
    private void onWritePageChanged( Intent intent)
    {
        // Extras default to -1, and incomplete broadcasts are ignored. When the seal is active for
        // the current type, curNoteType is set to -1 so checkPageChange reloads the notebook
        // before moving to the page.
        int notebookType = intent.getIntExtra( "kr.dravevel.neonote.broadcast.extra.notebook_type", -1);
        int pageNumber = intent.getIntExtra( "kr.dravevel.neonote.broadcast.extra.page_number", -1);
        boolean isSealActivateStatus = intent.getBooleanExtra( "kr.dravevel.neonote.broadcast.extra.status", false);

        if( notebookType != -1 && pageNumber != -1)
        {
            if( isSealActivateStatus && notebookType == curNoteType)
            {
                curNoteType = -1;
            }
            checkPageChange( notebookType, pageNumber);
        }
    }

    private void onNoteSealActivateStatus( Intent intent)
    {
        // When the seal for the current type turns off, the notebook is reloaded through
        // checkPageChange, using the current page number.
        boolean isSealActivateStatus = intent.getBooleanExtra( "kr.dravevel.neonote.broadcast.extra.status", false);
        int notebookType = intent.getIntExtra( "kr.dravevel.neonote.broadcast.extra.notebook_type", -1);

        if( notebookType== curNoteType)
        {
            if( !isSealActivateStatus)
            {
                curNoteType = -1;
                checkPageChange(notebookType, curPageNumber);
            }
        }
    }

    private void registerNotePageChangedReceiver()
    {
        IntentFilter writePageChangedFilter = new IntentFilter();
        writePageChangedFilter.addAction( "kr.dravevel.neonote.broadcast.action.write_page_changed");
        writePageChangedFilter.addAction( "kr.dravevel.neonote.broadcast.action.seal_activate_status");

        // Local registration, so only broadcasts sent inside this process arrive.
        LocalBroadcastManager.getInstance( this).registerReceiver( mNotePageChangedReceiver, writePageChangedFilter);
    }

    private void unregisterNotePageChangedReceiver()
    {
        LocalBroadcastManager.getInstance( this).unregisterReceiver( mNotePageChangedReceiver);
    }

    private void registerPenDotReceiver()
    {
        // A failed registration is only logged. Pen dots then do not reach this screen.
        if( !ServiceBindingHelper.registerPenDotReceiver( mReceiver)) {
            Log.e("test", "dot receiver register failed..");
        }
    }

    private void unregisterPenDotReceiver()
    {
        if( !ServiceBindingHelper.unregisterPenDotReceiver( mReceiver)) {
            Log.e("test", "dot receiver unregister failed..");
        }
    }


    private void checkPageChange( int noteType, int pageNumber)
    {
        // Two outcomes. A different type, or an inactive seal, switches notebooks: it clears the
        // page state and posts a reload. Otherwise a different page number that is present in the
        // loaded map posts a page jump. Called from the dot receiver, this runs on a binder
        // thread, and the handler carries the work to the main thread.
        boolean isNoteChange = false;

        if( (curNoteType != noteType) || !isSealActivated) {
            NLog.d("PageDetailActivity checkPageChange: curNoteType" + curNoteType + "noteType="+noteType);

            curNoteType = noteType;
            curPageNumber = -1;

            // The map is emptied so the page branch cannot match until the new notebook's pages
            // load. Until then every dot whose page is not in the map returns early.
            mPageNumberToPosition = new HashMap<Integer, Integer>();

            // The notebook id is resolved as the active notebook for this type, and its name is
            // cached for sharing.
            notebookId = NoteStore.Notebooks.getActiveNotebookId( this, noteType, true);
            notebookName = NoteStore.Notebooks.getNotebookName( this.getContentResolver(), notebookId);
            isSealActivated = true;

            Log.i( "checkPageChange", "get Active notebook Id: " + notebookId);

            mHandler.sendEmptyMessage( MESSAGE_NOTEBOOK_CHANGE);

            // Marks the checker statistics for a page reset at the next stroke boundary.
            isPageChanged = true;
            isNoteChange = true;
        }
        NLog.d("PageDetailActivity checkPageChange: curPageNumber" + curPageNumber+"pageNumber="+pageNumber+"noteChange="+isNoteChange);

        // Skipped right after a notebook switch. A page number that is not in the current map is
        // ignored and leaves curPageNumber unchanged.
        if( pageNumber != curPageNumber && !isNoteChange)
        {
            if(!mPageNumberToPosition.containsValue( pageNumber))
                return;

            curPageNumber = pageNumber;
            isPageChanged = true;
            mHandler.sendEmptyMessage( MESSAGE_PAGE_CHANGE);
        }
    }

    private float calDistance(float px, float py, float cx, float cy)
    {
        // Euclidean distance scaled by a fixed factor. Points (0,0) and (3,4) give 5 × 0.2371 =
        // 1.1855. Identical points return 0 directly.
        if( px == cx && py == cy)
            return 0f;

        return (float)Math.sqrt((float)Math.pow( cx - px , 2.0) + (float)Math.pow( cy - py , 2.0)) * 0.2371f;
    }

    @Override
    public void onShareFormatSelected( int reqId, final int shareType)
    {
        // Only the single-bit values 1 to 64 are accepted. Any other value throws.
        switch( shareType)
        {
            case 1:
            case 2:
            case 4:
            case 8:
            case 16:
            case 32:
            case 64:
            {
                break;
            }

            default:
            {
                throw new IllegalArgumentException( "Unknown shareFormat: " + shareType);
            }
        }

        // Type 4 first shows a warning dialog that can be turned off. The app chooser opens only
        // after OK, because the dialog cannot be cancelled.
        if( shareType== 4 && PrefHelper.getInstance( this).getShowNoHighLightDialg())
        {
            View view = getLayoutInflater().inflate( R.layout.item_not_show_again, null);
            final CheckBox checkBox = (CheckBox) view.findViewById( R.id.chk_not_show_again);

            AlertDialog.Builder builder = new AlertDialog.Builder( PageDetailActivity.this);
            builder.setTitle( R.string.vo_no_highlight_title);
            builder.setMessage( R.string.vo_no_highlight_share);
            builder.setView( view);
            builder.setPositiveButton( R.string.ok, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick( DialogInterface dialog, int which)
                {
                    if( checkBox.isChecked())
                    {
                        PrefHelper.getInstance( PageDetailActivity.this).setShowNoHighLightDialog( false);
                    }

                    mShareType = shareType;
                    ShareDialogFragment.showShareAppsDlg( getSupportFragmentManager(), shareType, false, REQ_SHARE_APP);
                }
            });
            builder.setCancelable( false);
            builder.create().show();
        }
        else if( shareType == 64)
        {
            // Type 64 skips the app chooser. It records a history entry for the current page and
            // starts the upload task directly. If the history insert returns null, nothing is
            // shared.
            int viewPagerItem = mViewPager.getCurrentItem();
            long pageDBId = mAdapter.getItemId( viewPagerItem);

            if( TextUtils.isEmpty( notebookName))
            {
                notebookName = NoteStore.Notebooks.getNotebookName( this.getContentResolver(), notebookId);
            }

            String applicationName = getResources().getString( R.string.set_adobe_cc);
            Uri historyUri = NoteStore.History.addPageHistory( this, 0, notebookName, new int[]{curPageNumber}, notebookId, pageDBId, applicationName);
            if( historyUri== null)
            {
                return;
            }
            ShareAsyncTaskFactory.executeAdobePageShareTask( this, notebookName, new long[]{pageDBId});

            // The analytics label is the screen name followed by the connected device, when there
            // is one.
            String screenName = PageDetailActivity.class.getSimpleName() + ";";
            if( ServiceBindingHelper.isDeviceConnected())
                screenName += ServiceBindingHelper.getConnectedDevice();
            if( mTracker != null)
            {
                HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder();
                builder.setCategory("Share");
                builder.setAction("Share_Adobe");
                builder.setLabel(screenName);
                mTracker.send(builder.build());
            }
        }
        else if(shareType == 16)
        {
            // Type 16 first asks for the document type. onShareDocTypeSelected then opens the app
            // chooser with the stored type.
            mShareType = shareType;

            ShareDocTypeDialogFragment.showShareDocTypeDlg( getSupportFragmentManager());
        }
        else
        {
            mShareType = shareType;
            ShareDialogFragment.showShareAppsDlg( getSupportFragmentManager(), shareType, false, REQ_SHARE_APP);
        }

    }

    /**
     * Share format chosen last. onSharedAppSelected and onShareDocTypeSelected read it, and the
     * postcard broadcast sets it to 1.
     */
    private int mShareType = 0;
    /**
     * Editable-text choice from the document type dialog. It is passed to every later share task
     * and keeps its last value until that dialog is answered again.
     */
    private boolean mDocxTextType = false;
    @Override
    public void onSharedAppSelected( int index, ResolveInfo resolveInfo)
    {
        // Shares the page on screen. A history entry is written first, with kind 1 for mail apps
        // and 0 otherwise. A null history result stops the share.
        int viewPagerItem = mViewPager.getCurrentItem();
        long pageDBId = mAdapter.getItemId( viewPagerItem);

        if( TextUtils.isEmpty( notebookName))
        {
            notebookName = NoteStore.Notebooks.getNotebookName( this.getContentResolver(), notebookId);
        }

        String applicationName = resolveInfo.loadLabel(this.getPackageManager()).toString();
        Uri historyUri = NoteStore.History.addPageHistory( this, CommonUtils.isMailApp(applicationName) ? 1 : 0, notebookName, new int[]{curPageNumber}, notebookId, pageDBId, applicationName);
        if( historyUri== null)
        {
            return;
        }

        ShareAsyncTaskFactory.executePageShareTask( this, mShareType, notebookName, new long[]{pageDBId}, resolveInfo.activityInfo.packageName, mDocxTextType);
    }

    @Override
    public void onShareDocTypeSelected( boolean bTextEditable)
    {
        // Stores the choice, then continues to the app chooser with the format chosen earlier.
        mDocxTextType = bTextEditable;
        ShareDialogFragment.showShareAppsDlg( getSupportFragmentManager(), mShareType, false, REQ_SHARE_APP);
    }

    @Override
    public void onDrawableViewTap()
    {
        // Collapses the menu, then toggles the soft icons. When they return with a pen connected,
        // the palette reopens if it was open, and otherwise the button alone is shown. Hiding
        // closes both.
        if(mRayMenu.isExpanded())
            mRayMenu.toggle();

        mSoftIconShow = !mSoftIconShow;

        if(mSoftIconShow && ServiceBindingHelper.isDeviceConnected()) {
            if( mColorPaletteShow)
                openColorPalette();
            else
                showColorPickerButton();
        } else {
            hideColorPickerButton();
        }

        // The action bar, toolbar and tag bar follow the same toggle.
        setFakeActionBarShown(mSoftIconShow);
        setToolbarShown(mSoftIconShow);
        setPageTagViewVisible();
    }


    /**
     * Cursor-backed pager adapter. Each position gets a fresh render fragment built from that
     * cursor row.
     */
    private class PageRenderFragmentAdapter extends CursorFragmentPagerAdapter
    {
        public PageRenderFragmentAdapter( Context context, FragmentManager fm, Cursor cursor)
        {
            super( context, fm, cursor);
        }

        /**
         * The base class positions the cursor before calling this, so its position is the pager
         * position.
         */
        @Override
        public Fragment getItem( Context context, Cursor cursor)
        {
            return getFragment( cursor.getPosition());
        }

        public PageRenderFragment getFragment(int position)
        {
            // The shared adapter cursor is moved to the position, so the row read here matches the
            // requested page.
            Cursor cursor = getCursor();
            cursor.moveToPosition( position);


            long pageDBId = cursor.getLong( cursor.getColumnIndexOrThrow( "_id"));
            int pageNum = cursor.getInt( cursor.getColumnIndexOrThrow( "page_number"));
            long nbId = cursor.getLong( cursor.getColumnIndexOrThrow( "notebook_id"));
            int noteType = cursor.getInt( cursor.getColumnIndexOrThrow( "notebook_type"));
            long dateModified = cursor.getLong( cursor.getColumnIndexOrThrow( "date_modified"));
            // A negative type in the row falls back to the type of the notebook on screen.
            if(noteType < 0) {
                NLog.d("[PageDetailActivity/getFragment] invalid notebook type: " + noteType);
                noteType = curNoteType;
            }
            PageRenderFragment fragment = PageRenderFragment.newInstance(nbId, noteType, pageNum, pageDBId, dateModified, true);
            if( fragment == null)
            {
                Log.e("PageDetailActivity", "adapter getFragment return null");
            }
            return fragment;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            return super.instantiateItem(container, position);
        }

        /**
         * After the base class removes the fragment, its resources are released. An object of
         * another type only logs the cast failure.
         */
        @Override
        public void destroyItem( ViewGroup container, int position, Object object)
        {
            super.destroyItem( container, position, object);

            try
            {
                ((PageRenderFragment)object).clearResources();
            }
            catch( ClassCastException e)
            {
                e.printStackTrace();
            }
        }

        /**
         * POSITION_NONE makes notifyDataSetChanged rebuild every page. This is needed because a
         * cursor swap can put a different page at the same position.
         */
        @Override
        public int getItemPosition( Object object)
        {
            return PagerAdapter.POSITION_NONE;
        }
    }
}
