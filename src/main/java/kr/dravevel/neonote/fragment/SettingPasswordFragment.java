/*
 * Lets the user set or change the pen's four-digit PIN on an on-screen keypad, typing it twice
 * before the change is requested. Key clicks build the password string, and updatePasswordUI
 * mirrors its length in four dot images. A full entry goes to
 * requestSetupPasswordIfPasswordFullfill, which keeps the first entry in passwordTemp and compares
 * the second against it. On a match it sends the old and new PINs through ServiceBindingHelper and
 * shows a progress view; the outcome returns as a broadcast that the receiver routes to the
 * success or failure handler. blockInput keeps the keys inert while an entry is being handled.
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
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import kr.dravevel.neonote.NeoNoteApplication;
import kr.dravevel.neonote.R;
import kr.dravevel.neonote.app.BaseActivity;
import kr.dravevel.neonote.app.FirstPasswordActivity;
import kr.dravevel.neonote.model.PenInfo;
import kr.dravevel.neonote.provider.NoteStore;
import kr.dravevel.neonote.util.ServiceBindingHelper;

public class SettingPasswordFragment extends Fragment
{
	// UI
	TextView pageTitle;
	TextView message;
	TextView exceptMessage;
	ImageView[] field;
	LinearLayout[] btn;
	ImageView backSpace;
    public Tracker mTracker;
    private View mProgBarContainer;
	
	// Etc
	String password;
	private String passwordTemp = "";
	boolean isPassword;
	/**
	 * Handles two actions: the password setup result and a connection status. Both share the same
	 * status extra key but read it as different types.
	 */
	private BroadcastReceiver mReceiverPasswordSetup = new BroadcastReceiver()
	{
		
		@Override
		public void onReceive(Context context, Intent intent)
		{
				String intent_action = intent.getAction();
				
				if ("kr.dravevel.neonote.broadcast.action.password_setup_result".equals( intent_action ))
				{
					// 요청의 성공 실패 여부
					boolean result = intent.getBooleanExtra( "kr.dravevel.neonote.broadcast.extra.status", false);
					
					if (result)
					{
						// 설정 성공시,
						onSuccessPasswordChange();
					}
					else
					{
						// 설정 실패시,
						onFailurePasswordChange();
					}
				}
				else if( "kr.dravevel.neonote.broadcast.action.connection".equals( intent_action ) )
				{
					// A missing extra defaults to 4, so a connection broadcast without a status
					// also makes this screen leave.
					int state = intent.getIntExtra( "kr.dravevel.neonote.broadcast.extra.status", 4 );
					// Only while resumed: a pop after the state is saved would throw.
					if( state == 4 && isResumed() )
					{
						if (getFragmentManager().getBackStackEntryCount() > 0)
							getFragmentManager().popBackStack();
						else
							getActivity().finish();
					}
				}
		}
	};
	/**
	 * Set once four digits are in. Cleared again when the entry is rejected or reset, or when the
	 * failure dialog is dismissed.
	 */
	private boolean blockInput = false;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // getActivity() is usable here because super.onAttach has already attached the activity.
        NeoNoteApplication application = (NeoNoteApplication)getActivity().getApplication();
        mTracker = application.getDefaultTracker();
        mTracker.setScreenName(SettingPasswordFragment.class.getSimpleName());
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        ((BaseActivity)getActivity()).setActionBarUpButton(R.drawable.btn_back_down);
    }

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.view_setting_password, container, false);
		init(view);
		password = "";
		IntentFilter filter = new IntentFilter( "kr.dravevel.neonote.broadcast.action.password_setup_result" );
		filter.addAction( "kr.dravevel.neonote.broadcast.action.connection");
		// Registered per view and paired with the unregister in onDestroyView, so results only
		// reach a live view.
		getActivity().registerReceiver( mReceiverPasswordSetup, filter );
		return view;
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		// Hides any pending progress so it is not left visible when the screen returns.
		setProgressBarShown(false);
	}
	
	@Override
	public void onDestroyView()
	{
		getActivity().unregisterReceiver(mReceiverPasswordSetup);
		super.onDestroyView();
	}
	
	private void onSuccessPasswordChange()
	{
		//  패스워드 설정 성공했을 경우, 그에 따른 DB 업데이트 즉시적으로 해야한다.
		PenInfo pi = NoteStore.Pens.getPenInfo(getContext().getContentResolver());
		// Saves the new PIN locally against the pen's MAC address, as read from the stored pen
		// info.
		NoteStore.Pens.updatePenPassword(getContext().getContentResolver(), getContext(), pi.macAddress, password);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(R.string.set_password_d_success_message);
		builder.setTitle(R.string.set_password_d_success_title);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// 패스워드 설정 성공 메시지를 클릭 한 경우, 이전 화면으로 돌아간다.
				if (getFragmentManager() != null && getFragmentManager().getBackStackEntryCount() > 0)
					getFragmentManager().popBackStack();
				else if (getActivity() != null && getActivity().getClass() == FirstPasswordActivity.class)
					getActivity().onBackPressed();
			}
		});
		builder.setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				// 패스워드 설정 성공 메시지를 취소한 경우, 이전 화면으로 돌아간다.
				if (getFragmentManager() != null && getFragmentManager().getBackStackEntryCount() > 0)
					getFragmentManager().popBackStack();
				else if (getActivity() != null && getActivity().getClass() == FirstPasswordActivity.class)
					getActivity().onBackPressed();
			}
		});
		builder.show();
		
		
		// Runs right after show(), so the progress view is gone while the dialog is up.
		setProgressBarShown(false);
	}
	
	private void onFailurePasswordChange()
	{
		setProgressBarShown(false);
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.set_password_d_fail_title);
		builder.setMessage(R.string.set_password_d_fail);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				PenInfo pi = NoteStore.Pens.getPenInfo(getContext().getContentResolver());
				// On acknowledging the failure, the stored PIN for the pen is cleared to an empty
				// string.
				NoteStore.Pens.updatePenPassword(getContext().getContentResolver(), getContext(), pi.macAddress, "");
				blockInput = false;
			}
		});
		builder.setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				blockInput = false;
			}
		});
		builder.show();
		// Discards the digits typed for the failed attempt and clears the dots, leaving
		// passwordTemp as it is.
		password = "";
		updatePasswordUI();
	}
	
	
	
	private void init(View view)
	{
		view.setBackgroundResource(R.drawable.bg_gradient);
		
		this.mProgBarContainer = view.findViewById(R.id.progress_container);
		// UI 위젯
		{
			pageTitle = (TextView) view.findViewById(R.id.set_password_page_title);
			message = (TextView) view.findViewById(R.id.set_password_message);
			exceptMessage = (TextView) view.findViewById(R.id.set_password_except);
			// Four dot images, one per PIN digit, indexed by digit position.
			field = new ImageView[4];
			field[0] = (ImageView) view.findViewById(R.id.field_set_1);
			field[1] = (ImageView) view.findViewById(R.id.field_set_2);
			field[2] = (ImageView) view.findViewById(R.id.field_set_3);
			field[3] = (ImageView) view.findViewById(R.id.field_set_4);
			{
				btn = new LinearLayout[10];
				btn[0] = (LinearLayout) view.findViewById(R.id.set_btn_0);
				btn[1] = (LinearLayout) view.findViewById(R.id.set_btn_1);
				btn[2] = (LinearLayout) view.findViewById(R.id.set_btn_2);
				btn[3] = (LinearLayout) view.findViewById(R.id.set_btn_3);
				btn[4] = (LinearLayout) view.findViewById(R.id.set_btn_4);
				btn[5] = (LinearLayout) view.findViewById(R.id.set_btn_5);
				btn[6] = (LinearLayout) view.findViewById(R.id.set_btn_6);
				btn[7] = (LinearLayout) view.findViewById(R.id.set_btn_7);
				btn[8] = (LinearLayout) view.findViewById(R.id.set_btn_8);
				btn[9] = (LinearLayout) view.findViewById(R.id.set_btn_9);
				
				// Every digit key and the backspace share one listener, which tells them apart by
				// view id.
				for( int i = 0; i < btn.length; i++ )
					btn[i].setOnClickListener(mClickListener);
			}
			backSpace = (ImageView) view.findViewById(R.id.set_btn_backspace);
			backSpace.setOnClickListener(mClickListener);
		}

		// Restore State
		checkPasswordInitialiState();
		updatePageMessage();
	}

	private void checkPasswordInitialiState()
	{
		PenInfo pi = NoteStore.Pens.getPenInfo(getContext().getContentResolver());
		// An empty stored password means first-time setup; otherwise the screen is in change mode.
		isPassword = (pi.password.length() == 0) ? false : true;
		
		// DB 체크 후, 최초 설정과 비밀번호 변경모드 변경
		if (isPassword)
		{
			pageTitle.setText(R.string.set_password_change);
			message.setText(R.string.set_password_description_new);
		}
		else
		{
			pageTitle.setText(R.string.set_password_set);
			message.setText(R.string.set_password_description_first);
		}
	}
	
	private void updatePageMessage()
	{
		// A non-empty passwordTemp means the first entry was accepted and the user must type it
		// again.
		if (!TextUtils.isEmpty(passwordTemp))
		{
			// 입력한 비밀번호를 한번 더 확인 받으려는 경우
			message.setText(R.string.set_password_description_again);
		}
	}
	
	private void updatePasswordUI()
	{
		// Guards against a call before init has built the dot array.
		if (field == null)
			return;
		
		// 최대 4개의 길이로
		if (password.length() > 4)
			password = password.substring(0, 4);
		
		int i = 0;
		// Fills the first password.length() dots and clears the rest. For example, "12" checks
		// dots 0 and 1 and leaves dots 2 and 3 plain.
		for (i = 0; i < password.length(); i++)
		{
			field[i].setImageResource(R.drawable.btn_passwordoval_checked);
		}
		for (; i < 4; i++)
		{
			field[i].setImageResource(R.drawable.btn_passwordoval);
		}
		
	}
	
	View.OnClickListener mClickListener = new View.OnClickListener()
	{
		
		@Override
		public void onClick(View v)
		{
			if (blockInput)
				return;
			
			int id = v.getId();
			// A backspace on an empty password falls to the else branch, where no case matches its
			// id, so nothing changes.
			if (id == R.id.set_btn_backspace && password.length() > 0)
			{
				password = password.substring(0, password.length() - 1);
				updatePasswordUI();
			}
			else
			{
				// Digits beyond the fourth are ignored, which keeps the password at most four
				// characters.
				if (password.length() < 4)
				{
					switch (id)
					{
						case R.id.set_btn_1:
							password += "1";
							break;
						case R.id.set_btn_2:
							password += "2";
							break;
						case R.id.set_btn_3:
							password += "3";
							break;
						case R.id.set_btn_4:
							password += "4";
							break;
						case R.id.set_btn_5:
							password += "5";
							break;
						case R.id.set_btn_6:
							password += "6";
							break;
						case R.id.set_btn_7:
							password += "7";
							break;
						case R.id.set_btn_8:
							password += "8";
							break;
						case R.id.set_btn_9:
							password += "9";
							break;
						case R.id.set_btn_0:
							password += "0";
							break;
					}
				}
			}
			
			updatePasswordUI();
			// Runs after every key press but only acts once exactly four digits are present.
			requestSetupPasswordIfPasswordFullfill();
		}
	};
	
	private void requestSetupPasswordIfPasswordFullfill()
	{
		if (password.length() != 4)
			return;
		
		// Stops further key presses while this entry is handled. In the request branch it stays
		// set until a result broadcast arrives.
		blockInput = true;
		
		PenInfo pi = NoteStore.Pens.getPenInfo(getContext().getContentResolver());
		// Read before any change, so the service receives the PIN currently stored for the pen.
		String old_password = pi.password;
		
		// 1) 아직 재입력을 안한 상태
		if (TextUtils.isEmpty(passwordTemp))
		{
			// 기본 패스워드 입력 못하도록
			if (password.equals("0000"))
			{
				// "0000" is refused on first entry: the warning shows and the digits are cleared
				// for another try.
				exceptMessage.setVisibility(View.VISIBLE);
				password = "";
				updatePasswordUI();
				blockInput = false;
			}
			else
			{
				exceptMessage.setVisibility(View.INVISIBLE);
				
				// Keeps the first entry for comparison. resetPasswordField then sets the
				// "different" message, which updatePageMessage below replaces with the "again"
				// prompt.
				passwordTemp = password;
				password = "";
				resetPasswordField();
			}
		}
		
		// 2) 재입력까지 함 상태
		else
		{
			// 두 번의 결과가 같을 경우, 설정 요청
			if (passwordTemp.equals(password))
			{
				// Progress stays visible until the success or failure handler, or onPause, hides
				// it.
				setProgressBarShown(true);
				ServiceBindingHelper.reqSetupPassword(old_password, password);
			}
			
			// 두 번의 결과가 다를 경우, 초기화
			else
			{
				// A mismatch discards both entries. With passwordTemp empty, updatePageMessage
				// leaves the "different" message in place.
				passwordTemp = "";
				resetPasswordField();
			}
		}
		
		updatePageMessage();
	}
	
	private void resetPasswordField()
	{
		password = "";
		updatePasswordUI();
		// This text is later overridden to the "again" prompt whenever passwordTemp is still set.
		message.setText(R.string.set_password_description_diff);
		blockInput = false;
	}
	
	private void setProgressBarShown(boolean show)
	{
		boolean toggle = false;

		// Returns early when the container is already in the requested state, so only real changes
		// touch its visibility.
		if (show != (mProgBarContainer.getVisibility() == View.VISIBLE))
			toggle = true;
		else
			return;

		if (toggle)
		{
			if (show)
			{
				mProgBarContainer.setVisibility(View.VISIBLE);
			}
			else
			{
				mProgBarContainer.setVisibility(View.GONE);
			}
		}
	}
}
