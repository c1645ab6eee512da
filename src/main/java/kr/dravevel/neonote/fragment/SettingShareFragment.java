/*
 * Builds two single-choice lists from string-array resources and keeps each checked row in step
 * with a preference. The background list stores the row index itself, and the upload list stores a
 * MIME type string. onCreateView reads PrefHelper to check the saved rows, then each click writes
 * the new choice straight back, so there is no save step or pending state.
 */
package kr.dravevel.neonote.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import kr.dravevel.neonote.R;
import kr.dravevel.neonote.util.PrefHelper;

/**
 * Share settings: the background of shared page images (0 with the note background, 1 white,
 * 2 transparent) and the file type uploaded to Adobe CC (SVG or PNG).
 */
public class SettingShareFragment extends Fragment {

    /**
     * Indexed by the clicked row of the upload list, so its order must match
     * set_share_adobe_array.
     */
    private static final String[] ADOBE_MIME_TYPES = {"image/svg+xml", "image/png"};

    private ListView mBGListView;
    private ListView mAdobeListView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.view_setting_share, container, false);

        PrefHelper pref = PrefHelper.getInstance(getActivity());

        mBGListView = initList(rootView, R.id.share_bg_list, R.array.set_share_bg_array);
        // The stored option is used directly as a row position, so its values must stay within the
        // size of set_share_bg_array.
        mBGListView.setItemChecked(pref.getShareBGOption(), true);
        mBGListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                PrefHelper.getInstance(getActivity()).setShareBGOption(position);
            }
        });

        mAdobeListView = initList(rootView, R.id.share_adobe_list, R.array.set_share_adobe_array);
        // Any stored value other than image/png, null included, checks row 0 (SVG), because equals
        // is called on the literal.
        mAdobeListView.setItemChecked("image/png".equals(pref.getShareAdobeOption()) ? 1 : 0, true);
        mAdobeListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                PrefHelper.getInstance(getActivity()).setShareAdobeOption(ADOBE_MIME_TYPES[position]);
            }
        });

        return rootView;
    }

    /**
     * Shared setup for both lists: fills the ListView with the array's strings in the check-list
     * row layout and turns on single choice, which setItemChecked needs before it shows a checked
     * row.
     */
    private ListView initList(View v, int listId, int arrayId) {
        String[] items = getResources().getStringArray(arrayId);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), R.layout.item_checklist, R.id.set_selectable_textView, items);
        ListView listView = (ListView) v.findViewById(listId);
        listView.setAdapter(adapter);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        return listView;
    }
}
