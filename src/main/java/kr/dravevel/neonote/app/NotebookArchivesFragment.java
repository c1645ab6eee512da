/*
 * Shows the archived notebooks from the NoteStore archives content URI in a two-row TwoWayGridView
 * and lets the user long-press into an edit mode to select notebooks to share as PDF, delete or
 * restore. A CursorLoader feeds the inner ImageThumbnailCursorAdapter, and every finished load
 * registers a one-shot global layout listener that sizes the cells from the grid's measured size
 * and reattaches the adapter. toggleEditMode is the single switch for selection mode: it flips
 * mEditMode, clears the selection, locks or unlocks the host MainActivity's sliding menu and home
 * button, and slides the bottom command bar in or out. The isClickable flag stops repeated
 * command-bar clicks until a dialog is dismissed, a share callback fires or back is pressed.
 */
package kr.dravevel.neonote.app;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.util.SparseBooleanArray;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.jess.ui.TwoWayAbsListView;
import com.jess.ui.TwoWayAdapterView;
import com.jess.ui.TwoWayGridView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

import kr.dravevel.neonote.R;
import kr.dravevel.neonote.adapter.SelectableCursorAdapter;
import kr.dravevel.neonote.ctrl.SharePdfNotebooksAsyncTask;
import kr.dravevel.neonote.dialog.ShareDialogFragment;
import kr.dravevel.neonote.dialog.ShareFormatDialogFragment;
import kr.dravevel.neonote.model.NNPage;
import kr.dravevel.neonote.provider.NoteStore;
import kr.dravevel.neonote.util.CommonUtils;
import kr.dravevel.neonote.util.Constants;
import kr.dravevel.neonote.util.ServiceBindingHelper;
import kr.dravevel.neonote.util.UiUtils;

/**
 * Registers itself as the loader callbacks, the back-press listener, the command-bar click
 * listener and the listener for both share dialogs, so all of these events come back through the
 * methods below.
 */
public class NotebookArchivesFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>,
        BaseActivity.OnBackPressedListener, MyLibraryFragment.ISlidingLayoutChild, Constants,
        ShareFormatDialogFragment.OnShareFormatSelectedListener,
        ShareDialogFragment.OnShareAppSelectedListener, View.OnClickListener,
        ShareFormatDialogFragment.OnShareDetachListener {

    private View mEmptyView;
    /**
     * Horizontal grid whose row height, column width and row count are set only after layout, in
     * initGridViewLayout.
     */
    private TwoWayGridView mGridView;
    /**
     * Command bar holding the share, delete and restore buttons; it is shown only while mEditMode
     * is true.
     */
    private View mBottomCmdBar;
    private TextView mSelectCountView;

    /**
     * Created once in onCreate and kept across view re-creation; its cursor is swapped by the
     * loader callbacks.
     */
    private ImageThumbnailCursorAdapter mAdapter;
    /**
     * Supplied by the parent through setSlidingUpPanelDelegator; it stays null until then.
     */
    private MyLibraryFragment.SlidingUpPanelDelegator mSlidingPanelDelegator;

    /**
     * Built in onCreate and passed to every displayImage call in bindView: the empty cover is
     * shown while loading, for an empty URI and on failure, and images are cached in memory but
     * not on disk.
     */
    DisplayImageOptions options;

    /**
     * Read by bindView to show checkboxes and padding, and changed only by toggleEditMode.
     */
    private boolean mEditMode;

    /**
     * Cleared by onClick before dispatching a command; set again by dialog dismissal,
     * onShareDetach, onShareFormatSelected, doBackPressed or the page-count check in
     * shareSelectedArchives.
     */
    private boolean isClickable = true;

    private boolean isFirstSet = true; // grid view 는 처음에 사이즈를 잡기위해서 컬럼사이즈를 조절해야 한다. 그래서 첫 도전에는 모드 변환을 하지 않기 때문에 두번 연이어 모드변환 하는 것을 막는다.

    /**
     * Request codes handed to the share format and share app dialog fragments.
     */
    private static final int REQ_SHARE_FORMAT = 200;
    private static final int REQ_SHARE_APP = 201;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Back presses reach doBackPressed only when the host is a BaseActivity; any other host
        // gets a printed ClassCastException and no back handling.
        try {
            BaseActivity baseActivity = (BaseActivity) activity;
            baseActivity.addOnBackPressedListener(this);
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.archives_bookcover_empty)
                .showImageForEmptyUri(R.drawable.archives_bookcover_empty)
                .showImageOnFail(R.drawable.archives_bookcover_empty)
                .cacheInMemory(true)
                .cacheOnDisk(false)
                .build();

        // The adapter starts without a cursor; initLoader with id 0 delivers the archive cursor
        // later through onLoadFinished.
        mAdapter = new ImageThumbnailCursorAdapter(getActivity(), null);
        mAdapter.keepSelectedPosition(true);
        getLoaderManager().initLoader(0, null, this);

    }

    @Override
    public void onDetach() {
        try {
            // Unregisters before super.onDetach() while getActivity() still returns the host.
            BaseActivity baseActivity = (BaseActivity) getActivity();
            baseActivity.removeOnBackPressedListener(this);
        } catch (ClassCastException e) {
            e.printStackTrace();
        }

        super.onDetach();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_archives, container, false);
        root.setBackgroundResource(R.color.white);

        mBottomCmdBar = root.findViewById(R.id.bottom_bar);
        mSelectCountView = (TextView) root.findViewById(R.id.select_count);
        mBottomCmdBar.findViewById(R.id.action_share).setOnClickListener(this);
        mBottomCmdBar.findViewById(R.id.action_del).setOnClickListener(this);
        mBottomCmdBar.findViewById(R.id.action_restore_notebook).setOnClickListener(this);
        mGridView = (TwoWayGridView) root.findViewById(R.id.gridview);
        mEmptyView = root.findViewById(R.id.empty_view);
        // The grid shows mEmptyView whenever the adapter has no rows.
        mGridView.setEmptyView(mEmptyView);

        return root;
    }

    /**
     * 그리드 뷰이기때문에 컬럼 사이즈를 지정해야 한다.
     */
    private void initGridViewLayout() {
        // Runs after every finished load, so the item listeners are set again and a new layout
        // listener is added each time.
        mGridView.setOnItemLongClickListener(mArchiveLongClickListener);
        mGridView.setOnItemClickListener(mArchiveClickListener);
        mGridView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @TargetApi(16)
            @Override
            public void onGlobalLayout() {
                // The listener removes itself at once so it runs only once per registration; the
                // old method name is needed below API 16.
                final ViewTreeObserver obs = mGridView.getViewTreeObserver();
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    obs.removeGlobalOnLayoutListener(this);
                } else {
                    obs.removeOnGlobalLayoutListener(this);
                }

                int width = mGridView.getWidth();
                int height = mGridView.getHeight();

                // Columns take 40% of the width with a 2:3 aspect; if that row would be taller
                // than half the grid, the row is capped at half and the width rederived. Example:
                // 1000x1000 gives 400x600, 600 exceeds 500, so rowHeight 500 and columnWidth
                // (500/3)*2 = 332 with integer division.
                int columnWidth = (int) (width * 0.4f);
                int rowHeight = (int) (columnWidth * 1.5f);

                int heightRate = height / 2;

                if (rowHeight > heightRate) {
                    rowHeight = height / 2;
                    columnWidth = (rowHeight / 3) * 2;
                }

                mGridView.setRowHeight(rowHeight);
                mGridView.setColumnWidth(columnWidth);
                // Two rows are used, which is why the row height is capped at half the grid
                // height.
                mGridView.setNumRows(2);

                // Set before the adapter is attached so cells inflated afterwards by newView get
                // the computed size.
                mAdapter.setImageSize(columnWidth, rowHeight);

                mGridView.setAdapter(mAdapter);


                // Skipped on the first layout; on later reloads in edit mode, an empty selection
                // leaves edit mode and a non-empty one refreshes the count and the restore button.
                if (!isFirstSet && mEditMode) {
                    if (mAdapter.getSelectedCount() == 0) {
                        toggleEditMode();
                    } else {
                        updateSelectCount();
                        updateBottomMenuEnabled();
                    }
                }

                isFirstSet = false;
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Attached before sizing, so cells made now get -1 x -1 layout params, which ViewGroup
        // reads as MATCH_PARENT.
        mGridView.setAdapter(mAdapter);
    }

    private TwoWayAdapterView.OnItemClickListener mArchiveClickListener
            = new TwoWayAdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(TwoWayAdapterView<?> parent, View view, int position, long id) {
            // In edit mode a tap changes the selection; otherwise it opens the notebook.
            if (mEditMode) {
                toggleArchiveNotebookSelection(position);
            } else {
                showArchiveNotebookPages(position);
            }
        }
    };

    private TwoWayAdapterView.OnItemLongClickListener mArchiveLongClickListener
            = new TwoWayAdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(TwoWayAdapterView<?> parent, View view, int position, long id) {
            // A long press always toggles: entering selects the pressed item after toggleEditMode
            // has cleared the selection, while a long press in edit mode leaves it with an empty
            // selection. Returning true consumes the event so no click follows.
            toggleEditMode();
            if (mEditMode) {
                mAdapter.toggleSelection(position);
                updateSelectCount();
                updateBottomMenuEnabled();

            }

            return true;
        }
    };

    private void showArchiveNotebookPages(int position) {
        Cursor c = (Cursor) mAdapter.getItem(position);

        // A notebook whose page_count is 0 gets an information dialog and nothing is opened.
        int pageCount = c.getInt(c.getColumnIndexOrThrow("page_count"));

        // Case 1. empty notebook
        if (pageCount == 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(R.string.d_no_pages);
            builder.setTitle(R.string.d_no_pages_title);
            builder.setPositiveButton(R.string.ok, null);
            Dialog noPageDialog = builder.create();
            noPageDialog.show();
            return;
        }

        long notebookId = c.getLong(c.getColumnIndex("_id"));
        int notebookType = c.getInt(c.getColumnIndexOrThrow("_type"));
        String notebookCoverName = c.getString(c.getColumnIndex("cover"));
        String notebookName = c.getString(c.getColumnIndexOrThrow("_name"));


        // Only notebooks with a non-zero page_count reach this lookup, which opens
        // PageDetailActivity on the last element of the list sorted by modified time.
        ArrayList<NNPage> pages = NoteStore.Pages.getPagesSortByModifiedTime(getContext().getContentResolver(),notebookId);

        long pageId = pages.get(pages.size()-1)._id;


        PageDetailActivity.startPageDetailActivity(getContext(), notebookId, pageId);

    }


    private void toggleArchiveNotebookSelection(int position) {
        // Deselecting the last item leaves edit mode, which also clears the selection; otherwise
        // only the tapped cell is rebound and the bar state refreshed.
        mAdapter.toggleSelection(position);


        if (mAdapter.getSelectedCount() == 0) {
            toggleEditMode();
        } else {
            invalidateItem(position);
            updateSelectCount();
            updateBottomMenuEnabled();
        }
    }

    private void updateSelectCount() {
        int selectCount = mAdapter.getSelectedCount();
        // The count is formatted into the selected-notebooks string; at zero the label is blanked.
        if (selectCount > 0) {
            String selected = this.getString(R.string.nl_selected_notebooks, selectCount);
            mSelectCountView.setText(selected);
        } else {
            mSelectCountView.setText("");
        }
    }

    /**
     * Disables restore when two selected notebooks share the same non-zero _type; type 0 is never
     * counted. Example: types 0, 0, 3 leave it enabled, while 3, 5, 3 disable it at the second 3.
     * The other buttons are not touched.
     */
    private void updateBottomMenuEnabled() {
        boolean existDuplicated = false;
        SparseIntArray prevTypes = new SparseIntArray();
        int[] positions = mAdapter.getSelectedItemPositions();

        for (int i = 0; i < positions.length; ++i) {
            Cursor c = (Cursor) mAdapter.getItem(positions[i]);
            int type = c.getInt(c.getColumnIndexOrThrow("_type"));
            if (type != 0) {
                int count = prevTypes.get(type, 0);
                if (count < 1) {
                    prevTypes.put(type, 1);
                } else {
                    existDuplicated = true;
                    break;
                }
            }
        }


        mBottomCmdBar.findViewById(R.id.action_restore_notebook).setEnabled(!existDuplicated);

    }

    private void toggleEditMode() {
        // Callers must host this fragment in a MainActivity, since both branches cast
        // getActivity() to it.
        mEditMode = !mEditMode;

        if (mEditMode) {
            ((MainActivity) getActivity()).getSlidingMenu().setSlidingEnabled(false);
            ((MainActivity) getActivity()).getActionBar().setHomeButtonEnabled(false);
            // The platform "up" id is looked up at runtime. When the id or its view is not found
            // (newer action bars have none), nothing is changed.
            int id = Resources.getSystem().getIdentifier("up", "id", "android");
            if (id > 0) {
                ImageView upView = (ImageView) getActivity().findViewById(id);
                if (upView != null)
                    upView.setEnabled(false);
            }
        } else {
            ((MainActivity) getActivity()).getSlidingMenu().setSlidingEnabled(true);
            ((MainActivity) getActivity()).getActionBar().setHomeButtonEnabled(true);
            int id = Resources.getSystem().getIdentifier("up", "id", "android");
            if (id > 0) {
                ImageView upView = (ImageView) getActivity().findViewById(id);
                if (upView != null)
                    upView.setEnabled(true);
            }

        }

        // The selection is cleared on both entry and exit, so edit mode always starts empty and
        // callers select items only after toggling.
        mAdapter.removeSelection();

        if (mEditMode) {
            // Entering edit mode enables and hides the sliding-up panel; leaving shows it again.
            // Without a delegator only the bar changes.
            mBottomCmdBar.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_bottom));
            mBottomCmdBar.setVisibility(View.VISIBLE);
            if (mSlidingPanelDelegator != null) {
                mSlidingPanelDelegator.getSlidingUpPanel().setSlidingEnabled(true);
                mSlidingPanelDelegator.getSlidingUpPanel().hidePanel();
            }
        } else {
            mBottomCmdBar.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_bottom));
            mBottomCmdBar.setVisibility(View.GONE);
            if (mSlidingPanelDelegator != null) {
                mSlidingPanelDelegator.getSlidingUpPanel().showPanel();
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Blocks further command clicks until isClickable is set again by one of the paths that
        // end the current action.
        if (!isClickable)
            return;

        isClickable = false;

        switch (v.getId()) {
            case R.id.action_share:
                shareSelectedArchives();
                break;
            case R.id.action_del:
                deleteSelectedArchives();
                break;
            case R.id.action_restore_notebook:
                restoreSelectedArchives();
                break;

        }

    }

    private void shareSelectedArchives() {
        int[] positions = mAdapter.getSelectedItemPositions();

        // An empty selection shows a toast and returns without resetting isClickable.
        if (positions == null || positions.length == 0) {
            CommonUtils.showToast(getActivity(), R.string.t_no_selected_notebooks);
            return;
        }
        int pageCountSum = getNotebookPageCountSum(positions);
        // Sharing needs at least one page across the selection; otherwise clicks are re-enabled
        // and nothing is shown.
        if (pageCountSum <= 0) {
            CommonUtils.showToast(getActivity(), R.string.t_no_selected_pages);
            isClickable = true;
            return;
        }

        // Asks for file type 2; onShareFormatSelected accepts only that type and throws for any
        // other.
        ShareFormatDialogFragment.showShareFormatDlg(2, getFragmentManager(), this, REQ_SHARE_FORMAT);
    }

    /**
     * Sums page_count over the selected rows. Example: notebooks with 0 and 4 pages give 4, so
     * sharing goes on; all zero gives 0 and blocks it.
     */
    private int getNotebookPageCountSum(int[] positions) {
        int pageCount = 0;
        for (int position : positions) {
            Cursor c = (Cursor) mAdapter.getItem(position);
            pageCount += c.getInt(c.getColumnIndexOrThrow("page_count"));
        }
        return pageCount;
    }

    private void deleteSelectedArchives() {
        long[] ids = mAdapter.getSelectedItemIds();
        if (ids == null || ids.length == 0) {
            CommonUtils.showToast(getActivity(), R.string.t_no_selected_notebooks);
            return;
        }
        // Deletion is refused while ServiceBindingHelper reports offline work.
        if (ServiceBindingHelper.isOfflineWorking()) {
            CommonUtils.showToast(getActivity(), R.string.t_cant_delete_note_offline);
            isClickable = true;
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.d_delete_confirm_message);
        builder.setTitle(R.string.d_note_delete_confirm_title);
        builder.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Ids are read again when the button is pressed, and each deleteArchive result is
                // added into the count shown in the toast.
                long[] ids = mAdapter.getSelectedItemIds();
                int count = 0;
                for (long id : ids) {
                    count += NoteStore.Archives.deleteArchive(getActivity().getContentResolver(), id);
                }
                String msg = getString(R.string.t_notebook_deleted, count);
                CommonUtils.showToast(getActivity(), msg);
                // Leaving edit mode clears the selection and hides the bar after deletion.
                toggleEditMode();
            }
        });
        builder.setNegativeButton(R.string.cancel, null);
        // With cancel disabled, only the two buttons close the dialog, and either one triggers the
        // dismiss listener that re-enables clicks.
        builder.setCancelable(false);

        Dialog dialog = builder.create();
        dialog.setOnDismissListener(new Dialog.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                isClickable = true;
            }
        });

        dialog.show();
    }

    private void restoreSelectedArchives() {
        if (mAdapter.getSelectedCount() == 0) {
            CommonUtils.showToast(getActivity(), R.string.t_no_selected_notebooks);
            return;
        }
        AlertDialog restoreDialog
                = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.nb_note_activation_title)
                .setMessage(R.string.nb_note_activation_message)
                .setPositiveButton(R.string.nb_note_activation_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        int[] positions = mAdapter.getSelectedItemPositions();
                        getActivity().getContentResolver();
                        // Walks the selection from the last position down to index 0, so the
                        // activation broadcast for positions[0] is sent just before its restore,
                        // which is the last one made.
                        for (int i = positions.length - 1; i >= 0; --i) {
                            Cursor c = (Cursor) mAdapter.getItem(positions[i]);
                            long notebookId = c.getLong(c.getColumnIndexOrThrow("_id"));
                            int type = c.getInt(c.getColumnIndexOrThrow("_type"));
                            if (i == 0) {
                                notifyMoveToActivateNotebook(getActivity(), notebookId);
                            }
                            NoteStore.Notebooks.restoreFromArchive(getActivity(), notebookId, type);
                        }
                        toggleEditMode();
                        // Requires the sliding panel delegator to be set; the panel is expanded
                        // after restoring.
                        mSlidingPanelDelegator.getSlidingUpPanel().expandPanel();
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create();
        restoreDialog.setOnDismissListener(new Dialog.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                isClickable = true;
            }
        });
        restoreDialog.show();
    }

    /**
     * Sends an in-process local broadcast carrying the notebook id; only receivers registered with
     * LocalBroadcastManager get it.
     */
    private void notifyMoveToActivateNotebook(Context context, long notebookId) {
        Intent intent = new Intent("kr.dravevel.neonote.broadcast.action.note_activate_status");
        intent.putExtra("kr.dravevel.neonote.broadcast.extra.notebook_id", notebookId);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /*
     *       LOADER
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Loads every column of every archive row with no filter, ordered by descending
        // date_archived.
        return new CursorLoader(getActivity(), NoteStore.Archives.getContentUri(),
                null, null, null, "date_archived DESC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // swapCursor does not close the old cursor, which stays owned by the loader; the layout
        // listener is then registered to run after the next layout pass.
        mAdapter.swapCursor(data);
        initGridViewLayout();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's reference before the loader closes the cursor.
        mAdapter.swapCursor(null);
    }


    /*
     *      ADAPTER
     */
    public class ImageThumbnailCursorAdapter extends SelectableCursorAdapter {

        /**
         * Both stay -1 until setImageSize runs; newView passes them straight into the cell's
         * layout params.
         */
        private int mImageWidth = -1, mImageHeight = -1;
        private SparseBooleanArray selected = new SparseBooleanArray();

        public ImageThumbnailCursorAdapter(Context context, Cursor c) {
            super(context, c, 0);
        }

        public int getImageWidth() {
            return mImageWidth;
        }

        public int getImageHeight() {
            return mImageHeight;
        }

        public void setImageWidth(int width) {
            mImageWidth = width;
        }

        public void setImageHeight(int height) {
            mImageHeight = height;
        }
        public void setImageSize(int width, int height) {
            mImageWidth = width;
            mImageHeight = height;
        }

        @Override
        public void bindView(final View view, Context context, Cursor cursor) {
            // The holder is the one newView stored in the tag, so views always come from newView.
            ViewHolder holder = (ViewHolder) view.getTag();

            String title = cursor.getString(cursor.getColumnIndexOrThrow("_name"));

            holder.titleView.setText(title);
            long dateCreated = cursor.getLong(cursor.getColumnIndexOrThrow("date_created"));
            long dateArchived = cursor.getLong(cursor.getColumnIndexOrThrow("date_archived"));
            // The date line shows the created and archived timestamps joined by "~".
            String date = CommonUtils.timestampToDefaultDateFormat(dateCreated) + "~" + CommonUtils.timestampToDefaultDateFormat(dateArchived);
            holder.dateView.setText(date);

            String coverName = cursor.getString(cursor.getColumnIndex("cover"));
            int type = cursor.getInt(cursor.getColumnIndex("_type"));
            String coverPath = NoteStore.Notebooks.getNoteCoverPath(context, type, coverName);

            if (coverPath.startsWith("file://"))
                holder.imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            else
                holder.imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);

            if (mEditMode) {
                holder.checkBox.setVisibility(View.VISIBLE);
                // Checkbox state comes from the adapter's selection by cursor position, so
                // rebinding a recycled view shows the right state.
                boolean isCheck = isSelectedItem(cursor.getPosition());
                holder.checkBox.setChecked(isCheck);
            } else {
                holder.checkBox.setVisibility(View.GONE);
            }

            UiUtils.waitForLayoutPrepared(view, new UiUtils.LayoutPreparedListener() {
                @Override
                public void onLayoutPrepared(View layoutPreparedView) {
                    if (mEditMode) {
                        // After layout the cell gets 10% padding per side in edit mode, e.g. 30 px
                        // horizontally and 45 px vertically for a 300x450 cell; the else branch
                        // resets recycled views to no padding.
                        int pd = (int) (view.getWidth() * 0.1f);
                        int yPd = (int) (view.getHeight() * 0.1f);
                        view.setPadding(pd, yPd, pd, yPd);
                    } else {
                        view.setPadding(0, 0, 0, 0);
                    }
                }
            });

            // Loads the cover asynchronously into the image view with the fragment's display
            // options.
            ImageLoader.getInstance().displayImage(coverPath, holder.imageView, options);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            // Each cell is sized from the adapter's current image size, and its views are cached
            // in a ViewHolder tag for bindView.
            View v = LayoutInflater.from(context).inflate(R.layout.item_repository_notebook, parent, false);
            TwoWayAbsListView.LayoutParams lp = new TwoWayAbsListView.LayoutParams(mImageWidth, mImageHeight);
            v.setLayoutParams(lp);
            ViewHolder holder = new ViewHolder();
            holder.imageView = (ImageView) v.findViewById(R.id.image);
            holder.titleView = (TextView) v.findViewById(R.id.title);
            holder.dateView = (TextView) v.findViewById(R.id.date);
            holder.checkBox = (CheckBox) v.findViewById(R.id.chk);
            v.setTag(holder);

            return v;
        }

        /**
         * Holds the child views looked up once in newView so bindView avoids repeated findViewById
         * calls.
         */
        private class ViewHolder {
            ImageView imageView;
            TextView titleView;
            TextView dateView;
            CheckBox checkBox;
        }

    }

    /**
     * Rebinds one cell in place only if it is on screen; the child index is the position minus the
     * first visible position, e.g. position 6 with first visible 4 is child 2. Off-screen cells
     * are bound when scrolled in.
     */
    private void invalidateItem(int position) {
        int start = mGridView.getFirstVisiblePosition();
        int end = mGridView.getLastVisiblePosition();
        if (position >= start && position <= end) {
            View view = mGridView.getChildAt(position - start);
            mGridView.getAdapter().getView(position, view, mGridView);
        }
    }

    @Override
    public void onShareDetach() {
        // Re-enables command clicks when the share format dialog detaches.
        isClickable = true;
    }

    @Override
    public void setSlidingUpPanelDelegator(MyLibraryFragment.SlidingUpPanelDelegator delegator) {
        // Must be called before back presses or restores are handled, since those paths use the
        // delegator without a null check.
        mSlidingPanelDelegator = delegator;
    }

    @Override
    public boolean doBackPressed() {
        // Clicks are always re-enabled; back is consumed only to leave edit mode while the sliding
        // panel is not expanded, otherwise false lets the host handle it.
        isClickable = true;
        if (!mSlidingPanelDelegator.getSlidingUpPanel().isPanelExpanded() && mEditMode) {
            toggleEditMode();
            return true;
        }

        return false;
    }

    @Override
    public void onShareFormatSelected(int which, int shareFileType) {
        isClickable = true;
        switch (shareFileType) {
            case 2: {
                // The app chooser is told to allow multiple items when more than one notebook is
                // selected.
                boolean multiple = mAdapter.getSelectedCount() > 1 ? true : false;
                ShareDialogFragment.showShareAppsDlg(getFragmentManager(), shareFileType, multiple, this, REQ_SHARE_APP);
                break;
            }
            default: {
                // Any type other than 2 throws.
                throw new IllegalArgumentException("Notebooks shared by only PDF type");
            }
        }
    }

    @Override
    public void onSharedAppSelected(int reqCode, ResolveInfo appInfo) {
        long[] ids = mAdapter.getSelectedItemIds();
        // Nothing is shared when the selection is empty.
        if (ids == null || ids.length == 0) return;


        int[] positions = mAdapter.getSelectedItemPositions();
        // The history entry uses the first selected notebook's id and name; with several selected,
        // the name gets a suffix with the count of the others, e.g. 3 selected gives the name plus
        // 2.
        Cursor c = (Cursor) mAdapter.getItem(positions[0]);
        long storeNoteId = c.getLong(c.getColumnIndexOrThrow("_id"));
        String noteName = c.getString(c.getColumnIndexOrThrow("_name"));
        if (ids.length > 1) noteName += " 외 " + (ids.length - 1) + "권";

        String appName = appInfo.loadLabel(getActivity().getPackageManager()).toString();
        // The history entry gets kind 1 when the app label is recognized as a mail app and 0
        // otherwise.
        boolean isEmailApp = CommonUtils.isMailApp(appName);

        // A null result from addNotebookHistory stops the share: no PDF task runs and edit mode
        // stays on.
        if (NoteStore.History.addNotebookHistory(getActivity(), isEmailApp ? 1 : 0, noteName, storeNoteId, appName) == null) {
            return;
        }

        SharePdfNotebooksAsyncTask task = new SharePdfNotebooksAsyncTask(getActivity(), ids, appInfo.activityInfo.packageName);
        // On API 11 and above the task runs on the thread pool instead of the default serial
        // executor.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            task.execute();
        }

        // Leaves edit mode and clears the selection once the task has started.
        toggleEditMode();
    }

    /**
     * Lets the parent check whether selection mode is active.
     */
    public boolean getEditMode(){
        return mEditMode;
    }
}
