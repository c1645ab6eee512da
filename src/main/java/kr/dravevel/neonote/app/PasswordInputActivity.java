/*
 * Collects a four-digit pen password on a numeric keypad, sends it to the connected pen through
 * ServiceBindingHelper, and reacts to the pen's answer, which arrives as broadcasts. The retry and
 * reset counts come first from the launch intent and are replaced by each password_request
 * broadcast. Their difference drives the remaining-attempts text. mIsWaitPasswordResult locks the
 * keypad from sending until a result broadcast clears it. On success the password is stored for
 * the pen and the screen closes; when attempts run out, a dialog disconnects, clears the stored
 * password and opens Bluetooth settings.
 */
package kr.dravevel.neonote.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import kr.dravevel.neonote.Configuration;
import kr.dravevel.neonote.NeoNoteApplication;
import kr.dravevel.neonote.R;
import kr.dravevel.neonote.model.PenInfo;
import kr.dravevel.neonote.provider.NoteStore;
import kr.dravevel.neonote.util.ServiceBindingHelper;

public class PasswordInputActivity extends Activity implements View.OnClickListener
{
	public Tracker mTracker;

	/**
	 * Digits typed so far, zero to four characters; a digit key appends only while the length is
	 * below four.
	 */
	private String mPassword = "";
	private LinearLayout set_password_except_layout;
	/**
	 * Count reported by the pen; the screen shows mResetCount - mRetryCount as the attempts left.
	 */
	private int mRetryCount;
	private int mResetCount;

	private TextView mRetryCountView;
	private ImageView[] mPasswordFieldViews;

	// 펜 연결과 관련된 함수
	private ProgressDialog mSpinnerDialog;
	/**
	 * Set when four digits are sent and cleared by a result broadcast; onClick ignores every key
	 * while it is true.
	 */
	private boolean mIsWaitPasswordResult = false;

	/**
	 * The counts passed here are shown until the pen sends its own in a password_request
	 * broadcast.
	 */
	public static void startPasswordInputActivity(Context context, int retry_count, int reset_count)
	{
		Intent intent = new Intent(context, PasswordInputActivity.class);
		intent.putExtra("retry_count", retry_count);
		intent.putExtra("reset_count", reset_count);
		context.startActivity(intent);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
	}

	@Override
	protected void onStop()
	{

		super.onStop();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Obtain the shared Tracker instance.
		NeoNoteApplication application = (NeoNoteApplication) getApplication();
		mTracker = NeoNoteApplication.getDefaultTracker();
		mTracker.setScreenName(PasswordInputActivity.class.getSimpleName());
		mTracker.send(new HitBuilders.ScreenViewBuilder().build());

		mRetryCount = getIntent().getIntExtra("retry_count", 0);
		// With the defaults 0 and 11, the first text shows 11 attempts left.
		mResetCount = getIntent().getIntExtra("reset_count", 11);

		setContentView(R.layout.view_register_password);
		findViewById(R.id.setting_password_main_layout).setBackgroundResource(R.drawable.bg_gradient);
		findViewById(R.id.go_regi_later).setVisibility(View.INVISIBLE);

		mRetryCountView = (TextView) findViewById(R.id.itro_password_retry_count);
		set_password_except_layout = (LinearLayout) findViewById(R.id.set_password_except_layout);

		findViewById(R.id.itro_0).setOnClickListener(this);
		findViewById(R.id.itro_1).setOnClickListener(this);
		findViewById(R.id.itro_2).setOnClickListener(this);
		findViewById(R.id.itro_3).setOnClickListener(this);
		findViewById(R.id.itro_4).setOnClickListener(this);
		findViewById(R.id.itro_5).setOnClickListener(this);
		findViewById(R.id.itro_6).setOnClickListener(this);
		findViewById(R.id.itro_7).setOnClickListener(this);
		findViewById(R.id.itro_8).setOnClickListener(this);
		findViewById(R.id.itro_9).setOnClickListener(this);
		findViewById(R.id.itro_backspace).setOnClickListener(this);


		// One oval per digit; updatePasswordUI marks the first mPassword.length() of them as
		// checked.
		mPasswordFieldViews = new ImageView[4];
		mPasswordFieldViews[0] = (ImageView) findViewById(R.id.field_step_1);
		mPasswordFieldViews[1] = (ImageView) findViewById(R.id.field_step_2);
		mPasswordFieldViews[2] = (ImageView) findViewById(R.id.field_step_3);
		mPasswordFieldViews[3] = (ImageView) findViewById(R.id.field_step_4);

		updatePasswordUI();

		initSpinner();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		// 연결 확인화면을 거치치 않았을 경우에는 연결을 끊는다.
		if (!ServiceBindingHelper.isDeviceConnectionAuthorized()) ServiceBindingHelper.disconnectDevice();
	}

	@Override
	public void onClick(View view)
	{
		// Blocking backspace too keeps mPassword equal to what was sent, since onFinishConnect
		// stores it later.
		if (mIsWaitPasswordResult) return;

		// Backspace on an empty field falls to the else branch, where no case matches and nothing
		// is appended.
		if (view.getId() == R.id.itro_backspace && mPassword.length() > 0)
		{
			mPassword = mPassword.substring(0, mPassword.length() - 1);
		}
		else if (mPassword.length() < 4)
		{
			switch (view.getId())
			{
				case R.id.itro_0:
					mPassword += "0";
					break;
				case R.id.itro_1:
					mPassword += "1";
					break;
				case R.id.itro_2:
					mPassword += "2";
					break;
				case R.id.itro_3:
					mPassword += "3";
					break;
				case R.id.itro_4:
					mPassword += "4";
					break;
				case R.id.itro_5:
					mPassword += "5";
					break;
				case R.id.itro_6:
					mPassword += "6";
					break;
				case R.id.itro_7:
					mPassword += "7";
					break;
				case R.id.itro_8:
					mPassword += "8";
					break;
				case R.id.itro_9:
					mPassword += "9";
					break;
			}
			// Only the fourth digit passes the length check inside and triggers sending.
			checkPasswordIfComplete();
		}
		updatePasswordUI();
	}

	private void updatePasswordUI()
	{
		if (null != mRetryCountView)
		{
			// Example: reset 11 and retry 3 give 8 left, which is below 10, so the text turns red.
			String description = getString(R.string.pr_register_description, (mResetCount - mRetryCount));
			mRetryCountView.setText(description);

			if ((mResetCount - mRetryCount) < 10) mRetryCountView.setTextColor(0xffe60f0f);
			else mRetryCountView.setTextColor(getResources().getColor(R.color.theme_default_text));
		}

		if (null != mPasswordFieldViews)
		{
			int i;
			// i carries over, so with two digits fields 0 and 1 are checked and the second loop
			// clears 2 and 3.
			for (i = 0; i < mPassword.length(); i++)
				mPasswordFieldViews[i].setImageResource(R.drawable.btn_passwordoval_checked);
			for (; i < 4; i++)
				mPasswordFieldViews[i].setImageResource(R.drawable.btn_passwordoval);
		}
	}

	// 비밀번호 4자리가 완성되었을 때 펜에 전달하여 검사를 의뢰한다.
	private void checkPasswordIfComplete()
	{
		if (mPassword.length() != 4) return;

		// Set before sending so that key presses are already blocked when the pen's reply arrives.
		mIsWaitPasswordResult = true;

		// Password 완성 : Password를 송신한다.
		ServiceBindingHelper.inputPassword(mPassword);
	}

	private void invalidPassword()
	{
		// Example for protocol 2: counts 11 of 11 open the reset dialog, while 10 of 11 only clear
		// the field for another try.
		int penRetryCount = mRetryCount;

		// 프로토콜 1은 남은 횟수가 0일 때, 프로토콜 2는 시도 횟수가 리셋 횟수에 도달했을 때 펜을 리셋한다.
		if ((ServiceBindingHelper.getConnectedDeviceProtocolVer() == 1 && penRetryCount == 0)
				|| (ServiceBindingHelper.getConnectedDeviceProtocolVer() == 2 && penRetryCount == mResetCount))
		{
			resetPenData();
		}
		else
		{
			resetPasswordField();
		}

		// Cleared in both branches so the keypad accepts digits again; in the reset branch the
		// non-cancelable dialog covers it instead.
		mIsWaitPasswordResult = false;
	}

	private void resetPasswordField()
	{
		mPassword = "";
		updatePasswordUI();
	}

	@SuppressWarnings("deprecation")
	private void resetPenData()
	{
		// The dialog cannot be dismissed by back or an outside touch, so its single button is the
		// only way out.
		AlertDialog.Builder ab = new AlertDialog.Builder(this);
		ab.setMessage(R.string.d_pen_reset_01);

		TextView tv = new TextView(this);
		tv.setText(R.string.d_pen_reset_02);
		tv.setTextColor(0xFFFF0000);
		tv.setGravity(Gravity.CENTER_HORIZONTAL);
		ab.setView(tv);

		ab.setTitle(R.string.d_pen_reset_title);

		ab.setCancelable(false);
		ab.setPositiveButton(R.string.d_pen_reset_btn, new android.content.DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// 연결을 끊고 저장된 펜 비밀번호를 지운 다음 블루투스 설정화면을 연다.
				Configuration.DISCONNECT_DIALOG_SHOW = false;
				ServiceBindingHelper.disconnectDevice();
                PenInfo penInfo = NoteStore.Pens.getPenInfo(getContentResolver());
                NoteStore.Pens.updatePenPassword(getContentResolver(), PasswordInputActivity.this, penInfo.macAddress, "");
                startActivityForResult(new Intent(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS), 0);
			}
		});
		ab.show();
	}

	// ============================= Broadcast Receiver =============================

	private BroadcastReceiver mReceiver = new BroadcastReceiver()
	{

		@Override
		public void onReceive(Context c, Intent i)
		{
			// Handles the four actions registered in onResume; any other action is ignored.
			String action = i.getAction();

			// 연결상태가 도착하였을 때.
			if ("kr.dravevel.neonote.broadcast.action.connection".equals(action))
			{
				// A connection intent without a status defaults to 4, so it is treated as a
				// disconnect and closes the screen.
				int status = i.getIntExtra("kr.dravevel.neonote.broadcast.extra.status", 4);

				// 4 : 연결 끊김, 5 : 연결됨
				if (status == 4)
				{
					PasswordInputActivity.this.finish();
				}
				else if (status == 5)
				{
					// 비밀번호 결과를 기다리는 경우에만 연결 완료 처리.
					if (!mIsWaitPasswordResult) return;
					// Cleared before onFinishConnect so a later status broadcast cannot store the
					// password and finish a second time.
					mIsWaitPasswordResult = false;
					onFinishConnect();
				}
			}
			else if ("kr.dravevel.neonote.broadcast.action.password_request".equals(action))
			{
				// Hides the layout that password_illegal shows.
				set_password_except_layout.setVisibility(View.INVISIBLE);
				Log.i("test", "Action password request");
				// The pen's counts replace the intent values, using the same defaults of 0 and 11
				// as onCreate.
				mRetryCount = i.getIntExtra("kr.dravevel.neonote.broadcast.extra.arg1", 0);
				mResetCount = i.getIntExtra("kr.dravevel.neonote.broadcast.extra.arg2", 11);
				Log.i("test", "Action password request (" + mRetryCount + " / " + mResetCount + ")");
				invalidPassword();
			}
			else if ("kr.dravevel.neonote.broadcast.action.password_illegal".equals(action))
			{
				// Unlike password_request, the counts are not updated here, so invalidPassword
				// decides with the last received counts.
				set_password_except_layout.setVisibility(View.VISIBLE);
				mIsWaitPasswordResult = false;
				invalidPassword();
			}
			else if ("kr.dravevel.neonote.broadcast.action.status".equals(action))
			{
				if (!mIsWaitPasswordResult) return;
				// 펜 상태 데이터가 도착하였을 때에는 성공 여부를 판별한 후 연결 완료 처리.
				boolean success = i.getBooleanExtra("kr.dravevel.neonote.broadcast.extra.data_status", false);
				Log.i("test", "ACTION_PEN_STATUS : " + (success ? "success" : "failure"));
				if (success)
				{
					mIsWaitPasswordResult = false;
					onFinishConnect();
				}
			}
		}
	};

	@Override
	protected void onResume()
	{
		super.onResume();
		// Registered on every resume and removed on every pause, so broadcasts sent while paused
		// are not received.
		IntentFilter filter = new IntentFilter();
		filter.addAction("kr.dravevel.neonote.broadcast.action.connection");
		filter.addAction("kr.dravevel.neonote.broadcast.action.password_request");
		filter.addAction("kr.dravevel.neonote.broadcast.action.password_illegal");
		filter.addAction("kr.dravevel.neonote.broadcast.action.status");
		// From API 33 the receiver is registered as not exported, so only broadcasts from this app
		// reach it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			registerReceiver(mReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		else
			registerReceiver(mReceiver, filter);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		unregisterReceiver(mReceiver);
	}

	// ============================= Spinner dialog =============================

	private void initSpinner()
	{
		// Created once in onCreate and reused; it cannot be cancelled by the user.
		mSpinnerDialog = new ProgressDialog(this);
		mSpinnerDialog.setCancelable(false);
		mSpinnerDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	}

	private void showSpinnerDlg(boolean isShow)
	{
		showSpinnerDlg(isShow, getString(R.string.plz_wait));
	}

	private void showSpinnerDlg(boolean isShow, String message)
	{
		mSpinnerDialog.setMessage(message);

		if (isShow) mSpinnerDialog.show();
		else mSpinnerDialog.dismiss();
	}


	// ============================= On finish =============================
	private void onFinishConnect()
	{
		showSpinnerDlg(false);
        PenInfo penInfo = NoteStore.Pens.getPenInfo(getContentResolver());
        // Saves the accepted password under the current pen's address so it is recorded for that
        // pen.
        NoteStore.Pens.updatePenPassword(getContentResolver(), this, penInfo.macAddress , mPassword);
		finish();
	}
	
	@Override
	public void finish()
	{
		super.finish();
		// Applies the slide-out animation to every close, including closes triggered by
		// broadcasts.
		overridePendingTransition(R.anim.none, R.anim.slide_out_bottom);
	}
}
