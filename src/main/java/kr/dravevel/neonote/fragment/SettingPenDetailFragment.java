/*
 * Shows the detail and settings page for one registered pen, picked by the "address" argument,
 * using its stored NoteStore record. The layout switches between a connected form (editable name,
 * settings rows) and a disconnected form (read-only model and address) by comparing the currently
 * connected pen's record with that address. A receiver registered in onResume and unregistered in
 * onPause drives later updates. Connection broadcasts re-run setPenConnectionStatus, and status
 * broadcasts refresh battery, storage and the two switches and save sensitivity and auto-off time
 * to preferences. Clicks open sub-pages over R.id.setting_frame, toggles send requests through
 * ServiceBindingHelper and log analytics events, and the delete row unregisters and unpairs the
 * pen after confirmation.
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
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.KeyEvent;
import android.view.LayoutInflater;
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

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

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

/**
 * Implements the calibration guide listener so the tutorial dialog, opened with this fragment as
 * its target fragment, can report its dismissal back through onGuideDlgDismiss.
 */
public class SettingPenDetailFragment extends Fragment implements PenCalibrationTutorialDialogFragment.OnPenCalibrationGuideDlgDismissListener {

	public static String TAG = "setting_penDetail";

	/**
	 * Set true when the user confirms unregistering and false on cancel or when the connected form
	 * is shown. If the disconnected form is applied while it is true, setPenConnectionStatus pops
	 * this page off the back stack.
	 */
	private boolean popbackstack = false;
	/**
	 * Filled in init from the stored record for address, then replaced by the currently connected
	 * pen's record on each status broadcast. updatePenStatusUI reads it only to choose the
	 * password title, and it may be null.
	 */
	private PenInfo info = null;

	private LinearLayout setting_pen_detail_not_connect;
	private LinearLayout setting_pen_name_layout;
	private LinearLayout setting_non_edit_pen_name_layout;
	private LinearLayout setting_edit_pen_name_layout;

	private ImageButton btnDeleteWord;

	private FrameLayout setting_edit_pen_name_frame_layout;

	private TextView setting_pen_detail_penname;
	private TextView setting_pen_model;
	private TextView setting_pen_address;

	private TextView setting_pen_detail_pen_name;

	private TextView setting_pen_name;
	private EditText setting_edit_pen_name;

	private TextView setting_advanced;
	private TextView setting_pen_info;

	private LinearLayout frame_AutoPower;
	private View autoPowerLine;

	private LinearLayout frame_AutoOff;
	private View autoOffLine;

	private LinearLayout frame_force;
	private View forceLine;

	private View forceModifyLine;

	private LinearLayout firmware_menu;

	private LinearLayout frame_Sound;
	private View soundLine;

	private LinearLayout password_menu;

	private TextView password_title;
	private View passwordLine;
	private TextView battery;
	private TextView storeage;

	private LinearLayout checker_menu;

	private Switch sw_checker;
	private View checkerLine;

	private Switch sw_AutoPower;

	private Switch Sound;

	private LinearLayout frame_force_modify;

	private LinearLayout btOnList;

	/**
	 * Pen MAC address from the fragment arguments, used as the key for every per-pen NoteStore
	 * lookup and compared with the connected pen's macAddress.
	 */
	String address = null;

	/**
	 * Set in onAttach and used for the screen view there and for the toggle and unregister events.
	 */
	public Tracker mTracker;

	@Override
	public void onAttach(Activity activity) {
		// The host is cast to BaseActivity below, so this fragment can only be attached to a
		// BaseActivity. A screen view hit is sent on every attach.
		super.onAttach(activity);

		NeoNoteApplication application = (NeoNoteApplication) getActivity()
				.getApplication();

		// Obtain the shared Tracker instance.
		mTracker = NeoNoteApplication.getDefaultTracker();

		mTracker.setScreenName(SettingPenDetailFragment.class.getSimpleName());
		mTracker.send(new HitBuilders.ScreenViewBuilder().build());

		((BaseActivity) getActivity())
				.setActionBarUpButton(R.drawable.btn_back_down);
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.view_setting_pen_detail,
				container, false);
		init(view);
		return view;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
	}

	/**
	 * Built once in init and attached to the name field only while the pen is connected. It is
	 * replaced by an empty array when disconnected or paused.
	 */
	private InputFilter[] filterArray;

	/**
	 * Needs arguments carrying "address"; getArguments returning null would throw here. Binds the
	 * views, wires the listeners, and fills the name, model, address and password title from the
	 * stored record. If no record exists, those views keep their layout defaults.
	 */
	private void init(View v) {

		Bundle data = this.getArguments();
		address = data.getString("address");

		setting_pen_detail_penname = (TextView) v
				.findViewById(R.id.setting_pen_detail_penname);
		setting_pen_model = (TextView) v.findViewById(R.id.setting_pen_model);
		setting_pen_address = (TextView) v
				.findViewById(R.id.setting_pen_address);

		setting_edit_pen_name = (EditText) v
				.findViewById(R.id.setting_edit_pen_name);

		btnDeleteWord = (ImageButton) v.findViewById(R.id.btnDeleteWord);

		btnDeleteWord.setOnClickListener(mClickListener);

		setting_pen_detail_not_connect = (LinearLayout) v
				.findViewById(R.id.setting_pen_detail_not_connect);
		setting_pen_detail_pen_name = (TextView) v
				.findViewById(R.id.setting_pen_detail_pen_name);

		setting_pen_name_layout = (LinearLayout) v
				.findViewById(R.id.setting_pen_name_layout);
		setting_non_edit_pen_name_layout = (LinearLayout) v
				.findViewById(R.id.setting_non_edit_pen_name_layout);

		setting_pen_name = (TextView) v.findViewById(R.id.setting_pen_name);

		setting_edit_pen_name_frame_layout = (FrameLayout) v
				.findViewById(R.id.setting_edit_pen_name_frame_layout);

		setting_edit_pen_name_layout = (LinearLayout) v
				.findViewById(R.id.setting_edit_pen_name_layout);

		setting_pen_info = (TextView) v.findViewById(R.id.setting_pen_info);
		setting_advanced = (TextView) v.findViewById(R.id.setting_advanced);

		// auto power on
		frame_AutoPower = (LinearLayout) v
				.findViewById(R.id.setting_auto_Power_frame);
		autoPowerLine = v.findViewById(R.id.setting_auto_Power_line);

		frame_AutoOff = (LinearLayout) v.findViewById(R.id.setting_auto_poweroff);
		autoOffLine = v.findViewById(R.id.setting_auto_poweroff_line);

		// sound
		frame_Sound = (LinearLayout) v.findViewById(R.id.setting_sound_frame);
		soundLine = v.findViewById(R.id.setting_sound_line);

		Sound = (Switch) v.findViewById(R.id.setting_sound);

		// force
		frame_force = (LinearLayout) v.findViewById(R.id.setting_force);
		forceLine = v.findViewById(R.id.setting_force_line);

		// force modify
		frame_force_modify = (LinearLayout) v
				.findViewById(R.id.setting_force_modify);
		forceModifyLine = v.findViewById(R.id.setting_force_modify_line);

		// firmware frame
		firmware_menu = (LinearLayout) v.findViewById(R.id.setting_FWUpdate);

		// password
		password_menu = (LinearLayout) v
				.findViewById(R.id.setting_password_menu);

		password_title = (TextView) v.findViewById(R.id.setting_password_title);
		passwordLine = v.findViewById(R.id.setting_password_menu_line);
		battery = (TextView) v.findViewById(R.id.setting_battery);
		storeage = (TextView) v.findViewById(R.id.setting_storage_summary);

		checker_menu = (LinearLayout) v.findViewById(R.id.setting_checker);

		sw_checker = (Switch) v.findViewById(R.id.setting_checker_switch);
		checkerLine = v.findViewById(R.id.set_checker_line);

		sw_AutoPower = (Switch) v.findViewById(R.id.setting_auto_Power);

		btOnList = (LinearLayout) v.findViewById(R.id.setting_pen_connected);

		password_menu.setOnClickListener(mClickListener);

		firmware_menu.setOnClickListener(mClickListener);

		// Both switches start disabled and are only enabled by updatePenStatusUI, so the user
		// cannot toggle them before the pen has reported its real values.
		sw_AutoPower.setEnabled(false);
		sw_AutoPower.setOnCheckedChangeListener(mCheckListener);

		Sound.setEnabled(false);
		Sound.setOnCheckedChangeListener(mCheckListener);

		frame_AutoOff.setOnClickListener(mClickListener);

		frame_force.setOnClickListener(mClickListener);

		frame_force_modify.setOnClickListener(mClickListener);

		// delete button
		v.findViewById(R.id.setting_pen_delete).setOnClickListener(mClickListener);

		info = NoteStore.Pens.getPenInfo(getContext().getContentResolver(),
				address);
		if (info != null) {
			setting_pen_detail_penname.setText(info.penName);
			setting_edit_pen_name.setText(info.penName);
			setting_pen_model.setText(info.modelName);
			setting_pen_address.setText(info.macAddress);

			// A non-empty stored password gives the "change" title; an empty one gives the "set"
			// title.
			if (info.password.length() > 0) {
				password_title.setText(R.string.set_password_change);
			} else {
				password_title.setText(R.string.set_password_set);   // 한글 - 비밀번호 설정 / 영문 - set password
			}
		}

		sw_checker
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

						// The alert and the reset of NoteChecker's downloaded list happen only on
						// an off-to-on change of the global mode. Turning the switch on while the
						// mode is already on just reassigns the flag, and turning it off only
						// clears the flag.
						if (isChecked && !Configuration.NCODE_CHECKER_MODE)
						{
							CommonUtils.showAlert(getActivity(), "인쇄 품질 체크 모드를 실행합니다.");
							NoteChecker.getInstance(getContext()).downloadNoteList = null;
						}
						Configuration.NCODE_CHECKER_MODE = isChecked;
					}
				});

		// LengthFilter caps the name at 24 characters, and CustomInputFilter drops any inserted
		// chunk that holds a character outside its pattern. Both filters apply only while the pen
		// is connected.
		filterArray = new InputFilter[2];
		filterArray[0] = new InputFilter.LengthFilter(24);
		filterArray[1] = new CustomInputFilter();

		setting_edit_pen_name
				.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView v, int actionId,
												  KeyEvent event) {
						// Acts only on the IME Done action, so the name is saved only when Done is
						// pressed, not while typing.
						if (actionId == EditorInfo.IME_ACTION_DONE) // 키보드 엔터
																	// .뷰 엔터 눌렀을
																	// 때 업데이트,
																	// 펜 이름 중복
																	// 체크
						{
							// With a non-empty name, isSamePenName decides the path: if it reports
							// the name is in use, a dialog with the typed name in its message is
							// shown and nothing is written. Otherwise the name goes to NoteStore
							// and the profile.
							if (v.getText().length() > 0) {

								boolean isUse = NoteStore.Pens
										.isSamePenName(getContext()
												.getContentResolver(), v
												.getText().toString());

								if (isUse) {
									// 펜 중복 모달
									AlertDialog.Builder builder = new AlertDialog.Builder(
											getActivity());
									builder.setTitle(getString(R.string.set_pen_dialog_duplication_title));
									builder.setMessage(
											getResources()
													.getString(
															R.string.set_pen_dialog_duplication_msg,
															v.getText()
																	.toString()))
											.setCancelable(true)
											.setPositiveButton(
													getResources().getString(
															R.string.ok),
													new DialogInterface.OnClickListener() {
														@Override
														public void onClick(
																DialogInterface dialog,
																int which) {

															dialog.dismiss();

														}
													});

									AlertDialog uniqueCheckDialog = builder
											.create();
									uniqueCheckDialog
											.setCanceledOnTouchOutside(true);
									uniqueCheckDialog.show();

								} else {
									// 루틴 태워서 update penname
									NoteStore.Pens
											.updatePenName(
													getContext()
															.getContentResolver(),
													getContext(),
													address, v.getText()
															.toString());

									// 프로파일에 현재 선택된pen name 저장
									ServiceBindingHelper
											.saveProfilePenName(v.getText()
													.toString());

									// The header text changes only after the store and profile
									// writes above have been made.
									setting_pen_detail_penname.setText(v
											.getText());

								}

							} else {
								// An empty field is not saved. The stored name is reloaded into
								// both the field and the header so neither is left blank.
								PenInfo tmp = NoteStore.Pens.getPenInfo(
										getContext().getContentResolver(),
										address);
								if (tmp != null) {
									setting_edit_pen_name
											.setText(tmp.penName);
									setting_pen_detail_penname
											.setText(tmp.penName);
								}
							}
						}

						// The action is not consumed, so the editor's default handling for the key
						// still runs afterwards.
						return false;
					}
				});

	}

	@Override
	public void onResume() {
		// Registers for connection, status and auto-power-result broadcasts, then sets the layout
		// at once without waiting for a broadcast. The form is connected only when a device is
		// connected and the current pen's record (lookup without an address) has this page's
		// address.
		super.onResume();

		IntentFilter filterPS = new IntentFilter(
				"kr.dravevel.neonote.broadcast.action.connection");
		filterPS.addAction("kr.dravevel.neonote.broadcast.action.status");
		filterPS.addAction("kr.dravevel.neonote.broadcast.action.autopower_onoff_result");

		getActivity().registerReceiver(mReceiverPenStatus, filterPS);
		PenInfo info = NoteStore.Pens.getPenInfo(getContext()
				.getContentResolver());
		boolean isCurrPen = false;
		if (ServiceBindingHelper.isDeviceConnected() && info != null
				&& info.macAddress.equals(address)) {
			isCurrPen = true;
		}

		setPenConnectionStatus(isCurrPen);

	}

	@Override
	public void onPause() {
		super.onPause();

		// Pairs with the registration in onResume. Unregistering a receiver that is not registered
		// throws IllegalArgumentException, so these two calls must stay balanced.
		getActivity().unregisterReceiver(mReceiverPenStatus);

		setting_edit_pen_name.setFilters(new InputFilter[0]);

	}

	/**
	 * on=true shows the editable name, pen info and the settings rows; on=false hides them and
	 * shows model, address and the not-connected notice. Both paths then reload the texts from the
	 * stored record for address and set the name field's filters to match the state.
	 */
	private void setPenConnectionStatus(boolean on) {

		if (on) {
			setting_pen_detail_pen_name.setVisibility(View.VISIBLE);
			setting_pen_name_layout.setVisibility(View.VISIBLE);

			setting_pen_model.setVisibility(View.GONE);
			setting_pen_address.setVisibility(View.GONE);

			setting_pen_detail_not_connect.setVisibility(View.GONE);
			setting_non_edit_pen_name_layout.setVisibility(View.GONE);
			setting_pen_name.setVisibility(View.GONE);
			setting_edit_pen_name_frame_layout.setVisibility(View.VISIBLE);
			setting_edit_pen_name_layout.setVisibility(View.VISIBLE);

			setting_edit_pen_name.setVisibility(View.VISIBLE);
			setting_pen_info.setVisibility(View.VISIBLE);
			setting_advanced.setVisibility(View.VISIBLE);

			btOnList.setVisibility(View.VISIBLE);

			frame_AutoPower.setVisibility(View.VISIBLE);
			autoPowerLine.setVisibility(View.VISIBLE);

			frame_AutoOff.setVisibility(View.VISIBLE);
			autoOffLine.setVisibility(View.VISIBLE);

			frame_Sound.setVisibility(View.VISIBLE);
			soundLine.setVisibility(View.VISIBLE);

			password_menu.setVisibility(View.VISIBLE);
			passwordLine.setVisibility(View.VISIBLE);

			firmware_menu.setVisibility(View.VISIBLE);

			// Showing the connected form cancels any pending pop from an earlier unregister
			// confirmation.
			popbackstack = false;

			frame_force_modify.setVisibility(View.VISIBLE);
			forceModifyLine.setVisibility(View.VISIBLE);

			// The force row appears only when Constant.TEST_SET_PRESS_SENSOR is set, while the
			// force-modify row is always shown in the connected form.
			if (Constant.TEST_SET_PRESS_SENSOR) {
				frame_force.setVisibility(View.VISIBLE);
				forceLine.setVisibility(View.VISIBLE);
			} else {
				frame_force.setVisibility(View.GONE);
				forceLine.setVisibility(View.GONE);
			}

		} else {
			setting_pen_detail_pen_name.setVisibility(View.GONE);
			setting_pen_name_layout.setVisibility(View.GONE);

			setting_pen_model.setVisibility(View.VISIBLE);
			setting_pen_address.setVisibility(View.VISIBLE);

			setting_pen_detail_not_connect.setVisibility(View.VISIBLE);
			setting_non_edit_pen_name_layout.setVisibility(View.VISIBLE);
			setting_pen_name.setVisibility(View.VISIBLE);
			setting_edit_pen_name_frame_layout.setVisibility(View.GONE);
			setting_edit_pen_name_layout.setVisibility(View.GONE);

			setting_edit_pen_name.setVisibility(View.GONE);
			setting_pen_info.setVisibility(View.GONE);
			setting_advanced.setVisibility(View.GONE);

			btOnList.setVisibility(View.GONE);

			frame_AutoPower.setVisibility(View.GONE);
			autoPowerLine.setVisibility(View.GONE);

			frame_AutoOff.setVisibility(View.GONE);
			autoOffLine.setVisibility(View.GONE);

			frame_Sound.setVisibility(View.GONE);
			soundLine.setVisibility(View.GONE);

			frame_force.setVisibility(View.GONE);
			forceLine.setVisibility(View.GONE);
			forceModifyLine.setVisibility(View.GONE);

			password_menu.setVisibility(View.GONE);
			passwordLine.setVisibility(View.GONE);

			firmware_menu.setVisibility(View.GONE);

			frame_force_modify.setVisibility(View.GONE);
			forceModifyLine.setVisibility(View.GONE);

			PenInfo info = NoteStore.Pens.getPenInfo(getContext()
					.getContentResolver());

			// The page leaves the back stack when an unregister was confirmed, or when no current
			// pen record exists at all. The lookup here takes no address, so it reads the current
			// pen, not this page's pen.
			if (popbackstack || info == null) {
				getFragmentManager().popBackStack();
			}
		}

		// Texts are reloaded on every state change, so a name changed elsewhere shows up when the
		// connection state is refreshed.
		PenInfo tmp = NoteStore.Pens.getPenInfo(getContext()
				.getContentResolver(), address);

		if (tmp != null) {
			setting_pen_detail_penname.setText(tmp.penName);
			setting_edit_pen_name.setText(tmp.penName);
			setting_pen_model.setText(tmp.modelName);
			setting_pen_address.setText(tmp.macAddress);

			if (tmp.password.length() > 0) {
				password_title.setText(R.string.set_password_change);
			} else {
				password_title.setText(R.string.set_password_set); // 한글 - 비밀번호 설정 / 영문 - set password
			}
		}

		// Name filters are attached only in the connected form, where the name field can be
		// edited.
		if (on) {
			setting_edit_pen_name.setFilters(filterArray);
		} else {
			setting_edit_pen_name.setFilters(new InputFilter[0]);
		}

	}

	private void updatePenStatusUI(Intent intent) {

		// Missing extras default to 0 for battery and memory used, true for auto power and false
		// for beep. A status broadcast without those keys therefore shows 0%, 100% storage, auto
		// power on and sound off.
		int batt = intent.getIntExtra(
				"kr.dravevel.neonote.broadcast.extra.battery", 0);
		int mem_used = intent.getIntExtra(
				"kr.dravevel.neonote.broadcast.extra.mem_used", 0);

		boolean autoPowerOnOff = intent.getBooleanExtra("kr.dravevel.neonote.broadcast.extra.auto_power_onoff", true);
		boolean beep = intent.getBooleanExtra("kr.dravevel.neonote.broadcast.extra.beep", false);

		String str = "";

		// info was just set by the receiver to the current pen's record, so the title reflects
		// that pen's password.
		if (info != null) {
			if (info.password.length() > 0) {
				str = getResources().getString(R.string.set_password_change);
			} else {
				str = getResources().getString(R.string.set_password_set); // 한글 - 비밀번호 설정 / 영문 - set password
			}
			password_title.setText(str);
		}

		// a battery level above 100 means the pen is charging
		if (batt > 100) {
			battery.setText(R.string.pen_info_charging);
		} else {
			battery.setText(batt + "%");
		}

		// Free storage is shown as the complement of the used percentage; for example, mem_used 35
		// gives "65%".
		int storage = 100 - mem_used;
		storeage.setText(storage + "%");

		// The listener is detached while the pen's values are shown, so mCheckListener runs only
		// for user toggles.
		sw_AutoPower.setOnCheckedChangeListener(null);
		sw_AutoPower.setChecked(autoPowerOnOff);
		sw_AutoPower.setOnCheckedChangeListener(mCheckListener);
		// mCheckListener disables a switch after the user toggles it. Re-enabling here means a
		// switch stays locked until the pen sends its next status broadcast.
		sw_AutoPower.setEnabled(true);

		Sound.setOnCheckedChangeListener(null);
		Sound.setChecked(beep);
		Sound.setOnCheckedChangeListener(mCheckListener);
		Sound.setEnabled(true);

	}

	/**
	 * 연필 상태 저장
	 */
	private void storeExtraStatus(Intent intent) {

		// Defaults are 20 for the auto-off time and 0 for sensitivity when the extras are missing.
		int autoPowerOffTime = intent.getIntExtra("kr.dravevel.neonote.broadcast.extra.auto_power_off_time", 20);
		int sensitivity = intent.getIntExtra("kr.dravevel.neonote.broadcast.extra.sensitivity", 0);

		// Sensitivity goes to setForce when the press sensor type is 0 and to setForceFSC for any
		// other type, so each sensor kind keeps its own stored value.
		if( ServiceBindingHelper.getPressSensorType() == 0) {
			PrefHelper.getInstance(getActivity()).setForce(sensitivity);
		} else {
			PrefHelper.getInstance(getActivity()).setForceFSC(sensitivity);
		}

		PrefHelper.getInstance(getActivity()).setAutoPowerOff(autoPowerOffTime);

	}

	/**
	 * 펜 구분 방송
	 */

	private BroadcastReceiver mReceiverPenStatus = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Connection broadcasts re-evaluate which form to show. Status broadcasts are handled
			// only when their data_status extra is true, which both refreshes the UI and saves
			// preferences.
			String action = intent.getAction();

			if ("kr.dravevel.neonote.broadcast.action.connection".equals(action)) {
				int status = intent.getIntExtra(
						"kr.dravevel.neonote.broadcast.extra.status",
						4);

				PenInfo currPen = NoteStore.Pens.getPenInfo(getContext()
						.getContentResolver());
				boolean isCurrPen = false;
				// Connected only for status 5 with a current pen whose macAddress equals address.
				// For example, status 5 for another pen, or any other status (4 when the extra is
				// missing), gives the disconnected form.
				if (status == 5 && currPen != null) {
					if(currPen.macAddress.equals(address)) {
						isCurrPen = true;
					} else {
						isCurrPen=false;
					}
				}
				else
				{
					isCurrPen = false;
				}

				setPenConnectionStatus(isCurrPen);

			} else if ("kr.dravevel.neonote.broadcast.action.status"
					.equals(action) && intent.getBooleanExtra("kr.dravevel.neonote.broadcast.extra.data_status", false)) {

				// status

				PenInfo currPen = NoteStore.Pens.getPenInfo(getContext()
						.getContentResolver());

				// Replaces the record loaded in init with the current pen's record, which may be
				// null if none exists.
				info = currPen;

				updatePenStatusUI(intent);

				storeExtraStatus(intent);

			} else if( "kr.dravevel.neonote.broadcast.action.autopower_onoff_result".equals(action))
			{
				intent.getIntExtra("kr.dravevel.neonote.broadcast.extra.status", 19);
			}

		}
	};

	/**
	 * Handles both switches the same way: send the request to the pen, save the choice in
	 * preferences, and disable the switch until the next status broadcast. Each toggle also logs a
	 * Setting_Change event whose action is the On or Off form and whose label is the connected
	 * device, or empty when none is connected.
	 */
	CompoundButton.OnCheckedChangeListener mCheckListener = new CompoundButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

			switch (buttonView.getId()) {
			case R.id.setting_auto_Power:
				ServiceBindingHelper.reqSetupAutoPowerOnOff(isChecked);

				PrefHelper.getInstance(getActivity()).setAutoPower(isChecked);
				buttonView.setEnabled(false);

				String autopoweronoff_label = "";
				if( ServiceBindingHelper.isDeviceConnected() )
					autopoweronoff_label = "" + ServiceBindingHelper.getConnectedDevice();

				String autopoweronoff_action = "AutoPowerOn_On";
				if( isChecked == false )
					autopoweronoff_action = "AutoPowerOn_Off";

				mTracker.send(new HitBuilders.EventBuilder()
						.setCategory("Setting_Change")
						.setAction(autopoweronoff_action)
						.setLabel(autopoweronoff_label)
						.build());

				break;

			case R.id.setting_sound:
				ServiceBindingHelper.reqSetupPenBeepOnOff(isChecked);

				PrefHelper.getInstance(getActivity()).setSound(isChecked);
				buttonView.setEnabled(false);

				String sound_label = "";
				if( ServiceBindingHelper.isDeviceConnected() )
					sound_label = "" + ServiceBindingHelper.getConnectedDevice();

				String sound_action = "PenSound_On";
				if( isChecked == false )
					sound_action = "PenSound_Off";

				mTracker.send(new HitBuilders.EventBuilder()
						.setCategory("Setting_Change")
						.setAction(sound_action)
						.setLabel(sound_label)
						.build());

				break;

			default:
				break;
			}

		}
	};

	/**
	 * Most rows add a sub-page on top of R.id.setting_frame with a slide-up animation and
	 * addToBackStack, so back returns here with this fragment still underneath.
	 * commitAllowingStateLoss lets the commit go through even after the activity's state has been
	 * saved.
	 */
	View.OnClickListener mClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			switch (v.getId()) {
			case R.id.setting_auto_poweroff:

				FragmentTransaction pro_ser = getFragmentManager()
						.beginTransaction();

				pro_ser.setCustomAnimations(R.anim.slide_in_bottom, R.anim.none,
						R.anim.none, R.anim.slide_out_bottom);

				SettingAutoOffFragment fragmentAuto = new SettingAutoOffFragment();
				pro_ser.add(R.id.setting_frame, fragmentAuto);
				pro_ser.addToBackStack(null);
				pro_ser.commitAllowingStateLoss();

				break;

			case R.id.setting_force:
				FragmentTransaction pro_ser2 = getFragmentManager()
						.beginTransaction();

				pro_ser2.setCustomAnimations(R.anim.slide_in_bottom, R.anim.none,
						R.anim.none, R.anim.slide_out_bottom);

				SettingForceFragment fragmentForce = new SettingForceFragment();

				pro_ser2.add(R.id.setting_frame, fragmentForce);
				pro_ser2.addToBackStack(null);
				pro_ser2.commitAllowingStateLoss();

				break;

			case R.id.setting_force_modify:
				// While the preference asks for the calibration tutorial, the tutorial dialog is
				// shown with from_setting=true and this fragment as its target. Its dismissal then
				// arrives in onGuideDlgDismiss; otherwise the calibration activity starts
				// directly.
				if (PrefHelper.getInstance(getActivity()).getShowCalibrationDialg())
				{
					FragmentTransaction tutorial_ser = getFragmentManager()
							.beginTransaction();
					PenCalibrationTutorialDialogFragment dialog_frag = new PenCalibrationTutorialDialogFragment();
					Bundle data = new Bundle();
					data.putBoolean("from_setting", true);
					dialog_frag.setArguments(data);
					dialog_frag.setTargetFragment(SettingPenDetailFragment.this, 0);

					tutorial_ser.setCustomAnimations(R.anim.slide_in_bottom, R.anim.none,
							R.anim.none, R.anim.slide_out_bottom);

					tutorial_ser
							.add(dialog_frag, "pen_calibration_dialog_fragment");
					tutorial_ser.commitAllowingStateLoss();

					break;
				} else {
					Intent intent = new Intent(getContext(),
							SettingForceModifyActivity.class);
					startActivity(intent);
					break;
				}

			case R.id.setting_FWUpdate:

				FragmentTransaction pro_ser4 = getFragmentManager()
						.beginTransaction();

				pro_ser4.setCustomAnimations(R.anim.slide_in_bottom, R.anim.none,
						R.anim.none, R.anim.slide_out_bottom);

				FirmUpgradeFragment fragment = new FirmUpgradeFragment();

				Bundle bundle = new Bundle();
				bundle.putBoolean("newCreate", true);
				fragment.setArguments(bundle);

				pro_ser4.add(R.id.setting_frame, fragment);
				pro_ser4.addToBackStack(null);
				pro_ser4.commitAllowingStateLoss();

				break;

			case R.id.setting_password_menu:
				FragmentTransaction ft = getFragmentManager()
						.beginTransaction();

				ft.setCustomAnimations(R.anim.slide_in_bottom, R.anim.none,
						R.anim.none, R.anim.slide_out_bottom);

				SettingPasswordFragment passwordFragment = new SettingPasswordFragment();

				ft.add(R.id.setting_frame, passwordFragment);
				ft.addToBackStack(null);
				ft.commitAllowingStateLoss();

				break;

			case R.id.setting_pen_manager:
				FragmentTransaction ft2 = getFragmentManager()
						.beginTransaction();

				ft2.setCustomAnimations(R.anim.slide_in_bottom, R.anim.none,
						R.anim.none, R.anim.slide_out_bottom);

				SettingPenManagerFragment fragmentPen = new SettingPenManagerFragment();

				// Unlike the other rows, this replaces the container's content and records the
				// entry under the name "setting_penInfo".
				ft2.replace(R.id.setting_frame, fragmentPen);

				ft2.addToBackStack("setting_penInfo");
				ft2.commitAllowingStateLoss();
				break;

			case R.id.btnDeleteWord:

				setting_edit_pen_name.setText("");

				break;

			case R.id.setting_pen_delete:

				PenInfo cpen = NoteStore.Pens.getPenInfo(getContext()
						.getContentResolver(), address);

				// If the pen's record is already gone, the page simply closes instead of offering
				// to unregister.
				if (cpen == null) {
					getFragmentManager().popBackStack();
					return;
				}

				String check_label = "";
				if( ServiceBindingHelper.isDeviceConnected() )
					check_label = "" + ServiceBindingHelper.getConnectedDevice();

				// The PenUnregister event is logged when the delete row is tapped, before the user
				// confirms or cancels.
				mTracker.send(new HitBuilders.EventBuilder()
						.setCategory("PenAction")
						.setAction("PenUnregister")
						.setLabel(check_label)
						.build());

				showUnregisterDialog();

				break;
			}
		}
	};

	/**
	 * The calibration tutorial opened from this page leads on to the calibration screen.
	 */
	@Override
	public void onGuideDlgDismiss(boolean needKeepPenStatusDlgAlive) {
		// Starts the calibration screen only when the dialog asks for it and this page is resumed,
		// so nothing starts while the page is in the background.
		if (needKeepPenStatusDlgAlive && isResumed()) {
			startActivity(new Intent(getContext(), SettingForceModifyActivity.class));
		}
	}

	/**
	 * The confirm path reloads the record, unregisters the pen through the service, sets
	 * popbackstack, refreshes the action bar pen icon and then unpairs via PenCtrl. A successful
	 * unpair pops this page at once; a failed one shows a toast and opens the system Bluetooth
	 * settings with request code 128. Cancel clears popbackstack.
	 */
	private void showUnregisterDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(
				getResources().getString(R.string.set_pen_delete_message))
				.setCancelable(true)
				.setPositiveButton(getResources()
						.getString(R.string.set_pen_delete_btn),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {

								PenInfo info = NoteStore.Pens.getPenInfo(
										getContext().getContentResolver(),
										address);
								boolean result = false;

								ServiceBindingHelper.unregisterPenDevice(
										getActivity(), info.macAddress);

								dialog.cancel();
								// Set before unpairing, so a later disconnected broadcast also
								// closes this page through setPenConnectionStatus.
								popbackstack = true;

								((BaseActivity) getActivity())
										.updateActionBarPenStatusIcon();

								result = PenCtrl.getInstance().unpairDevice(info.macAddress);

								if( result == true )
									getFragmentManager().popBackStackImmediate();
								else {
									CommonUtils.showLongToast(getContext(), R.string.set_unregister_message2);

									Intent intent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
									startActivityForResult(intent, 128);
								}
							}
						})
				.setNegativeButton(getResources().getString(R.string.cancel),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {

								popbackstack = false;
								dialog.cancel();

							}
						});

		AlertDialog uniqueCheckDialog = builder.create();
		uniqueCheckDialog.setCanceledOnTouchOutside(true);
		uniqueCheckDialog.show();
	}

	/**
	 * 펜이름 활용 - 특문 필터 클래스 , EditText, EditText
	 */
	protected class CustomInputFilter implements InputFilter {

		@Override
		public CharSequence filter(CharSequence source, int start, int end,
				Spanned dest, int dstart, int dend) {

			// The whole inserted chunk must consist of hyphen, underscore, Hangul jamo ㄱ-ㅎ, Hangul
			// syllables, ASCII letters or digits. Spaces are not in the set.
			Pattern ps = Pattern.compile("^[-_ㄱ-ㅎ가-힣a-zA-Z0-9]+$");

			// Empty source (a deletion) passes through. Otherwise one bad character rejects the
			// whole insertion: pasting "ab!" inserts nothing, while "ab" is kept.
			if (source.equals("") || ps.matcher(source).matches()) {
				return source;
			}

			return "";

		}
	}

}
