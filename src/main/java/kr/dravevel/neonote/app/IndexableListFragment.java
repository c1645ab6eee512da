/*
 * Replaces the plain ListView that ListFragment builds with an IndexableListView. The new view
 * goes in the same slot of the same parent, with the same layout params and the android.R.id.list
 * id, so the fragment's list handling works on the new view unchanged.
 */
package kr.dravevel.neonote.app;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.woozzu.android.widget.IndexableListView;

/**
 * Shows the Indexable List for mobile app
 */
public class IndexableListFragment extends ListFragment {
    // Replace the list
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        View listView = view.findViewById(android.R.id.list);
        ViewGroup parent = ((ViewGroup) listView.getParent());
        // The index is read before the old view is removed, so the replacement returns to the same
        // position among its siblings.
        int index = parent.indexOfChild(listView);
        parent.removeView(listView);
        IndexableListView indexableListView = new IndexableListView(getActivity());
        // ListFragment finds its list by android.R.id.list, so the new view must carry that id for
        // setListAdapter and the other list calls to reach it.
        indexableListView.setId(android.R.id.list);
        parent.addView(indexableListView, index, listView.getLayoutParams());
        return view;
    }
}
