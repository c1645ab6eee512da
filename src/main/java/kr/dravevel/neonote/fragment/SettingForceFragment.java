/*
 * Lets the user pick one of five pen sensitivity levels and keeps the stored level in step with
 * the pen's reply. onCreate reads the saved level for the pen's pressure sensor type, and init
 * checks the matching row. A tap stores the new level and sends a setup request through
 * ServiceBindingHelper. The result comes back as a broadcast, heard only between onResume and
 * onPause: success makes the stored level the new baseline and asks for pen status, while failure
 * writes the previous level back and re-checks its row. Rows run in reverse, so a row's position
 * is 4 minus its level.
 */
package kr.dravevel.neonote.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import kr.dravevel.neonote.NeoNoteApplication;
import kr.dravevel.neonote.R;
import kr.dravevel.neonote.util.PrefHelper;
import kr.dravevel.neonote.util.ServiceBindingHelper;

/**
 * 펜 감도 설정 Fragment
 */
public class SettingForceFragment extends Fragment implements ListView.OnItemClickListener {

    public Tracker mTracker;

    /**
     * Last level the pen confirmed. It is the value restored when a setup request fails, so it
     * only moves on a success broadcast.
     */
    private int mPreLevel;

    ListView mListView;

    /**
     * Both result actions are handled whatever the current sensor type; each one touches only its
     * own stored value.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            boolean result = false;

            //---------------------------------------------------------------------
            // Pen Sensitivity
            //---------------------------------------------------------------------
            if ("kr.dravevel.neonote.broadcast.action.sensitivity_result".equals(action)) {
                result = intent.getBooleanExtra("kr.dravevel.neonote.broadcast.extra.status", false);
                if (result) {
                    // setLevel already wrote the tapped level to preferences, so reading it back
                    // here makes the confirmed level the new rollback point.
                    mPreLevel = PrefHelper.getInstance(context).getForce();
                    ServiceBindingHelper.reqPenStatus();
                } else {
                    // Undoes the early write from setLevel. For example, with 2 confirmed, a tap
                    // on row 0 (level 4) and then a failure, 2 is stored again and row 2 is
                    // checked.
                    PrefHelper.getInstance(context).setForce(mPreLevel);
                    mListView.setItemChecked(4 - mPreLevel, true);
                }
            }
            //---------------------------------------------------------------------
            // Pen Sensitivity FSC
            //---------------------------------------------------------------------
            else if ("kr.dravevel.neonote.broadcast.action.sensitivity_fsc_result".equals(action)) {
                result = intent.getBooleanExtra("kr.dravevel.neonote.broadcast.extra.status", false);
                if (result) {
                    mPreLevel = PrefHelper.getInstance(context).getForceFSC();
                    ServiceBindingHelper.reqPenStatus();
                } else {
                    PrefHelper.getInstance(context).setForceFSC(mPreLevel);
                    mListView.setItemChecked(4 - mPreLevel, true);
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Obtain the shared Tracker instance.
        NeoNoteApplication application = (NeoNoteApplication) getActivity().getApplication();
        mTracker = application.getDefaultTracker();
        mTracker.setScreenName(SettingForceFragment.class.getSimpleName());
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        // Sensor type 0 uses the plain force value and any other type uses the FSC value, the same
        // split that setLevel follows.
        if(ServiceBindingHelper.getPressSensorType() == 0) {
            mPreLevel = PrefHelper.getInstance(getActivity()).getForce();
        } else {
            mPreLevel = PrefHelper.getInstance( getActivity() ).getForceFSC();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.view_setting_force, container, false);

        init(v);
        return v;
    }

    private void init(View v) {
        String[] array = getResources().getStringArray(R.array.set_force_array);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), R.layout.item_checklist, R.id.set_selectable_textView, array);

        mListView = (ListView) v.findViewById(R.id.force_list);
        mListView.setAdapter(adapter);
        mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // The row index is 4 - level, so level 4 is the top row and level 0 the bottom; stored
        // levels are expected to be in 0..4.
        mListView.setItemChecked(4 - mPreLevel, true);
        mListView.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        switch (position) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
                // Row 0 gives level 4 and row 4 gives level 0; any position past 4 throws.
                setLevel(4 - (int)position);
                break;
            default:
                throw new RuntimeException("Unknown Pen Sensitivity Levle: " + position);
        }
    }

    private void setLevel(int level) {
        if(ServiceBindingHelper.getPressSensorType() == 0) {
            PrefHelper.getInstance(getActivity()).setForce(level);
            // The preference is written before the pen answers; the receiver undoes it on a failed
            // result.
            ServiceBindingHelper.reqSetupPenSensitivity((short) (level));
        } else {
            PrefHelper.getInstance(getActivity()).setForceFSC(level);
            ServiceBindingHelper.reqSetupPenSensitivityFSC((short) (level));
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        IntentFilter filter = new IntentFilter("kr.dravevel.neonote.broadcast.action.sensitivity_result");
        filter.addAction("kr.dravevel.neonote.broadcast.action.sensitivity_fsc_result");
        // Paired with the unregister in onPause, so results only update this screen while it is
        // resumed.
        getActivity().registerReceiver(mReceiver, filter);
    }

    @Override
    public void onPause() {
        super.onPause();

        getActivity().unregisterReceiver(mReceiver);
    }
}
