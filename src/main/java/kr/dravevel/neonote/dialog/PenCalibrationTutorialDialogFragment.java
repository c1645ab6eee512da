/*
 * Shows a full-screen pen calibration guide whose bottom view closes it and, if the "never"
 * checkbox is ticked, stops the calibration dialog from showing again through PrefHelper. When the
 * fragment is destroyed, it tells the hosting activity, or failing that the target fragment, that
 * it was dismissed. The callback passes along the from_setting flag read in onCreate.
 */
package kr.dravevel.neonote.dialog;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import kr.dravevel.neonote.R;
import kr.dravevel.neonote.util.PrefHelper;

public class PenCalibrationTutorialDialogFragment extends DialogFragment implements View.OnClickListener {

    public static final String TAG = "pen_calibration_dialog_fragment";

    private static final int PAGE_COUNT = 5;
    private TextView mBottomTextView;
    private CheckBox mBottomCheckbox;
    private boolean isFromSetting = false;
    int mPrevPosition = -1;

    /**
     * Receives the from_setting argument unchanged as needKeepPenStatusDlgAlive.
     */
    public interface OnPenCalibrationGuideDlgDismissListener {
        void onGuideDlgDismiss(boolean needKeepPenStatusDlgAlive);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, R.style.Theme_Translucent_DialogStyle_Fullscreen);

        // A Bundle must be supplied with setArguments or this throws; if it lacks "from_setting"
        // the flag is false.
        isFromSetting = this.getArguments().getBoolean("from_setting");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_pen_calibration_guide, container, false);

        mBottomTextView = (TextView) v.findViewById(R.id.bottom_view);
        mBottomTextView.setOnClickListener(this);

        mBottomCheckbox = (CheckBox) v.findViewById(R.id.cb_never);

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getActivity().getWindow().getDecorView().findViewById(android.R.id.content);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if(id == R.id.bottom_view ) {
            onBottomViewClick();
        }
    }

    private void onBottomViewClick() {
        dismissAllowingStateLoss();
        // Only a ticked checkbox writes the preference; an unticked one leaves whatever value was
        // stored before.
        if(mBottomCheckbox.isChecked()) {
            PrefHelper.getInstance(getActivity()).setShowCalibrationDialg(false);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Running the callback here means listeners hear of every destruction, not only a tap on
        // the bottom view.
        notifyDismiss();
    }

    private void notifyDismiss() {
        OnPenCalibrationGuideDlgDismissListener listener = null;
        // The activity wins when both it and the target fragment implement the listener; when
        // neither does, nobody is told.
        if(getActivity() instanceof OnPenCalibrationGuideDlgDismissListener) {
            listener = (OnPenCalibrationGuideDlgDismissListener) getActivity();
        } else if(getTargetFragment() instanceof OnPenCalibrationGuideDlgDismissListener) {
            listener = (OnPenCalibrationGuideDlgDismissListener) getTargetFragment();
        }

        if(listener != null) {
            listener.onGuideDlgDismiss(isFromSetting);
        }
    }
}
