/*
 * Compares the connected pen's firmware version with the server's, downloads a newer image to
 * external storage, and passes it to the pen service for flashing, with progress shown and a stop
 * option. fetchData runs when the page becomes visible: it starts a server version check unless
 * the last one was under 30 minutes ago, shows the installed version, and resumes polling any
 * pending download. A click requests storage permission if needed and then calls doUpgrade, which
 * starts the download. When the download completes, reported through firmDownReceiver or the
 * polled DownloadFirmThread status, transfer asks the pen service to upgrade. The pen upgrade's
 * progress and outcome arrive through mReceiverFWUpgrade and end in onPenUpgradeSuccess or
 * onPenUpgradeFailed, with isDownloading, isCancleable, location and size shared across all these
 * stages.
 */
package kr.dravevel.neonote.app;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.regex.Pattern;

import kr.dravevel.neonote.Configuration;
import kr.dravevel.neonote.Constant;
import kr.dravevel.neonote.DrawerMenu;
import kr.dravevel.neonote.R;
import kr.dravevel.neonote.ctrl.AsyncFirmDownload;
import kr.dravevel.neonote.ctrl.DownloadFirmThread;
import kr.dravevel.neonote.ctrl.FirmUpgradeCheckAsyncTask;
import kr.dravevel.neonote.ctrl.WeakUIHandler;
import kr.dravevel.neonote.model.PenInfo;
import kr.dravevel.neonote.provider.NoteStore;
import kr.dravevel.neonote.util.CommonUtils;
import kr.dravevel.neonote.util.Constants;
import kr.dravevel.neonote.util.FileUtils;
import kr.dravevel.neonote.util.PrefHelper;
import kr.dravevel.neonote.util.ServiceBindingHelper;
import kr.dravevel.sdk.pen.bluetooth.lib.ProtocolNotSupportedException;
import kr.dravevel.sdk.util.NLog;

public class FirmUpgradeFragment extends Fragment implements Constants, View.OnClickListener, WeakUIHandler.WeakUIHandlerListener, DrawerMenu.OnMenuTimerUpdateListener {
    /**
     * Prefix matched against the server version: showProgress uses it to show the warning text,
     * and the upgrade receiver uses it to decide whether pen registration must be removed.
     */
    private final static String FW_WARNING_VER = "1.05";
    /**
     * Thirty minutes in milliseconds, 30 * 60 * 1000 = 1,800,000, compared against the time since
     * the last stored check in fetchData.
     */
    private static final long FW_CHECK_INTERVAL_MIN = 30 * 60 * 1000;
    /**
     * Request code that onRequestPermissionsResult matches so that only this fragment's storage
     * request sets mPermissionRequestOn.
     */
    private static final int REQ_EXTERNAL_FW_PERMISSION = 224;
    private TextView ver_pen, ver_new, down_mb, down_pst;
    private Button btn;
    private ProgressBar progress;
    private TextView warning_text;
    private DownloadManager.Request request;

    private AsyncFirmDownload task;
    private AlertDialog mFinishDialog;
    private Handler mHandler;
    private DrawerMenu.OnMenuTimerUpdateListener mListener;
    private FirmUpgradeCheckAsyncTask mCheckAsyncTask;

    /**
     * isCancleable is recomputed in setFirmVer. isDownloading is set by doUpgrade, transfer and
     * progress broadcasts, cleared by initDownload, failure and the stop dialog, and decides
     * whether a click opens the stop dialog or starts an upgrade.
     */
    private boolean isCancleable, isDownloading = false;
    private String myVer;
    /**
     * Relative firmware file name from the server info, filled by getDwonloadInfo. It is appended
     * both to the download base address and to firmDir to form the local file path.
     */
    private String location;
    /**
     * Expected firmware size in bytes, used as the denominator for download percent and shown as
     * the total in the byte counter. A value of 0 makes the polled percent 0.
     */
    private int size;
    /**
     * Root directory for downloaded firmware on external storage, which is why doUpgrade needs the
     * WRITE_EXTERNAL_STORAGE permission.
     */
    private final String firmDir = new StringBuilder().append(Environment.getExternalStorageDirectory()).append("/dravevel/firmware").toString();
    private DownloadManager downloadManager;
    private DownloadFirmThread mThread = null;
    /**
     * Receives DownloadManager status messages from DownloadFirmThread and runs the repeating
     * mUpdateRunnable poll on the UI thread.
     */
    private WeakUIHandler<FirmUpgradeFragment> mWeakHandler = new WeakUIHandler<>(this);

    /**
     * Set when the storage permission is granted and consumed by onResume, so the upgrade starts
     * only after the permission dialog has closed and the fragment is resumed again.
     */
    private boolean mPermissionRequestOn = false;
    private int connectedDeviceProtocolVer = 1;

    //펌업 완료 후 펜 등록이 해제되어 다시 등록해야 하는지 여부
    private boolean isRequireRegisterPen = false;
    //새로 생성된 경우 완료 다이얼로그를 띄우지 않는다
    private boolean newCreate = false;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // DownloadFirmThread is started here so it exists before fetchData posts the polling
        // runnable. fetchData recreates it only if it is null.
        downloadManager = (DownloadManager) this.getActivity().getSystemService(Context.DOWNLOAD_SERVICE);

        mThread = new DownloadFirmThread(getActivity(), mWeakHandler, downloadManager);
        // Daemon so that this background thread does not keep the JVM alive on its own.
        mThread.setDaemon(true);
        mThread.start();

        // This first check task is never executed. It exists so that fetchData's getStatus check
        // has an object, and mRunnable replaces it with a fresh task each time a check runs.
        mCheckAsyncTask = new FirmUpgradeCheckAsyncTask(getActivity(), this, ServiceBindingHelper.getConnectedDeviceProtocolVer());
        mListener = this;
        this.mHandler = new Handler();

        // The download-state and upgrade receivers live from onCreate to onDestroy, unlike the
        // connection receiver, which is registered only while the page is visible.
        IntentFilter filter = new IntentFilter("kr.dravevel.neonote.broadcast.action.firm_download_state");
        getActivity().registerReceiver(firmDownReceiver, filter);
        registerUpgradeReceiver();

        // newCreate is read once from the arguments and later suppresses the finish dialog.
        if (getArguments() != null) {
            newCreate = getArguments().getBoolean("newCreate", false);
        }
        isRequireRegisterPen = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Both receivers registered in onCreate are unregistered here. Skipping either would leave
        // it registered with the activity after the fragment is gone.
        unregisterUpgradeReceiver();
        getActivity().unregisterReceiver(firmDownReceiver);
        isRequireRegisterPen = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_firm_upgrade, container, false);
        initView(rootView);

        return rootView;
    }

    private void initView(View v) {
        this.ver_pen = (TextView) v.findViewById(R.id.firm_ver_now);
        this.ver_new = (TextView) v.findViewById(R.id.firm_ver_new);
        this.down_mb = (TextView) v.findViewById(R.id.firm_mb);
        this.down_pst = (TextView) v.findViewById(R.id.firm_pst);
        this.progress = (ProgressBar) v.findViewById(R.id.firm_progress);
        this.warning_text = (TextView) v.findViewById(R.id.warning_text);

        btn = (Button) v.findViewById(R.id.btn_firm);
        btn.setOnClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        // fetchData runs on resume only for the visible page. setUserVisibleHint(true) also calls
        // it, so each time the page becomes shown a refresh happens.
        if(getUserVisibleHint()) {
            fetchData();
        }

        // After a granted permission request, the deferred upgrade starts here, once the fragment
        // is back in the resumed state.
        if(mPermissionRequestOn) {
            mPermissionRequestOn = false;
            doUpgrade();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Stops the one-second download poll and any pending version check, so neither runs while
        // paused.
        mWeakHandler.removeCallbacks(mUpdateRunnable);
        mHandler.removeCallbacks(mRunnable);

        // The connection receiver is registered in fetchData only for the visible page, so it is
        // unregistered under the same visibility condition to keep each register matched by one
        // unregister.
        if(getUserVisibleHint()) {
            unregisterConnectionReceiver();
            showProgress(false);
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        if (isVisibleToUser) {
            fetchData();

        } else {
            // When the page is hidden, it is torn down only if it is resumed, because a page that
            // is not resumed has already been torn down in onPause.
            if(isResumed()) {
                unregisterConnectionReceiver();
                showProgress(false);
            }
        }
    }

    private void fetchData() {
        if (mThread == null) {
            downloadManager = (DownloadManager) this.getActivity().getSystemService(Context.DOWNLOAD_SERVICE);
            mThread = new DownloadFirmThread(getActivity(), mWeakHandler, downloadManager);
            mThread.setDaemon(true);
            mThread.start();
        }

        // Skips scheduling while a version check is already running. Otherwise any pending check
        // is removed so that at most one is queued.
        if(mCheckAsyncTask.getStatus() != AsyncTask.Status.RUNNING) {
            this.mHandler.removeCallbacks(mRunnable);

            long interval = 0;
            long lastCheckTime = PrefHelper.getInstance(getActivity()).getFWCheckTime();
            Calendar currentTime = Calendar.getInstance();
            currentTime.getTime();
            // Worked example: a last check stored 10 minutes ago gives interval 600,000, below
            // 1,800,000, so no check runs. A stored time of 0 gives a huge interval, so a check
            // runs. A non-positive interval, from a stored time at or after now, also forces a
            // check.
            interval = currentTime.getTimeInMillis() - lastCheckTime;

            //마지막 확인 후 30분이 지났을 때만 서버 버전을 다시 확인한다
            if (interval <= 0 || interval >= FW_CHECK_INTERVAL_MIN) {
                this.mHandler.post(mRunnable);
            }
        }

        // Registered on every visible fetch; onPause and setUserVisibleHint(false) unregister it.
        registerConnectionReceiver();

        // The installed version is known only while a pen is connected, so the version label and
        // button state are refreshed only then.
        if (ServiceBindingHelper.isDeviceConnected()) {
            setFirmVer();
        }

        // A stored download id other than -1 means a DownloadManager download is still tracked, so
        // polling resumes and the progress is picked up where it is.
        if (PrefHelper.getInstance(getActivity()).getDownloadID_FW() != -1) {
            mWeakHandler.post(mUpdateRunnable);
        }
    }

    private void setFirmVer() {
        PenInfo penInfo = NoteStore.Pens.getPenInfo(getContext().getContentResolver());
        // The installed version comes from preferences keyed by the pen's MAC address. With no pen
        // record, myVer becomes null and the label is left unchanged.
        myVer = penInfo != null ? PrefHelper.getInstance(getActivity()).getPenFWVersion(penInfo.macAddress) : null;

        //현재 펌웨어가 취소가 안돼는지 검사
        if ("1.00".equals(myVer) && ServiceBindingHelper.getConnectedDeviceProtocolVer() <= 1) {
            isCancleable = false;
        } else {
            isCancleable = true;
        }

        // Requires a version string, an inflated view and an attached fragment, because
        // checkFirmVer reads resources and sets text on the views.
        if (!TextUtils.isEmpty(myVer) && ver_pen != null && isAdded()) {
            ver_pen.setText(getResources().getString(R.string.fu_pen_ver) + myVer);
            checkFirmVer();
        }

    }

    /**
     * Decides the button state: an upgrade is available, no server version is known ("0000"
     * sentinel), or the pen is already up to date. The latter two leave the button disabled.
     */
    private void checkFirmVer() {
        String newVersion = "0000";

        PenInfo penInfo = NoteStore.Pens.getPenInfo(getContext().getContentResolver());
        if (penInfo != null) {
            String penName = PrefHelper.getInstance(getContext()).getConnectedDeviceName();
            newVersion = CommonUtils.getServerFWVersion(getContext(), penName, penInfo.macAddress);
        }

        showProgress(false);
        if (isUpgrade()) {
            // Loads the file location and size needed by doUpgrade and the progress display before
            // the button is enabled.
            getDwonloadInfo();

            ver_new.setText(getResources().getString(R.string.fu_new_ver) + newVersion);
            btn.setEnabled(true);

            // An ongoing cancellable download keeps the Stop label. Otherwise initDownload deletes
            // any earlier file at the location and clears the stored download id before offering a
            // fresh upgrade.
            if (isDownloading && isCancleable) {
                btn.setText(getResources().getString(R.string.fu_stop));
            } else {
                initDownload();

                btn.setText(getResources().getString(R.string.fu_update_now));
            }

        } else {
            if (newVersion.equals("0000")) {
                ver_new.setText(getResources().getString(R.string.fu_ver_unknown));
                btn.setText(getResources().getString(R.string.fu_check_internet));
                btn.setEnabled(false);

            } else {
                ver_new.setText(getResources().getString(R.string.fu_new_ver) + newVersion);
                btn.setText(getResources().getString(R.string.fu_no_update));
                btn.setEnabled(false);
            }
        }
    }

    /**
     * Returns true only when a pen record exists, both versions are non-empty, the server version
     * is not the "0000" sentinel, and the installed version sorts lower than the server version.
     */
    private boolean isUpgrade() {
        PenInfo penInfo = NoteStore.Pens.getPenInfo(getContext().getContentResolver());
        String currentVersion = null;
        String newVersion = "0000";

        if (penInfo != null) {
            //connected pen version, macAddress를 기준으로 shared prefrence에서 가져옴
            currentVersion = PrefHelper.getInstance(getContext()).getPenFWVersion(penInfo.macAddress);
            String penName = PrefHelper.getInstance(getContext()).getConnectedDeviceName();
            newVersion = CommonUtils.getServerFWVersion(getContext(), penName, penInfo.macAddress);
        }

        // 값을 얻어오지 못한 경우
        if (TextUtils.isEmpty(newVersion) || TextUtils.isEmpty(currentVersion)) {
            return false;
        }

        if (newVersion.equals("0000")) {
            return false;
        }
        if (isUpgrade(currentVersion, newVersion)) {
            return true;
        }

        return false;
    }


    private boolean isUpgrade(String currentVersion, String newVersion) {
        // String comparison of the padded forms. Example: "1.05" becomes "   1  05" and "1.10"
        // becomes "   1  10"; "  05" sorts before "  10", so an upgrade is reported.
        return normalisedVersion(currentVersion).compareTo(normalisedVersion(newVersion)) < 0;
    }

    private String normalisedVersion(String version) {
        return normalisedVersion(version, ".", 4);
    }

    /**
     * Splits on the literal separator, with Pattern.LITERAL keeping "." from acting as a regex
     * wildcard, and right-aligns each piece to maxWidth with spaces. Because a space sorts before
     * digits, "1.9" becomes "   1   9", which sorts below "   1  10". Pieces longer than maxWidth
     * are not truncated.
     */
    private String normalisedVersion(String version, String sep, int maxWidth) {
        String[] split = Pattern.compile(sep, Pattern.LITERAL).split(version);
        final StringBuilder sb = new StringBuilder();
        for (String s : split) {
            sb.append(String.format("%" + maxWidth + 's', s));
        }
        return sb.toString();
    }

    /**
     * Location and size are looked up by the connected device name and the pen's MAC address.
     * Without a pen record, the previous values are kept.
     */
    private void getDwonloadInfo() {
        PenInfo penInfo = NoteStore.Pens.getPenInfo(getContext().getContentResolver());
        if (penInfo != null) {
            String penName = PrefHelper.getInstance(getContext()).getConnectedDeviceName();
            location = CommonUtils.getFWLocation(getContext(), penName, penInfo.macAddress);
            size = CommonUtils.getFWSize(getContext(), penName, penInfo.macAddress);
        }
    }

    private void initDownload() {
        // Deletes the file at firmDir plus a slash plus location. The stored id of -1 stops
        // fetchData from resuming the poll.
        FileUtils.deleteFile(firmDir + "/" + location);
        PrefHelper.getInstance(getActivity()).setDownloadID_FW(-1);
        isDownloading = false;
    }


    @Override
    public void onClick(View v) {
        //펌웨어 다운로드 중이고 취소가 가능한 상황이면 펌업을 취소하고
        //그럴 상황이 아니면 펌업을 진행한다.
        if (isDownloading) {
            if (isCancleable)
                showStopDialog();
        } else {
            //request permissions explicitly here
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                //noinspection ResourceType
                int permissionResult = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
                boolean shouldShow = ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
                // On a denied permission, only the request is made here. The result callback sets
                // mPermissionRequestOn, and onResume then runs doUpgrade.
                if (permissionResult == PackageManager.PERMISSION_DENIED) {
                    ArrayList<String> permissions = new ArrayList<>();
                    permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    requestPermissions(permissions.toArray(new String[permissions.size()]), REQ_EXTERNAL_FW_PERMISSION);
                } else {
                    doUpgrade();
                }
            } else {
                doUpgrade();
            }
        }
    }

    private void doUpgrade() {
        NLog.d("doUpgrade");

        String download_url = "";

        // Constant.TEST_FIRMWARE_DEV_SERVER selects the base path. Both bases are followed
        // directly by location, so location must carry its own leading path part.
        if (Constant.TEST_FIRMWARE_DEV_SERVER) {
            download_url = "https://fw.example/resource/dev_fw" + this.location;
        } else {
            download_url = "https://fw.example/resource/fw20" + this.location;
        }

        // Ensures the firmware directory tree exists before the download task writes under
        // firmDir.
        File fw_dir = new File(this.firmDir + "/files/");
        if (!fw_dir.exists()) {
            fw_dir.mkdirs();
        }

        this.task = new AsyncFirmDownload(getContext(), download_url, this.firmDir + this.location);
        // Runs on the thread pool so the download does not queue behind other AsyncTasks, such as
        // the version check, on the serial executor.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            this.task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            this.task.execute();
        }

        // Set before any progress arrives so the next click opens the stop dialog instead of
        // starting a second download. The poll is started to track status.
        this.isDownloading = true;
        mWeakHandler.post(mUpdateRunnable);

        if (isCancleable)
            this.btn.setText(getResources().getString(R.string.fu_stop));
    }

    /**
     * Only records the result. The upgrade itself waits for onResume, which follows the permission
     * dialog.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == REQ_EXTERNAL_FW_PERMISSION) {
            //New FW 설치를 위해서는 지금은 외부 스토리지를 사용한다.
            if (grantResults != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) { //external storage
                mPermissionRequestOn = true;
            } else {
                CommonUtils.showLongToast(getActivity(), R.string.permission_firmware_external);
                mPermissionRequestOn = false;
            }
        }
    }

    /**
     * Handles download-state broadcasts. State 2 hands the file to the pen, states 3 and 4 are
     * handled as failure, and any other state updates the progress views, which change only when
     * the percent is strictly between 0 and 100.
     */
    private BroadcastReceiver firmDownReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            int downloadState = intent.getIntExtra("kr.dravevel.neonote.broadcast.extra.download_state", 0);
            int downloadPercent = intent.getIntExtra("kr.dravevel.neonote.broadcast.extra.download_percent", 0);
            long downloadByte = intent.getLongExtra("kr.dravevel.neonote.broadcast.extra.download_byte", 0);


            if (downloadState == 2) {
                progress.setIndeterminate(true);
                // Clearing task makes a later stop request go to reqSuspendFWUpgrade, which
                // targets the pen transfer, instead of cancelling a finished download.
                task = null;
                transfer();
            } else if (downloadState != 4 && downloadState != 3) {
                showProgress(true);
                if (downloadPercent > 0 && downloadPercent < 100) {
                    progress.setProgress(downloadPercent);
                    down_mb.setText(downloadByte + "/" + size);
                    down_pst.setText(downloadPercent + "%");
                }
            } else {
                NLog.d("Update Download Fail");
                isDownloading = false;
                task = null;
                onPenUpgradeFailed();
            }
            NLog.d("firmDownReceiver state=" + downloadState + ",percent=" + downloadPercent);
        }
    };

    /**
     * Asks DownloadFirmThread for a status every 1000 ms. The reply returns as message 1313 to
     * weakUIHandleMessage, and the loop continues until onPause removes it.
     */
    private Runnable mUpdateRunnable = new Runnable() {
        @Override
        public void run() {
            mThread.updateDownloadStatus();
            mWeakHandler.postDelayed(this, 1000);
        }
    };

    private Runnable mRunnable = new Runnable() {

        @Override
        public void run() {
            // A new task is built for each run because an AsyncTask instance can be executed only
            // once.
            mCheckAsyncTask = new FirmUpgradeCheckAsyncTask(getActivity(), mListener, ServiceBindingHelper.getConnectedDeviceProtocolVer());
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                mCheckAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                mCheckAsyncTask.execute();
            }
        }
    };

    @Override
    public void weakUIHandleMessage(Message msg) {
        switch (msg.what) {
            case 1313: {
                // The message object carries a DownloadManager status. On success, the stored id
                // is cleared so fetchData stops resuming the poll, and transfer runs after a
                // one-second delay.
                DownloadFirmThread.DownloadStatus status = (DownloadFirmThread.DownloadStatus) msg.obj;
                if (status.downloadStatus == DownloadManager.STATUS_SUCCESSFUL) {
                    PrefHelper.getInstance(getActivity()).setDownloadID_FW(-1);
                    progress.setIndeterminate(true);
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            transfer();
                        }
                    }, 1000);
                } else if (status.downloadStatus == DownloadManager.STATUS_FAILED) {
                    CommonUtils.showToast(getActivity(), "Update Fail");

                    // On failure, the partial file and id are reset and setFirmVer rebuilds the
                    // button state from the current versions.
                    initDownload();
                    setFirmVer();

                } else {
                    // Integer percent. Example: size 200,000 and 50,000 downloaded bytes gives
                    // 5,000,000 / 200,000 = 25. With an unknown size of 0, the percent is 0 and
                    // the views stay unchanged.
                    int downloadPercent = size > 0 ? (status.downloaded_bytes * 100) / size : 0;
                    showProgress(true);

                    if (downloadPercent > 0 && downloadPercent < 100) {
                        progress.setProgress(downloadPercent);
                        down_mb.setText(status.downloaded_bytes + "/" + size);
                        down_pst.setText(downloadPercent + "%");
                    }
                }
                break;
            }
        }
    }

    private void transfer() {
        // Uses the same firmDir plus location path that doUpgrade passed to the download task.
        String fw_file_path = this.firmDir + this.location;
        File fw_file = new File(fw_file_path);
        String fileFullName = fw_file.getAbsolutePath();
        long lengthFw = fw_file.length();

        //연결된 Pen의 Server FW 버전을 가져온다.
        String serverFWVersion = "0000";

        this.connectedDeviceProtocolVer = ServiceBindingHelper.getConnectedDeviceProtocolVer();

        // Protocol 2 pens receive the server version along with the file path. Every other
        // protocol value uses the single-argument request.
        if (this.connectedDeviceProtocolVer == 2) {
            try {
                PenInfo penInfo = NoteStore.Pens.getPenInfo(getContext().getContentResolver());
                if (penInfo != null) {
                    String penName = PrefHelper.getInstance(getContext()).getConnectedDeviceName();
                    serverFWVersion = CommonUtils.getServerFWVersion(getContext(), penName, penInfo.macAddress);
                }
                // A ProtocolNotSupportedException is only printed, so the progress views are still
                // shown below.
                ServiceBindingHelper.reqFWUpgrade2(fileFullName, serverFWVersion);
            } catch (ProtocolNotSupportedException e) {
                e.printStackTrace();
            }

        } else {
            try {
                ServiceBindingHelper.reqFWUpgrade(fileFullName);
            } catch (ProtocolNotSupportedException e) {
                e.printStackTrace();
            }
        }

        // Keeps the fragment in the downloading state during the pen transfer, so the button opens
        // the stop dialog. With task null, that dialog suspends the pen upgrade.
        this.isDownloading = true;

        // The bar switches to determinate, ready for the sent and total counts from
        // mReceiverFWUpgrade.
        this.progress.setIndeterminate(false);
        showProgress(true);
    }

    private void showProgress(boolean show) {
        if (show) {
            PenInfo penInfo = NoteStore.Pens.getPenInfo(getContext().getContentResolver());
            String serverFWVersion = "0000";
            if (penInfo != null) {
                String penName = PrefHelper.getInstance(getContext()).getConnectedDeviceName();
                serverFWVersion = CommonUtils.getServerFWVersion(getContext(), penName, penInfo.macAddress);
            }

            //1.05 펌웨어로 업데이트할 때는 경고 메시지를 보여준다
            if (serverFWVersion.startsWith(FW_WARNING_VER)) {
                warning_text.setVisibility(View.VISIBLE);
            }

            progress.setVisibility(View.VISIBLE);
            down_mb.setVisibility(View.VISIBLE);
            down_pst.setVisibility(View.VISIBLE);
        } else {
            warning_text.setVisibility(View.GONE);
            progress.setVisibility(View.GONE);
            down_mb.setVisibility(View.GONE);
            down_pst.setVisibility(View.GONE);
        }
    }

    private void registerUpgradeReceiver() {
        IntentFilter filter = new IntentFilter("kr.dravevel.neonote.broadcast.action.fw_upgrade");
        getActivity().registerReceiver(mReceiverFWUpgrade, filter);
    }

    private void unregisterUpgradeReceiver() {
        // This receiver must already be registered; it is registered in onCreate.
        getActivity().unregisterReceiver(mReceiverFWUpgrade);
    }

    private void registerConnectionReceiver() {
        IntentFilter filter = new IntentFilter("kr.dravevel.neonote.broadcast.action.connection");
        getActivity().registerReceiver(mReceiverConnection, filter);
    }

    private void unregisterConnectionReceiver() {
        // Called from onPause and from setUserVisibleHint(false), each paired with the
        // registration in fetchData.
        getActivity().unregisterReceiver(mReceiverConnection);
    }

    private void onPenUpgradeSuccess() {

        String filePath = firmDir + location;

        NLog.d("Firmware Upgrade success. dlelte file: " + filePath);
        // The global flag is cleared before the finish dialog is shown.
        Configuration.DISCONNECT_DIALOG_SHOW = false;
        btn.setEnabled(true);
        showFinishDialog();
        // Deletes the flashed file and clears the stored download id, which also resets
        // isDownloading.
        initDownload();

        //다음에 화면에 들어올 때 바로 업데이트를 다시 확인하도록 체크 시간을 초기화한다.
        PrefHelper.getInstance(getActivity()).setFWCheckTime(0);
    }

    private void onPenUpgradeFailed() {
        // The button is re-enabled with the update label, and the version state is rebuilt so the
        // user can retry.
        btn.setText(getResources().getString(R.string.fu_update_now));
        btn.setEnabled(true);
        NLog.d("Firmware Upgrade failed");
        isDownloading = false;
        initDownload();
        setFirmVer();
        // Cleared so that a later success shows the standard finish message unless registration is
        // removed again.
        isRequireRegisterPen = false;
    }

    /**
     * Each progress broadcast re-asserts the downloading state and the Stop label, so the UI
     * recovers even if it was redrawn during the transfer.
     */
    private void onPenUpgradeProgress(int sent, int total) {
        btn.setText(getResources().getString(R.string.fu_stop));
        isDownloading = true;
        showProgress(true);

        updateProgress(sent, total);
    }

    private void updateProgress(int sent, int total) {
        down_mb.setText(sent + "/" + total);

        // Computed in float so sent * 100 cannot overflow int. Example: 512 of 2048 gives 25. A
        // total of 0 yields NaN or infinity, which the int cast turns into 0 or Integer.MAX_VALUE.
        int progress = (int) ((sent * 100f) / total);
        this.progress.setMax(100);
        this.progress.setProgress(progress);
        down_pst.setText(progress + "%");
    }

    private void showFinishDialog() {
        // At most one finish dialog at a time, and none for a newly created fragment.
        // isRequireRegisterPen picks the message asking the user to register the pen again.
        if (mFinishDialog == null || !mFinishDialog.isShowing()) {
            if (this.newCreate) {
                return;
            }

            //펜 등록이 해제된 경우 다시 등록하라는 안내 메세지를 보여준다
            String message;
            if (isRequireRegisterPen) {
                message = getString(R.string.fu_finish_message);

            } else {
                message = getString(R.string.fu_finish_message_v2);
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.fu_finish_title);
            builder.setMessage(message)
                    .setCancelable(true)
                    .setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                        }
                    });

            mFinishDialog = builder.create();
            mFinishDialog.setCanceledOnTouchOutside(true);
            mFinishDialog.show();
        }
    }

    /**
     * Despite its name, the flag is true when the connection state is 4. The screen is left only
     * if the page is visible, by popping the back stack when it holds more than one entry and
     * otherwise by onBackPressed.
     */
    private void setPenDisconnected(boolean isConnected) {
        NLog.d("setPenDisconnected : " + isConnected + ",getUserVisibleHint()=" + getUserVisibleHint() + ",getFragmentManager().getBackStackEntryCount()=" + getFragmentManager().getBackStackEntryCount());

        if (isConnected && getUserVisibleHint()) {
            if (getFragmentManager().getBackStackEntryCount() > 1) {
                getFragmentManager().popBackStack();
            } else {
                getActivity().onBackPressed();
            }
        }
    }

    private BroadcastReceiver mReceiverConnection = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("kr.dravevel.neonote.broadcast.action.connection".equals(action)) {
                // The default of 4 means a connection broadcast without a status extra leaves the
                // screen, the same as state 4.
                int state = intent.getIntExtra("kr.dravevel.neonote.broadcast.extra.status", 4);
                setPenDisconnected(state == 4);
            }
        }
    };

    private BroadcastReceiver mReceiverFWUpgrade = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("kr.dravevel.neonote.broadcast.action.fw_upgrade".equals(intent.getAction())) {

                // Status 34 carries the total in arg1 and the sent count in arg2. Status 35 leads
                // to the success path, 36 and 37 to the failure path, and any other status throws.
                // A missing status defaults to 36 and is treated as failure.
                int status = intent.getIntExtra("kr.dravevel.neonote.broadcast.extra.status", 36);

                switch (status) {
                    case 34: {
                        int total = intent.getIntExtra("kr.dravevel.neonote.broadcast.extra.arg1", 0);
                        int sent = intent.getIntExtra("kr.dravevel.neonote.broadcast.extra.arg2", 0);
                        onPenUpgradeProgress(sent, total);
                        break;
                    }
                    case 35: {

                        PenInfo penInfo = NoteStore.Pens.getPenInfo(getContext().getContentResolver());
                        String newVersion = "0000";
                        int protocolVer = -1;
                        if (penInfo != null) {
                            String penName = PrefHelper.getInstance(getContext()).getConnectedDeviceName();
                            newVersion = CommonUtils.getServerFWVersion(getContext(), penName, penInfo.macAddress);
                            protocolVer = PrefHelper.getInstance(getActivity()).getFWProtocolVersion(penInfo.macAddress);
                        }

                        //protocol version 1, press sensor type 0 펜이 1.05로 업데이트된 경우 펜 등록을 해제한다.
                        if (protocolVer == 1 && ServiceBindingHelper.getPressSensorType() == 0
                                && newVersion.startsWith(FW_WARNING_VER)) {
                            isRequireRegisterPen = true;
                            ServiceBindingHelper.unregisterPenDevice(context, penInfo.macAddress);
                        }

                        onPenUpgradeSuccess();
                        // Removing the sticky final status keeps a later registerReceiver from
                        // delivering it again immediately and repeating the success or failure
                        // handling.
                        getActivity().removeStickyBroadcast(intent); //펌업 Finish후에 Sticky Intent remove한다.
                        break;
                    }

                    case 36:
                    case 37: {
                        onPenUpgradeFailed();
                        getActivity().removeStickyBroadcast(intent);
                        break;
                    }

                    default:
                        throw new RuntimeException("Unknown PEN FW UPGRADE STATUS" + status);
                }
            }
        }
    };

    /**
     * Confirming Stop disables the button and clears isDownloading. A live download task is
     * cancelled; otherwise the pen-side upgrade is suspended.
     */
    private void showStopDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(getResources().getString(R.string.d_firm_upgrade_cancel_message))
                .setCancelable(true)
                .setPositiveButton(getResources().getString(R.string.stop), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        NLog.d("fshowStopDialog onClick ");
                        btn.setEnabled(false);
                        isDownloading = false;

                        if(task!= null) {
                            task.setCancel();

                        } else {
                            ServiceBindingHelper.reqSuspendFWUpgrade();
                        }
                        dialog.cancel();
                    }
                }).setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        AlertDialog alert11 = builder.create();
        alert11.setCanceledOnTouchOutside(true);
        alert11.show();
    }

    /**
     * This fragment is also the listener handed to FirmUpgradeCheckAsyncTask. The version label is
     * refreshed only while the fragment is attached, because setFirmVer reads resources.
     */
    @Override
    public void onTimerUpdated() {
        if(isAdded()) {
            setFirmVer();
        }
    }
}
