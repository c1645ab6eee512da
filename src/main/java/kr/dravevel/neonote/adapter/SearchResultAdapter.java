/*
 * Lists search results grouped by notebook: each row shows a notebook name and a horizontal strip
 * of page thumbnails backed by a nested SearchResultPagesAdapter. Taps in any strip pass through
 * one shared item listener, which forwards that strip's adapter, view, position and id to the
 * OnPageItemClickListener given at construction. A trailing "more" row can be added after the data
 * rows, counted in getCount and handled by its own click listener. Page adapters are cached by row
 * position and dropped by clear().
 */
package kr.dravevel.neonote.adapter;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import kr.dravevel.neonote.R;
import kr.dravevel.neonote.util.ImageLoaderUtils;
import kr.dravevel.neonote.widget.HorizontalListView;

public class SearchResultAdapter extends ArrayAdapter<SearchResultAdapter.SearchFoundItem> {

    private boolean mShowBottomView = false;
    private View.OnClickListener mBottomViewClickListener;
    private OnPageItemClickListener mListener;
    /**
     * One listener serves every strip; parent.getAdapter() tells which notebook's strip was
     * tapped.
     */
    private AdapterView.OnItemClickListener mOnClickPageListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (mListener != null) {
                mListener.onPageItemClick((SearchResultPagesAdapter) parent.getAdapter(), view, position, id);
            }
        }
    };

    /**
     * Keyed by row position, so a cached adapter is reused for whatever item sits at that position
     * until clear() replaces the whole map.
     */
    private SparseArray<SearchResultPagesAdapter> mNotebookPagesAdapters = new SparseArray<SearchResultPagesAdapter>();

    public SearchResultAdapter(Context context, OnPageItemClickListener listener) {
        super(context, 0);
        mListener = listener;
    }

    public SearchResultAdapter(Context context, OnPageItemClickListener listener, boolean addBottomView,
                               View.OnClickListener bottomViewClickListener) {
        super(context, 0);
        mListener = listener;
        mShowBottomView = addBottomView;
        mBottomViewClickListener = bottomViewClickListener;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The bottom row is the last position, has no item behind it and is inflated fresh on
        // every call.
        if (mShowBottomView && position == getCount() - 1) {
            View bottomview = LayoutInflater.from(getContext()).inflate(R.layout.item_search_more, parent, false);
            if (mBottomViewClickListener != null) {
                bottomview.setOnClickListener(mBottomViewClickListener);
            }
            return bottomview;
        }

        ViewHolder viewHolder = null;
        View view = convertView;
        // The bottom row has no tag, so when it comes back as convertView it is replaced by a
        // fresh result row instead of being cast to a ViewHolder.
        if ((view == null || (view != null && view.getTag() == null))) {
            viewHolder = new ViewHolder();
            view = LayoutInflater.from(getContext()).inflate(R.layout.item_search_result, parent, false);
            viewHolder.notebookNameView = (TextView) view.findViewById(R.id.note_title);
            viewHolder.pageListView = (HorizontalListView) view.findViewById(R.id.thumbnails);
            viewHolder.pageListView.setOnItemClickListener(mOnClickPageListener);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }

        SearchFoundItem item = getItem(position);
        viewHolder.notebookNameView.setText(item.notebookName);
        // An adapter is built from item.pages once per position; later binds of that position
        // reuse it.
        SearchResultPagesAdapter adapter = mNotebookPagesAdapters.get(position, null);
        if (adapter == null) {
            adapter = new SearchResultPagesAdapter(getContext(), item.pages);
            mNotebookPagesAdapters.put(position, adapter);
        }

        viewHolder.pageListView.setAdapter(adapter);

        return view;
    }

    @Override
    public long getItemId(int position) {
        // The bottom row has no item, so it reports 0 rather than calling getItem past the end;
        // with 3 results, position 3 returns 0.
        return (mShowBottomView && position == getCount() - 1) ? 0 : getItem(position).notebookId;
    }

    @Override
    public void clear() {
        super.clear();
        // A fresh map keeps new results at the same positions from picking up the old notebooks'
        // page adapters.
        mNotebookPagesAdapters = new SparseArray<SearchResultPagesAdapter>();
    }

    @Override
    public int getCount() {
        int count = super.getCount();
        // With the bottom row on, 5 results give a count of 6.
        return mShowBottomView ? ++count : count;
    }

    private class ViewHolder {
        TextView notebookNameView;
        HorizontalListView pageListView;
    }

    public interface OnPageItemClickListener {
        public void onPageItemClick(SearchResultPagesAdapter adapter,
                                    View view,
                                    int position,
                                    long id);
    }

    public static final class SearchFoundItem {
        public long notebookId;
        public int notebookType;
        public String notebookName;
        /**
         * Starts as an empty list, so an item with no pages added is never null here.
         */
        public ArrayList<PageInfo> pages = new ArrayList<>();

        public static final class PageInfo {
            public int pageNumber;
            public long notebookId;
            public int notebookType;
            public String notebookName;
            public long modified;
            public long pageId;
        }
    }

    public static final class SearchResultPagesAdapter extends ArrayAdapter<SearchFoundItem.PageInfo> {

        DisplayImageOptions options;

        public SearchResultPagesAdapter(Context context, List<SearchFoundItem.PageInfo> objects) {
            super(context, 0, objects);
            init();
        }

        public SearchResultPagesAdapter(Context context, SearchFoundItem.PageInfo[] objects) {
            super(context, 0, objects);
            init();
        }

        public SearchResultPagesAdapter(Context context) {
            super(context, 0);
            init();
        }

        private void init() {
            options = new DisplayImageOptions.Builder()
                    .showImageOnLoading(R.drawable.pagelist_page_empty)
                    .showImageForEmptyUri(R.drawable.pagelist_page_empty)
                    .showImageOnFail(R.drawable.pagelist_page_empty)
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .build();
        }

        @Override
        public long getItemId(int position) {
            // The page id, not the position, is the id that reaches OnPageItemClickListener.
            return getItem(position).pageId;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            PageViewHolder holder;
            if (null == view) {
                view = LayoutInflater.from(getContext()).inflate(R.layout.item_search_result_thumb, parent, false);
                holder = new PageViewHolder();
                holder.pageView = (ImageView) view.findViewById(R.id.iv_thumbnail);
                holder.pageNumberTextView = (TextView) view.findViewById(R.id.page_number);
                view.setTag(holder);
            } else {
                holder = (PageViewHolder) view.getTag();
            }

            SearchFoundItem.PageInfo item = getItem(position);
            // Appending "" turns the number into text; an int passed to setText would be read as a
            // string resource id.
            holder.pageNumberTextView.setText(item.pageNumber + "");
            // The thumbnail path is built from the page's notebook type, page number and page id.
            String file = ImageLoaderUtils.makeNotePageRenderingPath(getContext(), item.notebookType, item.pageNumber, item.pageId, true);
            ImageLoader.getInstance().displayImage(file, holder.pageView, options);
            return view;
        }

        private class PageViewHolder {
            ImageView pageView;
            TextView pageNumberTextView;
        }
    }
}
