/*
 * Settings screen that links and unlinks the app's outside accounts (Google Drive, Google
 * Calendar, Adobe, Evernote, and a Microsoft account with its Outlook calendar), each shown as a
 * Switch whose state mirrors a PrefHelper flag or an SDK login check. Drive and Calendar share one
 * chain: check the GET_ACCOUNTS permission, build a GoogleAccountCredential, pick an account
 * through the chooser if none is stored, then fetch a token on a background AsyncTask. Permission,
 * chooser, recovery and Play-services results come back through onRequestPermissionsResult and
 * onActivityResult, which either retry the chain or roll the preference and switch back. Most
 * setters write the preference before calling setChecked, so the switch listener that fires in
 * response reads the new value and returns early instead of reopening a logout dialog. Google and
 * Outlook calendar are kept exclusive: enabling one clears the other's preference and switch.
 */
package kr.dravevel.neonote.fragment;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.adobe.creativesdk.foundation.auth.AdobeUXAuthManager;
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
import com.google.api.services.calendar.Calendar;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.microsoft.identity.client.AuthenticationCallback;
import com.microsoft.identity.client.AuthenticationResult;
import com.microsoft.identity.client.exception.MsalException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import kr.dravevel.evernote.EvernoteAccountCtrl;
import kr.dravevel.evernote.EvernoteSynchronizationCtrl;
import kr.dravevel.neonote.DrawerMenu;
import kr.dravevel.neonote.NeoNoteApplication;
import kr.dravevel.neonote.R;
import kr.dravevel.neonote.app.AdobeAuthActivity;
import kr.dravevel.neonote.app.BaseActivity;
import kr.dravevel.neonote.calendar.QuickAddControl;
import kr.dravevel.neonote.ctrl.AdobeSynchronizationCtrl;
import kr.dravevel.neonote.dialog.ExProgressDialog;
import kr.dravevel.neonote.drive.AsyncResultObject;
import kr.dravevel.neonote.drive.DriveUploadCtrl;
import kr.dravevel.neonote.one.MsGraphCtrl;
import kr.dravevel.neonote.one.OneNoteCtrl;
import kr.dravevel.neonote.util.CommonUtils;
import kr.dravevel.neonote.util.PrefHelper;
import kr.dravevel.neonote.util.ServiceBindingHelper;
import kr.dravevel.sdk.util.NLog;

/**
 * Views, switch listeners and mDialog are created in onCreateView and init, so every listener,
 * result callback and lifecycle hook below assumes onCreateView has already run.
 */
public class SettingAuthCenterFragment extends Fragment {

    public static final String TAG = "setting_Auth";
    /**
     * Taken from the application in onAttach; the Drive, Google Calendar and Outlook Calendar
     * on/off events below are sent through it, labelled with the connected device name when one is
     * connected.
     */
    public Tracker mTracker;

    private Switch driveSwitch;
    private Switch adobeSwitch;
    private Switch evernoteSwitch;
    private Switch outlookCalendarSwitch;
    private Switch microsoftSwitch;
    private Switch googleCalendarSwitch;

    /**
     * Shared Adobe auth manager, read in init and again in onResume so the Adobe switch follows
     * the SDK's login state rather than a stored preference.
     */
    private AdobeUXAuthManager mUXAuthManager;

    /**
     * Drive request codes: 12 for the account chooser, 13 for the Play-services error dialog and
     * 14 for the consent screen from UserRecoverableAuthException; onActivityResult uses them to
     * decide whether to retry or roll back the Drive preference.
     */
    public static final int REQUEST_CODE_RESOLUTION = 12;
    public static final int REQUEST_CODE_ERROR = 13;
    public static final int REQUEST_CODE_AUTH_EXCEPTION = 14;

    /**
     * Runtime permission request codes; onRequestPermissionsResult uses them to resume either the
     * Drive chain or the Calendar chain once GET_ACCOUNTS is answered.
     */
    public static final int REQ_ACCOUNT_GD_PERMISSION = 112;
    public static final int REQ_ACCOUNT_GOOGLE_CALENDAR_PERMISSION = 113;

    /**
     * Calendar counterparts of 12, 13 and 14; their failure paths roll back setUseGoogleCalendar
     * instead of setGoogleAuth.
     */
    public static final int REQUEST_CODE_CALENDAR_RESOLUTION = 15;
    public static final int REQUEST_CODE_CALENDAR_ERROR = 16;
    public static final int REQUEST_CODE_CALENDAR_AUTH_EXCEPTION = 17;

    /**
     * Request type carried from setGoogleDrive or setGoogleCalendar through
     * haveGooglePlayServices, chooseAccount and the token task, where it picks the request code,
     * the preference to set and the analytics action.
     */
    public static final int TYPE_GOOGLE_SERVICE_DRIVE = 0;
    public static final int TYPE_GOOGLE_SERVICE_CALENDAR = 1;

    /**
     * Default transport and JSON factory, used to build both the Drive client and the Calendar
     * client.
     */
    protected final HttpTransport httpTransport = Utils.getDefaultTransport();
    protected final JsonFactory jsonFactory = Utils.getDefaultJsonFactory();
    // 구글 드라이브
    private GoogleAccountCredential credential;
    /**
     * Drive client, built on each Drive enable and cleared on disable.
     */
    private Drive service;

    // 구글 캘린더
    private Calendar calendarService;

    /**
     * Copy of the stored Drive auth flag, loaded in onCreateView and rewritten by setGoogleAuth;
     * init uses it for the switch's starting state.
     */
    boolean useDrive;

    /**
     * Progress dialog shown while a login or token check runs. It is created in onCreateView, and
     * the enable paths, listeners and result callbacks call isShowing on it without a null check.
     */
    ExProgressDialog mDialog;

    /**
     * Set in onCreateView when Drive was already on at view creation, and cleared by the first
     * successful token result.
     */
    boolean firstCheck = false;

    /**
     * Calendar section views, hidden in init when the OCR-user preference is off and shown or
     * hidden later by ocrUseReceiver.
     */
    private LinearLayout set_outlook_calendar_layout;
    private TextView set_calendar_tv;
    private LinearLayout set_google_calendar_layout;
    private View set_google_calendar_line;
    private View set_outlook_calendar_line;

    /**
     * Activity cached in onCreateView for the AlertDialog builders and PrefHelper calls inside the
     * listeners.
     */
    private Activity mActivity;

    /**
     * Writes the preference before setChecked. When this unchecks a checked switch, the Drive
     * listener fires, finds getAuthGoogle already false and returns without the logout dialog.
     * Turning off also clears the Drive-use and Drive auto-save flags, so no auto-save stays on
     * without a linked account.
     */
    private void setGoogleAuth(boolean enable) {

        useDrive = enable;

        PrefHelper.getInstance(getActivity()).setAuthGoogle(useDrive);
        driveSwitch.setChecked(useDrive);

        // 로그아웃하면 구글드라이브 자동저장 기능을 false로 바꿔주어야한다.
        if(!useDrive){
            PrefHelper.getInstance(getActivity()).setGoogleDriveIsUse(false);
            PrefHelper.getInstance(getActivity()).setAutoSaveGoogleDrive(false);
        }

    }
    /**
     * Listens for the OCR-use change broadcast so the calendar section can appear or vanish while
     * this screen is open.
     */
    private BroadcastReceiver ocrUseReceiver;

    /**
     * Sends a screen-view hit and swaps the action bar up icon to a back arrow; onDetach puts the
     * drawer icon back.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        NeoNoteApplication application = (NeoNoteApplication) getActivity().getApplication();
        mTracker = application.getDefaultTracker();
        mTracker.setScreenName(SettingAuthCenterFragment.class.getSimpleName());
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        ((BaseActivity)getActivity()).setActionBarUpButton(R.drawable.btn_back_down);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        ((BaseActivity)getActivity()).setActionBarUpButton(R.drawable.ic_navigation_drawer);
    }

    /**
     * Enable: on Android M and later, a missing GET_ACCOUNTS permission only triggers a request,
     * and onRequestPermissionsResult later runs the same steps. Otherwise it shows progress,
     * builds the credential with the stored account name and the Drive client, and continues in
     * haveGooglePlayServices. Disable clears the stored account and logs out QuickAddControl and
     * DriveUploadCtrl, but leaves the preference and switch to setGoogleAuth.
     */
    private void setGoogleDrive(boolean enable) {

        if( enable ){

            if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {

                int accountPermission = ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.GET_ACCOUNTS);

                if( accountPermission == PackageManager.PERMISSION_DENIED ) {
                    List<String> permissionList = new ArrayList<String>();
                    permissionList.add(android.Manifest.permission.GET_ACCOUNTS);

                    // Result code 112 routes the answer back to the Drive branch of
                    // onRequestPermissionsResult.
                    requestPermissions((String[]) permissionList.toArray(new String[permissionList.size()]), REQ_ACCOUNT_GD_PERMISSION);
                } else {
                    if( !mDialog.isShowing() ){
                        mDialog.show();
                    }

                    // The same two scopes, Drive and calendar, are requested on every path in this
                    // class and in the token request string.
                    List<String> scopes = new ArrayList<String>();
                    scopes.add(DriveScopes.DRIVE);
                    scopes.add("https://www.googleapis.com/auth/calendar");
                    credential = GoogleAccountCredential.usingOAuth2(getActivity(), scopes);
                    // If no account name is stored, it stays null and haveGooglePlayServices opens
                    // the account chooser instead of fetching a token.
                    credential.setSelectedAccountName(PrefHelper.getInstance(getActivity()).getDriveAccountName());
                    service = new Drive.Builder(httpTransport, jsonFactory, credential)
                            .setApplicationName(getResources().getString(R.string.app_name))
                            .build();

                    haveGooglePlayServices(TYPE_GOOGLE_SERVICE_DRIVE);
                }
            } else {
                if( !mDialog.isShowing() ){
                    mDialog.show();
                }

                List<String> scopes = new ArrayList<String>();
                scopes.add(DriveScopes.DRIVE);
                scopes.add("https://www.googleapis.com/auth/calendar");
                credential = GoogleAccountCredential.usingOAuth2(getActivity(), scopes);
                credential.setSelectedAccountName(PrefHelper.getInstance(getActivity()).getDriveAccountName());
                service = new Drive.Builder(httpTransport, jsonFactory, credential)
                        .setApplicationName(getResources().getString(R.string.app_name))
                        .build();

                haveGooglePlayServices(TYPE_GOOGLE_SERVICE_DRIVE);
            }
        } else {
            // set account
            PrefHelper.getInstance(getActivity()).setDriveAccountName(null);
            QuickAddControl.getInstance(getContext()).logout();
            DriveUploadCtrl.getInstance(getContext()).logout();
            credential = null;
            service = null;
        }
    }

    /**
     * Preference first, then switch: unchecking fires the calendar listener, which sees the
     * preference already false and returns without its confirmation dialog. This is used for
     * rollbacks on failure and to clear Google Calendar when Outlook is chosen.
     */
    private void setUseGoogleCalendar(boolean useGoogleCalendar){
        PrefHelper.getInstance(getActivity()).setUseGoogleCalendar(useGoogleCalendar);
        googleCalendarSwitch.setChecked(useGoogleCalendar);
    }

    /**
     * Same ordering as setUseGoogleCalendar. A programmatic uncheck makes the Outlook listener
     * return early, so no OutlookCalendar_Off event is sent for it.
     */
    private void setUseOutlookCalendar(boolean useOutlookCalendar){
        PrefHelper.getInstance(getActivity()).setUseOutlookCalendar(useOutlookCalendar);
        outlookCalendarSwitch.setChecked(useOutlookCalendar);
    }

    /**
     * Calendar counterpart of setGoogleDrive. It builds the Calendar client and uses request code
     * 113 and the calendar request type. Disable only drops the shared credential and the client;
     * it leaves the stored account name and Drive logins alone.
     */
    private void setGoogleCalendar(boolean enable){
        if( enable ){

            if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {

                int accountPermission = ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.GET_ACCOUNTS);

                if( accountPermission == PackageManager.PERMISSION_DENIED ) {

                    List<String> permissionList = new ArrayList<String>();
                    permissionList.add(android.Manifest.permission.GET_ACCOUNTS);

                    // Code 113 sends the answer to the calendar branch of
                    // onRequestPermissionsResult.
                    requestPermissions((String[]) permissionList.toArray(new String[permissionList.size()]), REQ_ACCOUNT_GOOGLE_CALENDAR_PERMISSION);

                } else {
                    if( !mDialog.isShowing() ){
                        mDialog.show();
                    }

                    List<String> scopes = new ArrayList<String>();
                    scopes.add(DriveScopes.DRIVE);
                    scopes.add("https://www.googleapis.com/auth/calendar");
                    credential = GoogleAccountCredential.usingOAuth2(getActivity(), scopes);
                    credential.setSelectedAccountName(PrefHelper.getInstance(getActivity()).getDriveAccountName());
                    calendarService = new Calendar.Builder(httpTransport, jsonFactory, credential)
                            .setApplicationName(getResources().getString(R.string.app_name))
                            .build();

                    haveGooglePlayServices(TYPE_GOOGLE_SERVICE_CALENDAR);
                }
            } else {

                if( !mDialog.isShowing() ){
                    mDialog.show();
                }

                List<String> scopes = new ArrayList<String>();
                scopes.add(DriveScopes.DRIVE);
                scopes.add("https://www.googleapis.com/auth/calendar");
                credential = GoogleAccountCredential.usingOAuth2(getActivity(), scopes);
                credential.setSelectedAccountName(PrefHelper.getInstance(getActivity()).getDriveAccountName());
                calendarService = new Calendar.Builder(httpTransport, jsonFactory, credential)
                        .setApplicationName(getResources().getString(R.string.app_name))
                        .build();

                haveGooglePlayServices(TYPE_GOOGLE_SERVICE_CALENDAR);
            }
        } else {
            credential = null;
            calendarService = null;
        }
    }

    /**
     * Resumes the chain that asked for GET_ACCOUNTS. A grant repeats the credential and client
     * setup exactly as the enable path would have. A denial shows a toast and rolls back through
     * setGoogleAuth(false) or setUseGoogleCalendar(false), which also unchecks the switch.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if( requestCode == REQ_ACCOUNT_GD_PERMISSION ) {
            // Android can deliver an empty result array when the request is interrupted, so the
            // length check keeps that case on the denial branch.
            if( grantResults != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
                if( !mDialog.isShowing() ){
                    mDialog.show();
                }

                List<String> scopes = new ArrayList<String>();
                scopes.add(DriveScopes.DRIVE);
                scopes.add("https://www.googleapis.com/auth/calendar");
                credential = GoogleAccountCredential.usingOAuth2(getActivity(), scopes);
                credential.setSelectedAccountName(PrefHelper.getInstance(getActivity()).getDriveAccountName());
                service = new Drive.Builder(httpTransport, jsonFactory, credential)
                        .setApplicationName(getResources().getString(R.string.app_name))
                        .build();

                haveGooglePlayServices(TYPE_GOOGLE_SERVICE_DRIVE);
            } else {
                CommonUtils.showToast(getActivity(), R.string.permission_gd_account);

                // Because the preference is written false before the switch unchecks, the Drive
                // listener returns early here and no logout dialog appears.
                setGoogleAuth(false);
            }
        } else if( requestCode == REQ_ACCOUNT_GOOGLE_CALENDAR_PERMISSION ) {
            if( grantResults != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
                if( !mDialog.isShowing() ){
                    mDialog.show();
                }

                List<String> scopes = new ArrayList<String>();
                scopes.add(DriveScopes.DRIVE);
                scopes.add("https://www.googleapis.com/auth/calendar");
                credential = GoogleAccountCredential.usingOAuth2(getActivity(), scopes);
                credential.setSelectedAccountName(PrefHelper.getInstance(getActivity()).getDriveAccountName());
                calendarService = new Calendar.Builder(httpTransport, jsonFactory, credential)
                        .setApplicationName(getResources().getString(R.string.app_name))
                        .build();

                haveGooglePlayServices(TYPE_GOOGLE_SERVICE_CALENDAR);
            } else {
                CommonUtils.showToast(getActivity(), R.string.permission_google_calendar_account);

                setUseGoogleCalendar(false);
            }
        }
    }

    /**
     * Order matters here: mDialog must exist before setGoogleDrive(true), which may show it. If
     * Drive was on, the token check restarts on every view creation. Its result arrives later in
     * onPostExecute, after init has bound the switches.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mActivity = getActivity();

        View rootView = inflater.inflate(R.layout.view_setting_auth_center, container, false);

        mDialog = new ExProgressDialog(getActivity());
        mDialog.setCancelable(true);

        useDrive = PrefHelper.getInstance(getActivity()).getAuthGoogle();

        if( useDrive ) {
            // Drive switch is still unbound here; setGoogleDrive only starts the chain, and switch
            // updates happen in its later callbacks.
            firstCheck = true;
            setGoogleDrive(true);
        }

        init(rootView);

        // onCreateView can run more than once for the same fragment instance, for example when the
        // view is rebuilt from the back stack, so the earlier receiver is removed before a new one
        // is registered.
        if( ocrUseReceiver != null ) {
            getActivity().unregisterReceiver(ocrUseReceiver);
        }
        // Receiver that shows or hides the five calendar views when the OCR-use broadcast arrives,
        // using the OCR-user preference at that moment.
        ocrUseReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if(intent.getAction().equals("kr.dravevel.neonote.broadcast.action.pen_ocr_use_change")) {

                    if(PrefHelper.getInstance(getActivity()).getOCRUser()) {
                        set_calendar_tv.setVisibility(View.VISIBLE);
                        set_google_calendar_layout.setVisibility(View.VISIBLE);
                        set_google_calendar_line.setVisibility(View.VISIBLE);
                        set_outlook_calendar_layout.setVisibility(View.VISIBLE);
                        set_outlook_calendar_line.setVisibility(View.VISIBLE);
                    } else {
                        set_calendar_tv.setVisibility(View.GONE);
                        set_google_calendar_layout.setVisibility(View.GONE);
                        set_google_calendar_line.setVisibility(View.GONE);
                        set_outlook_calendar_layout.setVisibility(View.GONE);
                        set_outlook_calendar_line.setVisibility(View.GONE);
                    }
                }
            }
        };

        IntentFilter ocrFilter = new IntentFilter();
        ocrFilter.addAction("kr.dravevel.neonote.broadcast.action.pen_ocr_use_change");
        getActivity().registerReceiver(ocrUseReceiver, ocrFilter);

        // This is set after init has attached the listener, so a true value fires it: progress is
        // shown, getAuthMsa reads true, and the dialog is dismissed without starting a login.
        microsoftSwitch.setChecked(PrefHelper.getInstance(getContext()).getAuthMsa());

        return rootView;
    }

    /**
     * Binds the views, hides the calendar section for non-OCR users, and gives each switch its
     * starting state. The Adobe, Drive and Evernote switches are set before their listeners are
     * attached, so restoring state does not start a login or logout.
     */
    private void init( View rootView ) {
        driveSwitch = (Switch)rootView.findViewById(R.id.set_drive_switch);
        adobeSwitch = (Switch)rootView.findViewById(R.id.set_adobe_switch);
        evernoteSwitch = (Switch)rootView.findViewById(R.id.set_evernote_switch);
        microsoftSwitch = (Switch)rootView.findViewById(R.id.set_microsoft_switch);
        googleCalendarSwitch =(Switch)rootView.findViewById(R.id.set_google_calendar_switch);
        outlookCalendarSwitch = (Switch)rootView.findViewById(R.id.set_outlook_calendar_switch);
        set_outlook_calendar_layout = (LinearLayout)rootView.findViewById(R.id.set_outlook_calendar_layout);
        set_calendar_tv = (TextView)rootView.findViewById(R.id.set_calendar_tv);
        set_google_calendar_layout = (LinearLayout)rootView.findViewById(R.id.set_google_calendar_layout);
        set_google_calendar_line = rootView.findViewById(R.id.set_google_calendar_line);
        set_outlook_calendar_line = rootView.findViewById(R.id.set_outlook_calendar_line);

        // Starting visibility only; ocrUseReceiver changes it later.
        if(!PrefHelper.getInstance(mActivity).getOCRUser()) {
            set_calendar_tv.setVisibility(View.GONE);
            set_google_calendar_layout.setVisibility(View.GONE);
            set_google_calendar_line.setVisibility(View.GONE);
            set_outlook_calendar_layout.setVisibility(View.GONE);
            set_outlook_calendar_line.setVisibility(View.GONE);
        }

        mUXAuthManager = AdobeUXAuthManager.getSharedAuthManager();
        // Set before the listener exists, so an already authenticated account does not open
        // AdobeAuthActivity.
        adobeSwitch.setChecked(mUXAuthManager.isAuthenticated());

        // On opens AdobeAuthActivity; onResume later resyncs the switch from isAuthenticated. Off
        // logs out and, only if Adobe auto-save was on, cancels the running sync, clears the flag
        // and broadcasts the auto-save change.
        adobeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean enable) {
                if( enable ) {
                    Intent intent = new Intent(getActivity(), AdobeAuthActivity.class);
                    getActivity().startActivity(intent);
                } else {
                    mUXAuthManager.logout();

                    if( PrefHelper.getInstance(getContext()).getAutoSaveAdobe() ){

                        AdobeSynchronizationCtrl.getInstance(getActivity()).cancel();
                        PrefHelper.getInstance(getContext()).setAutoSaveAdobe(false);

                        Intent changeIntent = new Intent("kr.dravevel.neonote.broadcast.action.auto_save_change");
                        getActivity().sendBroadcast(changeIntent);
                    }

                }

            }
        });

        // Starting state from useDrive, set before the listener so it does not restart the chain
        // that onCreateView may already have begun.
        driveSwitch.setChecked(useDrive);
        // On writes the auth preference true before the token chain starts; each failure path sets
        // it back through setGoogleAuth(false). Off asks for confirmation in a dialog.
        driveSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean enable) {

                NLog.d("driveSwitch setOnCheckedChangeListener b=" + enable);

                if( enable ) {

                    PrefHelper.getInstance(getActivity()).setAuthGoogle(true);
                    setGoogleDrive(true);

                } else {

                    // Guard for programmatic unchecks: setGoogleAuth(false) has already written
                    // false, so those calls skip the dialog.
                    if( !PrefHelper.getInstance(getActivity()).getAuthGoogle() ) return;

                    AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                    builder.setTitle(R.string.gd_logout_title);

                    // When Google Calendar is in use, the message warns that it goes off too.
                    // Otherwise it names the stored account.
                    String message = "";

                    if( PrefHelper.getInstance(getActivity()).getUseGoogleCalendar() ) {
                        message = getString(R.string.gd_logout_with_calendar_msg);
                    } else {
                        message = getString(R.string.gd_logout_msg, PrefHelper.getInstance(mActivity).getDriveAccountName());
                    }

                    builder.setMessage(message);
                    builder.setPositiveButton(R.string.ok,new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            // Any running Drive auto-save sync is cancelled and the flag cleared
                            // before the account is dropped. Only then is the change broadcast.
                            if( PrefHelper.getInstance(getContext()).getAutoSaveGoogleDrive() ){

                                DriveUploadCtrl.getInstance(getContext()).cancelSync();
                                PrefHelper.getInstance(getContext()).setAutoSaveGoogleDrive(false);

                                Intent changeIntent = new Intent("kr.dravevel.neonote.broadcast.action.auto_save_change");
                                getActivity().sendBroadcast(changeIntent);
                            }

                            // Drive is torn down first: the account, the logouts and the
                            // preference. Calendar follows because it relies on the same shared
                            // credential and stored account name.
                            setGoogleDrive(false);
                            setGoogleAuth(false);

                            setGoogleCalendar(false);
                            setUseGoogleCalendar(false);
                            googleCalendarSwitch.setChecked(false);

                            // Removes the Drive drawer entry and broadcasts the Drive-use change.
                            changeDrawMenu(false);

                            String connectedDevice = "";
                            if (ServiceBindingHelper.isDeviceConnected()) {
                                connectedDevice += ServiceBindingHelper.getConnectedDevice();
                            }

                            HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder();
                            builder.setCategory("Setting_Change");
                            builder.setAction("GoogleDrive_Off");
                            builder.setLabel(connectedDevice);
                            mTracker.send(builder.build());
                        }
                    });
                    builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            // Re-checking fires the listener's enable branch, which sets the
                            // preference true and runs setGoogleDrive(true) again, so the token
                            // check repeats.
                            driveSwitch.setChecked(true);

                    }
                    });

                    // Not cancelable, so a back press cannot close the dialog while the switch
                    // shows off and the preference is still on; the user must pick one of the two
                    // buttons.
                    builder.setCancelable(false);
                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
            }
        });

        // Starting state from the Evernote account check, set before the listener is attached.
        evernoteSwitch.setChecked(EvernoteAccountCtrl.getInstance().CheckAccount());
        evernoteSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean enable) {

                // The switch is resynced from CheckAccount in onResume, so its state follows the
                // account check rather than this tap.
                if( enable ) {
                    EvernoteAccountCtrl.getInstance().Login(getActivity());
                } else {

                    // Sync is cancelled and the flag cleared before logout; the broadcast goes out
                    // only when Evernote sync was actually on.
                    if( PrefHelper.getInstance(getContext()).getEvernoteSync() ){

                        EvernoteSynchronizationCtrl.getInstance().cancelSync();
                        PrefHelper.getInstance(getActivity()).setEvernoteSync(false);

                        Intent changeIntent = new Intent("kr.dravevel.neonote.broadcast.action.auto_save_change");
                        getActivity().sendBroadcast(changeIntent);
                    }

                    EvernoteAccountCtrl.getInstance().Logout();
                    PrefHelper.getInstance(getActivity()).setEvernoteUserName(null);
                }

            }
        });

        // microsoft account switch
        microsoftSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {

                if( !mDialog.isShowing() ) {
                    mDialog.show();
                }

                if( b ) {

                    boolean authMsa = PrefHelper.getInstance(getContext()).getAuthMsa();
                    // A login only starts when the preference says the user is logged out. A
                    // programmatic check after a login, or a re-check after a cancelled logout,
                    // finds true and just dismisses the progress.
                    if( !authMsa ) {
                        MsGraphCtrl.getInstance(getActivity().getApplicationContext()).login(getActivity(), new AuthenticationCallback() {
                            @Override
                            public void onSuccess(AuthenticationResult authenticationResult) {
                                NLog.d("loginAndBuildClient success");
                                NLog.d("loginAndBuildClient success getUser :getName=" + authenticationResult.getAccount().getUsername());

                                mDialog.dismiss();

                                // The preference is written before setChecked(true), so the
                                // listener call it triggers takes the already-logged-in branch.
                                PrefHelper.getInstance(getContext()).setAuthMsa(true);
                                microsoftSwitch.setChecked(true);
                            }

                            @Override
                            public void onError(MsalException e) {

                                NLog.d("loginAndBuildClient onError :" + e.getMessage());

                                mDialog.dismiss();

                                // Unchecking fires this listener's off branch, which runs the
                                // logout steps.
                                microsoftSwitch.setChecked(false);

                                e.printStackTrace();
                            }

                            @Override
                            public void onCancel() {
                                NLog.d("loginAndBuildClient onCancel ");
                                mDialog.dismiss();

                                microsoftSwitch.setChecked(false);

                            }
                        });
                    } else {
                        mDialog.dismiss();
                    }

                } else {

                    // Outlook calendar depends on this login, so when it is in use the logout is
                    // confirmed first. Otherwise the same logout steps run directly in the else
                    // branch.
                    if( PrefHelper.getInstance(getActivity()).getUseOutlookCalendar() ){

                        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                        builder.setTitle(R.string.microsoft_logout_title);
                        String message = "";

                        // Inside this branch the preference is already true, so the message is
                        // always the with-calendar text.
                        message = PrefHelper.getInstance(getActivity()).getUseOutlookCalendar() ?
                                getString(R.string.microsoft_logout_with_calendar_msg) : "";

                        builder.setMessage(message);
                        builder.setPositiveButton(R.string.ok,new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // microsoft one note
                                MsGraphCtrl.getInstance(getContext()).logout();

                                if(PrefHelper.getInstance(getContext()).getAutoSaveOneNote()){
                                    OneNoteCtrl.getInstance().cancel(getContext());
                                    PrefHelper.getInstance(getContext()).setAutoSaveOneNote(false);

                                    Intent changeIntent = new Intent("kr.dravevel.neonote.broadcast.action.auto_save_change");
                                    getActivity().sendBroadcast(changeIntent);
                                }

                                mDialog.dismiss();

                                PrefHelper.getInstance(getContext()).setAuthMsa(false);

                                NLog.d("logout success");

                                // Writes the Outlook preference false before unchecking its
                                // switch, so the Outlook listener returns early.
                                setUseOutlookCalendar(false);
                            }
                        });
                        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                mDialog.dismiss();
                                // Re-checking fires the on branch of this listener, which finds
                                // getAuthMsa still true and only dismisses the progress.
                                microsoftSwitch.setChecked(true);
                            }
                        });

                        // Not cancelable, for the same reason as the Drive logout dialog: the
                        // switch and the preference must not drift apart.
                        builder.setCancelable(false);
                        AlertDialog dialog = builder.create();
                        dialog.show();

                    } else {

                        // microsoft one note
                        MsGraphCtrl.getInstance(getContext()).logout();

                        if(PrefHelper.getInstance(getContext()).getAutoSaveOneNote()){
                            OneNoteCtrl.getInstance().cancel(getContext());
                            PrefHelper.getInstance(getContext()).setAutoSaveOneNote(false);

                            Intent changeIntent = new Intent("kr.dravevel.neonote.broadcast.action.auto_save_change");
                            getActivity().sendBroadcast(changeIntent);
                        }

                        mDialog.dismiss();
                        PrefHelper.getInstance(getContext()).setAuthMsa(false);
                        NLog.d("logout success");

                        setUseOutlookCalendar(false);
                    }
                }
            }
        });


        // On writes the use preference true and starts the token chain with the calendar request
        // type; its failures call setUseGoogleCalendar(false). Off asks for confirmation.
        googleCalendarSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {

                NLog.d("googleCalendarSwitch setOnCheckedChangeListener isChecked=" + isChecked);

                if(isChecked) {

                    setUseGoogleCalendar(true);
                    setGoogleCalendar(true);

                } else {

                    // Programmatic unchecks from setUseGoogleCalendar(false) arrive with the
                    // preference false and skip the dialog. This covers the Outlook path clearing
                    // Google Calendar.
                    if( !PrefHelper.getInstance(getActivity()).getUseGoogleCalendar() ) return;

                    AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                    builder.setTitle(R.string.google_calendar_logout_title);
                    // Names the stored Drive account, since the calendar chain uses that same
                    // stored account.
                    String message = getString(R.string.google_calendar_logout_msg, PrefHelper.getInstance(mActivity).getDriveAccountName());

                    builder.setMessage(message);
                    builder.setPositiveButton(R.string.ok,new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Drops only the credential and the Calendar client and clears the
                            // preference; the Drive preference and stored account stay as they
                            // are.
                            setGoogleCalendar(false);
                            setUseGoogleCalendar(false);

                            String connectedDevice = "";
                            if (ServiceBindingHelper.isDeviceConnected()) {
                                connectedDevice += ServiceBindingHelper.getConnectedDevice();
                            }

                            HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder();
                            builder.setCategory("Setting_Change");
                            builder.setAction("GoogleCalendar_Off");
                            builder.setLabel(connectedDevice);
                            mTracker.send(builder.build());
                        }
                    });
                    builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            // Re-checking runs the enable branch again, restarting the calendar
                            // token chain.
                            googleCalendarSwitch.setChecked(true);
                        }
                    });

                    builder.setCancelable(false);
                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
            }
        });

        // If the Microsoft account is logged in, on just sets the Outlook preference and clears
        // Google Calendar. Otherwise it logs in first and does the same on success. Only this
        // login path sends the OutlookCalendar_On event.
        outlookCalendarSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {

                NLog.d("outlookCalendarSwitch setOnCheckedChangeListener isChecked=" + isChecked);

                if(isChecked) {

                    boolean isLogin = PrefHelper.getInstance(getContext()).getAuthMsa();

                    if( isLogin ) {

                        setUseOutlookCalendar(true);

                        // Clears Google Calendar to keep the two calendars exclusive. Its switch's
                        // listener returns early because the preference is already false, so no
                        // dialog appears.
                        setUseGoogleCalendar(false);

                    } else {

                        if( !mDialog.isShowing() ) {
                            mDialog.show();
                        }

                        MsGraphCtrl.getInstance(getActivity().getApplicationContext()).login(getActivity(), new AuthenticationCallback() {
                            @Override
                            public void onSuccess(AuthenticationResult authenticationResult) {

                                NLog.d("loginAndBuildClient success");
                                NLog.d("loginAndBuildClient success getUser :getName=" + authenticationResult.getAccount().getUsername());

                                mDialog.dismiss();

                                PrefHelper.getInstance(getContext()).setAuthMsa(true);
                                // Because the preference is written first, checking the Microsoft
                                // switch re-enters its listener, which finds getAuthMsa true and
                                // only dismisses the progress.
                                microsoftSwitch.setChecked(true);

                                setUseOutlookCalendar(true);
                                setUseGoogleCalendar(false);

                                String connectedDevice = "";
                                if (ServiceBindingHelper.isDeviceConnected()) {
                                    connectedDevice += ServiceBindingHelper.getConnectedDevice();
                                }

                                HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder();
                                builder.setCategory("Setting_Change");
                                builder.setAction("OutlookCalendar_On");
                                builder.setLabel(connectedDevice);
                                mTracker.send(builder.build());
                            }

                            @Override
                            public void onError(MsalException e) {

                                NLog.d("loginAndBuildClient onError :" + e.getMessage());

                                mDialog.dismiss();

                                // Both switches return to off. Unchecking the Microsoft switch
                                // also runs that switch's off branch.
                                microsoftSwitch.setChecked(false);
                                outlookCalendarSwitch.setChecked(false);

                                e.printStackTrace();
                            }

                            @Override
                            public void onCancel() {

                                NLog.d("loginAndBuildClient onCancel ");

                                mDialog.dismiss();

                                microsoftSwitch.setChecked(false);
                                outlookCalendarSwitch.setChecked(false);
                            }
                        });
                    }

                } else {

                    // Programmatic unchecks from setUseOutlookCalendar(false) arrive with the
                    // preference already false and stop here, without an analytics event.
                    if( !PrefHelper.getInstance(getActivity()).getUseOutlookCalendar() ) return;

                    setUseOutlookCalendar(false);

                    String connectedDevice = "";
                    if (ServiceBindingHelper.isDeviceConnected()) {
                        connectedDevice += ServiceBindingHelper.getConnectedDevice();
                    }

                    HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder();
                    builder.setCategory("Setting_Change");
                    builder.setAction("OutlookCalendar_Off");
                    builder.setLabel(connectedDevice);
                    mTracker.send(builder.build());
                }
            }
        });
    }

    /**
     * Progress is dismissed for every result first, then shown again only on the paths that start
     * another token fetch. A chooser OK stores the picked account in both the credential and the
     * preferences before fetching. Error codes roll back only on RESULT_CANCELED, and a consent OK
     * retries the chain.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {

        if( mDialog.isShowing() ){
            mDialog.dismiss();
        }

        if( requestCode == REQUEST_CODE_RESOLUTION) {
            if( resultCode == Activity.RESULT_OK ) {
                // The chooser returns the picked name under AccountManager.KEY_ACCOUNT_NAME; it is
                // also stored so later enables skip the chooser.
                String accountName = data.getExtras().getString(AccountManager.KEY_ACCOUNT_NAME);
                credential.setSelectedAccountName(accountName);
                PrefHelper.getInstance(getActivity()).setDriveAccountName(accountName);

                if( mDialog != null && !mDialog.isShowing() ){
                    mDialog.show();
                }
                getAndUseAuthTokenInAsyncTask(TYPE_GOOGLE_SERVICE_DRIVE);
            } else {

                setGoogleAuth(false);
            }

        } else if( requestCode == REQUEST_CODE_CALENDAR_RESOLUTION) {
            if( resultCode == Activity.RESULT_OK ) {
                String accountName = data.getExtras().getString(AccountManager.KEY_ACCOUNT_NAME);
                credential.setSelectedAccountName(accountName);
                PrefHelper.getInstance(getActivity()).setDriveAccountName(accountName);

                if( mDialog != null && !mDialog.isShowing() ){
                    mDialog.show();
                }
                getAndUseAuthTokenInAsyncTask(TYPE_GOOGLE_SERVICE_CALENDAR);
            } else {

                setUseGoogleCalendar(false);
            }

        } else if( requestCode == REQUEST_CODE_ERROR ) {
            // Only a cancelled Play-services resolution rolls Drive back; any other result leaves
            // the preference as it is.
            if( resultCode == Activity.RESULT_CANCELED ) {
                setGoogleAuth(false);
            }
        } else if( requestCode == REQUEST_CODE_CALENDAR_ERROR ) {
            if( resultCode == Activity.RESULT_CANCELED ) {
                setUseGoogleCalendar(false);
            }
        } else if( requestCode == REQUEST_CODE_AUTH_EXCEPTION ) {
            if( resultCode == Activity.RESULT_OK ) {
                // The credential now has an account, so haveGooglePlayServices goes straight to a
                // new token request rather than to the chooser.
                haveGooglePlayServices(TYPE_GOOGLE_SERVICE_DRIVE);
            } else {
                setGoogleAuth(false);
            }

        } else if( requestCode == REQUEST_CODE_CALENDAR_AUTH_EXCEPTION ) {
            if( resultCode == Activity.RESULT_OK ) {
                haveGooglePlayServices(TYPE_GOOGLE_SERVICE_CALENDAR);
            } else {
                setUseGoogleCalendar(false);
            }

        }

        super.onActivityResult(requestCode, resultCode, data);

        NLog.d("SettingAuthCenterFragment requestCode=" + requestCode + "resultCode=" + resultCode);
    }

    /**
     * Chooses the next step from the credential alone: no selected account opens the chooser,
     * otherwise the token is fetched. Play-services problems only show up later as an exception
     * from getToken.
     */
    private void haveGooglePlayServices(int requestType) {
        if( credential.getSelectedAccountName() == null ) {
            chooseAccount(requestType);
        } else {
            getAndUseAuthTokenInAsyncTask(requestType);
        }

    }
    /**
     * The request code decides which branch of onActivityResult receives the picked account. Drive
     * uses 12 and every other type uses 15.
     */
    private void chooseAccount(int requestType) {

        if( requestType == TYPE_GOOGLE_SERVICE_DRIVE ) {
            startActivityForResult(credential.newChooseAccountIntent(), REQUEST_CODE_RESOLUTION);
        } else {
            startActivityForResult(credential.newChooseAccountIntent(), REQUEST_CODE_CALENDAR_RESOLUTION);
        }
    }

    /**
     * doInBackground makes the blocking token call. onPostExecute posts two steps: on success it
     * sets the matching preference and sends the On event, and when an error message is set it
     * rolls back and shows an alert. A recoverable or Play-services exception leaves success false
     * and error null, so neither step runs; the flow continues through the screen or dialog that
     * the exception handler opened.
     */
    private void getAndUseAuthTokenInAsyncTask(final int requestType) {
        AsyncTask<Void, Void, AsyncResultObject> task = new AsyncTask<Void, Void, AsyncResultObject>() {
            @Override
            protected AsyncResultObject doInBackground(final Void... params) {
                // Once the fragment is detached there is no Context for getToken, so no result
                // object is built.
                if( getActivity() == null ) return null;
                return getAndUseAuthTokenBlocking(requestType);
            }

            @Override
            protected void onPostExecute(AsyncResultObject result) {
                super.onPostExecute(result);

                final AsyncResultObject asyncResult = result;
                if( getActivity() == null ) return;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if( mDialog.isShowing() ){
                            mDialog.dismiss();
                        }

                        if( asyncResult.success ) {
                            // Only a successful token clears the flag set when onCreateView found
                            // Drive already on.
                            if( firstCheck ){
                                firstCheck = false;
                            }

                            if(requestType == TYPE_GOOGLE_SERVICE_DRIVE) {
                                setGoogleAuth(true);
                            } else {

                                // Calendar success also checks the Drive switch when Drive is off.
                                // That fires the Drive listener's enable branch and starts a
                                // second token chain with the Drive request type. Outlook is then
                                // cleared so that only one calendar stays on.
                                setUseGoogleCalendar(true);

                                if (!PrefHelper.getInstance(getActivity()).getAuthGoogle()) {
                                    driveSwitch.setChecked(true);
                                }

                                setUseOutlookCalendar(false);
                            }

                            String connectedDevice = "";
                            if (ServiceBindingHelper.isDeviceConnected()) {
                                connectedDevice += ServiceBindingHelper.getConnectedDevice();
                            }

                            HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder();
                            builder.setCategory("Setting_Change");

                            if(requestType == TYPE_GOOGLE_SERVICE_DRIVE) {
                                builder.setAction("GoogleDrive_On");
                            } else {
                                builder.setAction("GoogleCalendar_On");
                            }

                            builder.setLabel(connectedDevice);
                            mTracker.send(builder.build());
                        }
                    }
                });
                // The rollback and alert run only when getToken failed with an IOException or a
                // GoogleAuthException, the two catch blocks that set an error message.
                if( asyncResult.error == null ) return;
                if( getActivity() == null ) return;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        if(requestType == TYPE_GOOGLE_SERVICE_DRIVE) {
                            setGoogleAuth(false);
                        } else {
                            setUseGoogleCalendar(false);
                        }

                        CommonUtils.showAlert(getActivity(), asyncResult.error );
                    }
                });
            }

        };
        // On Honeycomb and later, execute() runs tasks one at a time on a serial executor. The
        // thread pool keeps this blocking call from waiting behind other AsyncTasks.
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
        } else {
            task.execute((Void) null);
        }
    }

    /**
     * Adds or removes the drawer item tagged googleDrive, then broadcasts the Drive-use change
     * whichever way it went.
     */
    private void changeDrawMenu(boolean isUse) {

        NLog.d("changeDrawMenu isUse=" + isUse);

        if( isUse ) {
            DrawerMenu.addGoogleMenu();
        } else {
            DrawerMenu.removeMenuByTag("googleDrive");
        }

        Intent intent = new Intent("kr.dravevel.neonote.broadcast.action.google_drive_use");
        getActivity().sendBroadcast(intent);
    }

    /**
     * Runs on the background thread. The token value is thrown away: success only records that
     * getToken returned without throwing. The catch order is needed because
     * GooglePlayServicesAvailabilityException extends UserRecoverableAuthException, which in turn
     * extends GoogleAuthException. Each must be caught before its parent, or the Play-services
     * dialog and consent screen would never open.
     */
    private AsyncResultObject getAndUseAuthTokenBlocking(int requestType) {
        AsyncResultObject object = new AsyncResultObject();
        try {
            if( requestType == TYPE_GOOGLE_SERVICE_DRIVE ) {
                // The scope string is the oauth2: prefix followed by space-separated scopes. Both
                // branches ask for the same Drive and calendar pair that the credential was built
                // with.
                String authToken = GoogleAuthUtil.getToken(getActivity(), credential.getSelectedAccount(), "oauth2: "+ DriveScopes.DRIVE + " https://www.googleapis.com/auth/calendar");
            } else {
                String authToken = GoogleAuthUtil.getToken(getActivity(), credential.getSelectedAccount(), "oauth2: "+ DriveScopes.DRIVE + " https://www.googleapis.com/auth/calendar");
            }

            object.success = true;
        }catch (GooglePlayServicesAvailabilityException playEx) {
            showGooglePlayServicesAvailabilityErrorDialog(playEx.getConnectionStatusCode(), requestType);
        } catch(UserRecoverableAuthException userRecoverableException) {

            if( requestType == TYPE_GOOGLE_SERVICE_DRIVE  ) {
                // The consent screen is started with a type-specific code. An OK result then
                // retries the chain through onActivityResult.
                startActivityForResult(userRecoverableException.getIntent(), REQUEST_CODE_AUTH_EXCEPTION);
            } else {
                startActivityForResult(userRecoverableException.getIntent(), REQUEST_CODE_CALENDAR_AUTH_EXCEPTION);
            }

        } catch(IOException transietnEx) {

            object.error = transietnEx.getMessage();
        } catch(GoogleAuthException authEx) {

            object.error = authEx.getMessage();
        }
        return object;
    }
    /**
     * Called from the background task, so the dialog is posted to the main thread. The cancel
     * listener rolls back the preference for the request type when the user cancels.
     */
    private void showGooglePlayServicesAvailabilityErrorDialog(final int connectionStatusCode, final int requestType) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if( requestType == TYPE_GOOGLE_SERVICE_DRIVE  ) {

                    // REQUEST_CODE_ERROR routes a resolution result to the Drive error branch of
                    // onActivityResult, which rolls back only on RESULT_CANCELED.
                    Dialog dialog = GooglePlayServicesUtil.getErrorDialog(connectionStatusCode, getActivity(), REQUEST_CODE_ERROR, new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface d) {
                            setGoogleAuth(false);
                        }
                    });
                    dialog.show();
                } else {

                    Dialog dialog = GooglePlayServicesUtil.getErrorDialog(connectionStatusCode, getActivity(), REQUEST_CODE_CALENDAR_ERROR, new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface d) {
                            setUseGoogleCalendar(false);
                        }
                    });
                    dialog.show();
                }
            }
        });
    }

    /**
     * Resyncs the switches after returning from a login screen or another activity. Their
     * listeners are attached by now, so a change here fires them. For example, a true calendar
     * preference on an unchecked switch starts the calendar token chain, while a false preference
     * on a checked switch reaches the listener guard and returns.
     */
    @Override
    public void onResume() {
        super.onResume();

        adobeSwitch.setChecked(mUXAuthManager.isAuthenticated());
        evernoteSwitch.setChecked(EvernoteAccountCtrl.getInstance().CheckAccount());
        googleCalendarSwitch.setChecked(PrefHelper.getInstance(getContext()).getUseGoogleCalendar());
        outlookCalendarSwitch.setChecked(PrefHelper.getInstance(getContext()).getUseOutlookCalendar());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the receiver that onCreateView registered on the activity.
        getActivity().unregisterReceiver(ocrUseReceiver);
    }
}
