/*
 * Shows the pages of one notebook as a swipeable row of thumbnails with a seek bar for fast jumps,
 * and lets the user select pages to delete, copy into a notebook of type 0, or share. Two cursor
 * loaders feed the screen: loader 0 loads this notebook's pages into the inner pager adapter, and
 * loader 1 loads the notebooks offered as copy targets into a horizontal list. The edit-mode flag
 * is shared state read by the click handlers, the adapter's bindView and onResume. It is changed
 * only through toggleEditMode, so the action bar, top menu, pager size and info panel change
 * together. Sharing runs as a chain of dialog callbacks: a format choice, then an optional
 * document-type choice, then an app choice, after which a history row is written and the share
 * task started.
 */
package kr.dravevel.neonote.app;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.Calendar;

import kr.dravevel.neonote.NeoNoteApplication;
import kr.dravevel.neonote.R;
import kr.dravevel.neonote.adapter.DigitalbookCoverCursorAdapter;
import kr.dravevel.neonote.adapter.SelectableCursorPagerAdapter;
import kr.dravevel.neonote.ctrl.ShareAsyncTaskFactory;
import kr.dravevel.neonote.dialog.ShareDialogFragment;
import kr.dravevel.neonote.dialog.ShareDocTypeDialogFragment;
import kr.dravevel.neonote.dialog.ShareFormatDialogFragment;
import kr.dravevel.neonote.provider.NoteStore;
import kr.dravevel.neonote.service.NeoNoteService;
import kr.dravevel.neonote.util.CommonUtils;
import kr.dravevel.neonote.util.Constants;
import kr.dravevel.neonote.util.ImageLoaderUtils;
import kr.dravevel.neonote.util.PrefHelper;
import kr.dravevel.neonote.util.ServiceBindingHelper;
import kr.dravevel.neonote.util.UiUtils;
import kr.dravevel.neonote.widget.BlurBitmapDisplayer;
import kr.dravevel.neonote.widget.HorizontalListView;
import kr.dravevel.neonote.widget.PageListViewPager;
import kr.dravevel.neonote.widget.PagerContainer;
import kr.dravevel.neonote.widget.VelocityViewPager;
import kr.dravevel.sdk.util.NLog;

public class PageListActivity extends BaseActivity implements Constants, LoaderManager.LoaderCallbacks<Cursor>, ShareFormatDialogFragment.OnShareFormatSelectedListener,
        ShareDialogFragment.OnShareAppSelectedListener,
        ShareDocTypeDialogFragment.OnShareDocTypeSelectedListener {

    /**
     * Sort choices read by onCreateLoader; mSortType selects one of them, and its value -1 instead
     * picks a default by notebook type.
     */
    private final static int SORTORDER_PN_ASC = 0;
    private final static int SORTORDER_PN_DSC = 1;
    private final static int SORTORDER_LU_ASC = 2;
    private final static int SORTORDER_LU_DSC =  3;

    /**
     * Request codes passed to the share dialogs and handed back in their callbacks.
     */
    private final static int REQ_SHARE_FORMAT = 100;
    private final static int REQ_SHARE_APP = 101;

    /**
     * Passes -1 as the page id, which is not stored in the intent, so init falls back to its own
     * default of -1 and the screen opens on the most recently modified page.
     */
    public static void startPageListActivity(Context context, long notebookId, int notebookType, String notebookName, String noteCover) {
        startPageListActivity(context, notebookId, -1, notebookType, notebookName, noteCover);
    }

    public static void startPageListActivity(Context context, long notebookId, long pageId, int notebookType, String notebookName, String noteCover) {
        Intent intent = new Intent(context, PageListActivity.class);
        intent.putExtra("notebookId", notebookId);
        intent.putExtra("notebookType", notebookType);
        intent.putExtra("noteCover", noteCover);
        intent.putExtra("notebookName", notebookName);
        // Only positive ids go into the intent; init reads a missing pageId as -1.
        if(pageId > 0) {
            intent.putExtra("pageId", pageId);
        }
        context.startActivity(intent);
    }

    public static void startPageListActivity(Context context, long notebookId) {
        startPageListActivity(context, notebookId, -1);
    }

    /**
     * Looks up the notebook's type, name and cover before delegating. If the query returns no row,
     * no activity is started and nothing reports it; the finally block closes the cursor in every
     * case.
     */
    public static void startPageListActivity(Context context, long notebookId, long pageId) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(NoteStore.Notebooks.getContentUri(notebookId), null, null, null, null);
            if(cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                int notebookType = cursor.getInt(cursor.getColumnIndexOrThrow("_type"));
                String notebookName = cursor.getString(cursor.getColumnIndexOrThrow("_name"));
                String noteCover = cursor.getString(cursor.getColumnIndexOrThrow("cover"));

                startPageListActivity(context, notebookId, pageId, notebookType, notebookName, noteCover);
            }
        }finally {
            if(cursor != null) {
                cursor.close();
            }
        }

    }

    private HorizontalListView mListView = null; //디지털노트 리스트
    /**
     * Adapter for the copy-target notebook list; it is fed by loader 1 and attached to mListView
     * only once that list has a measured size.
     */
    private DigitalbookCoverCursorAdapter DigitalAdapter = null;

    private LinearLayout layout_seekbar = null;
    private PagerContainer mContainer = null;
    private PageListViewPager mViewPager = null;
    /**
     * Pages of the current notebook from loader 0; it also holds the selection used by delete,
     * copy and share.
     */
    private NotePagesCursorPagerAdapter mAdapter = null;
    private TextView mTitle = null;
    private ImageView mPageView = null;

    private TextView mDate = null;

    private TextView page_indexView = null;

    private View mTopMenu = null;

    private View mPageInfoView = null; //페이지 정보 +페이지 날짜
    private View mPageSelectModeView = null;
    private TextView mSelectCountView = null;

    /**
     * True while pages are being selected; change it only through toggleEditMode so the
     * surrounding UI stays consistent.
     */
    private boolean mEditMode = false;
    /**
     * Sub-mode of edit mode in which the notebook list replaces the top menu; setPageCopyMode
     * ignores requests made outside edit mode.
     */
    private boolean mPageCopyMode = false;


    /**
     * Thumbnail display options, built in onCreate and used by bindView.
     */
    private DisplayImageOptions options = null;

    /**
     * Last scroll state reported by the container; isScrolling uses it to ignore taps and long
     * presses during a swipe.
     */
    private int mScrollState = ViewPager.SCROLL_STATE_IDLE;

    /**
     * Page to open after the first load: a positive id jumps to that page, -1 jumps to the most
     * recently modified page, and 0 means the jump has already been handled.
     */
    private long target_page_id = 0;

    private int mSortType = -1;

    /**
     * Separates the first onResume, which creates both loaders, from later ones, which only
     * restart the page loader.
     */
    private boolean isInit = false;

    /**
     * Caps the loader restarts that updatePageModifiedDate makes while the front page still has a
     * zero modified date.
     */
    private int restartLoaderRetryCount = 0;

    private SeekBar pager_seekbar = null;

    /**
     * True while the user drags the seek bar, so page changes caused by the drag do not write the
     * progress back to the bar.
     */
    private boolean seekBarTouchOn=false;


    private long note_id = 0;
    private String note_name = null;
    private String note_cover = null;
    private int note_type = 0;

    /**
     * Listener on the container: a newly selected page refreshes the date label, and every scroll
     * state is stored for isScrolling.
     */
    private PagerContainer.OnPageChangeListener mOnPageChangeListener = new PagerContainer.OnPageChangeListener() {

        public void onPageSelected(int position) {
            NLog.d("onPageSelected position="+position);
            updatePageModifiedDate();
        }

        public void onPageScrolled(int positon, float positionOffset, int positionOffsetPixels) {
        }

        public void onPageScrollStateChanged(int state) {
            mScrollState = state;
        }

    };

    private View.OnClickListener mOnClickShareListener = new View.OnClickListener() {
        public void onClick(View v) {
            if(hasSelectedItem()) {
                doShare();
            }
        }
    };

    /**
     * While mIsVmRun is set, deletion is refused with a toast; otherwise hasSelectedItem reports
     * an empty selection.
     */
    private View.OnClickListener mOnClickDeleteListener= new View.OnClickListener() {
        public void onClick(View v) {
            if(mIsVmRun){
                CommonUtils.showToast(PageListActivity.this, R.string.t_voice_cannot_delete);
            } else {
                if(hasSelectedItem())
                    doDelete();
            }
        }
    };

    /**
     * Copy needs a selection and at least one notebook of type 0 as a target; isDigitalnote shows
     * its own dialog when there is none.
     */
    private View.OnClickListener mOnClickCopyListener= new View.OnClickListener() {
        public void onClick(View v) {
            if(hasSelectedItem() && isDigitalnote()) {
                doCopy();
            }
        }
    };

    /**
     * Tap on a notebook in the copy-target list while copy mode is on.
     */
    private AdapterView.OnItemClickListener mOnItemClickDigitalNotebookListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {

            // The ids are read before leaving copy and edit mode because toggleEditMode clears the
            // adapter's selection. askBeforeCopy also scans the selection right away, so its
            // dialog later works only from the captured array.
            long[] s_ids = mAdapter.getSelectedItemIds();
            if (s_ids == null || s_ids.length == 0) {
                CommonUtils.showToast(PageListActivity.this, R.string.t_no_selected_pages);
                return;
            } else {
                String book_name = DigitalAdapter.getNotebookName(pos);
                askBeforeCopy(s_ids, id, book_name);
                setPageCopyMode(false);
                toggleEditMode();
            }
        }
    };

    /**
     * Tap on a page. It returns false while the pager is scrolling, so a swipe is not taken as a
     * tap.
     */
    private VelocityViewPager.OnItemClickListener mOnItemClickListener = new VelocityViewPager.OnItemClickListener(){
        @Override
        public boolean onItemClick(int position) {
            long result = 0;

            if ( isScrolling() ) return false;

            // In edit mode a tap toggles the selection. The checkbox of the front page is updated
            // in place; any other page is redrawn through notifyDataSetChanged, which recreates
            // every page because getItemPosition returns POSITION_NONE.
            if (mEditMode) {
                mAdapter.toggleSelection(position);
                if(position == mViewPager.getCurrentItem()) {
                    CheckBox chk = (CheckBox)mAdapter.getCurrentView().findViewById(R.id.chk);
                    // Setting the box fires the listener attached in bindView, which passes the
                    // same state on to selectView.
                    chk.setChecked(mAdapter.isSelectedItem(position));
                } else {
                    mAdapter.notifyDataSetChanged();
                }

                // Leaves edit mode if this tap removed the last selected page.
                updateSelectedPageCount();

            } else {
                if ( isScrolling() ) return false;

                // Outside edit mode the tapped page opens in the detail screen, looked up by its
                // row id.
                result = mAdapter.getItemId(position);
                PageDetailActivity.startPageDetailActivity(PageListActivity.this, note_id, result);
            }
            return true;
        }
    };

    /**
     * A long press toggles edit mode. Entering it starts from the empty selection left by
     * toggleEditMode and selects only the pressed page; a long press while already selecting
     * leaves edit mode and drops the selection.
     */
    private VelocityViewPager.OnItemLongClickListener mOnItemLongClickListener = new VelocityViewPager.OnItemLongClickListener() {

        @Override
        public void onItemLongClick(int position) {

            if ( isScrolling() ) return;

            toggleEditMode();

            if (mEditMode) {
                mAdapter.toggleSelection(position);
                mAdapter.notifyDataSetChanged();
                updateSelectedPageCount();

            }
        }
    };


    /**
     * Format chosen in the first share dialog, kept for the later app choice in
     * onSharedAppSelected.
     */
    private int mShareType = 0;
    /**
     * Document-type choice from the type dialog, passed on to the share task.
     */
    private boolean mDocxTextType = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {



        // Reports a screen view to analytics before any layout work.
        super.onCreate(savedInstanceState);
        NeoNoteApplication application = (NeoNoteApplication)getApplication();
        mTracker = NeoNoteApplication.getDefaultTracker();
        mTracker.setScreenName(PageListActivity.class.getSimpleName());
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        setContentView(R.layout.fragment_page_list);

        // Thumbnails show the empty-page drawable while loading, for an empty path and on failure,
        // and are cached only in memory.
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.pagelist_page_empty)
                .showImageForEmptyUri(R.drawable.pagelist_page_empty)
                .showImageOnFail(R.drawable.pagelist_page_empty)
                .cacheInMemory(true)
                .cacheOnDisk(false)
                .build();

        // Views must be bound before init, which writes the title and configures the pager and the
        // notebook list.
        findViewById();

        // Created before init because the layout callback set up in init attaches it to the list.
        DigitalAdapter = new DigitalbookCoverCursorAdapter(this, null);

        init();

    }

    /**
     * Binds views and listeners. The pages adapter is attached later, in a one-shot layout
     * listener, because initViewPagerLayout needs the container's measured width and height.
     */
    private void findViewById() {
        mContainer = (PagerContainer)findViewById(R.id.pager_container);
        mPageView = (ImageView)findViewById(R.id.view_cover);
        mViewPager = (PageListViewPager)findViewById(R.id.viewpager);
        mTitle = (TextView)findViewById(R.id.note_title);
        mDate = (TextView)findViewById(R.id.page_date);

        mTopMenu = findViewById(R.id.pagelist_top_menu);
        mTopMenu.findViewById(R.id.action_copy).setOnClickListener(mOnClickCopyListener);
        mTopMenu.findViewById(R.id.action_del).setOnClickListener(mOnClickDeleteListener);
        mTopMenu.findViewById(R.id.action_share).setOnClickListener(mOnClickShareListener);


        mPageInfoView = findViewById(R.id.page_info_container);
        mPageSelectModeView = findViewById(R.id.page_select_mode_container);
        mSelectCountView = (TextView)findViewById(R.id.select_count);

        mListView = (HorizontalListView)findViewById(R.id.digital_coverflow);

        // The listener removes itself on the first layout pass, using the older removal method
        // below API 16. By then init has created mAdapter, so the pager gets a non-null adapter
        // and starts at page 0.
        mContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressWarnings("deprecation")
            @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
            public void onGlobalLayout() {

                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    mContainer.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                } else {
                    mContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }

                mViewPager.setAdapter(mAdapter);
                mViewPager.setCurrentItem(0);
                initViewPagerLayout(0.75f);

            }

        });

        mContainer.setPageChangeListener(mOnPageChangeListener);
        mViewPager.setOnItemClickListener(mOnItemClickListener);
        mViewPager.setOnItemLongClickListener(mOnItemLongClickListener);

        layout_seekbar = (LinearLayout)findViewById(R.id.layout_seekbar);
        pager_seekbar = (SeekBar)findViewById(R.id.pager_seekbar);
        pager_seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                // The bar has a fixed range of 5000 steps scaled to the page count. With 100
                // pages, progress 2500 gives 2500 * 0.02 = page 50, and progress 5000 gives 100,
                // which is clamped to the last page, 99.
                if(mAdapter == null ) return;
                float xx1 = ((float)mAdapter.getCount() / 5000f);
                int pos = (int)(progress  * xx1);

                if (pos > mAdapter.getCount() - 1){
                    pos = mAdapter.getCount() - 1;
                }

                // Only a change of page moves the pager and updates the floating page label, so
                // dragging inside one page's band of progress values does nothing.
                if (pos != mViewPager.getCurrentItem()){

                    mViewPager.setCurrentItem(pos, true);

                    Cursor cursor = (Cursor)mAdapter.getItem(pos);
                    // Without a cursor for that position the pager still moves, but the label
                    // keeps its old text.
                    if(cursor == null) {
                        return;
                    }
                    int page_number = cursor.getInt(cursor.getColumnIndexOrThrow("page_number"));

                    page_indexView.setText(page_number + " Page");

                }


            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // The page label is visible only while the thumb is held, and seekBarTouchOn
                // blocks setSeekBarProgress during that time.
                page_indexView.startAnimation(AnimationUtils.loadAnimation(PageListActivity.this, R.anim.fadein));
                page_indexView.setVisibility(View.VISIBLE);
                seekBarTouchOn=true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                page_indexView.startAnimation(AnimationUtils.loadAnimation(PageListActivity.this, R.anim.fadeout));
                page_indexView.setVisibility(View.GONE);
                seekBarTouchOn=false;
            }
        });
        // Must match the 5000 used in onProgressChanged and setSeekBarProgress.
        pager_seekbar.setMax(5000);

        page_indexView = (TextView) findViewById(R.id.page_indexView);
        // Page changes that do not come from the seek bar move its thumb to the matching position.
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                NLog.d("mViewPager addOnPageChangeListener onPageScrolled position="+position + ",positionOffset=" + positionOffset + ",positionOffsetPixels="+positionOffsetPixels);
            }

            @Override
            public void onPageSelected(int position) {
                    NLog.d("mViewPager addOnPageChangeListener onPageSelected position="+position+"mAdapter.getCount()="+mAdapter.getCount());
                    setSeekBarProgress(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });


    }

    /**
     * Maps a page position to the middle of the band of progress values that onProgressChanged
     * maps back to that page, so a later small drag stays on it. With 4 pages and position 1, the
     * band starts near 1250 and selpose1, its last value, is 2499; the progress becomes (1250 +
     * 2499) / 2 = 1874, and 1874 * 4 / 5000 = 1.49, which truncates back to page 1. It does
     * nothing while the user drags.
     */
    private void setSeekBarProgress(int position) {
        if(seekBarTouchOn){return;}

        float s_pos = ((float)position / ( (float)mAdapter.getCount() / 5000f));
        int sel_pos = (int)Math.ceil(s_pos);
        // Both ends are kept below 5000, and the start is kept at or below the end, so the
        // midpoint stays inside the band.
        if (sel_pos >= 5000){
            sel_pos = 5000 - 1;
        }

        int selpose1 = (int)Math.ceil((float)(position + 1) / ( (float)mAdapter.getCount() / 5000f)) - 1;
        if (selpose1 >= 5000){
            selpose1 = 5000 - 1;
        }
        int s_selectpos = sel_pos;
        if (s_selectpos > selpose1){
            s_selectpos = selpose1;
        }

        int maxcur = (s_selectpos + selpose1 ) / 2;


        pager_seekbar.setProgress(maxcur);



    }

    /**
     * Sizes the pager to ratio times the container width with a 2:3 width-to-height shape, and
     * caps it at the container height when it would be too tall. For a 1000 x 1200 container and
     * ratio 0.75 the page is 750 x 1125; at 1000 x 1000 the height is capped at 1000 and the width
     * becomes 1000 / 3 * 2 = 666 with integer division. The page margin is 4% of the container
     * width, and clipping is off so neighbouring pages show beside the current one.
     */
    private void initViewPagerLayout(float ratio){
        int w = mContainer.getWidth();
        int h = mContainer.getHeight();
        int cw = (int)(w * ratio);
        int ch = (int)(cw * 1.5f);
        if(ch > h) {
            ch = h;
            cw = ch / 3 * 2;
        }

        ViewPager vp = mContainer.getViewPager();

        ViewGroup.LayoutParams lp = vp.getLayoutParams();
        lp.width = cw;
        lp.height = ch;

        vp.setPageMargin((int)(w *0.04f));
        vp.setClipChildren(false);
    }

    /**
     * Shrinks the pager from its current measured size. Leaving edit mode restores the size from
     * the container through initViewPagerLayout rather than scaling back up.
     */
    private void scaleViewPager(float scale) {
        ViewPager vp = mContainer.getViewPager();
        int w = vp.getWidth();
        int h = vp.getHeight();
        ViewGroup.LayoutParams lp = vp.getLayoutParams();
        lp.width = (int)(w * scale);
        lp.height = (int)(h * scale);
        vp.setClipChildren(false);
    }

    /**
     * Reads the notebook from the intent extras; a missing pageId yields -1, which moveToInitPage
     * treats as a jump to the most recently modified page.
     */
    private void init() {
        note_id = getIntent().getLongExtra("notebookId", 0);
        note_cover = getIntent().getStringExtra("noteCover");
        note_type = getIntent().getIntExtra("notebookType", 0);
        note_name = getIntent().getStringExtra("notebookName");

        target_page_id = getIntent().getLongExtra("pageId", -1);
        NLog.d("coverimage", "pagelist(): " + note_cover);
        mTitle.setText(note_name);

        mAdapter = new NotePagesCursorPagerAdapter(this, null);
        mViewPager.setOffscreenPageLimit(3); //양 옆에 JPEG생성 해서 스크롤 방어 기본이 1로 알고 있습니다.
        mViewPager.setClipChildren(false);


        // The copy-target list sizes its covers from its own dimensions, so its adapter is
        // attached only after the list has been laid out; the list stays invisible until copy mode
        // shows it.
        UiUtils.waitForLayoutPrepared(mListView, new UiUtils.LayoutPreparedListener() {

            @Override
            public void onLayoutPrepared(View view) {
                getListSize();
                mListView.setAdapter(DigitalAdapter);
                mListView.setOnItemClickListener(mOnItemClickDigitalNotebookListener);
            }
        });

        mListView.setVisibility (View.INVISIBLE);

    }

    /**
     * Loads the notebook cover, blurred with radius 10, into the background image view, cached
     * only in memory.
     */
    private void setBackgroundImage(String cover, int type) {
        String url = NoteStore.Notebooks.getNoteCoverPath(this, type, cover);
        DisplayImageOptions options = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(false).displayer(new BlurBitmapDisplayer(this, 10.f)).build();
        ImageLoader.getInstance().displayImage(url, mPageView, options);
    }

    /**
     * Cover size for the notebook list: 40% of the list width at a 2:3 shape, after reserving 13
     * dp of height. With a list 1000 px wide and 500 px of usable height, 400 x 600 is too tall,
     * so the height becomes 445 and the width (445 / 3) * 2 = 296.
     */
    private void getListSize() {
        int list_w = mListView.getWidth();
        int list_h = mListView.getHeight();
        list_h = list_h - CommonUtils.dpToPixel(this, 13);
        int img_w = (int)((float)list_w * 0.4f);
        int img_h = (int)((float)img_w * 1.5f);

        if(img_h > list_h) {
            img_h = (int)((float)list_h * 0.89f);
            img_w = (int)(img_h / 3) * 2;
        }

        DigitalAdapter.setImageSize(img_w, img_h);

    }

    /**
     * Shows when the front page was last modified. A zero date outside edit mode restarts the page
     * loader, and because onLoadFinished calls back here the restart can repeat; the counter
     * allows four restarts in a row and then resets without restarting, which ends the loop.
     * Meanwhile the current time is shown. An empty page list closes the screen.
     */
    private void updatePageModifiedDate() {
        int pos = mViewPager.getCurrentItem();
        if(pos >= 0 && mAdapter.getCount() > 0) {
            Cursor cursor = (Cursor)mAdapter.getItem(pos);
            long date = cursor.getLong(cursor.getColumnIndexOrThrow("date_modified"));
            if(date == 0 && !mEditMode) {
                if(restartLoaderRetryCount > 3) {
                    restartLoaderRetryCount = 0;
                } else {
                    NLog.d("updatePageModifiedDate modifiedDate="+date);
                    getSupportLoaderManager().restartLoader(0, null, this);
                    restartLoaderRetryCount++;
                }
                date = Calendar.getInstance().getTimeInMillis(); //마지막 수정일 없는 경우 현재 시간
            }
            long diff = Calendar.getInstance().getTimeInMillis() - date;
            String t = null;
            // Under one day the label gets a relative text from getTimeDiff; otherwise it gets an
            // absolute date and time.
            if(diff < 86400000L) {
                t = getTimeDiff(diff);
            } else {
                t = CommonUtils.timestampToDefaultDateTimeFormat(date);
            }

            mDate.setText(t);
        } else {
            if(mAdapter.getCount() == 0) {
                finish();
            } else {
                mDate.setText("");
            }
        }
    }

    /**
     * Relative text for differences under a day: under 3 minutes the "now" string, under 60
     * minutes the minute count, otherwise whole hours, so 90 minutes gives 1 hour. A negative
     * difference, meaning a date in the future, also counts as now; 24 hours or more would return
     * an empty string, which the caller avoids.
     */
    private String getTimeDiff(long milli) {
        long sec = milli / 1000;
        long min = sec / 60;
        String result = "";
        if(min < 3) {
            result = getString(R.string.nm_now);
        } else if (min < 60) {
            result = getString(R.string.nm_min, min);
        } else {
            long hour = min / 60;
            if(hour < 24) {
                result = getString(R.string.nm_hour, hour);
            }
        }

        return result;
    }

    private boolean isScrolling() {
        return mScrollState != ViewPager.SCROLL_STATE_IDLE;
    }

    /**
     * Drops the background image and clears the container before releasing the reference to it.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(mPageView != null) {
            mPageView.setImageDrawable(null);
        }
        mContainer.clear();
        mContainer = null;

    }

    /**
     * Loader 0 selects the pages of this notebook, and loader 1 selects the notebooks offered as
     * copy targets. With mSortType at -1, notebooks of type 0 are sorted by copy date and all
     * others by page number; the other values sort by page number or modified date, ascending or
     * descending.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        if(id == 0) {
            String sort = null;
            if(mSortType == -1) {
                if(note_type == 0) {
                    sort = "date_copy";
                } else {
                    sort = "page_number";
                }
            } else if(mSortType == SORTORDER_PN_ASC) {
                sort = "page_number";
            } else if(mSortType == SORTORDER_PN_DSC) {
                sort = "page_number" + " DESC";
            } else if(mSortType == SORTORDER_LU_ASC) {
                sort = "date_modified";
            } else if(mSortType == SORTORDER_LU_DSC) {
                sort = "date_modified" + " DESC";
            }

            return new CursorLoader(this, NoteStore.Pages.getContentUri(), null, "notebook_id" + "=" + note_id , null, sort);
        } else {
            return new CursorLoader(this, NoteStore.Notebooks.Digital.getContentUri(), null, null, null, null);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * The first resume creates both loaders. Later resumes reload the pages, except in edit mode,
     * where the list under the current selection is left as it is.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if(isInit == false) {
            getSupportLoaderManager().initLoader(0, null, this);
            getSupportLoaderManager().initLoader(1, null, this);
            isInit = true;
        } else if(mEditMode == true) {
            // do nothing
        } else {
            getSupportLoaderManager().restartLoader(0, null, this);
        }
    }

    /**
     * For loader 0 the method swaps in the pages, hides the seek bar when there are fewer than two
     * pages, schedules the initial jump and refreshes the date label. For loader 1 it only swaps
     * the notebook list cursor.
     */
    @SuppressLint("NewApi")
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        if(loader.getId() == 0) {
            mAdapter.swapCursor(cursor);

            if(mAdapter.getCount() < 2){
                layout_seekbar.setVisibility(View.GONE);
            } else {
                layout_seekbar.setVisibility(View.VISIBLE);
            }

            // The jump runs 300 ms later on the main thread, after this callback and the date
            // update below have finished. It is scheduled after every page load, but it moves the
            // pager again only while a positive target has not yet been found.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    moveToInitPage();
                }
            }, 300);
            NLog.d("onLoadFinished");
            updatePageModifiedDate();

        } else if(loader.getId() == 1) {
            DigitalAdapter.swapCursor(cursor);
        }
    }

    /**
     * Takes the cursor away from whichever adapter belongs to the reset loader.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        if(loader.getId() == 0) {
            mAdapter.swapCursor(null);
        } else  if(loader.getId() == 1) {
            DigitalAdapter.swapCursor(null);
        }
    }

    /**
     * A positive target is searched for by row id; if no page matches, it stays set and is tried
     * again after the next load. A target of -1 goes to the most recently modified page, skipping
     * position 0 because the pager already starts there, and is then cleared.
     */
    private void moveToInitPage() {
        NLog.d("[moveToInitPage] target_page_id = " + target_page_id);
        if (target_page_id > 0) {
            int count = mAdapter.getCount();
            for (int i = 0; i < count; i++) {
                if (target_page_id == mAdapter.getItemId(i)) {
                    NLog.d("[moveToInitPage] i = " + i);
                    setSeekBarProgress(i);
                    mViewPager.setCurrentItem(i, true);
                    target_page_id = 0;
                }
            }
        } else if (target_page_id == -1){
            // 가장 마지막 수정한 타켓으로 이동하는 부분
            int pos = getLastestPagePosition();
            NLog.d("[moveToInitPage] pos = " + pos);
            if(pos > 0) {
                setSeekBarProgress(pos);
                mViewPager.setCurrentItem(pos, true);

            }
            target_page_id = 0;
        }
    }


    //이전에 편집한 페이지 위치 찾기위한 부분
    private int getLastestPagePosition() {
        // A linear scan for the largest modified date; ties keep the earliest position, and
        // all-zero dates give 0.
        int count = mAdapter.getCount();
        long max = 0;
        int pos = 0;
        for (int i = 0; i < count; i++) {
            long time = mAdapter.getItemModifiedDate(i);
            if(max < time) {
                max = time;
                pos = i;
            }

        }
        return pos;
    }

    /**
     * Slides the selection menu in from the top or out to the top.
     */
    private void setTopMenuBarShow(boolean flag) {
        if(flag) {
            mTopMenu.startAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_in_top));
            mTopMenu.setVisibility(View.VISIBLE);
        } else {
            mTopMenu.startAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_out_top));
            mTopMenu.setVisibility(View.GONE);
        }
    }

    /**
     * Deselecting the last page leaves edit mode instead of showing a count of zero.
     */
    private void updateSelectedPageCount() {
        if(mEditMode) {
            int count = mAdapter.getSelectedCount();
            if(count == 0) {
                mSelectCountView.setVisibility(View.INVISIBLE);
                toggleEditMode();
            } else {
                mSelectCountView.setVisibility(View.VISIBLE);
                String t = getString(R.string.pl_selected_pages, count);
                mSelectCountView.setText(t);
            }
        }
    }

    /**
     * Copy mode is closed first, while mEditMode is still true, because setPageCopyMode ignores
     * calls outside edit mode and the notebook list would otherwise stay visible. The selection is
     * cleared in both directions.
     */
    private void toggleEditMode(){
        if(mEditMode) {
            setPageCopyMode(false);
        }

        mEditMode = !mEditMode;
        showActionBarShow(!mEditMode);
        setTopMenuBarShow(mEditMode);
        setViewPagerZoom(mEditMode);
        setPageInfoViewShow(!mEditMode);

        mAdapter.removeSelection();
    }

    /**
     * Copy mode swaps the top menu for the notebook list; the call has no effect unless edit mode
     * is on.
     */
    private void setPageCopyMode(boolean flag) {
        if(mEditMode == false) {
            return;
        }
        mPageCopyMode = flag;
        setTopMenuBarShow(!mPageCopyMode);
        setDigitalNotebookListShow(mPageCopyMode);
    }

    /**
     * Hides the action bar while pages are being selected and shows it again afterwards.
     */
    private void showActionBarShow(boolean flag) {
        ActionBar bar = getActionBar();

        if(flag) {
            bar.show();
        } else {
            bar.hide();
        }
    }

    private void setPageInfoViewShow(boolean flag) {
        if(flag) {
            mPageSelectModeView.setVisibility(View.INVISIBLE);
            mPageInfoView.setVisibility(View.VISIBLE);
        } else {
            mPageSelectModeView.setVisibility(View.VISIBLE);
            mPageInfoView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Edit mode shrinks the pager to 80% of its current size; normal mode recomputes the size from
     * the container at ratio 0.75.
     */
    private void setViewPagerZoom(boolean flag) {
        if(flag) {
            scaleViewPager(0.8f);
        } else {
            initViewPagerLayout(0.75f);
        }
    }

    private void setDigitalNotebookListShow(boolean flag) {
        if(mEditMode == false) {
            return;
        }
        if(flag){
            mListView.setVisibility(View.VISIBLE);
        } else {
            mListView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Shows the no-selection toast as a side effect whenever it returns false.
     */
    private boolean hasSelectedItem() {
        if(mAdapter.getSelectedCount() == 0) {
            CommonUtils.showToast(this, R.string.t_no_selected_pages);
            return false;
        }
        return true;
    }

    /**
     * Counts notebooks whose _type is 0 with a count(*) query. With none, a dialog explains that
     * there is no target notebook and the method returns false; any positive count returns true.
     */
    private boolean isDigitalnote(){
        int count = 0;
        Cursor cursor = null;
        try {
            final String[] projection = {"count(*)"};
            final String selection = "_type = 0";
            cursor = getContentResolver().query(NoteStore.Notebooks.getContentUri(), projection, selection, null,  null);
            if(cursor != null && cursor.moveToFirst()) {
                count = cursor.getInt(0);
            }
        }finally {
            if(cursor != null) {
                cursor.close();
            }
        }
        if(count==0){
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.d_page_copy_no_notebook_message)
                    .setTitle(R.string.d_page_copy_no_notebook_title)
                    .setPositiveButton(R.string.ok, null);
            AlertDialog dialog = builder.create();
            dialog.show();
            return false;
        } else{
            return true;
        }
    }

    /**
     * Opens the format dialog; onShareFormatSelected continues the flow.
     */
    private void doShare() {
        long[] s_ids = mAdapter.getSelectedItemIds();
        if(s_ids == null || s_ids.length == 0) {
            CommonUtils.showToast(this, R.string.t_no_selected_pages);
            return;
        }
        ShareFormatDialogFragment.showShareFormatDlg(getSupportFragmentManager(), REQ_SHARE_FORMAT);
    }

    /**
     * Refused while offline. Before asking, the selected pages are scanned for voice memos and
     * alarms; the dialog text mentions voice memos first, then alarms, then neither.
     */
    private void doDelete() {
        long[] s_ids = mAdapter.getSelectedItemIds();
        if(s_ids == null || s_ids.length == 0) {
            CommonUtils.showToast(this, R.string.t_no_selected_pages);
            return;
        }

        if(ServiceBindingHelper.isOfflineWorking()) {
            CommonUtils.showToast(this, R.string.t_cant_delete_page_offline);
            return;
        }


        boolean isVoice = false, isAlarm = false;
        // getAlarmCount queries the history store once per page, so the loop breaks as soon as
        // both flags are set.
        int[] posArray = mAdapter.getSelectedItemPositions();
        for(int pos : posArray) {
            if(isVoice == false && mAdapter.getVmCount(pos) > 0) {
                isVoice = true;
            }
            if(isAlarm == false && mAdapter.getAlarmCount(pos) == true){
                    isAlarm = true;
            }

            if(isVoice && isAlarm) {
                break;
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        if(isVoice) {
            builder.setMessage(R.string.d_delete_with_voice_memo_confirm_message)
                    .setTitle(R.string.d_delete_with_voice_memo_confirm_title);
        } else if(isAlarm) {
            builder.setMessage(R.string.d_delete_alarm_confirm_message)
                    .setTitle(R.string.d_page_delete_confirm_title);

        } else {
            builder.setMessage(R.string.d_delete_confirm_message).setTitle(R.string.d_page_delete_confirm_title);
        }

        // pages with both voice memos and alarms need a second confirmation
        final boolean finalIsAlarm = isAlarm && isVoice ? true : false;

        // The ids are read again when the button is pressed; the selection is still there because
        // edit mode is left only after the deletion.
        builder.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if(finalIsAlarm) {


                    AlertDialog.Builder builder = new AlertDialog.Builder(PageListActivity.this);
                    builder.setMessage(R.string.d_delete_alarm_confirm_message).setTitle(R.string.d_page_delete_confirm_title);
                    builder.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            long[] s_ids = mAdapter.getSelectedItemIds();
                            NoteStore.Pages.deletePages(PageListActivity.this, note_id, s_ids);
                            toggleEditMode();
                        }
                    });
                    builder.setNegativeButton(R.string.cancel, null);
                    builder.create().show();

                } else {
                    long[] s_ids = mAdapter.getSelectedItemIds();
                    NoteStore.Pages.deletePages(PageListActivity.this, note_id, s_ids);
                    toggleEditMode();
                }

            }
        });
        builder.setNegativeButton(R.string.cancel, null);
        // Not cancelable by back or an outside touch, so the user has to press delete or cancel.
        builder.setCancelable(false);

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void doCopy(){
        setPageCopyMode(true);
    }

    /**
     * Only voice memos change the message here; alarms are not checked. The positive button copies
     * each captured page id into notebook id, one call per page.
     */
    private void askBeforeCopy(final long[] ids, final long id, String book_name) {
        boolean isVoice = false;
        int[] posArray = mAdapter.getSelectedItemPositions();
        for(int pos : posArray) {
            if(isVoice == false && mAdapter.getVmCount(pos) > 0) {
                isVoice = true;
            }
            if(isVoice) {
                break;
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String message = "";
        if(isVoice) {
            message = getResources().getString(R.string.d_page_copy_confirm_message_vm, book_name);
        } else {
            message = getResources().getString(R.string.d_page_copy_confirm_message, book_name);
        }
        builder.setMessage(message).setTitle(R.string.d_page_copy_confirm_title);
        builder.setPositiveButton(R.string.copy, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                for(long id1:ids){
                    NoteStore.Notebooks.Digital.copyPage(getContentResolver(), id, id1);
                }
            }
        });
        builder.setNegativeButton(R.string.cancel, null);
        builder.create().show();
    }

    /**
     * Back first leaves copy mode, then edit mode, and only after that closes the screen.
     */
    public void onBackPressed() {
        if(mPageCopyMode) {
            setPageCopyMode(false);
        } else if(mEditMode) {
            toggleEditMode();
        } else {
            super.onBackPressed();
        }
    }


    /**
     * Pager adapter for the page thumbnails. It remembers the front view so checkboxes can be
     * updated in place, and it forces every page to be rebuilt on data changes so each bindView
     * sees the current edit mode and selection.
     */
    private class NotePagesCursorPagerAdapter extends SelectableCursorPagerAdapter {

        private View mCurrentView = null;
        private SparseIntArray mSelected = new SparseIntArray();

        public NotePagesCursorPagerAdapter(Context context, Cursor cursor) {
            super(context, cursor, false);
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            super.setPrimaryItem(container, position, object);
            // The front page's view, used by the tap handler to update its checkbox without a
            // rebuild.
            mCurrentView = (View)object;
        }

        public View getCurrentView() {
            return mCurrentView;
        }


        @Override
        public void notifyDataSetChanged() {

            // Before the base class refreshes, a one-shot layout listener is added to repair the
            // custom pager's scroll offset after the rebuild. If a later page is current but the
            // pager reports no horizontal scroll, the offset is set to that page's scroll
            // position; if the first page is current and the offset is positive, the offset is set
            // back to 0.
            mViewPager.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @SuppressWarnings("deprecation")
                @SuppressLint("NewApi")
                public void onGlobalLayout() {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                        mViewPager.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    } else {
                        mViewPager.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }

                    if(mViewPager.getCurrentItem() > 0 && mViewPager.getScrollX() == 0) {
                        int pos = mViewPager.getCurrentItemScrollPosition();
                        mViewPager.setScrollXOffset(pos);
                    } else if(mViewPager.getCurrentItem() == 0 && mViewPager.getScrollXOffset() > 0) {
                        mViewPager.setScrollXOffset(0);
                    }

                }

            });

            super.notifyDataSetChanged();

        }

        /**
         * Detaches the click, long-click and checkbox listeners and the checkbox background, then
         * empties the page view, so the discarded view keeps no links to the activity's listeners.
         */
        @SuppressLint("NewApi")
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
            View view = (View)object;
            view.setOnClickListener(null);
            view.setOnLongClickListener(null);
            CheckBox chk = (CheckBox)view.findViewById(R.id.chk);
            // API 16 is JELLY_BEAN, where setBackground replaced setBackgroundDrawable.
            if (Build.VERSION.SDK_INT >= 16) {
                chk.setBackground(null);
            } else {
                chk.setBackgroundDrawable(null);
            }
            chk.setOnCheckedChangeListener(null);

            ((ViewGroup)view).removeAllViews();

        }

        /**
         * Every page uses the detail layout; bindView fills in the number, checkbox, voice-memo
         * icon and thumbnail.
         */
        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent, int position) {
            return LayoutInflater.from(context).inflate(R.layout.fragment_page_detail, parent, false);
        }

        @Override
        public void bindView(View view, Context context, final Cursor cursor, final int itemPos) {
            final long itemId = getItemId(itemPos);
            final int pageNumber = cursor.getInt(cursor.getColumnIndexOrThrow("page_number"));
            long ifModified = 0;
            // vmCount is read only outside edit mode, so the voice-memo icon stays hidden while
            // pages are being selected.
            int vmCount = 0;
            ifModified = cursor.getLong(cursor.getColumnIndexOrThrow("date_modified")); //날짜 가저와서 라이브러리에서 판별하여 이미지 강제갱신
            int notebookType = cursor.getInt(cursor.getColumnIndexOrThrow("notebook_type"));

            // The render path includes a timestamp. The later of the page's modified date and the
            // last download time for this notebook type goes into it, so either change yields a
            // new path and the thumbnail is loaded again rather than served from memory cache.
            // A negative type from the cursor falls back to the type passed in the intent.
            if(notebookType < 0) {
                NLog.d("[PageListActivity/bindView] invalid notebookId from cursor");
                notebookType = note_type;
            }

            if(NeoNoteService.downloadNoteTimeMap.containsKey(notebookType)) {
                long downTime = NeoNoteService.downloadNoteTimeMap.get(notebookType).longValue();
                NLog.d("[PageListActivity/bindView] noteDownTime="+downTime+",timestamp="+ifModified);

                if(ifModified < downTime) {
                    //다운타임이 lastModied보다 이전이면 lastModified 시간 사용
                    ifModified = downTime;
                }
            }

            TextView textView = (TextView)view.findViewById(R.id.page_number);
            textView.setText(""+pageNumber);
            CheckBox chk = (CheckBox)view.findViewById(R.id.chk);
            // In edit mode the checkbox listener keeps the adapter's selection in step with the
            // box and records the page number in mSelected. setChecked is called after the
            // listener is attached, so a change of state it causes also reaches selectView.
            if(mEditMode) {
                chk.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        mAdapter.selectView(itemPos, isChecked);
                        if(isChecked) {
                            mSelected.put(pageNumber, -1);
                        } else {
                            mSelected.delete(pageNumber);
                        }
                    }
                });
                chk.setVisibility(View.VISIBLE);
                chk.setChecked(isSelectedItem(itemPos));
            } else {
                chk.setVisibility(View.GONE);
                vmCount = cursor.getInt(cursor.getColumnIndexOrThrow("voice_memo_count"));
            }

            ImageView voicememo = (ImageView)view.findViewById(R.id.voice_memo);
            if(vmCount > 0) {
                voicememo.setVisibility(View.VISIBLE);
            } else {
                voicememo.setVisibility(View.GONE);
            }

            ImageView imageView = (ImageView)view.findViewById(R.id.image);
            String imgPath = ImageLoaderUtils.makeNotePageRenderingPath(PageListActivity.this, notebookType, pageNumber, itemId, ifModified);
            NLog.d("[PageListActivity/bindView] imageUri="+imgPath);
            ImageLoaderUtils.displayImage(ImageLoader.getInstance(), imgPath, imageView, options);
        }

        /**
         * These helpers position the shared cursor through getItem and read one column; callers
         * pass positions from the current selection or the adapter's index range.
         */
        public int getVmCount(int position) {
            Cursor cursor = (Cursor)getItem(position);
            return cursor.getInt(cursor.getColumnIndexOrThrow("voice_memo_count"));
        }

        public int getVmPage(int position) {
            Cursor cursor = (Cursor)getItem(position);
            return cursor.getInt(cursor.getColumnIndexOrThrow("page_number"));
        }

        /**
         * Returns whether any alarm exists for the page, queried by the page's _id.
         */
        public boolean getAlarmCount(int position) {
            Cursor cursor = (Cursor)getItem(position);
            int pageId = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));

            return NoteStore.History.isAlamExistsinPage(getContentResolver(), pageId);
        }

        public long getItemModifiedDate(int position) {
            Cursor cursor = (Cursor)getItem(position);
            return cursor.getLong(cursor.getColumnIndexOrThrow("date_modified"));
        }

        /**
         * POSITION_NONE makes the pager destroy and recreate every page on notifyDataSetChanged.
         */
        @Override
        public int getItemPosition(Object object) {
            return PagerAdapter.POSITION_NONE;
        }
    } // end of NotePagesCursorPagerAdapter

    ///////////////////////////////////////////////////////
    // ShareDialogFragment Callback
    ///////////////////////////////////////////////////////

    @Override
    public void onShareFormatSelected(int requestCode, int shareType) {
        // Only the single-bit values 1, 2, 4, 8, 16, 32 and 64 are accepted, and any other value
        // throws. Format 4 may first show a notice with a do-not-show-again box, 64 runs the Adobe
        // share task directly without an app choice, 16 asks for the document type first, and the
        // rest open the app chooser.
        if(shareType == 1
                || shareType == 2
                || shareType == 4
                || shareType == 8
                || shareType == 16
                || shareType == 32
                || shareType == 64) {
        } else {
            throw new IllegalArgumentException("Unknown shareFormat: " + shareType);
        }

        //요기서 음성? 체크~!
        if(shareType == 4 && PrefHelper.getInstance(PageListActivity.this).getShowNoHighLightDialg()) {

            // Shown only while the preference allows it; once the preference is off, format 4
            // falls through to the last branch and goes straight to the app chooser. Ticking the
            // box turns the preference off before the flow continues.
            View checkBoxView = getLayoutInflater().inflate(R.layout.item_not_show_again, null);
            final CheckBox checkBox = (CheckBox) checkBoxView.findViewById(R.id.chk_not_show_again);

            final int shareFormat = shareType;
            AlertDialog.Builder builder = new AlertDialog.Builder(PageListActivity.this);
            builder.setTitle(R.string.vo_no_highlight_title);
            builder.setMessage(R.string.vo_no_highlight_share);
            builder.setView(checkBoxView);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    if (checkBox.isChecked()) {
                        PrefHelper.getInstance(PageListActivity.this).setShowNoHighLightDialog(false);
                    }
                    mShareType = shareFormat;
                    // The multiple-pages flag is true when more than one page is selected.
                    ShareDialogFragment.showShareAppsDlg(getSupportFragmentManager(), shareFormat, mAdapter.getSelectedCount() > 1, REQ_SHARE_APP);
                }
            });
            builder.setCancelable(false);
            builder.create().show();
        }else if(shareType == 64){

            long[] s_ids = mAdapter.getSelectedItemIds();
            if(s_ids == null || s_ids.length == 0) {
                return;
            }

            // Page numbers of the selected pages, read by moving the adapter's cursor; a position
            // the cursor cannot reach leaves 0 in the array.
            int[] posArray = mAdapter.getSelectedItemPositions();
            Cursor cursor = mAdapter.getCursor();
            int[] page_array = new int[posArray.length];
            for(int i=0; i < posArray.length; i++) {
                if(cursor.moveToPosition(posArray[i])) {
                    int p = cursor.getInt(cursor.getColumnIndexOrThrow("page_number"));
                    page_array[i] = p;
                }
            }

            String social = getResources().getString(R.string.set_adobe_cc);

            // A history row is written first, with type 0 and the first selected id; a null result
            // stops the share.
            if(NoteStore.History.addPageHistory(PageListActivity.this, 0, note_name, page_array, note_id, s_ids[0], social) == null) {
                return;
            }

            ShareAsyncTaskFactory.executeAdobePageShareTask(PageListActivity.this, note_name, s_ids);
            String ext = null;
            // Analytics label: the class name and a semicolon, followed by the pen name when a
            // device is connected.
            ext = PageListActivity.class.getSimpleName()+";";
            if(ServiceBindingHelper.isDeviceConnected()) {
                String connectedPenName = ServiceBindingHelper.getConnectedDevice();
                ext += connectedPenName;
            }
            if(mTracker != null) {
                HitBuilders.EventBuilder hb = new HitBuilders.EventBuilder();
                hb.setCategory("Share");
                hb.setAction("Share_Adobe");
                hb.setLabel(ext);
                mTracker.send(hb.build());
            }

            //Adobe CC
            toggleEditMode();

        }else {
            // Stored so that onShareDocTypeSelected and onSharedAppSelected use the same format.
            mShareType = shareType;

            if(shareType == 16 ){
                ShareDocTypeDialogFragment.showShareDocTypeDlg(getSupportFragmentManager()); //docx 일 경우 text 형식을 선택 하게 한다.
            } else {
                ShareDialogFragment.showShareAppsDlg(getSupportFragmentManager(), shareType, mAdapter.getSelectedCount() > 1, REQ_SHARE_APP);
            }
        }
    }

    /**
     * Final step of the app-chooser path. The history type is 1 when the chosen app's label is
     * recognized as a mail app and 0 otherwise, and a null history result stops the share. The
     * task receives the stored format, whether this notebook's type is 0, and the last
     * document-type choice; edit mode is then left and the selection cleared.
     */
    @Override
    public void onSharedAppSelected(int requestCode, ResolveInfo info) {
        long[] s_ids = mAdapter.getSelectedItemIds();
        if(s_ids == null || s_ids.length == 0) {
            return;
        }


        int[] posArray = mAdapter.getSelectedItemPositions();
        Cursor cursor = mAdapter.getCursor();
        int[] page_array = new int[posArray.length];
        for(int i=0; i < posArray.length; i++) {
            if(cursor.moveToPosition(posArray[i])) {
                int p = cursor.getInt(cursor.getColumnIndexOrThrow("page_number"));
                page_array[i] = p;
            }
        }

        String appName = info.loadLabel(getPackageManager()).toString();
        int shareType = 0;
        shareType = CommonUtils.isMailApp(appName)? 1 : 0;

        if(NoteStore.History.addPageHistory(PageListActivity.this, shareType, note_name, page_array, note_id, s_ids[0], appName) == null) {
            return;
        }

        ShareAsyncTaskFactory.executePageShareTask(PageListActivity.this, mShareType, note_name, s_ids, info.activityInfo.packageName, (note_type == 0), mDocxTextType);
        toggleEditMode();
    }

    /**
     * Stores the document-type choice and opens the app chooser, always with the multiple-pages
     * flag set to false.
     */
    @Override
    public void onShareDocTypeSelected(boolean isText) {
        mDocxTextType = isText;
        ShareDialogFragment.showShareAppsDlg(getSupportFragmentManager(), mShareType, false, REQ_SHARE_APP);
    }
}
