/*
 * Lets the user view, add and delete the tags of one note page, with autocomplete from the tags
 * stored in the provider. The page's tags load first into a list adapter. That load starts a
 * second loader over all tags, which fills a short recent-tag dropdown and an alphabetical
 * autocomplete list, both without tags already on the page. An input filter swaps the edit field
 * between these two adapters as text appears or is cleared. Edit mode lets rows be removed by tap
 * or swipe, and the host is expected to route back presses through doBackPressed.
 */
package kr.dravevel.neonote.fragment;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.PaintDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.mogua.localization.KoreanTextMatcher;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Pattern;

import kr.dravevel.neonote.NeoNoteApplication;
import kr.dravevel.neonote.R;
import kr.dravevel.neonote.ctrl.SwipeDismissListViewTouchListener;
import kr.dravevel.neonote.provider.NoteStore;
import kr.dravevel.neonote.util.CommonUtils;
import kr.dravevel.neonote.widget.AutoCompleteTagView;

public class PageTagListFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {
    public static final String TAG = "PageTagListFragment";

    /**
     * Cap on how many entries the recent-tag dropdown shown for an empty field receives.
     */
    private static final int RECENT_TAGS_MAX = 5;
    private static final int LOADER_FOR_AUTO_TAG = 0;
    private static final int LOADER_FOR_PAGE_TAGS = 1;


    /**
     * Must be positive; onCreate throws otherwise.
     */
    private long mPageId;
    private AutoCompleteTagView mEditText;
    private InputFilter[] FilterArray;

    private ArrayAdapter<String> mRecentListAdapter;
    private SearchableAdapter mAutoListAdapter;
    private ArrayAdapter<String> mPageAdapter;
    /**
     * Maps a list position to the tag row id, so deletes can address the provider; rebuilt on
     * every page-tag load.
     */
    private SparseArray<Long> mPositionIdMap;
    private ListView mListView;
    private TextView mChangeModeButton;
    private SwipeDismissListViewTouchListener touchListener;
    /**
     * True while in delete mode: rows show a delete icon, taps delete, and swipe-to-dismiss may be
     * enabled.
     */
    private boolean canDelete = false;
    /**
     * Guards the auto-tag loader so it is started only after the first page-tag load.
     */
    private boolean isLoaderInit = false;
    /**
     * Tracks which adapter the edit field holds: true for the filtered autocomplete adapter, false
     * for the recent-tag adapter.
     */
    private boolean isText = false;

    public Tracker mTracker;

    /**
     * Stores the page id in the arguments bundle so it survives fragment re-creation; onCreate
     * reads it back.
     */
    public static PageTagListFragment newInstance(long pageId) {
        PageTagListFragment f = new PageTagListFragment();
        Bundle args = new Bundle();
        args.putLong("pageId", pageId);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NeoNoteApplication application = (NeoNoteApplication) getActivity().getApplication();
        mTracker = NeoNoteApplication.getDefaultTracker();
        mTracker.setScreenName(PageTagListFragment.class.getSimpleName());
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        Bundle args = getArguments();
        mPageId = args.getLong("pageId", 0);

        // A missing argument reads as 0, so an absent id fails here as well as a negative one.
        if (mPageId <= 0) throw new IllegalArgumentException("PageTagListFragment received invalid pageId: " + mPageId);


        // Tag input is capped at 20 characters; the second filter also switches the dropdown
        // adapter as text is typed or cleared.
        FilterArray = new InputFilter[2];
        FilterArray[0] = new InputFilter.LengthFilter(20);
        FilterArray[1] = filterAlpha;

        mRecentListAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_dropdown_item_1line, android.R.id.text1);
        mAutoListAdapter = new SearchableAdapter(getActivity(), android.R.layout.simple_dropdown_item_1line, android.R.id.text1);
        // Row views toggle a right-side delete drawable from canDelete, so calling
        // notifyDataSetChanged after a mode change redraws every row with or without the icon.
        mPageAdapter = new ArrayAdapter<String>(getActivity(), R.layout.item_tag_normal, R.id.textView_tag_normal) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);

                TextView text = (TextView) view.findViewById(R.id.textView_tag_normal);
                text.setTag(position);
                if (canDelete) {
                    text.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.btn_taglist_del, 0);
                } else {
                    text.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                }

                return view;
            }
        };
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_page_tag_list, container, false);

        mEditText = (AutoCompleteTagView) v.findViewById(R.id.page_tag_text);
        mEditText.setFilters(FilterArray);
        mEditText.setOnEditorActionListener(mOnEditEnter);
        mEditText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Touching an empty field with no popup open shows the recent-tag list. Returning
                // false lets the field still take focus and place the cursor.
                if(!mEditText.isPopupShowing() && mEditText.getText().length() == 0) {

                    mEditText.setAdapter(mRecentListAdapter);
                    mEditText.showDropDown();

                }
                return false;
            }

        });

        v.findViewById(R.id.ok).setOnClickListener(mOnClickOk);
        mListView = (ListView) v.findViewById(R.id.listview);

        mChangeModeButton = (TextView) v.findViewById(R.id.btn_change_mode);
        mChangeModeButton.setOnClickListener(mOnClickChangeMode);

        View fakeActionbar = getActivity().findViewById(R.id.fake_actionbar);
        // Slides the activity's fake action bar in only when it exists and is hidden, so repeated
        // view creation does not replay the animation.
        if(fakeActionbar != null && fakeActionbar.getVisibility() != View.VISIBLE) {
            fakeActionbar.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_top));
            fakeActionbar.setVisibility(View.VISIBLE);
        }

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mEditText.setAdapter(mRecentListAdapter);
        mListView.setAdapter(mPageAdapter);
        mListView.setDivider(getResources().getDrawable(R.color.theme_default_common_line));
        // The divider color resource is used as a drawable with a height of 2 pixels.
        mListView.setDividerHeight(2);
        setListViewListener();

        // Only the page-tag loader starts here; onLoadFinished starts the auto-tag loader after
        // the page tags are known.
        getLoaderManager().initLoader(LOADER_FOR_PAGE_TAGS, null, this);
    }

    private void setListViewListener() {
        final ListView listView = mListView;
        // Every row may be swiped. Dismissed positions arrive highest first, so removing each from
        // the adapter leaves the lower positions still pointing at the same rows.
        touchListener = new SwipeDismissListViewTouchListener(listView, new SwipeDismissListViewTouchListener.DismissCallbacks() {
            public boolean canDismiss(int position) {
                return true;
            }

            public void onDismiss(ListView listView, int[] reverseSortedPositions) {
                for (int position : reverseSortedPositions) {
                    deleteTag(position);
                    PageTagListFragment.this.mPageAdapter.remove(PageTagListFragment.this.mPageAdapter.getItem(position));
                }
                PageTagListFragment.this.mPageAdapter.notifyDataSetChanged();
            }
        });
        listView.setOnTouchListener(touchListener);
        // Swipe stays off until changeEditMode turns on delete mode.
        touchListener.setEnabled(false);

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // State 1 is a touch scroll and state 2 a fling. Swiping is blocked during a touch
                // scroll and otherwise follows canDelete, and either scrolling state hides the
                // keyboard.
                touchListener.setEnabled(scrollState != 1 && canDelete);
                if (scrollState == 2 || scrollState == 1) {
                    hideKeyboard();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });

        listView.setLongClickable(true);
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long l) {
                boolean nResult = false;
                if (!canDelete) {
                    // A long press on any row except the last enters delete mode. The return value
                    // is true only when that happened, so only then is the press consumed.
                    if (mPageAdapter.getCount() - 1 != position) {
                        nResult = changeEditMode();
                    }
                }
                return nResult;
            }
        });
        listView.setClickable(true);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                if (canDelete) deleteTag(position);
            }
        });

        listView.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
        // The selector color has a zero alpha byte, so pressed rows show no visible highlight.
        listView.setSelector(new PaintDrawable(0xFFFFFF));
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
    }


    /**
     * The field is cleared before validation, so even a rejected entry is wiped. A blank tag
     * shakes the field. A false return from the provider is reported as a duplicate. On success
     * the tag is appended to the list locally without waiting for a reload.
     */
    private void addTag(String tag) {
        tag = tag.trim();

        mEditText.setText("");

        if (TextUtils.isEmpty(tag)) {
            shakeEditText();
            CommonUtils.showToast(getActivity(), getString(R.string.t_invalid_tag));
            return;
        }

        if (!NoteStore.Tags.addTagToPage(getActivity().getContentResolver(), mPageId, tag)) {
            CommonUtils.showToast(getActivity(), getString(R.string.t_tag_already_exists));
        } else {
            mPageAdapter.add(tag);
            if(mEditText.isFocused()) mEditText.clearFocus();
            hideKeyboard();
        }
    }

    /**
     * Looks up the row id by list position in mPositionIdMap, which is valid only while positions
     * still match the last page-tag load. On success the page's tags are re-read, and the keyboard
     * is dismissed once none remain.
     */
    private void deleteTag(int position) {

        long tagId = (Long) mPositionIdMap.get(position);
        if (!NoteStore.Tags.deletePageTag(getActivity().getContentResolver(), mPageId, tagId)) {
            CommonUtils.showToast(getActivity(), getString(R.string.gd_fail_msg, getString(R.string.delete)));
        } else {
            ArrayList<String> tags = NoteStore.Tags.getPageTags(getActivity().getContentResolver(), mPageId);
            if (tags != null && tags.size() == 0) {
                if(mEditText.isFocused()) mEditText.clearFocus();
                hideKeyboard();
            }
        }
    }

    private void shakeEditText() {
        Animation shake = AnimationUtils.loadAnimation(getActivity(), R.anim.shake);
        mEditText.startAnimation(shake);
    }

    /**
     * Toggles delete mode and keeps three things in step: row icons through notifyDataSetChanged,
     * the swipe listener, and the button label. It returns the new mode, which lets the long-click
     * handler report whether it consumed the press.
     */
    public boolean changeEditMode() {
        if (canDelete) {
            canDelete = false;
            mPageAdapter.notifyDataSetChanged();
            touchListener.setEnabled(canDelete);
            mChangeModeButton.setText(R.string.edit);
        } else {
            canDelete = true;
            mPageAdapter.notifyDataSetChanged();
            touchListener.setEnabled(canDelete);
            mChangeModeButton.setText(R.string.done);
            hideKeyboard();
        }
        return canDelete;
    }

    private View.OnClickListener mOnClickChangeMode = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            changeEditMode();
        }
    };

    private View.OnClickListener mOnClickOk = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String inputTag = mEditText.getText().toString();
            addTag(inputTag);
        }
    };

    /**
     * Array adapter whose count and items come from filteredData rather than its own storage, and
     * whose filter matches by prefix. Hangul input uses KoreanTextMatcher, other input a
     * case-insensitive startsWith.
     */
    public class SearchableAdapter extends ArrayAdapter {
        private List<String> originalData = null;
        private List<String> filteredData = null;
        private LayoutInflater mInflater;
        private ItemFilter mFilter = new ItemFilter();

        public SearchableAdapter(Context context, int resource, int textViewResourceId) {
            super(context, resource, textViewResourceId);
        }

        /**
         * Keeps the passed collection itself as both the unfiltered source and the current result,
         * so every entry shows until a filter runs.
         */
        @Override
        public void addAll(Collection collection) {
            super.addAll(collection);
            originalData = (List<String>) collection;
            filteredData = (List<String>) collection;
        }

        @Override
        public int getCount() {
            // No items until addAll has been called, since both lists start null.
            if(filteredData == null) return 0;
            return filteredData.size();
        }

        @Override
        public Object getItem(int position) {
            return filteredData.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are positions because entries are plain strings with no stable key.
            return position;
        }

        @Override
        public Filter getFilter() {
            return mFilter;
        }

        private class ItemFilter extends Filter{
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                String filterString = constraint.toString().toLowerCase();
                String filterableString;
                // Any Hangul jamo or syllable in the query selects the Korean matcher, which
                // receives the query prefixed with a caret to anchor it at the start.
                boolean isKor = filterString.matches(".*[ㄱ-ㅎㅏ-ㅣ가-힣]+.*");

                FilterResults results = new FilterResults();

                List<String> list = originalData;
                int count = list.size();
                final ArrayList<String> resultData = new ArrayList<String>(count);

                for(int i=0;i<count;i++){
                    filterableString = list.get(i);
                    if(isKor){
                        if(KoreanTextMatcher.isMatch(filterableString, "^"+filterString)) {
                            resultData.add(filterableString);
                        }
                    } else{
                        // Example: the query "Wo" is lowercased to "wo", and the tag "Work"
                        // lowercased starts with it, so it is kept.
                        if(filterableString.toLowerCase().startsWith(filterString)) {
                            resultData.add(filterableString);
                        }
                    }
                }

                results.values = resultData;
                results.count = resultData.size();
                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Runs on the UI thread after filtering, replacing the visible list that getCount
                // and getItem read.
                filteredData = (ArrayList<String>) results.values;
                notifyDataSetChanged();
            }
        }
    }

    protected InputFilter filterAlpha = new InputFilter() {
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

            Pattern ps = Pattern.compile("");
            char[] mat = source.toString().toCharArray();

            for(int i=0 ; i<mat.length ; i++){
                if(ps.matcher(String.valueOf(mat[i])).matches()){
                    return "";
                }
            }

            // Input filters run before the edit is applied. Non-empty source with isText false
            // means the first character is being typed, so the autocomplete adapter is attached.
            if(source.length() > 0 && !isText){
                isText = true;
                mEditText.setAdapter(mAutoListAdapter);
            } else if(isText && mEditText.getText().length() == 1 && source.length() == 0) {
                isText = false;
                mEditText.setAdapter(mRecentListAdapter);
                if(!mEditText.isPopupShowing() && mEditText.isFocused()){
                    mEditText.showDropDown();
                }
            }
            // Returning null accepts the input unchanged.
            return null;
        }
    };

    private TextView.OnEditorActionListener mOnEditEnter = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // The keyboard's Done action adds the typed tag just like the OK button, and returning
            // true consumes the action.
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                addTag(v.getText().toString());
                return true;
            }
            return false;
        }
    };

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        if (id == LOADER_FOR_AUTO_TAG) {
            Uri uri = NoteStore.Tags.getContentUri();
            // All tags, newest id first, so the first rows read give the most recent tags.
            return new CursorLoader(getActivity(), uri, null, null, null, "_id DESC");
        } else if (id == LOADER_FOR_PAGE_TAGS) {
            // Only this page's tags, also newest id first.
            Uri uri = NoteStore.Tags.getContentUriForPage(mPageId);
            return new CursorLoader(getActivity(), uri, null, null, null, "_id DESC");
        }
        return null;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        int result = -1;
        if (loader.getId() == LOADER_FOR_AUTO_TAG) {
            // A fresh recent adapter is built on every load, and onLoadFinished then attaches it
            // to the field at the end of the load.
            mRecentListAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_dropdown_item_1line, android.R.id.text1);
            mAutoListAdapter.clear();

            ArrayList<String> tagList = new ArrayList<String>();
            result = 0;
            String title = null;
            if (data != null && data.moveToFirst()) {
                int columnIndex = data.getColumnIndexOrThrow("_title");
                while (!data.isAfterLast()) {
                    title = data.getString(columnIndex);
                    // Skips duplicate titles and titles already on this page. The list is handed
                    // to the recent adapter the moment it reaches RECENT_TAGS_MAX entries.
                    // Example: with 8 eligible titles, the first 5 are added and the last 3 are
                    // never copied.
                    if (!tagList.contains(title) && mPageAdapter.getPosition(title) < 0) {
                        tagList.add(title);
                        result++;
                        if (result == RECENT_TAGS_MAX) mRecentListAdapter.addAll(tagList);
                    }
                    data.moveToNext();
                }

                // Loads with fewer than the maximum eligible titles copy the whole list here
                // instead.
                if (result < RECENT_TAGS_MAX) {
                    mRecentListAdapter.addAll(tagList);
                }

                // Sorted only after the recent adapter has copied its entries, so the recent list
                // keeps newest-first order while autocomplete is alphabetical.
                Collections.sort(tagList, new Comparator<String>() {
                    @Override
                    public int compare(String lhs, String rhs) {
                        return lhs.compareTo(rhs);
                    }
                });
                mAutoListAdapter.addAll(tagList);
                mEditText.setAdapter(mRecentListAdapter);
            }
        } else if (loader.getId() == LOADER_FOR_PAGE_TAGS) {
            // Adapter positions equal cursor positions because the adapter is cleared and filled
            // in cursor order.
            mPositionIdMap = new SparseArray<Long>();
            mPageAdapter.clear();
            if (data != null && data.moveToFirst()) {
                int idColumn = data.getColumnIndexOrThrow("_id");
                int titleColumn = data.getColumnIndexOrThrow("_title");
                while (!data.isAfterLast()) {
                    long id = data.getLong(idColumn);
                    String title = data.getString(titleColumn);
                    mPageAdapter.add(title);
                    mPositionIdMap.put(data.getPosition(), id);
                    data.moveToNext();
                }
            }
            if (!isLoaderInit) {
                getLoaderManager().initLoader(LOADER_FOR_AUTO_TAG, null, this);
                isLoaderInit = true;
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops every list's contents once loader data is no longer valid.
        mPositionIdMap = new SparseArray<Long>();
        mPageAdapter.clear();
        mRecentListAdapter.clear();
        mAutoListAdapter.clear();
    }

    /**
     * Returns true when the back press was handled by leaving delete mode. Otherwise it clears the
     * field and closes the dropdown, then returns false so the caller carries on with normal back
     * handling.
     */
    public boolean doBackPressed() {
        if (isResumed() && canDelete) {
            changeEditMode();
            return true;
        } else {
            mEditText.setText("");
            mEditText.dismissDropDown();
            return false;
        }
    }
}
