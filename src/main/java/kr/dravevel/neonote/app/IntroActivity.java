/*
 * Runs a paged pen-registration flow in a non-swipeable ViewPager whose page positions are the
 * ordinals of RegisterViewType: Intro, PenReady, ConnectProgress, then SetPassword, Success or
 * NotFound. Entering ConnectProgress starts a Bluetooth discovery whose receiver filters nearby
 * pens and passes one address to ServiceBindingHelper.connectDevice. Connection and password
 * outcomes come back as broadcasts to mReceiverConnectState, which moves the pager, and
 * mOnPageChanged runs each page's side effects (scan, password reset, success layout). The
 * activity must be started through startIntroActivity, or onCreate throws, and finish() builds the
 * result returned to the caller.
 */
package kr.dravevel.neonote.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.List;

import kr.dravevel.neonote.Configuration;
import kr.dravevel.neonote.NeoNoteApplication;
import kr.dravevel.neonote.R;
import kr.dravevel.neonote.adapter.DeviceListAdapter;
import kr.dravevel.neonote.dialog.NeoNoteAcceptDialogFragment;
import kr.dravevel.neonote.dialog.OfflineTransferDialogFragment;
import kr.dravevel.neonote.model.PenInfo;
import kr.dravevel.neonote.provider.NoteStore;
import kr.dravevel.neonote.util.CommonUtils;
import kr.dravevel.neonote.util.Constants;
import kr.dravevel.neonote.util.PrefHelper;
import kr.dravevel.neonote.util.ServiceBindingHelper;
import kr.dravevel.neonote.widget.NonSwipeableViewPager;
import kr.dravevel.sdk.pen.PenCtrl;
import kr.dravevel.sdk.util.NLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the single click listener for every page button except the password keypad, which has
 * its own listener, mOnClickPassword.
 */
public class IntroActivity extends FragmentActivity implements Constants, View.OnClickListener {

    /**
     * Used twice: as the caller's request code and as the "requestCode" extra that
     * checkRequestCode demands, so a plain startActivity launch is rejected.
     */
    public static final int REQ_DEFAULT_PASSWORD = 32667;

    /**
     * Request codes for activities started from here; REQ_MANUAL_REGISTER is also reused when
     * resetPenData opens the system Bluetooth settings.
     */
    private static final int REQ_MANUAL_REGISTER = 0;
    private static final int REQ_BLUETOOTH_ENABLE = 1;
    private static final int REQ_PEN_REG_PERMISSION = 2;

    /**
     * The supported entry point; it sets the marker extra that checkRequestCode looks for and
     * delivers the result of finish() back to the given activity.
     */
    public static void startIntroActivity(Activity activity) {
        Intent intent = new Intent(activity, IntroActivity.class);
        intent.putExtra("requestCode", REQ_DEFAULT_PASSWORD);
        activity.startActivityForResult(intent, REQ_DEFAULT_PASSWORD);
    }

    /**
     * -- deviceAddress array of<br>
     * -- connection fail record for this process
     */
    private ArrayList<String> mFailedDeviceAddresses = new ArrayList<String>();

    /**
     * -- deviceAddress being onnected
     */
    private String mTryingDeviceAddress = "";

    // Pen scan and connection
    private boolean mDiscoveryInterrupted = false;

    /**
     * Counts discovery rounds since the last stop. startPenDiscovery increments it and
     * mDiscoveryInterrupted tells the finish handler whether the round was cancelled on purpose.
     * Trace: the first round sets it to 1 and restarts when it ends with no connection; the second
     * sets it to 2 and its end leads to NotFound.
     */
    private int mDiscoveryCount = 0;

    /**
     * Set only by tryConnectRegisteredDevice; while true, a failure is not added to
     * mFailedDeviceAddresses and no new scan starts.
     */
    private boolean mIsRegisteredDeviceConnection = false;


    // Page decomposition
    private enum RegisterViewType {
        /**
         * Declaration order fixes the pager positions: onPageSelected, routeRegisterStep's "step"
         * extra and the ordinal checks in onActivityResult and onDisconnected all rely on it.
         */
        Intro,
        PenReady,
        ConnectProgress,
        SetPassword,
        Success,
        NotFound
    }

    private RegisterPagerAdapter mPagerAdapter;
    /**
     * Pages change only through goViewPage, because the pager does not respond to swipes.
     */
    private NonSwipeableViewPager mViewPager;
    /**
     * One non-cancelable spinner is shared by the connect wait, the password reset delay and the
     * manual-register return.
     */
    private ProgressDialog mSpinnerDialog;

    /**
     * A missing extra reads as -1 and so fails the check as well.
     */
    private void checkRequestCode() {
        if (getIntent().getIntExtra("requestCode", -1) != REQ_DEFAULT_PASSWORD) {
            throw new IllegalArgumentException("Using startIntroActivity static method");
        }
    }

    /**
     * Must run before the first page change, because onPageSelected calls showSpinnerDlg(false) on
     * this dialog.
     */
    private void initSpinner() {
        mSpinnerDialog = new ProgressDialog(this);
        mSpinnerDialog.setCancelable(false);
        mSpinnerDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    }

    private void showSpinnerDlg(boolean show) {
        showSpinnerDlg(show, getString(R.string.plz_wait));
    }

    /**
     * Posts to the UI thread so broadcast and AsyncTask callbacks can call it; called on the UI
     * thread, the runnable runs at once.
     */
    private void showSpinnerDlg(final boolean show, final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (show) {
                    mSpinnerDialog.setMessage(message);
                    mSpinnerDialog.show();
                } else {
                    mSpinnerDialog.dismiss();
                }
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Analytics tracker, used for the screen view here and for the PenRegister event when a pen is
     * authorized.
     */
    public Tracker mTracker;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The entry check and the Bluetooth check run before super.onCreate; a missing adapter
        // finishes the activity, and a disabled one starts the system enable request.
        checkRequestCode();
        checkBluetoothEnabled();
        NeoNoteApplication application = (NeoNoteApplication) getApplication();
        mTracker = application.getDefaultTracker();
        mTracker.setScreenName(IntroActivity.class.getSimpleName());
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        super.onCreate(savedInstanceState);
        getActionBar().hide();
        // Finishes at once when a pen is already connected, because there is nothing to register.
        checkPenConnection();

        setContentView(R.layout.activity_intro);

        mViewPager = (NonSwipeableViewPager) findViewById(R.id.viewpager);
        mPagerAdapter = new RegisterPagerAdapter();
        mViewPager.setAdapter(mPagerAdapter);
        // The listener is attached before routeRegisterStep so the first page selection runs its
        // side effects.
        mViewPager.setOnPageChangeListener(mOnPageChanged);

        initSpinner();
        routeRegisterStep();
        // Shows the consent dialog if either preference flag is set; commitAllowingStateLoss
        // avoids the exception a plain commit throws after state is saved.
        if (PrefHelper.getInstance(this).getShowNeoNoteGDPRAcceptDialog() || PrefHelper
                .getInstance(this).getShowNeoNotePermissionAcceptDialog()) {
            NeoNoteAcceptDialogFragment dialogFragment = new NeoNoteAcceptDialogFragment();
            dialogFragment.setCancelable(false);
            android.support.v4.app.FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction tx = fm.beginTransaction();
            tx.add(dialogFragment, "neonote_accept_dialog_fragment");
            tx.commitAllowingStateLoss();
        }

        // Filter for broadcast
        IntentFilter intentFilter = new IntentFilter("kr.dravevel.neonote.broadcast.action.connection");
        // These four actions are handled by mReceiverConnectState, which stays registered from
        // onCreate to onDestroy, unlike the offline receiver, which is bound to resume and pause.
        intentFilter.addAction("kr.dravevel.neonote.broadcast.action.status");
        intentFilter.addAction("kr.dravevel.neonote.broadcast.action.password_request");
        intentFilter.addAction("kr.dravevel.neonote.broadcast.action.password_illegal");

        registerReceiver(mReceiverConnectState, intentFilter);
    }

    /**
     * Returns true only when an adapter exists and is enabled. A null adapter shows a toast and
     * finishes; a disabled one asks the system to enable it and returns false, so onPageSelected
     * waits and onActivityResult starts the scan later.
     */
    private boolean checkBluetoothEnabled() {
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        if (mBluetoothAdapter == null) {
            // Device does not support Bluetooth
            CommonUtils.showToast(this, R.string.pr_toast_bluetooth_not_available);
            finish();
            return false;
        }

        if (!mBluetoothAdapter.isEnabled()) {
            Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(intent, REQ_BLUETOOTH_ENABLE);
            return false;
        }
        return true;
    }

    /**
     * Relies on finish() for the exit, which still runs this class's result logic.
     */
    private void checkPenConnection() {
        if (ServiceBindingHelper.isDeviceConnected()) {
            CommonUtils.showToast(this, R.string.pr_toast_pen_already_connected);
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // After a manual registration succeeds, the spinner waits for the connection broadcast
        // that mReceiverConnectState handles.
        if (requestCode == REQ_MANUAL_REGISTER) {
            if (resultCode == RESULT_OK) {
                showSpinnerDlg(true, getString(R.string.wait_for_connect_pen));
            }
        } else if (requestCode == REQ_BLUETOOTH_ENABLE) {
            if (resultCode == RESULT_OK) {
                // If Bluetooth was enabled while on ConnectProgress, the scan that onPageSelected
                // skipped is started now; otherwise the flow restarts at Intro.
                if (mViewPager.getCurrentItem() == RegisterViewType.ConnectProgress.ordinal()) {
                    tryConnectToPenDevice();
                } else {
                    goViewPage(RegisterViewType.Intro);
                }
            } else {
                // Refusing to enable Bluetooth ends the flow, since discovery cannot run without
                // it.
                CommonUtils.showToast(this, R.string.pr_toast_bluetooth_not_enabled);
                finish();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        IntentFilter intentFilter = new IntentFilter("kr.dravevel.neonote.broadcast.action.offline_data_transfer_start");
        // The offline transfer receiver is registered only while resumed, so its dialog is shown
        // on a foreground activity.
        registerReceiver(mOfflineTransferReceiver, intentFilter);

        // Returning from manual registration or from settings with an already authorized pen jumps
        // straight to Success.
        if (ServiceBindingHelper.isDeviceConnectionAuthorized()) {
            goViewPage(RegisterViewType.Success);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(mOfflineTransferReceiver);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // A connection that never passed the password step is dropped when the user leaves, so no
        // unauthorized link stays open.
        if (!ServiceBindingHelper.isDeviceConnectionAuthorized()) {
            ServiceBindingHelper.disconnectDevice();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mReceiverConnectState);
        // Cancelling first sets mDiscoveryInterrupted, so a later finish broadcast cannot restart
        // the scan or change the page.
        stopPenDiscovery();
        try {
            unregisterReceiver(mReceiverDiscovery);
        } catch (IllegalArgumentException e) {
            // Not registered: no scan was running.
        }
        // The same rule as onBackPressed: only an authorized connection survives this screen.
        if (!ServiceBindingHelper.isDeviceConnectionAuthorized()) {
            ServiceBindingHelper.disconnectDevice();
        }
    }

    /**
     * 페이지 변경에 따라 필요한 기능 수행<br> 
     * -- 비밀번호 입력 페이지에 진입시 텍스트 기본값으로 초기화<br> 
     * -- 펜 검색 및 연결시도 페이지에 진입시 펜 검색 시작
     */
    private ViewPager.OnPageChangeListener mOnPageChanged = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            // Any page change ends a pending wait, so no spinner is carried over to the new page.
            showSpinnerDlg(false);
            RegisterViewType currentView = RegisterViewType.values()[position];
            if (currentView == RegisterViewType.ConnectProgress) {
                // The scan starts only if Bluetooth is on; otherwise the enable request was
                // launched and onActivityResult starts the scan later.
                if (checkBluetoothEnabled())
                    tryConnectToPenDevice();
            } else if (currentView == RegisterViewType.SetPassword) {
                resetPasswordField();
            } else if (currentView == RegisterViewType.Success) {

                // The device type is first derived from the stored pen's MAC address, then
                // overridden for protocol-2 pens by sub name. Example: protocol 2 with sub name
                // "Pen+ Ellipse" gives "type_moleskine_2" and shows mnote_layout, while
                // "NeosmartpenLINE" gives "type_line" and shows neonote_layout.
                PenInfo penInfo = NoteStore.Pens.getPenInfo(getContentResolver());
                String deviceType = CommonUtils.getConnectedDeviceTypeByMac(IntroActivity.this, penInfo.macAddress);

                String subName = ServiceBindingHelper.getConnectedDeviceSubName();
                if (PenCtrl.getInstance().getProtocolVersion() == 2) {
                    if (subName != null) {
                        if (subName.equals("Pen+ Ellipse")) {
                            deviceType =  "type_moleskine_2";
                        } else if (subName.equals("NeosmartpenLINE")) {
                            deviceType = "type_line";
                        }
                    }
                }

                // Both moleskine types share one layout; any other type uses the default one.
                if (deviceType.equals("type_moleskine")
                    || deviceType.equals("type_moleskine_2")) {
                    neonote_layout.setVisibility(View.GONE);
                    mnote_layout.setVisibility(View.VISIBLE);
                } else {
                    neonote_layout.setVisibility(View.VISIBLE);
                    mnote_layout.setVisibility(View.GONE);
                }

                // The resolved type is saved so later screens can read it from preferences.
                PrefHelper.getInstance(IntroActivity.this).setConnectedPenDeviceType(deviceType);
            } else {
                // Intro, PenReady and NotFound cancel any scan still running, so leaving
                // ConnectProgress stops discovery.
                cancelConnectToPenDevice();
            }
        }
    };

    private void routeRegisterStep() {
        // The "step" extra is a raw pager position; 0 or a missing extra lands on Intro, which is
        // also position 0.
        int startStep = getIntent().getIntExtra("step", 0);
        if (startStep != 0) {
            goViewPage(startStep);
        } else {
            goViewPage(RegisterViewType.Intro);
        }
    }

    private void startPenDiscovery() {
        // Returning while a scan is running keeps mDiscoveryCount and the receiver registration
        // from being doubled.
        if (BluetoothAdapter.getDefaultAdapter().isDiscovering())
            return;

        mDiscoveryInterrupted = false;
        // Each round registers the receiver again, because the receiver unregisters itself when
        // discovery finishes.
        ++mDiscoveryCount;

        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        registerReceiver(mReceiverDiscovery, filter);
        BluetoothAdapter.getDefaultAdapter().startDiscovery();
    }

    private void stopPenDiscovery() {
        // Only a running scan is cancelled; if none is running, the flag and the count stay as
        // they are.
        if (!BluetoothAdapter.getDefaultAdapter().isDiscovering())
            return;

        // Marks the coming finish broadcast as deliberate so the receiver neither restarts nor
        // shows NotFound.
        mDiscoveryInterrupted = true;
        mDiscoveryCount = 0;

        BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
    }

    /**
     * Discovery finish:
     */
    private BroadcastReceiver mReceiverDiscovery = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // When discovery finds a device
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                // Get the BluetoothDevice object from the Intent
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // A missing RSSI extra defaults to Short.MIN_VALUE, so such a device always fails
                // the signal check below.
                short rssi = intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, Short.MIN_VALUE);
                NLog.i("DeviceInfo:  " + device.getName() + "/" + device.getAddress() + "/"
                        + rssi);
                // Only strong signals are considered: -65 dBm is passed on to onFoundDevice, while
                // -75 dBm is ignored.
                if (rssi > -70) {
                    onFoundDevice(device);
                }
            } else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
                NLog.d("Broadcast Pen Discovery started");
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                NLog.d("Broadcast Pen Discovery finished");
                // Unregistered before deciding what comes next; startPenDiscovery registers it
                // again if another round starts.
                unregisterReceiver(mReceiverDiscovery);
                if (mDiscoveryInterrupted)
                    return;

                // Ends after the second uninterrupted round. mDiscoveryCount is reset so the next
                // scan begins counting from one.
                if (mDiscoveryCount >= 2) {
                    mDiscoveryCount = 0;
                    goViewPage(RegisterViewType.NotFound);
                } else {

                    startPenDiscovery();
                }
            } else if (BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED.equals(action)) {
                NLog.d("Broadcast Bluetooth connection state changed: ");
            }
        }
    };

    /**
     * 연결할 펜을 찾기 위해 펜 검색 시작
     */
    private void tryConnectToPenDevice() {
        // Only starts scanning; the actual connection is started in onFoundDevice once a suitable
        // pen is seen.
        startPenDiscovery();
    }

    private void tryConnectRegisteredDevice(String address) {
        // Set before connecting so that a failure broadcast is not treated as a discovered pen
        // failing.
        mIsRegisteredDeviceConnection = true;
        connectDevice(address);
        // The spinner stays up until the next page change or a failure broadcast hides it.
        showSpinnerDlg(true, getString(R.string.wait_for_connect_pen));
    }

    private void cancelConnectToPenDevice() {
        stopPenDiscovery();
    }

    /**
     * 네오펜 등록 실패시 처리<br> 
     * -- 다른 네오펜 검색하여 연결 재시도
     */
    private void onFailedConnect() {
        showSpinnerDlg(false);

        // An empty address means no attempt is being tracked, so the failure is not recorded and
        // no new scan starts.
        if (TextUtils.isEmpty(mTryingDeviceAddress)) {
            return;
        }

        // A failed registered-device connection only clears the flag; the user can pick again from
        // the list.
        if (mIsRegisteredDeviceConnection) {
            mIsRegisteredDeviceConnection = false;
            return;
        }

        // The failed address is recorded for the next round. Example: with pens A and B nearby, A
        // fails and is listed, the rescan skips A and tries B; retryRegisterProcess clears the
        // list.
        mFailedDeviceAddresses.add(mTryingDeviceAddress);
        mTryingDeviceAddress = "";

        // Try next device
        tryConnectToPenDevice();
    }

    /**
     * 주변의 모든 펜에 대해 자석펜 탐색<br> 이미 등록된 펜 일 경우, 즉시 연결<br> 실패 기록이 있는 펜 일 경우 무시<br> 탐색된 펜에 연결 시도
     */
    private void onFoundDevice(BluetoothDevice device, boolean ignoreFailedAddresses) {
        // If not neo-pen device
        if (!CommonUtils.isNeoPenDevice(device)) {
            // Filters run in order: not a pen device, excluded name families, then addresses that
            // already failed; the first match drops the device.
            NLog.w("IS NOT NeoPen Device: " + device.getName() + ", " + device.getAddress());
            return;
        }

        if (CommonUtils.isKumonPen(device.getName())) {
            NLog.w("[KumonPen] Device: " + device.getName() + ", " + device.getAddress());
            return;
        }

        if (CommonUtils.isConnectLimitPen(device.getName())) {
            NLog.w("[ConnectLimitPen] Device: " + device.getName() + ", " + device.getAddress());
            return;
        }

        if (CommonUtils.isMoleskine2PenDevice(device.getName())) {
            NLog.w("[Moleskine Notes]IS NOT Moleskine Device: " + device.getName() + ", " + device.getAddress());
            return;
        }

        // Only the overload below calls this method, and it passes false, so known failures are
        // skipped.
        if (!ignoreFailedAddresses && mFailedDeviceAddresses.contains(device.getAddress()))
        {
            NLog.w("CONNECTION FAILED DEVICE: " + device.getAddress() + ", skp connection try");
            return;
        }

        // If registed newpen
        if (NoteStore.Pens.existPen(this.getContentResolver(), device.getAddress())) {
            // Discovery stops before the connection starts, so only one attempt runs at a time,
            // and the deliberate cancel keeps the finish broadcast from moving to NotFound.
            stopPenDiscovery();
            connectDevice(device.getAddress());
            return;
        }

        NLog.i("CONNECTION TRY: " + device.getName() + " / " + device.getAddress());

        // Same steps as for a registered pen; the two paths differ only in logging.
        stopPenDiscovery();
        connectDevice(device.getAddress());
    }

    /**
     * Discovery path: addresses that already failed are skipped.
     */
    private void onFoundDevice(BluetoothDevice device) {
        onFoundDevice(device, false);
    }


    /**
     * 펜 연결 시도와 실패한 펜 어드레스를 임시 기록
     * 
     * @param deviceAddress
     */
    private void connectDevice(String deviceAddress) {
        // The address is stored first so a failure broadcast can be attributed to it in
        // onFailedConnect.
        mTryingDeviceAddress = deviceAddress;

        ServiceBindingHelper.connectDevice(deviceAddress);
    }

    /**
     * Clears the failure record so every nearby pen is eligible again, then restarts at PenReady,
     * from which the user moves on to ConnectProgress.
     */
    private void retryRegisterProcess() {
        mFailedDeviceAddresses.clear();
        goViewPage(RegisterViewType.PenReady);
    }

    /**
     * Successfully connect pen:
     */
    private void onSuccessConnect() {
        // Empties the keypad buffer so a following password request starts from zero digits and no
        // error dialog appears in invalidPassword.
        mPassword = "";
    }

    /**
     * Pen is disconnected:
     */
    private void onDisconnected() {
        NLog.d("onDisconnected getCurrentItem" + mViewPager.getCurrentItem());
        // Outside Success, a lost connection sends the flow back to Intro; on Success the page
        // stays as it is.
        if (mViewPager.getCurrentItem() != RegisterViewType.Success.ordinal()) {
            goViewPage(RegisterViewType.Intro);
        }
    }

    /**
     * Pen registration completed, go to the success page.
     */
    private void onFinishConnect() {
        showSpinnerDlg(false);
        // Reached when the pen is authorized; the pen's auto power setting is requested before the
        // success page is shown.
        ServiceBindingHelper.reqSetupAutoPowerOnOff(true);
        goViewPage(RegisterViewType.Success);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, final String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case REQ_PEN_REG_PERMISSION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // On a grant, the scan starts as the button asked.
                    retryRegisterProcess();
                } else {
                    // Permission denied, explain and close
                    String complianceText = getString(R.string.permission_popup_msg);
                    // The message is the general permission text, the location intro and a
                    // formatted sentence naming the location permission.
                    String permission_intro = getString(R.string.permission_splash_gps);
                    complianceText += permission_intro;

                    String tempString = getString(R.string.permission_popup_msg2, getString(R.string.permission_location));
                    complianceText += tempString;

                    // Confirming the alert finishes the activity, since a scan cannot run without
                    // the permission.
                    CommonUtils.showAlertPermission(IntroActivity.this, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    }, null, complianceText);
                }
            }
        }
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.finish:
            case R.id.register_later:
                finish();
                break;
            case R.id.manual_register:
                goManualRegisterActivity();
                break;
            case R.id.go_register:
                goRegisterPage();
                break;
            case R.id.register_another_pen:
                goViewPage(RegisterViewType.PenReady);
                break;
            case R.id.go_connect_progress:
                goViewPage(RegisterViewType.ConnectProgress);
                break;
            // Going to NotFound also stops the running scan, through the page-change listener.
            case R.id.cancel_connection_progress:
                goViewPage(RegisterViewType.NotFound);
                break;
            case R.id.auto_register:
                // From Android 6.0 on, Bluetooth discovery needs fine location; the permission is
                // requested only if missing, and the scan then continues from
                // onRequestPermissionsResult.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    int permissionCheck = ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION);
                    ActivityCompat.shouldShowRequestPermissionRationale(IntroActivity.this, android.Manifest.permission.ACCESS_FINE_LOCATION);
                    if (permissionCheck == PackageManager.PERMISSION_DENIED) {
                        List<String> permissionList = new ArrayList<String>();
                        permissionList.add(android.Manifest.permission.ACCESS_FINE_LOCATION);

                        String[] array = new String[permissionList.size()];
                        array = permissionList.toArray(array);
                        requestPermissions(array, REQ_PEN_REG_PERMISSION);
                    } else {
                        retryRegisterProcess();
                    }
                } else {
                    retryRegisterProcess();
                }
                break;

            case R.id.go_regi_later:
                finish();
                break;
        }
    }

    @Override
    public void finish() {
        // The result is set before super.finish(), so every exit path, including back and the
        // early exits in onCreate, hands the caller either the calibration flag or the password
        // state.
        if (PrefHelper.getInstance(this).getShowCalibrationDialg()) {
            Intent intent = new Intent();
            intent.putExtra("go_press_modify", true);
            setResult(RESULT_OK, intent);
        } else {
            setPasswordResult();
        }
        super.finish();
        // Replaces the default exit animation with a slide-out to the bottom.
        overridePendingTransition(R.anim.none, R.anim.slide_out_bottom);
    }

    /**
     * Sets a result only when the pen is authorized; default_password is true when the stored
     * password is empty. Otherwise no result is set here.
     */
    private void setPasswordResult() {
        if (ServiceBindingHelper.isDeviceConnectionAuthorized()) {
            Intent intent = new Intent();
            boolean isDefaultPassword = TextUtils.isEmpty(NoteStore.Pens.getPenInfo(this.getContentResolver()).password);
            intent.putExtra("default_password", isDefaultPassword);
            setResult(RESULT_OK, intent);
        }
    }

    /**
     * Bound when the SetPassword page is built and null before that; updatePasswordUI checks for
     * null.
     */
    private TextView mPasswordRetryCountView;

    private ImageView[] mPasswordViews;

    /**
     * One page per RegisterViewType value; each view is inflated on demand and its widgets are
     * saved into activity fields.
     */
    private class RegisterPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return RegisterViewType.values().length;
        }

        @Override
        public boolean isViewFromObject(View view, Object obj) {
            // The view itself serves as the page key returned from instantiateItem.
            return view == (View) obj;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object obj) {
            container.removeView((View) obj);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view = null;
            RegisterViewType viewType = RegisterViewType.values()[position];

            switch (viewType) {
                case Intro:
                    view = instantiateIntroView(container);
                    break;
                case PenReady:
                    view = instantiatePenReadyView(container);
                    break;
                case ConnectProgress:
                    view = instantiateConnectProgressView(container);
                    break;
                case SetPassword:
                    view = instantiateSetPasswordView(container);
                    break;
                case Success:
                    view = instantiateSuccessView(container);
                    break;
                case NotFound:
                    view = instantiateNotFoundView(container);
                    break;
                default:
                    break;
            } // switch

            // The view is added to the container before it is returned, as PagerAdapter requires.
            container.addView(view);
            return view;
        }
    }


    /**
     * Keeps mPassword to at most four digits. Backspace removes one digit only if there is one;
     * digits are appended while fewer than four exist. Example: "123" plus 4 gives "1234", which
     * is sent to the pen; further digits are ignored until the field is reset.
     */
    private View.OnClickListener mOnClickPassword = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // If backspace only excute
            if (v.getId() == R.id.itro_backspace && mPassword.length() > 0) {
                mPassword = mPassword.substring(0, mPassword.length() - 1);
            } else {
                if (mPassword.length() < 4) {
                    switch (v.getId()) {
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
                    // Runs after each tap while fewer than four digits existed, including an empty
                    // backspace, but sends only at exactly four digits.
                    checkPasswordIfComplete();
                }
            }
            updatePasswordUI();
        }
    };

    /**
     * Shown when the pen rejects a password and hidden on each new password request; null until
     * the SetPassword page is built.
     */
    private LinearLayout set_password_except_layout;

    private BroadcastReceiver mOfflineTransferReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("kr.dravevel.neonote.broadcast.action.offline_data_transfer_start".equals(intent.getAction())) {
                // The broadcast extras are passed unchanged to the transfer dialog.
                OfflineTransferDialogFragment.showOfflineTransferDlg(getSupportFragmentManager(), intent.getExtras());
            }
        }
    };


    private void updatePasswordUI() {
        if (mPasswordRetryCountView != null) {
            // Shows the remaining attempts as mResetCount minus mRetryCount: with 11 and 3 that is
            // 8, below 10, so the warning color is used; with 11 and 0 the theme color stays.
            String registerDescription = getString(R.string.pr_register_description, mResetCount - mRetryCount);
            mPasswordRetryCountView.setText(registerDescription);

            if (mResetCount - mRetryCount < 10) {
                mPasswordRetryCountView.setTextColor(0xffe60f0f);
            } else {
                mPasswordRetryCountView.setTextColor(getResources().getColor(R.color.theme_default_text));
            }
        }

        if (mPasswordViews != null) {
            int i = 0;
            // Fills one dot per entered digit and clears the rest. Example: "12" marks dots 0 and
            // 1 as checked and 2 and 3 as plain; this relies on the keypad never exceeding four
            // digits.
            for (; i < mPassword.length(); i++) {
                mPasswordViews[i].setImageResource(R.drawable.btn_passwordoval_checked);
            }

            for (; i < 4; i++) {
                mPasswordViews[i].setImageResource(R.drawable.btn_passwordoval);
            }
        }

    }

    private String mPassword = "";

    private void checkPasswordIfComplete() {
        // Send only when 4 digits are entered.
        if (mPassword.length() != 4)
            return;

        // The pen's reply comes back as a password_request or password_illegal broadcast.
        ServiceBindingHelper.inputPassword(mPassword);
    }

    /**
     * password(s) is invalid
     */
    private void invalidPassword() {
        // Protocol 1 starts the reset when the retry count reaches 0; protocol 2 starts it when
        // retries equal the reset limit.
        int mRetryCount = this.mRetryCount;
        if ((ServiceBindingHelper.getConnectedDeviceProtocolVer() == 1 && mRetryCount == 0)
                || (ServiceBindingHelper.getConnectedDeviceProtocolVer() == 2 && mRetryCount == mResetCount)) {
            // No retries left, pen data reset
            showResetProgress();
        } else {
            // invalid password set dialog
            if (mPassword.length() == 4)
                showPasswordErrorDialog();

            resetPasswordField();
            // Moving to SetPassword also clears the field through onPageSelected if the page
            // changed.
            goViewPage(RegisterViewType.SetPassword);
        }
    }

    private void showPasswordErrorDialog() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(R.string.pr_register_error_title);
        dialog.setMessage(R.string.pr_register_error_msg);
        dialog.setCancelable(true);
        dialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
            }
        });
        dialog.show();
    }

    private void resetPasswordField() {
        // Clears the buffer and redraws the dots and retry text in one step.
        mPassword = "";
        updatePasswordUI();
    }

    /**
     * Taken from arg1 of the last password_request broadcast.
     */
    private int mRetryCount = 0;

    /**
     * Taken from arg2 of the last password_request broadcast, default 11; updatePasswordUI shows
     * it minus mRetryCount.
     */
    private int mResetCount = 0;

    /**
     * Connection and password state broadcast receiver
     */
    private BroadcastReceiver mReceiverConnectState = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Connection status changes:
            if ("kr.dravevel.neonote.broadcast.action.connection".equals(action)) {
                int state = intent.getIntExtra("kr.dravevel.neonote.broadcast.extra.status", -1);
                // Status codes map to handlers as their log lines show; other values, including
                // the -1 default, are ignored.
                switch (state) {
                    case 1:
                        NLog.d("Broadcast Pen connection try");
                        break;
                    case 2:
                        NLog.d("Broadcast Pen connection success");
                        onSuccessConnect();
                        break;
                    case 3:
                        NLog.e("Broadcast Pen connection failure");
                        onFailedConnect();
                        break;
                    case 4:
                        NLog.w("Broadcast Pen connection disconnected");
                        onDisconnected();
                        break;
                    case 5:
                        NLog.d("Broadcast Pen connection Authorized");

                        // Logs an analytics event labelled with the connected device before the
                        // success page is shown.
                        mTracker.send(new HitBuilders.EventBuilder()
                                .setCategory("PenAction")
                                .setAction("PenRegister")
                                .setLabel(ServiceBindingHelper.getConnectedDevice())
                                .build());

                        onFinishConnect();
                        break;
                    case 84:
                        // Stays empty if the JSON content cannot be parsed, and is then still
                        // passed to the alert.
                        String packageName = "";

                        String jsontring = intent.getStringExtra("kr.dravevel.neonote.broadcast.extra.content");
                        try {
                            JSONObject jsonObject = new JSONObject(jsontring);
                            packageName = jsonObject.getString("packageName");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        CommonUtils.showBTAlertGoApp(context, packageName);
                        break;
                    default:
                        break;
                }
            } else if ("kr.dravevel.neonote.broadcast.action.password_illegal".equals(action)) {
                // A sticky broadcast for a pen that is already gone is removed so it is not
                // delivered again when the receiver is registered again.
                if (!ServiceBindingHelper.isDeviceConnected()) {
                    removeStickyBroadcast(intent);
                    return;
                }

                // Before a field reset, the rejection notice is shown.
                set_password_except_layout.setVisibility(View.VISIBLE);

                resetPasswordField();
            } else if ("kr.dravevel.neonote.broadcast.action.password_request".equals(action)) {
                if (!ServiceBindingHelper.isDeviceConnected()) {
                    removeStickyBroadcast(intent);
                    return;
                }

                set_password_except_layout.setVisibility(View.INVISIBLE);

                // The counts are stored before deciding, so updatePasswordUI and invalidPassword
                // see the same values.
                mRetryCount = intent.getIntExtra("kr.dravevel.neonote.broadcast.extra.arg1", 0);
                mResetCount = intent.getIntExtra("kr.dravevel.neonote.broadcast.extra.arg2", 11);

                NLog.d("Action password request ("
                        + mRetryCount + " / "
                        + mResetCount + ")");

                // A request that reports zero retries on an already authorized connection is only
                // logged.
                if (mRetryCount == 0 && ServiceBindingHelper.isDeviceConnectionAuthorized()) {
                    NLog.w("Pen Already Authorized");
                } else {
                    invalidPassword();
                }
            }
        }
    };

    private void showResetProgress() {
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // The spinner covers a two-second pause that runs in the background, after which
                // resetPenData shows its dialog on the UI thread.
                showSpinnerDlg(true,
                        getResources().getString(R.string.pr_register_init));
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                showSpinnerDlg(false);
                resetPenData();
            }

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                return null;
            }
        };
        Void[] taskParams = {null};
        // On Honeycomb and later, the thread pool runs the delay in parallel with other AsyncTasks
        // instead of in serial order.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, taskParams);
        } else {
            task.execute(taskParams);
        }
    }

    /**
     * The dialog cannot be cancelled; its only button disconnects, returns to Intro and opens
     * Bluetooth settings.
     */
    private void resetPenData() {

        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setMessage(R.string.d_pen_reset_01);

        TextView contentView = new TextView(this);
        contentView.setText(R.string.d_pen_reset_02);
        contentView.setTextColor(0xffff0000);
        contentView.setGravity(Gravity.CENTER_HORIZONTAL);

        dialog.setView(contentView);

        dialog.setTitle(R.string.d_pen_reset_title);
        dialog.setCancelable(false);

        dialog.setPositiveButton(R.string.d_pen_reset_btn, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // The global flag is cleared before the disconnect that follows.
                Configuration.DISCONNECT_DIALOG_SHOW = false;
                ServiceBindingHelper.disconnectDevice();
                goViewPage(IntroActivity.RegisterViewType.Intro);
                Intent intentBtSettings = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
                // The settings result goes to the REQ_MANUAL_REGISTER branch of onActivityResult,
                // which shows the waiting spinner on RESULT_OK.
                startActivityForResult(intentBtSettings, IntroActivity.REQ_MANUAL_REGISTER);
            }
        });

        dialog.show();
    }

    private View instantiateIntroView(ViewGroup container) {
        View view = LayoutInflater.from(this).inflate(R.layout.view_register_intro, container,
                false);
        // Each page sets the background of the activity's root layout as well as its own.
        RelativeLayout ll = (RelativeLayout) getWindow().getDecorView().findViewById(R.id.intro_main_layout);
        ll.setBackgroundResource(R.drawable.bg_gradient);

        view.findViewById(R.id.go_register).setOnClickListener(this);
        view.findViewById(R.id.register_later).setOnClickListener(this);
        return view;
    }

    private View instantiatePenReadyView(ViewGroup container) {
        View view = LayoutInflater.from(this).inflate(R.layout.view_register_pen_ready, container,
                false);
        view.findViewById(R.id.go_connect_progress).setOnClickListener(this);
        ((TextView) view.findViewById(R.id.header_step1)).setTypeface(ResourcesCompat.getFont(this, R.font.aleo_bold));
        RelativeLayout ll = (RelativeLayout) getWindow().getDecorView().findViewById(R.id.intro_main_layout);
        ll.setBackgroundResource(R.drawable.bg_gradient);

        View viewPen = view.findViewById(R.id.pen_power_progress);

        // The pen animation needs a background; a missing one throws at once with an explicit
        // message instead of failing later.
        AnimationDrawable animationDrawable = (AnimationDrawable) viewPen.getBackground();
        if (animationDrawable == null)
            throw new NullPointerException(
                    "Pen Power indicator drawable is null. View must set background for animation drawable");
        animationDrawable.start();
        return view;
    }

    private View instantiateConnectProgressView(ViewGroup container) {
        View view = LayoutInflater.from(this).inflate(R.layout.view_register_connect_progress,
                container, false);
        view.findViewById(R.id.cancel_connection_progress).setOnClickListener(this);
        ((TextView) view.findViewById(R.id.header_step2)).setTypeface(ResourcesCompat.getFont(this, R.font.aleo_bold));
        RelativeLayout ll = (RelativeLayout) getWindow().getDecorView().findViewById(R.id.intro_main_layout);
        ll.setBackgroundResource(R.drawable.bg_gradient);

        View viewPen = view.findViewById(R.id.pen_discovery_progress);
        AnimationDrawable animationDrawable = (AnimationDrawable) viewPen.getBackground();
        if (animationDrawable == null)
            throw new NullPointerException(
                    "Pen connect progress drawable is null. View must set background for animation drawable");
        animationDrawable.start();
        return view;
    }

    private View instantiateSetPasswordView(ViewGroup container) {
        View view = LayoutInflater.from(this).inflate(R.layout.view_register_password, container,
                false);
        view.setBackgroundResource(R.drawable.bg_gradient);

        view.findViewById(R.id.go_regi_later).setOnClickListener(this);
        ((TextView) view.findViewById(R.id.header_step3)).setTypeface(ResourcesCompat.getFont(this, R.font.aleo_bold));
        RelativeLayout ll = (RelativeLayout) getWindow().getDecorView().findViewById(R.id.intro_main_layout);
        ll.setBackgroundResource(R.drawable.bg_gradient);

        // These views are saved in fields so updatePasswordUI and the password broadcasts can
        // reach them later.
        mPasswordRetryCountView = (TextView) view
                .findViewById(R.id.itro_password_retry_count);

        set_password_except_layout = (LinearLayout) view
                .findViewById(R.id.set_password_except_layout);

        // All ten digits and backspace share mOnClickPassword, which tells them apart by view id.
        view.findViewById(R.id.itro_0).setOnClickListener(mOnClickPassword);
        view.findViewById(R.id.itro_1).setOnClickListener(mOnClickPassword);
        view.findViewById(R.id.itro_2).setOnClickListener(mOnClickPassword);
        view.findViewById(R.id.itro_3).setOnClickListener(mOnClickPassword);
        view.findViewById(R.id.itro_4).setOnClickListener(mOnClickPassword);
        view.findViewById(R.id.itro_5).setOnClickListener(mOnClickPassword);
        view.findViewById(R.id.itro_6).setOnClickListener(mOnClickPassword);
        view.findViewById(R.id.itro_7).setOnClickListener(mOnClickPassword);
        view.findViewById(R.id.itro_8).setOnClickListener(mOnClickPassword);
        view.findViewById(R.id.itro_9).setOnClickListener(mOnClickPassword);
        view.findViewById(R.id.itro_backspace).setOnClickListener(mOnClickPassword);

        // The four dots follow digit order, so index i shows digit i of mPassword.
        mPasswordViews = new ImageView[4];
        mPasswordViews[0] = (ImageView) view.findViewById(R.id.field_step_1);
        mPasswordViews[1] = (ImageView) view.findViewById(R.id.field_step_2);
        mPasswordViews[2] = (ImageView) view.findViewById(R.id.field_step_3);
        mPasswordViews[3] = (ImageView) view.findViewById(R.id.field_step_4);

        // Draws the current buffer and counts right away so the page matches state received before
        // it was built.
        updatePasswordUI();

        return view;
    }

    private View successBg;
    private Button finish_button;
    RelativeLayout neonote_layout, mnote_layout;

    private View instantiateSuccessView(ViewGroup container) {
        successBg = LayoutInflater.from(this).inflate(R.layout.view_register_success, container,
                false);
        ((TextView) successBg.findViewById(R.id.header_complete)).setTypeface(ResourcesCompat.getFont(this, R.font.aleo_bold));
        // Defaults to the standard layout; onPageSelected switches to the moleskine layout when
        // the device type requires it.
        neonote_layout = (RelativeLayout) successBg.findViewById(R.id.neonote_layout);
        mnote_layout = (RelativeLayout) successBg.findViewById(R.id.mnote_layout);
        neonote_layout.setVisibility(View.VISIBLE);
        mnote_layout.setVisibility(View.GONE);


        finish_button = (Button) successBg.findViewById(R.id.finish);
        finish_button.setOnClickListener(this);
        return successBg;
    }

    private View instantiateNotFoundView(ViewGroup container) {
        View view = LayoutInflater.from(this).inflate(R.layout.view_register_not_found, container,
                false);
        view.setBackgroundResource(R.drawable.bg_gradient);
        ((TextView) view.findViewById(R.id.header_step1)).setTypeface(ResourcesCompat.getFont(this, R.font.aleo_bold));
        RelativeLayout ll = (RelativeLayout) getWindow().getDecorView().findViewById(R.id.intro_main_layout);
        ll.setBackgroundResource(R.drawable.bg_gradient);

        // The auto register button goes through the location-permission check before the scan is
        // retried.
        view.findViewById(R.id.auto_register).setOnClickListener(this);
        view.findViewById(R.id.manual_register).setOnClickListener(this);
        view.findViewById(R.id.register_later).setOnClickListener(this);

        View viewGif = view.findViewById(R.id.pen_not_found_progress);
        AnimationDrawable animationDrawable = (AnimationDrawable) viewGif.getBackground();
        if (animationDrawable == null)
            throw new NullPointerException(
                    "Pen fail progress drawable is null. View must set background for animation drawable");
        animationDrawable.start();

        return view;
    }

    private void goRegisterPage() {
        goViewPage(RegisterViewType.PenReady);
    }

    /**
     * Linear search that returns the enum ordinal; -1 is returned only for null.
     */
    private int viewTypeToPosition(RegisterViewType viewType) {
        RegisterViewType[] viewTypes = RegisterViewType.values();
        for (int i = 0; i < viewTypes.length; i++) {
            if (viewTypes[i] == viewType) {
                return i;
            }
        }
        return -1;
    }

    private RegisterViewType positionToViewtype(int pos) {
        // An out-of-range position throws ArrayIndexOutOfBoundsException.
        return RegisterViewType.values()[pos];
    }

    private void goViewPage(int pos) {
        // Switches without smooth scrolling; onPageSelected fires only when the position actually
        // changes.
        mViewPager.setCurrentItem(pos, false);
    }

    private void goViewPage(RegisterViewType viewType) {
        int pos = viewTypeToPosition(viewType);
        mViewPager.setCurrentItem(pos, false);
    }

    /**
     * Go to the neoNote pen registration screen.
     */
    private void goManualRegisterActivity() {
        // Clears the keypad buffer so a later password request starts empty; the result is handled
        // in onActivityResult under REQ_MANUAL_REGISTER.
        mPassword = "";

        Intent i = new Intent(this, ManualPenRegisterActivity.class);
        startActivityForResult(i, REQ_MANUAL_REGISTER);
    }

    private AdapterView.OnItemClickListener mOnListItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // A row tap only marks the selection in the adapter; connecting needs the row's
            // button.
            mAdapter.setSelection(position, view);
        }
    };

    private ListView mListView = null;

    private DeviceListAdapter mAdapter = null;

    private View.OnClickListener mOnRegistedDeviceConnectListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // The button's parent is the list row, so the row's position is looked up and its
            // item, an address string, is used to connect as a registered device.
            int position = mListView.getPositionForView((View) v.getParent());
            String address = (String) mListView.getAdapter().getItem(position);
            tryConnectRegisteredDevice(address);
        }
    };
}
