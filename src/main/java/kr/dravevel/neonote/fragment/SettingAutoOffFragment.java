/*
 * Lets the user pick the pen's automatic power-off time from four preset values, 10, 20, 40 and
 * 60, shown as a single-choice list. A click saves the value in PrefHelper and sends it to the pen
 * through ServiceBindingHelper; mPreTime holds the last value the pen confirmed. While the
 * fragment is resumed, a broadcast receiver handles the pen's reply. On success it keeps the new
 * value, and on failure it restores mPreTime and the checked row. The receiver also leaves the
 * screen when the connection broadcast reports state 4.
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

public class SettingAutoOffFragment extends Fragment implements AdapterView.OnItemClickListener {

    /**
     * Read in onCreate so it is ready when init checks the matching row; updated only after the
     * pen confirms a change.
     */
    private int mPreTime;
    ListView mListView;
    public Tracker mTracker;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NeoNoteApplication application = (NeoNoteApplication) getActivity().getApplication();
        mTracker = application.getDefaultTracker();
        mTracker.setScreenName(SettingAutoOffFragment.class.getSimpleName());
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        mPreTime = PrefHelper.getInstance(getActivity()).getAutoPowerOff();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.view_setting_auto_off, container, false);

        init(rootView);

        return rootView;
    }

    private void init(View v) {

        String[] autoOffList = getResources().getStringArray(R.array.set_pen_auto_off_array);
        // Rows come from a string array, and onItemClick maps the first four positions to 10, 20,
        // 40 and 60 in that order.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), R.layout.item_checklist, R.id.set_selectable_textView, autoOffList);
        mListView = (ListView) v.findViewById(R.id.autooff_list);
        mListView.setAdapter(adapter);
        mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        // Example: a stored value of 40 checks row 2; any value outside the four presets checks
        // row 1 and writes 20.
        setItem(mPreTime);

        mListView.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Positions map to values as 0→10, 1→20, 2→40 and 3→60; any other position throws a
        // RuntimeException.
        switch (position) {
            case 0:
                setTime(10);
                break;
            case 1:
                setTime(20);
                break;
            case 2:
                setTime(40);
                break;
            case 3:
                setTime(60);
                break;
            default:
                throw new RuntimeException("Unknown Auto Power off Time: " + position);
        }
    }

    /**
     * 시간 설정시
     *
     * @param timeSet 펜 자동 OFF 시간
     */
    private void setTime(int timeSet) {
        // The preference is written before the pen replies; the receiver restores it from mPreTime
        // if the pen reports failure.
        PrefHelper.getInstance(getActivity()).setAutoPowerOff(timeSet);
        // The cast to short leaves every preset unchanged, since all are far below 32767.
        ServiceBindingHelper.reqSetupPenAutoShutdownTime((short) timeSet);
    }

    /**
     * 시간을 아이템으로 설정시
     *
     * @param time 설정된 펜 자동 OFF 시간
     */
    private void setItem(int time) {
        switch (time) {
            case 10:
                mListView.setItemChecked(0, true);
                break;
            case 20:
                mListView.setItemChecked(1, true);
                break;
            case 40:
                mListView.setItemChecked(2, true);
                break;
            case 60:
                mListView.setItemChecked(3, true);
                break;
            default:
                // An unknown stored value falls back to row 1, and setTime also saves 20 and sends
                // it to the pen.
                mListView.setItemChecked(1, true);
                setTime(20);
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        IntentFilter intentFilter = new IntentFilter("kr.dravevel.neonote.broadcast.action.auto_shutdown_time_result");
        intentFilter.addAction("kr.dravevel.neonote.broadcast.action.connection");

        // Registered in onResume and removed in onPause, so replies that arrive while the fragment
        // is paused are not handled here.
        getActivity().registerReceiver(mReceiver, intentFilter);
    }

    @Override
    public void onPause() {
        super.onPause();

        getActivity().unregisterReceiver(mReceiver);
    }

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("kr.dravevel.neonote.broadcast.action.auto_shutdown_time_result".equals(action)) {

                // A missing status extra counts as failure.
                boolean isSuccess = intent.getBooleanExtra("kr.dravevel.neonote.broadcast.extra.status", false);

                if (isSuccess) {

                    mPreTime = PrefHelper.getInstance(context).getAutoPowerOff();

                    // After a confirmed change, the pen status is requested again.
                    ServiceBindingHelper.reqPenStatus();
                } else {
                    PrefHelper.getInstance(context).setAutoPowerOff(mPreTime);
                    // Only the four presets go through setItem. An unknown value just checks row
                    // 1, which avoids setItem's default branch sending another request.
                    if (mPreTime == 10 || mPreTime == 20 || mPreTime == 40 || mPreTime == 60) {
                        setItem(mPreTime);
                    } else {
                        mListView.setItemChecked(1, true);
                    }
                }

            } else if ("kr.dravevel.neonote.broadcast.action.connection".equals(action)) {

                // 4: disconnected
                int connectionState = intent.getIntExtra("kr.dravevel.neonote.broadcast.extra.status", 4);

                // Because the default is 4, an intent without the status extra is also treated as
                // disconnected.
                if (connectionState == 4) {

                    // Pops this screen when there is a back stack entry; otherwise it finishes the
                    // hosting activity.
                    if( getFragmentManager().getBackStackEntryCount() > 0 ){
                        getFragmentManager().popBackStack();
                    }else {
                        getActivity().finish();
                    }
                }
            }
        }
    };
}
