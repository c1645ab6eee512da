/*
 * Builds the navigation drawer: a list of rows taken from DrawerMenu, plus a footer line that
 * shows how long ago the chosen auto-save service last ran and starts that service when tapped.
 * Broadcast receivers keep the drawer current: pen connection shows or hides pen-only rows,
 * offline transfer and cloud-sync progress move seek bars, and account, Drive-use and OCR changes
 * rebuild the list. onAttach works out a row height that fits the screen and stores it in static
 * fields that initLayout and the inner adapter read. Android calls onCreateView, then
 * onActivityCreated (which attaches the adapter), then onResume (which queries it), and the code
 * relies on that order. Every selection goes to the host activity, which must implement
 * OnMenuItemSelectedListener.
 */
package kr.dravevel.neonote.app;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.adobe.creativesdk.foundation.auth.AdobeUXAuthManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import kr.dravevel.evernote.EvernoteAccountCtrl;
import kr.dravevel.evernote.EvernoteSynchronizationCtrl;
import kr.dravevel.neonote.DrawerMenu;
import kr.dravevel.neonote.DrawerMenu.ContentsCountChangeListener;
import kr.dravevel.neonote.DrawerMenu.ContentsCountable;
import kr.dravevel.neonote.DrawerMenu.Item;
import kr.dravevel.neonote.DrawerMenu.OnMenuTimerUpdateListener;
import kr.dravevel.neonote.DrawerMenu.ProgressUpdatable;
import kr.dravevel.neonote.DrawerMenu.TimerRunnable;
import kr.dravevel.neonote.R;
import kr.dravevel.neonote.ctrl.AdobeSynchronizationCtrl;
import kr.dravevel.neonote.drive.DriveUploadCtrl;
import kr.dravevel.neonote.one.OneNoteCtrl;
import kr.dravevel.neonote.util.CommonUtils;
import kr.dravevel.neonote.util.PrefHelper;
import kr.dravevel.neonote.util.ServiceBindingHelper;
import kr.dravevel.sdk.util.NLog;

public class DrawerMenuFragment extends Fragment implements Handler.Callback {

	/**
	 * Period in milliseconds (60 s) at which mEvernoteLastSyncCheckRunnable reposts itself, so "n
	 * minutes ago" text stays current while the drawer is resumed.
	 */
	private static final int EVERNOTE_LAST_SYNC_DATE_CHECK_INTERVAL = 60 * 1000;
	
	/**
	 * Request codes passed to requestPermissions; onRequestPermissionsResult uses them to tell
	 * which service asked for storage access, so the two values must differ.
	 */
	private static final int REQ_EXTERNAL_EVERNOTE_PERMISSION = 244;
	private static final int REQ_EXTERNAL_ADOBE_PERMISSION = 245;

	private ListView mListView;
	private TextView mLastSyncDateView;
	private FrameLayout topBg;
	private ImageView topTitle, topTitle_Moleskine;
	private View topView;
	private SeekBar evernoteSeekBar;

	private OnMenuCreateListener menuCreateListener;
	private Handler mHandler;

	/**
	 * Static and written in onAttach; initLayout, newView and bindView read them to scale rows and
	 * text when the screen is too short for the default height.
	 */
	private static DisplayMetrics metrics;
	private static int maxDp;
	private static int itemDp;
	private static int orgItemDp;
	
	/**
	 * Visible position of the firmware-upgrade row, recorded when it is picked; with
	 * mOldSelectedItem it lets setPenConnectionStatus leave that page when the pen disconnects.
	 */
	private int firmUpPosition = 0;
	private int mOldSelectedItem;

	/**
	 * Resumes the sync that mOnClickLastSyncDate held back for the storage permission; only the
	 * first result entry is checked, because exactly one permission is ever requested.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		if(requestCode == REQ_EXTERNAL_EVERNOTE_PERMISSION) {
			if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				startEvernoteSynchronization();
			} else {
				CommonUtils.showLongToast(getActivity(), R.string.permission_evernote_external);
			}
		} else if(requestCode == REQ_EXTERNAL_ADOBE_PERMISSION) {
			if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				startAdobeAutoSave();
			} else {
				CommonUtils.showLongToast(getActivity(), R.string.permission_adobe_external);
			}
		}
	}

	/**
	 * Each of the four start methods first applies the Wi-Fi-only preference: when it is set and
	 * the network state is not Wi-Fi, an alert is shown and the service is not started.
	 */
	private void startEvernoteSynchronization() {
		if(PrefHelper.getInstance(getActivity()).getAutoSaveWifiOnly()) {
			if(!CommonUtils.checkNetworkStatus(getActivity()).equals(CommonUtils.NETWORK_STATE_WIFI)) {
				CommonUtils.showAlert(getActivity(), R.string.gd_alert_wifi);
				return;
			}
		}

		EvernoteSynchronizationCtrl.getInstance().startEvernoteSync();
	}

	private void startAdobeAutoSave() {
		if(PrefHelper.getInstance(getActivity()).getAutoSaveWifiOnly()) {
			if(!CommonUtils.checkNetworkStatus(getActivity()).equals(CommonUtils.NETWORK_STATE_WIFI)) {
				CommonUtils.showAlert(getActivity(), R.string.gd_alert_wifi);
				return;
			}
		}

		// Uses the application context, so the sync controller is not bound to this activity.
		AdobeSynchronizationCtrl.getInstance(getActivity().getApplicationContext()).startAdobeSync();
	}
	
	private void startOneNoteAutoSave() {
		if(PrefHelper.getInstance(getActivity()).getAutoSaveWifiOnly()) {
			if(!CommonUtils.checkNetworkStatus(getActivity()).equals(CommonUtils.NETWORK_STATE_WIFI)) {
				CommonUtils.showAlert(getActivity(), R.string.gd_alert_wifi);
				return;
			}
		}

		// OneNote is started with the fragment context and asks for no storage permission first.
		OneNoteCtrl.getInstance().start(getContext());
	}

	private void startGoogleDriveAutoSave() {
		if(PrefHelper.getInstance(getActivity()).getAutoSaveWifiOnly()) {
			if(!CommonUtils.checkNetworkStatus(getActivity()).equals(CommonUtils.NETWORK_STATE_WIFI)) {
				CommonUtils.showAlert(getActivity(), R.string.gd_alert_wifi);
				return;
			}
		}

		DriveUploadCtrl.getInstance(getActivity()).syncDrive();
	}

	/**
	 * 메뉴 선택시 발생하는 이벤트 구현
	 */
	public View.OnClickListener mOnItemClickListItem = new View.OnClickListener() {

		// The view's tag is the visible position that bindView stored; getItemAtPosition maps it
		// through the adapter, so hidden pen-only rows are skipped.
		@Override
		public void onClick(View v) {
			int position = (Integer)v.getTag();
			Log.d("test", "Menu Item Click: " + position);

			// Records the firmware page position before selection so a later disconnect can send
			// the user back to the first row.
			Item item = (Item)mListView.getItemAtPosition(position);
			// Firmware update 메뉴
			if(item.mTag.equals("firmUpgrade")) {
				firmUpPosition = position;
			}
			mOldSelectedItem = position;
			((OnMenuItemSelectedListener)getActivity()).onMenuItemSelected(item);
		}
	};

	/**
	 * Taps on the footer try the services in the same order as updateLastSyncDateUI (Evernote,
	 * Adobe, OneNote, Google Drive), so the service shown is the one started; with none enabled,
	 * or no valid Evernote or Adobe login, the auto-save settings screen opens.
	 */
	private View.OnClickListener mOnClickLastSyncDate = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if(PrefHelper.getInstance(getActivity()).getEvernoteSync()) {
				if(EvernoteAccountCtrl.getInstance().CheckAccount()) {
					// api 23 version permission
					if(Build.VERSION.SDK_INT >= 23) {
						// external storage permission
						int write = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
						List<String> permissions = new ArrayList<String>();
						if (write == PackageManager.PERMISSION_DENIED) {
							if(write == PackageManager.PERMISSION_DENIED) {
								permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
							}
							requestPermissions(permissions.toArray(new String[permissions.size()]), REQ_EXTERNAL_EVERNOTE_PERMISSION);
						}
						else {
							startEvernoteSynchronization();
						}
					}
					else {
						startEvernoteSynchronization();
					}

				}
				// Evernote 계정 정보  Null or not auth
				else {
					// 자동 저장 설정 화면으로 이동
					Intent optionIntent =  new Intent(getActivity(), AutoSaveOptionsActivity.class);
					startActivity(optionIntent);
				}

			}
			else if(PrefHelper.getInstance(getActivity()).getAutoSaveAdobe()) {
				if(AdobeUXAuthManager.getSharedAuthManager().isAuthenticated()) {
					// api 23 version permission
					if(Build.VERSION.SDK_INT >= 23) {
						// external storage permission
						int write = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
						List<String> permissions = new ArrayList<String>();
						if (write == PackageManager.PERMISSION_DENIED) {
							if(write == PackageManager.PERMISSION_DENIED) {
								permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
							}
							requestPermissions(permissions.toArray(new String[permissions.size()]), REQ_EXTERNAL_ADOBE_PERMISSION);
						}
						else {
							startAdobeAutoSave();
						}
					}
					else {
						startAdobeAutoSave();
					}
				}
				else {
					// 자동 저장 설정 화면으로 이동
					Intent optionIntent =  new Intent(getActivity(), AutoSaveOptionsActivity.class);
					startActivity(optionIntent);
				}
			}
			else if(PrefHelper.getInstance(getActivity()).getAutoSaveOneNote()) {
				startOneNoteAutoSave();
			}
			else if(PrefHelper.getInstance(getActivity()).getAutoSaveGoogleDrive()) {
				startGoogleDriveAutoSave();
			}
			else {
				// 자동 저장 설정 화면으로 이동
				Intent optionIntent =  new Intent(getActivity(), AutoSaveOptionsActivity.class);
				startActivity(optionIntent);
			}
		}
	};

	/**
	 * Runs when the device's account list changes; when accounts cannot be read, or the saved
	 * Drive account is gone, Google Drive use is turned off and the google_drive_use broadcast
	 * makes mReceiverGoogleMenuUse rebuild the list.
	 */
	private BroadcastReceiver mAccountBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Account[] accounts = null;
			try {
				AccountManager accountManager = AccountManager.get(context);
				accounts = accountManager.getAccounts();
			} catch (SecurityException e) {
				e.printStackTrace();
			}
			if(accounts == null) {
				DrawerMenu.removeMenuByTag("googleDrive");
				PrefHelper.getInstance(context).setDriveAccountName(null);
				PrefHelper.getInstance(getActivity()).setGoogleDriveIsUse(false);
				Intent intentDrive = new Intent("kr.dravevel.neonote.broadcast.action.google_drive_use");
				getActivity().sendBroadcast(intentDrive);
				return;
			}
			String getDriveAccountName = PrefHelper.getInstance(context).getDriveAccountName();
			// With no saved Drive account there is nothing to check, so the menu is left as it is.
			if(getDriveAccountName == null || getDriveAccountName.length() <= 0) {
				return;
			}
			boolean existAccount = false;
			for(Account account : accounts) {
				NLog.d("getDriveAccountName =" + getDriveAccountName + ";account=" + account.name);
				if(getDriveAccountName.equals(account.name)) {
					existAccount = true;
					break;
				}
			}
			if(!existAccount) {
				DrawerMenu.removeMenuByTag("googleDrive");
				PrefHelper.getInstance(getActivity()).setGoogleDriveIsUse(false);
				PrefHelper.getInstance(context).setDriveAccountName(null);
				Intent intentDrive = new Intent("kr.dravevel.neonote.broadcast.action.google_drive_use");
				getActivity().sendBroadcast(intentDrive);
			}
		}
	};

	/**
	 * Refreshes the footer text and reposts itself; onResume starts the loop, onPause removes it,
	 * and mReceiverAutoSaveChange restarts it at once.
	 */
	private Runnable mEvernoteLastSyncCheckRunnable = new Runnable() {
		@Override
		public void run() {
			updateLastSyncDateUI();
			mHandler.postDelayed(this, EVERNOTE_LAST_SYNC_DATE_CHECK_INTERVAL);
		}
	};

	/**
	 * Drawermenu 갱신 이벤트
	 */
	private BroadcastReceiver mReceiverGoogleMenuUse = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			NLog.d("mReceiverGoogleMenuUse action=" + action);
			// Rebuilds the adapter from the current DrawerMenu contents; resetItems clears the
			// hidden-row index too, so addItems can re-key it from index 0.
			if("kr.dravevel.neonote.broadcast.action.google_drive_use".equals(action)) {
				if(mListView != null) {
					((DrawerMenuAdapter)mListView.getAdapter()).resetItems();
					Collection<Item> items = DrawerMenu.getDrawerMenus();
					((DrawerMenuAdapter)mListView.getAdapter()).addItems(items);
					((DrawerMenuAdapter)mListView.getAdapter()).notifyDataSetChanged();
				}

			}
			// Pen OCR use
			else if("kr.dravevel.neonote.broadcast.action.pen_ocr_use_change".equals(action)) {
				// Adds or drops the search entry to match the OCR preference, refreshes the
				// activity's own adapter, then rebuilds this list the same way as above.
				if(PrefHelper.getInstance(getActivity()).getOCRUser()) {
					DrawerMenu.addSearchMenu();
				}else {
					DrawerMenu.removeMenuByTag("search");
				}

				if(((MainActivity) getActivity()).mAdapter != null)
					((MainActivity) getActivity()).mAdapter.notifyDataSetChanged();

				((DrawerMenuAdapter)mListView.getAdapter()).resetItems();
				Collection<Item> items = DrawerMenu.getDrawerMenus();
				((DrawerMenuAdapter)mListView.getAdapter()).addItems(items);
				((DrawerMenuAdapter)mListView.getAdapter()).notifyDataSetChanged();
			}
		}
	};

	private BroadcastReceiver mReceiverPenConnection = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if("kr.dravevel.neonote.broadcast.action.connection".equals(intent.getAction())) {
				// 4: disconnected, 5: connected
				int iStatusConnect = intent.getIntExtra("kr.dravevel.neonote.broadcast.extra.status", 4);

				boolean isConnected = (iStatusConnect == 5);
				setPenConnectionStatus(isConnected);
			}
		}
	};

	/**
	 * Receives progress from the four sync services; each value is posted to mHandler, which was
	 * made on the main thread in onCreate, so the seek bar and footer change there.
	 */
	private BroadcastReceiver mReceiverEvernoteSync = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if("kr.dravevel.neonote.broadcast.action.evernote_sync".equals(action)) {
				// Evernote progress is shown as given, while the three branches below reset the
				// bar to 0 when they get 100, so a finished run leaves an empty bar.
				final int evernote_sync_progress = intent.getIntExtra("EvernoteSync", 0);
				// Progress bar의 progress와 sync date를 변경
				mHandler.post(new Runnable() {

					@Override
					public void run() {
						evernoteSeekBar.setProgress(evernote_sync_progress);
						updateLastSyncDateUI();
					}
				});

			}
			else if("kr.dravevel.neonote.broadcast.action.adobecc_sync".equals(action)) {
				final int iProgress = intent.getIntExtra("kr.dravevel.neonote.broadcast.extra.adobecc_progress", 0);
				// Progress bar의 progress와 sync date를 변경
				mHandler.post(new Runnable() {

					@Override
					public void run() {
						if(iProgress == 100) {
							evernoteSeekBar.setProgress(0);
						}
						else {
							evernoteSeekBar.setProgress(iProgress);
						}

						updateLastSyncDateUI();
					}
				});
			}
			else if("kr.dravevel.neonote.broadcast.action.onenote_autosave_progress".equals(action)) {
				final int iProgress = intent.getIntExtra("kr.dravevel.neonote.broadcast.extra.onenote_progress", 0);
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						if(iProgress == 100)
							evernoteSeekBar.setProgress(0);
						else
							evernoteSeekBar.setProgress(iProgress);
						updateLastSyncDateUI();
					}
				});
			}
			else if("kr.dravevel.neonote.broadcast.action.google_autosave_progress".equals(action)) {
				final int iProgress = intent.getIntExtra("kr.dravevel.neonote.broadcast.extra.google_progress", 0);
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						if(iProgress == 100)
							evernoteSeekBar.setProgress(0);
						else
							evernoteSeekBar.setProgress(iProgress);
						updateLastSyncDateUI();
					}
				});
			}
		}
	};

	/**
	 * Clears the sync bar for any received intent, then for the auto_save_change action reruns the
	 * footer refresh at once instead of waiting out the 60 s period.
	 */
	private BroadcastReceiver mReceiverAutoSaveChange = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			evernoteSeekBar.setProgress(0);
			if("kr.dravevel.neonote.broadcast.action.auto_save_change".equals(intent.getAction())) {
				if(mEvernoteLastSyncCheckRunnable != null)
					mHandler.removeCallbacks(mEvernoteLastSyncCheckRunnable);
				mHandler.post(mEvernoteLastSyncCheckRunnable);
			}
		}
	};

	@Override
	public boolean handleMessage(Message msg) {
		return false;
	}

	/**
	 * 펜 데이터 전송시 이벤트 처리
	 */
	private int lastProgress = 0;
	private int completeDataTransferNoteType = -1;
	private int currentDataTransferNoteType = -1;
	private BroadcastReceiver mReceiverPenDataTransfer = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if("kr.dravevel.neonote.broadcast.action.offline_data".equals(intent.getAction())) {
				int iNoteTpye = intent.getIntExtra("kr.dravevel.neonote.broadcast.extra.notebook_type", -1);// notetype
				int iStatus = intent.getIntExtra("kr.dravevel.neonote.broadcast.extra.offline_result", -1);
				int iProgress = intent.getIntExtra("kr.dravevel.neonote.broadcast.extra.offline_progress", 0);
				Log.d("test", "notebookType " + iNoteTpye + " OffLineDATA" + iProgress + "status=" + iStatus);
				currentDataTransferNoteType = iNoteTpye;
				final DrawerMenuAdapter adapter = (DrawerMenuAdapter)mListView.getAdapter();
				NLog.d("offline data send start");
				// Every broadcast pushes its progress into the adapter's map under the
				// data-transfer seek bar id, which redraws the list.
				adapter.setProgressUpdate(R.id.seekBarDataTransfer, iProgress);
				// 51: offline data transfer finished
				if(iStatus == 51) {
					// When the finishing message comes without a prior 100, the bar is forced to
					// 100 first; 50 ms later it is cleared only when the current note type is
					// still the finished one, so a transfer for another type that began in between
					// keeps its bar.
					if(lastProgress != 100) {
						completeDataTransferNoteType = iNoteTpye;
						adapter.setProgressUpdate(R.id.seekBarDataTransfer, 100);

						Handler delayHandler = new Handler();
						delayHandler.postDelayed(new Runnable() {
							@Override
							public void run() {
								// 마지막 Note Type 진행이면 초기화
								if(currentDataTransferNoteType == completeDataTransferNoteType) {
									adapter.setProgressUpdate(R.id.seekBarDataTransfer, 0);
								}
							}
						}, 50);
					}
					// -1 marks a finished transfer, so the next finish is again forced to 100 even
					// if the last value seen was 100.
					lastProgress = -1;
				} else {
					lastProgress = iProgress;
				}
			}
		}
	};

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// Fails fast at attach time, because the click listeners and setPenConnectionStatus cast
		// getActivity() to this interface.
		if(!(activity instanceof OnMenuItemSelectedListener)) {
			throw new ClassCastException(activity.toString()
					+ " must implement " + OnMenuItemSelectedListener.class.getSimpleName());
		}

		metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// Screen height in dp, e.g. 1280 px at density 2 gives 640 dp.
		maxDp = (int)(metrics.heightPixels / metrics.density);

		int menuPadding = 48; // listview padding dp
		orgItemDp = 49; // menu item default min height setting
		itemDp = orgItemDp; // setting min menu item height
		int addItemCount = 12; // menu item count
		int menuTitleH = 49; // menu title height dp
		// shrink the item height until all items fit on the screen
		while (true) {
			// Only a screen of 97 dp or less drives itemDp below 0; the default height of 49 is
			// then restored.
			if(itemDp < 0) {
				itemDp = orgItemDp;
				break;
			}
			if(maxDp - menuPadding - menuTitleH > itemDp*addItemCount) {
				break;
			}
			itemDp--;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Made here on the main thread, before the adapter and the runnables that post to it
		// exist.
		mHandler = new Handler();


		// Search
		if(PrefHelper.getInstance(getActivity()).getOCRUser()) {
			DrawerMenu.addSearchMenu();
		}else {
			DrawerMenu.removeMenuByTag("search");
		}
		if(((MainActivity) getActivity()).mAdapter != null)
			((MainActivity) getActivity()).mAdapter.notifyDataSetChanged();



		// These receivers stay registered from onCreate to onDestroy, so list, transfer, sync and
		// account changes are applied even while the fragment is paused.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("kr.dravevel.neonote.broadcast.action.google_drive_use");
		intentFilter.addAction("kr.dravevel.neonote.broadcast.action.pen_ocr_use_change");
		getActivity().registerReceiver(mReceiverGoogleMenuUse, intentFilter);

		IntentFilter dataTransfer = new IntentFilter("kr.dravevel.neonote.broadcast.action.offline_data");
		getActivity().registerReceiver(mReceiverPenDataTransfer, dataTransfer);

		IntentFilter intentFilterSync = new IntentFilter("kr.dravevel.neonote.broadcast.action.evernote_sync");
		intentFilterSync.addAction("kr.dravevel.neonote.broadcast.action.adobecc_sync");
		intentFilterSync.addAction("kr.dravevel.neonote.broadcast.action.onenote_autosave_progress");
		intentFilterSync.addAction("kr.dravevel.neonote.broadcast.action.google_autosave_progress");
		getActivity().registerReceiver(mReceiverEvernoteSync, intentFilterSync);

		// Account change receiver
		IntentFilter accountFilter = new IntentFilter();
		accountFilter.addAction("android.accounts.LOGIN_ACCOUNTS_CHANGED");
		getActivity().registerReceiver(mAccountBroadcastReceiver, accountFilter);

		// Option menu autosave change receiver
		IntentFilter autoSaveChangeFilter = new IntentFilter("kr.dravevel.neonote.broadcast.action.auto_save_change");
		getActivity().registerReceiver(mReceiverAutoSaveChange, autoSaveChangeFilter);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Each receiver registered in onCreate is unregistered here; the pen-connection receiver
		// is handled in onPause instead.
		getActivity().unregisterReceiver(mReceiverGoogleMenuUse);
		getActivity().unregisterReceiver(mReceiverPenDataTransfer);
		getActivity().unregisterReceiver(mReceiverEvernoteSync);
		getActivity().unregisterReceiver(mAccountBroadcastReceiver);
		getActivity().unregisterReceiver(mReceiverAutoSaveChange);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		NLog.d("onCreateView ");
		topView = inflater.inflate(R.layout.fragment_menu, container, false);
		initLayout(topView);
		// The sync seek bar is found after initLayout, so initLayout and anything it calls must
		// not use evernoteSeekBar.
		evernoteSeekBar = (SeekBar)topView.findViewById(R.id.seekBarEvernote);
		return topView;
	}

	@Override
	public void onResume() {
		Log.e("SlidingMenu", "onResume()");
		super.onResume();

		// 연결 상태 변경에 대한 리시버
		IntentFilter intentFilter = new IntentFilter("kr.dravevel.neonote.broadcast.action.connection");
		getActivity().registerReceiver(mReceiverPenConnection, intentFilter);

		setPenConnectionStatus(ServiceBindingHelper.isDeviceConnected());
		// Starts the 60 s footer refresh loop.
		mHandler.post(mEvernoteLastSyncCheckRunnable);
	}

	@Override
	public void onPause() {
		Log.e("SlidingMenu", "onPause()");
		super.onPause();

		getActivity().unregisterReceiver(mReceiverPenConnection);
		// Stops the refresh loop so it does not run while the drawer is not visible.
		mHandler.removeCallbacks(mEvernoteLastSyncCheckRunnable);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Must run after onCreateView has set mListView and before onResume, which reads the
		// adapter in setPenConnectionStatus.
		initMenuAdapter();

		if(menuCreateListener != null) {
			menuCreateListener.onMenuCreate();
		}
	}

	private void initLayout(View view) {
		mListView = (ListView)view.findViewById(R.id.list_view);
		mLastSyncDateView = (TextView)view.findViewById(R.id.last_sync_date);

		// Uses a Korean font for the footer when the UI language is Korean; bindView does the same
		// for row text.
		if(getResources().getConfiguration().locale.getLanguage().equals(Locale.KOREA.getLanguage())) {
			Typeface tf = ResourcesCompat.getFont(getContext(), R.font.notosanskr_medium_hestia);
			mLastSyncDateView.setTypeface(tf);
		}

		mLastSyncDateView.setOnClickListener(mOnClickLastSyncDate);

		// Scales the footer like the rows: with itemDp 45 and density 2 the layout is 90 px tall
		// and the text size is 16 × 45 / 49 = 14.
		if(orgItemDp != itemDp) {
			View view_last_sync_layout = view.findViewById(R.id.last_sync_layout);
			float dens = metrics.density;
			view_last_sync_layout.getLayoutParams().height = (int)(dens*itemDp);
			mLastSyncDateView.setTextSize(16*itemDp/orgItemDp);
		}

		topBg = (FrameLayout)view.findViewById(R.id.drawer_top_bg);
		topTitle = (ImageView)view.findViewById(R.id.drawer_top_title);
		topTitle_Moleskine = (ImageView)view.findViewById(R.id.drawer_top_title_moleskine);
		// Sets the header art for the pen type stored in preferences and shows the footer text at
		// once.
		setDrawerBg();
		updateLastSyncDateUI();
	}

	private void initMenuAdapter() {
		DrawerMenuAdapter menuAdapter = new DrawerMenuAdapter(getActivity(), getLoaderManager(), mHandler);

		// Adds the Google Drive entry to DrawerMenu before the list is read, so it is present when
		// Drive use is enabled.
		if(PrefHelper.getInstance(getActivity()).getGoogleDriveIsUse()) {
			DrawerMenu.addGoogleMenu();
		}

		Collection<Item> items = DrawerMenu.getDrawerMenus();
		menuAdapter.addItems(items);

		mListView.setAdapter(menuAdapter);
	}

	/**
	 * 최근 동기화 날짜 출력
	 */
	private void updateLastSyncDateUI() {
		if(PrefHelper.getInstance(getActivity()).getEvernoteSync()) {
			mLastSyncDateView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_menu_evernote_sync, 0, 0, 0);
			long lastTime = PrefHelper.getInstance(getActivity()).getEvernoteSyncTime();
			if(lastTime == 0) {
				mLastSyncDateView.setText(getResources().getString(R.string.nm_no_sync));
			}
			else {
				mLastSyncDateView.setText(getResources().getString(R.string.nm_last_sync_date) + "  " + calcTerm(lastTime));
			}
		}
		else if(PrefHelper.getInstance(getActivity()).getAutoSaveAdobe()) {
			mLastSyncDateView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			long lastTime = PrefHelper.getInstance(getActivity()).getAutosaveTime();
			if(lastTime == 0) {
				mLastSyncDateView.setText(getResources().getString(R.string.nm_no_sync));
			}
			else {
				mLastSyncDateView.setText(getResources().getString(R.string.adobe_cc)+ "  " +
						getResources().getString(R.string.nm_last_sync_date) + "  " + calcTerm(lastTime));
			}
		}
		else if(PrefHelper.getInstance(getActivity()).getAutoSaveOneNote()) {
			mLastSyncDateView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			long lastTime = PrefHelper.getInstance(getActivity()).getAutosaveTime();
			if(lastTime == 0) {
				mLastSyncDateView.setText(getResources().getString(R.string.nm_no_sync));
			}
			else {
				mLastSyncDateView.setText(getResources().getString(R.string.microsoft_onenote)+ "  " +
						getResources().getString(R.string.nm_last_sync_date) + "  " + calcTerm(lastTime));
			}
		}
		else if(PrefHelper.getInstance(getActivity()).getAutoSaveGoogleDrive()) {
			mLastSyncDateView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			long lastTime = PrefHelper.getInstance(getActivity()).getAutosaveTime();
			if(lastTime == 0) {
				mLastSyncDateView.setText(getResources().getString(R.string.nm_no_sync));
			}
			else {
				mLastSyncDateView.setText(getResources().getString(R.string.gd_set_use_drive)+ "  " +
						getResources().getString(R.string.nm_last_sync_date) + "  " + calcTerm(lastTime));
			}
		}
		else {
			mLastSyncDateView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_setting_autosave, 0, 0, 0);
			mLastSyncDateView.setText(getResources().getString(R.string.nm_auto_save));
		}
	}

	/**
	 * Converts the age of a timestamp into a short label: under 60 s "now", then whole minutes,
	 * hours and days, and from 30 days a date with a ": " prefix; e.g. 90 minutes gives 5400 s, 90
	 * min, 1 hour. A timestamp that is not in the past gives an empty string.
	 */
	private String calcTerm(long lastSyncTime) {
		Calendar sysTime = Calendar.getInstance();
		sysTime.getTime();

		long calc = sysTime.getTimeInMillis() - lastSyncTime;
		if(calc > 0) {
			long calcSec = calc / 1000L;
			if(calcSec < 60) {
				return getString(R.string.nm_now);
			}
			else {
				long calcMin = calcSec / 60L;
				if(calcMin < 60L) {
					return getString(R.string.nm_min, calcMin);
				}
				else {
					long calcHour = calcMin / 60L;
					if(calcHour < 24L) {
						return getString(R.string.nm_hour, calcHour);
					}
					else {
						long calcDay = calcHour / 24L;
						if(calcDay < 30) {
							return getString(R.string.nm_day, calcDay);
						}
						else {
							return ": " + DateUtils.formatDateTime(getActivity(), lastSyncTime, DateUtils.FORMAT_SHOW_DATE);
						}
					}
				}
			}
		}

		return "";
	}

	/**
	 * Passes the state to the adapter, which shows or hides pen-only rows; a connect also
	 * refreshes the header for the newly connected pen type.
	 */
	private void setPenConnectionStatus(boolean isConnected) {
		DrawerMenuAdapter menuAdapter = (DrawerMenuAdapter)mListView.getAdapter();
		menuAdapter.setPenConnectionStatus(isConnected);

		if(isConnected) {
			setDrawerBg();
		}

		if(isConnected == false) {
			// If the firmware page was the last selection when the pen goes away, the firmware
			// check time is reset and the first row is selected, so the user lands on the home
			// list.
			if(mOldSelectedItem == firmUpPosition) {
				// firmUpPosition is 0 until the firmware row is picked, so this guard skips the
				// case where nothing was recorded.
				if(firmUpPosition > 0) {
					Log.d("test", "Firm update page > my Library (BT OFF)");
					PrefHelper.getInstance(getActivity()).setFWCheckTime(0);	// Home 화면으로 이동시 update는 항상 체크
					Item item = (Item) mListView.getItemAtPosition(0);
					((OnMenuItemSelectedListener)getActivity()).onMenuItemSelected(item);
					mOldSelectedItem = 0;
				}
			}
		}
	}

	/**
	 * The listener is called once from onActivityCreated after the adapter is attached, so it must
	 * be set before then.
	 */
	public void setMenuICreateListener(OnMenuCreateListener menuCreateListener) {
		this.menuCreateListener = menuCreateListener;
	}

	/**
	 * 위치를 통한 메뉴 클릭 이벤트 추가
	 * @param select
	 */
	public void performMenuClick(int select) {
		// Does nothing before onCreateView has run.
		if(mListView == null) {
			return;
		}

		// Selects the item at the given visible position, as a row click does.
		Item item = (Item)mListView.getItemAtPosition(select);
		// Same bookkeeping as mOnItemClickListItem, so a selection made in code is handled like a
		// tap on disconnect.
		if(item.mTag.equals("firmUpgrade")) {
			firmUpPosition = select;
		}
		mOldSelectedItem = select;
		((OnMenuItemSelectedListener)getActivity()).onMenuItemSelected(item);
	}

	/**
	 * Both branches set the same background; only which of the two title images is visible depends
	 * on the stored pen device type.
	 */
	public void setDrawerBg() {
		// moleskin
		if(PrefHelper.getInstance(getActivity()).getConnectedPenDeviceType().equals("type_moleskine") ||
			PrefHelper.getInstance(getActivity()).getConnectedPenDeviceType().equals("type_moleskine_2")) {
			topBg.setBackgroundColor(getResources().getColor(R.color.theme_default_drawer_bg));
			topTitle.setVisibility(View.INVISIBLE);
			topTitle_Moleskine.setVisibility(View.VISIBLE);
		} else {
			topBg.setBackgroundColor(getResources().getColor(R.color.theme_default_drawer_bg));
			topTitle.setVisibility(View.VISIBLE);
			topTitle_Moleskine.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Holds every DrawerMenu item and hides those marked mVisibleWhenPenConnected while no pen is
	 * connected, converting visible positions back to indices in mItems; it also keeps progress
	 * values by seek bar id.
	 */
	public class DrawerMenuAdapter extends BaseAdapter implements ContentsCountChangeListener, OnMenuTimerUpdateListener {

		private Context mContext;
		private ArrayList<Item> mItems;
		private boolean mIsPenConnected;
		/**
		 * Keys are indices in mItems of items shown only with a pen connected; getCount and
		 * getItem use it to skip them.
		 */
		private SparseArray<Item> mVisibleItemsWhenPenConnected;
		private SparseIntArray mProgressValues;
		/**
		 * The firmware-upgrade item found by addItem; setPenConnectionStatus starts its timer on
		 * connect, and onTimerUpdated redraws the list.
		 */
		public TimerRunnable mTimer;

		private LoaderManager mLoaderManager;
		private Handler mHandler;

		public DrawerMenuAdapter(Context context, LoaderManager loaderManager, Handler handler) {
			mContext = context;
			mItems = new ArrayList<Item>();
			mIsPenConnected = false;
			mVisibleItemsWhenPenConnected = new SparseArray<Item>();
			mProgressValues = new SparseIntArray();
			mLoaderManager = loaderManager;
			mHandler = handler;
		}

		public void setPenConnectionStatus(boolean isConnected) {
			// Repeated reports of the same state are ignored, so the timer is started once per
			// connect.
			if(mIsPenConnected == isConnected) {
				return;
			}

			mIsPenConnected = isConnected;
			// 연결되면 단말 펌웨어 타이머 갱신 thread 시작
			if(mIsPenConnected) {
				mTimer.initTimer(mContext, this, mHandler);
			}

			notifyDataSetChanged();
		}

		/**
		 * Keyed by seek bar id rather than row, so a value stored before its row is bound still
		 * shows when the row is drawn.
		 */
		public void setProgressUpdate(int progressId, int value) {
			mProgressValues.put(progressId, value);
			notifyDataSetChanged();
		}

		public void addItem(Item item) {
			mItems.add(item);

			if(item.mVisibleWhenPenConnected) {
				// The item was just appended, so its index is size - 1; this stays right only
				// while items are added in order after resetItems.
				mVisibleItemsWhenPenConnected.put(mItems.size() - 1, item);
			}

			// contents count item
			if(item instanceof ContentsCountable) {
				((ContentsCountable)item).initCounter(mContext, mLoaderManager, this);
			}
			// firmware Upgrade item add
			else if(item instanceof TimerRunnable) {
				mTimer = (TimerRunnable) item;
			}
		}

		public void addItems(Collection<Item> items) {
			for(Item item : items) {
				addItem(item);
			}
		}

		/**
		 * Clears the items and the hidden index but leaves progress values, so bars keep their
		 * state across a rebuild.
		 */
		public void resetItems() {
			mItems.clear();
			mVisibleItemsWhenPenConnected.clear();
		}

		@Override
		public int getCount() {
			// Hides pen-only rows while disconnected, e.g. 5 items with 2 hidden give a count of
			// 3.
			return (mIsPenConnected) ? mItems.size() :
					mItems.size() - mVisibleItemsWhenPenConnected.size();
		}

		@Override
		public Item getItem(int position) {
			if(mIsPenConnected || (mVisibleItemsWhenPenConnected.size() <= 0)) {
				return mItems.get(position);
			}
			else {
				// Walks mItems and moves the index forward past each hidden item up to it: with
				// items A, B(hidden), C, D(hidden), E, position 1 meets B and gives 2 (C), and
				// position 2 meets B and D and gives 4 (E).
				int realPosition = position;
				int size = mItems.size();
				// 연결되어 있지 않은 경우이므로 숨겨진 item만큼 position을 보정한다.
				for(int i = 0; (i < size) && (i <= realPosition); ++i) {
					if(mVisibleItemsWhenPenConnected.get(i) != null) {
						realPosition++;
					}
				}

				return mItems.get(realPosition);
			}
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Each call inflates and binds a fresh row, so bindView always works on a view of the
			// layout that matches the item.
			View v = newView(position, parent);
			bindView(position, v);

			return v;
		}

		private View newView(int position, ViewGroup parent) {
			View v = null;
			Item item = getItem(position);
			// Progress items supply their own layout, which must contain the title and
			// update_indicator views that bindView looks up.
			if(item instanceof ProgressUpdatable) {
				ProgressUpdatable progressUpdatable = (ProgressUpdatable)item;
				LayoutInflater inflater = LayoutInflater.from(mContext);
				v = inflater.inflate(progressUpdatable.getLayoutId(), parent, false);
			}
			else {
				LayoutInflater inflater = LayoutInflater.from(mContext);
				v = inflater.inflate(R.layout.item_menu_plain, parent, false);
			}

			// setting drawer item height
			if(orgItemDp != itemDp) {
				float dens = metrics.density;
				v.getLayoutParams().height = (int)(dens*itemDp);
			}

			return v;
		}

		@SuppressLint("NewApi")
		private void bindView(int position, View v) {
			final Item item = getItem(position);

			// The visible position stored here is what mOnItemClickListItem reads back on a tap.
			v.setTag(Integer.valueOf(position));
			v.setOnClickListener(mOnItemClickListItem);

			TextView title = (TextView)v.findViewById(R.id.title);
			TextView updateIndicator = (TextView)v.findViewById(R.id.update_indicator);

			if(getResources().getConfiguration().locale.getLanguage().equals(Locale.KOREA.getLanguage())) {
				Typeface tf = ResourcesCompat.getFont(getContext(), R.font.notosanskr_medium_hestia);
				title.setTypeface(tf);
				updateIndicator.setTypeface(tf);
			}

			title.setCompoundDrawablesWithIntrinsicBounds(item.mIconRes, 0, 0, 0);
			title.setText(item.mTitleRes);

			// setting text size
			if(orgItemDp != itemDp) {
				// Text scales by the same ratio as the row height, e.g. 20 × 45 / 49 = 18 in
				// integer arithmetic.
				title.setTextSize(20*itemDp/orgItemDp);
				updateIndicator.setTextSize(16*itemDp/orgItemDp);
			}

			// contents count indicator
			if(item instanceof ContentsCountable) {
				String contentsCount = ((ContentsCountable)item).getCountValue();

				updateIndicator.setVisibility(View.VISIBLE);
				updateIndicator.setText(contentsCount);

				// A count of "N" on the notice item is drawn as a white "new" badge; any other
				// count is plain text with the background cleared, using the older setter below
				// API 16.
				if(item.mTag.equals("notice") && !TextUtils.isEmpty(contentsCount) && contentsCount.equals("N")) {
					updateIndicator.setBackgroundResource(R.drawable.icon_new_bg);
					updateIndicator.setTextColor(Color.WHITE);
				}
				else {
					if(Build.VERSION.SDK_INT >= 16) {
						updateIndicator.setBackground(null);
					}
					else {
						updateIndicator.setBackgroundDrawable(null);
					}

					updateIndicator.setTextColor(getResources().getColor(R.color.theme_default_text_pressed));
				}
			}
			// firmware Upgrade
			else if(item instanceof TimerRunnable) {
				String timerValue = ((TimerRunnable)item).getTimerValue();

				// The firmware row shows a badge only when its timer value is "N"; otherwise the
				// indicator is hidden.
				if(!TextUtils.isEmpty(timerValue) && timerValue.equals("N")) {
					updateIndicator.setVisibility(View.VISIBLE);
					updateIndicator.setText(timerValue);
					updateIndicator.setBackgroundResource(R.drawable.icon_new_bg);
					updateIndicator.setTextColor(Color.WHITE);
				}
				else {
					updateIndicator.setTextColor(getResources().getColor(R.color.theme_default_text_pressed));
					updateIndicator.setVisibility(View.GONE);
				}
			}
			else {
				updateIndicator.setVisibility(View.GONE);
			}

			if(item instanceof ProgressUpdatable) {
				updateProgressItem(v, item);
			}
		}

		// contents count changed
		@Override
		public void onContentsCountChanged(int count) {
			notifyDataSetChanged();
		}

		/******************/
		/*Firmware Version Update timer*/
		/******************/
		@Override
		public void onTimerUpdated()
		{
			notifyDataSetChanged();
		}

		private void updateProgressItem(View v, Item item) {
			try {
	            ProgressUpdatable progressUpdatable = (ProgressUpdatable)item;
	            // -1 is passed when no value has been stored for this seek bar id yet.
	            int progress = mProgressValues.get(progressUpdatable.getProgressId(), -1);
	            progressUpdatable.setProgress(v, progress);
			}
			catch (ClassCastException e) {
	            e.printStackTrace();
			}
		}
	}


	/**
	 * Set through setMenuICreateListener and told when the menu list has its adapter.
	 */
	public interface OnMenuCreateListener {
		public void onMenuCreate();
	}

	/**
	 * The host activity must implement this; onAttach throws ClassCastException otherwise.
	 */
	public interface OnMenuItemSelectedListener {
		public void onMenuItemSelected(Item item);
	}
}
