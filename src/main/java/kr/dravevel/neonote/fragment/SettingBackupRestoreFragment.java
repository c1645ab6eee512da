/*
 * Runs the settings screen that turns Google Drive backup on or off, and keeps the switch, the
 * Wi-Fi-only checkbox, the saved preferences and the drawer menu in step. Turning Drive on goes
 * through setGoogleDrive, which builds an OAuth2 credential and a Drive client.
 * haveGooglePlayServices then either opens the account picker or fetches a token on a background
 * task. The picker, the Play Services error dialog and the auth recovery screen report back to
 * onActivityResult under three request codes. Each result either resumes the token check or turns
 * Drive off through setUseDrive and changeDrawMenu, and mDialog stays up while authorization is in
 * flight.
 */
package kr.dravevel.neonote.fragment;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.GooglePlayServicesAvailabilityException;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.util.Utils;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kr.dravevel.neonote.DrawerMenu;
import kr.dravevel.neonote.NeoNoteApplication;
import kr.dravevel.neonote.R;
import kr.dravevel.neonote.app.BaseActivity;
import kr.dravevel.neonote.dialog.ExProgressDialog;
import kr.dravevel.neonote.drive.AsyncResultObject;
import kr.dravevel.neonote.util.CommonUtils;
import kr.dravevel.neonote.util.PrefHelper;
import kr.dravevel.neonote.util.ServiceBindingHelper;
import kr.dravevel.sdk.util.NLog;

public class SettingBackupRestoreFragment extends Fragment
{
	public static final String TAG = "setting_backup";
    /**
     * Request code for the GET_ACCOUNTS prompt raised by setGoogleDrive;
     * onRequestPermissionsResult matches on it.
     */
    public static final int REQ_ACCOUNT_GD_PERMISSION = 112;

    public Tracker mTracker;

	/**
	 * Request codes routed through onActivityResult: the account picker, the Play Services error
	 * dialog, and the recovery screen from a UserRecoverableAuthException.
	 */
	public static final int REQUEST_CODE_RESOLUTION = 12;
	public static final int REQUEST_CODE_ERROR = 13;
	private static final int REQUEST_CODE_AUTH_EXCEPTION = 14;

    /**
     * Set only inside setGoogleDrive(true) once account permission is available;
     * haveGooglePlayServices, onActivityResult and the token fetch all dereference it, so they
     * rely on that call having happened first.
     */
    private GoogleAccountCredential credential;
    protected final HttpTransport httpTransport = Utils.getDefaultTransport();
    protected final JsonFactory jsonFactory = Utils.getDefaultJsonFactory();
    private Drive service;

	private Activity mActivity;
	private Switch driveSwitch;

	/**
	 * Progress dialog shown while the account choice or token fetch is pending; dismissed by
	 * onActivityResult and by the task's completion.
	 */
	ExProgressDialog mDialog;

	CheckBox wifiCheckBox;
	TextView wifiTextView;

	/**
	 * In-memory copy of the Drive-enabled preference, read at view creation and rewritten only
	 * through setUseDrive.
	 */
	boolean useDrive;

    /**
     * Set when Drive was already on at view creation and cleared after a successful token fetch.
     */
    boolean firstCheck = false;

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
        // After super.onAttach the host activity is attached, so getActivity() returns it; the
        // application is cast to reach its analytics tracker.
        NeoNoteApplication application = (NeoNoteApplication) getActivity().getApplication();
        mTracker = application.getDefaultTracker();
        mTracker.setScreenName(SettingBackupRestoreFragment.class.getSimpleName());
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

		((BaseActivity) getActivity()).setActionBarUpButton(R.drawable.btn_back_down);
	}

	/**
	 * Puts the drawer icon back on the action bar that onAttach swapped for a back arrow.
	 */
	@Override
	public void onDetach()
	{
		super.onDetach();
		((BaseActivity) getActivity()).setActionBarUpButton(R.drawable.ic_navigation_drawer);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		mActivity = getActivity();
		View view = inflater.inflate(R.layout.view_setting_backup_restore, container, false);

		mDialog = new ExProgressDialog(getActivity());
		mDialog.setCancelable(true);
		
		useDrive = PrefHelper.getInstance(getActivity()).getGoogleDriveIsUse();

        // If Drive was left on, authorization is re-run now, before init attaches the switch
        // listeners.
        if(useDrive)
        {
            firstCheck = true;
            setGoogleDrive(true);
        }

		init(view);
		return view;
	}

    /**
     * Acts only when isUse is true; false does nothing. On API 23+ without GET_ACCOUNTS it
     * requests the permission and stops, and onRequestPermissionsResult calls back in once it is
     * granted. Otherwise both branches run the same steps: show the dialog, build a
     * full-Drive-scope credential with the saved account name, build the Drive client, and start
     * the account/token check.
     */
    private void setGoogleDrive(boolean isUse) {
        if(isUse) {
            // 마시멜로 버전일 때
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                // 유저 계정 접근 권한이 없으면
                if(ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.GET_ACCOUNTS) == PackageManager.PERMISSION_DENIED){
                    List<String> permissionList = new ArrayList<String>();
                    permissionList.add(Manifest.permission.GET_ACCOUNTS);
                    String[] permissionStr = new String[permissionList.size()];
                    permissionStr = permissionList.toArray(permissionStr);
                    // Requested on the fragment so the answer is delivered to this fragment's
                    // onRequestPermissionsResult.
                    requestPermissions(permissionStr, REQ_ACCOUNT_GD_PERMISSION);
                }else{
                    if(!mDialog.isShowing())
                        mDialog.show();

                    credential = GoogleAccountCredential.usingOAuth2(
                            getActivity(), Collections.singleton(DriveScopes.DRIVE));
                    // The saved account name may be absent; haveGooglePlayServices then opens the
                    // account picker instead of fetching a token.
                    credential.setSelectedAccountName(PrefHelper.getInstance(getActivity()).getDriveAccountName());
                    service = new Drive.Builder(httpTransport, jsonFactory, credential)
                            .setApplicationName(getResources().getString(R.string.app_name))
                            .build();
                    haveGooglePlayServices();
                }

            }else{
                if(!mDialog.isShowing())
                    mDialog.show();

                credential = GoogleAccountCredential.usingOAuth2(
                        getActivity(), Collections.singleton(DriveScopes.DRIVE));
                credential.setSelectedAccountName(PrefHelper.getInstance(getActivity()).getDriveAccountName());
                service = new Drive.Builder(httpTransport, jsonFactory, credential)
                        .setApplicationName(getResources().getString(R.string.app_name))
                        .build();
                haveGooglePlayServices();
            }

        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if(requestCode == REQ_ACCOUNT_GD_PERMISSION){ // 유저 계정 권한 추가
            // On a grant, setGoogleDrive now passes the permission check and goes on to authorize;
            // a denial shows a toast and turns Drive off.
            if( grantResults != null && grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
                setGoogleDrive(true);
                setUseDrive(true);
                changeDrawMenu(true);

                String sLabel = "";
                // The event label is the connected device's name when one is connected, otherwise
                // empty.
                if (ServiceBindingHelper.isDeviceConnected()) sLabel += ServiceBindingHelper.getConnectedDevice();
                HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder()
                        .setCategory("Setting_Change")
                        .setAction("GoogleDrive_On")
                        .setLabel(sLabel);
                mTracker.send(eventBuilder.build());
            }else{ // 유저 계정 권한 없음 구글 드라이브 셋팅 안함.
                CommonUtils.showToast(getActivity(), R.string.permission_gd_account);
                setUseDrive(false);
                changeDrawMenu(false);
            }
        }
    }

	private void init(View view)
	{
		driveSwitch = (Switch)view.findViewById(R.id.set_drive_switch);
		wifiTextView = (TextView)view.findViewById(R.id.setting_googledrive_text);
		wifiCheckBox = (CheckBox)view.findViewById(R.id.setting_googledrive_checkbox);
		
		// The switch is set before its listener is attached, so restoring the saved state does not
		// fire the listener.
		driveSwitch.setChecked(useDrive);
		
		driveSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean b)
			{
				NLog.d("driveSwitch setOnCheckedChangeListener b="+b);
				// Turning on saves the preference, starts authorization, and updates the UI and
				// drawer right away; a later auth failure reverts them through setUseDrive(false).
				if (b)
				{
					PrefHelper.getInstance(getActivity()).setGoogleDriveIsUse(true);

                    setGoogleDrive(true);
					
                    setUseDrive(true);
					
					changeDrawMenu(true);
				}
				else // 구글 드라이브 끔
				{
					// 이미 끈 상태라면
					if (!PrefHelper.getInstance(getActivity()).getGoogleDriveIsUse())
						return;

                    setGoogleDrive(false);

                    setUseDrive(false);
					
					changeDrawMenu(false);

                    String sLabel = "";
                    if (ServiceBindingHelper.isDeviceConnected()) sLabel += ServiceBindingHelper.getConnectedDevice();
                    HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder()
                            .setCategory("Setting_Change")
                            .setAction("GoogleDrive_Off")
                            .setLabel(sLabel);
                    mTracker.send(eventBuilder.build());
				}
			}
		});
		
		wifiCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean b)
			{
				// Persists the Wi-Fi-only choice as soon as it changes.
				PrefHelper.getInstance(getActivity()).setGoogleDriveWifiOnly(b);
			}
		});
		
		// The listener is already attached, so restoring the saved value writes that same value
		// back; the checkbox is usable only while Drive is on.
		wifiCheckBox.setChecked(PrefHelper.getInstance(getActivity()).getGoogleDriveWifiOnly());
		wifiCheckBox.setEnabled(useDrive);
		if(useDrive)
			wifiTextView.setTextColor(getResources().getColor(R.color.theme_default_text));
		else
			wifiTextView.setTextColor(getResources().getColor(R.color.theme_default_text_disable));
	}


	/**
	 * Dismisses the progress dialog first, then for each request code either continues
	 * authorization or clears the auth flag and turns Drive off.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (mDialog.isShowing()) mDialog.dismiss();
		
		switch (requestCode)
		{
			case REQUEST_CODE_RESOLUTION:
				if (resultCode == Activity.RESULT_OK)
				{
					// On RESULT_OK the picker's extras carry the chosen account name, which goes
					// into both the credential and the preferences.
					String accountName = data.getExtras().getString(AccountManager.KEY_ACCOUNT_NAME);
					credential.setSelectedAccountName(accountName);
					PrefHelper.getInstance(getActivity()).setDriveAccountName(accountName);
					if(mDialog != null && !mDialog.isShowing()) mDialog.show();
					// The account is now known, so the token fetch starts directly rather than
					// passing back through haveGooglePlayServices.
					getAndUseAuthTokenInAsyncTask();
				}
				else
				{
					PrefHelper.getInstance(getActivity()).setAuthGoogle(false);
					setUseDrive(false);
					changeDrawMenu(false);
				}
				break;
			case REQUEST_CODE_ERROR:
				// Only a cancelled Play Services error dialog turns Drive off. Any other result
				// resumes the token check.
				if (resultCode == Activity.RESULT_CANCELED)
				{
					PrefHelper.getInstance(getActivity()).setAuthGoogle(false);
					setUseDrive(false);
					changeDrawMenu(false);
				}
				else
				{
					haveGooglePlayServices();
				}
				break;
			case REQUEST_CODE_AUTH_EXCEPTION:
				// After the user completes the recovery screen, the token fetch is retried with
				// the same account.
				if (resultCode == Activity.RESULT_OK)
				{
					haveGooglePlayServices();
				}
				else
				{
					PrefHelper.getInstance(getActivity()).setAuthGoogle(false);
					setUseDrive(false);
					changeDrawMenu(false);
				}
				break;

		}

		super.onActivityResult(requestCode, resultCode, data);
		
		NLog.d("SettingBackupRestoreFragment requestCode=" + requestCode + "resultCode=" + resultCode);
	}
	
	/**
	 * Opens the account picker when the credential has no account selected; otherwise it fetches a
	 * token.
	 */
	private void haveGooglePlayServices()
	{
		if (credential.getSelectedAccountName() == null)
		{
			chooseAccount();
		}
		else
		{
			getAndUseAuthTokenInAsyncTask();
		}
	}

	private void chooseAccount()
	{
		startActivityForResult(credential.newChooseAccountIntent(), REQUEST_CODE_RESOLUTION);
	}

	/**
	 * Runs the blocking token fetch off the UI thread. A detached fragment yields a null result,
	 * and completion is ignored if the fragment has gone. onPostExecute already runs on the UI
	 * thread, so the posted runnables execute in order.
	 */
	private void getAndUseAuthTokenInAsyncTask()
	{
		AsyncTask task = new AsyncTask<Void, Void, AsyncResultObject>()
		{
			@Override
			protected AsyncResultObject doInBackground(Void... params)
			{
				AsyncResultObject result = null;
				if (getActivity() == null)
				{
					return null;
				}
				else
				{
					result = getAndUseAuthTokenBlocking();
				}
				
				return result;
			}

			@Override
			protected void onPostExecute(final AsyncResultObject result)
			{
				super.onPostExecute(result);
				
				if (getActivity() == null)
				{
					return;
				}
				
				getActivity().runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						if (mDialog.isShowing()) mDialog.dismiss();

						// When neither success nor an error message is set, a dialog or recovery
						// screen was launched; its outcome arrives later in onActivityResult.
						if (result.success)
						{
                            if(firstCheck) {
                                firstCheck = false;
                            }

							PrefHelper.getInstance(getActivity()).setAuthGoogle(true);
                            String sLabel = "";
                            if (ServiceBindingHelper.isDeviceConnected()) sLabel += ServiceBindingHelper.getConnectedDevice();
                            HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder()
                                    .setCategory("Setting_Change")
                                    .setAction("GoogleDrive_On")
                                    .setLabel(sLabel);
                            mTracker.send(eventBuilder.build());
						}
					}
				});
				
				// A message from an IO or auth exception turns Drive off and shows that message in
				// an alert.
				if (result.error == null)
				{
					return;
				}
				
				getActivity().runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						PrefHelper.getInstance(getActivity()).setAuthGoogle(false);
						setUseDrive(false);
						changeDrawMenu(false);
						CommonUtils.showAlert(getActivity(), result.error);
					}
				});
			}
		};
		
		Void[] voids = { (Void) null };
		// executeOnExecutor exists only from API 11; there it runs the task on the shared thread
		// pool.
		if (Build.VERSION.SDK_INT >= 11)
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, voids);
		else
			task.execute(voids);
	}
	
	/**
	 * Keeps the field, the saved preference, the switch, the text colour and the checkbox's
	 * enabled state matching. The preference must be written before setChecked, because the switch
	 * listener reads it.
	 */
	private void setUseDrive(boolean b)
	{
		useDrive = b;
		
		PrefHelper.getInstance(getActivity()).setGoogleDriveIsUse(useDrive);
		driveSwitch.setChecked(useDrive);
		if(useDrive)
			wifiTextView.setTextColor(getResources().getColor(R.color.theme_default_text));
		else
			wifiTextView.setTextColor(getResources().getColor(R.color.theme_default_text_disable));
		wifiCheckBox.setEnabled(useDrive);
	}
	/**
	 * Adds the Drive drawer entry or removes it by its tag, then always broadcasts the Drive-use
	 * action so other components can react.
	 */
	private void changeDrawMenu(boolean isUse)
	{
		NLog.d("changeDrawMenu isUse=" + isUse);
		
		if (isUse)
		{
			DrawerMenu.addGoogleMenu();
		}
		else
		{
			DrawerMenu.removeMenuByTag("googleDrive");
		}
		
		Intent intent = new Intent("kr.dravevel.neonote.broadcast.action.google_drive_use");
		getActivity().sendBroadcast(intent);
	}

	/**
	 * The token itself is discarded; only whether getToken returned or threw matters.
	 * GooglePlayServicesAvailabilityException extends UserRecoverableAuthException, which extends
	 * GoogleAuthException, so the narrower catches must come first. The first two catches launch
	 * UI and leave both success and error unset.
	 */
	private AsyncResultObject getAndUseAuthTokenBlocking()
	{
		final AsyncResultObject result = new AsyncResultObject();

		try
		{
			// Retrieve a token for the given account and scope. It will always return either
			// a non-empty String or throw an exception.
			
			GoogleAuthUtil.getToken(getActivity(), credential.getSelectedAccountName(), "oauth2: " + DriveScopes.DRIVE);
			result.success = true;
		}
		catch (GooglePlayServicesAvailabilityException playEx)
		{
			showGooglePlayServicesAvailabilityErrorDialog(playEx.getConnectionStatusCode());
		}
		catch (UserRecoverableAuthException userRecoverableException)
		{
			startActivityForResult(userRecoverableException.getIntent(), REQUEST_CODE_AUTH_EXCEPTION);
		}
		catch (IOException transientEx)
		{
			result.error = transientEx.getMessage();
		}
		catch (GoogleAuthException e)
		{
			result.error = e.getMessage();
		}
		
		return result;
	}

	/**
	 * The caller is the background thread, so the dialog is built and shown on the UI thread;
	 * REQUEST_CODE_ERROR routes its result to onActivityResult.
	 */
	private void showGooglePlayServicesAvailabilityErrorDialog(final int connectionStatusCode)
	{
		getActivity().runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				Dialog dialog = GooglePlayServicesUtil.getErrorDialog(connectionStatusCode, getActivity(), REQUEST_CODE_ERROR);
				dialog.show();
			}
		});
	}
}
