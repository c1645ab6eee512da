/*
 * Lets the user switch a daily alarm on or off and pick its time, keeping the choice in PrefHelper
 * and scheduling or cancelling it through AlarmSetter. init reads the stored hour and minute into
 * lastHour and lastMin, shows them in 12-hour form, and wires up the switch and the time row.
 * Tapping the time row may first show a notice dialog and then opens a TimePickerDialog. The
 * picker's listener saves the new time, reschedules the alarm and updates lastHour and lastMin;
 * the switch handler uses those fields when it turns the alarm back on. Every switch change also
 * sends an analytics event labelled with the connected device.
 */
package kr.dravevel.neonote.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import kr.dravevel.neonote.NeoNoteApplication;
import kr.dravevel.neonote.R;
import kr.dravevel.neonote.app.BaseActivity;
import kr.dravevel.neonote.diary.AlarmSetter;
import kr.dravevel.neonote.util.PrefHelper;
import kr.dravevel.neonote.util.ServiceBindingHelper;
import kr.dravevel.sdk.util.NLog;

public class SettingAlarmFragment extends Fragment implements CompoundButton.OnCheckedChangeListener {

    private Switch franklinSwitch;
    private LinearLayout btn_setAlarm;
    private TextView tv_menuText;
    private TextView tv_alarmTime;
    private ImageView iv_arrow;
    /**
     * lastHour and lastMin mirror the alarm time on screen; they seed the picker and are the time
     * scheduled when the switch is turned on.
     */
    private int lastHour;
    private int lastMin;
    /**
     * Set in onCreate and used by onCheckedChanged, so it must be assigned before any switch
     * change is handled.
     */
    public Tracker mTracker;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NeoNoteApplication application = (NeoNoteApplication) getActivity().getApplication();
        mTracker = application.getDefaultTracker();
    }

    @Override
    public void onAttach(Activity activity) {
        // After attaching, the up button gets the back-down icon; onDetach puts the drawer icon
        // back.
        super.onAttach(activity);
        ((BaseActivity)getActivity()).setActionBarUpButton(R.drawable.btn_back_down);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        ((BaseActivity)getActivity()).setActionBarUpButton(R.drawable.ic_navigation_drawer);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.view_setting_alarm, container, false);

        init(rootView);

        return rootView;
    }
    private TimePickerDialog.OnTimeSetListener mTimeSetListener =
            new TimePickerDialog.OnTimeSetListener() {
                @Override
                public void onTimeSet(TimePicker view, int hourOfDay, int minute) {

                    // The picked time is stored first so that init reads it back the next time
                    // this screen is built.
                    PrefHelper.getInstance(getActivity()).setFranklinHour(hourOfDay);
                    PrefHelper.getInstance(getActivity()).setFranklinMin(minute);

                    NLog.d("OnTimeSetListener hourOfDay=" + hourOfDay + "minute=" + minute);

                    // The alarm is rescheduled at once; the row that opens the picker is disabled
                    // while the switch is off, so this normally runs only with the alarm on.
                    AlarmSetter.setAlarm(getActivity(), hourOfDay, minute);

                    SimpleDateFormat mSimpleDateFormat;
                    mSimpleDateFormat = new SimpleDateFormat("aa hh:mm", Locale.getDefault());
                    // Date(0,0,1,h,m) is the deprecated constructor for 1 January 1900. Only its
                    // hour and minute reach the "aa hh:mm" pattern, so 13:05 shows as "PM 01:05"
                    // with English markers.
                    String time = mSimpleDateFormat.format(new Date(0, 0, 1, hourOfDay, minute));

                    tv_alarmTime.setText(time);

                    // Keeping these in step means the next picker opens at the time just chosen,
                    // and a later switch-on schedules that time.
                    lastHour = hourOfDay;
                    lastMin = minute;
                }
            };

    private void init(View v) {

        franklinSwitch = (Switch) v.findViewById(R.id.setting_franklin_switch);
        btn_setAlarm = (LinearLayout) v.findViewById(R.id.setting_franklin_setAlarm);
        tv_menuText = (TextView) v.findViewById(R.id.setting_franklin_setAlarm_text);
        tv_alarmTime = (TextView) v.findViewById(R.id.setting_franklin_time);
        iv_arrow = (ImageView) v.findViewById(R.id.setting_franklin_time_btn);

        lastHour = PrefHelper.getInstance(getActivity()).getFranklinHour();
        lastMin = PrefHelper.getInstance(getActivity()).getFranklinMin();

        // The listener is attached before setChecked below. If the stored flag differs from the
        // layout's initial state, restoring it runs onCheckedChanged, which saves the flag,
        // reschedules the alarm and sends an analytics event.
        franklinSwitch.setOnCheckedChangeListener(this);

        // An hour of 25 is outside 0–23, so it is shown and used as 8; the minute and the stored
        // preference are left as they are. Example: stored 25 and 30 shows "AM 08:30".
        if(lastHour == 25){
            lastHour = 8;
        }

        //알람시간을 12시간 형태로 표시하기
        SimpleDateFormat mSimpleDateFormat;
        mSimpleDateFormat = new SimpleDateFormat("aa hh:mm", Locale.getDefault());

        // Uses the same 1900 date as onTimeSet; only the hour and minute matter.
        String time = mSimpleDateFormat.format(new Date(0,0,1,lastHour,lastMin));

        tv_alarmTime.setText(time);
        btn_setAlarm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The notice dialog appears only while this preference allows it; otherwise the
                // picker opens directly.
                if(PrefHelper.getInstance(getActivity()).getShowAlarmChangeAlert()){
                    final View adView = getActivity().getLayoutInflater().inflate(R.layout.item_not_show_again,null);
                    final CheckBox chk = (CheckBox)adView.findViewById(R.id.chk_not_show_again);
                    AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                    dialog.setTitle(R.string.d_alarm_change_title);
                    dialog.setMessage(R.string.d_alarm_change_msg);
                    dialog.setView(adView);
                    dialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Ticking the box clears the preference, so later clicks go straight
                            // to the picker.
                            if(chk.isChecked()){
                                PrefHelper.getInstance(getActivity()).setShowAlarmChangeAlert(false);
                            }
                            makeTimepicker();
                        }
                    });
                    // Because the dialog cannot be cancelled, it can only close through OK, and OK
                    // always opens the picker.
                    dialog.setCancelable(false);
                    dialog.create().show();
                }else{
                    makeTimepicker();
                }
            }
        });

        boolean isFradkinOn = PrefHelper.getInstance(getActivity()).getFranklinAlarm();
        franklinSwitch.setChecked(isFradkinOn);

        // Called directly because onCheckedChanged does not run when setChecked leaves the state
        // unchanged, yet the row still needs its enabled or dimmed look.
        setTimeMenuEnable(isFradkinOn);
    }

    /**
     * Enables or dims the time row. While it is disabled, clicks on btn_setAlarm are ignored,
     * which keeps the picker from opening when the alarm is off.
     */
    private void setTimeMenuEnable(boolean enable){
        if(enable){
            btn_setAlarm.setEnabled(true);
            btn_setAlarm.setClickable(true);
            tv_menuText.setTextColor(ContextCompat.getColor(getActivity(), R.color.white));
            // 0xffbebebe is an opaque grey; the disabled branch uses the same grey with alpha 0x33
            // (51 of 255).
            tv_alarmTime.setTextColor(0xffbebebe);
            iv_arrow.setEnabled(true);
        }else{
            btn_setAlarm.setEnabled(false);
            btn_setAlarm.setClickable(false);
            tv_menuText.setTextColor(ContextCompat.getColor(getActivity(), R.color.white_opacity_20));
            tv_alarmTime.setTextColor(0x33bebebe);
            iv_arrow.setEnabled(false);
        }
    }

    private void makeTimepicker(){
        // The last argument, false, selects the 12-hour picker to match the AM/PM text; the picker
        // starts from lastHour and lastMin.
        TimePickerDialog pickTime = new TimePickerDialog(
                getActivity(), mTimeSetListener, lastHour, lastMin, false);
        pickTime.show();
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {

        // Only the alarm switch is handled here; this fragment registers itself on no other
        // button.
        if( compoundButton.getId() == R.id.setting_franklin_switch ){

            // The flag is saved for both directions before the alarm is scheduled or cancelled.
            PrefHelper.getInstance(getActivity()).setFranklinAlarm(b);

            String deviceName = "";
            if(ServiceBindingHelper.isDeviceConnected()) {
                // String concatenation turns the device object into text, and a null device
                // becomes "null"; when no device is connected the label stays empty.
                deviceName = "" + ServiceBindingHelper.getConnectedDevice();
            }
            String action;
            // Turning on re-enables the time row and schedules the alarm at the stored time.
            // Turning off cancels the scheduled alarm.
            if(b){
                AlarmSetter.setAlarm(getActivity(), lastHour, lastMin);
                setTimeMenuEnable(true);
                action = "Franklin_On";
            }else{
                AlarmSetter.cancelAlarm(getActivity());
                setTimeMenuEnable(false);
                action = "Franklin_Off";
            }
            // [ANALYTICS]
            HitBuilders.EventBuilder event = new HitBuilders.EventBuilder();

            // The category is fixed, the action records on or off, and the label carries the
            // device text, so events can be split by device.
            event.setCategory("Setting_Change").setAction(action)
                    .setLabel(deviceName);
            mTracker.send(event.build());
            // [/ANALYTICS]
        }
    }
}
