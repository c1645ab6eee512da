/*
 * Lists the Bluetooth addresses of Neo pens the user can connect to and connects to the one whose
 * register button is tapped. The list starts from bonded devices, and a discovery scan from the
 * menu adds more. Pens that CommonUtils reports as Kumon, connect-limited or Moleskine are left
 * out of both sources. A connection receiver, active between onStart and onStop, does three things
 * by status: on success it closes the screen with RESULT_OK, on failure it hides the spinner, and
 * on status 84 it shows an alert naming a package. A discovery receiver is registered when a scan
 * starts and removed when the scan finishes or the activity is destroyed. On Android M and later,
 * a scan first needs fine location permission, and refusing it shows an alert that closes the
 * screen.
 */
package kr.dravevel.neonote.app;

import android.Manifest;
import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kr.dravevel.neonote.NeoNoteApplication;
import kr.dravevel.neonote.R;
import kr.dravevel.neonote.adapter.DeviceListAdapter;
import kr.dravevel.neonote.provider.NoteStore;
import kr.dravevel.neonote.util.CommonUtils;
import kr.dravevel.neonote.util.ServiceBindingHelper;
import kr.dravevel.sdk.util.NLog;

import org.json.JSONException;
import org.json.JSONObject;

public class ManualPenRegisterActivity extends FragmentActivity {

	/**
	 * Request code matched in onRequestPermissionsResult to recognise the location request made
	 * before a scan.
	 */
	private static final int REQ_PEN_REG_PERMISSION	        =  3;

	public Tracker 			  mTracker;
	private ListView 		  mListView = null;
	private ProgressDialog    mSpinnerDialog;
	/**
	 * Registration flags let unregisterReceiver run only on a registered receiver, because
	 * unregistering one that is not registered throws IllegalArgumentException.
	 */
	private boolean 		  mIsReceiverRegistered = false;
	private boolean 		  mIsDiscoveryReceiverRegistered = false;
	/**
	 * Paired and found addresses are kept apart from the adapter so that onFoundDevice can skip an
	 * address that is already listed.
	 */
	private ArrayList<String> mPairedDevices;
	private ArrayList<String> mFoundDevices;
	private DeviceListAdapter mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		NeoNoteApplication application = (NeoNoteApplication) getApplication();
		mTracker = NeoNoteApplication.getDefaultTracker();
		mTracker.setScreenName(ManualPenRegisterActivity.class.getSimpleName());
		mTracker.send(new HitBuilders.ScreenViewBuilder().build());

		setContentView(R.layout.activity_manual_register);
		findViewById(R.id.manual_main_layout).setBackgroundResource(R.drawable.bg_gradient);

		initActionBar();
		initSpinner();

		mListView = (ListView) findViewById(R.id.listview);
		mListView.setOnItemClickListener(mOnListItemClickListener);

		initDeviceList();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_manual_pen_register, menu);
		return true;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == REQ_PEN_REG_PERMISSION) {
			// grantResults can be empty when the permission request is interrupted, so its length
			// is checked before the first entry is read.
			if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// Granting location permission starts the discovery the action asked for.
				discoveryDevices();
			} else {
				// The alert text joins the general permission message, the location-specific line
				// and a formatted line naming the location permission.
				String message = getString(R.string.permission_popup_msg) + getString(R.string.permission_splash_gps);
				message = message + getString(R.string.permission_popup_msg2, getString(R.string.permission_location));
				CommonUtils.showAlertPermission(this, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Pressing the alert's button closes the screen, since no scan can run
						// without the permission.
						finish();
					}
				}, null, message);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		//noinspection SimplifiableIfStatement
		if (id == R.id.action_discovery_devices) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
				boolean should = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION);

				// Only a denied permission triggers the request. The scan then starts later from
				// onRequestPermissionsResult, while an already granted permission scans at once.
				if (permission == PackageManager.PERMISSION_DENIED) {
					List<String> permissions = new ArrayList<String>();
					permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);

					// requestPermissions exists on Activity only from API 23, which the SDK check
					// above guarantees.
					requestPermissions(permissions.toArray(new String[permissions.size()]), REQ_PEN_REG_PERMISSION);
				} else {
					discoveryDevices();
				}
			} else {
				discoveryDevices();
			}
			return true;
		} else if(id == android.R.id.home) {
			finish();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// A pen that is already connected leaves nothing to register here. Returning before
		// registration leaves mIsReceiverRegistered false, so onStop skips the unregister call.
		if (ServiceBindingHelper.isDeviceConnected()) {
			/* connected */
			finish();
			return;
		}

		IntentFilter filter;

		filter = new IntentFilter("kr.dravevel.neonote.broadcast.action.connection");
		registerReceiver(mReceiverConnectState, filter);
		mIsReceiverRegistered = true;
	}

	@Override
	protected void onStop() {
		super.onStop();
		
		if (mIsReceiverRegistered) {
			unregisterReceiver(mReceiverConnectState);
			mIsReceiverRegistered = false;
		}
	}

	@Override
	protected void onDestroy() {
		// A scan may still be running when the activity goes away, so the receiver is removed and
		// discovery is cancelled. Cancelling also dismisses the spinner.
		if (mIsDiscoveryReceiverRegistered) {
			unregisterReceiver(mReceiverDiscovery);
			mIsDiscoveryReceiverRegistered = false;
			cancelDiscoveryDevices();
		}

		super.onDestroy();
	}

	private void initActionBar() {
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayUseLogoEnabled(false);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setHomeButtonEnabled(true);
	}

	private void initDeviceList() {
		// Each call rebuilds both lists and the adapter, so a new scan starts again from bonded
		// pens only and drops earlier results.
		mPairedDevices = new ArrayList<>();
		mFoundDevices = new ArrayList<>();

		mAdapter = new DeviceListAdapter(this, mOnClickRegisterListener);

		BluetoothAdapter adapter    = BluetoothAdapter.getDefaultAdapter();
		Set<BluetoothDevice> devices = adapter.getBondedDevices();
		for (BluetoothDevice device : devices) {
			if(CommonUtils.isNeoPenDevice(device)) {
				if(CommonUtils.isKumonPen(device.getName())) { //파일럿 펜 리스트에서 제외
					NLog.w("[KumonPen] Device: " + device.getName() + ", " + device.getAddress());
					continue;
				} else if(CommonUtils.isConnectLimitPen(device.getName())) { //연결 금지 펜
					NLog.w("[ConnectLimitPen] Device: " + device.getName() + ", " + device.getAddress());
					continue;
                } else if(CommonUtils.isMoleskine2PenDevice(device.getName())) { //연결 금지 펜
                    NLog.w("[Neo Notes]IS Moleskine Device: " + device.getName() + ", " + device.getAddress());
                    continue;
                }

                // Only the address is stored; the adapter and the register button work with
                // address strings.
                mPairedDevices.add(device.getAddress());
			}
		}

		mAdapter.addAll(mPairedDevices);
		mListView.setAdapter(mAdapter);
	}

	private void initSpinner() {
		mSpinnerDialog = new ProgressDialog(this);
		// The spinner cannot be dismissed by the user, so it stays until the scan finishes or a
		// connection status arrives.
		mSpinnerDialog.setCancelable(false);
		mSpinnerDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	}

	private void showSpinnerDlg(boolean show) {
		showSpinnerDlg(show, getString(R.string.plz_wait));
	}

	private void showSpinnerDlg(boolean show, String message) {
		if(show) {
			mSpinnerDialog.setMessage(message);
			mSpinnerDialog.show();
		} else {
			mSpinnerDialog.dismiss();
		}
	}

	private void discoveryDevices() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

		// Starting only when no scan is running also keeps the discovery receiver from being
		// registered twice.
		if (!adapter.isDiscovering()) {
			initDeviceList();

			IntentFilter filter = new IntentFilter();
			filter.addAction(BluetoothDevice.ACTION_FOUND);
			filter.addAction(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);
			filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
			filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
			registerReceiver(mReceiverDiscovery, filter);
			mIsDiscoveryReceiverRegistered = true;

			// startDiscovery returns at once. Its progress arrives through mReceiverDiscovery as
			// started, found and finished broadcasts.
			adapter.startDiscovery();
		}
	}

	private void cancelDiscoveryDevices() {
		showSpinnerDlg(false);

		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

		if (adapter.isDiscovering()) {
			adapter.cancelDiscovery();
		}
	}

	private void connectDevice(String address) {
		NLog.d("try to connect device: " + address);

		// The spinner stays up until mReceiverConnectState gets a success or failure status for
		// this attempt.
		showSpinnerDlg(true, getString(R.string.wait_for_connect_pen));

		ServiceBindingHelper.connectDevice(address);
	}

	private void onConnectionSuccess() {
		showSpinnerDlg(false);

		// RESULT_OK tells the calling screen that a pen is now connected.
		setResult(Activity.RESULT_OK);
		finish();
	}

	private void onConnectionFailed() {
		showSpinnerDlg(false);
	}

	private void onFoundDevice(BluetoothDevice device) {
		if(!CommonUtils.isNeoPenDevice(device)) {
			NLog.w("IS NOT NeoPen Device: " + device.getName() + ", " + device.getAddress());
			return;
		} else if(CommonUtils.isKumonPen(device.getName())) { //파일럿 펜 리스트에서 제외
			NLog.w("[KumonPen] Device: " + device.getName() + ", " + device.getAddress());
			return;
		} else if(CommonUtils.isConnectLimitPen(device.getName())) { //연결 금지 펜
			NLog.w("[ConnectLimitPen] Device: " + device.getName() + ", " + device.getAddress());
			return;
        } else if(CommonUtils.isMoleskine2PenDevice(device.getName())) { //연결 금지 펜
            NLog.w("[Neo Notes]IS Moleskine Device: " + device.getName() + ", " + device.getAddress());
            return;
        }

		String address = device.getAddress();
		// Pens already stored in NoteStore are listed when not yet in the paired or found list. Other
		// pens are listed only with a non-empty address not yet in the paired or found list.
		if (!mPairedDevices.contains(address) && !mFoundDevices.contains(address)
				&& NoteStore.Pens.existPen(getContentResolver(), device.getAddress())) {
			mFoundDevices.add(address);
			mAdapter.add(address);
		} else if (!TextUtils.isEmpty(address) && !mPairedDevices.contains(address) && !mFoundDevices.contains(address)) {
			mFoundDevices.add(address);
			mAdapter.add(address);
		}
	}

	private AdapterView.OnItemClickListener mOnListItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Tapping a row only marks it as selected; connecting starts from the row's register
			// button.
			mAdapter.setSelection(position, view);
		}
	};


	private View.OnClickListener mOnClickRegisterListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The register button's parent is the row view, whose position identifies the address
			// to connect.
			int position = mListView.getPositionForView((View) v.getParent());
			String address = (String) mListView.getAdapter().getItem(position);
			connectDevice(address);
		}
	};
	
	private BroadcastReceiver mReceiverConnectState = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if ("kr.dravevel.neonote.broadcast.action.connection".equals(action)) {
				// A missing status extra gives -1, which matches no case, so nothing happens.
				int status = intent.getIntExtra("kr.dravevel.neonote.broadcast.extra.status", -1);
				
				switch(status) {
					case 2 :
						NLog.d("Broadcast Pen connection success");
						onConnectionSuccess();
						break;
					case 3 :
						NLog.e("Broadcast Pen connection failure");
						onConnectionFailed();
						break;
					case 84:
						// If the content does not parse or has no packageName, packageName keeps
						// its initial value and the alert is still shown.
						String content = intent.getStringExtra("kr.dravevel.neonote.broadcast.extra.content");
						String packageName = "";

						try {
							JSONObject jsonObject = new JSONObject(content);
							packageName = jsonObject.getString("packageName");
						} catch (JSONException e) {
							e.printStackTrace();
						}

						CommonUtils.showBTAlertGoApp(context, packageName);
						break;
				}
			}
		}
	};
	
	private BroadcastReceiver mReceiverDiscovery = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				// The RSSI defaults to Short.MIN_VALUE when it is absent, and it is used only in
				// the log line.
				short rssi = intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, Short.MIN_VALUE);

				NLog.i("DeviceInfo:  " + device.getName() + "/" + device.getAddress() + "/" + rssi);
				
				onFoundDevice(device);
				
			} else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
				NLog.d("Broadcast Pen Discovery started");
				// The spinner covers the whole scan, from the started broadcast until the finished
				// broadcast.
				showSpinnerDlg(true, getString(R.string.wait_for_discovery_pen));
				
			} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
				NLog.d("Broadcast Pen Discovery finished");
				// The receiver removes itself when the scan ends and clears the flag, so onDestroy
				// does not unregister it a second time.
				unregisterReceiver(mReceiverDiscovery);
				mIsDiscoveryReceiverRegistered = false;
				showSpinnerDlg(false);
				
			} else if (BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED.equals(action)) {
				NLog.d("Broadcast Bluetooth connection state changed: ");
			}
		}
	};
}
