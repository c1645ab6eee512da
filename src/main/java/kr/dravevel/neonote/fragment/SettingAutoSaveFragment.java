/*
 * Settings screen for automatic saving of notes to one cloud target (Evernote, Adobe Creative
 * Cloud, OneNote or Google Drive), with a Wi-Fi-only option. Each choice is stored through
 * PrefHelper, and the matching sync controller is started or cancelled. A switch change goes
 * through mCheckListener, which may first show a notice when Wi-Fi-only is off, then calls a
 * setUse method. That method either finishes at once or waits for a login, a runtime permission or
 * a Google account and token step. Those answers come back through onActivityResult,
 * onRequestPermissionsResult, the Evernote login broadcast or an MSAL callback. Each success path
 * unchecks the other three switches, which fires mCheckListener with false and turns those targets
 * off, so enabling one target disables the rest.
 */
package kr.dravevel.neonote.fragment;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.Activity;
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
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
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
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.microsoft.identity.client.AuthenticationCallback;
import com.microsoft.identity.client.AuthenticationResult;
import com.microsoft.identity.client.exception.MsalException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kr.dravevel.evernote.EvernoteAccountCtrl;
import kr.dravevel.evernote.EvernoteSynchronizationCtrl;
import kr.dravevel.neonote.NeoNoteApplication;
import kr.dravevel.neonote.R;
import kr.dravevel.neonote.app.AdobeAuthActivity;
import kr.dravevel.neonote.app.BaseActivity;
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
 * Must be hosted by a BaseActivity whose Application is NeoNoteApplication, because onAttach and
 * onDetach cast to those types.
 */
public class SettingAutoSaveFragment extends Fragment {

    public static final String TAG = "setting_autosave";


    /**
     * Request code for AdobeAuthActivity; onActivityResult enables Adobe sync on RESULT_OK and
     * clears it for any other result.
     */
    private static final int REQUEST_CODE_ADOBE_AUTH = 30;

    private Switch everNoteSwitch;
    private Switch adobeSwitch;
    private Switch onenoteSwitch;
    private Switch googledriveSwitch;
    private ExProgressDialog mDialog;
    /**
     * Analytics tracker taken from the application in onAttach; mCheckListener sends one
     * Setting_Change event through it per switch change.
     */
    public Tracker mTracker;

    /**
     * Shared Adobe auth manager fetched in onCreateView; setUseAdobe only asks it whether a user
     * is signed in.
     */
    private AdobeUXAuthManager mUXAuthManager;
    CheckBox    wifiCheckBox;
    TextView wifiTextView;
    /**
     * In-memory copies of the four stored auto-save choices, loaded in init and updated by every
     * enable and disable path; they feed setWifiView and must be kept in step with PrefHelper.
     */
    boolean mUseEvernote;
    boolean mUseAdobe;
    boolean mUseOneNote;
    boolean mUseGoogle;

    /**
     * Request codes passed to requestPermissions; onRequestPermissionsResult switches on them to
     * resume the Evernote or Adobe enable path.
     */
    private static final int REQ_EXTERNAL_EVERNOTE_PERMISSION = 244;
    private static final int REQ_EXTERNAL_ADOBE_PERMISSION = 245;
    private static final int REQ_EXTERNAL_ONENOTE_PERMISSION = 246;

    /**
     * Reports a screen view and swaps the action bar up icon to the back arrow; onDetach restores
     * the drawer icon, so the two must stay paired.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        NeoNoteApplication application = ((NeoNoteApplication) getActivity().getApplication());
        mTracker = NeoNoteApplication.getDefaultTracker();
        mTracker.setScreenName(SettingAutoSaveFragment.class.getSimpleName());
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        ((BaseActivity) getActivity()).setActionBarUpButton(R.drawable.btn_back_down);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        ((BaseActivity) getActivity()).setActionBarUpButton(R.drawable.ic_navigation_drawer);
    }


    /**
     * Registers evernoteLoginReceiver on the host activity for the Evernote login result
     * broadcast, so the receiver lives from onCreate to onDestroy rather than only while the view
     * exists.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        IntentFilter filter = new IntentFilter();
        filter.addAction("kr.dravevel.neonote.broadcast.action.evernote_auth_autosetting");
        getActivity().registerReceiver(this.evernoteLoginReceiver, filter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Must unregister the same receiver object from the same activity used in onCreate;
        // Context.unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered.
        getActivity().unregisterReceiver(this.evernoteLoginReceiver);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.view_setting_auto_save, container, false);

        mUXAuthManager = AdobeUXAuthManager.getSharedAuthManager();

        // One progress dialog is reused for the OneNote login and for the Google Drive account and
        // token steps; because it is cancelable, the user can close it with back while a step is
        // still running.
        mDialog = new ExProgressDialog(getActivity());

        mDialog.setCancelable(true);

        init(view);

        return view;
    }

    /**
     * Binds the views and loads the stored choices. Each switch is set checked before its listener
     * is attached, so restoring saved state runs no enable or disable work and sends no
     * broadcasts.
     */
    private void init(View vie)
    {
        everNoteSwitch = vie.findViewById(R.id.set_as_evernote_switch);
        adobeSwitch = vie.findViewById(R.id.set_as_adobeCC_switch);
        onenoteSwitch = vie.findViewById(R.id.set_as_onenote_switch);
        googledriveSwitch = vie.findViewById(R.id.set_as_googledrive_switch);
        wifiTextView = vie.findViewById(R.id.setting_googledrive_text);
        wifiCheckBox = vie.findViewById(R.id.setting_googledrive_checkbox);
        // Each stored choice is read once here; later changes update both PrefHelper and these
        // flags.
        mUseEvernote = PrefHelper.getInstance(getActivity()).getEvernoteSync();
        mUseAdobe = PrefHelper.getInstance(getActivity()).getAutoSaveAdobe();
        mUseOneNote = PrefHelper.getInstance(getActivity()).getAutoSaveOneNote();
        mUseGoogle = PrefHelper.getInstance(getActivity()).getAutoSaveGoogleDrive();

        everNoteSwitch.setChecked(mUseEvernote);
        everNoteSwitch.setOnCheckedChangeListener(mCheckListener);
        adobeSwitch.setChecked(mUseAdobe);
        adobeSwitch.setOnCheckedChangeListener(mCheckListener);
        onenoteSwitch.setChecked(mUseOneNote);
        onenoteSwitch.setOnCheckedChangeListener(mCheckListener);
        googledriveSwitch.setChecked(mUseGoogle);
        googledriveSwitch.setOnCheckedChangeListener(mCheckListener);

        // Wi-Fi-only is written straight to preferences on each change; since this listener is
        // attached before the setChecked below, restoring a stored true value also writes it back
        // once.
        wifiCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                PrefHelper.getInstance(SettingAutoSaveFragment.this.getActivity()).setAutoSaveWifiOnly(b);
            }

        });

        wifiCheckBox.setChecked(PrefHelper.getInstance(SettingAutoSaveFragment.this.getActivity()).getAutoSaveWifiOnly());

        // Example: with all four flags false the Wi-Fi checkbox is disabled; once any one target
        // is on it becomes enabled.
        setWifiView(mUseEvernote || mUseAdobe || mUseOneNote || mUseGoogle);
    }

    /**
     * Enables the Wi-Fi-only checkbox only when v is true; callers pass the OR of the four mUse
     * flags.
     */
    private void setWifiView(boolean v)
    {
        wifiCheckBox.setEnabled(v);
    }
    /**
     * Enabling requires an Evernote account; without one, Login is started and the outcome arrives
     * later through evernoteLoginReceiver. With an account on Android M and above,
     * WRITE_EXTERNAL_STORAGE is also needed; if it is denied, only the request is made and
     * onRequestPermissionsResult finishes the work. Disabling clears the stored choice and cancels
     * Evernote sync.
     */
    private void setUseEvernote(boolean use)
    {
        if( use ){

            if( EvernoteAccountCtrl.getInstance().CheckAccount() ) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {                                // 마시멜로이상일때

                    int permissionCheck = ContextCompat.checkSelfPermission(SettingAutoSaveFragment.this.getActivity(),
                            Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    List<String> permissionRequest = new ArrayList<String>();

                    // Nothing is stored on this branch; the choice is saved only when
                    // onRequestPermissionsResult sees REQ_EXTERNAL_EVERNOTE_PERMISSION granted.
                    if(permissionCheck == PackageManager.PERMISSION_DENIED)  {
                        if(permissionCheck == PackageManager.PERMISSION_DENIED)  permissionRequest.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);


                        requestPermissions(permissionRequest.toArray(new String[permissionRequest.size()]), REQ_EXTERNAL_EVERNOTE_PERMISSION);            // 동적으로 퍼미션을 요청한다.
                    }else{

                        // The choice is stored and sync started first. The setChecked(false) calls
                        // then fire mCheckListener for any other switch that was on, which runs
                        // that target's disable path.
                        PrefHelper.getInstance(SettingAutoSaveFragment.this.getActivity()).setEvernoteSync(true);
                        EvernoteSynchronizationCtrl.getInstance().startEvernoteSync();
                        mUseEvernote = true;
                        setWifiView(mUseOneNote || mUseEvernote || mUseAdobe || mUseGoogle);
                        adobeSwitch.setChecked(false);
                        onenoteSwitch.setChecked(false);
                        googledriveSwitch.setChecked(false);
                    }
                } else                     // 마시멜로이하일때
                {

                    // Below Android M, storage permission is granted at install time, so sync
                    // starts directly.
                    PrefHelper.getInstance(SettingAutoSaveFragment.this.getActivity()).setEvernoteSync(true);
                    EvernoteSynchronizationCtrl.getInstance().startEvernoteSync();

                    mUseEvernote = true;
                    setWifiView(mUseOneNote || mUseEvernote || mUseAdobe || mUseGoogle);
                    adobeSwitch.setChecked(false);
                    onenoteSwitch.setChecked(false);
                    googledriveSwitch.setChecked(false);
                }
            }else{
                // The login result is delivered to evernoteLoginReceiver, which either completes
                // enabling or unchecks the switch.
                EvernoteAccountCtrl.getInstance().Login(getActivity(),false);
            }

        }else{
            PrefHelper.getInstance(SettingAutoSaveFragment.this.getActivity()).setEvernoteSync(false);

            // Disabling stops any running Evernote sync in addition to clearing the stored choice.
            EvernoteSynchronizationCtrl.getInstance().cancelSync();
            mUseEvernote = false;
            setWifiView(mUseOneNote || mUseEvernote || mUseAdobe || mUseGoogle);
        }
    }
    /**
     * Follows the same shape as setUseEvernote, but sign-in status comes from mUXAuthManager. A
     * user who is not signed in is sent to AdobeAuthActivity, and its result is handled in
     * onActivityResult under REQUEST_CODE_ADOBE_AUTH.
     */
    private void setUseAdobe(boolean use)
    {
        if( use ){
            if( mUXAuthManager.isAuthenticated() ){

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {                                // 마시멜로이상일때

                    int permissionCheck = ContextCompat.checkSelfPermission(SettingAutoSaveFragment.this.getActivity(),
                            Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    List<String> permissionRequest = new ArrayList<String>();

                    if(permissionCheck == PackageManager.PERMISSION_DENIED)  {
                        if(permissionCheck == PackageManager.PERMISSION_DENIED)  permissionRequest.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);


                        // The answer arrives in onRequestPermissionsResult under
                        // REQ_EXTERNAL_ADOBE_PERMISSION.
                        requestPermissions(permissionRequest.toArray(new String[permissionRequest.size()]), REQ_EXTERNAL_ADOBE_PERMISSION);            // 동적으로 퍼미션을 요청한다.
                    }else{

                        PrefHelper.getInstance(SettingAutoSaveFragment.this.getActivity()).setAutoSaveAdobe(true);
                        AdobeSynchronizationCtrl.getInstance(SettingAutoSaveFragment.this.getActivity()).startAdobeSync();
                        mUseAdobe = true;
                        setWifiView(mUseOneNote || mUseEvernote || mUseAdobe || mUseGoogle);
                        // Unchecking the other switches runs their disable paths through
                        // mCheckListener.
                        everNoteSwitch.setChecked(false);
                        onenoteSwitch.setChecked(false);
                        googledriveSwitch.setChecked(false);
                    }
                } else                     // 마시멜로이하일때
                {

                    PrefHelper.getInstance(SettingAutoSaveFragment.this.getActivity()).setAutoSaveAdobe(true);
                    AdobeSynchronizationCtrl.getInstance(SettingAutoSaveFragment.this.getActivity()).startAdobeSync();
                    mUseAdobe = true;
                    setWifiView(mUseOneNote || mUseEvernote || mUseAdobe || mUseGoogle);
                    everNoteSwitch.setChecked(false);
                    onenoteSwitch.setChecked(false);
                    googledriveSwitch.setChecked(false);
                }
            }else{

                Intent intent = new Intent(getActivity(), AdobeAuthActivity.class);
                startActivityForResult(intent, REQUEST_CODE_ADOBE_AUTH);
            }
        }else{
            // Disabling cancels Adobe sync before clearing the stored choice.
            AdobeSynchronizationCtrl.getInstance(getActivity()).cancel();
            PrefHelper.getInstance(getActivity()).setAutoSaveAdobe(false);
            mUseAdobe = false;
            setWifiView(mUseOneNote || mUseEvernote || mUseAdobe || mUseGoogle);
        }

    }

    /**
     * Enabling shows the progress dialog. If PrefHelper holds no MSA auth flag, it logs in through
     * MsGraphCtrl; if the flag is set, OneNote is enabled at once. No storage permission is
     * checked on this path. Disabling cancels OneNote work and clears the stored choice.
     */
    private void setUseOneNote(boolean use)
    {
        if( use ){

            if( !mDialog.isShowing() )
                mDialog.show();

            // The stored auth flag, not a live token check, decides whether a login is needed.
            if( !PrefHelper.getInstance(getContext()).getAuthMsa() ) {
                MsGraphCtrl.getInstance(getContext()).login(getActivity(), new AuthenticationCallback() {
                    @Override
                    public void onSuccess(AuthenticationResult authenticationResult) {
                        NLog.d("loginAndBuildClient success");
                        NLog.d("loginAndBuildClient success getUser :getName=" + authenticationResult.getAccount().getUsername());

                        // Success stores both the auth flag and the auto-save choice, unchecks the
                        // other switches, and then starts OneNote work.
                        mDialog.dismiss();
                        PrefHelper.getInstance(SettingAutoSaveFragment.this.getContext()).setAuthMsa(true);
                        PrefHelper.getInstance(SettingAutoSaveFragment.this.getContext()).setAutoSaveOneNote(true);
                        mUseOneNote = true;
                        setWifiView(mUseOneNote || mUseEvernote || mUseAdobe || mUseGoogle);
                        everNoteSwitch.setChecked(false);
                        adobeSwitch.setChecked(false);
                        googledriveSwitch.setChecked(false);
                        OneNoteCtrl.getInstance().start(getContext());

                    }

                    @Override
                    public void onError(MsalException e) {
                        // On error, both stored flags are cleared. Unchecking onenoteSwitch fires
                        // mCheckListener with false, which also runs setUseOneNote(false) and
                        // cancels OneNote work; cancel below does the same.
                        mDialog.dismiss();

                        PrefHelper.getInstance(SettingAutoSaveFragment.this.getContext()).setAuthMsa(false);
                        PrefHelper.getInstance(SettingAutoSaveFragment.this.getContext()).setAutoSaveOneNote(false);
                        mUseOneNote = false;
                        setWifiView(mUseOneNote || mUseEvernote || mUseAdobe || mUseGoogle);
                        onenoteSwitch.setChecked(false);
                        NLog.d("loginAndBuildClient failure");
                    }

                    @Override
                    public void onCancel() {
                        mDialog.dismiss();

                        PrefHelper.getInstance(SettingAutoSaveFragment.this.getContext()).setAuthMsa(false);
                        PrefHelper.getInstance(SettingAutoSaveFragment.this.getContext()).setAutoSaveOneNote(false);
                        mUseOneNote = false;
                        setWifiView(mUseOneNote || mUseEvernote || mUseAdobe || mUseGoogle);
                        onenoteSwitch.setChecked(false);
                        // User canceled the authentication
                        NLog.d("loginAndBuildClient onCancel");
                    }
                });
            }else{
                // The dialog was shown just above, so it is dismissed here even though no login is
                // needed.
                mDialog.dismiss();
                PrefHelper.getInstance(getContext()).setAutoSaveOneNote(true);
                mUseOneNote = true;
                setWifiView(mUseOneNote || mUseEvernote || mUseAdobe || mUseGoogle);
                everNoteSwitch.setChecked(false);
                adobeSwitch.setChecked(false);
                googledriveSwitch.setChecked(false);
                OneNoteCtrl.getInstance().start(getContext());

            }
        }else{
            mUseOneNote = false;
            OneNoteCtrl.getInstance().cancel( getContext());
            PrefHelper.getInstance(getContext()).setAutoSaveOneNote(false);
            setWifiView(mUseOneNote || mUseEvernote || mUseAdobe || mUseGoogle);
        }
    }

    /**
     * On Android M and above, enabling needs GET_ACCOUNTS; if it is denied, the request goes out
     * and onRequestPermissionsResult repeats the credential setup once it is granted. Otherwise a
     * Drive-scoped credential is built with the stored account name, and haveGooglePlayServices
     * picks the next step. Unlike the other targets, the stored choice and mUseGoogle become true
     * only after a token has been obtained.
     */
    private void setUseGoogleDrive(boolean use)
    {
        if( use ){

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {                                // 마시멜로이상일때
                int permissionCheck = ContextCompat.checkSelfPermission(SettingAutoSaveFragment.this.getActivity(),
                        android.Manifest.permission.GET_ACCOUNTS);

                if(permissionCheck == PackageManager.PERMISSION_DENIED )  {
                    List<String> permissionRequest = new ArrayList<String>();
                    permissionRequest.add(Manifest.permission.GET_ACCOUNTS);


                    requestPermissions(permissionRequest.toArray(new String[permissionRequest.size()]), REQ_ACCOUNT_GD_PERMISSION);            // 동적으로 퍼미션을 요청한다.
                }else{

                    if( !mDialog.isShowing() )
                        mDialog.show();
                    // The saved account name may be null, in which case haveGooglePlayServices
                    // opens the account chooser.
                    credential = GoogleAccountCredential.usingOAuth2(getActivity(), Collections.singleton(DriveScopes.DRIVE));
                    credential.setSelectedAccountName(PrefHelper.getInstance(getActivity()).getDriveAccountName());
                    // The Drive client is built on the same credential, with the app name from
                    // resources as its application name.
                    service = new com.google.api.services.drive.Drive.Builder(httpTransport, jsonFactory, credential).setApplicationName(getResources().getString(R.string.app_name)).build();
                    haveGooglePlayServices();
                }
            } else                     // 마시멜로이하일때
            {
                if( !mDialog.isShowing() )
                    mDialog.show();
                credential = GoogleAccountCredential.usingOAuth2(getActivity(), Collections.singleton(DriveScopes.DRIVE));
                credential.setSelectedAccountName(PrefHelper.getInstance(getActivity()).getDriveAccountName());
                service = new com.google.api.services.drive.Drive.Builder(httpTransport, jsonFactory, credential).setApplicationName(getResources().getString(R.string.app_name)).build();
                haveGooglePlayServices();
            }

        }else{
            // Disabling drops the credential and the Drive client and cancels DriveUploadCtrl
            // sync; the Google auth flag in preferences is left as it was.
            credential = null;
            service = null;
            mUseGoogle = false;

            DriveUploadCtrl.getInstance(getContext()).cancelSync();

            PrefHelper.getInstance(getContext()).setAutoSaveGoogleDrive(false);
            setWifiView(mUseOneNote || mUseEvernote || mUseAdobe || mUseGoogle);
        }

    }

    /**
     * Drive client rebuilt from credential on each enable and set to null on disable.
     */
    private Drive service;

    /**
     * Transport and JSON factory come from the Google API client defaults and are shared by each
     * Drive client this fragment builds.
     */
    protected final HttpTransport httpTransport = com.google.api.client.googleapis.util.Utils.getDefaultTransport();
    protected final JsonFactory jsonFactory = com.google.api.client.googleapis.util.Utils.getDefaultJsonFactory();
    /**
     * Request codes for the account chooser, the Play Services error dialog and the recoverable
     * auth intent; onActivityResult resumes or resets the Google Drive flow for each of them.
     */
    private static final int REQUEST_CODE_RESOLUTION = 12;
    private static final int REQUEST_CODE_ERROR = 13;
    private static final int REQUEST_CODE_AUTH_EXCEPTION = 14;
    /**
     * Created in setUseGoogleDrive or on the GET_ACCOUNTS grant path; haveGooglePlayServices and
     * the token steps dereference it, so they must run only after one of those.
     */
    private GoogleAccountCredential credential;
    private static final int REQ_ACCOUNT_GD_PERMISSION = 112;


    /**
     * Opens the account chooser if credential has no account yet, and otherwise fetches a token.
     * onActivityResult calls it again to retry after the Play Services error dialog or a finished
     * consent step.
     */
    private void haveGooglePlayServices() {
        // check if there is already an account selected
        if (credential.getSelectedAccountName() == null) {
            // ask user to choose account

            chooseAccount();
        } else {
            getAndUseAuthTokenInAsyncTask();
        }
    }

    private void chooseAccount() {
        // The chosen account comes back in onActivityResult under REQUEST_CODE_RESOLUTION, read
        // from the KEY_ACCOUNT_NAME extra.
        startActivityForResult(credential.newChooseAccountIntent(), REQUEST_CODE_RESOLUTION);
    }

    /**
     * Runs getAndUseAuthTokenBlocking off the main thread because getToken blocks on the network.
     * onPostExecute then applies the result: success enables Google Drive, and a non-null error
     * resets it and shows an alert. A result with neither leaves the flow to the dialog or
     * activity started by the blocking call.
     */
    private void getAndUseAuthTokenInAsyncTask() {
        AsyncTask<Void, Void, AsyncResultObject> task = new AsyncTask<Void, Void, AsyncResultObject>() {
            @Override
            protected AsyncResultObject doInBackground(Void... params) {
               // Returns null when the fragment is no longer attached to an activity, since
               // getToken needs a context.
               if(getActivity() == null) return null; // fragment를 닫아버린경우

                return getAndUseAuthTokenBlocking();
            }

            @Override
            protected void onPostExecute(final AsyncResultObject result) {
                super.onPostExecute(result);

                // Stops here if the fragment has been detached by the time the token step
                // finishes.
                if(getActivity() == null) return;

                // onPostExecute already runs on the main thread, so runOnUiThread executes this
                // block immediately.
                getActivity().runOnUiThread( new Runnable(){
                    @Override
                    public void run() {
                        // The progress dialog is closed in every outcome, including when a Play
                        // Services dialog or an auth activity has taken over.
                        if( mDialog.isShowing() )
                            mDialog.dismiss();

                        if( result.success ) {

                            if( firstCheck ){
                                firstCheck = false;
                            }

                            // This is the only place that stores the Google auth flag and
                            // auto-save choice as true and starts the Drive sync; unchecking the
                            // other switches then disables whichever target was on.
                            PrefHelper.getInstance(SettingAutoSaveFragment.this.getActivity()).setAuthGoogle(true);
                            PrefHelper.getInstance(getActivity()).setAutoSaveGoogleDrive(true);
                            DriveUploadCtrl.getInstance(SettingAutoSaveFragment.this.getContext()).syncDrive();
                            mUseGoogle = true;
                            setWifiView(mUseOneNote || mUseEvernote || mUseAdobe || mUseGoogle);
                            everNoteSwitch.setChecked( false );
                            onenoteSwitch.setChecked( false);
                            adobeSwitch.setChecked( false);

                        }
                    }
                });

                // error is set only by the IOException and GoogleAuthException branches; the
                // Google state is cleared before its message is shown to the user.
                if (result.error != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mUseGoogle = false;
                            setWifiView(mUseOneNote || mUseEvernote || mUseAdobe || mUseGoogle);
                            googledriveSwitch.setChecked( false);
                            PrefHelper.getInstance(SettingAutoSaveFragment.this.getActivity()).setAuthGoogle(false);
                            PrefHelper.getInstance(getActivity()).setAutoSaveGoogleDrive(false);
                            CommonUtils.showAlert( getActivity(), result.error);
                        }
                    });

                    return;
                }

            }
        };
        // execute async task
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // From Honeycomb on, executeOnExecutor with the thread pool lets this task run
            // alongside other AsyncTasks instead of queuing on the serial default executor.
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
        } else {
            task.execute((Void) null);
        }
    }

    /**
     * success becomes true only when getToken returns normally. The catches run from the narrowest
     * Google auth exception to the general ones, as Java requires subclasses to be caught first. A
     * Play Services problem shows the fix-up dialog and a recoverable auth problem launches its
     * intent; both return with success false and no error, so onPostExecute neither enables nor
     * resets. IOException and any other GoogleAuthException fill error.
     */
    private AsyncResultObject getAndUseAuthTokenBlocking() {
        AsyncResultObject object = new AsyncResultObject();
        try {
            // The returned token is discarded; the call only proves that the account can be
            // authorised for the Drive scope, and a missing user consent surfaces as
            // UserRecoverableAuthException.
            GoogleAuthUtil.getToken(getActivity(), credential.getSelectedAccount(), "oauth2: https://www.googleapis.com/auth/drive");

            object.success = true;
            return object;
        } catch (GooglePlayServicesAvailabilityException playEx) {

            // The dialog's result comes back through onActivityResult under REQUEST_CODE_ERROR.
            showGooglePlayServicesAvailabilityErrorDialog(playEx.getConnectionStatusCode());

            return object;
        } catch (UserRecoverableAuthException userAuthEx) {

            // Start the user recoverable action using the intent returned by
            // getIntent()
            startActivityForResult(userAuthEx.getIntent(),
                    REQUEST_CODE_AUTH_EXCEPTION);

            return object;
        } catch (IOException transientEx) {

            object.error = transientEx.getMessage();
            return object;
        } catch (GoogleAuthException authEx) {

            object.error = authEx.getMessage();
            return object;
        }
    }

    /**
     * Called from the background task, so the dialog is created and shown through runOnUiThread on
     * the main thread.
     */
    private void showGooglePlayServicesAvailabilityErrorDialog(final int connectionStatusCode) {
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                Dialog dialog = GooglePlayServicesUtil.getErrorDialog(
                        connectionStatusCode, getActivity(),
                        REQUEST_CODE_ERROR);
                dialog.show();
            }
        });
    }

    boolean firstCheck = false;

    /**
     * Routes results by request code: Adobe sign-in, Google account choice, Play Services error
     * dialog and recoverable auth. Each Google failure path closes the progress dialog and clears
     * mUseGoogle, the switch and both Google preferences, while success paths continue the flow.
     * Other codes go to the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == REQUEST_CODE_ADOBE_AUTH) {
            // Any result other than RESULT_OK, including a back press, leaves Adobe off and
            // unchecks its switch.
            if( resultCode == Activity.RESULT_OK ){
                PrefHelper.getInstance(SettingAutoSaveFragment.this.getActivity()).setAutoSaveAdobe(true);
                AdobeSynchronizationCtrl.getInstance(SettingAutoSaveFragment.this.getActivity()).startAdobeSync();
                mUseAdobe = true;
                setWifiView(mUseOneNote || mUseEvernote || mUseAdobe || mUseGoogle);
                everNoteSwitch.setChecked( false );
                onenoteSwitch.setChecked( false  );
                googledriveSwitch.setChecked( false  );
            }else{
                PrefHelper.getInstance(SettingAutoSaveFragment.this.getActivity()).setAutoSaveAdobe(false);
                mUseAdobe = false;
                setWifiView(mUseOneNote || mUseEvernote || mUseAdobe || mUseGoogle);
                adobeSwitch.setChecked( false  );
            }
        }else
        if (requestCode == REQUEST_CODE_RESOLUTION) {
            if (resultCode == Activity.RESULT_OK) {
                // The account name is saved both to the credential and to preferences, so later
                // enables find it and skip the chooser.
                Bundle extras = data.getExtras();
                String accountName = extras
                        .getString(AccountManager.KEY_ACCOUNT_NAME);
                credential.setSelectedAccountName(accountName);

                PrefHelper.getInstance(SettingAutoSaveFragment.this.getActivity()).setDriveAccountName(accountName);

                // Keeps the progress dialog up while the token is fetched.
                if( mDialog != null )
                    if( !mDialog.isShowing() )
                        mDialog.show();
                getAndUseAuthTokenInAsyncTask();
            } else {
                if( mDialog != null )                                     //보관용 다이얼로그를 닫아준다.
                    if( mDialog.isShowing() )
                        mDialog.dismiss();
                mUseGoogle = false;
                setWifiView(mUseOneNote || mUseEvernote || mUseAdobe || mUseGoogle);
                googledriveSwitch.setChecked( false  );
                PrefHelper.getInstance(SettingAutoSaveFragment.this.getActivity()).setAuthGoogle(false);
                PrefHelper.getInstance(getActivity()).setAutoSaveGoogleDrive(false);
            }
        } else if (requestCode == REQUEST_CODE_ERROR) {
            // Only an explicit cancel resets Google Drive here. Other result codes resume the
            // Google flow.
            if (resultCode == Activity.RESULT_CANCELED) {
                if( mDialog != null )                                     //보관용 다이얼로그를 닫아준다.
                    if( mDialog.isShowing() )
                        mDialog.dismiss();
                mUseGoogle = false;
                setWifiView(mUseOneNote || mUseEvernote || mUseAdobe || mUseGoogle);
                googledriveSwitch.setChecked( false );
                PrefHelper.getInstance(SettingAutoSaveFragment.this.getActivity()).setAuthGoogle(false);
                PrefHelper.getInstance(getActivity()).setAutoSaveGoogleDrive(false);
            } else {
                haveGooglePlayServices();
            }
        } else if (requestCode == REQUEST_CODE_AUTH_EXCEPTION) {
            // After the user finishes the consent screen, haveGooglePlayServices runs the token
            // fetch again with the account already set.
            if (resultCode == Activity.RESULT_OK)
                haveGooglePlayServices();
            else {
                if( mDialog != null )                                     //보관용 다이얼로그를 닫아준다.
                    if( mDialog.isShowing() )
                        mDialog.dismiss();
                mUseGoogle = false;
                setWifiView(mUseOneNote || mUseEvernote || mUseAdobe || mUseGoogle);
                googledriveSwitch.setChecked( false );
                PrefHelper.getInstance(SettingAutoSaveFragment.this.getActivity()).setAuthGoogle(false);
                PrefHelper.getInstance(getActivity()).setAutoSaveGoogleDrive(false);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Re-evaluates whether the Wi-Fi checkbox is enabled from the in-memory flags each time the
     * fragment resumes.
     */
    @Override
    public void onResume() {

        super.onResume();

        setWifiView(mUseEvernote || mUseAdobe || mUseEvernote || mUseGoogle  || mUseOneNote );
    }

    /**
     * Shared by all four target switches. When a target is enabled while Wi-Fi-only is off, a
     * notice is shown first and the work runs only in the dialog's click handler; otherwise the
     * work runs immediately. In both cases the auto_save_change broadcast is sent after the setUse
     * call, and disabling never shows the notice. One analytics event is sent per call, even when
     * the work still waits on the notice.
     */
    CompoundButton.OnCheckedChangeListener mCheckListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged( CompoundButton buttonView, final boolean isChecked) {

            // Only the Adobe and Evernote cases assign an action, so Google Drive and OneNote
            // events are sent with this empty action.
            String analyticsAction = "";
            switch (buttonView.getId()){

                case    R.id.set_as_adobeCC_switch:

                    if( isChecked && !PrefHelper.getInstance(SettingAutoSaveFragment.this.getActivity()).getAutoSaveWifiOnly() ) {
                        CommonUtils.showAlert(getContext(), getString(R.string.dialog_autosave_notice_msg), getString(R.string.dialog_autosave_notice_title), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                setUseAdobe(isChecked);
                                adobeSwitch.setChecked(isChecked);

                                // Tells other components that the auto-save target changed.
                                Intent i = new Intent("kr.dravevel.neonote.broadcast.action.auto_save_change");
                                getActivity().sendBroadcast(i);
                            }
                        });
                    }else {
                        setUseAdobe(isChecked);
                        // When the switch already holds isChecked, as it does right after the
                        // user's toggle, this setChecked triggers no second listener call.
                        adobeSwitch.setChecked(isChecked);

                        Intent i = new Intent("kr.dravevel.neonote.broadcast.action.auto_save_change");
                        getActivity().sendBroadcast(i);
                    }
                    // Example: turning the Adobe switch on records AdobeCC_On even if the user has
                    // not yet answered the notice.
                    analyticsAction = (isChecked?"AdobeCC_On":"AdobeCC_Off");
                    break;

                case R.id.set_as_evernote_switch:
                    if( isChecked && !PrefHelper.getInstance(SettingAutoSaveFragment.this.getActivity()).getAutoSaveWifiOnly() ) {

                        CommonUtils.showAlert(getContext(), getString(R.string.dialog_autosave_notice_msg), getString(R.string.dialog_autosave_notice_title), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                setUseEvernote(isChecked);
                                everNoteSwitch.setChecked(isChecked);

                                Intent i = new Intent("kr.dravevel.neonote.broadcast.action.auto_save_change");
                                getActivity().sendBroadcast(i);
                            }
                        });
                    }else {
                        setUseEvernote(isChecked);
                        everNoteSwitch.setChecked(isChecked);

                        Intent i = new Intent("kr.dravevel.neonote.broadcast.action.auto_save_change");
                        getActivity().sendBroadcast(i);
                    }
                    analyticsAction = (isChecked?"Evernote_On":"Evernote_Off");
                    break;

                case R.id.set_as_googledrive_switch:

                    if( isChecked && !PrefHelper.getInstance(SettingAutoSaveFragment.this.getActivity()).getAutoSaveWifiOnly() ) {

                        CommonUtils.showAlert(getContext(), getString(R.string.dialog_autosave_notice_msg), getString(R.string.dialog_autosave_notice_title), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                setUseGoogleDrive(isChecked);
                                googledriveSwitch.setChecked(isChecked);

                                Intent i = new Intent("kr.dravevel.neonote.broadcast.action.auto_save_change");
                                getActivity().sendBroadcast(i);
                            }
                        });
                    }else {
                        setUseGoogleDrive(isChecked);
                        googledriveSwitch.setChecked(isChecked);

                        Intent i = new Intent("kr.dravevel.neonote.broadcast.action.auto_save_change");
                        getActivity().sendBroadcast(i);
                    }
                  break;

                case    R.id.set_as_onenote_switch:
                    if( isChecked && !PrefHelper.getInstance(SettingAutoSaveFragment.this.getActivity()).getAutoSaveWifiOnly() ) {
                        CommonUtils.showAlert(getContext(), getString(R.string.dialog_autosave_notice_msg), getString(R.string.dialog_autosave_notice_title), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                setUseOneNote(isChecked);
                                onenoteSwitch.setChecked(isChecked);

                                Intent i = new Intent("kr.dravevel.neonote.broadcast.action.auto_save_change");
                                getActivity().sendBroadcast(i);
                            }
                        });
                    }else {
                        setUseOneNote(isChecked);
                        onenoteSwitch.setChecked(isChecked);

                        Intent i = new Intent("kr.dravevel.neonote.broadcast.action.auto_save_change");
                        getActivity().sendBroadcast(i);
                    }
                    break;
            }

            // The label carries the connected device when ServiceBindingHelper reports one, and
            // stays empty otherwise.
            String label = "";
            if( ServiceBindingHelper.isDeviceConnected() )
                label += ServiceBindingHelper.getConnectedDevice();

            mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory("Setting_Change")
                    .setAction(analyticsAction)
                    .setLabel(label)
                    .build());
        }
    };


    /**
     * Receives the outcome of the Evernote login started by setUseEvernote. A missing result extra
     * defaults to RESULT_CANCELED and counts as failure. Success stores the choice, starts sync
     * and unchecks the other switches; failure clears the stored choice and unchecks the Evernote
     * switch.
     */
    private BroadcastReceiver evernoteLoginReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            int result = intent.getIntExtra( "evernote_login_result", Activity.RESULT_CANCELED );
            if( result == Activity.RESULT_OK ){
                PrefHelper.getInstance(SettingAutoSaveFragment.this.getActivity()).setEvernoteSync(true);
                EvernoteSynchronizationCtrl.getInstance().startEvernoteSync();
                mUseEvernote = true;
                setWifiView(mUseOneNote || mUseEvernote || mUseAdobe || mUseGoogle);
                adobeSwitch.setChecked(false);
                onenoteSwitch.setChecked(false);
                googledriveSwitch.setChecked(false);
            }else{
                PrefHelper.getInstance(SettingAutoSaveFragment.this.getActivity()).setEvernoteSync(false);
                mUseEvernote = false;
                setWifiView(mUseOneNote || mUseEvernote || mUseAdobe || mUseGoogle);
                // Unchecking fires mCheckListener with false, which also runs
                // setUseEvernote(false) and cancels any Evernote sync.
                everNoteSwitch.setChecked( false );
            }
        }
    };

    /**
     * Finishes the enable paths that stopped to ask for a permission. Only grantResults[0] is read
     * because each request asks for a single permission. On denial the switches are unchecked and
     * a long toast is shown.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if( requestCode == REQ_EXTERNAL_EVERNOTE_PERMISSION ){

            // An empty grantResults, which Android delivers when the request is interrupted, is
            // treated as a denial.
            if (grantResults.length> 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                // grantResult[0] is Manifest.permission.WRITE_EXTERNAL_STORAGE
                PrefHelper.getInstance(SettingAutoSaveFragment.this.getActivity()).setEvernoteSync(true);
                EvernoteSynchronizationCtrl.getInstance().startEvernoteSync();

                mUseEvernote = true;
                setWifiView(mUseOneNote || mUseEvernote || mUseAdobe || mUseGoogle);
                adobeSwitch.setChecked( false  );
                onenoteSwitch.setChecked( false  );
                googledriveSwitch.setChecked( false  );
            }else{
                // Each setChecked(false) fires mCheckListener only for a switch that was on,
                // running that target's disable path.
                adobeSwitch.setChecked( false  );
                everNoteSwitch.setChecked( false  );
                googledriveSwitch.setChecked( false  );

                CommonUtils.showLongToast(getActivity(), R.string.permission_evernote_external);
            }
        }else if( requestCode == REQ_EXTERNAL_ADOBE_PERMISSION ){

            if (grantResults.length> 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                PrefHelper.getInstance(SettingAutoSaveFragment.this.getActivity()).setAutoSaveAdobe(true);
                AdobeSynchronizationCtrl.getInstance(SettingAutoSaveFragment.this.getActivity()).startAdobeSync();
                mUseAdobe = true;
                setWifiView(mUseOneNote || mUseEvernote || mUseAdobe || mUseGoogle);
                everNoteSwitch.setChecked( false );
                onenoteSwitch.setChecked( false  );
                googledriveSwitch.setChecked( false  );
            }else{
                adobeSwitch.setChecked( false  );
                everNoteSwitch.setChecked( false  );
                googledriveSwitch.setChecked( false  );

                CommonUtils.showLongToast(getActivity(), R.string.permission_evernote_external);
            }
        }else if( requestCode == REQ_ACCOUNT_GD_PERMISSION ){

            // On a grant, the Google Drive setup from setUseGoogleDrive is repeated: show the
            // dialog, build the credential and client, then continue with haveGooglePlayServices.
            if (grantResults.length> 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                if( !mDialog.isShowing() )
                    mDialog.show();
                credential = GoogleAccountCredential.usingOAuth2(getActivity(), Collections.singleton(DriveScopes.DRIVE));
                credential.setSelectedAccountName(PrefHelper.getInstance(getActivity()).getDriveAccountName());
                service = new com.google.api.services.drive.Drive.Builder(httpTransport, jsonFactory, credential)
                        .setApplicationName(getResources().getString(R.string.app_name)).build();
                haveGooglePlayServices();
            }else{
                // On denial, the progress dialog is closed if it is showing.
                if( mDialog != null )                                     //보관용 다이얼로그를 닫아준다.
                    if( mDialog.isShowing() )
                        mDialog.dismiss();

                adobeSwitch.setChecked( false  );
                everNoteSwitch.setChecked( false  );
                googledriveSwitch.setChecked( false  );

                CommonUtils.showLongToast(getActivity(), R.string.permission_evernote_external);
            }
        }
    }
}
