/*
 * Shows the connected pen's name, battery level and free memory, with buttons to disconnect or
 * close. The name is read once from NoteStore when the view is built. Battery and memory arrive by
 * a status broadcast, whose receiver is registered in onResume just before
 * ServiceBindingHelper.reqPenStatus() asks for the status, and unregistered in onPause. Figures
 * therefore update only while the dialog is in the foreground.
 */
package kr.dravevel.neonote.dialog;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import kr.dravevel.neonote.Configuration;
import kr.dravevel.neonote.R;
import kr.dravevel.neonote.model.PenInfo;
import kr.dravevel.neonote.provider.NoteStore;
import kr.dravevel.neonote.util.ServiceBindingHelper;

public class PenStatusDialogFragment extends DialogFragment {

    private View mView;

    private TextView mBatteryView;
    private TextView mMemAvailableView;
    private TextView pen_info_name;

    /**
     * Adds the dialog under the tag "pen_status_dialog" and commits allowing state loss, so it can
     * be called after the activity saved its state, though the dialog may then not survive a
     * restore.
     */
    public static void showPenStatusDlg(FragmentManager fragmentManager) {
        PenStatusDialogFragment f = new PenStatusDialogFragment();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.add(f, "pen_status_dialog");
        ft.commitAllowingStateLoss();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The receiver is registered before the request is sent, so a status broadcast sent in
        // reply is not missed.
        registerPenStatusReceiver();

        ServiceBindingHelper.reqPenStatus();
    }

    @Override
    public void onPause() {
        super.onPause();

        unregisterPenStatusReceiver();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_pen_status, container, false);
        PenInfo penInfo  = NoteStore.Pens.getPenInfo(getContext().getContentResolver());

        mBatteryView 	 	= (TextView) v.findViewById(R.id.battery);
        mMemAvailableView  	= (TextView) v.findViewById(R.id.mem_available);

        pen_info_name  	= (TextView) v.findViewById(R.id.pen_info_name);

        // Without stored pen info the name row is hidden rather than left blank.
        if(penInfo==null){
            pen_info_name.setVisibility(View.GONE);
        }
        else{
            pen_info_name.setText(penInfo.penName);
        }



        v.findViewById(R.id.pen_disconnect).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Configuration.DISCONNECT_DIALOG_SHOW = false;

                ServiceBindingHelper.disconnectDevice();
                dismissAllowingStateLoss();
            }
        });

        v.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                dismissAllowingStateLoss();
            }
        });

        Dialog dialog = getDialog();
        // requestFeature has to run before the window gets its content, which DialogFragment sets
        // after onCreateView returns.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);


        return v;
    }

    private void updateUI(int battery, int memAvailable) {
        // A battery value above 100 stands for charging: 101 shows the charging text, while 85
        // shows "85%".
        if (battery > 100) {
            mBatteryView.setText(R.string.pen_info_charging);
        } else {
            mBatteryView.setText(battery + "%");
        }
        mMemAvailableView.setText(memAvailable + "%");
    }

    private void registerPenStatusReceiver() {
        IntentFilter filter = new IntentFilter("kr.dravevel.neonote.broadcast.action.status");
        getActivity().registerReceiver(mPenStatusReceiver, filter);
    }

    private void unregisterPenStatusReceiver() {
        getActivity().unregisterReceiver(mPenStatusReceiver);
    }

    private BroadcastReceiver mPenStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts are ignored unless data_status is true. Missing battery or mem_used
            // extras default to 0, which shows "0%" battery and "100%" memory.
            if ("kr.dravevel.neonote.broadcast.action.status".equals(intent.getAction()) && intent.getBooleanExtra("kr.dravevel.neonote.broadcast.extra.data_status", false)) {
                int battery = intent.getIntExtra("kr.dravevel.neonote.broadcast.extra.battery", 0);
                int memUsed = intent.getIntExtra("kr.dravevel.neonote.broadcast.extra.mem_used", 0);
                // Used memory becomes available memory, so mem_used 30 shows "70%".
                updateUI(battery, 100-memUsed);
            }
        }
    };
}
