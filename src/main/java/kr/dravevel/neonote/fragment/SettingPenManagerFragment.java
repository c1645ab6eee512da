/*
 * Lists the pens stored in NoteStore, reloading them on each resume and marking the one whose
 * address matches the connected device. Tapping a row replaces this page in setting_frame with
 * SettingPenDetailFragment and pushes a back-stack entry, so going back resumes this page and
 * reloads the list. The host must be a BaseActivity whose layout has setting_frame.
 */
package kr.dravevel.neonote.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;

import kr.dravevel.neonote.NeoNoteApplication;
import kr.dravevel.neonote.R;
import kr.dravevel.neonote.app.BaseActivity;
import kr.dravevel.neonote.app.IntroActivity;
import kr.dravevel.neonote.dialog.PenManagerDialogFragment;
import kr.dravevel.neonote.model.PenInfo;
import kr.dravevel.neonote.provider.NoteStore;
import kr.dravevel.neonote.util.PrefHelper;
import kr.dravevel.neonote.util.ServiceBindingHelper;

/**
 * 펜 관리 화면: 등록된 펜 목록. A row opens SettingPenDetailFragment for that pen's address; the
 * add row registers another pen through IntroActivity.
 */
public class SettingPenManagerFragment extends Fragment
{
    /**
     * Also used as the back-stack name for the detail transaction.
     */
    public static String TAG = "setting_penManager";

    private ListView mPenList;

    /**
     * Swapped for a fresh list on every update; the click listener reads this field, so positions
     * match the current adapter.
     */
    private ArrayList<PenInfo> mPens = new ArrayList<>();

    public Tracker mTracker;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // A screen view is sent on every attach, not on every resume.
        mTracker = NeoNoteApplication.getDefaultTracker();
        mTracker.setScreenName(SettingPenManagerFragment.class.getSimpleName());
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        ((BaseActivity) getActivity()).setActionBarUpButton(R.drawable.btn_back_down);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.view_setting_pen_manager, container, false);

        mPenList = (ListView) v.findViewById(R.id.setting_pen_list);
        mPenList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                showPenDetail(mPens.get(position).macAddress);
            }
        });

        v.findViewById(R.id.setting_add_pen).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                IntroActivity.startIntroActivity(getActivity());
            }
        });

        // The guide is shown on entering until its "never" box is ticked.
        if (PrefHelper.getInstance(getActivity()).getShowPenManagerGuide()
                && getFragmentManager().findFragmentByTag(PenManagerDialogFragment.TAG) == null) {
            // The tag lookup keeps a recreated view from adding a second guide while one is
            // already in the fragment manager. commitAllowingStateLoss lets this run even after
            // state was saved, at the risk of the dialog not being restored.
            PenManagerDialogFragment dialog = new PenManagerDialogFragment();
            getFragmentManager().beginTransaction().add(dialog, PenManagerDialogFragment.TAG).commitAllowingStateLoss();
        }
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloaded on each resume: a pen unregistered in the detail page or added through
        // IntroActivity shows up when this page comes back.
        updatePenList();
    }

    private void updatePenList() {
        mPens = NoteStore.Pens.getPenInfoList(getContext().getContentResolver());

        // Null when no pen is connected; equals(null) is then false for every row, so none shows
        // the connected mark.
        final String connected = ServiceBindingHelper.isDeviceConnected() ? ServiceBindingHelper.getConnectedDevice() : null;
        mPenList.setAdapter(new ArrayAdapter<PenInfo>(getActivity(), R.layout.item_pen_manager, R.id.pen_name, mPens) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // The superclass fills pen_name from PenInfo.toString before the row overwrites it
                // with penName.
                View row = super.getView(position, convertView, parent);
                PenInfo pen = getItem(position);
                ((TextView) row.findViewById(R.id.pen_name)).setText(pen.penName);
                ((TextView) row.findViewById(R.id.pen_address)).setText(pen.macAddress);
                row.findViewById(R.id.pen_connected).setVisibility(pen.macAddress.equals(connected) ? View.VISIBLE : View.GONE);
                return row;
            }
        });
    }

    private void showPenDetail(String address) {
        SettingPenDetailFragment fragment = new SettingPenDetailFragment();
        Bundle args = new Bundle();
        args.putString("address", address);
        fragment.setArguments(args);

        FragmentTransaction trans = getFragmentManager().beginTransaction();
        // Slides the detail in from the bottom on open and out to the bottom on back, with this
        // page not animated either way.
        trans.setCustomAnimations(R.anim.slide_in_bottom, R.anim.none, R.anim.none, R.anim.slide_out_bottom);
        trans.replace(R.id.setting_frame, fragment, SettingPenDetailFragment.TAG);
        trans.addToBackStack(TAG);
        // Allows committing after state is saved, at the risk of the transaction being dropped on
        // restore.
        trans.commitAllowingStateLoss();
    }
}
