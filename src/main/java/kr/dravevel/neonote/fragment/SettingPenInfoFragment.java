/*
 * Runs the settings page for the stored pen. It shows the pen's name, battery and free storage,
 * the auto power and beep switches, and rows that open the password, auto-off, force, calibration
 * and firmware pages. The pen record is read from NoteStore.Pens into the shared field info, and
 * connection and status broadcasts arrive through mReceiverPenStatus between onResume and onPause.
 * setPenConnectionStatus switches between an editable layout for a connected pen and a read-only
 * one for a disconnected pen, and leaves the page when no record is stored or after an unregister
 * is confirmed. Each status broadcast refreshes the displayed values and re-enables the switches,
 * and it also stores the auto-off time and sensitivity in PrefHelper.
 */
package kr.dravevel.neonote.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import de.mindpipe.android.logging.log4j.LogConfigurator;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Pattern;

import kr.dravevel.neonote.Configuration;
import kr.dravevel.neonote.Constant;
import kr.dravevel.neonote.NeoNoteApplication;
import kr.dravevel.neonote.R;
import kr.dravevel.neonote.app.BaseActivity;
import kr.dravevel.neonote.app.FirmUpgradeFragment;
import kr.dravevel.neonote.app.SettingForceModifyActivity;
import kr.dravevel.neonote.dialog.PenCalibrationTutorialDialogFragment;
import kr.dravevel.neonote.model.PenInfo;
import kr.dravevel.neonote.noteserver.NoteChecker;
import kr.dravevel.neonote.provider.NoteStore;
import kr.dravevel.neonote.util.CommonUtils;
import kr.dravevel.neonote.util.PrefHelper;
import kr.dravevel.neonote.util.ServiceBindingHelper;
import kr.dravevel.sdk.pen.PenCtrl;
import kr.dravevel.sdk.util.NLog;

public class SettingPenInfoFragment extends Fragment implements PenCalibrationTutorialDialogFragment.OnPenCalibrationGuideDlgDismissListener
{
    /**
     * Back-stack name used only when the pen manager page replaces this one.
     */
    public static String TAG = "setting_penInfo";

    /**
     * Request code passed with the system Bluetooth settings screen, which showUnregisterDialog
     * opens when unpairing the pen fails.
     */
    public static final int REQ_ACTION_BLUETOOTH_SETTINGS = 128;

    private LinearLayout setting_penInfo;

    private TextView password_title;
    private TextView battery;
    private TextView storeage;
    private LinearLayout btOnList;

    private ImageButton btnDeleteWord;
    private EditText setting_edit_pen_name;

    private TextView setting_pen_name;

    private LinearLayout setting_non_edit_pen_name_layout;
    private FrameLayout setting_edit_pen_name_frame_layout;
    private LinearLayout setting_edit_pen_name_layout;

    private TextView setting_pen_info_title;
    private TextView setting_pen_info;
    private TextView setting_advanced;

    private LinearLayout setting_pen_name_layout;
    private LinearLayout frame_AutoPower;
    private View autoPowerLine;
    private Switch sw_AutoPower;

    private LinearLayout frame_AutoOff;
    private View autoOffLine;

    private LinearLayout frame_Sound;
    private View soundLine;
    private Switch Sound;

    private LinearLayout frame_force;
    private View forceLine;
    private LinearLayout frame_force_modify;
    private View forceModifyLine;

    private LinearLayout password_menu;
    private View passwordLine;

    private LinearLayout firmware_menu;

    private LinearLayout checker_menu;
    private View checkerLine;
    private Switch sw_checker;

    private LinearLayout setting_layout_pen_manager;

    private LinearLayout setting_pen_manager;

    /**
     * Set to true once the user confirms unregistering and to false on cancel or when a connected
     * layout is shown. While it is true, a disconnected status makes setPenConnectionStatus pop
     * this page.
     */
    private boolean popbackstack = false;

    /**
     * Latest stored pen record, or null when none exists. It is re-read in init, in onResume and
     * on each connection or status broadcast before the layout reads it.
     */
    private PenInfo info = null;

    /**
     * Key of the pen being shown, taken once in init and used to rename the pen or to re-read its
     * name. It stays null if no pen was stored when the view was built.
     */
    private String macAddress;

    /**
     * Name filters built in init: at most 24 characters, then CustomInputFilter. They are attached
     * only while the pen is connected.
     */
    private InputFilter[] filterArray;


    public Tracker mTracker;

    /**
     * The host must be a BaseActivity. Each attach sends one screen-view hit and swaps the action
     * bar up icon to the back arrow, and onDetach puts the drawer icon back.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        NeoNoteApplication application = (NeoNoteApplication) getActivity().getApplication();
        mTracker = application.getDefaultTracker();

        // Send Tracking Activity
        mTracker.setScreenName(SettingPenInfoFragment.class.getSimpleName());
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        ((BaseActivity) getActivity()).setActionBarUpButton(R.drawable.btn_back_down);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        ((BaseActivity) getActivity()).setActionBarUpButton(R.drawable.ic_navigation_drawer);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 아래의 메소드를 호출하지 않으면 onCreateOptionsMenu 에서 Menu 인자로 넘어온
        // Menu 에 menu inflate 한 것들이 표시되지 않는다
        setHasOptionsMenu(true);
    }

    /**
     * Inflates the page and hands it to init. Init also loads the pen record, so every recreation
     * of the view, for example after returning from a replacing page, reads the store again.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.view_setting_pen_info, container, false);
        init(v);
        return v;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // State is not saved.
    }

    /**
     * Caches the views and attaches the shared click, touch and check listeners. It asks the
     * service for the pen's status, fills in the name and password label from the stored record,
     * and sets up the name editor. The auto power and beep switches start disabled, and only
     * updatePenStatusUI enables them after a status broadcast.
     */
    private void init(View v){

        v.findViewById(R.id.setting_pen_delete).setOnClickListener( mClickListener );

        setting_pen_info_title = (TextView)v.findViewById(R.id.setting_pen_info_title);
        setting_pen_info_title.setOnTouchListener( mTouchListener );

        setting_pen_name_layout = (LinearLayout)v.findViewById(R.id.setting_pen_name_layout);

        checker_menu = (LinearLayout) v.findViewById(R.id.setting_checker);
        sw_checker = (Switch) v.findViewById(R.id.setting_checker_switch);
        setting_edit_pen_name_frame_layout = (FrameLayout) v.findViewById(R.id.setting_edit_pen_name_frame_layout);
        setting_edit_pen_name_layout = (LinearLayout) v.findViewById(R.id.setting_edit_pen_name_layout);
        setting_edit_pen_name = (EditText) v.findViewById(R.id.setting_edit_pen_name);
        btnDeleteWord = (ImageButton)v.findViewById(R.id.btnDeleteWord);
        btnDeleteWord.setOnClickListener( mClickListener );
        setting_non_edit_pen_name_layout = (LinearLayout) v.findViewById(R.id.setting_non_edit_pen_name_layout);
        setting_pen_name = (TextView) v.findViewById(R.id.setting_pen_name);


        checkerLine = v.findViewById(R.id.set_checker_line);

        password_menu = (LinearLayout)v.findViewById(R.id.setting_password_menu);
        password_title = (TextView) v.findViewById(R.id.setting_password_title);
        btOnList = (LinearLayout) v.findViewById(R.id.setting_pen_connected);
        passwordLine = v.findViewById(R.id.setting_password_menu_line);
        battery = (TextView) v.findViewById(R.id.setting_battery);
        storeage = (TextView) v.findViewById(R.id.setting_storage_summary);
        setting_pen_info = (TextView) v.findViewById(R.id.setting_pen_info);
        setting_advanced = (TextView) v.findViewById(R.id.setting_advanced);

        frame_AutoPower = (LinearLayout)v.findViewById(R.id.setting_auto_Power_frame);
        autoPowerLine = v.findViewById(R.id.setting_auto_Power_line);
        sw_AutoPower = (Switch)v.findViewById(R.id.setting_auto_Power);

        frame_AutoOff = (LinearLayout)v.findViewById(R.id.setting_auto_poweroff);
        autoOffLine = v.findViewById(R.id.setting_auto_poweroff_line);

        frame_Sound = (LinearLayout)v.findViewById(R.id.setting_sound_frame);
        soundLine = v.findViewById(R.id.setting_sound_line);
        Sound = (Switch)v.findViewById(R.id.setting_sound);

        frame_force = (LinearLayout) v.findViewById(R.id.setting_force);
        forceLine = v.findViewById(R.id.setting_force_line);
        frame_force_modify = (LinearLayout) v.findViewById(R.id.setting_force_modify);
        forceModifyLine = v.findViewById(R.id.setting_force_modify_line);

        firmware_menu = (LinearLayout)v.findViewById(R.id.setting_FWUpdate);

        password_menu.setOnClickListener( mClickListener );
        firmware_menu.setOnClickListener( mClickListener );

        sw_AutoPower.setEnabled( false );
        sw_AutoPower.setOnCheckedChangeListener( mCheckListener );

        Sound.setEnabled( false );
        Sound.setOnCheckedChangeListener( mCheckListener );

        frame_AutoOff.setOnClickListener( mClickListener );
        frame_force.setOnClickListener( mClickListener );
        frame_force_modify.setOnClickListener( mClickListener );

        //////////////////////////////////
        ServiceBindingHelper.reqPenStatus();
        // When this returns null, the name fields, macAddress and the password label keep their
        // layout defaults.
        info = NoteStore.Pens.getPenInfo( getContext().getContentResolver() );
        if( info != null )
        {
            setting_pen_name.setText( info.penName );
            setting_edit_pen_name.setText( info.penName );
            macAddress = info.macAddress;
            // A non-empty stored password selects the change label and an empty one selects the
            // set label. The same rule is repeated in setPenConnectionStatus and
            // updatePenStatusUI.
            if (info.password.length() > 0)
                password_title.setText(R.string.set_password_change);
            else
                password_title.setText(R.string.set_password_set);
        }

        // The checker mode is a static setting, so it outlives this page. The alert and the
        // cleared download list happen only when turning it on while it was off. Re-checking it
        // from onResume with the current value only reassigns the flag.
        sw_checker.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked && Configuration.NCODE_CHECKER_MODE != isChecked) {
                    CommonUtils.showAlert(getActivity(), "인쇄 품질 체크 모드를 실행합니다.");
                    NoteChecker.getInstance(getContext()).downloadNoteList = null;
                }
                Configuration.NCODE_CHECKER_MODE = isChecked;
            }
        });

        // Filters run in array order, so the length cap trims a chunk before the character check
        // sees it.
        filterArray = new InputFilter[] { new InputFilter.LengthFilter(24), new CustomInputFilter() };

        // Acts only on the Done key. Empty text restores the stored name for macAddress, a name
        // found by isSamePenName shows a warning and saves nothing, and any other name goes first
        // to the store and then to the pen profile. Returning false leaves the editor's default
        // Done handling in place.
        setting_edit_pen_name.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(final TextView v, int actionId, KeyEvent event) {
                if(actionId == EditorInfo.IME_ACTION_DONE)
                {
                    if( v.getText().length() > 0 )
                    {
                        if (NoteStore.Pens.isSamePenName(getContext().getContentResolver(), v.getText().toString()) == true) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setTitle(getString(R.string.set_pen_dialog_duplication_title));
                            String message = getResources().getString(R.string.set_pen_dialog_duplication_msg, v.getText().toString());
                            builder.setMessage(message)
                                    .setCancelable(true)
                                    .setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.dismiss();
                                        }
                                    });

                            AlertDialog alert = builder.create();
                            alert.setCanceledOnTouchOutside(true);
                            alert.show();
                        } else {
                            NoteStore.Pens.updatePenName(getContext().getContentResolver(), getContext(), macAddress, v.getText().toString());
                            ServiceBindingHelper.saveProfilePenName(v.getText().toString());
                        }

                    } else {
                        // This local record shadows the field. It is looked up by macAddress and
                        // only restores the visible text.
                        PenInfo info = NoteStore.Pens.getPenInfo(getContext().getContentResolver(), macAddress);
                        if (info != null) {
                            setting_edit_pen_name.setText(info.penName);
                        }
                    }
                }
                return false;
            }
        });
    }

    @Override
    public boolean getUserVisibleHint() {
        return super.getUserVisibleHint();
    }

    /**
     * Registers for the connection, status and auto power result broadcasts, then lays out the
     * page from the current connection state and a fresh pen record. The receiver is unregistered
     * in onPause, so the two calls stay paired.
     */
    @Override
    public void onResume() {
        super.onResume();

        IntentFilter filter = new IntentFilter("kr.dravevel.neonote.broadcast.action.connection");
        filter.addAction("kr.dravevel.neonote.broadcast.action.status");
        filter.addAction("kr.dravevel.neonote.broadcast.action.autopower_onoff_result");
        getActivity().registerReceiver(mReceiverPenStatus, filter);

        boolean isDeviceConnected = ServiceBindingHelper.isDeviceConnected();
        info = NoteStore.Pens.getPenInfo(getContext().getContentResolver());
        setPenConnectionStatus(isDeviceConnected);
        // A connected pen with no record leaves here. A disconnected pen with no record leaves
        // inside setPenConnectionStatus, so the page closes whenever no record is stored.
        if(info == null && isDeviceConnected)
            getFragmentManager().popBackStack();

        // Once the title touches have set developer mode, the checker row appears on every resume,
        // and its switch mirrors the static mode.
        if (Configuration.DEVELOPER_MODE) {
            checker_menu.setVisibility(View.VISIBLE);
            checkerLine.setVisibility(View.VISIBLE);
            sw_checker.setChecked(Configuration.NCODE_CHECKER_MODE);
        }

    }

    /**
     * Clearing the filters here is undone by setPenConnectionStatus on the next resume when the
     * pen is connected.
     */
    @Override
    public void onPause() {
        super.onPause();
        getActivity().unregisterReceiver(mReceiverPenStatus);

        setting_edit_pen_name.setFilters(new InputFilter[0]);
    }

    /**
     * The connected branch shows the editable name and every pen control, and the disconnected
     * branch shows the plain name and hides them. Afterwards both branches copy the name and
     * password label from the field info and set the name filters for the chosen state.
     */
    private void setPenConnectionStatus(boolean isConnected)
    {
        if (isConnected)
        {
            setting_non_edit_pen_name_layout.setVisibility( View.GONE );
            setting_pen_name.setVisibility( View.GONE );
            setting_edit_pen_name_frame_layout.setVisibility( View.VISIBLE );
            setting_edit_pen_name_layout.setVisibility( View.VISIBLE );
            setting_edit_pen_name.setVisibility( View.VISIBLE );

            setting_pen_info.setVisibility( View.VISIBLE );
            setting_advanced.setVisibility( View.VISIBLE );

            btOnList.setVisibility( View.VISIBLE );

            frame_AutoPower.setVisibility( View.VISIBLE );
            autoPowerLine.setVisibility( View.VISIBLE );
            frame_AutoOff.setVisibility( View.VISIBLE );
            autoOffLine.setVisibility( View.VISIBLE );
            frame_Sound.setVisibility( View.VISIBLE );
            soundLine.setVisibility( View.VISIBLE );

            password_menu.setVisibility( View.VISIBLE );
            passwordLine.setVisibility( View.VISIBLE );
            firmware_menu.setVisibility( View.VISIBLE );

            // A fresh connection cancels the pending exit left by a confirmed unregister.
            popbackstack = false;

            frame_force_modify.setVisibility(View.VISIBLE);
            forceModifyLine.setVisibility(View.VISIBLE);

            // Only the force row depends on Constant.TEST_SET_PRESS_SENSOR; the force modify row
            // is always shown when connected.
            if (Constant.TEST_SET_PRESS_SENSOR) {
                frame_force.setVisibility(View.VISIBLE);
                forceLine.setVisibility(View.VISIBLE);
            } else {
                frame_force.setVisibility(View.GONE);
                forceLine.setVisibility(View.GONE);
            }
        }
        else
        {
            setting_non_edit_pen_name_layout.setVisibility( View.VISIBLE );
            setting_pen_name.setVisibility( View.VISIBLE );
            setting_edit_pen_name_frame_layout.setVisibility( View.GONE );
            setting_edit_pen_name_layout.setVisibility( View.GONE );
            setting_edit_pen_name.setVisibility( View.GONE );

            setting_pen_info.setVisibility( View.GONE );
            setting_advanced.setVisibility( View.GONE );

            btOnList.setVisibility( View.GONE );

            frame_AutoPower.setVisibility( View.GONE );
            autoPowerLine.setVisibility( View.GONE );
            frame_AutoOff.setVisibility( View.GONE );
            autoOffLine.setVisibility( View.GONE );
            frame_Sound.setVisibility( View.GONE );
            soundLine.setVisibility( View.GONE );

            frame_force.setVisibility( View.GONE );
            forceLine.setVisibility( View.GONE );
            forceModifyLine.setVisibility( View.GONE );

            password_menu.setVisibility( View.GONE );
            passwordLine.setVisibility( View.GONE );
            firmware_menu.setVisibility( View.GONE );

            frame_force_modify.setVisibility(View.GONE);
            forceModifyLine.setVisibility(View.GONE);

            // This re-read only decides whether to leave, and it shadows the field for this block.
            // For example, after unregister sets popbackstack, the next disconnected status pops
            // the page even if a record still exists.
            PenInfo info = NoteStore.Pens.getPenInfo( getContext().getContentResolver() );
            if (popbackstack || info == null)
            {
                getFragmentManager().popBackStack();
                // Returning here skips the name refresh and the filter change for a page that is
                // closing.
                return;
            }
        }

        if( info != null )
        {
            setting_edit_pen_name.setText(info.penName);
            setting_pen_name.setText( info.penName );
            if (info.password.length() > 0)
                password_title.setText(R.string.set_password_change);
            else
                password_title.setText(R.string.set_password_set);
        }

        // The filters are set after the name text, so they act on later edits and not on the
        // stored name already shown. When disconnected, an empty array removes them.
        setting_edit_pen_name.setFilters(isConnected ? filterArray : new InputFilter[0]);

    }

    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    //	Listener
    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    int developerCounter = 0;
    /**
     * The check runs before the increment, so developer mode turns on with the twelfth touch
     * event. Each tap usually delivers at least a down and an up event. From then on every touch
     * repeats the toast, shows the checker row again and reconfigures the log file. The file is
     * named by the current date as year_month_day.log under dravevel/error on external storage.
     */
    View.OnTouchListener mTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            if (developerCounter > 10) {
                Configuration.DEVELOPER_MODE = true;
                Toast toast = Toast.makeText(getActivity().getApplicationContext(), "Developer Mode L", Toast.LENGTH_LONG);
                toast.setGravity(Gravity.BOTTOM, 0, 0);
                toast.show();

                checker_menu.setVisibility(View.VISIBLE);
                checkerLine.setVisibility(View.VISIBLE);

                //로그 저장
                LogConfigurator logConfigurator = new LogConfigurator();

                long now = System.currentTimeMillis();
                Date date = new Date(now);
                SimpleDateFormat sdfNow = new SimpleDateFormat("yyyy_MM_dd");
                String str = sdfNow.format(date);

                NLog.d("str====" + str);

                String logFile = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "dravevel" + File.separator + "error" + File.separator;
                logConfigurator.setFileName(logFile + str + ".log");
                logConfigurator.configure();
            }
            developerCounter++;

            // Returning false keeps the title's normal touch handling running after each counted
            // event.
            return false;
        }
    };

    /**
     * Each toggle sends the new value to the pen, stores it in preferences and disables the
     * switch. The next status broadcast re-enables it in updatePenStatusUI, which detaches this
     * listener while it shows the pen's values, so it runs only for user toggles.
     */
    CompoundButton.OnCheckedChangeListener mCheckListener = new CompoundButton.OnCheckedChangeListener()
    {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
        {
            // One listener serves both switches, so the view id picks the request, the preference
            // and the analytics action.
            switch (buttonView.getId())
            {
                case R.id.setting_auto_Power:
                {
                    ServiceBindingHelper.reqSetupAutoPowerOnOff( isChecked );
                    PrefHelper.getInstance(getActivity()).setAutoPower(isChecked);
                    buttonView.setEnabled( false );

                    // The event label is the connected device as a string, or empty when no pen is
                    // connected.
                    String displayDevice = "";
                    if (ServiceBindingHelper.isDeviceConnected()) {
                        displayDevice = "" + ServiceBindingHelper.getConnectedDevice();
                    }

                    String getAct = "";
                    if (isChecked)
                    {
                        getAct = "AutoPowerOn_On";
                    }
                    else
                    {
                        getAct = "AutoPowerOn_Off";
                    }

                    HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder();
                    builder.setCategory("Setting_Change");
                    builder.setAction(getAct);
                    builder.setLabel(displayDevice);

                    // Build and send the tracking data hit.
                    mTracker.send(builder.build());
                    break;
                }

                case R.id.setting_sound:
                {
                    ServiceBindingHelper.reqSetupPenBeepOnOff(isChecked);
                    PrefHelper.getInstance(getActivity()).setSound(isChecked);
                    buttonView.setEnabled( false );

                    String displayDevice = "";
                    if (ServiceBindingHelper.isDeviceConnected()) {
                        displayDevice = "" + ServiceBindingHelper.getConnectedDevice();
                    }

                    String getAct = "";
                    if (isChecked)
                    {
                        getAct = "PenSound_On";
                    }
                    else
                    {
                        getAct = "PenSound_Off";
                    }

                    HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder();
                    builder.setCategory("Setting_Change");
                    builder.setAction(getAct);
                    builder.setLabel(displayDevice);

                    // Build and send the tracking data hit.
                    mTracker.send(builder.build());
                    break;
                }
            }
        }
    };

    /**
     * One listener handles every clickable row. Pages opened with add sit over this one while it
     * stays resumed with its receiver registered. Pages opened with replace remove its view, which
     * is rebuilt through onCreateView and init on back. commitAllowingStateLoss lets these commits
     * go ahead even after state has been saved.
     */
    View.OnClickListener mClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            FragmentTransaction trans;
            switch(v.getId())
            {
                case R.id.setting_pen_delete:
                {
                    // 만약 삭제해야할 페어링 정보를 가진 펜이 없으면 그냥 frame을 popback 해버린다
                    PenInfo info = NoteStore.Pens.getPenInfo(getContext().getContentResolver());
                    if (info == null)
                    {
                        getFragmentManager().popBackStack();
                    }
                    else
                    {
                        // The unregister event is logged as soon as the dialog opens, before the
                        // user confirms.
                        String displayDevice = "";
                        if (ServiceBindingHelper.isDeviceConnected()) {
                            displayDevice = "" + ServiceBindingHelper.getConnectedDevice();
                        }

                        HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder();
                        builder.setCategory("PenAction");
                        builder.setAction("PenUnregister");
                        builder.setLabel(displayDevice);

                        // Build and send the tracking data hit.
                        mTracker.send(builder.build());

                        showUnregisterDialog();
                    }
                    break;
                }
                case R.id.setting_pen_manager:
                {
                    // This is the only transaction recorded under TAG, so it can be popped by that
                    // name.
                    trans = getFragmentManager().beginTransaction();
                    trans.setCustomAnimations(R.anim.slide_in_bottom, R.anim.none, R.anim.none, R.anim.slide_out_bottom);
                    SettingPenManagerFragment fragment = new SettingPenManagerFragment();
                    trans.replace(R.id.setting_frame, fragment);
                    trans.addToBackStack(TAG);
                    trans.commitAllowingStateLoss();
                    break;
                }
                case R.id.setting_password_menu:
                {
                    trans = getFragmentManager().beginTransaction();
                    trans.setCustomAnimations(R.anim.slide_in_bottom, R.anim.none, R.anim.none, R.anim.slide_out_bottom);
                    // addToBackStack(null) lets the back key remove the overlaid page and reveal
                    // this one unchanged.
                    trans.add( R.id.setting_frame, new SettingPasswordFragment() );
                    trans.addToBackStack(null);
                    trans.commitAllowingStateLoss();
                    break;
                }
                case R.id.setting_auto_poweroff:
                {
                    trans = getFragmentManager().beginTransaction();
                    trans.setCustomAnimations(R.anim.slide_in_bottom, R.anim.none, R.anim.none, R.anim.slide_out_bottom);
                    trans.add(R.id.setting_frame, new SettingAutoOffFragment());
                    trans.addToBackStack(null);
                    trans.commitAllowingStateLoss();
                    break;
                }

                case R.id.setting_force:
                {
                    trans = getFragmentManager().beginTransaction();
                    trans.setCustomAnimations(R.anim.slide_in_bottom, R.anim.none, R.anim.none, R.anim.slide_out_bottom);
                    trans.add(R.id.setting_frame, new SettingForceFragment());
                    trans.addToBackStack(null);
                    trans.commitAllowingStateLoss();
                    break;
                }

                case R.id.setting_force_modify:
                {
                    // The preference chooses between the tutorial dialog and going straight to the
                    // calibration activity. Setting this fragment as the dialog's target lets the
                    // dialog report its dismissal through onGuideDlgDismiss.
                    boolean isShowCalibrateTutorialDialog = PrefHelper.getInstance(getActivity()).getShowCalibrationDialg();
                    if (isShowCalibrateTutorialDialog) {
                        trans = getFragmentManager().beginTransaction();
                        PenCalibrationTutorialDialogFragment dialog = new PenCalibrationTutorialDialogFragment();

                        Bundle args = new Bundle();
                        args.putBoolean("from_setting", true);
                        dialog.setArguments(args);
                        dialog.setTargetFragment(SettingPenInfoFragment.this, 0);

                        trans.setCustomAnimations(R.anim.slide_in_bottom, R.anim.none, R.anim.none, R.anim.slide_out_bottom);
                        // Added by tag without a container or a back-stack entry, so it is shown
                        // as a dialog and back does not pop a transaction for it.
                        trans.add(dialog, "pen_calibration_dialog_fragment");
                        trans.commitAllowingStateLoss();
                    } else {
                        Intent intent = new Intent(getContext(), SettingForceModifyActivity.class);
                        startActivity(intent);
                    }
                    break;
                }

                case R.id.setting_FWUpdate:
                {
                    trans = getFragmentManager().beginTransaction();
                    trans.setCustomAnimations(R.anim.slide_in_bottom, R.anim.none, R.anim.none, R.anim.slide_out_bottom);

                    Fragment f = new FirmUpgradeFragment();
                    Bundle bundle = new Bundle();
                    // The firmware page receives newCreate set to true in its arguments.
                    bundle.putBoolean("newCreate", true);
                    f.setArguments(bundle);

                    trans.replace(R.id.setting_frame, f);
                    trans.addToBackStack(null);
                    trans.commitAllowingStateLoss();
                    break;
                }
                case R.id.btnDeleteWord:{
                    // Only the field is cleared. The store keeps the old name until Done is
                    // pressed, and an empty Done restores it.
                    setting_edit_pen_name.setText("");
                    break;
                }
            }
        }
    };

    /**
     * Handles three actions. A connection broadcast re-lays out the page, where an absent status
     * extra reads as 4 and so counts as disconnected, since only 5 does. A status broadcast
     * updates the UI only when its data_status extra is true. The auto power result action only
     * reads its status extra.
     */
    private BroadcastReceiver mReceiverPenStatus = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if( "kr.dravevel.neonote.broadcast.action.connection".equals( action ) )
            {
                int status = intent.getIntExtra( "kr.dravevel.neonote.broadcast.extra.status", 4 );

                info = NoteStore.Pens.getPenInfo( getContext().getContentResolver() );
                // status 5 means connected
                boolean connected = status == 5;
                setPenConnectionStatus( connected );
            }
            else if( "kr.dravevel.neonote.broadcast.action.status".equals( action ) && intent.getBooleanExtra("kr.dravevel.neonote.broadcast.extra.data_status", false) )
            {
                // The record is reloaded first so that the password label in updatePenStatusUI
                // reflects the latest stored password.
                info = NoteStore.Pens.getPenInfo( getContext().getContentResolver() );
                updatePenStatusUI(intent);
                storeExtraStatus(intent);
            }
            else if( "kr.dravevel.neonote.broadcast.action.autopower_onoff_result".equals( action ))
            {
                intent.getIntExtra("kr.dravevel.neonote.broadcast.extra.status", 19);
            }
        }
    };

    /**
     * The calibration tutorial opened from this page leads on to the calibration screen.
     */
    @Override
    public void onGuideDlgDismiss(boolean needKeepPenStatusDlgAlive) {
        // Without the isResumed check the calibration activity could be started while this page is
        // not in the foreground.
        if (needKeepPenStatusDlgAlive && isResumed()) {
            startActivity(new Intent(getContext(), SettingForceModifyActivity.class));
        }
    }

    /**
     * Asks the user to confirm removing the pen. Confirming unregisters it with the service, flags
     * popbackstack, refreshes the action bar pen icon and then tries to unpair it over Bluetooth.
     * A successful unpair closes the page at once, and a failed one shows a toast and opens the
     * system Bluetooth settings. The delete click opens this dialog only after finding a stored
     * record, and the confirm path relies on that record.
     */
    private void showUnregisterDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setMessage(getResources().getString(R.string.set_pen_delete_message))
                .setCancelable( true )
                .setPositiveButton(getResources().getString(R.string.set_pen_delete_btn), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        PenInfo info = null;
                        info = NoteStore.Pens.getPenInfo(getContext().getContentResolver());

                        // 미리 해지하고
                        ServiceBindingHelper.unregisterPenDevice(getActivity(), info.macAddress);

                        dialog.cancel();

                        // The flag is set before unpairing, so if the page is not popped right
                        // away, a later disconnected status still closes it.
                        popbackstack = true;
                        ((BaseActivity) getActivity()).updateActionBarPenStatusIcon();
                        if(PenCtrl.getInstance().unpairDevice(info.macAddress)){
                            // Pops synchronously while the dialog's click is still running,
                            // instead of queueing the transaction.
                            getFragmentManager().popBackStackImmediate();
                        }else{
                            CommonUtils.showLongToast(getContext(), R.string.set_unregister_message2);
                            startActivityForResult(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS), REQ_ACTION_BLUETOOTH_SETTINGS);
                        }
                    }
                })
                .setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Cancelling clears any earlier unregister flag, so a later disconnection
                        // only switches to the read-only layout.
                        popbackstack = false;
                        dialog.cancel();
                    }
                });

        AlertDialog alert = builder.create();
        alert.setCanceledOnTouchOutside(true);

        alert.show();

    }

    /**
     * Reads the status extras and shows them. Missing extras default to battery 0, storage used 0,
     * auto power on and beep off. A battery value above 100 shows the charging text, for example
     * 101 gives charging and 80 gives "80%". Storage is shown as free space, so mem_used 30
     * becomes "70%". The switches are set with their listener detached and then enabled, which
     * ends the wait that began with a user toggle.
     */
    private void updatePenStatusUI(Intent intent)
    {
        int battery = intent.getIntExtra("kr.dravevel.neonote.broadcast.extra.battery", 0);
        int storage = intent.getIntExtra("kr.dravevel.neonote.broadcast.extra.mem_used", 0);

        boolean isAutoPower = intent.getBooleanExtra("kr.dravevel.neonote.broadcast.extra.auto_power_onoff", true);
        boolean isSound = intent.getBooleanExtra("kr.dravevel.neonote.broadcast.extra.beep", false);


        // Uses the field that the receiver reloaded just before this call.
        if (info != null)
        {
            boolean hasPassword = info.password.length() > 0;
            if (hasPassword)
            {
                password_title.setText( getResources().getString(R.string.set_password_change) );
            }
            else
            {
                password_title.setText( getResources().getString(R.string.set_password_set) );
            }
        }


        if (battery > 100 )
        {
            this.battery.setText(R.string.pen_info_charging);
        }
        else
        {
            this.battery.setText(battery + "%");
        }
        this.storeage.setText( (100 - storage) + "%" );

        sw_AutoPower.setOnCheckedChangeListener( null );
        sw_AutoPower.setChecked(isAutoPower);
        sw_AutoPower.setOnCheckedChangeListener( mCheckListener );
        sw_AutoPower.setEnabled( true );

        Sound.setOnCheckedChangeListener( null );
        Sound.setChecked( isSound );
        Sound.setOnCheckedChangeListener( mCheckListener );
        Sound.setEnabled( true );
    }

    /**
     * Saves the pen's auto-off time, which defaults to 20 when the extra is absent, and its
     * sensitivity, which defaults to 0. The sensitivity goes to one of two preferences chosen by
     * the service's pressure sensor type: type 0 stores it with setForce and any other type with
     * setForceFSC.
     */
    private void storeExtraStatus(Intent data)
    {
        int autoPowerOffSec = data.getIntExtra("kr.dravevel.neonote.broadcast.extra.auto_power_off_time", 20);
        int penDown = data.getIntExtra("kr.dravevel.neonote.broadcast.extra.sensitivity", 0);

        int penType = ServiceBindingHelper.getPressSensorType();

        if(penType == 0){
            PrefHelper.getInstance(getActivity()).setForce(penDown);
        }else{
            PrefHelper.getInstance(getActivity()).setForceFSC(penDown);
        }


        PrefHelper.getInstance(getActivity()).setAutoPowerOff(autoPowerOffSec);
    }

    /**
     * Accepts an inserted chunk only if all of it is hyphens, underscores, Hangul jamo or
     * syllables, ASCII letters or digits. Otherwise it returns "" and drops the whole chunk, so
     * pasting "ab!" inserts nothing. Empty input, as in a deletion, passes through unchanged.
     */
    protected class CustomInputFilter implements InputFilter {
        @Override
        public CharSequence filter(CharSequence src, int start, int end, Spanned dst, int dstart, int dend) {
            Pattern ps = Pattern.compile("^[-_ㄱ-ㅎ가-힣a-zA-Z0-9]+$");
            if (!src.equals("") && !ps.matcher(src).matches()) {
                return "";
            }
            return src;
        }
    }

}
