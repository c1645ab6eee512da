/*
 * Base activity for Google Drive screens: it builds an OAuth2 credential with the full Drive scope
 * and a Drive client, then walks the user through Play Services checks, account choice and
 * consent. After the token attempt, a background task finds or creates the app's folder in the
 * Drive root and stores its id in mRootId, and initView then runs on the UI thread. Subclasses use
 * the request methods, each wrapping one async task around the shared client, the folder id or
 * this activity. onActivityResult resumes the flow after each system screen.
 */
package kr.dravevel.neonote.app;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.GooglePlayServicesAvailabilityException;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.util.Utils;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

import kr.dravevel.neonote.NeoNoteApplication;
import kr.dravevel.neonote.R;
import kr.dravevel.neonote.drive.AsyncBackupDrive;
import kr.dravevel.neonote.drive.AsyncDownloadDrive;
import kr.dravevel.neonote.drive.AsyncDriveListener;
import kr.dravevel.neonote.drive.AsyncImageDownloadDrive;
import kr.dravevel.neonote.drive.AsyncListDrive;
import kr.dravevel.neonote.drive.AsyncRenameDrive;
import kr.dravevel.neonote.drive.AsyncResultObject;
import kr.dravevel.neonote.drive.AsyncTrashDrive;
import kr.dravevel.neonote.drive.AsyncUploadDrive;
import kr.dravevel.neonote.drive.DriveNoteBookFileInfo;
import kr.dravevel.neonote.drive.LocalNoteBookFileInfo;
import kr.dravevel.neonote.util.CommonUtils;
import kr.dravevel.neonote.util.PrefHelper;
import kr.dravevel.sdk.util.NLog;

public class GoogleDriveBaseActivity extends FragmentActivity {
    /**
     * Distinct codes let onActivityResult tell apart the account chooser, the Play Services error
     * dialog and the consent screen.
     */
    private static final int REQUEST_CODE_RESOLUTION = 11;
    private static final int REQUEST_CODE_ERROR = 12;
    private static final int REQUEST_CODE_AUTH_EXCEPTION = 13;

    /**
     * Analytics tracker taken from the application for subclasses.
     */
    public Tracker mTracker;

    /**
     * Default transport and JSON factory from the Google API client, used to build the Drive
     * client.
     */
    protected final HttpTransport httpTransport = Utils.getDefaultTransport();
    protected final JsonFactory jsonFactory = Utils.getDefaultJsonFactory();

    private GoogleAccountCredential credential;
    private Drive service;
    /**
     * List request kept as a field and reused across pages in checkRootFolder.
     */
    private Drive.Files.List mRequest;
    /**
     * Id of the app folder; null until checkRootFolder finds or creates it, and stays null if that
     * step fails.
     */
    private String mRootId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        NeoNoteApplication app = (NeoNoteApplication) getApplication();
        mTracker = NeoNoteApplication.getDefaultTracker();

        // Registration here is paired with unregisterReceiver in onDestroy.
        requestDriveAuth();
        IntentFilter filter = new IntentFilter();
        filter.addAction("kr.dravevel.neonote.broadcast.action.google_drive_use");
        registerReceiver(mAccountBroadcastReceiver, filter);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onResume(){
        super.onResume();
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        unregisterReceiver(mAccountBroadcastReceiver);
        if(service != null) service = null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        NLog.d("onActivityResult requestCode=" + requestCode + "resultCode=" + resultCode);
        super.onActivityResult(requestCode, resultCode, data);
        switch(requestCode) {
            case REQUEST_CODE_RESOLUTION:
                // Account chooser result: the name goes into the credential and preferences so
                // requestDriveAuth preselects it next launch, then the token step runs; any other
                // result closes the activity.
                if (resultCode == Activity.RESULT_OK) {
                    String accountName = data.getExtras().getString(AccountManager.KEY_ACCOUNT_NAME);
                    credential.setSelectedAccountName(accountName);
                    PrefHelper.getInstance(this).setDriveAccountName(accountName);
                    getAndUseAuthTokenInAsyncTask();
                }
                else {
                    finish();
                }
                break;
            case REQUEST_CODE_ERROR:
                // After the Play Services error dialog: OK restarts from the account check, cancel
                // closes; other result codes do nothing.
                if(resultCode == Activity.RESULT_CANCELED){
                    finish();
                } else if(resultCode == Activity.RESULT_OK){
                    haveGooglePlayServices();
                }
                break;
            case REQUEST_CODE_AUTH_EXCEPTION:
                // After the consent screen from UserRecoverableAuthException: OK retries through
                // haveGooglePlayServices, anything else closes.
                if(resultCode == RESULT_OK)
                    haveGooglePlayServices();
                else
                    finish();
                break;
        }
    }

    private void requestDriveAuth(){
        // Google Accounts

        credential = GoogleAccountCredential.usingOAuth2(this, Collections.singleton(DriveScopes.DRIVE));
        // A saved name of null leaves no account selected, which makes haveGooglePlayServices open
        // the chooser.
        credential.setSelectedAccountName(PrefHelper.getInstance(this).getDriveAccountName());
        // Google Drive API 인스턴스 구함
        service = new Drive.Builder(httpTransport, jsonFactory, credential).setApplicationName(getResources().getString(R.string.app_name)).build();

        // 구글 플레이 서비스를 사용할 수 있는 지 체크
        if (checkGooglePlayServicesAvailable()) {
            // Google Play Services를 사용할 수 있는 경우
            haveGooglePlayServices();
        }
        NLog.d("requestDriveAuth connect");
    }

    /**
     * Google Play Services를 사용할 수 있는 경우
     */
    private void haveGooglePlayServices() {
        // check if there is already an account selected
        if (credential.getSelectedAccountName() == null) {
            // 기존에 계정이 선택되지 않은 경우
            chooseAccount();
        } else {
            // 계정이 선택된 경우
            getAndUseAuthTokenInAsyncTask();
        }
    }

    /**
     * 계정 선택
     */
    private void chooseAccount() {
        // The chooser's result comes back in onActivityResult under REQUEST_CODE_RESOLUTION.
        startActivityForResult(credential.newChooseAccountIntent(), REQUEST_CODE_RESOLUTION);
    }

    /**
     * 구글 플레이 서비스를 사용할 수 있는 지 체크
     */
    private boolean checkGooglePlayServicesAvailable() {
        // Returns false only for errors the user can resolve, after showing a dialog; success and
        // unresolvable errors both return true, so the flow goes on in those cases.
        final int connectionStatusCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);
        if (GoogleApiAvailability.getInstance().isUserResolvableError(connectionStatusCode)) {
            showGooglePlayServicesAvailabilityErrorDialog(connectionStatusCode);
            return false;
        }
        return true;
    }


    /**
     * 구글 플레이 서비스 오류 발생
     *
     * @param connectionStatusCode 오류 코드
     */
    private void showGooglePlayServicesAvailabilityErrorDialog(final int connectionStatusCode) {
        // Posted to the UI thread because this is also called from the background token task.
        runOnUiThread(new Runnable() {
            public void run() {
                Dialog dialog = GoogleApiAvailability.getInstance().getErrorDialog(GoogleDriveBaseActivity.this, connectionStatusCode, REQUEST_CODE_ERROR);
                dialog.show();
            }
        });
    }

    /**
     * AsyncTask를 이용하는 방법
     * 내부적으로 getAndUseAuthTokenBlocking()를 호출한다
     */
    private void getAndUseAuthTokenInAsyncTask() {
        // The folder check runs even when the token fetch failed, and its error is shown as the
        // token's. initView is always called, so overrides must cope with a null mRootId.
        AsyncTask<Void, Void, AsyncResultObject> task = new AsyncTask<Void, Void, AsyncResultObject>() {

            @Override
            protected AsyncResultObject doInBackground(Void... params) {
                // Both steps make blocking network calls, so they run here rather than on the UI
                // thread.
                AsyncResultObject result = getAndUseAuthTokenBlocking();
                checkRootFolder(result);
                return result;
            }

            @Override
            protected void onPostExecute(AsyncResultObject result) {
                super.onPostExecute(result);
                initView();
                // No alert when the token step ended in a Play Services dialog or a consent
                // screen, since those leave error null.
                if (result.error == null) return;
                CommonUtils.showAlert(GoogleDriveBaseActivity.this, result.error);
            }
        };
        // THREAD_POOL_EXECUTOR lets this run in parallel with other tasks; executeOnExecutor
        // exists only from API 11, so older devices use execute().
        if (Build.VERSION.SDK_INT >= 11) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            task.execute();
        }
    }

    private AsyncResultObject getAndUseAuthTokenBlocking() {
        AsyncResultObject result = new AsyncResultObject();
        try {
            // 계정 이름을 이용해 토큰 정보를 구한다
            GoogleAuthUtil.getToken(this, credential.getSelectedAccount(), "oauth2: " + DriveScopes.DRIVE);

            // The token itself is discarded; the call only shows one can be fetched for the
            // selected account and scope, or raises the exception that starts a recovery screen.
            result.success = true;
        } catch (GooglePlayServicesAvailabilityException playEx) {
            // Google Play Services 처리에 문제 발생 시
            showGooglePlayServicesAvailabilityErrorDialog(playEx.getConnectionStatusCode());
        } catch (UserRecoverableAuthException e) {
            // 회복 가능 예외 처리
            startActivityForResult(e.getIntent(), REQUEST_CODE_AUTH_EXCEPTION);
        } catch (IOException e) {
            // 예외 처리
            result.error = e.getMessage();
        } catch (GoogleAuthException e) {
            result.error = e.getMessage();
        }

        // success false with error null means a dialog or consent screen is now handling the
        // problem.
        return result;
    }

    /**
     * Empty hook; subclasses override it to build their UI on the UI thread.
     */
    public void initView(){
    }

    public void requestDriveList(int requestCode, AsyncDriveListener listener, Bundle extra){
        // The list task gets the shared client and the app folder id.
        AsyncListDrive task = new AsyncListDrive(requestCode, listener, service, mRootId, extra);
        if (Build.VERSION.SDK_INT >= 11) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            task.execute();
        }
    }
    public void requestDriveImage(int requestCode, AsyncDriveListener listener, Bundle extra, ArrayList<String> list){
        AsyncImageDownloadDrive task = new AsyncImageDownloadDrive(requestCode, listener, service, list, extra,false);
        if (Build.VERSION.SDK_INT >= 11) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            task.execute();
        }
    }

    public AsyncBackupDrive requestBackup(int requestCode, AsyncDriveListener listener, ArrayList<LocalNoteBookFileInfo> list, Bundle extra){
        // Unlike the other requests, the backup task gets this activity rather than the Drive
        // client, and the task is returned to the caller.
        AsyncBackupDrive task = new AsyncBackupDrive(requestCode, this, list, listener, extra);
        if (Build.VERSION.SDK_INT >= 11) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            task.execute();
        }
        return task;
    }

    public AsyncUploadDrive upLoadNoteBook(int requestCode, AsyncDriveListener listener, ArrayList<LocalNoteBookFileInfo> list, Bundle extra){
        // The list is copied into a thread-safe queue passed as the execute argument, so later
        // adds or removes in the caller's list don't reach the upload.
        ConcurrentLinkedQueue<LocalNoteBookFileInfo> queue = new ConcurrentLinkedQueue<>();
        for(LocalNoteBookFileInfo n: list){
            queue.add(n);
        }
        // A null id here, against the given id in updateNoteBook, is the only difference between
        // the two methods.
        AsyncUploadDrive task = new AsyncUploadDrive(requestCode, listener, service, mRootId, null, extra);
        if (Build.VERSION.SDK_INT >= 11) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, queue);
        } else {
            task.execute(queue);
        }
        return task;
    }

    public AsyncUploadDrive updateNoteBook(int requestCode, AsyncDriveListener listener, ArrayList<LocalNoteBookFileInfo> list, String id, Bundle extra){
        ConcurrentLinkedQueue<LocalNoteBookFileInfo> queue = new ConcurrentLinkedQueue<>();
        for(LocalNoteBookFileInfo n: list){
            queue.add(n);
        }
        AsyncUploadDrive task = new AsyncUploadDrive(requestCode, listener, service, mRootId, id, extra);
        if (Build.VERSION.SDK_INT >= 11) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, queue);
        } else {
            task.execute(queue);
        }
        return task;
    }

    public AsyncDownloadDrive requestDownload(int requestCode, AsyncDriveListener listener, ArrayList<DriveNoteBookFileInfo> list, Long backUpTime, Bundle extra, boolean isCover){
        // backUpTime, this activity and isCover are passed through to the download task unchanged.
        AsyncDownloadDrive task = new AsyncDownloadDrive(requestCode, listener, service, list, backUpTime, this, extra, isCover);
        if (Build.VERSION.SDK_INT >= 11) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            task.execute();
        }
        return task;
    }

    public void requestTrash(int requestCode, AsyncDriveListener listener, ArrayList<String> list, Bundle extra){
        AsyncTrashDrive task = new AsyncTrashDrive(requestCode, listener, service, list, extra);
        if (Build.VERSION.SDK_INT >= 11) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            task.execute();
        }
    }

    public void requestRename(int requestCode, AsyncDriveListener listener, DriveNoteBookFileInfo noteBook, String title, Bundle extra){
        AsyncRenameDrive task = new AsyncRenameDrive(requestCode, listener, service, noteBook, title, extra);
        if (Build.VERSION.SDK_INT >= 11) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            task.execute();
        }
    }

    /**
     * Returns false and shows an alert only when the Wi-Fi-only preference is on and the current
     * network is not Wi-Fi; otherwise true.
     */
    public boolean checkWifi(){
        if(PrefHelper.getInstance(this).getGoogleDriveWifiOnly()){
            if(!CommonUtils.checkNetworkStatus(this).equals(CommonUtils.NETWORK_STATE_WIFI)){
                CommonUtils.showAlert(this, R.string.gd_alert_wifi);
                return false;
            }
        }
        return true;
    }

    // 최상위 폴더에서 앱 전용 폴더를 찾고, 없으면 새로 만든다
    private void checkRootFolder(AsyncResultObject authResult) {
        // Collects every non-trashed folder directly under the Drive root, then searches the whole
        // list by title.
        List<File> result = new ArrayList<File>();
        try {
            mRequest = service.files().list();

            // "trashed=false" - 휴지통에 버려진 상태가 아닌 파일들 (이전에 삭제된 파일들의 경우, 파일 자체를 삭제하는게 아니라 "휴지통에 버려짐" 상태로 파일 상태를 변경함)
            // "root" - 최상위 폴더 직계 자식들을 구하려면 상위 폴더 아이디로 "root"를 넣어주면 된다
            mRequest.setQ("'" + "root" + "' in parents"
                    + " and " + "trashed=false"
                    + " and " + "(mimeType='" + "application/vnd.google-apps.folder" + "'" + ")"
            );

            // Pages until the server returns no next-page token; e.g. a first page with a token
            // and a second with null run the loop twice.
            do {
                FileList files = mRequest.execute();
                result.addAll(files.getItems());
                String pageToken = files.getNextPageToken();
                mRequest.setPageToken(pageToken);

                if (pageToken == null) {
                    break;
                }
            } while (true);

            boolean isRoot = false;
            for(File f: result){
                // The first folder with this exact title wins; any others with the same title are
                // ignored.
                if(f.getTitle().equals("NeoNotes(DO NOT MODIFY)")){
                    mRootId = f.getId();
                    isRoot = true;
                    break;
                }
            }
            // The new folder has no parents set, so Drive places it in the root.
            if(!isRoot){
                File body = new File();
                body.setTitle("NeoNotes(DO NOT MODIFY)");
                body.setMimeType("application/vnd.google-apps.folder");
                File file = service.files().insert(body).execute();
                if(file != null) {
                    mRootId = file.getId();
                }
            }

        } catch (IOException e){
            // shown as a token error is, unless the token step already ended in an error or a consent screen
            if (authResult.success) authResult.error = e.getMessage();
        }
    }

    /**
     * Finishes the activity when this broadcast arrives and the Drive-use preference is off; the
     * broadcast alone does not close it.
     */
    private BroadcastReceiver mAccountBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(!PrefHelper.getInstance(context).getGoogleDriveIsUse()) finish();
        }
    };
}
