/*
 * Shows the activated notebooks (rows with seal_activated=1) as a rotating ViewPager carousel
 * inside a sliding-up panel, with a trailing "add notebook" page whenever edit mode is off. A
 * CursorLoader supplies the rows. A finished load is swapped into the adapter only when the panel
 * is expanded; otherwise it is held in mlatestCursor until onPanelExpanded. Three flag-driven
 * modes sit on top of the default layout: edit mode (multi-select with a top menu for share,
 * archive and delete), note-info mode (details and cover picker), and title-edit mode. The setters
 * for these modes refuse to run while a conflicting mode is active, and doBackPressed unwinds one
 * mode per press. Broadcasts reload the list, toggle the search bar from the OCR preference, and
 * jump the carousel to a newly activated notebook.
 */
package kr.dravevel.neonote.app;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.view.ViewPager;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.viewpagerindicator.IconPagerAdapter;

import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Pattern;

import kr.dravevel.neonote.R;
import kr.dravevel.neonote.adapter.ImageCursorAdapter;
import kr.dravevel.neonote.adapter.MyIconPageIndicator;
import kr.dravevel.neonote.adapter.SelectableCursorPagerAdapter;
import kr.dravevel.neonote.ctrl.SharePdfNotebooksAsyncTask;
import kr.dravevel.neonote.dialog.ShareDialogFragment;
import kr.dravevel.neonote.dialog.ShareFormatDialogFragment;
import kr.dravevel.neonote.model.NNPage;
import kr.dravevel.neonote.provider.NoteStore;
import kr.dravevel.neonote.renderer.util.PageSizeProvider;
import kr.dravevel.neonote.util.CommonUtils;
import kr.dravevel.neonote.util.Constants;
import kr.dravevel.neonote.util.ImageLoaderUtils;
import kr.dravevel.neonote.util.PrefHelper;
import kr.dravevel.neonote.util.ServiceBindingHelper;
import kr.dravevel.neonote.util.UiUtils;
import kr.dravevel.neonote.widget.HorizontalListView;
import kr.dravevel.neonote.widget.NotebookViewPager;
import kr.dravevel.neonote.widget.PagerContainer;
import kr.dravevel.neonote.widget.RoundedImageView;
import kr.dravevel.neonote.widget.SlidingUpPanelLayout;
import kr.dravevel.sdk.util.NLog;

/**
 * 노트북 목록을 ViewPager 캐러셀로 보여주는 화면. Slide-up panel 안에서 동작한다.
 */
public class PageCarouselFragment extends Fragment implements Constants, LoaderManager.LoaderCallbacks<Cursor>,
        MyLibraryFragment.ISlidingLayoutChild, BaseActivity.OnBackPressedListener,
        ShareFormatDialogFragment.OnShareFormatSelectedListener, ShareDialogFragment.OnShareAppSelectedListener {

    // viewpager scale ratio
    private static final float VIEW_PAGER_WIDTH_SCALE = 0.85f;
    /**
     * Edit mode multiplies the pager's current measured size by this factor (scaleViewPager),
     * while the normal layout recomputes the size from the container with VIEW_PAGER_WIDTH_SCALE.
     */
    private static final float VIEW_PAGER_ZOOM_SCALE = 0.8f;
    /**
     * Cover height divided by width; for example, a 400 px wide page becomes 540 px tall before
     * the container-height clamp in initViewPagerLayout.
     */
    private static final float NOTEBOOK_COVER_RATIO = 1.35f;

    /**
     * Request codes for the two-step share flow: the format dialog first, then the app chooser.
     */
    private static final int REQ_SHARE_FORMAT = 100;
    private static final int REQ_SHARE_APP = 101;

    /**
     * Created in onCreate, before any view exists, so that onLoadFinished always has an adapter to
     * swap cursors into; it keeps selected positions across data changes.
     */
    private MyNotebookListAdapter mNotebookAdapter;
    /**
     * Holds the cover choices shown in note-info mode for digital notebooks; position 0 opens the
     * gallery and later positions map to built-in covers.
     */
    private ImageCursorAdapter mCoverAdapter;

    private View mSearchBarContainer;
    private View mInfoHeaderContainer;
    private View mInfoFooterContainer;
    private View mInfoDateContainer;
    private View mIndicatorContainer;
    private View mDetailInfoContainer;
    private ImageView mIndicatorPrev;
    private ImageView mIndicatorNext;
    private TextView mTitleView;
    private EditText mTitleEditView;
    private PagerContainer mContainer;
    private NotebookViewPager mViewPager;
    private MyIconPageIndicator mIndicator;
    private TextView mSelectCountView;
    private View mTopMenu;
    private EditText mSearchbarEditText;
    private ImageButton mSearchBarDelBtn;
    private HorizontalListView mCoverFlow;
    /**
     * Supplied by the parent through setSlidingUpPanelDelegator; onLoadFinished and doBackPressed
     * dereference it, so it must be set before the first load completes.
     */
    private MyLibraryFragment.SlidingUpPanelDelegator mSlidingDelegator;
    /**
     * A cursor that arrived while the panel was collapsed, waiting for onPanelExpanded to swap it
     * in; onDestroy closes it if it is still open.
     */
    private Cursor mlatestCursor;

    /* Note detail info view */
    private TextView mDateModifiedView;
    private TextView mDateRangeView;
    private TextView mPageNumView;
    private TextView mTagNumView;
    private TextView mVoiceMemoNumView;

    /**
     * Edit mode also changes the adapter's page count, because the add page is dropped and every
     * position is then a real notebook.
     */
    private boolean mEditMode = false;
    private boolean mNoteInfoMode = false;
    private boolean mNoteTItleEditMode = false;
    /**
     * Stays true until moveToLastModifiedNotebookIfFirstShow has processed one cursor; activation
     * jumps are ignored until then.
     */
    private boolean mFirstShow = true;
    /**
     * Tracked from onPageScrollStateChanged so that clicks and long clicks can be ignored while
     * the carousel is moving.
     */
    private int mScrollState = ViewPager.SCROLL_STATE_IDLE;

    /**
     * Set by the activation broadcast and cleared only once the activated notebook is found in a
     * cursor; until then each load retries the jump.
     */
    private boolean mActivate = false;
    /**
     * Remembers a notebook id that was not yet in the loaded rows, so that the next onLoadFinished
     * can search for it again.
     */
    private long mActivateNotebookId = -1;
    /**
     * Lets onPanelExpanded know that a load has completed; onLoaderReset clears it.
     */
    private boolean isLoadFinish = false;
    /**
     * Built in onCreate: the empty-cover drawable for loading, empty and failed images, a
     * memory-only cache, and a 100 ms fade-in.
     */
    private DisplayImageOptions options;

    /**
     * Background Receiver
     */
    private BroadcastReceiver mDownloadStateChange = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Registered in onCreate and unregistered in onDestroy. Only download state value 3
            // restarts loader 0, which re-queries the notebooks and runs onLoadFinished again.
            if(intent != null){
                if(intent.getAction().equals("kr.dravevel.neonote.broadcast.action.note_download_state")){
                    int state = intent.getIntExtra("kr.dravevel.neonote.broadcast.extra.download_state",-1);
                    if(state == 3){
                        getLoaderManager().restartLoader(0, null, PageCarouselFragment.this);
                    }
                }
            }
        }
    };

    /**
     * Reads the stored OCR preference rather than an intent extra, and applies the same search-bar
     * visibility rule as setDefaultLayout; INVISIBLE keeps the bar's space in the layout.
     */
    private BroadcastReceiver ocrUseReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equals("kr.dravevel.neonote.broadcast.action.pen_ocr_use_change")){
                boolean ocrUse = PrefHelper.getInstance(getContext()).getOCRUser();
                if (!ocrUse){
                    mSearchBarContainer.setVisibility(View.INVISIBLE);
                }
                else{
                    mSearchBarContainer.setVisibility(View.VISIBLE);
                }
            }
        }
    };

    /**
     * Registers for back presses only when the host is a BaseActivity. Any other host causes a
     * ClassCastException, which is printed and ignored, so the fragment still runs but
     * doBackPressed is never called.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            ((BaseActivity) activity).addOnBackPressedListener(this);
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
    }

    /**
     * The adapter is built before initLoader because the loader may deliver a cursor that
     * onLoadFinished swaps straight into it. Both global receivers registered here are paired with
     * unregisterReceiver calls in onDestroy.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.notebooklist_bookcover_empty)
                .showImageForEmptyUri(R.drawable.notebooklist_bookcover_empty)
                .showImageOnFail(R.drawable.notebooklist_bookcover_empty)
                .cacheInMemory(true)
                .cacheOnDisk(false)
                .displayer(new FadeInBitmapDisplayer(100))
                .build();

        mNotebookAdapter = new MyNotebookListAdapter(getActivity(), null);
        mNotebookAdapter.keepSelectedPosition(true);

        IntentFilter downloadIntentFiler = new IntentFilter("kr.dravevel.neonote.broadcast.action.note_download_state");
        getActivity().registerReceiver(mDownloadStateChange,downloadIntentFiler);

        IntentFilter intentFilter = new IntentFilter("kr.dravevel.neonote.broadcast.action.pen_ocr_use_change");
        getActivity().registerReceiver(ocrUseReceiver, intentFilter);

        // Loader id 0 is the same id that the download-state receiver restarts.
        getLoaderManager().initLoader(0, null, this);
    }

    /**
     * Mirrors onAttach by removing the back-press listener, with the same tolerance for a host
     * that is not a BaseActivity.
     */
    @Override
    public void onDetach() {
        try {
            ((BaseActivity) getActivity()).removeOnBackPressedListener(this);
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
        super.onDetach();
    }

    /**
     * findViewById must run before init, because init attaches adapters and listeners to the views
     * found there.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_carousel, container, false);
        view.setBackgroundResource(R.color.white);

        findViewById(view);
        init();
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Binds the views and wires their listeners. The pager is sized only later, in a one-shot
     * global layout callback, because the container has no width or height until it is laid out.
     */
    @SuppressWarnings("deprecation")
    private void findViewById(View view) {

        mSearchBarContainer = view.findViewById(R.id.search_bar_container);
        mInfoHeaderContainer = view.findViewById(R.id.info_header_container);
        mInfoFooterContainer = view.findViewById(R.id.info_footer_container);
        mInfoDateContainer = view.findViewById(R.id.info_date_container);
        mDetailInfoContainer = view.findViewById(R.id.detail_info_container);
        mContainer = (PagerContainer) view.findViewById(R.id.pager_container);
        mViewPager = (NotebookViewPager) view.findViewById(R.id.viewpager);
        mIndicatorContainer = view.findViewById(R.id.indicator_container);
        mIndicator = (MyIconPageIndicator) view.findViewById(R.id.carousel_indicator);
        mIndicatorPrev = (ImageView) view.findViewById(R.id.indi_arrow_prev);
        mIndicatorNext = (ImageView) view.findViewById(R.id.indi_arrow_next);
        mTitleView = (TextView) view.findViewById(R.id.note_title);

        // A Korean locale uses the Myeongjo bold font and every other language uses Aleo bold;
        // both title views get the same face so the text looks the same when switching to the
        // editor.
        String language = getResources().getConfiguration().locale.getLanguage();
        Typeface font = ResourcesCompat.getFont(getContext(), language.equals(Locale.KOREA.getLanguage()) ? R.font.nanum_myeongjo_bold : R.font.aleo_bold );

        mTitleView.setTypeface(font);
        mTitleEditView = (EditText) view.findViewById(R.id.note_title_edit);
        mTitleEditView.setTypeface(font);
        mDateModifiedView = (TextView) view.findViewById(R.id.note_date);
        mDateRangeView = (TextView) view.findViewById(R.id.note_date2);
        mSelectCountView = (TextView) view.findViewById(R.id.select_count);


        mPageNumView = (TextView) view.findViewById(R.id.pagesNum);
        mTagNumView = (TextView) view.findViewById(R.id.tagsNum);
        mVoiceMemoNumView = (TextView) view.findViewById(R.id.voicesNum);

        mSearchbarEditText = (EditText) view.findViewById(R.id.search_bar_edit);
        // Only the IME search action is consumed; it opens SearchActivity with the typed text as
        // the "keyword" extra. Other actions return false so default handling continues.
        mSearchbarEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId==EditorInfo.IME_ACTION_SEARCH){
                    String keyword = v.getText().toString();
                    startActivity(new Intent(getContext(),SearchActivity.class).putExtra("keyword",keyword));

                    return true;
                }
                return false;
            }
        });

        mSearchBarDelBtn = (ImageButton) view.findViewById(R.id.btn_delete_word);
        mSearchBarDelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mSearchbarEditText!=null){
                    mSearchbarEditText.setText("");
                }
            }
        });

        mCoverFlow = (HorizontalListView) view.findViewById(R.id.coverflowlist);

        // Delete and archive are refused with a toast while the host activity's mIsVmRun flag is
        // set; share is not checked against that flag.
        View.OnClickListener topMenuClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.action_share:
                        shareNotes();
                        break;
                    case R.id.action_del:
                        BaseActivity activity = (BaseActivity) getActivity();
                        if(activity != null && activity.mIsVmRun){
                            CommonUtils.showToast((BaseActivity) getActivity(), R.string.t_voice_cannot_delete);
                            break;
                        }
                        deleteNotes();
                        break;
                    case R.id.action_archive:
                        activity = (BaseActivity) getActivity();
                        if(activity != null && activity.mIsVmRun){
                            CommonUtils.showToast((BaseActivity) getActivity(), R.string.t_voice_cannot_archive);
                            break;
                        }
                        addRepository();
                        break;
                    default:
                        break;
                }
            }
        };

        mTopMenu = view.findViewById(R.id.top_menu);
        mTopMenu.findViewById(R.id.action_share).setOnClickListener(topMenuClickListener);
        mTopMenu.findViewById(R.id.action_archive).setOnClickListener(topMenuClickListener);
        mTopMenu.findViewById(R.id.action_del).setOnClickListener(topMenuClickListener);

        // Size the pager once the container has been laid out
        mContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
            @SuppressWarnings("deprecation")
            @Override
            public void onGlobalLayout() {
                // The listener removes itself first so that the sizing runs once;
                // removeGlobalOnLayoutListener is the older name of the same call before Jelly
                // Bean.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    mContainer.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                } else {
                    mContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }

                // initViewPagerLayout reads the container's size, which is only valid from this
                // point on.
                setViewPagerZoom(false);
            }
        });
        // Page selection and scroll-state events arrive through PagerContainer rather than
        // directly from the ViewPager.
        mContainer.setPageChangeListener(mChangeListener);
    }

    /**
     * Attaches the notebook adapter to the pager and binds the indicator to it. Clipping is
     * disabled and three offscreen pages are kept on each side, so the rotated neighbour covers
     * remain drawn at the screen edges.
     */
    private void init() {
        mViewPager.setAdapter(mNotebookAdapter);
        mViewPager.setCurrentItem(0);
        // make side pager visible on the screen edge
        mViewPager.setClipChildren(false);
        mViewPager.setOffscreenPageLimit(3);

        mIndicator.setViewPager(mViewPager);

        mCoverAdapter = new ImageCursorAdapter(getActivity());
        mCoverFlow.setAdapter(mCoverAdapter);

        mTitleView.setOnLongClickListener(mOnLongClickNoteTitleListener);
        mTitleEditView.setSingleLine();
        mTitleEditView.setImeOptions(EditorInfo.IME_ACTION_DONE);
        mTitleEditView.setOnEditorActionListener(mOnEditorActionDoneListener);
        // Every title edit passes through filterAlpha before it reaches the EditText.
        mTitleEditView.setFilters(new InputFilter[] { filterAlpha });
        mCoverFlow.setOnItemClickListener(mOnItemClickNoteCoverListener);

        // Applies the page transformer to the pages that exist at start-up, before any real scroll
        // has happened.
        fakeDragViewPager();

        // Runs after the title view is measured. setNoteTitleEditMode(false) applies the default
        // layout and hides the keyboard, unless info or edit mode is already on.
        UiUtils.waitForLayoutPrepared(mTitleView, new UiUtils.LayoutPreparedListener() {
            @Override
            public void onLayoutPrepared(View view) {
                setNoteTitleEditMode(false);
            }
        });
    }

    /**
     * Example: with a 1000x1200 container and scale 0.85, width = 850 and height = (int)(850*1.35)
     * = 1147, which fits. With a 1000x900 container, 1147 > 900, so height = 900 and width =
     * (int)(900*0.7407407) = 666. The page margin is -100 in both cases.
     */
    private void initViewPagerLayout(float widthScale) {
        int parentWidth = mContainer.getWidth();
        int parentHeight = mContainer.getHeight();

        int width = (int) (parentWidth * widthScale);
        int height = (int) (width * NOTEBOOK_COVER_RATIO);
        if (height > parentHeight) {
            height = parentHeight;
            // keep the cover ratio, adjust the width
            width = (int) (parentHeight * 0.7407407f);
        }

        ViewPager viewPager = mContainer.getViewPager();
        ViewGroup.LayoutParams lp = viewPager.getLayoutParams();
        lp.width = width;
        lp.height = height;

        // A negative margin of 10% of the container width makes neighbouring pages overlap the
        // current one instead of being separated by a gap.
        int margin = -(int) (parentWidth * 0.1f);
        viewPager.setPageMargin(margin);

        setPagerTransformer();
        // A hardware layer is used for the container, whose pages are rotated and translated on
        // every scroll.
        mContainer.setLayerType(View.LAYER_TYPE_HARDWARE, null);
    }

    /**
     * Starts from the pager's current measured size, not from the container, so it relies on
     * toggleEditMode alternating it with initViewPagerLayout, which rebuilds the size. Example:
     * 850x1147 becomes 680x917. The margin turns positive here, spacing pages apart instead of
     * overlapping them.
     */
    private void scaleViewPager(float scale) {
        ViewPager viewPager = mContainer.getViewPager();
        ViewGroup.LayoutParams lp = viewPager.getLayoutParams();
        int pagerWidth = viewPager.getWidth();
        int pagerHeight = viewPager.getHeight();

        int scaleWidth = (int) (pagerWidth * scale);
        int scaleHeight = (int) (pagerHeight * scale);

        lp.width = scaleWidth;
        lp.height = scaleHeight;

        int margin = (int) (mContainer.getWidth() * 0.1f);
        viewPager.setPageMargin(margin);

        setPagerTransformer();
    }

    /**
     * Handles request 20 from the cover list's gallery entry. The picked image URI is resolved to
     * its MediaStore DATA path, which becomes the cover of the notebook on the current page; an
     * empty or null path shows a failure toast instead.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == 20 && resultCode == Activity.RESULT_OK) {
            // The URI of the selected file
            final Uri uri = data.getData();
            if (uri == null) {
                return;
            }
            Log.d("cover", "selected uri: " + uri);
            final String[] filePathColumn = { MediaStore.Images.Media.DATA };

            // Query the selected image's path.
            Cursor cursor = getActivity().getContentResolver().query(uri, filePathColumn, null, null, null);
            String filePath = null;
            if (cursor != null && cursor.moveToFirst()) {
                final int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                filePath = cursor.getString(columnIndex);
                cursor.close();
                cursor = null;
                if (filePath != null && !filePath.isEmpty()) {
                    Log.d("cover", "selected image: " + filePath);
                    // The current page is the notebook whose info view opened the cover list,
                    // because swiping is disabled while that view is shown.
                    long noteid = mNotebookAdapter.getItemId(mViewPager.getCurrentItem());
                    NoteStore.Notebooks.updateNotebookCover(getActivity().getContentResolver(), noteid, filePath);
                } else {
                    CommonUtils.showToast(getActivity(), R.string.gd_fail_coverimage_msg);
                }
            }
        }
    }

    /**
     * Edit mode shows flat pages by removing the transformer. Otherwise the rotating transformer
     * is installed and a fake drag re-applies it to the pages already on screen.
     */
    private void setPagerTransformer() {
        if (mEditMode) {
            mViewPager.setPageTransformer(false, null);
        } else {
            mViewPager.setPageTransformer(false, mPageTransformer);
            fakeDragViewPager();
        }
    }

    /**
     * Posted to the main loop so that it runs after the pending layout and adapter changes. A
     * zero-distance fake drag makes the ViewPager run a scroll pass, which calls transformPage on
     * each attached page without changing the page. It is skipped when there is no adapter or no
     * pages; outside edit mode the count is at least one because of the add page.
     */
    private void fakeDragViewPager() {
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (mViewPager.getAdapter() != null && mNotebookAdapter.getCount() > 0) {
                        if (mViewPager.beginFakeDrag()) {
                            mViewPager.fakeDragBy(0);
                            mViewPager.endFakeDrag();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                mViewPager.invalidate();
            }
        });
    }

    /**
     * Rotation and vertical drop grow with the distance from the centre: position -1 gives -15
     * degrees and a drop of 20% of the page height, while the centred page (0) is left untouched.
     */
    ViewPager.PageTransformer mPageTransformer = new ViewPager.PageTransformer() {
        @Override
        public void transformPage(View page, float position) {
            page.setRotation(position * 15);
            page.setTranslationY(Math.abs(position) * (page.getHeight() * 0.2f));
        }
    };


    /**
     * Moves each selected notebook that has at least one page to the archive, using its _id and
     * _type. Empty notebooks are skipped, with one toast after the loop however many were skipped.
     * Edit mode is left whenever at least one notebook was selected.
     */
    private void addRepository() {
        int[] selectedItemPositions = mNotebookAdapter.getSelectedItemPositions();
        if (selectedItemPositions == null || selectedItemPositions.length == 0) {
            // empty, do nothing
            CommonUtils.showToast(getActivity(), R.string.t_no_selected_notebooks);
            return;
        }

        boolean showCantMoveToast = false;
        for (int i = 0; i < selectedItemPositions.length; i++) {
            Cursor c = (Cursor) mNotebookAdapter.getItem(selectedItemPositions[i]);
            int pageCount = c.getInt(c.getColumnIndexOrThrow("page_count"));
            if (pageCount > 0) {
                int type = c.getInt(c.getColumnIndexOrThrow("_type"));
                long id = c.getLong(c.getColumnIndexOrThrow("_id"));
                NoteStore.Notebooks.moveToArchive(getActivity(), id, type);
            } else {
                showCantMoveToast = true;
            }
        }

        if (showCantMoveToast) {
            CommonUtils.showToast(getActivity(), R.string.t_cannot_move_no_page_note);
        }

        toggleEditMode();
    }

    /**
     * Refuses to run with an empty selection or while ServiceBindingHelper reports offline mode.
     * The confirmation dialog cannot be cancelled, so only its two buttons close it.
     */
    private void deleteNotes() {
        long[] selectedItemIds = mNotebookAdapter.getSelectedItemIds();
        if (selectedItemIds == null || selectedItemIds.length == 0) {
            // empty, do nothing
            CommonUtils.showToast(getActivity(), R.string.t_no_selected_notebooks);
            return;
        }

        if (ServiceBindingHelper.isOfflineWorking()) {
            CommonUtils.showToast(getActivity(), R.string.t_cant_delete_note_offline);
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.d_delete_confirm_message);
        builder.setTitle(R.string.d_note_delete_confirm_title);
        builder.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The selection is read again when the delete button is pressed. The toast count
                // is the sum of deleteNote's return values, so it reflects what the store reports
                // as deleted rather than the number selected.
                long[] selectedItemIds = mNotebookAdapter.getSelectedItemIds();
                int deletedCount = 0;
                for (long id : selectedItemIds) {
                    deletedCount += NoteStore.Notebooks.deleteNote(getActivity(), id);
                }
                String format = getString(R.string.t_notebook_deleted, deletedCount);
                CommonUtils.showToast(getActivity(), format);
                toggleEditMode();
            }
        });
        builder.setNegativeButton(R.string.cancel, null);
        builder.setCancelable(false);
        builder.create().show();
    }

    /**
     * Continues in onShareFormatSelected and then onSharedAppSelected. The selected notebooks must
     * have a positive total page count; otherwise a toast is shown and no dialog opens.
     */
    private void shareNotes() {
        int[] selectedItemPositions = mNotebookAdapter.getSelectedItemPositions();
        if (selectedItemPositions == null || selectedItemPositions.length == 0) {
            // empty, do nothing
            CommonUtils.showToast(getActivity(), R.string.t_no_selected_notebooks);
            return;
        }

        // check the total selected page count
        int selectedPageCount = getNotebookPageCountSum(selectedItemPositions);
        if (selectedPageCount <= 0) {
            CommonUtils.showToast(getActivity(), R.string.t_no_selected_pages);
            return;
        }

        // show share format selection dialog (2: PDF)
        ShareFormatDialogFragment.showShareFormatDlg(2, getFragmentManager(), this, REQ_SHARE_FORMAT);
    }

    /**
     * Inserts a notebook of type 0, the digital type, through NoteStore; the carousel itself is
     * not modified here.
     */
    private void addDigitalNote() {
        NoteStore.Notebooks.insertNote(getActivity(), 0);
    }

    ////////////////////////////////////////////////////////////////////////////////

    private View.OnClickListener mOnClickNotebookAddListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            addDigitalNote();
        }
    };

    /**
     * The info toggle does nothing in edit mode.
     */
    private View.OnClickListener mOnClickNoteInfoListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!mEditMode) {
                setNoteInfoViewShow(!isNoteInfoViewShown());
            }
        }
    };

    private View.OnClickListener mOnClickNoteDownloadListener = new View.OnClickListener() {
            @Override
        public void onClick(View v) {

            NoteDownloadActivity.startNoteDownloadActivity(getActivity(), 0);
        }
    };

    /**
     * Only the title view starts title editing. Returning false leaves the long click unconsumed.
     */
    View.OnLongClickListener mOnLongClickNoteTitleListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            if (v.getId() == R.id.note_title) {
                setNoteTitleEditMode(true);
            }
            return false;
        }
    };

    TextView.OnEditorActionListener mOnEditorActionDoneListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // updateNotebookName always returns true, so the action is consumed even when the name
            // is rejected and the editor stays open.
            if (actionId == EditorInfo.IME_ACTION_DONE || (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                return updateNotebookName();
            }
            return false;
        }
    };

    /**
     * 커버 목록 클릭: 첫 항목은 갤러리에서 이미지를 고르고, 나머지는 해당 기본 커버로 변경한다.
     */
    private AdapterView.OnItemClickListener mOnItemClickNoteCoverListener = new AdapterView.OnItemClickListener() {

        // Position 0 starts a gallery pick whose result arrives in onActivityResult. Any other
        // position stores position - 1 as the cover string, so position 3 becomes "2". The info
        // view is closed in both cases, including before the gallery result comes back.
        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position, long index) {
            Log.d("cover", position + "");
            if (position == 0) {
                Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(intent, 20);
            } else {
                String cursorId = "_id";
                int noteId;
                // Without a row there is nothing to update, and the info view is left open.
                Cursor cursor = (Cursor) mNotebookAdapter.getItem(mViewPager.getCurrentItem());
                if (cursor == null) {
                    return;
                }

                noteId = cursor.getInt(cursor.getColumnIndex(cursorId));
                String coverString = String.valueOf((position - 1));

                NoteStore.Notebooks.Digital.changeCover(getActivity().getContentResolver(), noteId, coverString);
            }

            // back to the default layout
            setNoteInfoViewShow(false);
        }
    };

    ////////////////////////////////////////////////////////////////////////////////

    private PagerContainer.OnPageChangeListener mChangeListener = new PagerContainer.OnPageChangeListener() {

        // In edit mode there is no add page, so every position is a notebook; outside it, the add
        // page hides the info blocks instead.
        @Override
        public void onPageSelected(int position) {
            // Update info for selected item
            if (mEditMode || !mNotebookAdapter.isLastItem(position)) {
                updateNoteInfo(position);
            } else {
                hideInfoLayout();
            }

            // 노트가 10이상 넘어가는 경우 indicator 조절
            IndicatorHandling(position);
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        // Saved for isScrolling, which gates clicks and long clicks on the notebook pages.
        @Override
        public void onPageScrollStateChanged(int state) {
            mScrollState = state;
        }
    };

    /**
     * 노트가 10개를 넘으면 indicator 를 10개 단위로 표시하고 이전/다음 화살표 표시 여부를 조절한다.
     * 
     * @param position
     *            실제 선택한 노트의 포지션
     */
    private void IndicatorHandling(int position) {
        // noteCount comes from the adapter, so outside edit mode it includes the add page.
        mIndicator.setCurrentItem(position);

        int noteCount = mNotebookAdapter.getCount();
        // With ten or fewer pages all dots fit, and both arrows stay hidden.
        if (noteCount < 11) {
            mIndicatorPrev.setVisibility(View.INVISIBLE);
            mIndicatorNext.setVisibility(View.INVISIBLE);
        } else {
            // 노트 페이지 마지막 10페이지 설정
            if (((noteCount - position) <= 10) && noteCount / 10 == position / 10) {
                // Example with noteCount 25: position 22 gives 25-22=3 and 25/10 == 22/10 == 2, so
                // the last group shows 25%10=5 dots with only the previous arrow. Position 5 gives
                // the first group, with 10 dots and only the next arrow. Position 15 fails the
                // group test (2 vs 1), so it is a middle group with both arrows. An exact multiple
                // such as 30 gives a last group of 10 dots.
                int lastSize = noteCount % 10 == 0 ? 10 : noteCount % 10;
                mIndicator.setIndicatorsWithCount(lastSize);
                mIndicatorPrev.setVisibility(View.VISIBLE);
                mIndicatorNext.setVisibility(View.INVISIBLE);
                // 전체중 처음 10페이지 설정
            } else if (position < 10) {
                mIndicator.setIndicatorsWithCount(10);
                mIndicatorPrev.setVisibility(View.INVISIBLE);
                mIndicatorNext.setVisibility(View.VISIBLE);
                // 중간 페이지 설정
            } else {
                mIndicator.setIndicatorsWithCount(10);
                mIndicatorPrev.setVisibility(View.VISIBLE);
                mIndicatorNext.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Outside edit mode the layout is reset to default first, and the add page hides the info
     * blocks and returns early. For a notebook, the row's fields fill the title, dates and counts,
     * and the voice memo count is queried separately by notebook id.
     */
    private void updateNoteInfo(int position) {

        if (!mEditMode) {
            setDefaultLayout();
        }

        if (!mEditMode && mNotebookAdapter.isLastItem(position)) {
            hideInfoLayout();
            return;
        }

        Cursor cursor = (Cursor) mNotebookAdapter.getItem(position);
        long _id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
        String name = cursor.getString(cursor.getColumnIndexOrThrow("_name"));
        long created = cursor.getLong(cursor.getColumnIndexOrThrow("date_created"));
        long modified = cursor.getLong(cursor.getColumnIndexOrThrow("date_modified"));
        int pageCount = cursor.getInt(cursor.getColumnIndexOrThrow("page_count"));
        int type = cursor.getInt(cursor.getColumnIndexOrThrow("_type"));
        int totalNumOfPages = PageSizeProvider.getInstance().getTotalPages(type);
        int tagCount = cursor.getInt(cursor.getColumnIndexOrThrow("tag_count"));
        int voiceFileCount = NoteStore.VoiceMemos.getVoiceMemoFileCount(getActivity().getContentResolver(), _id);

        String strcreated = CommonUtils.timestampToDefaultDateFormat(created);
        String strmodified = CommonUtils.timestampToDefaultDateFormat(modified);

        mTitleView.setText(name);
        mDateModifiedView.setText(strmodified);
        mDateRangeView.setText(strcreated + "~" + strmodified);
        // A total of 0 from PageSizeProvider shows only the page count; otherwise it shows used
        // over total, for example "12/96".
        if (totalNumOfPages == 0) {
            mPageNumView.setText("" + pageCount);
        } else {
            mPageNumView.setText(pageCount + "/" + totalNumOfPages);
        }
        mTagNumView.setText("" + tagCount);
        mVoiceMemoNumView.setText("" + voiceFileCount);

    }

    /**
     * Used after a cursor swap or a programmatic jump, because the current page may now show a
     * different row even if no page-selected event fires.
     */
    private void setFirstCoverView() {
        int position = mViewPager.getCurrentItem();

        // Update info for selected item
        updateNoteInfo(position);

        // 노트가 10이상 넘어가는 경우 indicator 조절
        IndicatorHandling(position);
    }

    /**
     * The top menu replaces the action bar while edit mode is on and gives it back when edit mode
     * ends.
     */
    private void setTopMenuBarShown(boolean shown) {
        if (shown) {
            mTopMenu.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_top));
            mTopMenu.setVisibility(View.VISIBLE);
            getActivity().getActionBar().hide();
        } else {
            mTopMenu.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_top));
            mTopMenu.setVisibility(View.GONE);
            getActivity().getActionBar().show();
        }
    }

    /**
     * Pager adapter over the notebook cursor that appends a non-cursor "add notebook" page
     * whenever edit mode is off.
     */
    private class MyNotebookListAdapter extends SelectableCursorPagerAdapter implements IconPagerAdapter {

        private View mCurrentView;

        public MyNotebookListAdapter(Context context, Cursor c) {
            super(context, c, false);
        }

        /**
         * Records the page the ViewPager currently treats as primary so that getCurrentView can
         * return it.
         */
        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            super.setPrimaryItem(container, position, object);
            mCurrentView = (View) object;
        }

        public View getCurrentView() {
            return mCurrentView;
        }

        /**
         * Returns -1 when the position has no cursor row, as with the add page, and moves the
         * shared cursor as a side effect.
         */
        public int getNoteType(int position) {
            Cursor cursor = getCursor();
            int type = -1;

            if (cursor.moveToPosition(position)) {
                type = cursor.getInt(cursor.getColumnIndexOrThrow("_type"));
            }

            return type;
        }

        /**
         * Example: 4 notebooks give 5 pages outside edit mode, and index 4 is the add page; in
         * edit mode the count is 4.
         */
        @Override
        public int getCount() {
            if (mEditMode) {
                return super.getCount();
            } else {
                return super.getCount() + 1;
            }
        }

        public boolean isLastItem(int position) {
            return (getCount() - 1) == position;
        }


        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            View view;
            // The add page is inflated here and added to the container directly, because it has no
            // cursor row for the superclass to bind.
            if (!mEditMode && isLastItem(position)) {
                // instantiateNotebookAddItem
                view = LayoutInflater.from(mContext).inflate(R.layout.item_notebook_add, container, false);

                view.findViewById(R.id.btn_note_add).setOnClickListener(mOnClickNotebookAddListener);
                ImageView noteAddCover = (ImageView)view.findViewById(R.id.note_cover_add);
                ImageLoaderUtils.displayImage(ImageLoader.getInstance(), "drawable://" + R.drawable.ic_notebook_plus2, noteAddCover);
                container.addView(view);
            } else {
                view = (View) super.instantiateItem(container, position);
            }

            return view;
        }

        /**
         * Builds a notebook page and wires its info, download and activation buttons. The item's
         * id and type are captured in final locals for the activation dialog.
         */
        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent, final int position) {
            View view = LayoutInflater.from(context).inflate(R.layout.item_notebook, parent, false);

            final long id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
            final int noteType = cursor.getInt(cursor.getColumnIndexOrThrow("_type"));
            final ImageButton noteActivateButton = (ImageButton) view.findViewById(R.id.btn_note_activate);
            final ImageView noteActivateImage = (ImageView) view.findViewById(R.id.note_activate_selected);
            view.findViewById(R.id.btn_note_info).setOnClickListener(mOnClickNoteInfoListener);
            view.findViewById(R.id.btn_note_download).setOnClickListener(mOnClickNoteDownloadListener);
            noteActivateButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Activation is ignored during title editing.
                    if (mNoteTItleEditMode) {
                        return;
                    }

                    // The button is swapped for the selected image at once as feedback. Both the
                    // Cancel button and cancelling the dialog restore it, so it never stays in the
                    // selected state unless activation was confirmed.
                    noteActivateButton.setVisibility(View.GONE);
                    noteActivateImage.setVisibility(View.VISIBLE);

                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage(R.string.nb_note_activation_message);
                    builder.setTitle(R.string.nb_note_activation_title);
                    builder.setPositiveButton(R.string.nb_note_activation_yes, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Activation goes through NoteStore with the row's type and id, and
                            // then the info view is closed.
                            NoteStore.Notebooks.activateNotebook(getActivity(), noteType, id);
                            setNoteInfoViewShow(false);
                        }
                    });
                    builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            noteActivateButton.setVisibility(View.VISIBLE);
                            noteActivateImage.setVisibility(View.GONE);
                        }
                    });
                    builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            noteActivateButton.setVisibility(View.VISIBLE);
                            noteActivateImage.setVisibility(View.GONE);
                        }
                    });
                    builder.create().show();
                }
            });
            view.setOnLongClickListener(mOnLongClickNotebookListener);
            return view;
        }

        /**
         * Chooses the cover image, orientation, alpha, buttons and checkbox for a page, and
         * re-binds the click handler with the current position each time the page is bound.
         */
        @Override
        public void bindView(View view, final Context context, Cursor cursor, final int position) {

            int noteType = cursor.getInt(cursor.getColumnIndexOrThrow("_type"));
            String imagePath = cursor.getString(cursor.getColumnIndexOrThrow("cover"));
            imagePath = NoteStore.Notebooks.getNoteCoverPath(context, noteType, imagePath);


            boolean isStoreCover = false;
            // A store cover is one whose resolved cover path is the unknown-cover drawable on a
            // non-digital (type not 0) notebook; such pages offer a download button in place of
            // the info button.
            if(imagePath.equals("drawable://"+R.drawable.book_cover_unknown) && noteType != 0){
                isStoreCover = true;
            }

            FrameLayout rootView = (FrameLayout)view.findViewById(R.id.note_cover_background);
            RoundedImageView imageViewHh = (RoundedImageView) view.findViewById(R.id.note_cover);
            ImageView imageViewV = (ImageView) view.findViewById(R.id.note_cover_vertical);
            ImageButton btnNoteInfo = (ImageButton)view.findViewById(R.id.btn_note_info);
            ImageButton btnNoteStoreDownload = (ImageButton)view.findViewById(R.id.btn_note_download);
            TextView store_desc = (TextView)view.findViewById(R.id.text_download_desc);

            if(isStoreCover){
                btnNoteInfo.setVisibility(View.GONE);
                btnNoteStoreDownload.setVisibility(View.VISIBLE);
                store_desc.setVisibility(View.VISIBLE);
            }

            CheckBox chk = (CheckBox) view.findViewById(R.id.chk);

            // 1: horizontal cover, 3: mini print cover
            int orientation = NoteStore.Notebooks.getNoteDirection(noteType);
            // Store covers are always drawn in the horizontal image view, whatever direction the
            // notebook type reports.
            orientation = (isStoreCover)?1:orientation;


            if (orientation == 1) {
                ImageLoaderUtils.displayImage(ImageLoader.getInstance(), imagePath, imageViewHh,options);
            } else {
                // Orientation 3 gets the mini-book shadow; any other non-horizontal value gets the
                // vertical shadow.
                if(orientation == 3)rootView.setBackgroundResource(R.drawable.mbookcover_shadow);
                else rootView.setBackgroundResource(R.drawable.book_cover_shadow_vertical);
                imageViewHh.setVisibility(View.GONE);
                imageViewV.setVisibility(View.VISIBLE);
                ImageLoaderUtils.displayImage(ImageLoader.getInstance(), imagePath, imageViewV, options);
            }
            boolean activated = (cursor.getInt(cursor.getColumnIndexOrThrow("seal_activated")) == 1);

            // Edit mode shows every cover at full alpha with a checkbox that mirrors the adapter's
            // selection, and hides both the info and download buttons.
            if (mEditMode) {
                if (orientation== 1){
                    imageViewHh.setAlpha(1.0f);
                }else{
                    imageViewV.setAlpha(1.0f);
                }
                btnNoteInfo.setVisibility(View.GONE);
                btnNoteStoreDownload.setVisibility(View.GONE);
                chk.setVisibility(View.VISIBLE);
                chk.setChecked(isSelectedItem(position));

                store_desc.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            } else {
                store_desc.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                // note cover alpha. if seal activated or digital notes...
                if (activated||noteType == 0) {
                    if(orientation== 1)imageViewHh.setAlpha(1.0f);
                    else imageViewV.setAlpha(1.0f);
                } else {
                    if(orientation== 1)imageViewHh.setAlpha(0.6f);
                    else imageViewV.setAlpha(0.6f);
                }

                if(isStoreCover){
                    btnNoteInfo.setVisibility(View.GONE);
                    btnNoteStoreDownload.setVisibility(View.VISIBLE);
                }else{
                    btnNoteInfo.setVisibility(View.VISIBLE);
                    btnNoteStoreDownload.setVisibility(View.GONE);
                }
                chk.setVisibility(View.GONE);
            }

            // In edit mode a click toggles this page's selection, syncs its checkbox and updates
            // the count, which leaves edit mode when the count reaches zero. Outside edit mode,
            // clicks are ignored while scrolling, in info mode or in title editing.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mEditMode) {
                        mNotebookAdapter.toggleSelection(position);

                        CheckBox chk = (CheckBox) v.findViewById(R.id.chk);
                        chk.setChecked(mNotebookAdapter.isSelectedItem(position));

                        updateSelectedCount();
                    } else {
                        // ignore clicks while scrolling
                        if (isScrolling()) {
                            return;
                        }

                        if (!mNoteInfoMode && !mNoteTItleEditMode) {
                            Cursor cursor = (Cursor) mNotebookAdapter.getItem(position);
                            int pageCount = cursor.getInt(cursor.getColumnIndexOrThrow("page_count"));
                            // A notebook with no pages only shows a dialog, because there is no
                            // page to open.
                            if (pageCount == 0) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                builder.setMessage(R.string.d_no_pages);
                                builder.setTitle(R.string.d_no_pages_title);
                                builder.setPositiveButton(R.string.ok, null);
                                builder.create().show();
                            } else {
                                long notebookId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
                                int noteType = cursor.getInt(cursor.getColumnIndexOrThrow("_type"));
                                String cover = cursor.getString(cursor.getColumnIndexOrThrow("cover"));
                                String noteName = cursor.getString(cursor.getColumnIndexOrThrow("_name"));
                                ArrayList<NNPage> allPages = NoteStore.Pages.getPagesSortByModifiedTime(getContext().getContentResolver(), notebookId);
                                // Opens the last entry of the list returned by
                                // getPagesSortByModifiedTime.
                                int selectPageIdx = allPages.size() - 1;
                                long pageid = allPages.get(selectPageIdx)._id;
                                PageDetailActivity.startPageDetailActivity(getContext(),notebookId,pageid);
                            }
                        }
                    }
                }
            });
        }

        @Override
        public int getIconResId(int index) {
            return R.drawable.indi_carousel;
        }

        /**
         * POSITION_NONE makes the ViewPager destroy and recreate every page on
         * notifyDataSetChanged, so mode changes such as checkboxes and the add page appear on all
         * visible pages.
         */
        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }
    }

    /**
     * Long-pressing a notebook toggles edit mode; it is ignored while scrolling, in info mode or
     * in title editing.
     */
    private View.OnLongClickListener mOnLongClickNotebookListener = new View.OnLongClickListener() {

        @Override
        public boolean onLongClick(View v) {
            if (isScrolling()) {
                return false;
            }
            if (mNoteInfoMode || mNoteTItleEditMode) {
                return false;
            }
            toggleEditMode();

            // toggle current checkbox (notebook)
            if (mEditMode) {
                // toggleEditMode has just cleared the selection, so the pressed notebook becomes
                // the first and only selected item.
                mNotebookAdapter.toggleSelection(mViewPager.getCurrentItem());
                mNotebookAdapter.notifyDataSetChanged();
                updateSelectedCount();
            }

            return true;
        }
    };

    ////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onResume() {
        super.onResume();

        // The keyboard is hidden only after layout, once the edit view has a window token.
        UiUtils.waitForLayoutPrepared(mTitleView, new UiUtils.LayoutPreparedListener() {
            @Override
            public void onLayoutPrepared(View view) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(mTitleEditView.getWindowToken(), 0);
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        mTitleView.setOnLongClickListener(null);
        mCoverFlow.setOnItemClickListener(null);
        mTitleEditView.setOnEditorActionListener(null);

        // Only the cursor held for a collapsed panel is closed here; the adapter's current cursor
        // is not closed here.
        if (mlatestCursor != null && !mlatestCursor.isClosed()) {
            mlatestCursor.close();
        }

        mContainer.clear();
        mContainer = null;

        // Pairs with the registerReceiver calls in onCreate.
        getActivity().unregisterReceiver(mDownloadStateChange);
        getActivity().unregisterReceiver(ocrUseReceiver);
    }

    ////////////////////////////////////////////////////////////////////////////////

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // get activated notebooks
        Uri uri = NoteStore.Notebooks.getContentUri();

        // Selects only activated notebooks, with no projection or sort order.
        CursorLoader ld = new CursorLoader(getActivity(), uri, null, "seal_activated=1", null, null);

        return ld;
    }

    @Override
    public void onLoadFinished(final Loader<Cursor> loader, final Cursor data) {
        // A fresh slide listener is installed on every load. Collapsing and expanding both disable
        // sliding. Expanding replays the same swap sequence as the expanded branch below, using
        // the held cursor.
        mSlidingDelegator.getSlidingUpPanel().setPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
            @Override
            public void onPanelSlide(View panel, float slideOffset) {

            }

            @Override
            public void onPanelCollapsed(View panel) {
                mSlidingDelegator.getSlidingUpPanel().setSlidingEnabled(false);
            }

            @Override
            public void onPanelExpanded(View panel) {
                if (isLoadFinish && mlatestCursor != null && !mlatestCursor.isClosed()) {
                    mNotebookAdapter.swapCursor(mlatestCursor);
                    mIndicator.notifyDataSetChanged();
                    moveToLastModifiedNotebookIfFirstShow(mlatestCursor);
                    moveToActivateNotebook(mlatestCursor, mActivateNotebookId);
                    setFirstCoverView();
                    setPagerTransformer();
                }
                mSlidingDelegator.getSlidingUpPanel().setSlidingEnabled(false);
            }

            @Override
            public void onPanelAnchored(View panel) {

            }

            @Override
            public void onPanelHidden(View panel) {

            }
        });

        // mNoteInfoMode is reset because the pages are rebuilt; setFirstCoverView then restores
        // the default layout through updateNoteInfo whenever edit mode is off.
        isLoadFinish = true;
        mNoteInfoMode = false;
        // Order matters: the indicator must see the new count, the first-show jump must run before
        // the activation jump (which is gated on mFirstShow), and the info and transformer refresh
        // must use the final current page.
        if (mSlidingDelegator.getSlidingUpPanel().isPanelExpanded()) {
            mNotebookAdapter.swapCursor(data);
            mIndicator.notifyDataSetChanged();
            moveToLastModifiedNotebookIfFirstShow(data);
            moveToActivateNotebook(data, mActivateNotebookId);
            setFirstCoverView();
            setPagerTransformer();
        }else{
            // While the panel is collapsed the carousel keeps its old rows; this cursor replaces
            // them in onPanelExpanded.
            mlatestCursor = data;
        }

    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        mNotebookAdapter.swapCursor(null);
        isLoadFinish = false;
    }

    private void moveToLastModifiedNotebookIfFirstShow(Cursor cursor) {
        // Runs for one cursor only; mFirstShow becomes false even when the cursor is empty.
        if (!mFirstShow || cursor == null) {
            return;
        }

        int numItems = cursor.getCount();
        if (numItems > 0) {
            int index = numItems - 1;
            long latestModifiedTime = -1;
            for (int i = 0; i < numItems; i++) {
                cursor.moveToPosition(i);
                long modifiedTime = cursor.getLong(cursor.getColumnIndexOrThrow("date_modified"));
                // The strict comparison keeps the earliest row on ties. For example, date_modified
                // values [5, 9, 9, 2] select index 1. Cursor positions equal pager positions
                // because the add page comes after all rows.
                if (latestModifiedTime < modifiedTime) {
                    index = i;
                    latestModifiedTime = modifiedTime;
                }
            }

            // move to last modified notebook
            mViewPager.setCurrentItem(index, false);
        }
        mFirstShow = false;
    }

    private void moveToActivateNotebook(Cursor cursor, long activateNotebookId) {
        // Works only after the first-show jump and while an activation is pending.
        if (mFirstShow || cursor == null || !mActivate) {
            return;
        }

        // Info and title-edit modes disable swiping, so they are closed before the jump.
        if (isNoteInfoViewShown()) {
            setNoteInfoViewShow(false);
        } else if (mNoteTItleEditMode) {
            setNoteTitleEditMode(false);
        }

        int numItems = cursor.getCount();
        if (numItems > 0) {
            for (int i = 0; i < numItems; i++) {
                cursor.moveToPosition(i);
                long id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
                if (id == activateNotebookId) {
                    mActivate = false;
                    mViewPager.setCurrentItem(i, false);
                    return;
                }
            }
            // The notebook was not in these rows yet, so its id is kept and mActivate stays true;
            // onLoadFinished passes this id back in on the next load.
            mActivateNotebookId = activateNotebookId;
        }
    }

    ////////////////////////////////////////////////////////////////////////////////

    @Override
    public void setSlidingUpPanelDelegator(MyLibraryFragment.SlidingUpPanelDelegator slidingDelegator) {
        // Called by the parent before any load result arrives.
        mSlidingDelegator = slidingDelegator;
    }

    ////////////////////////////////////////////////////////////////////////////////

    @Override
    public boolean doBackPressed() {
        // Back presses are handled only while this fragment is resumed, visible and its panel is
        // expanded. Each press leaves one mode, checked in the order edit, info, then title, and
        // true means the press was consumed.
        if (!(isResumed() && getUserVisibleHint() && mSlidingDelegator.getSlidingUpPanel().isPanelExpanded())) {
            return false;
        }

        if (mEditMode) {
            toggleEditMode();
            return true;
        }

        if (isNoteInfoViewShown()) {
            setNoteInfoViewShow(false);
            return true;
        }

        if (mNoteTItleEditMode) {
            setNoteTitleEditMode(false);
            return true;
        }

        return false;
    }

    private void toggleEditMode() {
        // The MainActivity cast assumes that host; its sliding menu is locked while edit mode is
        // on.
        final boolean visibility = !mEditMode;
        mEditMode = visibility;

        // setSlidingEnabled
        if (mEditMode) {
            ((MainActivity) getActivity()).getSlidingMenu().setSlidingEnabled(false);
        } else {
            ((MainActivity) getActivity()).getSlidingMenu().setSlidingEnabled(true);
        }

        setTopMenuBarShown(visibility);
        // Runs after the flag flips. When edit mode ends this restores the default layout; when it
        // starts, setEditModeLayout follows.
        setNoteInfoViewShow(false);

        if (visibility) {
            setEditModeLayout();
        }

        // Entering and leaving edit mode both clear the selection, so callers that want an initial
        // selection must toggle it afterwards.
        mNotebookAdapter.removeSelection();
        setViewPagerZoom(mEditMode);

        // Re-enabled unconditionally, because info or title mode may have disabled swiping.
        mViewPager.setSwipeEnable(true);
    }

    private void setViewPagerZoom(boolean edit) {
        if (edit) {
            scaleViewPager(VIEW_PAGER_ZOOM_SCALE);
        } else {
            initViewPagerLayout(VIEW_PAGER_WIDTH_SCALE);
        }
    }

    ////////////////////////////////////////////////////////////////////////////////

    private void updateSelectedCount() {
        int selectedCount = mNotebookAdapter.getSelectedCount();
        // Unchecking the last selected notebook ends edit mode instead of showing a zero count.
        if (selectedCount > 0) {
            String format = getString(R.string.nl_selected_notebooks, selectedCount);
            mSelectCountView.setText(format);
            mSelectCountView.setVisibility(View.VISIBLE);
        } else {
            toggleEditMode();
        }
    }

    ////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onShareFormatSelected(int which, int formatFlag) {

        // Format flag 2 is PDF, the only format offered by shareNotes; any other flag throws.
        if (formatFlag == 2) {
            // selected notebooks to share with pdf
            boolean multiSelection = mNotebookAdapter.getSelectedCount() > 1;
            // Tells the app chooser whether more than one notebook is being shared.
            ShareDialogFragment.showShareAppsDlg(getFragmentManager(), formatFlag, multiSelection, this, REQ_SHARE_APP);
        } else {
            // the notebook will be shared only by PDF format (not image)
            throw new IllegalArgumentException("Notebooks shared by only PDF type");
        }
    }

    @Override
    public void onSharedAppSelected(int requestCode, ResolveInfo resolveInfo) {
        // The selection is checked again because the chooser returns later.
        long[] selectedItemIds = mNotebookAdapter.getSelectedItemIds();
        if (selectedItemIds == null || selectedItemIds.length == 0) {
            return; // mismatch
        }

        // create history name
        int[] selectedItemPositions = mNotebookAdapter.getSelectedItemPositions();
        // The history entry is named after the first selected position, with the remaining count
        // appended when more than one notebook is selected.
        Cursor c = (Cursor) mNotebookAdapter.getItem(selectedItemPositions[0]);
        long noteid = c.getLong(c.getColumnIndexOrThrow("_id"));
        String noteName = c.getString(c.getColumnIndexOrThrow("_name"));
        String historyName = noteName;
        if (selectedItemIds.length > 1) {
            historyName = noteName + "" + (selectedItemIds.length - 1) + "";
        }

        // share to email app or send app
        String packageName = resolveInfo.loadLabel(getActivity().getPackageManager()).toString();
        // packageName holds the app's display label from loadLabel, not its package; the real
        // package comes from activityInfo below.
        boolean isEmailApp = CommonUtils.isMailApp(packageName);

        // add share history
        int type = isEmailApp ? 1 : 0;
        // History type 1 marks a mail app and 0 any other app. If adding history returns null,
        // sharing stops and edit mode stays on.
        if (NoteStore.History.addNotebookHistory(getActivity(), type, historyName, noteid, packageName) == null) {
            return; // not added...
        }

        // share PDF using resolveInfo
        SharePdfNotebooksAsyncTask task = new SharePdfNotebooksAsyncTask(getActivity(), selectedItemIds, resolveInfo.activityInfo.packageName);
        // From API 11 the task runs on the thread pool instead of the serial default executor.
        if (Build.VERSION.SDK_INT >= 11) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        } else {
            task.execute(new Void[0]);
        }

        // finish
        toggleEditMode();
    }

    ////////////////////////////////////////////////////////////////////////////////

    protected InputFilter filterAlpha = new InputFilter() {
        @Override
        public CharSequence filter(CharSequence src, int start, int end, Spanned dst, int dstart, int dend) {
            // The pattern is compiled again on every call. Returning "" drops the whole inserted
            // text when any single character matches it, and returning null accepts the input
            // unchanged.
            Pattern ps = Pattern.compile("");
            char[] temp = src.toString().toCharArray();

            for (int i = 0; i < temp.length; i++) {
                if (ps.matcher(String.valueOf(temp[i])).matches()) {
                    return "";
                }
            }
            return null;
        }
    };

    ////////////////////////////////////////////////////////////////////////////////
    //
    // Note info view
    //
    ////////////////////////////////////////////////////////////////////////////////

    private int getNotebookPageCountSum(int[] positions) {
        // Sums page_count over the given positions; callers compare the sum with zero before
        // sharing.
        int pageCount = 0;
        for (int i = 0; i < positions.length; i++) {
            Cursor c = (Cursor) mNotebookAdapter.getItem(positions[i]);
            int count = c.getInt(c.getColumnIndexOrThrow("page_count"));
            pageCount += count;
        }
        return pageCount;
    }

    private void setDefaultLayout() {
        // The add page hides the info blocks; any notebook page shows them. The rest of the reset
        // is the same in both cases and leaves title mode's and info mode's views hidden.
        if (!mEditMode && mNotebookAdapter != null && mViewPager != null && mNotebookAdapter.isLastItem(mViewPager.getCurrentItem())) {
            NLog.d("setDefaultLayout : lastView. Hide all " +
                    " mViewPager.getCurrentItem()" +mViewPager.getCurrentItem() +
                    "mNotebookAdapter.isLastItem" + mNotebookAdapter.isLastItem(mViewPager.getCurrentItem()));
            hideInfoLayout();
        } else {
            NLog.d("setDefaultLayout : show ");
            mInfoHeaderContainer.setVisibility(View.VISIBLE);
            mInfoFooterContainer.setVisibility(View.VISIBLE);
            mInfoDateContainer.setVisibility(View.VISIBLE);
        }

        mSelectCountView.setVisibility(View.GONE);
        mTitleView.setVisibility(View.VISIBLE);
        mTitleEditView.setVisibility(View.INVISIBLE);
        mCoverFlow.setVisibility(View.GONE);

        // The search bar follows the stored OCR preference, the same rule as ocrUseReceiver.
        boolean ocrUse = PrefHelper.getInstance(getContext()).getOCRUser();
        if (!ocrUse){
            mSearchBarContainer.setVisibility(View.INVISIBLE);
        }
        else{
            mSearchBarContainer.setVisibility(View.VISIBLE);
        }
        mDateModifiedView.setVisibility(View.VISIBLE);
        mDateRangeView.setVisibility(View.GONE);
        mIndicatorContainer.setVisibility(View.VISIBLE);
        mDetailInfoContainer.setVisibility(View.GONE);
    }

    /**
     * Only swaps the title for its editor; the other containers keep whatever the previous layout
     * set.
     */
    private void setTItleEditLayout() {
        mSelectCountView.setVisibility(View.GONE);
        mTitleView.setVisibility(View.INVISIBLE);
        mTitleEditView.setVisibility(View.VISIBLE);
        mCoverFlow.setVisibility(View.GONE);
    }

    private void setNoteInfoLayout() {
        mSelectCountView.setVisibility(View.GONE);

        // 디지털 노트(type 0)는 제목 대신 커버 선택 목록을 표시
        int type = mNotebookAdapter.getNoteType(mViewPager.getCurrentItem());
        // Types above 0 keep the title. Type 0, and the -1 returned for a position with no row,
        // show the cover list and hide the search bar instead.
        if (type > 0) {
            mTitleView.setVisibility(View.VISIBLE);
            mTitleEditView.setVisibility(View.INVISIBLE);
            mCoverFlow.setVisibility(View.GONE);

            boolean ocrUse = PrefHelper.getInstance(getContext()).getOCRUser();
            if (!ocrUse){
                mSearchBarContainer.setVisibility(View.INVISIBLE);
            }
            else{
                mSearchBarContainer.setVisibility(View.VISIBLE);
            }
        } else {
            mTitleView.setVisibility(View.GONE);
            mTitleEditView.setVisibility(View.GONE);
            mCoverFlow.setVisibility(View.VISIBLE);
            mSearchBarContainer.setVisibility(View.GONE);
        }

        mDateModifiedView.setVisibility(View.GONE);
        mDateRangeView.setVisibility(View.VISIBLE);
        mIndicatorContainer.setVisibility(View.GONE);
        mDetailInfoContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Starts from the default layout, then shows the selection count and hides the keyboard in
     * case title editing had raised it.
     */
    private void setEditModeLayout() {
        setDefaultLayout();

        mSelectCountView.setVisibility(View.VISIBLE);

        // hide the keyboard
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mTitleEditView.getWindowToken(), 0);
    }

    /**
     * Hides only the header, footer and date blocks; the other views keep their state.
     */
    private void hideInfoLayout() {
        mInfoHeaderContainer.setVisibility(View.GONE);
        mInfoFooterContainer.setVisibility(View.GONE);
        mInfoDateContainer.setVisibility(View.GONE);
    }

    private boolean isScrolling() {
        return mScrollState != ViewPager.SCROLL_STATE_IDLE;
    }

    ////////////////////////////////////////////////////////////////////////////////
    //
    // Note info view
    //
    ////////////////////////////////////////////////////////////////////////////////

    private void setNoteInfoViewShow(boolean show) {
        // Ignored during title editing, so the title editor cannot be replaced by the info view.
        if (mNoteTItleEditMode) {
            return;
        }

        if (show) {
            setNoteInfoLayout();
        } else {
            setDefaultLayout();
        }

        mNoteInfoMode = show;
        // Swiping is disabled while info is shown, so the details and cover list always belong to
        // the current page.
        mViewPager.setSwipeEnable(!show);
    }

    private boolean isNoteInfoViewShown() {
        return mNoteInfoMode;
    }

    /**
     * Always returns true, so the editor action is consumed in every case. Empty and duplicate
     * names show a toast and keep the editor open; an unchanged name just closes it; a new name is
     * written through NoteStore and copied into the title view.
     */
    private boolean updateNotebookName() {
        String name = mTitleEditView.getText().toString();
        if (TextUtils.isEmpty(name)) {
            CommonUtils.showToast(getActivity(), R.string.gd_edit_emptyname);
            return true;
        }

        if (mTitleView.getText().toString().equals(name)) {
            NLog.d("[updateNotebookName] notebook name is not changed");
            setNoteTitleEditMode(false);
            return true;
        }

        Cursor cursor = (Cursor) mNotebookAdapter.getItem(mViewPager.getCurrentItem());
        long id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
        // The duplicate check is by name alone and does not exclude the notebook being renamed;
        // identical names already returned earlier.
        if (NoteStore.Notebooks.isNotebookNameExists(getActivity().getContentResolver(), name)) {
            CommonUtils.showToast(getActivity(), getString(R.string.gd_edit_samename, name));
            return true;
        }

        NoteStore.Notebooks.updateNotebookName(getActivity().getContentResolver(), id, name);

        mTitleView.setText(name);
        setNoteTitleEditMode(false);
        return true;
    }

    private void setNoteTitleEditMode(boolean noteTitleEditMode) {
        // Title editing cannot start or stop while info or edit mode is on.
        if (mNoteInfoMode || mEditMode) {
            return;
        }

        mNoteTItleEditMode = noteTitleEditMode;
        if (noteTitleEditMode) {
            setTItleEditLayout();
            mTitleEditView.setText(mTitleView.getText());
            mTitleEditView.requestFocus();
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            // SHOW_FORCED raises the keyboard even though the editor was only just focused from
            // code.
            imm.showSoftInput(mTitleEditView, InputMethodManager.SHOW_FORCED);
        } else {
            setDefaultLayout();
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mTitleEditView.getWindowToken(), 0);
        }

        // enable or disable notebook swipe
        mViewPager.setSwipeEnable(!noteTitleEditMode);
    }

    private BroadcastReceiver mActiveBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("kr.dravevel.neonote.broadcast.action.note_activate_status".equals(action)) {
                // The flag is set before the call so that moveToActivateNotebook's guard passes;
                // with no usable cursor the flag stays set for the next load.
                mActivate = true;
                long notebookId = intent.getLongExtra("kr.dravevel.neonote.broadcast.extra.notebook_id", -1);
                Cursor cursor = mNotebookAdapter.getCursor();
                if (cursor != null && !cursor.isClosed()) {
                    moveToActivateNotebook(cursor, notebookId);
                }
            }
        }
    };

    @Override
    public void onStart() {
        super.onStart();

        IntentFilter filter = new IntentFilter();
        filter.addAction("kr.dravevel.neonote.broadcast.action.note_activate_status");
        // A local broadcast receiver that is registered only between onStart and onStop, so
        // activations announced while the fragment is stopped are not seen.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mActiveBroadcastReceiver, filter);
    }

    @Override
    public void onStop() {
        super.onStop();

        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mActiveBroadcastReceiver);
    }
}
