/*
 * Lists the tags from NoteStore.Tags, optionally filtered by a keyword, grouped under section
 * header rows with fast-scroll indexing, and opens a tag's page when it is clicked. A CursorLoader
 * with id 0 loads the rows sorted by title. Each new cursor passes through
 * SectionAdapter.swapCursor, which rebuilds the index and the mapping between list positions,
 * which include one header per used section, and cursor rows. searchTag stores the keyword and
 * restarts the loader so that onCreateLoader applies it. getCount also shows or hides the
 * activity's no_tag view, depending on whether any tags loaded.
 */
package kr.dravevel.neonote.fragment;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.TextUtils;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AlphabetIndexer;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import kr.dravevel.neonote.R;
import kr.dravevel.neonote.app.IndexableListFragment;
import kr.dravevel.neonote.app.TagPageListActivity;
import kr.dravevel.neonote.provider.NoteStore;
import kr.dravevel.neonote.widget.KoreanAlphabetIndexer;

public class TagListFragment extends IndexableListFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Null or empty means no filter; onCreateLoader reads it each time the loader is created.
     */
    private String mKeyword = null;
    private SectionAdapter mAdapterSectionIndexer;
    private View mEmptyView = null;
    private TextView mInstruction = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String[] from = new String[]{"_title", "_id"};
        int[] to = new int[]{android.R.id.text1, android.R.id.text2};

        // The adapter starts with a null cursor, so its index stays empty and its count stays 0
        // until the first load finishes.
        mAdapterSectionIndexer = new SectionAdapter(this.getActivity(), R.layout.item_taglist_normal, null, from, to, 0);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        mEmptyView = inflater.inflate(R.layout.empty_no_tags, container, false);
        // Looked up in the host activity's layout, not in this fragment's view.
        mInstruction = (TextView) getActivity().findViewById(R.id.no_tag);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        final ListView listView = getListView();
        listView.setFastScrollEnabled(true);

        listView.setDivider(getResources().getDrawable(R.color.theme_default_common_line));
        // The divider height is in pixels.
        listView.setDividerHeight(2);

        listView.setEmptyView(mEmptyView);

        setListAdapter(mAdapterSectionIndexer);

        // initLoader keeps an existing loader with id 0 and its query, which is why searchTag uses
        // restartLoader instead.
        getLoaderManager().initLoader(0, null, this);
    }

    public void searchTag(String mKeyword) {
        this.mKeyword = mKeyword;
        getLoaderManager().restartLoader(0, null, this);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // The position counts header rows too; isEnabled turns headers off, so only tag rows reach
        // this method, and getTag maps the position back to a title.
        String tag = mAdapterSectionIndexer.getTag(position);
        TagPageListActivity.startTagPageListActivity(getActivity(), tag);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        String selection = null;
        String[] selectionArgs = null;
        if (!TextUtils.isEmpty(mKeyword)) {
            // The keyword is bound as an argument and wrapped in %, so it matches anywhere in the
            // title; for example, "ote" matches "note". A % or _ typed by the user acts as a LIKE
            // wildcard.
            selection = "_title like ?";
            selectionArgs = new String[]{"%" + mKeyword + "%"};
        }

        // AlphabetIndexer expects the cursor to be sorted by the indexed column, so this sort
        // order is needed for the section numbers to be right.
        return new CursorLoader(getActivity(), NoteStore.Tags.getContentUri(),
                null, selection, selectionArgs, "_title COLLATE LOCALIZED");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // The overridden swapCursor rebuilds the section index; the old cursor is not closed here
        // because the loader owns it.
        mAdapterSectionIndexer.swapCursor(data);
        setListAdapter(mAdapterSectionIndexer);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // A null cursor empties the index, so the list shows nothing.
        mAdapterSectionIndexer.swapCursor(null);
        setListAdapter(mAdapterSectionIndexer);
    }

    /**
     * Cursor adapter that inserts a section header row before each group of tags.
     */
    class SectionAdapter extends SimpleCursorAdapter implements SectionIndexer {
        private AlphabetIndexer indexer;
        /**
         * One entry per cursor row, sorted by section and then by title, so list order can differ
         * from cursor order.
         */
        private ArrayList<Tag> tags;
        /**
         * Ascending section numbers that have at least one tag; its length is the number of header
         * rows.
         */
        private int[] usedSectionNumbers;
        /**
         * Maps a used section to the number of used sections before it, which is how many header
         * rows come ahead of it.
         */
        private SparseIntArray sectionToOffset;
        /**
         * After initIndexer, maps each used section to the list position of its header row.
         */
        private Map<Integer, Integer> sectionToPosition;

        public SectionAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
            super(context, layout, c, from, to, flags);
            initIndexer();
        }

        @Override
        public Cursor swapCursor(Cursor c) {
            Cursor cursor = super.swapCursor(c);
            initIndexer();
            return cursor;
        }

        private void initIndexer() {
            Cursor c = getCursor();

            // These are reset before the null check, so a null cursor leaves empty structures
            // rather than stale ones.
            usedSectionNumbers = new int[0];
            sectionToPosition = new TreeMap<Integer, Integer>();
            sectionToOffset = new SparseIntArray();

            if (c == null)
                return;

            Locale locale = getResources().getConfiguration().locale;
            // Korean locales use KoreanAlphabetIndexer; both indexers get the same index-character
            // string.
            if (locale.equals(Locale.KOREA) || locale.equals(Locale.KOREAN))
                indexer = new KoreanAlphabetIndexer(c, c.getColumnIndexOrThrow("_title"), getString(R.string.tag_list_index_chars));
            else
                indexer = new AlphabetIndexer(c, c.getColumnIndexOrThrow("_title"), getString(R.string.tag_list_index_chars));

            // super.getCount is the cursor's row count, without headers.
            int cursorCount = super.getCount();
            tags = new ArrayList<Tag>();

            c.moveToFirst();

            int i = 0;
            while (!c.isAfterLast()) {
                String tagTitle = c.getString(c.getColumnIndexOrThrow("_title"));
                Tag tag = new Tag();
                tag.setTag(tagTitle);
                tag.setSection(indexer.getSectionForPosition(i));
                tag.setCursorPosition(i);
                tags.add(tag);

                i++;
                c.moveToNext();
            }

            // Within a section, tags are ordered by String.compareTo, whatever order the cursor
            // returned them in.
            Collections.sort(tags, new Comparator<Tag>() {
                public int compare(Tag t1, Tag t2) {
                    if (t1.getSection() < t2.getSection())
                        return -1;
                    else if (t1.getSection() > t2.getSection())
                        return 1;
                    else
                        return t1.getTag().compareTo(t2.getTag());

                }
            });

            // Walking downward means the last put for each section keeps its smallest index, which
            // is the first tag of that section.
            for (i = cursorCount - 1; i > -1; i--)
                sectionToPosition.put(tags.get(i).getSection(), i);


            usedSectionNumbers = new int[sectionToPosition.keySet().size()];

            int sectionCount = 0;
            // The TreeMap iterates sections in ascending order, so the offsets come out 0, 1, 2
            // and so on.
            for (Integer section : sectionToPosition.keySet()) {
                sectionToOffset.put(section, sectionCount);
                usedSectionNumbers[sectionCount] = section;
                sectionCount++;
            }

            // Adding the offset turns the first tag index into the header position. Example:
            // sorted sections [0,0,2,2,2,5] give first indexes {0:0,2:2,5:5} and offsets
            // {0:0,2:1,5:2}, so the headers sit at {0:0,2:3,5:7}. The list then reads header, tag,
            // tag, header, tag, tag, tag, header, tag, for a count of 9.
            for (Integer section : sectionToPosition.keySet())
                sectionToPosition.put(section, sectionToPosition.get(section) + sectionToOffset.get(section));
        }

        @Override
        public int getCount() {
            // Besides returning rows plus one header per used section, this toggles the
            // instruction view each time the list asks for its count.
            if (super.getCount() != 0) {
                mInstruction.setVisibility(View.GONE);
                return super.getCount() + usedSectionNumbers.length;
            } else {
                mInstruction.setVisibility(View.VISIBLE);
                return 0;
            }
        }

        @Override
        public Object getItem(int position) {
            // Item rows map through the sorted tags to their original cursor row; header rows have
            // no item.
            if (getItemViewType(position) == 0)
                return super.getItem(tags.get(position - getOffsetForPosition(position) - 1).getCursorPosition());
            else
                return null;
        }

        public String getTag(int position) {
            // The -1 skips this section's own header. In the example above, position 5 is in
            // section 2 with offset 1, so it maps to tags[3].
            return tags.get(position - getOffsetForPosition(position) - 1).getTag();
        }

        @Override
        public int getPositionForSection(int section) {
            // A section with no tags, such as a fast-scroll letter nobody used, maps to the header
            // of the next used section; in the example, section 3 gives 7 and section 6 gives
            // getCount, which is 9.
            if (sectionToOffset.get(section, -1) == -1) {
                int i = 0;
                int maxLength = usedSectionNumbers.length;
                while (i < maxLength) {
                    if (section > usedSectionNumbers[i])
                        i++;
                    else
                        break;
                }
                if (i == maxLength)
                    return getCount();
                else
                    return sectionToPosition.get(usedSectionNumbers[i]);
            } else {
                return sectionToPosition.get(section);
            }
        }

        @Override
        public int getSectionForPosition(int position) {
            // Finds the last used section whose header position is at or below the given position;
            // in the example, position 5 gives section 2 and position 7 gives section 5. This
            // needs at least one used section.
            int i = 0;
            int maxLength = usedSectionNumbers.length;
            for (; i < maxLength; i++) {
                if (position >= sectionToPosition.get(usedSectionNumbers[i]))
                    continue;
                else
                    break;
            }
            // i is 0 only when the position lies before the first header, which always sits at 0.
            return usedSectionNumbers[i == 0 ? i : i - 1];
        }

        public int getOffsetForPosition(int position) {
            return sectionToOffset.get(getSectionForPosition(position));
        }

        @Override
        public Object[] getSections() {
            // The indexer is null until the first non-null cursor arrives.
            if (indexer != null)
                return indexer.getSections();
            else
                return new String[0];
        }

        @Override
        public int getViewTypeCount() {
            // Two view types make ListView recycle header views only for header rows, so getView
            // can reuse convertView as a header directly.
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            // A row is a header exactly when it sits at its own section's header position.
            if (position == getPositionForSection(getSectionForPosition(position)))
                return 1;
            else
                return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int itemViewType = getItemViewType(position);
            View view = null;
            if (itemViewType == 1) {
                if (convertView != null)
                    view = convertView;
                else
                    view = LayoutInflater.from(mContext).inflate(R.layout.header, parent, false);

                TextView headerView = (TextView) view.findViewById(R.id.header);
                // The section number indexes the indexer's sections array directly.
                headerView.setText((String) getSections()[getSectionForPosition(position)]);

            } else {
                // Tag rows are bound from their original cursor row through SimpleCursorAdapter.
                view = super.getView(tags.get(position - getOffsetForPosition(position) - 1).getCursorPosition(), convertView, parent);
            }

            return view;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            // Header rows cannot be clicked or selected.
            return getItemViewType(position) != 1;
        }

    }

    /**
     * Holds one cursor row's title, its indexer section and its original cursor position, so the
     * adapter can sort rows and still bind from the cursor.
     */
    public class Tag {
        private int section;
        private String tag;
        private int cursorPosition;

        public int getSection() {
            return section;
        }

        public void setSection(int section) {
            this.section = section;
        }

        public String getTag() {
            return tag;
        }

        public void setTag(String tag) {
            this.tag = tag;
        }

        public int getCursorPosition() {
            return cursorPosition;
        }

        public void setCursorPosition(int cursorPosition) {
            this.cursorPosition = cursorPosition;
        }
    }
}
