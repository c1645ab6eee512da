/*
 * Settings screen that turns Google Drive use on or off and sets a Wi-Fi-only option, saving both
 * through PrefHelper. Turning Drive on runs a chain of steps: on API 23+ the GET_ACCOUNTS
 * permission is checked first, then a Drive credential is built from the saved account name, an
 * account chooser opens if there is no name, and a token fetch runs in the background. Steps that
 * need the user come back through onRequestPermissionsResult or onActivityResult and then re-enter
 * the chain, while cancels and errors call setUseDrive(false). setUseDrive keeps the switch, the
 * saved flag and the Wi-Fi controls in step. firstCheck marks the silent re-check done when the
 * view is created, so that path does not change the drawer menu.
 */
package kr.dravevel.neonote.fragment;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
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

import com.flurry.android.FlurryAgent;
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
import java.util.HashMap;
import java.util.Map;

import kr.dravevel.neonote.DeveloperModeAction;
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

public class SettingGoogleDriveFragment extends Fragment {

    public static final String TAG = "setting_googledrive";

    /**
     * Request codes 12, 13 and 14 route account choice, the Play Services error dialog and auth
     * recovery back to onActivityResult. 112 tags the permission request.
     */
    private static final int REQUEST_CODE_AUTH_EXCEPTION = 14;
    public static final int REQUEST_CODE_RESOLUTION = 12;
    public static final int REQUEST_CODE_ERROR = 13;
    public static final int REQ_ACCOUNT_GD_PERMISSION = 112;
    private Switch driveSwitch;
    private GoogleAccountCredential credential;

    /**
     * Default transport and JSON factory are handed to Drive.Builder each time a credential is
     * built.
     */
    protected final HttpTransport httpTransport = Utils.getDefaultTransport();
    protected final JsonFactory jsonFactory = Utils.getDefaultJsonFactory();
    /**
     * Rebuilt on every enable attempt and set to null on disable.
     */
    private Drive service;
    /**
     * Set only in onCreateView when Drive was already on. The next successful token check clears
     * it and skips changeDrawMenu for that one check.
     */
    boolean firstCheck = false;

    public Tracker mTracker;

    ExProgressDialog mDialog;

    CheckBox wifiCheckBox;
    TextView wifiTextView;

    /**
     * In-memory copy of the saved use flag. init reads it for the starting switch and Wi-Fi state.
     */
    boolean useDrive;
    private Activity mActivity;


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Screen view is logged to Flurry or to the Analytics tracker, depending on the
        // DeveloperModeAction build flag. mTracker is assigned only in the else branch, and the
        // later event code uses the same flag to pick the tracker.
        if (DeveloperModeAction.MOLESKINE_NOTE_VERSION) {
            FlurryAgent.logEvent(SettingGoogleDriveFragment.class.getSimpleName());
        } else {
            NeoNoteApplication application = (NeoNoteApplication) getActivity().getApplication();
            mTracker = NeoNoteApplication.getDefaultTracker();
            mTracker.setScreenName(SettingGoogleDriveFragment.class.getSimpleName());
            mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        }
        ((BaseActivity) getActivity()).setActionBarUpButton(R.drawable.btn_back_down);
    }

    @Override
    public void onDetach() {
        // Puts back the drawer icon that onAttach replaced with the back arrow.
        super.onDetach();
        ((BaseActivity) getActivity()).setActionBarUpButton(R.drawable.ic_navigation_drawer);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mActivity = getActivity();
        View v = inflater.inflate(R.layout.view_setting_googledrive, container, false);

        // Cancelable progress dialog shared by every step of the enable chain. Each step shows it
        // if it is hidden, and onActivityResult and the token task dismiss it.
        mDialog = new ExProgressDialog(getActivity());
        mDialog.setCancelable(true);

        useDrive = PrefHelper.getInstance(getActivity()).getGoogleDriveIsUse();

        // Re-checks an enabled Drive before init runs. driveSwitch is still null here, so
        // setUseDrive must not be reached until a later callback.
        if (useDrive) {
            firstCheck = true;
            // 그냥 켜기만 함.
            setGoogleDrive(true);
        }

        init(v);
        return v;
    }

    /**
     * true starts the enable chain, and false forgets the saved account and the Drive objects.
     */
    private void setGoogleDrive(boolean b) {
        if (b) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Marshmallow+
                int hasStoragePermission = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.GET_ACCOUNTS);
                // If not granted, the chain stops here and picks up again in
                // onRequestPermissionsResult. The progress dialog is not shown yet.
                if (hasStoragePermission == PackageManager.PERMISSION_DENIED) {

                    ArrayList<String> permissions = new ArrayList<>();
                    permissions.add(Manifest.permission.GET_ACCOUNTS);

                    requestPermissions(permissions.toArray(new String[permissions.size()]), REQ_ACCOUNT_GD_PERMISSION);
                    return;
                }

                if(!mDialog.isShowing()){
                    mDialog.show();
                }
                // The saved account name may be null, for example after a logout.
                // haveGooglePlayServices then opens the chooser.
                credential = GoogleAccountCredential.usingOAuth2(getActivity(), Collections.singleton(DriveScopes.DRIVE));
                credential.setSelectedAccountName(PrefHelper.getInstance(
                        getActivity()).getDriveAccountName());
                service = new Drive.Builder(httpTransport, jsonFactory, credential).setApplicationName(
                        "NeoNotes").build();
                haveGooglePlayServices();
            } else {

                if(!mDialog.isShowing()){
                    mDialog.show();
                }
                credential = GoogleAccountCredential.usingOAuth2(getActivity(), Collections.singleton(DriveScopes.DRIVE));
                credential.setSelectedAccountName(PrefHelper.getInstance(
                        getActivity()).getDriveAccountName());
                service = new Drive.Builder(httpTransport, jsonFactory, credential).setApplicationName(
                        "NeoNotes").build();
                haveGooglePlayServices();

            }
        } else {
            // Clearing the name makes the next enable show the account chooser again.
            PrefHelper.getInstance(getActivity()).setDriveAccountName(null);
            credential = null;
            service = null;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == REQ_ACCOUNT_GD_PERMISSION) {
            // An empty result array means the request was interrupted. Only the first entry is
            // read because only one permission was requested.
            if ((grantResults != null) && (grantResults.length > 0)
                    && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {

                if(!mDialog.isShowing()){
                    mDialog.show();
                }
                // Same setup as the granted branch of setGoogleDrive, run now that the permission
                // is granted.
                credential = GoogleAccountCredential.usingOAuth2(getActivity(), Collections.singleton(DriveScopes.DRIVE));
                credential.setSelectedAccountName(PrefHelper.getInstance(
                        getActivity()).getDriveAccountName());
                service = new Drive.Builder(httpTransport, jsonFactory, credential).setApplicationName(
                        "NeoNotes").build();
                haveGooglePlayServices();

            } else {
                // Permission denied: notify the user and turn the drive off.
                CommonUtils.showToast(getActivity(), R.string.permission_gd_account);
                setUseDrive(false);
            }
        }
    }

    private void init(View v) {
        driveSwitch = (Switch) v.findViewById(R.id.set_drive_switch);

        // wifi
        wifiTextView = (TextView) v.findViewById(R.id.setting_googledrive_text);
        wifiCheckBox = (CheckBox) v.findViewById(R.id.setting_googledrive_checkbox);

        // Set before the listener is attached, so the starting state does not fire the listener.
        driveSwitch.setChecked(useDrive);

        driveSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                NLog.d("driveSwitch setOnCheckedChangeListener b=" + b);
                // Also reached when the Cancel button or setUseDrive re-checks the switch. Each
                // time, the enable chain runs again.
                if (b) {

                    PrefHelper.getInstance(getActivity()).setGoogleDriveIsUse(true);
                    // 드라이브 설정 바뀜
                    setGoogleDrive(true);
                } else {
                    // setUseDrive writes false to the saved flag before it unchecks the switch.
                    // Programmatic unchecks therefore skip this dialog, and only a user unchecking
                    // an enabled Drive gets asked.
                    if (PrefHelper.getInstance(getActivity()).getGoogleDriveIsUse()) {
                        // check -> uncheck
                        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                        builder.setTitle(R.string.gd_logout_title);
                        // The message is filled with the saved account name, which is read before
                        // setGoogleDrive(false) clears it.
                        String msg = getString(R.string.gd_logout_msg, PrefHelper.getInstance(mActivity).getDriveAccountName());
                        builder.setMessage(msg);

                        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Order matters: the account is forgotten first, then the flag,
                                // switch and Wi-Fi controls are turned off, then the drawer menu
                                // is removed and the broadcast is sent.
                                setGoogleDrive(false);
                                setUseDrive(false);
                                changeDrawMenu(false);

                                // The label stays empty unless a pen device is connected, in which
                                // case its name is appended.
                                String label = "";
                                if (ServiceBindingHelper.isDeviceConnected()) {
                                    label += ServiceBindingHelper.getConnectedDevice();
                                }


                                if (DeveloperModeAction.MOLESKINE_NOTE_VERSION) {
                                    Map<String, String> eventparams = new HashMap<String, String>();
                                    eventparams.put("GoogleDrive_Off", label);
                                    FlurryAgent.logEvent("Setting_Change", eventparams);
                                } else {
                                    HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder();
                                    builder.setCategory("Setting_Change");
                                    builder.setAction("GoogleDrive_Off");
                                    builder.setLabel(label);
                                    mTracker.send(builder.build());
                                }


                            }
                        });

                        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Re-checking fires the listener's enable branch, which runs
                                // setGoogleDrive(true) again.
                                driveSwitch.setChecked(true);
                            }
                        });
                        // Not cancelable, so the user must pick OK or Cancel, and the switch is
                        // never left off while the saved flag still says on.
                        builder.setCancelable(false);

                        builder.create().show();
                    }
                }
            }
        });

        wifiCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                PrefHelper.getInstance(getActivity()).setGoogleDriveWifiOnly(b);
            }
        });

        // Set after the listener is attached, so this also writes the saved value straight back.
        wifiCheckBox.setChecked(PrefHelper.getInstance(getActivity()).getGoogleDriveWifiOnly());

        // The Wi-Fi option can only be used while Drive is on. Its label is drawn in opaque white,
        // or in white at alpha 0x3f (about 25%) when greyed out.
        wifiCheckBox.setEnabled(useDrive);
        if (useDrive) {
            wifiTextView.setTextColor(0xFFFFFFFF);
        } else {
            wifiTextView.setTextColor(0x3fffffff);
        }
    }

    @Override
    public void onActivityResult(final int requestCode, int resultCode,
                                 Intent data) {


        // Every result first hides the progress dialog. The account-chosen branch shows it again
        // for the token fetch.
        if (mDialog.isShowing()) {
            mDialog.dismiss();
        }

        if (requestCode == REQUEST_CODE_RESOLUTION) {
            if (resultCode == Activity.RESULT_OK) {
                // The chosen name is stored on the live credential and saved, so a later
                // haveGooglePlayServices call takes the token path instead of the chooser.
                String accountName = data.getExtras().getString(
                        AccountManager.KEY_ACCOUNT_NAME);
                credential.setSelectedAccountName(accountName);

                PrefHelper.getInstance(getActivity()).setDriveAccountName(accountName);
                if (mDialog != null) {
                    if (!mDialog.isShowing()) {
                        mDialog.show();
                    }
                }

                // Goes straight to the token fetch, because the account is now known.
                getAndUseAuthTokenInAsyncTask();
            } else {
                setUseDrive(false);
            }
        } else if (requestCode == REQUEST_CODE_ERROR) {
            // Only cancelling the Play Services error dialog turns the drive off. Other results
            // resume the token check.
            if (resultCode == Activity.RESULT_CANCELED) {
                setUseDrive(false);
            } else {
                haveGooglePlayServices();
            }
        } else if (requestCode == REQUEST_CODE_AUTH_EXCEPTION) {
            if (resultCode == Activity.RESULT_OK) {
                // After the user grants access, the token check runs again.
                haveGooglePlayServices();
            } else {
                setUseDrive(false);
            }
        }

        super.onActivityResult(requestCode, resultCode, data);

        NLog.d("SettingGoogleDriveFragment requestCode=" + requestCode + "resultCode=" + resultCode);
    }

    /**
     * A null account name leads to the chooser (code 12). Otherwise the background token fetch
     * starts.
     */
    private void haveGooglePlayServices() {
        if (credential.getSelectedAccountName() == null) {
            chooseAccount();
        } else {
            getAndUseAuthTokenInAsyncTask();
        }
    }

    private void chooseAccount() {
        startActivityForResult(credential.newChooseAccountIntent(),
                REQUEST_CODE_RESOLUTION);
    }

    private void getAndUseAuthTokenInAsyncTask() {
        // Keeps the blocking token call off the main thread and reports the outcome on the UI
        // thread.
        AsyncTask<Void, Void, AsyncResultObject> task = new AsyncTask<Void, Void, AsyncResultObject>() {
            @Override
            protected AsyncResultObject doInBackground(Void... params) {
                final AsyncResultObject ret = getAndUseAuthTokenBlocking();
                return ret;
            }

            @Override
            protected void onPostExecute(AsyncResultObject object) {
                super.onPostExecute(object);

                // Returns when the fragment is no longer attached, which avoids using a null
                // activity below.
                if (getActivity() == null) {
                    return;
                }

                final AsyncResultObject result = object;

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mDialog.isShowing()) {
                            mDialog.dismiss();
                        }
                        // Neither success nor error is set when the blocking call handed off to a
                        // Play Services dialog or a recovery activity. In that case nothing
                        // happens here, and the flow goes on in onActivityResult.
                        if (result.success) {

                            // Example: on reopening with Drive on, firstCheck is true, so this
                            // success only clears it, with no drawer change or broadcast. A later
                            // user-driven enable finds it false and adds the menu.
                            if (firstCheck) {
                                firstCheck = false;
                            } else {
                                changeDrawMenu(true);
                            }
                            setUseDrive(true);

                            String label = "";
                            if (ServiceBindingHelper.isDeviceConnected()) {
                                label += ServiceBindingHelper.getConnectedDevice();
                            }


                            if (DeveloperModeAction.MOLESKINE_NOTE_VERSION) {
                                Map<String, String> eventparams = new HashMap<String, String>();
                                eventparams.put("GoogleDrive_On", label);
                                FlurryAgent.logEvent("Setting_Change", eventparams);
                            } else {
                                HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder();
                                builder.setCategory("Setting_Change");
                                builder.setAction("GoogleDrive_On");
                                builder.setLabel(label);
                                mTracker.send(builder.build());
                            }

                        }
                    }
                });

                // Error is filled only by the IOException and GoogleAuthException catches, so it
                // never comes together with success.
                if (result.error != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            // AuthToken 획득에 문제가 있어서 드라이브 기능 disable
                            setUseDrive(false);

                            CommonUtils.showAlert(getActivity(), result.error);
                        }
                    });
                }
            }
        };
        // The null argument is cast to Void so it is passed as one element rather than as the
        // varargs array.
        task.execute((Void) null);
    }

    /**
     * Writes the saved flag before changing the switch. Unchecking then finds the flag false and
     * skips the logout dialog. Checking an unchecked switch fires its enable branch.
     */
    private void setUseDrive(boolean bUse) {

        useDrive = bUse;
        PrefHelper.getInstance(getActivity()).setGoogleDriveIsUse(useDrive);
        driveSwitch.setChecked(useDrive);

        if (useDrive) {
            wifiTextView.setTextColor(0xFFFFFFFF);
        } else {
            wifiTextView.setTextColor(0x3fffffff);
        }
        wifiCheckBox.setEnabled(useDrive);
    }

    private void changeDrawMenu(boolean isUse) {

        NLog.d("changeDrawMenu isUse=" + isUse);

        if (isUse) {
            DrawerMenu.addGoogleMenu();
        } else {
            // The drawer entry is removed by the tag "googleDrive". Both branches then send the
            // same broadcast action so other components can react.
            DrawerMenu.removeMenuByTag("googleDrive");

        }

        Intent intent = new Intent("kr.dravevel.neonote.broadcast.action.google_drive_use");
        getActivity().sendBroadcast(intent);
    }

    /**
     * Fetching a token only proves that the account can authorize the Drive scope. The token
     * itself is discarded.
     */
    private AsyncResultObject getAndUseAuthTokenBlocking() {
        AsyncResultObject result = new AsyncResultObject();
        try {
            GoogleAuthUtil.getToken(getActivity(), credential.getSelectedAccountName(),
                    "oauth2: https://www.googleapis.com/auth/drive");
            result.success = true;
        } catch (GooglePlayServicesAvailabilityException playEx) {
            showGooglePlayServicesAvailabilityErrorDialog(playEx
                    .getConnectionStatusCode());
        } catch (UserRecoverableAuthException userAuthEx) {
            // The recovery intent's result comes back as code 14. OK retries the check, and
            // anything else turns Drive off.
            startActivityForResult(userAuthEx.getIntent(),
                    REQUEST_CODE_AUTH_EXCEPTION);
        } catch (IOException transientEx) {
            result.error = transientEx.getMessage();
        } catch (GoogleAuthException authEx) {
            result.error = authEx.getMessage();
        }
        return result;
    }

    private void showGooglePlayServicesAvailabilityErrorDialog(
            final int connectionStatusCode) {
        // Called from the background thread, so the dialog is built and shown on the UI thread.
        // Its result comes back as code 13.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Dialog dialog = GooglePlayServicesUtil.getErrorDialog(
                        connectionStatusCode, getActivity(),
                        REQUEST_CODE_ERROR);
                dialog.show();
            }
        });
    }
}
