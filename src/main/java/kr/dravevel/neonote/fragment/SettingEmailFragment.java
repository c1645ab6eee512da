/*
 * Runs the email settings screen: picking which installed email app to use, showing the accounts
 * that app holds, and editing To and Cc addresses with a format check. Saved addresses are loaded
 * into csEmailTo and csEmailCc when the view is built, and getEmailText copies the fields back
 * into them. isValidEmail checks only those copies, so a caller must call getEmailText first.
 * Choosing an app runs from a click through a GET_ACCOUNTS check on API 23+, then the selection
 * dialog, then onEmailAppSelected, which saves the package and redraws through setEmailAppInfo;
 * onResume redraws as well.
 */
package kr.dravevel.neonote.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.List;

import kr.dravevel.neonote.NeoNoteApplication;
import kr.dravevel.neonote.R;
import kr.dravevel.neonote.app.BaseActivity;
import kr.dravevel.neonote.dialog.EmailAppSelectDialogFragment;
import kr.dravevel.neonote.util.CommonUtils;
import kr.dravevel.neonote.util.EmailUtils;
import kr.dravevel.neonote.util.PrefHelper;

public class SettingEmailFragment extends Fragment implements EmailAppSelectDialogFragment.OnEmailAppSelectedListener
{
    public Tracker mTracker;
    /**
     * Matched in onRequestPermissionsResult; a grant reloads the From account list for the saved
     * app.
     */
    public static final int REQ_ACCOUNT_EMAIL_PERMISSION = 33;
    /**
     * Asked before opening the app selection dialog; a grant opens it, a denial shows a long
     * toast.
     */
    public static final int REQ_ACCOUNT_EMAIL_SELECT_PERMISSION = 34;

	private LinearLayout show_hide_part;
	private EditText emailTo;
	private EditText emailCc;

	private FrameLayout emailAppFrame;
	private ImageView emailAppIcon;
	private TextView emailApp;
	private TextView emailFrom;

	/**
	 * Snapshots of the To and Cc text, filled from preferences by getPref and from the fields by
	 * getEmailText; public so the host can read them.
	 */
	public CharSequence csEmailTo;
	public CharSequence csEmailCc;

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
        NeoNoteApplication application = (NeoNoteApplication) getActivity().getApplication();
        mTracker = application.getDefaultTracker();
        mTracker.setScreenName(SettingEmailFragment.class.getSimpleName());
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
		((BaseActivity) getActivity()).setActionBarUpButton(R.drawable.btn_back_down);
	}
	
	@Override
	public void onDetach()
	{
		super.onDetach();
		((BaseActivity) getActivity()).setActionBarUpButton(R.drawable.ic_navigation_drawer);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{

		View view = inflater.inflate(R.layout.view_setting_email, container, false);
		init(view);
		
		return view;
	}

	/**
	 * getPref runs before the fields are filled so they show the saved addresses, and both fields
	 * share the Done-key validator.
	 */
	private void init(View view)
	{

		getPref();
		
		show_hide_part = (LinearLayout) view.findViewById(R.id.set_email_to_cc);
		emailTo = (EditText) view.findViewById(R.id.setting_email_to);
		emailTo.setText(csEmailTo);
		emailTo.setOnEditorActionListener(mOnEditEnter);
		emailCc = (EditText) view.findViewById(R.id.setting_email_cc);
		emailCc.setText(csEmailCc);
		emailCc.setOnEditorActionListener(mOnEditEnter);

		emailAppIcon = (ImageView) view.findViewById(R.id.setting_email_app_icon);
		emailApp = (TextView) view.findViewById(R.id.setting_email_app);
		emailFrom = (TextView) view.findViewById(R.id.setting_email_from);

		emailAppFrame = (FrameLayout) view.findViewById(R.id.set_email_app);
		emailAppFrame.setOnClickListener(new View.OnClickListener()
		{
			// On API 23+ without GET_ACCOUNTS it asks for the permission and leaves the dialog to
			// onRequestPermissionsResult; otherwise it opens the selection dialog at once.
			@Override
			public void onClick(View view)
			{
				// 마시멜로 버전일 때
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                    // 유저 계정 접근 권한이 없으면
                    if(ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.GET_ACCOUNTS) == PackageManager.PERMISSION_DENIED){
                        List<String> permissionList = new ArrayList<String>();
                        permissionList.add(Manifest.permission.GET_ACCOUNTS);
                        String[] permissionStr = new String[permissionList.size()];
                        permissionStr = permissionList.toArray(permissionStr);
                        requestPermissions(permissionStr, REQ_ACCOUNT_EMAIL_SELECT_PERMISSION);
                    }else{
                        requestEmailAppSelect();
                    }
                }else{
					requestEmailAppSelect();
				}
				
			}
		});
	}
	
	/**
	 * Looks up the saved package name. When it is empty or no email app resolves for it, the empty
	 * state is shown. Otherwise the app's label and icon are shown, the To/Cc section appears, and
	 * the From line is filled.
	 */
	private void setEmailAppInfo()
	{
		String selectedPackageName = PrefHelper.getInstance(getActivity()).getEmailPackageName();
		ResolveInfo selectedEmailApp = (ResolveInfo) null;
		if (!TextUtils.isEmpty(selectedPackageName))
		{
			selectedEmailApp = EmailUtils.getEmailAppFromPackageName(getActivity().getPackageManager(), selectedPackageName);
		}
		if (selectedEmailApp == null)
		{
			setEmailAppEmpty();
		}
		else
		{
			String appName = selectedEmailApp.loadLabel(getActivity().getPackageManager()).toString();
			Drawable appIcon = selectedEmailApp.loadIcon(getActivity().getPackageManager());
			emailApp.setText(appName);
			emailAppIcon.setImageDrawable(appIcon);
			show_hide_part.setVisibility(View.VISIBLE);
			setEmailFromText(selectedPackageName);
		}
	}


    /**
     * Joins the app's account names with ", "; for example, the names work and home give "work,
     * home", shown on one line and cut with an ellipsis at the end.
     */
    private void setEmailFromText(String selectedPackageName){
        ArrayList<String> packageAccountNames = EmailUtils.getPackageAccountNames(getActivity(), selectedPackageName);
        String emailFromText = TextUtils.join(", ", packageAccountNames.toArray(new String[packageAccountNames.size()]));
        emailFrom.setText(emailFromText);
        emailFrom.setEllipsize(TextUtils.TruncateAt.END);
        emailFrom.setSingleLine();
        emailFrom.setVisibility(View.VISIBLE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if(requestCode == REQ_ACCOUNT_EMAIL_PERMISSION){ // 유저 계정 권한 추가
            if( grantResults != null && grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED ) { // 권한 있음 이메일 유저셋팅
                String selectedPackageName = PrefHelper.getInstance(getActivity()).getEmailPackageName();
                setEmailFromText(selectedPackageName);
            }
        }else if(requestCode == REQ_ACCOUNT_EMAIL_SELECT_PERMISSION){
            if( grantResults != null && grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED ) { // 권한 있음 이메일 앱 셀렉트 다이얼로그 띄우기
                requestEmailAppSelect();
            }else{// 권한 없음
                CommonUtils.showLongToast(getActivity(), R.string.permission_email_account);
            }
        }
    }

	/**
	 * Resets to the select-an-app prompt, clears the icon and From text, and hides both the From
	 * line and the To/Cc section.
	 */
	private void setEmailAppEmpty()
	{
		emailApp.setText(R.string.set_email_account_select);
		emailAppIcon.setImageDrawable(null);
		emailFrom.setText("");
		emailFrom.setVisibility(View.GONE);
		show_hide_part.setVisibility(View.GONE);
	}

	private void requestEmailAppSelect()
	{
		//show list of apps to select
		EmailAppSelectDialogFragment.show(getFragmentManager(), SettingEmailFragment.this, 0);
	}

	@Override
	public void onEmailAppSelected(int settingsId, ResolveInfo emailApp)
	{
		// user did select
		if (emailApp != null)
		{
			String selectedAppPackageName = emailApp.activityInfo.packageName;
			PrefHelper.getInstance(getActivity()).setEmailPackageName(selectedAppPackageName);
			setEmailAppInfo();
		}
	}

	@Override
	public void onEmailAppSelectDismiss()
	{
	}

	/**
	 * Both empty counts as valid; if only one is filled, only that one must match the address
	 * pattern; if both are filled, both must match. For example, an empty To with a Cc that fails
	 * the pattern returns false.
	 */
	public boolean isValidEmail()
	{

		boolean isEmailTo;
		boolean isEmailCc;

		if (TextUtils.isEmpty(csEmailTo) && TextUtils.isEmpty(csEmailCc))
			return true;

		if (TextUtils.isEmpty(csEmailTo))
			return Patterns.EMAIL_ADDRESS.matcher(csEmailCc).matches();
		if (TextUtils.isEmpty(csEmailCc))
			return Patterns.EMAIL_ADDRESS.matcher(csEmailTo).matches();

		isEmailTo = Patterns.EMAIL_ADDRESS.matcher(csEmailTo).matches();
		isEmailCc = Patterns.EMAIL_ADDRESS.matcher(csEmailCc).matches();

		return (isEmailTo && isEmailCc);
	}

	/**
	 * On Done it snapshots and validates; an invalid address shows a toast and returns true to
	 * consume the action. A valid address or any other action returns false so the default
	 * handling runs.
	 */
	private TextView.OnEditorActionListener mOnEditEnter = new TextView.OnEditorActionListener()
	{
		@Override
		public boolean onEditorAction(TextView v, int action, KeyEvent event)
		{
			if (action == EditorInfo.IME_ACTION_DONE)
			{
				getEmailText();
				if(!isValidEmail())
				{
					CommonUtils.showToast(getActivity(), R.string.t_invalid_email);
					return true;
				}
			}
			return false;
		}
	};

	public void getEmailText()
	{
		csEmailTo = emailTo.getText();
		csEmailCc = emailCc.getText();
	}


	private void getPref()
	{
		csEmailTo = PrefHelper.getInstance(getActivity()).getEmailTo();
		csEmailCc = PrefHelper.getInstance(getActivity()).getEmailCc();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Runs on every resume, so the app selection and its accounts are re-read from preferences
		// each time the screen returns.
		setEmailAppInfo();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		hideKeyboard();
    }

	private void hideKeyboard()
	{
		// The fields are bound only in onCreateView, so before that there is nothing to hide the
		// keyboard from.
		if (emailCc == null || emailTo == null)
			return;
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

		View v = null;
		// Uses Cc's window token when Cc has focus and To's otherwise.
		if (emailCc.isFocused())
			v = emailCc;
		else
			v = emailTo;

		imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}
}
