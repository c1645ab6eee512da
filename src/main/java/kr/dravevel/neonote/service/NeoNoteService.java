/*
 * Runs as a long-lived Android Service that owns the pen connection: it wires PenCtrl's message,
 * dot and offline-data listeners, exposes pen control to other components through the
 * IRemoteService binder, and turns pen messages into app broadcasts. Each live dot goes two ways:
 * into a DB queue drained by DotConsumerForDBThread, and into a broadcast queue drained by
 * DotConsumerForBroadcastThread, which holds dots back until the rendering side reports the
 * current page ready through local broadcasts. The same dot stream also drives page-change
 * tracking, paper-command and background handwriting recognition, the calendar managers, and sync
 * and upload timers that restart on each pen-up and are cancelled on pen-down. Setup is deferred:
 * onCreate calls lazyInit, which configures the pen controller after 200 ms and then builds the
 * queues and threads on a worker thread, parking early page-ready intents until that finishes.
 * onDestroy tears everything down and then kills the process.
 */
package kr.dravevel.neonote.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kr.dravevel.evernote.EvernoteSynchronizationCtrl;
import kr.dravevel.neonote.Configuration;
import kr.dravevel.neonote.Constant;
import kr.dravevel.neonote.NeoNoteApplication;
import kr.dravevel.neonote.R;
import kr.dravevel.neonote.app.SplashActivity;
import kr.dravevel.neonote.ctrl.AdobeSynchronizationCtrl;
import kr.dravevel.neonote.drive.DriveUploadCtrl;
import kr.dravevel.neonote.hwr.BackgroundHwrCtrl;
import kr.dravevel.neonote.hwr.HwrCore;
import kr.dravevel.neonote.hwr.HwrCtrl;
import kr.dravevel.neonote.hwr.HwrPageInfo;
import kr.dravevel.neonote.hwr.papercommand.PaperCommandRecognizeResponseHandler;
import kr.dravevel.neonote.hwr.papercommand.PaperCommandResult;
import kr.dravevel.neonote.model.PenInfo;
import kr.dravevel.neonote.noteserver.DISynchronizationCtrl;
import kr.dravevel.neonote.offline.OfflineCtrl;
import kr.dravevel.neonote.offline.OfflineNote;
import kr.dravevel.neonote.one.OneNoteCtrl;
import kr.dravevel.neonote.provider.NoteStore;
import kr.dravevel.neonote.renderer.global.GlobalValue;
import kr.dravevel.neonote.renderer.structure.NColor;
import kr.dravevel.neonote.renderer.util.PageSizeProvider;
import kr.dravevel.neonote.util.CommonUtils;
import kr.dravevel.neonote.util.Constants;
import kr.dravevel.neonote.util.PrefHelper;
import kr.dravevel.neonote.util.ServiceBindingHelper;
import kr.dravevel.sdk.ink.structure.Dot;
import kr.dravevel.sdk.ink.structure.DotType;
import kr.dravevel.sdk.ink.structure.Stroke;
import kr.dravevel.sdk.metadata.MetadataCtrl;
import kr.dravevel.sdk.pen.PenCtrl;
import kr.dravevel.sdk.pen.bluetooth.BLENotSupportedException;
import kr.dravevel.sdk.pen.bluetooth.lib.ProfileKeyValueLimitException;
import kr.dravevel.sdk.pen.bluetooth.lib.ProtocolNotSupportedException;
import kr.dravevel.sdk.pen.penmsg.IOfflineDataListener;
import kr.dravevel.sdk.pen.penmsg.IPenDotListener;
import kr.dravevel.sdk.pen.penmsg.IPenMsgListener;
import kr.dravevel.sdk.pen.penmsg.PenMsg;
import kr.dravevel.sdk.util.NLog;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives the offline controller's and the paper-command recognizer's callbacks through the
 * overrides onSealComplete, onSuccess, onFailure and onCancelled further down.
 */
public class NeoNoteService extends Service implements OfflineCtrl.OfflineListener, PaperCommandRecognizeResponseHandler {
	/** 노트 서비스 시작 구분자 인텐트 키 */
	public static final String NOTE_SERVICE_INTENT_TYPE = "type";
	/** 노트 서비스 시작 구분자 - 위치정보 확인 시 */
	public static final int NOTE_SERVICE_LOCATION = 0;
	/** 노트 서비스 시작 구분자 - 썸네일 매니저 생성 시 */
	public static final int NOTE_SERVICE_THUMB_MANAGER = 1;
	/** 노트 서비스 시작 구분자 - 오프라인 데이터 허용 시 */
	public static final int NOTE_SERVICE_OFFLINE_ALLOW = 2;

	/**
	 * Values kept in mPressSensorType, which is read from the pen's press_sensor_type field in
	 * updatePenFWVersion; 0 is also the fallback when that field is missing.
	 */
	public static final int PRESS_SENSOR_TYPE_FSR = 0;
	public static final int PRESS_SENSOR_TYPE_FSC = 1;

	private static final String TAG = "NeoNoteService";

	/**
	 * log4j logger written to only by errorDotProcess(int, int, int, int), and only in developer
	 * mode.
	 */
	private Logger mLogger = Logger.getLogger(NeoNoteService.class);

	/**
	 * Both queues are created on the lazy-init worker thread, so they stay null until then; each
	 * queue is also the monitor its consumer thread waits on and its producers notify.
	 */
	private Queue<Dot> mDotQueueForBroadcast = null;
	private Queue<Dot> mDotQueueForDB = null;

	private PenCtrl mPenCtrl;

	/**
	 * Application context set in onCreate; runnables and listeners use it for preferences and
	 * resolver access.
	 */
	private Context context;

	private DotConsumerForDBThread mDBThread = null;
	private DotConsumerForBroadcastThread mBroadcastThread = null;

	private CalendarProManager mCalendarProManager;
	private RenderThumbManager mThumbManager;
	private CalendarOriginalManager mCalendarOriginalManager;
	private OfflineCtrl mOfflineCtrl;
	private CalendarNCPlanner2019Manager mCalendarNCPlanner2019Manager;

	private EvernoteSynchronizationCtrl mEvernoteSynchronizationCtrl = null;

	/**
	 * Cross-process dot listeners registered through the binder and walked by broadcastDot;
	 * onDestroy kills the list.
	 */
	private RemoteCallbackList<IPenDotReceiver> mDotBroadcastReceivers = null;

	/**
	 * Last connection-group message code stored by notifyPenConnectionStatus; it starts at 4, the
	 * code updatePenConnectionStatus treats as a disconnect.
	 */
	private int mPenConnectionStatus = 4;
	/**
	 * Set from PenCtrl on authorization and cleared on disconnect; isPenConnected needs it
	 * non-empty together with mPenAuth, and profile and preference writes are keyed by it.
	 */
	private String mConnectedDevice = null;
	/**
	 * These four are filled by type 16 messages in updatePenFWVersion; a disconnect clears only
	 * mPenFWVersion.
	 */
	private String mPenFWVersion = null;
	private String mPenSubName = null;
	private String mPenName = null;
	private int mPressSensorType = PRESS_SENSOR_TYPE_FSR;// 0: FSR, 1: FSC
	/**
	 * True from onPenConnectionAuthorized until the next connect or disconnect message; it gates
	 * status polling in mBroadcastReceiver and, through isPenConnected, the thumbnail calls.
	 */
	private boolean mPenAuth = false;
	/**
	 * Set false on every new connection and true once the pen reports no offline notes or the
	 * offline controller calls onSealComplete.
	 */
	private boolean mOnlineAvailable = false;

	private LocationChecker mLocationChecker;

	/**
	 * Both flags start true and mBroadcastReceiver keeps them current; enqueueDotForBroadcast
	 * wakes the broadcast thread only while both are true.
	 */
	private boolean mScreenOn = true;
	private boolean mAppIsForeground = true;

	/**
	 * Page-ready intents that arrive before mThumbManager or the broadcast queue exist; the
	 * lazy-init worker replays them once under tempQueueLock and then clears the list.
	 */
	private List<Intent> mIntentTempQueue = Collections.synchronizedList(new ArrayList<Intent>());
	private final Object tempQueueLock = new Object();

	private Tracker mTracker;

	/**
	 * recognizeStroke is the stroke now being drawn; finished strokes wait in recognizeStrokeList
	 * until a paper-command round takes them. isRecognizing marks a round in flight, and
	 * reqContinueRecognizing asks for another round when it ends.
	 */
	private Stroke recognizeStroke;
	private ArrayList<Stroke> recognizeStrokeList = new ArrayList<Stroke>();
	private boolean isRecognizing = false;
	private boolean reqContinueRecognizing = false;
	/**
	 * Set after writeProfileAll so that the following write-result message (type 70) triggers a
	 * profile read; that handler's finally block clears it.
	 */
	private boolean isNeedReadProfile = false;

	/**
	 * Registered in onCreate for screen on/off and the app's foreground/background actions; any
	 * other action returns before state is touched.
	 */
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (Intent.ACTION_SCREEN_OFF.equals(action)) {
				mScreenOn = false;
				NLog.d("mIsRenderPageDotReceiverReady false mBroadcastReceiver ACTION_SCREEN_OFF");
				// Clearing readiness makes DotConsumerForBroadcastThread hold new dots until a
				// rendering_page_ready broadcast marks a page ready again.
				mIsRenderPageDotReceiverReady.set(false);
			} else if (Intent.ACTION_SCREEN_ON.equals(action)) {
				mScreenOn = true;
			} else if ("kr.dravevel.neonote.broadcast.action.app_will_enter_foreground".equals(action)) {
				mAppIsForeground = true;
			} else if ("kr.dravevel.neonote.broadcast.action.app_did_enter_background".equals(action)) {
				mAppIsForeground = false;
				NLog.d("mIsRenderPageDotReceiverReady false mBroadcastReceiver ACTION_APP_DID_ENTER_BACKGROUND");
				mIsRenderPageDotReceiverReady.set(false);
			} else {
				return;
			}

			if (mThumbManager != null) {
				mThumbManager.setAppVisibleStatus(mAppIsForeground, mScreenOn);
			}

			// The else belongs to the inner if, so with mPenAuth false polling is neither started
			// nor stopped. Returning to the foreground with the screen on asks for status at once
			// and then every 150 s through RequestPenStatusRunnable.
			if (mPenAuth)
				if (mScreenOn && mAppIsForeground) {
					mPenCtrl.reqPenStatus();
					registerRequestPenStatus();
				} else {
					unregisterRequestPenStatus();
				}
		}
	};

	public static HashMap<Integer, Long> downloadNoteTimeMap = new HashMap<>();


	/**
	 * Static so other classes can read it; notifyOfflineDataNoteList sets it when an offline
	 * transfer starts and the offline_data_transfer_finish broadcast clears it. While it is true,
	 * live dots are still queued for storage but skip the thumbnail, recognition and broadcasting.
	 */
	public static boolean isOfflineDialogShow = false;
	private BroadcastReceiver mOfflineDialogBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("kr.dravevel.neonote.broadcast.action.offline_data_transfer_finish".equals(action)) {
				isOfflineDialogShow = false;
			}

		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		context = getApplicationContext();
		Log.d(TAG, "NeoNoteService onCreate");

		NeoNoteApplication application = (NeoNoteApplication) getApplication();
		mTracker = NeoNoteApplication.getDefaultTracker();

		// Every timer in this class posts to this main-looper handler, so the runnables and the
		// field resets inside them run on the main thread; SymbolChecker is given the same
		// handler.
		mHandler = new Handler(Looper.getMainLooper());
		mDotBroadcastReceivers = new RemoteCallbackList<>();

		registerLocalBroadcastReceiver();
		registerBroadcastReceiver();
		registerOfflineDialogBroadcastReceiver();

		// First location check 100 ms after creation; RequestLocationRunnable then repeats every
		// 30 minutes.
		registerRequestLocation(100);

		// mPenCtrl, the queues, the threads and the managers are only set up by lazyInit, so
		// binder calls and callbacks can meet them still null for a while.
		lazyInit();
	}

	private void lazyInit() {
		// Runs on the main looper after 200 ms: the pen controller is configured here, then a
		// worker thread does the slower setup.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				NLog.d("Service Initialize start");

				// With no stored pen, colorIndex stays -1 and getNeoPenColorIndex maps it to a
				// palette row whose first entry becomes the global pen colour; thickness defaults
				// to 1.
				int colorIndex = -1;
				int[][] colorHistory;
				PenInfo penInfo = NoteStore.Pens.getPenInfo(getContentResolver());
				if (penInfo != null) {
					colorIndex = penInfo.colorIndex;
					colorHistory = CommonUtils.getColorHistory(NeoNoteService.this, true);
				} else {
					colorHistory = CommonUtils.getColorHistory(NeoNoteService.this);
				}
				int similarPaletteColorIndex = CommonUtils.getNeoPenColorIndex(colorIndex);

				GlobalValue gValue = GlobalValue.getInstance();
				gValue.gPenThickness = 1;
				if (penInfo != null) {
					gValue.gPenThickness = penInfo.size;
				}
				gValue.gColor = colorHistory[similarPaletteColorIndex][0];

				mPenCtrl = PenCtrl.getInstance();

				// On API 23 and later offline data is allowed only when WRITE_EXTERNAL_STORAGE is
				// granted; below 23 the flag is left as PenCtrl has it. onStartCommand repeats
				// this check for NOTE_SERVICE_OFFLINE_ALLOW.
				if (Build.VERSION.SDK_INT >= 23) {
					int permissionCheck = ContextCompat.checkSelfPermission(NeoNoteService.this.getApplicationContext(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
					if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
						mPenCtrl.setAllowOfflineData(true);
					} else {
						mPenCtrl.setAllowOfflineData(false);
					}
				}
				// Listeners are attached after configuration; from here on pen messages, dots and
				// offline strokes arrive through mPenMsgListener, mPenDotListener and
				// mOfflineDataListener.
				mPenCtrl.setListener(mPenMsgListener);
				mPenCtrl.setDotListener(mPenDotListener);
				mPenCtrl.setOffLineDataListener(mOfflineDataListener);

				initPageSizeProvider();

				// The queues are created before the consumer threads start because both threads
				// read them as soon as they run.
				new Thread() {
					@Override
					public void run() {
						mDotQueueForDB = new ConcurrentLinkedQueue<Dot>();
						mDotQueueForBroadcast = new ConcurrentLinkedQueue<Dot>();

						mDBThread = new DotConsumerForDBThread(NeoNoteService.this);
						mDBThread.setDaemon(true);
						mDBThread.start();

						mBroadcastThread = new DotConsumerForBroadcastThread();
						mBroadcastThread.setDaemon(true);
						mBroadcastThread.start();

						renameDuplicatedNotebooks();
						mEvernoteSynchronizationCtrl = EvernoteSynchronizationCtrl.getInstance();
						mEvernoteSynchronizationCtrl.startup();

						if(mTracker==null){
							NeoNoteApplication application = (NeoNoteApplication) getApplication();
							mTracker = NeoNoteApplication.getDefaultTracker();
						}

						// The controller gets this service both as context and as its
						// OfflineListener, which is how onSealComplete is reached.
						mOfflineCtrl = new OfflineCtrl(NeoNoteService.this, NeoNoteService.this);
						mOfflineCtrl.launch();


						SymbolChecker.startup(NeoNoteService.this, mHandler);

						// Replays intents parked by onRenderingPageReadyStatus. If a replay parks
						// its intent again, the list changes under the iterator and the
						// ConcurrentModificationException ends the loop; the list is cleared in
						// every case, so each parked intent is tried once.
						synchronized (tempQueueLock) {
							if (mIntentTempQueue.size() > 0) {
								try {
									Iterator iterator = mIntentTempQueue.iterator();
									while (iterator.hasNext()) {
										onRenderingPageReadyStatus((Intent) iterator.next());
									}
								} catch (ConcurrentModificationException e) {
								}
								mIntentTempQueue.clear();
							}
						}

						NLog.d("Service Initialize complete");
					}
				}.start();
				// These managers are built on the main thread right after the worker starts, so
				// they may exist before or after the queues; onRenderingPageReadyStatus checks for
				// both.
				mThumbManager = new RenderThumbManager(NeoNoteService.this);

				mCalendarOriginalManager = new CalendarOriginalManager(NeoNoteService.this);
				mCalendarProManager = new CalendarProManager(NeoNoteService.this);
				mCalendarNCPlanner2019Manager = new CalendarNCPlanner2019Manager(NeoNoteService.this);
			}
		}, 200);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d(TAG, "onDestroy");

		// Stores -1 as the download ID of every HwrCore resource type.
		for (HwrCore.ResourceType type : HwrCore.ResourceType.values())
			PrefHelper.getInstance(this).setResourceDownloadID(type, -1);

		// Pending sync and upload runnables are removed so none of them runs during teardown;
		// DISynchronizationService is started right after the DI runnable is dropped.
		if (mDISyncTriggerRunnable != null) {
			mHandler.removeCallbacks(mDISyncTriggerRunnable);
		}

		Intent tempIntent = new Intent(this, DISynchronizationService.class);
		startService(tempIntent);

		if (mEvernoteSyncTriggerRunnable != null) {
			mHandler.removeCallbacks(mEvernoteSyncTriggerRunnable);
		}

		if (mAdobeSyncTriggerRunnable != null) {
			mHandler.removeCallbacks(mAdobeSyncTriggerRunnable);
		}

		if (mOneNoteUploadTriggerRunnable != null) {
			mHandler.removeCallbacks(mOneNoteUploadTriggerRunnable);
		}

		if (mGoogleDriveUploadTriggerRunnable != null) {
			mHandler.removeCallbacks(mGoogleDriveUploadTriggerRunnable);
		}

		unregisterBroadcastReceiver();
		unregisterLocalBroadcastReceiver();
		unregisterOfflineDialogBroadcastReceiver();

		if (mThumbManager != null) {
			mThumbManager.clear();
			mThumbManager = null;
		}

		if(mCalendarOriginalManager != null) {
			mCalendarOriginalManager.clear();
			mCalendarOriginalManager = null;
		}
		if(mCalendarProManager != null) {
			mCalendarProManager.clear();
			mCalendarProManager = null;
		}

		if(mCalendarNCPlanner2019Manager != null) {
			mCalendarNCPlanner2019Manager.clear();
			mCalendarNCPlanner2019Manager = null;
		}

		unregisterRequestPenStatus();
		unregisterRequestLocation();

		// RemoteCallbackList.kill unregisters every dot receiver, and later register calls return
		// false.
		if (mDotBroadcastReceivers != null)
			mDotBroadcastReceivers.kill();

		if (mPenCtrl != null) {
			mPenCtrl.disconnect();
		}

		// Interrupting makes a consumer's wait throw InterruptedException, which returns from its
		// loop.
		if (mDBThread != null)
			mDBThread.interrupt();

		if (mBroadcastThread != null)
			mBroadcastThread.interrupt();

		if (mOfflineCtrl != null)
			mOfflineCtrl.destroy();

		if (Constant.TEST_FIRMWARE_DEV_SERVER) {
			PrefHelper.getInstance(getBaseContext()).setFWJson("");
			PrefHelper.getInstance(getBaseContext()).setFWCheckTime(0);
			Constant.TEST_FIRMWARE_DEV_SERVER = false;
		}

		// Ends the whole process, not only the service, so static fields such as
		// isOfflineDialogShow and downloadNoteTimeMap start fresh on the next launch.
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	private Handler mHandler;
	/**
	 * 페이지 사이즈 프로바이더를 초기화
	 * 백그라운드에서 미리 실행함.
	 */
	private void initPageSizeProvider() {
		// If the provider is already loaded only the splash flag is set; otherwise loading starts
		// on its own thread 3 s later and the flag is set when it completes.
		if (PageSizeProvider.getInstance().isInit()) {
			SplashActivity.mPageSizeProviderLoaded = true;
			return;
		}
		mHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
				new Thread() {
					@Override
					public void run() {
						NLog.d("PageSizeProvider initialize");
						PageSizeProvider.getInstance().load(NeoNoteApplication.getAppContext());
						SplashActivity.mPageSizeProviderLoaded = true;
						NLog.d("PageSizeProvider initialize complete");
					}
				}.start();
			}
		}, 3000);
	}

	/**
	 * Local receivers cover page readiness, seal state and note deletion; onDestroy unregisters
	 * them through unregisterLocalBroadcastReceiver.
	 */
	private void registerLocalBroadcastReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("kr.dravevel.neonote.broadcast.action.rendering_page_ready");
		filter.addAction("kr.dravevel.neonote.broadcast.action.seal_activate_status");
		filter.addAction("kr.dravevel.neonote.broadcast.action.note_deleted");
		LocalBroadcastManager.getInstance(this).registerReceiver(mLocalBroadcastReceiver, filter);
	}

	private void unregisterLocalBroadcastReceiver() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mLocalBroadcastReceiver);
	}

	private void registerBroadcastReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		filter.addAction("kr.dravevel.neonote.broadcast.action.app_will_enter_foreground");
		filter.addAction("kr.dravevel.neonote.broadcast.action.app_did_enter_background");
		registerReceiver(mBroadcastReceiver, filter);
	}

	private void unregisterBroadcastReceiver() {
		unregisterReceiver(mBroadcastReceiver);
	}


	private void registerOfflineDialogBroadcastReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("kr.dravevel.neonote.broadcast.action.offline_data_transfer_finish");
		registerReceiver(mOfflineDialogBroadcastReceiver, filter);
	}

	private void unregisterOfflineDialogBroadcastReceiver() {
		unregisterReceiver(mOfflineDialogBroadcastReceiver);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i(TAG, "onStartCommand: " + startId);

		// START_STICKY lets the system restart the service with a null intent, which this check
		// skips.
		if (intent != null) {
			// A missing type gives -1, which matches none of the three cases.
			int type = intent.getIntExtra(NOTE_SERVICE_INTENT_TYPE, -1);
			NLog.d("onStartCommand: type=" + type);

			if (type == NOTE_SERVICE_LOCATION) {
				// A location request makes the next check run in 10 s, replacing the pending one.
				registerRequestLocation(10 * 1000);
			} else if (type == NOTE_SERVICE_THUMB_MANAGER) {
				if (mThumbManager != null)
					mThumbManager.clear();
				mThumbManager = new RenderThumbManager(this);
			} else if (type == NOTE_SERVICE_OFFLINE_ALLOW) {
				if (Build.VERSION.SDK_INT >= 23) {
					// This can arrive before lazyInit has run, so the singleton is fetched here if
					// the field is still null.
					if (mPenCtrl == null) {
						mPenCtrl = PenCtrl.getInstance();
					}
					int permissionCheck = ContextCompat.checkSelfPermission(NeoNoteService.this.getApplicationContext(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
					if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
						mPenCtrl.setAllowOfflineData(true);
					} else {
						mPenCtrl.setAllowOfflineData(false);
					}
				}
			}
		}

		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		Log.i(TAG, "onBind - service binding");

		// Every client gets the same stub, whose methods work directly on this service's fields.
		return mBinder;
	}

	@Override
	public void onRebind(Intent intent) {
		super.onRebind(intent);

		Log.i(TAG, "onRebind");
	}

	@Override
	public boolean onUnbind(Intent intent) {
		Log.i(TAG, "onUnbind");

		return super.onUnbind(intent);
	}

	/**
	 * DB 쓰레드가 처리하도록 도트를 큐에 넣는다.
	 */
	private void enqueueDot(Dot dot) {
		// offer happens outside the lock; notifyAll needs the monitor held, so it is called inside
		// it.
		mDotQueueForDB.offer(dot);
		synchronized (mDotQueueForDB) {
			mDotQueueForDB.notifyAll();
		}
	}

	private void enqueueDotForBroadcast(Dot dot) {
		// The dot is always queued, but the consumer is only woken while the app is in the
		// foreground with the screen on; otherwise dots pile up until a later wake-up such as a
		// page-ready notification.
		mDotQueueForBroadcast.offer(dot);
		if (mAppIsForeground && mScreenOn) {
			synchronized (mDotQueueForBroadcast) {
				mDotQueueForBroadcast.notifyAll();
			}
		}
	}

	/**
	 * 실제 broadcast 작업은 broadcast 쓰레드에서 하며, db 작업(디비에 쓰는 작업)은 DB 쓰레드에서 따로 진행한다.
	 */
	private void broadcastDot(Dot dot) {
		// beginBroadcast must be paired with finishBroadcast; a RemoteException from one receiver
		// is ignored so the others still get the dot.
		int n = mDotBroadcastReceivers.beginBroadcast();

		for (int i = 0; i < n; i++) {
			try {
				// Coordinates are split into the integer part and truncated hundredths: x = 12.5
				// is sent as 12 and 50.
				mDotBroadcastReceivers.getBroadcastItem(i).onDotReceived(dot.sectionId, dot.ownerId, dot.noteId, dot.pageId, (int) dot.x, (int) dot.y,
						(int) ((dot.x - (int) dot.x) * 100f), (int) ((dot.y - (int) dot.y) * 100f), dot.pressure, dot.timestamp, dot.dotType);
			} catch (RemoteException e) {
			}
		}

		mDotBroadcastReceivers.finishBroadcast();
	}

	/**
	 * 펜에 사용할 노트북 목록을 등록한다.
	 */
	private void requestAddUsingNotes() {
		// Offline data is switched on here regardless of the permission result applied in
		// lazyInit.
		mPenCtrl.setAllowOfflineData(true);
		if (Constant.DEBUG_NOTE_ALL) {
			mPenCtrl.reqAddUsingNoteAll();
		} else {
			// Protocol 1 pens get a fixed list of id pairs, the first three using the same 0, 3,
			// 14 and 27 values that notifyOfflineDataNoteList filters on; protocol 2 pens are sent
			// two empty arrays.
			if(mPenCtrl.getProtocolVersion() == 1) {
				mPenCtrl.reqAddUsingNote(3, 27);
				mPenCtrl.reqAddUsingNote(0, 27);
				mPenCtrl.reqAddUsingNote(14, 27);
				mPenCtrl.reqAddUsingNote(4, 601);
				mPenCtrl.reqAddUsingNote(4, 602);
				mPenCtrl.reqAddUsingNote(4, 603);
				mPenCtrl.reqAddUsingNote(4, 605);
			} else {
				int[] usingNoteIds = {};
				int[] usingSectionIds = {};
				mPenCtrl.reqAddUsingNote(usingNoteIds, usingSectionIds);
			}

		}

	}

	private void requestOfflineDataList() {
		// Only protocol 1 pens are checked for space: when getExternalAvailableMemory is at or
		// below 1048576 a toast is shown and no list is requested. Protocol 2 pens always request.
		if (mPenCtrl.getProtocolVersion() == 1 && 1048576 >= CommonUtils.getExternalAvailableMemory()) {
			NLog.e("requestOfflineDataList : Storage space running out(under1048576 MB)");
			CommonUtils.showLongToast(NeoNoteService.this, R.string.t_record_storage_full);
		} else {
			mPenCtrl.reqOfflineDataList();
		}
	}

	private IPenDotListener mPenDotListener = new IPenDotListener() {
		@Override
		public void onReceiveDot(String deviceAddress, Dot dot) {
			// Section 3 dots whose owner and note ids form a NeoPDF pair get their noteId
			// rewritten, so everything downstream sees the NeoPDF notebook type.
			if (dot.sectionId == 3 && Constants.NoteInfo.NeoPDF.isNeoPDF(dot.ownerId, dot.noteId)) {
				dot.noteId = Constants.NoteInfo.NeoPDF.makeNeoPDFNotebookType(dot.ownerId, dot.noteId);
			}
			GlobalValue gValue = GlobalValue.getInstance();

			// Live dots carry the current global colour, set by lazyInit, initPenTipColor or
			// readProfile.
			dot.color = gValue.gColor;

			NLog.d("onReceiveDot dot sectionId=" + dot.sectionId + ",ownerId" + dot.ownerId
					+ ",getDotType" + dot.getDotType()
					+ ",getX" + dot.getX()
					+ ",getY" + dot.getY()
					+ ",getPressure" + dot.getPressure()
					+ "isOfflineDialogShow=" + isOfflineDialogShow);
			// During calibration a dot is neither stored nor drawn in the thumbnail, but it still
			// reaches page tracking and the broadcast queue below.
			if (!Constant.isCalibrationOn) {
				enqueueDot(dot);
			}

			// While the offline transfer dialog is up, a dot only goes to storage, where the DB
			// thread passes the same flag to the insert.
			if (isOfflineDialogShow) {
				return;
			}

			if (!Constant.isCalibrationOn) {
				mThumbManager.onDot(dot);
			}

			// Seal dots have already been queued for storage and passed to the thumbnail by this
			// point.
			if (dot.sectionId == 4) {
				if (DotType.isPenActionDown(dot.dotType)) {
					broadcastSealChecked();
				}

				return; // If sectionId is 4, this dot is SEAL. Ignore this dot except for pen down!
			}

			// Page tracking runs first because it updates curNoteType and curPageNumber, which the
			// recognizer reset, the calendar routing and addTag rely on.
			boolean pageIsChanged = sendBroadcastIfPageChanged(dot.noteId, dot.pageId, dot.timestamp);
			makePaperCommandRecognizeStroke(dot, pageIsChanged);

			// The OCR flag is decided in onPenConnectionAuthorized from the pen's MAC and
			// Bluetooth name.
			boolean isOCRUser = PrefHelper.getInstance(context).getOCRUser();

			if (isOCRUser)
				backgroundTranscribe(dot, pageIsChanged);

			if (isOCRUser && (PrefHelper.getInstance(context).getUseGoogleCalendar() || PrefHelper.getInstance(context).getUseOutlookCalendar())) {
				// Routing uses curNoteType, which equals this dot's noteId after
				// sendBroadcastIfPageChanged; the first matching branch wins.
				if ( MetadataCtrl.getInstance().getKind(curNoteType) == 3 || CommonUtils.isMoleskinePlannerType(curNoteType) || CommonUtils.isNPlannerType(curNoteType)) {
					mCalendarOriginalManager.inputDot(dot, pageIsChanged);
				} else if (CommonUtils.isMoleskinePlannerProType(curNoteType)) {
					mCalendarProManager.inputDot(dot);
				} else if (CommonUtils.isNCPlanner2019Type(curNoteType) || MetadataCtrl.getInstance().getKind(dot.noteId) == 4) {
					mCalendarNCPlanner2019Manager.inputDot(dot);
				}
			}

			if (isOCRUser)
				updatePaperCommandRecognizeTimer(dot);

			if (DotType.isPenActionUp(dot.dotType)) {
				NLog.d("Moo Service mPenMsgListener ");
			}

			// Queued for broadcast after all local handling of the dot has been done.
			enqueueDotForBroadcast(dot);

			// Only the first enabled auto-save target, in the order of these checks, gets its
			// timer updated for this dot; the DI sync timer is updated for every dot that gets
			// this far.
			if(PrefHelper.getInstance(context).getAutoSaveAdobe()) {
				updateAdobeSyncTimer(dot.dotType);
			} else if (PrefHelper.getInstance(context).getEvernoteSync()) {
				updateEvernoteSyncTimer(dot.dotType);
			} else if (PrefHelper.getInstance(context).getAutoSaveOneNote()) {
				updateOneNoteUploadTimer(dot.dotType);
			} else if (PrefHelper.getInstance(context).getAutoSaveGoogleDrive()) {
				updateGoogleDriveUploadTimer(dot.dotType);
			}
			updateDISyncTimer(dot.dotType);
		}
	};

	private IPenMsgListener mPenMsgListener = new IPenMsgListener() {
		@Override
		public void onReceiveMessage(String deviceAddress, PenMsg msg) {
			notifyPenMsg(msg);
		}
	};

	private IOfflineDataListener mOfflineDataListener = new IOfflineDataListener() {
		@Override
		public void onReceiveOfflineStrokes(String deviceAddress, final Stroke[] strokes, final int sectionId, final int ownerId, final int noteId) {
			NLog.d("onReceiveOfflineStrokes ==================sectionId=" + sectionId + " ownerId=" + ownerId + " noteId=" + noteId);

			// The work runs on a new thread so the listener returns at once.
			new Thread(new Runnable() {
				@Override
				public void run() {
					ArrayList<Stroke> list = new ArrayList<Stroke>();

					// Empty strokes are dropped; kept strokes get the current global colour, like
					// live dots.
					for (Stroke s : strokes) {
						if (s.size() > 0) {
							NLog.d("onReceiveOfflineStrokes s sectionId="+s.sectionId+" ownerId="+s.ownerId+" noteId="+s.noteId+" pageId="+s.pageId);
							s.color = GlobalValue.getInstance().gColor;
							list.add(s);
						} else {
							NLog.e("onReceiveOfflineStrokes Dot size =0!!");
						}
					}

					// Both branches end the download and broadcast result 51, so listeners see the
					// same completion whether or not any stroke was usable.
					if (list.size() == 0) {
						mOfflineCtrl.onFinishDownload();
						Intent intent = new Intent("kr.dravevel.neonote.broadcast.action.offline_data");
						intent.putExtra("kr.dravevel.neonote.broadcast.extra.offline_result", 51);
						sendBroadcast(intent);
						NLog.e( "onReceiveOfflineStrokes null !!");
						return;
					} else {
						Stroke[] validStrokes = list.toArray(new Stroke[list.size()]);
						int section=sectionId;
						int owner=ownerId;
						int note=noteId;
						mOfflineCtrl.processDataProtocol2(validStrokes, section, owner, note);
						mOfflineCtrl.onFinishDownload();
						Intent intent = new Intent("kr.dravevel.neonote.broadcast.action.offline_data");
						intent.putExtra("kr.dravevel.neonote.broadcast.extra.offline_result", 51);
						sendBroadcast(intent);

						NLog.d("onReceiveOfflineStrokes =" + strokes.length);
					}


				}
			}).start();

		}
	};

	private final IRemoteService.Stub mBinder = new IRemoteService.Stub() {

		@Override
		public void connectDevice(String address) throws RemoteException {
			// This null guard, repeated through the stub, makes calls that arrive before lazyInit
			// return without effect.
			if (mPenCtrl == null)
				return;

			try {
				mPenCtrl.connect(address);
			} catch (BLENotSupportedException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void disconnectDevice() throws RemoteException {
			if (mPenCtrl == null)
				return;

			mPenCtrl.disconnect();
		}

		@Override
		public boolean isPenConnectionAuthorized() throws RemoteException {
			// True only after authorization and while a device address is known.
			return isPenConnected();
		}

		@Override
		public String getConnectedDevice() throws RemoteException {
			if (mPenCtrl == null)
				return null;

			return mPenCtrl.getConnectedDevice();
		}

		@Override
		public int getConnectedDeviceProtocolVer() throws RemoteException {
			if (mPenCtrl == null)
				return -1;

			return mPenCtrl.getProtocolVersion();
		}

		@Override
		public int getConnectionStatus() throws RemoteException {
			// Code 84 is reported to clients as 3; every other stored code is passed through.
			if (mPenConnectionStatus == 84)
				return 3;

			return mPenConnectionStatus;
		}

		@Override
		public boolean registerPenDotReceiver(IPenDotReceiver receiver) throws RemoteException {
			// RemoteCallbackList.register returns false for a receiver that is already registered
			// and after kill().
			if (receiver == null)
				return false;

			return mDotBroadcastReceivers.register(receiver);
		}

		@Override
		public boolean unregisterPenDotReceiver(IPenDotReceiver receiver) throws RemoteException {
			if (receiver == null)
				return false;

			return mDotBroadcastReceivers.unregister(receiver);
		}

		@Override
		public void inputPassword(String password) throws RemoteException {
			if (mPenCtrl == null)
				return;

			mPenCtrl.inputPassword(password);
		}

		@Override
		public void reqSetupPassword(String oldpass, String newpass) throws RemoteException {
			if (mPenCtrl == null)
				return;

			mPenCtrl.reqSetupPassword(oldpass, newpass);
		}

		@Override
		public void reqAddUsingNote() throws RemoteException {
			requestAddUsingNotes();
		}

		@Override
		public void reqPenStatus() throws RemoteException {
			if (mPenCtrl == null)
				return;

			mPenCtrl.reqPenStatus();
		}

		@Override
		public void reqOfflineNoteList() throws RemoteException {
			if (mPenCtrl == null)
				return;

			mPenCtrl.reqOfflineDataList();
		}

		@Override
		public void reqFWUpgrade(String filepath) throws RemoteException {
			if (mPenCtrl == null)
				return;

			// The file length is only logged; File.length gives 0 for a missing file.
			File f = new File(filepath);

			NLog.d("reqFWUpgrade " + f.length());

			try {
				mPenCtrl.upgradePen(f);
			} catch (ProtocolNotSupportedException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void reqFWUpgrade2(String filepath, String uuid) throws RemoteException {
			if (mPenCtrl == null)
				return;

			File f = new File(filepath);

			try {
				mPenCtrl.upgradePen2(f, uuid);
			} catch (ProtocolNotSupportedException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void reqSuspendFWUpgrade() throws RemoteException {
			if (mPenCtrl == null)
				return;

			mPenCtrl.suspendPenUpgrade();
		}

		@Override
		public void reqSetupAutoPowerOnOff(boolean onoff) throws RemoteException {
			if (mPenCtrl == null)
				return;

			mPenCtrl.reqSetupAutoPowerOnOff(onoff);
		}

		@Override
		public void reqSetupPenBeepOnOff(boolean onoff) throws RemoteException {
			if (mPenCtrl == null)
				return;

			mPenCtrl.reqSetupPenBeepOnOff(onoff);
		}

		@Override
		public void reqSetupPenTipColor(int rgb_565) throws RemoteException {
			if (mPenCtrl == null)
				return;

			mPenCtrl.reqSetupPenTipColor(rgb_565);
		}

		@Override
		public void reqSetupAutoShutdownTime(int time) throws RemoteException {
			if (mPenCtrl == null)
				return;

			// Narrowed to short, so values above 32767 wrap: 40000 becomes -25536. The sensitivity
			// calls below narrow the same way.
			mPenCtrl.reqSetupAutoShutdownTime((short) time);
		}

		@Override
		public void reqSetupPenSensitivity(int level) throws RemoteException {
			if (mPenCtrl == null)
				return;

			mPenCtrl.reqSetupPenSensitivity((short) level);
		}

		@Override
		public void reqSetupPenSensitivityFSC(int level) throws RemoteException {
			if (mPenCtrl == null)
				return;

			try {
				mPenCtrl.reqSetupPenSensitivityFSC((short) level);
			} catch (ProtocolNotSupportedException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void saveProfilePenName(String penName) throws RemoteException {
			if (mPenCtrl == null)
				return;

			// An empty name is not written to the pen.
			if (penName.length() == 0)
				return;

			try {
				String str = penName.toString();
				// getBytes uses the platform default charset, UTF-8 on Android, which matches the
				// UTF-8 decode in readProfile.
				byte[] bByte = str.getBytes();
				byte[][] value = {bByte};
				mPenCtrl.writeProfileValue("dravevel", Constants.DRAVEVEL_PROFILE_PASS, new String[]{"N_name"}, value);

			} catch (ProtocolNotSupportedException e) {
				e.printStackTrace();
			} catch (ProfileKeyValueLimitException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void saveProfilePenStrokeThicknessLevel(int thicknessLevel) throws RemoteException {
			if (mPenCtrl == null)
				return;

			try {
				byte[][] value = new byte[1][1];
				// Only the low byte is kept: level 3 is stored as 3, level 300 as 44; readProfile
				// reads it back with & 0xFF as 0 to 255.
				value[0][0] = (byte) thicknessLevel;
				mPenCtrl.writeProfileValue("dravevel", Constants.DRAVEVEL_PROFILE_PASS, new String[]{"N_thickness"}, value);

			} catch (ProtocolNotSupportedException e) {
				e.printStackTrace();
			} catch (ProfileKeyValueLimitException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void saveProfileColorIndex(int colorIndex) throws RemoteException {
			if (mPenCtrl == null)
				return;

			try {
				byte[][] value = new byte[1][1];
				value[0][0] = (byte) colorIndex;
				mPenCtrl.writeProfileValue("dravevel", Constants.DRAVEVEL_PROFILE_PASS, new String[]{"N_color_index"}, value);

			} catch (ProtocolNotSupportedException e) {
				e.printStackTrace();
			} catch (ProfileKeyValueLimitException e) {
				e.printStackTrace();
			}

		}

		@Override
		public void saveProfileColorHistory() throws RemoteException {
			if (mPenCtrl == null)
				return;

			try {
				// (Integer.SIZE / 8) * 5 * 10 = 4 * 50 = 200 bytes, the exact length readProfile
				// needs for N_color.
				byte[][] value = new byte[1][(Integer.SIZE / 8) * 5 * 10];
				ByteBuffer buffer = ByteBuffer.allocate((Integer.SIZE / 8) * 5 * 10);
				// Little-endian on both sides; readProfile reads with the same byte order.
				buffer.order(ByteOrder.LITTLE_ENDIAN);

				int[][] colorHistory;
				colorHistory = CommonUtils.getColorHistory(context, true);
				// Ints are written row by row; a history smaller than 10 by 5 leaves zero bytes at
				// the end, and a larger one makes putInt throw BufferOverflowException.
				for (int i = 0; i < colorHistory.length; i++) {
					for (int j = 0; j < colorHistory[i].length; j++) {
						buffer.putInt(colorHistory[i][j]);
					}
				}

				// The preallocated row is replaced by the buffer's backing array.
				value[0] = buffer.array();
				mPenCtrl.writeProfileValue("dravevel", Constants.DRAVEVEL_PROFILE_PASS, new String[]{"N_color"}, value);

			} catch (ProtocolNotSupportedException e) {
				e.printStackTrace();
			} catch (ProfileKeyValueLimitException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void saveProfileUserCalibration(int levelPressure1, int levelPressure2, int levelPressure3, int levelCalibratedPressure1, int levelCalibratedPressure2,
				int levelCalibratedPressure3) throws RemoteException {
			if (mPenCtrl == null)
				return;

			try {
				// Six shorts of 2 bytes give 12 little-endian bytes; readProfile accepts
				// N_pressure only at exactly that length and reads the three raw levels before the
				// three calibrated ones.
				byte[][] value = new byte[1][(Short.SIZE / 8) * 6];
				ByteBuffer buffer = ByteBuffer.allocate((Short.SIZE / 8) * 6);
				buffer.order(ByteOrder.LITTLE_ENDIAN);

				buffer.putShort((short) levelPressure1);
				buffer.putShort((short) levelPressure2);
				buffer.putShort((short) levelPressure3);
				buffer.putShort((short) levelCalibratedPressure1);
				buffer.putShort((short) levelCalibratedPressure2);
				buffer.putShort((short) levelCalibratedPressure3);
				value[0] = buffer.array();

				mPenCtrl.writeProfileValue("dravevel", Constants.DRAVEVEL_PROFILE_PASS, new String[]{"N_pressure"}, value);

			} catch (ProtocolNotSupportedException e) {
				e.printStackTrace();
			} catch (ProfileKeyValueLimitException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void calibratePen() throws RemoteException {
			if (mPenCtrl == null)
				return;

			mPenCtrl.calibratePen();
		}

		@Override
		public void showRenderingThumbnail() throws RemoteException {
			setRenderingThumbShown(true);
		}

		@Override
		public void hideRenderingThumbnail() throws RemoteException {
			setRenderingThumbShown(false);
		}

		@Override
		public boolean isRenderingThumbnailShown() throws RemoteException {
			return isRenderingThumbShown();
		}

		@Override
		public void setRecordingIndicatorShown(boolean shown) throws RemoteException {
			setRecordingIndicator(shown);
		}

		@Override
		public void reqOfflineData() throws RemoteException {
		}

		@Override
		public boolean isOfflineWorking() throws RemoteException {
			// False until the offline controller has been created by lazyInit.
			return (mOfflineCtrl != null && mOfflineCtrl.isWorking());
		}

		@Override
		public String getConnectedDeviceSubName() throws RemoteException {
			if (mPenSubName == null)
				return null;

			return mPenSubName;
		}

		@Override
		public String getConnectedDeviceName() throws RemoteException {
			if (mPenName == null)
				return null;

			return mPenName;
		}

		@Override
		public int getPressSensorType() throws RemoteException {
			return mPressSensorType;
		}
	};

	/**
	 * 펜 메세지 분류.
	 */
	private void notifyPenMsg(PenMsg msg) {
		NLog.w("notifyPenMsg msg: " + msg.penMsgType);

		// Dispatches on the numeric message type; codes with no case are only logged.
		switch (msg.penMsgType) {
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
		case 84:
			// The rejection checks use mPenSubName, which only a type 16 message sets and a
			// disconnect does not clear; a rejected pen is disconnected and the status update and
			// broadcast below are skipped.
			if (msg.penMsgType == 2) {
				if (mPenSubName != null && CommonUtils.isKumonPen(mPenSubName)) {
					mPenCtrl.disconnect();
					NLog.w("[KumonPen] Device mPenSubName: " + mPenSubName);
					return;
				} else if (mPenSubName != null && CommonUtils.isConnectLimitPen(mPenSubName)) {
					mPenCtrl.disconnect();
					NLog.w("[ConnectLimitPen] Device: " + mPenSubName);
					return;
				} else if (mPenCtrl.getProtocolVersion() == 2 && mPenSubName != null && CommonUtils.isMoleskine2PenDevice(mPenSubName)) {
					mPenCtrl.disconnect();
					NLog.w("[Pen+ Ellipse] Device mPenSubName: " + mPenSubName);
					return;
				} else if (mPenSubName != null && !CommonUtils.isAvailableDeviceByName(mPenSubName)) {
					mPenCtrl.disconnect();
					NLog.w("[BT_ID Limit Pen] Device : " + mPenSubName);
					return;
				}

				// Analytics events record connects, labelled with the connected device, and
				// disconnects.
				mTracker.send(new HitBuilders.EventBuilder().setCategory("PenAction").setAction("Connect").setLabel(mPenCtrl.getConnectedDevice()).build());
			} else if (msg.penMsgType == 4) {
				mTracker.send(new HitBuilders.EventBuilder().setCategory("PenAction").setAction("DisConnect").build());
			}
			// State is updated before the broadcast so binder queries made in response already see
			// the new state.
			updatePenConnectionStatus(msg);
			notifyPenConnectionStatus(msg);
			break;

		case 17:
			notifyPenStatus(msg);
			break;

		case 32:
		case 33:
			notifyPenCalibrationStatus(msg);
			break;

		case 16:
			updatePenFWVersion(msg);
			notifyPenFWVersion(msg);
			break;

		case 34:
		case 35:
		case 36:
		case 37:
			notifyPenFWUpgradeStatus(msg);
			break;

		case 48:
			notifyOfflineDataNoteList(msg);
			break;

		case 50:
			notifyPenOfflineDataStatus(msg);
			break;

		// The result is broadcast before the offline controller is told the download started.
		case 49:
			notifyPenOfflineDataResult(msg);
			mOfflineCtrl.onDownloadStart();
			break;

		case 51:
		case 52:

			// Types 51 and 52 both end the download; 52 is also sent to analytics as a failure.
			mOfflineCtrl.onFinishDownload();
			if (msg.penMsgType == 52) {
				mTracker.send(new HitBuilders.EventBuilder().setCategory("PenAction").setAction("OfflineTransfer_Failure").build());
			}
			notifyPenOfflineDataResult(msg);
			break;

		// Type 55 is reported to listeners as result 51, the same as a type 51 message.
		case 55: {
			mOfflineCtrl.onFinishDownload();
			Intent intent = new Intent("kr.dravevel.neonote.broadcast.action.offline_data");
			intent.putExtra("kr.dravevel.neonote.broadcast.extra.offline_result", 51);
			sendBroadcast(intent);
			break;
		}

		case 18:
		case 19:
			notifyPenSetupResult(msg);
			break;

		case 20:
			notifyPenAutoShutdownTimeResult(msg);
			break;

		case 21:
			notifyPenSensitivityResult(msg);
			break;
		// Types 22 and 23 trigger a fresh status request, whose reply (type 17) goes out through
		// notifyPenStatus.
		case 22:
		case 23:
			mPenCtrl.reqPenStatus();
			break;
		case 25:
			notifyPenSensitivityResultFSC(msg);
			break;
		case 38:
			notifyPasswordIllegal(msg);
			break;

		case 81:
			notifyPasswordRequest(msg);
			break;
		case 82:
		case 83:
			notifyPasswordSetupResult(msg);
			break;

		case 53: {
			// The pen reports a new offline file; all four fields must be present or onCreateFile
			// is not called.
			JSONObject contentJson = msg.getContentByJSONObject();
			try {
				int sectionId = contentJson.getInt("section_id");
				int ownerId = contentJson.getInt("owner_id");
				int noteId = contentJson.getInt("note_id");
				String filePath = contentJson.getString("file_path");
				mOfflineCtrl.onCreateFile(sectionId, ownerId, noteId, filePath);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			break;
		}

		// Profile handshake: after authorization getProfileInfo yields type 68. Status 0 reads the
		// values (type 69, then readProfile and the offline list); status 0x11 creates the profile
		// (type 66), after which writeProfileAll writes the stored values and isNeedReadProfile
		// makes the write result (type 70) trigger the read.
		case 66:
			try {
				JSONObject rsJsonObject = new JSONObject(msg.getContent());
				int status = rsJsonObject.getInt("profile_res_status");

				NLog.d("notifyPenMsg PROFILE_CREATE status=" + status);
				if (status == 0) {
					writeProfileAll();
					isNeedReadProfile = true;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			break;
		case 68:
			try {
				JSONObject rsJsonObject = new JSONObject(msg.getContent());
				int status = rsJsonObject.getInt("profile_res_status");

				NLog.d("notifyPenMsg PROFILE_INFO status=" + status);
				if (status == 0) {
					int totalSectorCount = rsJsonObject.getInt("profile_total_sector");
					int sectorSize = rsJsonObject.getInt("profile_sector_size");
					int useSectorCount = rsJsonObject.getInt("profile_use_sector");
					int useKeyCount = rsJsonObject.getInt("profile_use_key_count");
					NLog.d("notifyPenMsg TOTAL_SECTOR_COUNT=" + totalSectorCount + "\n" + "SECTOR_SIZE=" + sectorSize + "\n" + "USE_SECTOR_COUNT=" + useSectorCount
							+ "\n" + "USE_KEY_COUNT=" + useKeyCount);

					try {
						PenCtrl.getInstance().readProfileValue("dravevel", Constants.DRAVEVEL_PROFILE_KEYS);
					} catch (ProtocolNotSupportedException e) {
						e.printStackTrace();
					} catch (ProfileKeyValueLimitException e) {
						e.printStackTrace();
					}
				} else if (status == 0x11) {
					try {
						PenCtrl.getInstance().createProfile("dravevel", Constants.DRAVEVEL_PROFILE_PASS);

					} catch (ProtocolNotSupportedException e) {
						e.printStackTrace();
					} catch (ProfileKeyValueLimitException e) {
						e.printStackTrace();
					}

				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			break;

		case 69:
			try {
				JSONObject rsJsonObject = new JSONObject(msg.getContent());
				NLog.d("notifyPenMsg PROFILE_READ_VALUE content: " + msg.getContent());
				readProfile(rsJsonObject);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// The offline list is requested even when the profile reply fails to parse.
			requestOfflineDataList();
			break;

		case 70:
			try {
				JSONObject rsJsonArrayObject = new JSONObject(msg.getContent());
				JSONArray arrayJsonArray = rsJsonArrayObject.getJSONArray("profile_res_array");
				String log = "notifyPenMsg PROFILE_WRITE_VALUE";
				for (int idx = 0; idx < arrayJsonArray.length(); idx++) {
					JSONObject rsJsonObject = arrayJsonArray.getJSONObject(idx);
					log += "\n" + "key=" + rsJsonObject.getString("profile_key");
					log += "," + "status=" + rsJsonObject.getInt("profile_res_status");
				}
				NLog.d(log);
				NLog.d("isNeedReadProfile : "+ isNeedReadProfile);
				// The read follows only a writeProfileAll; the binder's single-key saveProfile
				// writes leave the flag false.
				if (isNeedReadProfile) {
					isNeedReadProfile = false;
					PenCtrl.getInstance().readProfileValue("dravevel", Constants.DRAVEVEL_PROFILE_KEYS);
				}
			} catch (ProtocolNotSupportedException e) {
				e.printStackTrace();
			} catch (ProfileKeyValueLimitException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			} finally {
				// The flag is cleared whatever happened, so a failed read is not retried on the
				// next write result.
				isNeedReadProfile = false;
			}
			break;
		case 112:
		case 113:
		case 114:
		case 115:
		case 116:
		case 117:
		case 118:
		case 119:
			// Types 112 to 119 carry pen error logs, which errorDotProcess(JSONObject) stores.
			errorDotProcess(msg.getContentByJSONObject());
			break;
		default:
			Log.e(TAG, "Uncovered case: PenMsg type " + msg.penMsgType + "" + Integer.toHexString(msg.penMsgType) + ")");
			break;
		}
	}

	private void errorDotProcess(int sectionId, int ownerId, int noteId, int pageId) {

		// Captured before the mode check; outside developer mode nothing is logged and
		// currentErrorTime keeps its value.
		long errorTime = System.currentTimeMillis();
		if (!Configuration.DEVELOPER_MODE)
			return;

		boolean isErrorTimeSoClose;
		// Errors less than 500 ms apart are logged with the time only: a previous error at 10000
		// and this one at 10300 give |−300| < 500.
		isErrorTimeSoClose = Math.abs((currentErrorTime - errorTime)) < 500;
		if (!isErrorTimeSoClose) {
			mLogger.debug("sectionId:" + sectionId + ",ownerId:" + ownerId + ",noteId:" + noteId + ",pageId:" + pageId + ",errorTime=" + errorTime);
		} else {
			mLogger.debug(",errorTime=" + errorTime);
		}
		currentErrorTime = errorTime;
	}

	/**
	 * Time of the last error seen by errorDotProcess(int, int, int, int); it starts at 0, so the
	 * first error is logged in full.
	 */
	long currentErrorTime = 0;

	private void errorDotProcess(JSONObject conetentJson) {
		try {
			// The two timestamps and the error type are read first; any missing key throws and
			// nothing is stored for this message.
			long log_pen_down_timestamp = conetentJson.getLong("log_pen_down_timestamp");
			long timeStamp = conetentJson.getLong("log_timestamp");
			int errorType = conetentJson.getInt("log_error_type");
			// Types 1, 2, 3 and 7 store position and force, types 4, 6 and 8 only the timestamps
			// and type, type 5 also image and NDAC details; any other type stores nothing.
			switch (errorType) {
			case 1:
			case 2:
			case 3:
			case 7: {
				int sectionId = conetentJson.getInt("section_id");
				int ownerId = conetentJson.getInt("owner_id");
				int noteId = conetentJson.getInt("note_id");
				int pageId = conetentJson.getInt("page_id");
				int log_x = conetentJson.getInt("log_x");
				int log_y = conetentJson.getInt("log_y");
				int log_fx = conetentJson.getInt("log_fx");
				int log_fy = conetentJson.getInt("log_fy");
				int log_force = conetentJson.getInt("log_force");

				// addLog runs only after every field has been read, so a partly read message
				// writes no record.
				NoteStore.Log.addLog(getContentResolver(), log_pen_down_timestamp, errorType, sectionId, ownerId, noteId, pageId, log_x, log_y, log_fx, log_fy, log_force,
						timeStamp);

				NLog.d("[StrokeError]TimeStamp=" + timeStamp
						+ ",penDownTimeStamp=" + log_pen_down_timestamp
						+ ",ErrorType=" + errorType
						+ ",Section=" + sectionId
						+ ",Owner=" + ownerId
						+ ",Note=" + noteId
						+ ",Page" + pageId
						+ "" + log_x
						+ "" + log_y
						+ ",Force=" + log_force);
				break;
			}
			case 4:
			case 6:
			case 8: {
				NoteStore.Log.addLog(getContentResolver(), log_pen_down_timestamp, errorType);
				NLog.d("[StrokeError]timeStamp=" + timeStamp + ",penDownTimeStamp=" + log_pen_down_timestamp + ",ErrorType=" + errorType);
				break;
			}
			case 5: {
				int sectionId = conetentJson.getInt("section_id");
				int ownerId = conetentJson.getInt("owner_id");
				int noteId = conetentJson.getInt("note_id");
				int pageId = conetentJson.getInt("page_id");
				int log_x = conetentJson.getInt("log_x");
				int log_y = conetentJson.getInt("log_y");
				int log_fx = conetentJson.getInt("log_fx");
				int log_fy = conetentJson.getInt("log_fy");
				int log_force = conetentJson.getInt("log_force");
				int log_image_brightness = conetentJson.getInt("log_image_brightness");
				int log_exposure_time = conetentJson.getInt("log_exposure_time");
				int log_ndac = conetentJson.getInt("log_ndac");
				int log_label_count = conetentJson.getInt("log_label_count");
				int log_class_type = conetentJson.getInt("log_class_type");
				int log_ndac_error_code = conetentJson.getInt("log_ndac_error_code");
				int log_ndac_error_count = conetentJson.getInt("log_ndac_error_count");
				NoteStore.Log.addLog(getContentResolver(), log_pen_down_timestamp, errorType, sectionId, ownerId, noteId, pageId, log_x, log_y, log_fx, log_fy, log_force,
						timeStamp,
						log_image_brightness, log_exposure_time, log_ndac, log_label_count, log_ndac_error_code, log_class_type, log_ndac_error_count, "");

				NLog.d("[StrokeError]TimeStamp=" + timeStamp
						+ ",penDownTimeStamp=" + log_pen_down_timestamp
						+ ",ErrorType=" + errorType
						+ ",Section=" + sectionId
						+ ",Owner=" + ownerId
						+ ",Note=" + noteId
						+ ",Page" + pageId
						+ "" + log_x
						+ "" + log_y
						+ ",Force=" + log_force
						+ ",\nImageBrightness= " + log_image_brightness
						+ ",ExposureTime=" + log_exposure_time
						+ ",NDACProcessTime=" + log_ndac
						+ ",LableCount=" + log_label_count
						+ ",ClassType=" + log_class_type
						+ ",NDACErrorCode=" + log_ndac_error_code
						+ ",NDACErrorCount=" + log_ndac_error_count);
				break;
			}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void writeProfileAll() {
		// Without a stored pen row for the connected device nothing is written, although the type
		// 66 handler still sets isNeedReadProfile.
		PenInfo penInfo = NoteStore.Pens.getPenInfo(this.context.getContentResolver(), mConnectedDevice);
		if (penInfo == null)
			return;

		// One value per profile key, in the key list's order, is sent in a single write; the reply
		// lists each key's status.
		byte[][] value = new byte[Constants.DRAVEVEL_PROFILE_KEYS.length][];
		for (int position = 0; position < Constants.DRAVEVEL_PROFILE_KEYS.length; position++) {
			value[position] = CommonUtils.getProfileFromDB(this, Constants.DRAVEVEL_PROFILE_KEYS[position], mConnectedDevice, penInfo);
		}
		try {
			PenCtrl.getInstance().writeProfileValue("dravevel", Constants.DRAVEVEL_PROFILE_PASS, Constants.DRAVEVEL_PROFILE_KEYS, value);

		} catch (ProtocolNotSupportedException e) {
			e.printStackTrace();
		} catch (ProfileKeyValueLimitException e) {
			e.printStackTrace();
		}
	}

	private void readProfile(JSONObject rsJsonObject) {
		// Keys are handled in array order and a key whose status is not 0 is only logged; colour
		// changes are applied after the loop.
		try {
			JSONArray rsJsonArrayObject = rsJsonObject.getJSONArray("profile_res_array");
			boolean isColorChanged = false;
			int colorIndex = -1;
			for (int index = 0; index < rsJsonArrayObject.length(); index++) {
				JSONObject jsonObject = rsJsonArrayObject.getJSONObject(index);
				String key = jsonObject.getString("profile_key").trim();
				int status = jsonObject.getInt("profile_res_status");
				String value = null;
				if (status == 0) {
					String arrayValue = (String) jsonObject.get("profile_value");
					// Values arrive Base64-encoded; flag 0 is Base64.DEFAULT.
					byte[] valueSrc = Base64.decode(arrayValue, 0);
					if (key.equals("N_name")) {
						String prevPenName = null;
						try {
							prevPenName = new String(valueSrc, "UTF-8");
						} catch (UnsupportedEncodingException e) {
							prevPenName = new String(valueSrc);
							e.printStackTrace();
						}

						value = prevPenName;
						// When another pen already has the name, suffixes _1 to _999 are tried:
						// with MyPen taken and MyPen_1 free, the pen becomes MyPen_1 and that name
						// is written back to the pen.
						boolean duplica = NoteStore.Pens.isSamePenName(this.getContentResolver(), prevPenName, mConnectedDevice);
						if (duplica) {
							// 중복되지 않는 이름을 찾지 못하면 원래 이름을 그대로 쓴다
							for (int idx = 1; idx < 1000; idx++) {
								String candidate = prevPenName + "_" + idx;
								duplica = NoteStore.Pens.isSamePenName(this.getContentResolver(), candidate);
								if (!duplica) {
									value = candidate;
									ServiceBindingHelper.saveProfilePenName(value);
									break;
								}
							}

						}
						// The pen row is updated in every case, with the suffixed name or the
						// original one.
						NoteStore.Pens.updatePenName(getContentResolver(), this, mConnectedDevice, value);
					} else if (key.equals("N_thickness")) {
						if (valueSrc.length > 0) {
							// & 0xFF turns the signed byte into 0 to 255; an index past the end of
							// the level table falls back to level 0.
							int decodeByte = valueSrc[0] & 0xFF;

							if (decodeByte < 0 || decodeByte >= Constants.PEN_THICKNESS_LEVEL_VALUE.length) {
								NLog.d("readProfile/N_thickness, decodeByte = " + decodeByte);
								decodeByte = 0;
							}
							int affectedColumn;
							affectedColumn = NoteStore.Pens.updatePenSize(getContentResolver(), this, mConnectedDevice, Constants.PEN_THICKNESS_LEVEL_VALUE[decodeByte]);
							// The global thickness changes only when the pen row was actually
							// updated.
							if (affectedColumn > 0) {
								GlobalValue gValue = GlobalValue.getInstance();
								gValue.gPenThickness = Constants.PEN_THICKNESS_LEVEL_VALUE[decodeByte];
								value = String.valueOf(decodeByte);
							}
						}

					} else if (key.equals("N_color_index")) {
						if (valueSrc.length > 0) {
							// Indexes of 10 and above fall back to 0, matching the 10 rows of
							// colour history: a stored 12 becomes 0.
							int decodeByte = valueSrc[0] & 0xFF;

							if (decodeByte < 0 || decodeByte >= 10) {
								NLog.d("readProfile/N_color_index, decodeByte = " + decodeByte);
								decodeByte = 0;
							}
							int affectedColumn;
							affectedColumn = NoteStore.Pens.updatePenColorIndex(getContentResolver(), this, mConnectedDevice, decodeByte);
							// colorIndex is remembered only when the row changed; it sets the tip
							// colour after the loop.
							if (affectedColumn > 0) {
								value = String.valueOf(decodeByte);
								colorIndex = decodeByte;
							}
						}
					} else if (key.equals("N_color")) {
						int[][] colorHistory = new int[10][5];
						// Only a 200-byte value (10 by 5 little-endian ints) replaces the stored
						// history, yet isColorChanged is set whatever the length.
						if (valueSrc.length == 200) {
							// put leaves the position at the end, so the buffer is rewound before
							// the ints are read back.
							ByteBuffer buffer = ByteBuffer.allocate(valueSrc.length).put(valueSrc);
							buffer.order(ByteOrder.LITTLE_ENDIAN);
							((Buffer) buffer).rewind();

							for (int i = 0; i < colorHistory.length; i++) {
								for (int j = 0; j < colorHistory[i].length; j++) {
									colorHistory[i][j] = buffer.getInt();
								}
							}
							CommonUtils.saveColorHistory(this, colorHistory, true);
						}
						isColorChanged = true;
					} else if (key.equals("N_pressure")) {
						int[] image = new int[6];
						// Exactly 12 bytes: three raw levels and then three calibrated ones, as
						// saveProfileUserCalibration writes them.
						if (valueSrc.length == 12) {
							ByteBuffer buffer = ByteBuffer.allocate(valueSrc.length).put(valueSrc);
							buffer.order(ByteOrder.LITTLE_ENDIAN);
							((Buffer) buffer).rewind();

							for (int i = 0; i < image.length; i++) {
								image[i] = buffer.getShort();
							}
							// Control points and the derived factor are both stored per device,
							// and the factor is applied to the pen at once.
							PrefHelper.getInstance(context).setCalibrateControlPoint(mConnectedDevice, image[0], image[1], image[2], image[3], image[4], image[5]);
							float[] factor = CommonUtils.getCalibrateFactor(image[0], image[1], image[2], image[3], image[4], image[5]);
							PrefHelper.getInstance(context).setCalibrateFactor(mConnectedDevice, factor);
							PenCtrl.getInstance().setCalibrate2(factor);

						}

					}
				}
				NLog.d("readProfile key=" + key + ",status=" + status + ",value=" + (value != null ? value : ""));

			}

			// Tip and global colour change only when N_color_index updated a row and an N_color
			// entry had status 0 in the same reply.
			if (colorIndex != -1 && isColorChanged) {
				int[][] colorHistory = CommonUtils.getColorHistory(this, true);
				GlobalValue gValue = GlobalValue.getInstance();
				gValue.gColor = colorHistory[colorIndex][0];
				NColor nowNColor = NColor.getNColorFromPaintColor(colorHistory[colorIndex][0]);
				if (nowNColor == null)
					nowNColor = NColor.BLACK; // 찾을수 없는 색이라면.. 검은색으로 처리함.
				ServiceBindingHelper.reqSetupPenTipColor(nowNColor.getLedColor());
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void updatePenConnectionStatus(PenMsg msg) {
		// Every connection-group message first withdraws a pending password-request intent.
		removePasswordRequestBroadcast();

		// Types 1, 3 and 84 change no state here.
		switch (msg.penMsgType) {
		case 2:
			onPenConnected();
			break;

		case 4:
			onPenDisconnected();
			break;

		case 5:
			onPenConnectionAuthorized(msg);
			break;
		}
	}

	private boolean isPenConnected() {
		return mPenAuth && !TextUtils.isEmpty(mConnectedDevice);
	}

	/**
	 * mFirstTryPassword lets notifyPasswordRequest use the stored password once per connection;
	 * mPasswordRequestIntent keeps the last request so it can be withdrawn.
	 */
	private boolean mFirstTryPassword = true;
	private Intent mPasswordRequestIntent = null;

	private void onPenConnected() {
		Log.d(TAG, "onPenConnected");

		mFirstTryPassword = true;
		mPenAuth = false;
		mOnlineAvailable = false;
		Log.d("mOnlineAvailable", "onPenConnected mOnlineAvailable " + mOnlineAvailable);
		// The DB thread's DotStoreHelper is reset for every new connection, as it is on a seal
		// change.
		mDBThread.resetHelper();
	}

	/**
	 * A disconnect hides the thumbnail, stops status polling and resets offline state;
	 * mPenSubName, mPenName and mPressSensorType keep their values until the next type 16 message.
	 */
	private void onPenDisconnected() {
		mThumbManager.dismiss();
		unregisterRequestPenStatus();

		mConnectedDevice = null;
		mPenFWVersion = null;
		mPenAuth = false;
		mOfflineCtrl.reset();
	}

	private void onPenConnectionAuthorized(PenMsg msg) {
		Log.d(TAG, "onPenConnectionAuthorized");

		mPenAuth = true;

		// Offline state is reset before any offline list is requested further down.
		mOfflineCtrl.reset();

		mConnectedDevice = mPenCtrl.getConnectedDevice();
		// A known pen row is updated; a new row gets the sub name under protocol 2 or the
		// Bluetooth name otherwise.
		if (NoteStore.Pens.existPen(getContentResolver(), mConnectedDevice)) {
			NoteStore.Pens.updatePen(getContentResolver(), this, mConnectedDevice);
		} else {
			if (mPenCtrl.getProtocolVersion() == 2) {
				NoteStore.Pens.addPen(getContentResolver(), mConnectedDevice, mPenSubName, 2);
			} else {
				NoteStore.Pens.addPen(getContentResolver(), mConnectedDevice, CommonUtils.getConnectedBTName(this, mConnectedDevice), 1);
			}

		}
		PrefHelper.getInstance(this).setFWProtocolVersion(mConnectedDevice, mPenCtrl.getProtocolVersion());
		// A password in the message is stored so notifyPasswordRequest can send it on later
		// connections.
		JSONObject contentJson = msg.getContentByJSONObject();
		String password = null;
		try {
			password = contentJson.getString("pen_password");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (password != null) {
			NoteStore.Pens.updatePenPassword(getContentResolver(), getBaseContext(), mConnectedDevice, password);
		}

		String connectedPenDeviceType = CommonUtils.getConnectedDeviceTypeByMac(this, mConnectedDevice);
		String subName = ServiceBindingHelper.getConnectedDeviceSubName();
		// For protocol 2 the device type follows the sub name; without a sub name the MAC-based
		// type is kept.
		if (PenCtrl.getInstance().getProtocolVersion() == 2) {
			if (subName != null) {
				if (subName.equals("Pen+ Ellipse")) {
					connectedPenDeviceType = "type_moleskine_2";
				} else if (subName.equals("NeosmartpenLINE")) {
					connectedPenDeviceType = "type_line";
				} else {
					connectedPenDeviceType = "type_dravevel";
				}
			}
		}

		// Protocol 2 stores mPenName as is, possibly null; otherwise a null name is stored as an
		// empty one.
		if (PenCtrl.getInstance().getProtocolVersion() == 2) {
			PrefHelper.getInstance(this).setConnectedDeviceName(mPenName);
		} else {
			if (mPenName == null || mPenName.length() == 0) {
				PrefHelper.getInstance(this).setConnectedDeviceName("");
			} else {
				PrefHelper.getInstance(this).setConnectedDeviceName(mPenName);
			}
		}

		if (mPenName == null || mPenName.length() == 0) {
			NeoNoteApplication.DEFAULT_CONTROL_POINT = "";
			NeoNoteApplication.DEFAULT_FACTOR = "";
		} else {
			if (mPenName.equals("")) {
				setDefaultCalibration("");
			} else if (mPenName.equals("")) {
				setDefaultCalibration("");
			} else if (mPenName.equals("")) {
				setDefaultCalibration("");
			} else if (mPenName.equals("")) {
				setDefaultCalibration("");
			} else if (mPenName.equals("")) {
				setDefaultCalibration("");
			} else if (mPenName.equals("")) {
				setDefaultCalibration("");
			} else {
				NeoNoteApplication.DEFAULT_CONTROL_POINT = "";
				NeoNoteApplication.DEFAULT_FACTOR = "";
			}
		}

		// Pens without profile support get their stored calibration factor at once; the others
		// start the profile handshake, and readProfile applies the factor read from the pen.
		if (!PenCtrl.getInstance().isSupportPenProfile()) {
			float[] factor = PrefHelper.getInstance(context).getCalibrateFactor(mConnectedDevice);
			PenCtrl.getInstance().setCalibrate2(factor);
		} else {
			try {
				PenCtrl.getInstance().getProfileInfo("dravevel");
			} catch (ProtocolNotSupportedException e) {
				e.printStackTrace();
			} catch (ProfileKeyValueLimitException e) {
				e.printStackTrace();
			}
		}

		if (PenCtrl.getInstance().getProtocolVersion() == 2) {
			try {
				PenCtrl.getInstance().reqSetupPenCapOff(PrefHelper.getInstance(this).getAutoPower());
			} catch (ProtocolNotSupportedException e) {
				e.printStackTrace();
			}
		}
		// The user counts as an OCR user if either the MAC check or the Bluetooth-name check
		// passes; the flag is stored and announced by broadcast.
		boolean vaildUSer = CommonUtils.getIsOCRUserByMac(NeoNoteService.this);
		boolean isOCRUser;
		isOCRUser = vaildUSer || CommonUtils.isAvailableOCRByBTName(CommonUtils.getConnectedBTName(this, mConnectedDevice));
		PrefHelper.getInstance(this).setConnectedPenDeviceType(connectedPenDeviceType);
		PrefHelper.getInstance(this).setOCRUser(isOCRUser);
		NeoNoteService.this.sendBroadcast(new Intent("kr.dravevel.neonote.broadcast.action.pen_ocr_use_change"));

		// mPenFWVersion comes from an earlier type 16 message and is saved under the now-known
		// device address.
		setPenFWVersion(mPenFWVersion);

		// Pens with profile support request the offline list later, from the type 69 reply,
		// instead of here.
		requestAddUsingNotes();
		if (!PenCtrl.getInstance().isSupportPenProfile()) {
			requestOfflineDataList();
		}
		initPenTipColor();
		// Status polling starts now and repeats every 150 s.
		registerRequestPenStatus();
	}

	private void setDefaultCalibration( String controlPoint) {
		NeoNoteApplication.DEFAULT_CONTROL_POINT = controlPoint;
		// controlPoint must hold at least six comma-separated integers, since each is parsed with
		// Integer.parseInt.
		String[] image = NeoNoteApplication.DEFAULT_CONTROL_POINT.split(",");
		float[] factor = CommonUtils.getCalibrateFactor(Integer.parseInt(image[0]), Integer.parseInt(image[1]), Integer.parseInt(image[2]),
				Integer.parseInt(image[3]), Integer.parseInt(image[4]), Integer.parseInt(image[5]));
		NeoNoteApplication.DEFAULT_FACTOR = "";
		for (int i = 0; i < factor.length; i++) {
			float value = factor[i];
			if (i == factor.length - 1) {
				NeoNoteApplication.DEFAULT_FACTOR = NeoNoteApplication.DEFAULT_FACTOR + value + "";
			} else {
				NeoNoteApplication.DEFAULT_FACTOR = NeoNoteApplication.DEFAULT_FACTOR + value + "";
			}
		}
	}

	private void initPenTipColor() {

		// The selected pen's colour index picks a palette row whose first entry sets both the pen
		// LED colour and the global colour.
		PenInfo selectedPen = NoteStore.Pens.getPenInfo(getContentResolver());
		final int similarPaletteColorIndex = CommonUtils.getNeoPenColorIndex(selectedPen.colorIndex);
		final int[][] colorHistory = CommonUtils.getColorHistory(this, true);
		NColor nowNColor = NColor.getNColorFromPaintColor(colorHistory[similarPaletteColorIndex][0]);
		if (nowNColor == null)
			nowNColor = NColor.BLACK; // 찾을수 없는 색이라면.. 검은색으로 처리함.
		mPenCtrl.reqSetupPenTipColor(nowNColor.getLedColor());

		GlobalValue gValue = GlobalValue.getInstance();
		gValue.gColor = colorHistory[similarPaletteColorIndex][0];
		gValue.gPenThickness = selectedPen.size;
	}

	private void updatePenFWVersion(PenMsg msg) {
		JSONObject contentJson = msg.getContentByJSONObject();

		// Each field is read on its own so one missing key does not block the others: a missing
		// sub or device name becomes null, a missing sensor type 0, and a missing firmware version
		// keeps the old value.
		try {
			mPenFWVersion = contentJson.getString("firmware_version");
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		try {
			mPenSubName = contentJson.getString("sub_name");
		} catch (JSONException e) {
			mPenSubName = null;
			e.printStackTrace();
		}

		try {
			mPenName = contentJson.getString("device_name");
		} catch (JSONException e) {
			mPenName = null;
			e.printStackTrace();
		}

		try {
			mPressSensorType = contentJson.getInt("press_sensor_type");
		} catch (JSONException e) {
			mPressSensorType = 0;
			e.printStackTrace();
		}
	}

	private void setPenFWVersion(String version) {
		// Skipped with no connected device, because the version is stored per address.
		if (!TextUtils.isEmpty(mConnectedDevice))
			PrefHelper.getInstance(this).setPenFWVersion(mConnectedDevice, version);
	}

	private void setRenderingThumbShown(boolean shown) {
		if (mThumbManager == null)
			return;

		// Showing needs an authorized connection; otherwise a show request hides the thumbnail.
		if (shown && isPenConnected())
			mThumbManager.show();
		else
			mThumbManager.hide();
	}

	private boolean isRenderingThumbShown() {
		if (mThumbManager == null)
			return false;

		return mThumbManager.isShown();
	}

	private void setRecordingIndicator(boolean enabled) {
		if (mThumbManager == null)
			return;

		// Ignored while not connected, leaving the indicator as it was.
		if (isPenConnected())
			mThumbManager.setRecordingIndicatorShown(enabled);
	}

	private void notifyPenConnectionStatus(PenMsg msg) {
		Log.d(TAG, "notifyPenConnectionStatus: " + msg.penMsgType);
		// Stores the raw type, which getConnectionStatus later reports with 84 mapped to 3.
		mPenConnectionStatus = msg.penMsgType;

		Intent intent = new Intent("kr.dravevel.neonote.broadcast.action.connection");
		intent.putExtra("kr.dravevel.neonote.broadcast.extra.status", msg.penMsgType);
		intent.putExtra("kr.dravevel.neonote.broadcast.extra.content", msg.content);
		sendBroadcast(intent);

		// On disconnect a sticky status with data_status false replaces the last sticky pen
		// status, so receivers registering later see no data.
		if (msg.penMsgType == 4)
			notifyEmptyPenStatus();
	}

	private void notifyEmptyPenStatus() {
		Intent intent = new Intent("kr.dravevel.neonote.broadcast.action.status");
		intent.putExtra("kr.dravevel.neonote.broadcast.extra.data_status", false);
		sendStickyBroadcast(intent); // sticky intent 로 전달
	}

	private void notifyPenStatus(PenMsg msg) {
		Log.d(TAG, "notifyPenStatus");

		Intent intent = new Intent("kr.dravevel.neonote.broadcast.action.status");

		JSONObject contentJson = msg.getContentByJSONObject();
		// Fields are put in order; a missing key stops the rest, but the intent is still sent
		// sticky with data_status true and whatever was read.
		try {
			intent.putExtra("kr.dravevel.neonote.broadcast.extra.data_status", true);
			String pVersionFlagKey = "protocol_version";
			String pVersion = contentJson.getString(pVersionFlagKey);

			intent.putExtra("kr.dravevel.neonote.broadcast.extra.time_tick", contentJson.getLong("timetick"));
			intent.putExtra("kr.dravevel.neonote.broadcast.extra.force_max", contentJson.getInt("force_max"));
			intent.putExtra("kr.dravevel.neonote.broadcast.extra.battery", contentJson.getInt("battery"));
			intent.putExtra("kr.dravevel.neonote.broadcast.extra.mem_used", contentJson.getInt("used_memory"));
			intent.putExtra("kr.dravevel.neonote.broadcast.extra.auto_power_onoff", contentJson.getBoolean("auto_power_onoff"));
			intent.putExtra("kr.dravevel.neonote.broadcast.extra.hover_mode", contentJson.getBoolean("hover_mode"));
			intent.putExtra("kr.dravevel.neonote.broadcast.extra.beep", contentJson.getBoolean("beep"));
			intent.putExtra("kr.dravevel.neonote.broadcast.extra.auto_power_off_time", contentJson.getInt("auto_power_off_time"));
			intent.putExtra("kr.dravevel.neonote.broadcast.extra.sensitivity", contentJson.getInt("sensitivity"));
			// Protocol versions starting with 1 add four more fields.
			if (pVersion.startsWith("1")) {
				intent.putExtra("kr.dravevel.neonote.broadcast.extra.acc_sensor_onoff", contentJson.getBoolean("acceleration_sensor_onoff"));
				intent.putExtra("kr.dravevel.neonote.broadcast.extra.pen_status", contentJson.getString("status"));
				intent.putExtra("kr.dravevel.neonote.broadcast.extra.timezone", contentJson.getInt("timezone"));
				intent.putExtra("kr.dravevel.neonote.broadcast.extra.pentip_color", contentJson.getInt("pen_tip_color"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		sendStickyBroadcast(intent); // sticky intent 로 전달
	}

	private void notifyPenCalibrationStatus(PenMsg msg) {
		Log.d(TAG, "notifyPenCalibarationStatus: " + msg.penMsgType);

		Intent intent = new Intent("kr.dravevel.neonote.broadcast.action.calibration");
		intent.putExtra("kr.dravevel.neonote.broadcast.extra.status", msg.penMsgType);
		sendBroadcast(intent);
	}

	private void notifyPenFWVersion(PenMsg msg) {
		Log.d(TAG, "notifyPenFWVersion");
		JSONObject contentJson = msg.getContentByJSONObject();

		String content = "";
		try {
			content = contentJson.getString("firmware_version");
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		Intent intent = new Intent("kr.dravevel.neonote.broadcast.action.fw_version");
		intent.putExtra("kr.dravevel.neonote.broadcast.extra.text", content);
		sendBroadcast(intent);
	}

	private void notifyPenFWUpgradeStatus(PenMsg msg) {
		Log.d(TAG, "notifyPenFWUpgradeStatus: " + msg.penMsgType);

		Intent intent = new Intent("kr.dravevel.neonote.broadcast.action.fw_upgrade");
		intent.putExtra("kr.dravevel.neonote.broadcast.extra.status", msg.penMsgType);

		// Only progress messages (34) carry total and sent sizes, as arg1 and arg2.
		if (msg.penMsgType == 34) {
			Log.d(TAG, "upgrading...");

			try {
				JSONObject json = msg.getContentByJSONObject();

				int totalSize = json.getInt("total_size");
				int sentSize = json.getInt("sent_size");

				intent.putExtra("kr.dravevel.neonote.broadcast.extra.arg1", totalSize);
				intent.putExtra("kr.dravevel.neonote.broadcast.extra.arg2", sentSize);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			sendBroadcast(intent);
		} else if (msg.penMsgType == 36) {
			Log.d(TAG, "upgrade failure");

			sendBroadcast(intent);

		} else if (msg.penMsgType == 35) {
			Log.d(TAG, "upgrade success!!!");

			sendBroadcast(intent);

		} else if (msg.penMsgType == 37) {
			Log.d(TAG, "upgrade suspend!!!");

			sendBroadcast(intent);
		}
	}

	private void notifyOfflineDataNoteList(PenMsg msg) {
		Log.d(TAG, "notifyOfflineDataNoteList ");

		JSONArray jsonObjectArray = msg.getContentByJSONArray();

		// With no offline notes, online use is allowed and the offline controller starts without a
		// list.
		if (jsonObjectArray==null||jsonObjectArray.length()<=0) {
			mOnlineAvailable = true;
			Log.d("mOnlineAvailable", "notifyOfflineDataNoteList mOnlineAvailable " + mOnlineAvailable);
			mOfflineCtrl.start();
			return;
		}

		ArrayList<OfflineNote> noteList = new ArrayList<OfflineNote>();

		ArrayList<Integer> noteTypeList = new ArrayList<Integer>();
		for (int noteType : Constants.NoteInfo.getMoleskineNoteTypes()) {
			noteTypeList.add(noteType);
		}

		for (int i = 0; i < jsonObjectArray.length(); i++) {
			try {
				JSONObject jsonObject = jsonObjectArray.getJSONObject(i);

				int sectionId = jsonObject.getInt("section_id");
				int ownerId = jsonObject.getInt("owner_id");
				int noteId = jsonObject.getInt("note_id");

				NLog.d("sectionId : " + sectionId + "ownerId : " + ownerId + "noteId : " + noteId);
				if (Constant.DEBUG_NOTE_ALL) {
					noteList.add(new OfflineNote(sectionId, ownerId, noteId));
				} else {
					// Outside DEBUG_NOTE_ALL only sections 0, 3 and 14 with owner 27 are kept; a
					// malformed entry is skipped.
					if ((sectionId == 0 || sectionId == 3 || sectionId == 14)
							&& ownerId == 27) {
						noteList.add(new OfflineNote(sectionId, ownerId, noteId));
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		// If every entry was filtered out, nothing starts and mOnlineAvailable stays false.
		if (!noteList.isEmpty()) {
			// From here live dots skip the thumbnail, recognition and broadcasting until the
			// finish broadcast clears the flag.
			isOfflineDialogShow = true;
			Intent intent = new Intent("kr.dravevel.neonote.broadcast.action.offline_data_transfer_start");
			intent.putExtra("kr.dravevel.neonote.broadcast.extra.offline_count", noteList.size());
			sendBroadcast(intent);

			mOfflineCtrl.start(noteList);
		}

	}

	private void notifyPenOfflineDataStatus(PenMsg msg) {
		Log.d(TAG, "notifyPenOfflineDataStatus: " + msg.penMsgType);

		try {
			JSONObject json = msg.getContentByJSONObject();
			int totalSize = json.getInt("total_size");
			int receivedSize = json.getInt("received_size");
			mOfflineCtrl.onChangeDownloadStatus(totalSize, receivedSize);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The raw message type is sent as the result code.
	 */
	private void notifyPenOfflineDataResult(PenMsg msg) {
		Log.d(TAG, "notifyPenOfflineDataResult: " + msg.penMsgType);

		Intent intent = new Intent("kr.dravevel.neonote.broadcast.action.offline_data");
		intent.putExtra("kr.dravevel.neonote.broadcast.extra.offline_result", msg.penMsgType);
		sendBroadcast(intent);
	}

	private void notifyPenSetupResult(PenMsg msg) {
		Log.d(TAG, "notifyPenSetupResult: " + msg.penMsgType);
		Intent intent = new Intent("kr.dravevel.neonote.broadcast.action.autopower_onoff_result");
		intent.putExtra("kr.dravevel.neonote.broadcast.extra.status", msg.penMsgType);
		sendBroadcast(intent);
	}

	private void notifyPasswordIllegal(PenMsg msg) {
		Intent intent = new Intent("kr.dravevel.neonote.broadcast.action.password_illegal");
		sendBroadcast(intent);
	}

	private void notifyPasswordRequest(PenMsg msg) {
		JSONObject contentJson = msg.getContentByJSONObject();
		int retryCount = 0;
		int resetCount = 0;
		try {
			retryCount = contentJson.getInt("retry_count");
			resetCount = contentJson.getInt("reset_count");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (mFirstTryPassword) {
			// The connection is not complete yet, so the stored password is looked up by the
			// connecting device.
			PenInfo penInfo = NoteStore.Pens.getPenInfo(getContentResolver(), mPenCtrl.getConnectingDevice());
			String pass = "";
			if (penInfo != null) {
				pass = penInfo.password;
			}
			// On the first request, protocol 2 pens with no stored password ask the user;
			// otherwise the stored password, possibly empty, is sent once and later requests go to
			// the user.
			if (pass.length() == 0 && mPenCtrl != null && mPenCtrl.getProtocolVersion() == 2) {
				Log.d(TAG, "notifyPasswordRequest");
				Intent intent = new Intent("kr.dravevel.neonote.broadcast.action.password_request");
				intent.putExtra("kr.dravevel.neonote.broadcast.extra.arg1", retryCount);
				intent.putExtra("kr.dravevel.neonote.broadcast.extra.arg2", resetCount);
				sendBroadcast(intent);
				// Kept so removePasswordRequestBroadcast can withdraw it on the next connection
				// message.
				mPasswordRequestIntent = intent;
			} else {
				mFirstTryPassword = false;
				mPenCtrl.inputPassword(pass);
			}
		} else {
			Log.d(TAG, "notifyPasswordRequest");
			Intent intent = new Intent("kr.dravevel.neonote.broadcast.action.password_request");
			intent.putExtra("kr.dravevel.neonote.broadcast.extra.arg1", retryCount);
			intent.putExtra("kr.dravevel.neonote.broadcast.extra.arg2", resetCount);
			sendBroadcast(intent);
			mPasswordRequestIntent = intent;
		}
	}

	private void removePasswordRequestBroadcast() {
		if (mPasswordRequestIntent != null) {
			// Removes the sticky broadcast matching the saved intent.
			removeStickyBroadcast(mPasswordRequestIntent);
			mPasswordRequestIntent = null;
		}
	}

	private void notifyPasswordSetupResult(PenMsg msg) {
		Intent intent = new Intent("kr.dravevel.neonote.broadcast.action.password_setup_result");

		// Type 82 is reported as success and 83 as failure.
		if (82 == msg.penMsgType) {
			intent.putExtra("kr.dravevel.neonote.broadcast.extra.status", true);
		} else {
			intent.putExtra("kr.dravevel.neonote.broadcast.extra.status", false);
		}

		sendBroadcast(intent);
	}

	private void notifyPenAutoShutdownTimeResult(PenMsg msg) {
		JSONObject contentJson = msg.getContentByJSONObject();
		boolean result = false;
		// A missing result key is reported as false; the two sensitivity handlers below do the
		// same.
		try {
			result = contentJson.getBoolean("result");
		} catch (JSONException e) {
			result = false;
			e.printStackTrace();
		}
		Intent intent = new Intent("kr.dravevel.neonote.broadcast.action.auto_shutdown_time_result");
		intent.putExtra("kr.dravevel.neonote.broadcast.extra.status", result);
		sendBroadcast(intent);
	}

	private void notifyPenSensitivityResult(PenMsg msg) {
		JSONObject contentJson = msg.getContentByJSONObject();
		boolean result = false;
		try {
			result = contentJson.getBoolean("result");
		} catch (JSONException e) {
			result = false;
			e.printStackTrace();
		}
		Intent intent = new Intent("kr.dravevel.neonote.broadcast.action.sensitivity_result");
		intent.putExtra("kr.dravevel.neonote.broadcast.extra.status", result);
		sendBroadcast(intent);
	}

	private void notifyPenSensitivityResultFSC(PenMsg msg) {
		JSONObject contentJson = msg.getContentByJSONObject();
		boolean result = false;
		try {
			result = contentJson.getBoolean("result");
		} catch (JSONException e) {
			result = false;
			e.printStackTrace();
		}
		Intent intent = new Intent("kr.dravevel.neonote.broadcast.action.sensitivity_fsc_result");
		intent.putExtra("kr.dravevel.neonote.broadcast.extra.status", result);
		sendBroadcast(intent);
	}

	private boolean sendBroadcastIfPageChanged(int noteType, int pageNumber, long timestamp) {
		// note records whether this dot follows a seal change (curNoteType held -2); the method
		// returns true only when the page number changed.
		boolean note = false;
		{

			if (curNoteType != noteType) {
				if (curNoteType == NOTE_SEAL_CHANGED_TYPE_IDENTIFIER) {
					note = true;
				}
				// ConcurrentHashMap.contains checks values, and the map holds page to note type,
				// so this asks whether any ready page belongs to the new note type; if none does,
				// readiness and the map are dropped and the current page becomes -1.
				if (!mDotReceiverReadyPageMap.contains(noteType)) {
					NLog.d("mIsRenderPageDotReceiverReady false sendBroadcastIfPageChanged 1");
					mIsRenderPageDotReceiverReady.set(false);
					mDotReceiverReadyPageMap.clear();
					prevPageNumber = curPageNumber;
					curPageNumber = -1;
				}
				// On the very first dot there is no previous note, so the new type is also used as
				// the previous one.
				if (curNoteType == -1) {
					prevNoteType = noteType;
				} else {
					prevNoteType = curNoteType;
				}
				curNoteType = noteType;

			}
		}

		boolean page = false;
		{

			// E.g. from the start state, the first dot on note 5 page 10: note 5 is not in the
			// map, so readiness is cleared and prevNoteType = 5; then -1 ≠ 10, prevPageNumber is
			// kept because the current page was -1, curPageNumber = 10, page 10 is not ready so
			// blockTimestamp takes this dot's time, and a page change is broadcast with false.
			if (curPageNumber != pageNumber) {
				if (curPageNumber != -1) {
					prevPageNumber = curPageNumber;
				}

				curPageNumber = pageNumber;
				if (!mDotReceiverReadyPageMap.containsKey(pageNumber)) {
					NLog.d("mIsRenderPageDotReceiverReady false sendBroadcastIfPageChanged 2");
					mIsRenderPageDotReceiverReady.set(false);
					// The broadcast thread holds dots from this timestamp on until the page is
					// ready, while older queued dots still go out.
					blockTimestamp = timestamp;
				}
				page = true;
			}
		}
		if (page) {
			sendPageChangedBroadcast(note);
			return true;
		}
		// a seal change on the page being written is announced too; the page itself goes on
		if (note) {
			sendPageChangedBroadcast(true);
		}

		return false;
	}

	private void makePaperCommandRecognizeStroke(Dot dot, boolean isChanged) {
		// A page change drops the unfinished stroke and every finished stroke not yet recognized,
		// so one round never mixes pages.
		if (isChanged) {
			recognizeStroke = null;
			recognizeStrokeList.clear();
		}

		// Pen-down starts a fresh stroke; a dot arriving with no stroke open also starts one.
		if (DotType.isPenActionDown(dot.dotType))
			recognizeStroke = null;

		if (recognizeStroke == null)
			recognizeStroke = new Stroke(dot.sectionId, dot.ownerId, dot.noteId, dot.pageId);

		recognizeStroke.add(dot);

		if (DotType.isPenActionUp(dot.dotType)) {
			// Locked because the recognizer callbacks and the timer runnable read and change the
			// list.
			synchronized (recognizeStrokeList) {
				recognizeStrokeList.add(recognizeStroke);
			}
			recognizeStroke = null;
		}
	}

	@Override
	public void onCancelled() {
		// A cancelled round removes no strokes; if another round was asked for meanwhile it starts
		// with the whole current list, otherwise recognition goes idle.
		if (reqContinueRecognizing) {
			synchronized (recognizeStrokeList) {
				isRecognizing = true;
				reqContinueRecognizing = false;
				ArrayList<Stroke> source = new ArrayList<>(recognizeStrokeList);
				Collections.copy(source, recognizeStrokeList);
				if (source.isEmpty()) isRecognizing = false; // a page change emptied the list meanwhile
				else HwrCtrl.getInstance().recognizePaperCommand(this, source, source.get(0).noteId, source.get(0).pageId, this);
			}
		} else {
			isRecognizing = false;
		}
	}

	@Override
	public void onSuccess(ArrayList<PaperCommandResult> results, ArrayList<Stroke> source) {

		NLog.d("PaperCommandRecognizeRunnable onSuccess source=" + source.size());
		String paperCommandList = "";
		// Results with no word are logged as icons; a # command with a word becomes a tag on the
		// current page.
		for (PaperCommandResult result : results) {
			if (result.paperCommandWord.equals("")) {
				paperCommandList += ",ICOC:" + result.paperCommand;
				int iconIndex = result.paperCommandIndex;
			} else {
				paperCommandList += "" + result.paperCommand + "" + result.paperCommandWord;
				if (result.paperCommand.equals("#")) {
					addTag(result.paperCommandWord);
				}
			}
		}

		synchronized (recognizeStrokeList) {
			NLog.d("PaperCommandRecognizeRunnable onSuccess recognizeStrokeList=" + recognizeStrokeList.size());
			// The strokes given to this round are removed; strokes added during it stay for a
			// follow-up round.
			recognizeStrokeList.removeAll(source);
			NLog.d("PaperCommandRecognizeRunnable onSuccess removeAll recognizeStrokeList=" + recognizeStrokeList.size());
			if (reqContinueRecognizing) {
				isRecognizing = true;
				reqContinueRecognizing = false;
				ArrayList<Stroke> requestStrokes = new ArrayList<>(recognizeStrokeList);
				Collections.copy(requestStrokes, recognizeStrokeList);
				if (requestStrokes.isEmpty()) isRecognizing = false; // a page change emptied the list meanwhile
				else HwrCtrl.getInstance().recognizePaperCommand(this, requestStrokes, requestStrokes.get(0).noteId, requestStrokes.get(0).pageId, this);
			} else {
				isRecognizing = false;
			}
		}
	}

	@Override
	public void onFailure() {
		NLog.d("PaperCommandRecognizeRunnable onFailure");
		// As in onCancelled, the failed strokes stay in the list and are sent again if a follow-up
		// round was asked for.
		if (reqContinueRecognizing) {
			synchronized (recognizeStrokeList) {
				isRecognizing = true;
				reqContinueRecognizing = false;
				ArrayList<Stroke> requestStrokes = new ArrayList<>(recognizeStrokeList);
				Collections.copy(requestStrokes, recognizeStrokeList);
				if (requestStrokes.isEmpty()) isRecognizing = false; // a page change emptied the list meanwhile
				else HwrCtrl.getInstance().recognizePaperCommand(this, requestStrokes, requestStrokes.get(0).noteId, requestStrokes.get(0).pageId, this);
			}
		} else {
			isRecognizing = false;
		}
	}

	private void updatePaperCommandRecognizeTimer(Dot dot) {
		// Pen-down cancels the pending recognition and pen-up restarts the wait, so recognition
		// runs 2 s after the last pen-up.
		if (DotType.isPenActionDown(dot.dotType)) {
			clearPaperCommandRecognizeTimer();
		} else if (DotType.isPenActionUp(dot.dotType)) {
			setPaperCommandRecognizeTimer();
		}
	}

	private PaperCommandRecognizeRunnable mPaperCommandRecognizeRunnable = null;

	private void clearPaperCommandRecognizeTimer() {
		if (mPaperCommandRecognizeRunnable != null) {
			mHandler.removeCallbacks(mPaperCommandRecognizeRunnable);
			mPaperCommandRecognizeRunnable = null;
		}
	}

	private void setPaperCommandRecognizeTimer() {
		if (mPaperCommandRecognizeRunnable != null) {
			mHandler.removeCallbacks(mPaperCommandRecognizeRunnable);
		}

		mPaperCommandRecognizeRunnable = new PaperCommandRecognizeRunnable();
		mHandler.postDelayed(mPaperCommandRecognizeRunnable, 2000);
	}

	private class PaperCommandRecognizeRunnable implements Runnable {

		@Override
		public void run() {
			NLog.d("PaperCommandRecognizeRunnable run isRecognizing=" + isRecognizing);
			// An empty list skips recognition; while a round is running a follow-up is flagged
			// instead of starting a second round.
			if (recognizeStrokeList.isEmpty()) {
				// a page change emptied the list after the timer was set
			} else if (!isRecognizing) {
				synchronized (recognizeStrokeList) {
					isRecognizing = true;
					reqContinueRecognizing = false;
					ArrayList<Stroke> source = new ArrayList<>(recognizeStrokeList);
					Collections.copy(source, recognizeStrokeList);
					HwrCtrl.getInstance().recognizePaperCommand(NeoNoteService.this, source, source.get(0).noteId, source.get(0).pageId, NeoNoteService.this);
				}
			} else {
				reqContinueRecognizing = true;
			}
			// Clearing the field leaves clearPaperCommandRecognizeTimer nothing to remove.
			mPaperCommandRecognizeRunnable = null;
		}
	}

	private BackgroundTranscribeRunnable mBackgroundTranscribeRunnable = null;

	private void backgroundTranscribe(Dot dot, boolean isPageChanged) {
		// A page change transcribes the page just left at once; otherwise pen-down cancels and
		// pen-up schedules the current page 10 s later.
		if (isPageChanged) {
			setBackgroundTranscribeTimer(true);
		} else if (DotType.isPenActionDown(dot.dotType)) {
			clearBackgroundTranscribeTimer();
		} else if (DotType.isPenActionUp(dot.dotType)) {
			setBackgroundTranscribeTimer(false);
		}
	}

	private void setBackgroundTranscribeTimer(boolean isPageChanged) {
		if (mBackgroundTranscribeRunnable != null) {
			mHandler.removeCallbacks(mBackgroundTranscribeRunnable);
		}

		if (isPageChanged) {
			// prevNoteType and prevPageNumber were set by sendBroadcastIfPageChanged for this dot,
			// so they name the page just left.
			mBackgroundTranscribeRunnable = new BackgroundTranscribeRunnable(prevNoteType, prevPageNumber);
			mHandler.post(mBackgroundTranscribeRunnable);
		} else {
			mBackgroundTranscribeRunnable = new BackgroundTranscribeRunnable(curNoteType, curPageNumber);
			mHandler.postDelayed(mBackgroundTranscribeRunnable, 10000);
		}
	}

	private void clearBackgroundTranscribeTimer() {
		if (mBackgroundTranscribeRunnable != null) {
			mHandler.removeCallbacks(mBackgroundTranscribeRunnable);
		}
	}

	private class BackgroundTranscribeRunnable implements Runnable {
		int noteType, pageNumber;

		public BackgroundTranscribeRunnable(int noteType, int pageNumber) {
			this.noteType = noteType;
			this.pageNumber = pageNumber;
		}

		@Override
		public void run() {
			NLog.d("BackgroundTranscribeRunnable run noteType:" + noteType + ", pageNumber" + pageNumber);
			// A page with -1 or 0 in either field is not queued.
			if (noteType != -1 && pageNumber != -1) {
				if (noteType != 0 && pageNumber != 0) {
					HwrPageInfo pageInfo = new HwrPageInfo(noteType, pageNumber);
					pageInfo.isActivatedNote = true;
					BackgroundHwrCtrl.getInstance(NeoNoteService.this).addTranscribe(pageInfo);
				}
			}
			mBackgroundTranscribeRunnable = null;
		}
	}

	private void broadcastSealChecked() {
		Intent intent = new Intent("kr.dravevel.neonote.broadcast.action.seal_checked");
		sendBroadcast(intent);
	}

	private void sendPageChangedBroadcast(boolean isSealActivated) {
		// Sent locally with the curNoteType and curPageNumber just updated.
		Log.i(TAG, "Page Changed: " + curNoteType + " " + curPageNumber + " page" + (isSealActivated ? " (SEAL activated)" : ""));
		Intent intent = new Intent("kr.dravevel.neonote.broadcast.action.write_page_changed");
		intent.putExtra("kr.dravevel.neonote.broadcast.extra.status", isSealActivated);
		intent.putExtra("kr.dravevel.neonote.broadcast.extra.notebook_type", curNoteType);
		intent.putExtra("kr.dravevel.neonote.broadcast.extra.page_number", curPageNumber);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	private RequestPenStatusRunnable mReqPenStatusRunnable = null;

	private void registerRequestPenStatus() {
		// Does nothing when polling is already scheduled, so repeated foreground events do not
		// stack runnables.
		if (mReqPenStatusRunnable == null) {
			mReqPenStatusRunnable = new RequestPenStatusRunnable();
			mHandler.postDelayed(mReqPenStatusRunnable, 150 * 1000);
		}
	}

	private void unregisterRequestPenStatus() {
		if (mReqPenStatusRunnable != null) {
			mHandler.removeCallbacks(mReqPenStatusRunnable);
			mReqPenStatusRunnable = null;
		}
	}

	private class RequestPenStatusRunnable implements Runnable {
		@Override
		public void run() {
			// Reschedules itself; the loop ends only when unregisterRequestPenStatus removes it.
			mPenCtrl.reqPenStatus();
			mHandler.postDelayed(this, 150 * 1000);
		}
	}

	private RequestLocationRunnable mReqLocationRunnable = null;
	private int locationDelay = 0;

	private void registerRequestLocation(int delay) {
		if (mReqLocationRunnable == null)
			mReqLocationRunnable = new RequestLocationRunnable();

		// Removing before posting keeps at most one location check pending; the delay is kept for
		// LocationChecker.
		mHandler.removeCallbacks(mReqLocationRunnable);

		locationDelay = delay;

		mHandler.postDelayed(mReqLocationRunnable, delay);
	}

	private void unregisterRequestLocation() {
		if (mReqLocationRunnable != null) {
			mHandler.removeCallbacks(mReqLocationRunnable);
			mReqLocationRunnable = null;
		}
	}

	private class RequestLocationRunnable implements Runnable {
		@Override
		public void run() {
			// The checker is given the delay that preceded this run; after the first run checks
			// are 30 minutes apart.
			mLocationChecker = new LocationChecker(NeoNoteService.this, locationDelay);
			mLocationChecker.getLocation();

			locationDelay = 30 * 60 * 1000;

			mHandler.postDelayed(this, locationDelay);
		}
	}


	private EvernoteSyncTriggerRunnable mEvernoteSyncTriggerRunnable = null;

	private void updateEvernoteSyncTimer(int dotType) {
		// Pen-down cancels and pen-up restarts a 180 s wait, so sync starts only after 180 s with
		// no new pen-up, and only if the sync preference is still on then.
		if (DotType.isPenActionDown(dotType)) {
			clearEvernoteSyncTimer();
		} else if (DotType.isPenActionUp(dotType)) {
			setEvernoteSyncTimer();
		}
	}

	private void clearEvernoteSyncTimer() {
		if (mEvernoteSyncTriggerRunnable != null) {
			mHandler.removeCallbacks(mEvernoteSyncTriggerRunnable);
			mEvernoteSyncTriggerRunnable = null;
		}
	}

	private void setEvernoteSyncTimer() {
		if (mEvernoteSyncTriggerRunnable != null)
			mHandler.removeCallbacks(mEvernoteSyncTriggerRunnable);

		mEvernoteSyncTriggerRunnable = new EvernoteSyncTriggerRunnable();
		mHandler.postDelayed(mEvernoteSyncTriggerRunnable, 180 * 1000);
	}

	private class EvernoteSyncTriggerRunnable implements Runnable {
		@Override
		public void run() {
			if (PrefHelper.getInstance(NeoNoteService.this.context).getEvernoteSync())
				EvernoteSynchronizationCtrl.getInstance().startEvernoteSync();
			mEvernoteSyncTriggerRunnable = null;
		}
	}

	private OneNoteUploadTriggerRunnable mOneNoteUploadTriggerRunnable = null;

	private void updateOneNoteUploadTimer(int dotType) {
		// Same pattern with 5 minutes; the upload also needs the auth flag set when the runnable
		// fires.
		if (DotType.isPenActionDown(dotType)) {
			clearOneNoteUploadTimer();
		} else if (DotType.isPenActionUp(dotType)) {
			setOneNoteUploadTimer();
		}
	}

	private void clearOneNoteUploadTimer() {
		if (mOneNoteUploadTriggerRunnable != null) {
			mHandler.removeCallbacks(mOneNoteUploadTriggerRunnable);
			mOneNoteUploadTriggerRunnable = null;
		}
	}

	private void setOneNoteUploadTimer() {
		if (mOneNoteUploadTriggerRunnable != null)
			mHandler.removeCallbacks(mOneNoteUploadTriggerRunnable);

		mOneNoteUploadTriggerRunnable = new OneNoteUploadTriggerRunnable();
		mHandler.postDelayed(mOneNoteUploadTriggerRunnable, 5 * 60 * 1000);
	}

	private class OneNoteUploadTriggerRunnable implements Runnable {
		@Override
		public void run() {
			if (PrefHelper.getInstance(NeoNoteService.this.context).getAutoSaveOneNote() && PrefHelper.getInstance(NeoNoteService.this.context).getAuthMsa()) {
				OneNoteCtrl.getInstance().start(NeoNoteService.this.context);
			}
			mOneNoteUploadTriggerRunnable = null;
		}
	}

	private GoogleDriveUploadTriggerRunnable mGoogleDriveUploadTriggerRunnable = null;

	private void updateGoogleDriveUploadTimer(int dotType) {
		// Same pattern with 3 minutes; the upload needs both the auto-save and the auth preference
		// at run time.
		if (DotType.isPenActionDown(dotType)) {
			clearGoogleDriveUploadTimer();
		} else if (DotType.isPenActionUp(dotType)) {
			setGoogleDriveUploadTimer();
		}
	}

	private void clearGoogleDriveUploadTimer() {
		if (mGoogleDriveUploadTriggerRunnable != null) {
			mHandler.removeCallbacks(mGoogleDriveUploadTriggerRunnable);
			mGoogleDriveUploadTriggerRunnable = null;
		}
	}

	private void setGoogleDriveUploadTimer() {
		if (mGoogleDriveUploadTriggerRunnable != null)
			mHandler.removeCallbacks(mGoogleDriveUploadTriggerRunnable);


		mGoogleDriveUploadTriggerRunnable = new GoogleDriveUploadTriggerRunnable();
		mHandler.postDelayed(mGoogleDriveUploadTriggerRunnable, 3 * 60 * 1000);
	}

	private class GoogleDriveUploadTriggerRunnable implements Runnable {
		@Override
		public void run() {
			if (PrefHelper.getInstance(NeoNoteService.this.context).getAutoSaveGoogleDrive() && PrefHelper.getInstance(NeoNoteService.this.context).getAuthGoogle()) {
				DriveUploadCtrl.getInstance(NeoNoteService.this.context).syncDrive();
			}
			mGoogleDriveUploadTriggerRunnable = null;
		}
	}

	private DISyncTriggerRunnable mDISyncTriggerRunnable = null;

	private void updateDISyncTimer(int dotType) {
		// Same pattern with 10 minutes; here no preference is checked when the runnable fires.
		if (DotType.isPenActionDown(dotType)) {
			clearDISyncTimer();
		} else if (DotType.isPenActionUp(dotType)) {
			setDISyncTimer(false);
		}
	}

	private void clearDISyncTimer() {
		if (mDISyncTriggerRunnable != null) {
			mHandler.removeCallbacks(mDISyncTriggerRunnable);
			mDISyncTriggerRunnable = null;
		}
	}

	private void setDISyncTimer(boolean immediate) {
		if (mDISyncTriggerRunnable != null)
			mHandler.removeCallbacks(mDISyncTriggerRunnable);

		mDISyncTriggerRunnable = new DISyncTriggerRunnable();
		// immediate posts without delay; dot handling always passes false.
		if (immediate)
			mHandler.post(mDISyncTriggerRunnable);
		else
			mHandler.postDelayed(mDISyncTriggerRunnable, 10 * 60 * 1000);
	}

	private class DISyncTriggerRunnable implements Runnable {
		@Override
		public void run() {
			DISynchronizationCtrl.getInstance(context).startDISync();
			mDISyncTriggerRunnable = null;
		}
	}

	private AdobeSyncTriggerRunnable mAdobeSyncTriggerRunnable = null;

	private void updateAdobeSyncTimer(int dotType) {
		// Same pattern with 3 minutes; the auto-save preference is checked again when the runnable
		// fires.
		if (DotType.isPenActionDown(dotType)) {
			clearAdobeSyncTimer();
		} else if (DotType.isPenActionUp(dotType)) {
			setAdobeSyncTimer(false);
		}
	}

	private void clearAdobeSyncTimer() {
		if (mAdobeSyncTriggerRunnable != null) {
			mHandler.removeCallbacks(mAdobeSyncTriggerRunnable);
			mAdobeSyncTriggerRunnable = null;
		}
	}

	private void setAdobeSyncTimer(boolean immediate) {
		if (mAdobeSyncTriggerRunnable != null)
			mHandler.removeCallbacks(mAdobeSyncTriggerRunnable);

		mAdobeSyncTriggerRunnable = new AdobeSyncTriggerRunnable();

		if (immediate)
			mHandler.post(mAdobeSyncTriggerRunnable);
		else
			mHandler.postDelayed(mAdobeSyncTriggerRunnable, 3 * 60 * 1000);
	}

	private class AdobeSyncTriggerRunnable implements Runnable {
		@Override
		public void run() {
			if (PrefHelper.getInstance(NeoNoteService.this.context).getAutoSaveAdobe()) {
				AdobeSynchronizationCtrl.getInstance(context).startAdobeSync();
			}
			mAdobeSyncTriggerRunnable = null;
		}
	}

	/**
	 * Page tracking state owned by sendBroadcastIfPageChanged, with -1 meaning none yet;
	 * blockTimestamp is the time of the first dot on a page not yet ready.
	 */
	private long blockTimestamp = 0L;
	private int prevNoteType = -1;
	private int prevPageNumber = -1;
	private int curNoteType = -1;
	private int curPageNumber = -1;
	/**
	 * Page number to note type for pages the renderer reported ready; onRenderingPageReadyStatus
	 * fills and empties it and a note change clears it.
	 */
	private ConcurrentHashMap<Integer, Integer> mDotReceiverReadyPageMap = new ConcurrentHashMap<>();
	/**
	 * Gate for DotConsumerForBroadcastThread; it starts false, so dots wait for a page-ready or
	 * forced-ready broadcast.
	 */
	private AtomicBoolean mIsRenderPageDotReceiverReady = new AtomicBoolean(false);
	/**
	 * Put into curNoteType by onNoteSealActivateStatus; it differs from the -1 used for no note
	 * yet.
	 */
	private static final int NOTE_SEAL_CHANGED_TYPE_IDENTIFIER = -2;

	private BroadcastReceiver mLocalBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("kr.dravevel.neonote.broadcast.action.rendering_page_ready".equals(action)) {
				onRenderingPageReadyStatus(intent);
			} else if ("kr.dravevel.neonote.broadcast.action.seal_activate_status".equals(action)) {
				onNoteSealActivateStatus(intent);
			} else if ("kr.dravevel.neonote.broadcast.action.note_deleted".equals(action)) {
				onNotebookDeleted(intent);
			}
		}
	};

	private void onRenderingPageReadyStatus(Intent intent) {

		boolean forcedReady = intent.getBooleanExtra("kr.dravevel.neonote.broadcast.extra.force_ready", false);
		NLog.d("onRenderingPageReadyStatus forceReady=" + forcedReady);
		// Forced readiness opens the gate whatever the page and wakes the broadcast thread.
		if (forcedReady) {
			// Before lazy init has finished, the intent is parked and replayed later.
			if (mThumbManager == null || mDotQueueForBroadcast == null) {
				synchronized (tempQueueLock) {
					mIntentTempQueue.add(intent);
				}
				return;
			}
			NLog.d("mIsRenderPageDotReceiverReady true onRenderingPageReadyStatus forceReady=" + forcedReady);
			mIsRenderPageDotReceiverReady.set(true);
			mThumbManager.setRenderingPageReadyState(true);
			synchronized (mDotQueueForBroadcast) {
				mDotQueueForBroadcast.notifyAll();
			}
		} else {
			boolean isReady = intent.getBooleanExtra("kr.dravevel.neonote.broadcast.extra.status", false);
			int pageNumber = intent.getIntExtra("kr.dravevel.neonote.broadcast.extra.page_number", -1);
			int noteType = intent.getIntExtra("kr.dravevel.neonote.broadcast.extra.notebook_type", -1);
			NLog.d("mIsRenderPageDotReceiverReady nRenderingPageReadyStatus noteType=" + noteType + "pageNumber=" + pageNumber + "isReady=" + isReady + "curPageNumber="
					+ curPageNumber);

			if (isReady) {
				if (mThumbManager == null || mDotQueueForBroadcast == null) {
					synchronized (tempQueueLock) {
						mIntentTempQueue.add(intent);
					}
					return;
				}

				// The gate opens only when the page now being written is among the ready pages.
				mDotReceiverReadyPageMap.put(pageNumber, noteType);
				if (!mIsRenderPageDotReceiverReady.get() && mDotReceiverReadyPageMap.containsKey(curPageNumber)) {
					NLog.d("mIsRenderPageDotReceiverReady true onRenderingPageReadyStatus 2");
					mIsRenderPageDotReceiverReady.set(true);
					synchronized (mDotQueueForBroadcast) {
						mDotQueueForBroadcast.notifyAll();
					}
				}

				mThumbManager.setRenderingPageReadyState(true);
			} else {
				// A not-ready report only needs the thumbnail manager, so only its absence parks
				// the intent.
				if (mThumbManager == null) {
					synchronized (tempQueueLock) {
						mIntentTempQueue.add(intent);
					}
					return;
				}

				// Removing a page never closes the gate; the thumbnail is told not-ready only once
				// no page is left.
				mDotReceiverReadyPageMap.remove(pageNumber);
				if (mDotReceiverReadyPageMap.size() == 0) {
					mThumbManager.setRenderingPageReadyState(false);
				}
			}
		}
	}

	private void onNoteSealActivateStatus(Intent intent) {
		boolean isActivate = intent.getBooleanExtra("kr.dravevel.neonote.broadcast.extra.status", false);
		int noteType = intent.getIntExtra("kr.dravevel.neonote.broadcast.extra.notebook_type", -1);

		// Acts only when the reported note is the one being written and curNoteType is above 0.
		if (curNoteType > 0 && curNoteType == noteType) {
			NLog.d("[NeoNoteService/onNoteSealActivateStatus] " + noteType + " note " + (isActivate ? "activated" : "deactivated"));

			curNoteType = NOTE_SEAL_CHANGED_TYPE_IDENTIFIER; // next dot sends a page-changed broadcast with the seal flag
			mDBThread.resetHelper();
			mThumbManager.dismiss();
		}
	}

	private void onNotebookDeleted(Intent intent) {
		long notebookId = intent.getLongExtra("kr.dravevel.neonote.broadcast.extra.notebook_id", -1);

		// Ids of 0 or less, including the -1 default, are ignored.
		if (notebookId > 0) {
			mDBThread.notebookDeleted(notebookId);
			mThumbManager.notebookDeleted(notebookId);
		}
	}

	private final class DotConsumerForDBThread extends Thread {

		DotStoreHelper mDotStoreHelper;

		public DotConsumerForDBThread(Context context) {
			mDotStoreHelper = new DotStoreHelper(context);
		}

		public void notebookDeleted(long id) {
			mDotStoreHelper.notebookDeleted(id);
		}

		public void resetHelper() {
			mDotStoreHelper.reset();
		}

		@Override
		public void run() {
			setName(this.getClass().getSimpleName());

			// Loops until interrupted while waiting; each dot is inserted with the current
			// offline-dialog flag.
			while (true) {
				if (!mDotQueueForDB.isEmpty()) {
					Dot dot = mDotQueueForDB.poll();

					if (dot != null) {
						mDotStoreHelper.insert(dot, isOfflineDialogShow);
					}
				} else {
					try {
						// wait until notified
						synchronized (mDotQueueForDB) {
							// Re-checking under the lock that enqueueDot notifies under means a
							// dot added between the isEmpty test and wait is not missed.
							if (mDotQueueForDB.isEmpty()) mDotQueueForDB.wait();
						}
					} catch (InterruptedException e) {
						Log.d(TAG, "DotConsumerThread Interrupted!!" + e);
						return;
					}
				}
			}
		}

	}

	private final class DotConsumerForBroadcastThread extends Thread {

		@Override
		public void run() {
			setName(this.getClass().getSimpleName());

			while (true) {
				if (!mDotQueueForBroadcast.isEmpty()) {
					Dot dot;
					boolean blocked = false;

					// While the page is not ready, dots older than blockTimestamp still go out one
					// at a time: with blockTimestamp 1000, a head dot at 990 is removed and
					// broadcast, one at 1000 stays queued and the thread waits.
					if (!mIsRenderPageDotReceiverReady.get()) {
						dot = mDotQueueForBroadcast.peek();
						if (dot == null || dot.timestamp >= blockTimestamp) {
							// 렌더링 페이지가 준비될 때까지 대기
							blocked = true;
						} else {
							mDotQueueForBroadcast.remove();
						}
					} else {
						dot = mDotQueueForBroadcast.poll();
					}

					if (!blocked) {
						if (dot != null) {
							broadcastDot(dot);
						}
						continue;
					}
				}
				// Reached when the queue is empty or blocked; woken by enqueueDotForBroadcast in
				// the foreground or by a readiness change.
				try {
					// wait until notified
					synchronized (mDotQueueForBroadcast) {
						mDotQueueForBroadcast.wait();
					}
				} catch (InterruptedException e) {
					Log.d(TAG, "DotConsumerThread Interrupted!!" + e);
					return;
				}
			}
		}
	}

	@Override
	public void onSealComplete() {
		// Called by the offline controller; marks online use as available.
		mOnlineAvailable = true;
		Log.d("mOnlineAvailable", "notifyOfflineDataNoteList mOnlineAvailable " + mOnlineAvailable);
	}

	// check duplicated notebooks and rename them
	private void renameDuplicatedNotebooks() {
		ContentResolver resolver = getContentResolver();
		Uri uri = NoteStore.Notebooks.getContentUri();
		// Selects every notebook whose name occurs more than once ignoring case, sorted so each
		// group of equal names is contiguous.
		String selection = "_name COLLATE NOCASE IN (SELECT _name FROM notebooks GROUP BY _name COLLATE NOCASE HAVING (COUNT(0) > 1))";
		String sortOrder = "_name COLLATE NOCASE";
		Cursor c = null;

		try {
			c = resolver.query(uri, null, selection, null, sortOrder);
			if (c != null) {
				String lastValidName = null;
				int sub = 1;

				while (c.moveToNext()) {
					long id = c.getLong(c.getColumnIndexOrThrow("_id"));
					String name = c.getString(c.getColumnIndexOrThrow("_name"));

					// A new group resets the counter, so each group is numbered from 1 and every
					// row in it, the first included, is renamed: Work, work and WORK get 1, 2 and
					// 3.
					if (TextUtils.isEmpty(lastValidName) || !lastValidName.equalsIgnoreCase(name)) {
						lastValidName = name;
						sub = 1; // reset
					}

					String formatted = String.format(Locale.getDefault(), "", name, sub);
					ContentValues values = new ContentValues();
					values.put("_name", formatted);
					// Each row is updated by its _id.
					resolver.update(uri, values, "_id=" + id, null);

					sub++;
				}
			}
		} finally {
			// The cursor is closed even when the query or an update throws.
			if (c != null) {
				c.close();
			}
		}
	}

	private void addTag(String msg) {
		String label = msg;
		label = label.trim();

		// A blank or rejected label shows a toast and adds nothing.
		if (TextUtils.isEmpty(label) || !validTag(label)) {
			CommonUtils.showToast(context, getString(R.string.t_invalid_tag));
			return;
		}

		// Tags the page that is current when the result arrives; nothing happens without an active
		// notebook or a page row.
		long notebookId = NoteStore.Notebooks.getActiveNotebookId(context, curNoteType, false, false);
		if (notebookId != -1) {
			long pageId = NoteStore.Pages.getPageId(context.getContentResolver(), notebookId, curNoteType, curPageNumber);

			if (pageId != -1) {
				boolean created = NoteStore.Tags.addTagToPage(context.getContentResolver(), pageId, label);

				// Toasts appear only when PAPER_COMMAND_SHOW_TOAST is on.
				if (created) {
					if (Constant.PAPER_COMMAND_SHOW_TOAST) {
						CommonUtils.showToast(context, getString(R.string.t_tag_created, label));
					}
				} else {
					if (Constant.PAPER_COMMAND_SHOW_TOAST) {
						CommonUtils.showToast(context, getString(R.string.t_tag_already_exists));
					}
				}
			}
		}
	}

	private boolean validTag(String label) {
		Pattern pattern = Pattern.compile("");
		char[] splited = label.toString().toCharArray();
		Matcher matcher;
		// Each character is matched on its own against the pattern, and any match rejects the
		// label.
		for (int i = 0; i < splited.length; i++) {
			matcher = pattern.matcher(String.valueOf(splited[i]));
			if (matcher.matches()) {
				return false;
			}
		}
		return true;
	}

	private void updateDigitalNotebookSealActivate() {
	}

}
