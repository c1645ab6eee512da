/*
 * Shows a pen battery warning dialog. showDlg stores the level in the arguments and adds the
 * fragment through a transaction. onCreate reads the level back, and onCreateView picks the text:
 * the final warning without a number when the level is 5 or lower, otherwise the regular message
 * formatted with the level. The OK button dismisses the dialog.
 */
package kr.dravevel.neonote.dialog;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import kr.dravevel.neonote.R;

public class BatteryAlertDialogFragment extends DialogFragment {

    private int battery = 0;


    public static void showDlg(FragmentManager fm, int battery) {
        final BatteryAlertDialogFragment dlg = new BatteryAlertDialogFragment();

        Bundle argu = new Bundle();
        argu.putInt("battery", battery);
        dlg.setArguments(argu);

        FragmentTransaction ft = fm.beginTransaction();
        ft.add(dlg, "battery_alert_dlg");
        // Committing with state loss allowed avoids an exception when this is called after the
        // activity saved its state, though the dialog may then not be restored.
        ft.commitAllowingStateLoss();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A missing argument defaults to 0, which selects the final warning text.
        battery = getArguments().getInt("battery", 0);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.dialog_pen_battery_alert, container, false);

        ((TextView)v.findViewById(R.id.pen_battery_alert)).setText( battery <= 5 ?
                String.format(getString(R.string.d_battery_low_alert_message_last)) :
                String.format(getString(R.string.d_battery_low_alert_message), battery));

        v.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissAllowingStateLoss();
            }
        });

        // requestFeature must run before the dialog window's content is set, which is why it is
        // called here while the view is being created.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return v;
    }
}
