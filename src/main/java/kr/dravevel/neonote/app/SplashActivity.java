/*
 * Startup screen that migrates stored pen settings, reports the current settings to analytics, and
 * then holds the user until several independent startup jobs are done before opening MainActivity.
 * onCreate runs the one-time migrations and the analytics hits, then posts initialize, which
 * starts a 200 ms polling loop and kicks off two chains in parallel: database optimization
 * followed by autosave migration (the async task callbacks set m_bDbOptProcComplete, then
 * m_bAutosaveDBMigration), and the permission flow (chkPermissions, the permission and activity
 * results, chkWindowOverlayPermission, initHwrCtrl), which sets m_bHwrCtrlLoadedOrSkip. Once those
 * flags and the static mPageSizeProviderLoaded are all true, the loop runs the Microsoft account
 * check and inkFirstCheck, and these end in goMainActivity. goMainActivity waits for the consent
 * dialog and a minimum display time, then starts MainActivity and finishes.
 */
package kr.dravevel.neonote.app;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.microsoft.identity.client.AuthenticationCallback;
import com.microsoft.identity.client.AuthenticationResult;
import com.microsoft.identity.client.exception.MsalException;
import com.pushwoosh.PushManager;

import de.mindpipe.android.logging.log4j.LogConfigurator;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import kr.dravevel.neonote.Constant;
import kr.dravevel.neonote.NeoNoteApplication;
import kr.dravevel.neonote.R;
import kr.dravevel.neonote.audio.AudioSetting;
import kr.dravevel.neonote.ctrl.DatabaseOptimizationAsyncTask;
import kr.dravevel.neonote.dialog.ExProgressDialog;
import kr.dravevel.neonote.dialog.NeoNoteAcceptDialogFragment;
import kr.dravevel.neonote.dialog.ResetTranscribeDialogFragment;
import kr.dravevel.neonote.fragment.SettingTranscribeFragment;
import kr.dravevel.neonote.hwr.HwrFileUtil;
import kr.dravevel.neonote.model.PenInfo;
import kr.dravevel.neonote.one.MsGraphCtrl;
import kr.dravevel.neonote.one.OneNoteCtrl;
import kr.dravevel.neonote.provider.AutoSaveDBMigrationAsyncTask;
import kr.dravevel.neonote.provider.NoteStore;
import kr.dravevel.neonote.service.NeoNoteService;
import kr.dravevel.neonote.util.CommonUtils;
import kr.dravevel.neonote.util.PrefHelper;
import kr.dravevel.sdk.util.NLog;


public class SplashActivity extends FragmentActivity implements DatabaseOptimizationAsyncTask.OnDatabaseOptimizationListener, AutoSaveDBMigrationAsyncTask.OnAutoSaveDBMigrationListener {

	/**
	 * Set by initHwrCtrl, or set directly when the overlay flow decides to skip it. The polling
	 * loop in initialize never proceeds while this is false.
	 */
	private boolean m_bHwrCtrlLoadedOrSkip = false;
    /**
     * Static, so its value outlives this activity instance; the polling loop in initialize
     * requires it to be true together with m_bHwrCtrlLoadedOrSkip.
     */
    public static boolean mPageSizeProviderLoaded = false;
	/**
	 * Set once optimization finishes, or at once when PrefHelper says it was done on an earlier
	 * launch. It is always set before autosaveDBMigration runs.
	 */
	private boolean m_bDbOptProcComplete = false;
	/**
	 * Becomes true either when PrefHelper records the migration as already done or in
	 * onDBMigrationComplete. It is the last gate checked by the polling loop.
	 */
	private boolean m_bAutosaveDBMigration = false;

	private ImageView m_welcome;

	/**
	 * Request codes that route results: 4097 and 4099 come back through onActivityResult, 4098
	 * through onRequestPermissionsResult.
	 */
	public static final int REQ_OVERLAY_PERMISSION = 4097;
	public static final int REQ_GPS_EXTERNAL_PHONE_TRANSCRIBE_PERMISSION = 4098;
	public static final int REQ_SETTING_PERMISSION = 4099;

	private TextView		progressTitle;
	private TextView		progressPercent;

	/**
	 * Cancelable progress dialog, shown only while the Microsoft re-login in reLoginMS is running
	 * and dismissed in each of its callbacks.
	 */
	private ExProgressDialog mDialog;

	/**
	 * Created in onCreate; every delayed step here (initialize, the polling loop, the
	 * goMainActivity retries and finish) is posted to it.
	 */
	private Handler m_handler;

	public Tracker mTracker;



	/**
	 * Copied from bInitHwr just before the overlay settings screen opens, so onActivityResult can
	 * choose between initHwrCtrl and skipping once the user returns.
	 */
	public boolean mWritePermission = false;

	/**
	 * Becomes true after the first permission result has been handled. In the
	 * REQ_SETTING_PERMISSION branch the re-prompt dialog is only shown once this is true.
	 */
	private boolean m_bRequestPermission = false;

	/**
	 * enterTime is stamped in initialize and exitTime in goMainActivity; their difference sets how
	 * much longer the splash must stay visible.
	 */
	private long enterTime = 0L;
	private long exitTime = 0L;

	/**
	 * Semicolon-separated KEY:value summary of the settings, for example "LOCALE:US;"; it is sent
	 * as the label of the analytics event.
	 */
	private String settingLabel = "";

	@Override public void onCreate(Bundle savedInstanceState) {
		Log.d("ServiceBindingHelper", "onCreate SplashActivity");

		super.onCreate(savedInstanceState);

		// requestWindowFeature has to be called before setContentView, which happens further down
		// in this method.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);


		mDialog = new ExProgressDialog(SplashActivity.this);
		mDialog.setCancelable(true);


		// Pen rows are pruned before the current pen is read, so penInfo reflects the table after
		// that cleanup.
		NoteStore.Pens.deleteNullAddress(getContentResolver());
		PenInfo penInfo = NoteStore.Pens.getPenInfo(getContentResolver());
		// The "mac" key holds a pen address from the older single-pen storage; an empty value
		// means there is nothing to migrate.
		SharedPreferences preferences = getSharedPreferences("kr.dravevel.neonote.pref", MODE_MULTI_PROCESS);
		String pin = "";
		String curMac = preferences.getString("mac", "");
		// move the legacy single-pen preferences into the pens table
		if(penInfo == null &&  curMac.length() > 0) {
			// The pen's name comes from CommonUtils.getConnectedBTName for the stored address; the
			// other pen fields are copied one by one below, each only when it differs from its
			// default.
			NoteStore.Pens.addPen(getContentResolver(), curMac, CommonUtils.getConnectedBTName(SplashActivity.this, curMac), 1);
			// "0000" is treated as "no password", so only a non-empty PIN other than "0000" is
			// copied into the pens table.
			pin = preferences.getString("pen_password", "0000");
			if(!pin.equals("0000")) {
				if(pin.length() > 0) {
					NoteStore.Pens.updatePenPassword(getContentResolver(), SplashActivity.this, curMac, pin);
				}
			}

			// -1 marks an absent color index, so nothing is written in that case.
			int color = preferences.getInt("pen_color_index", -1);
			if(color != -1) {
				NoteStore.Pens.updatePenColorIndex(getContentResolver(), SplashActivity.this, curMac, color);
			}


			String strHistory = PrefHelper.getInstance(SplashActivity.this).getColorPickerHistory();
			if(strHistory != null) {
				if(strHistory.length() > 0) {
					// Rewrites each "-1" history entry to "0", whether followed by "/" or ";" or
					// at the very end. Trace: "3/-1;-1" becomes "3/0;-1" after the two replaces;
					// its last two characters are "-1", so it ends as "3/0;0".
					strHistory = strHistory.replace("-1/", "0/");
					strHistory = strHistory.replace("-1;", "0;");
					String test = strHistory.substring(strHistory.length() - 2);
					if(test.equals("-1")) {
						strHistory = strHistory.substring(0, strHistory.length()- 2);
						strHistory += "0";
					}
					NoteStore.Pens.updatePenColorHistory(getContentResolver(), SplashActivity.this, curMac, strHistory);
				}

			}

			// 1 is both the default and the value that skips the update, so a stored size of 1 is
			// never copied.
			int penSize = preferences.getInt("pen_size", 1);
			if(penSize != 1) {
				NoteStore.Pens.updatePenSize(getContentResolver(), SplashActivity.this, curMac, penSize);
			}

			// Clearing "mac" makes curMac empty on every later launch, so this legacy migration
			// runs at most once after it commits.
			SharedPreferences.Editor editor = preferences.edit();
			editor.putString("mac", "");
			editor.commit();
		}

		// One-time pass that applies the same "-1" to "0" rewrite to every stored pen's color
		// history. The flag is committed only after the loop, so an interrupted run repeats the
		// whole pass next time.
		if(!preferences.getBoolean("color_bug_modify", false)) {

			ArrayList<PenInfo> penInfoList = NoteStore.Pens.getPenInfoList(getContentResolver());
			for (PenInfo item : penInfoList) {
				String strHistory = item.colorHistory;
				if(strHistory != null) {
					if(strHistory.length() > 0) {
						strHistory = strHistory.replace("-1/", "0/");
						strHistory = strHistory.replace("-1;", "0;");
						String test = strHistory.substring(strHistory.length() - 2);
						if(test.equals("-1")) {
							strHistory = strHistory.substring(0, strHistory.length()- 2);
							strHistory += "0";
						}
						NoteStore.Pens.updatePenColorHistory(getContentResolver(), SplashActivity.this, item.macAddress, strHistory);
					}

				}
			}

			SharedPreferences.Editor editor = preferences.edit();
			editor.putBoolean("color_bug_modify", true);
			editor.commit();

		}

		// One-time pass that stores, for each pen, the protocol version CommonUtils derives from
		// the Bluetooth name of its address; the flag keeps it from running again.
		if(!preferences.getBoolean("protocol_version_migration", false)) {
			ArrayList<PenInfo> penInfoList = NoteStore.Pens.getPenInfoList(getContentResolver());
			for (PenInfo item : penInfoList) {
				String strProductName = CommonUtils.getConnectedBTName(SplashActivity.this, item.macAddress);
				NoteStore.Pens.updatePenProtocolVersion(getContentResolver(), SplashActivity.this, item.macAddress, CommonUtils.getProtocolVersionByModelName(strProductName));
			}
			SharedPreferences.Editor editor = preferences.edit();
			editor.putBoolean("protocol_version_migration", true);
			editor.commit();
		}

		// pin keeps the value from the legacy block when no pen row existed at launch; otherwise
		// it takes the password of the pen read before the migrations.
		if(penInfo != null)
			pin = penInfo.password;

		// Read again after the migrations, so it can return a pen that the legacy block has just
		// added, which penInfo cannot.
		PenInfo curPenInfo = NoteStore.Pens.getPenInfo(getContentResolver());

		// One-time seeding: the Google auth flag starts out equal to the Google Drive setting, and
		// the init flag stops this from overriding later changes.
		if(!PrefHelper.getInstance(SplashActivity.this).getGoogleAuthInit()) {
			PrefHelper.getInstance(SplashActivity.this).setAuthGoogle(PrefHelper.getInstance(SplashActivity.this).getGoogleDriveIsUse());
			PrefHelper.getInstance(SplashActivity.this).setGoogleAuthInit(true);
		}

		String macAddress = BluetoothAdapter.getDefaultAdapter().getAddress();
		String countryCode = PrefHelper.getInstance(SplashActivity.this).getLocationCountryCode();

		String version = "";
		// Any failure is swallowed, and version then stays "" in both the label and the analytics
		// dimensions.
		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			version = pInfo.versionName;
		} catch (Exception e) {
		}

		settingLabel = "";
		settingLabel += "LOCALE:" + getResources().getConfiguration().locale.getCountry() + ";";
		settingLabel += "LOCATION_COUNTRY:" + countryCode + ";";
		settingLabel += "PEN_AUTO_POWER_OFF:" + PrefHelper.getInstance(SplashActivity.this).getAutoPowerOff() + ";";
		settingLabel += "PEN_FORCE:" + PrefHelper.getInstance(SplashActivity.this).getForce() + ";";
		settingLabel += "EMAIL:" + (TextUtils.isEmpty(PrefHelper.getInstance(SplashActivity.this).getEmailTo()) ? "false" : "true") + ";";
		settingLabel += "FRANKLIN:" + PrefHelper.getInstance(SplashActivity.this).getFranklinAlarm().toString() + ";";
		settingLabel += "TRANSCRIBE_LANGUAGE:" + PrefHelper.getInstance(SplashActivity.this).getHwrUsingLang() + ";";
		settingLabel += "EVERNOTE_SYNC:" + PrefHelper.getInstance(SplashActivity.this).getEvernoteSync().toString() + ";";
		settingLabel += "GOOGLE_DRIVE:" + PrefHelper.getInstance(SplashActivity.this).getGoogleDriveIsUse().toString() + ";";
		// Only reports whether a password other than "0000" is set, as "true" or "false"; the PIN
		// itself is not included.
		settingLabel += "PEN_PASSWORD:" + (pin.equals("0000") || pin.length() == 0 ? "false" : "true") + ";";
		settingLabel += "FIRM_VERSION:" + (curPenInfo != null ? PrefHelper.getInstance(SplashActivity.this).getPenFWVersion(curPenInfo.macAddress) : "") + ";";
		settingLabel += "DEVICE_MAC_ADDR:" + macAddress + ";";
		settingLabel += "APP_VER:" + version + ";";

		NLog.d("settingLabel ="+settingLabel);

		NeoNoteApplication application = (NeoNoteApplication) getApplication();
		mTracker = NeoNoteApplication.getDefaultTracker();
		mTracker.setScreenName(SplashActivity.class.getSimpleName());

		// Custom dimensions 1 to 13 follow the order of the settingLabel keys, from LOCALE to
		// APP_VER.
		HitBuilders.ScreenViewBuilder builder1 = new HitBuilders.ScreenViewBuilder();
		builder1.setCustomDimension(1,getResources().getConfiguration().locale.getCountry());
		builder1.setCustomDimension(2,countryCode);
		builder1.setCustomDimension(3,""+PrefHelper.getInstance(SplashActivity.this).getAutoPowerOff());
		builder1.setCustomDimension(4,""+PrefHelper.getInstance(SplashActivity.this).getForce());
		builder1.setCustomDimension(5,TextUtils.isEmpty(PrefHelper.getInstance(SplashActivity.this).getEmailTo()) ? "false" : "true");
		builder1.setCustomDimension(6,PrefHelper.getInstance(SplashActivity.this).getFranklinAlarm().toString());
		builder1.setCustomDimension(7,PrefHelper.getInstance(SplashActivity.this).getHwrUsingLang());
		builder1.setCustomDimension(8,PrefHelper.getInstance(SplashActivity.this).getEvernoteSync().toString());
		builder1.setCustomDimension(9,PrefHelper.getInstance(SplashActivity.this).getGoogleDriveIsUse().toString());
		builder1.setCustomDimension(10,pin.equals("0000") || pin.length() == 0 ? "false" : "true");
		builder1.setCustomDimension(11,curPenInfo != null ? PrefHelper.getInstance(SplashActivity.this).getPenFWVersion(curPenInfo.macAddress) : "");
		builder1.setCustomDimension(12,macAddress);
		builder1.setCustomDimension(13,version);

		mTracker.send(builder1.build());

		// The event repeats dimensions 1 to 12 of the screen view; the app version reaches this
		// hit only through the settingLabel label.
		HitBuilders.EventBuilder builder2 = new HitBuilders.EventBuilder();

		builder2.setCategory("Info");
		builder2.setAction("set_info");

		builder2.setCustomDimension(1,getResources().getConfiguration().locale.getCountry());
		builder2.setCustomDimension(2,countryCode);
		builder2.setCustomDimension(3,""+PrefHelper.getInstance(SplashActivity.this).getAutoPowerOff());
		builder2.setCustomDimension(4,""+PrefHelper.getInstance(SplashActivity.this).getForce());
		builder2.setCustomDimension(5,TextUtils.isEmpty(PrefHelper.getInstance(SplashActivity.this).getEmailTo()) ? "false" : "true");
		builder2.setCustomDimension(6,PrefHelper.getInstance(SplashActivity.this).getFranklinAlarm().toString());
		builder2.setCustomDimension(7,PrefHelper.getInstance(SplashActivity.this).getHwrUsingLang());
		builder2.setCustomDimension(8,PrefHelper.getInstance(SplashActivity.this).getEvernoteSync().toString());
		builder2.setCustomDimension(9,PrefHelper.getInstance(SplashActivity.this).getGoogleDriveIsUse().toString());
		builder2.setCustomDimension(10,pin.equals("0000") || pin.length() == 0 ? "false" : "true");
		builder2.setCustomDimension(11,curPenInfo != null ? PrefHelper.getInstance(SplashActivity.this).getPenFWVersion(curPenInfo.macAddress) : "");
		builder2.setCustomDimension(12,macAddress);
		builder2.setLabel(settingLabel);

		mTracker.send(builder2.build());

		Constant.clearCachedBitmaps();

		setContentView(R.layout.activity_splash);

		// Of the two splash background layouts, only splash_bg_layout is made visible.
		findViewById(R.id.splash_bg_layout).setVisibility(View.VISIBLE);
		findViewById(R.id.splash_bg_layout_mnote).setVisibility(View.GONE);

		m_welcome = (ImageView)findViewById(R.id.splash_bg);


		// These stay hidden until onProgress or autosaveDBMigration first needs them.
		progressTitle		= (TextView)findViewById(R.id.progress_title);
		progressPercent		= (TextView)findViewById(R.id.progress_percent);
		m_handler = new Handler();


		// Posting instead of calling directly means initialize runs only after onCreate has
		// returned and the layout is set.
		m_handler.postDelayed(new Runnable() {
			public void run () {
				initialize();
			}
		}, 100L);
	}
	
	@Override protected void onStart() {
		super.onStart();
		
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		NLog.d("onRestart SplashActivity");
		
	}
	
	@Override protected void onResume() {
		super.onResume();

	}

	private void initialize () {
		// The minimum display time in goMainActivity is measured from here, not from onCreate.
		enterTime = System.currentTimeMillis();
		// poll until resources are loaded and the database work has finished
		m_handler.postDelayed(new Runnable() {
			@Override public void run () {
				// Each unmet gate reposts this same Runnable 200 ms later. When all four flags are
				// true it does not repost, so the block below runs exactly once.
				if (mPageSizeProviderLoaded && m_bHwrCtrlLoadedOrSkip) {
					if(m_bDbOptProcComplete)
						if(m_bAutosaveDBMigration) {


							// While the MS Graph check has not been done, a stored Microsoft login
							// is wiped and the user is asked to sign in again. The check flag is
							// set right after that request, before the login finishes, so this
							// happens only once.
							if(PrefHelper.getInstance(SplashActivity.this).getMsGraphCheck()) {
								inkFirstCheck();
							} else {
								if(PrefHelper.getInstance(SplashActivity.this).getAuthMsa()) {
									PrefHelper.getInstance(SplashActivity.this).setAuthMsa(false);
									PrefHelper.getInstance(SplashActivity.this).setMSAccessToken("");
									PrefHelper.getInstance(SplashActivity.this).setMsAccountUsername(null);
									PrefHelper.getInstance(SplashActivity.this).setMsAccountIdentifier(null);
									// Clearing the cached OneNote root folder id goes with the
									// credential wipe above.
									OneNoteCtrl.getInstance().mRootFolderId = "";

									reLoginMS();
								} else {
									inkFirstCheck();
								}
								PrefHelper.getInstance(SplashActivity.this).setMsGraphCheck(true);
							}

								// This runs after inkFirstCheck, which may already have reached
								// goMainActivity; goMainActivity checks the same two flags and
								// keeps retrying until the dialog has cleared them.
								if(PrefHelper.getInstance(SplashActivity.this).getShowNeoNoteGDPRAcceptDialog()||PrefHelper.getInstance(SplashActivity.this).getShowNeoNotePermissionAcceptDialog()) {
									NeoNoteAcceptDialogFragment neoNoteAcceptDialogFragment = new NeoNoteAcceptDialogFragment();
									// Not cancelable, so the dialog can only be closed through its
									// own buttons.
									neoNoteAcceptDialogFragment.setCancelable(false);
									FragmentManager		fm	= getSupportFragmentManager();
									FragmentTransaction	ft	= fm.beginTransaction();
									ft.add(neoNoteAcceptDialogFragment, "neonote_accept_dialog_fragment");
									// commitAllowingStateLoss keeps the commit from throwing if
									// the activity state has already been saved by the time this
									// runs.
									ft.commitAllowingStateLoss();
								}
						}
						else
							m_handler.postDelayed(this, 200L);
					else
						m_handler.postDelayed(this, 200L);
				}
				else {
					m_handler.postDelayed(this, 200L);
				}
			}
		}, 200L);

		// Both chains start right away and run while the polling loop above waits for the flags
		// they set.
		dbOptimization();


		chkPermissions();
		// Runs every time initialize runs, so a stale recording status is never left behind from
		// an earlier session.
		clearRecordBroadcast();
	}

	private void reLoginMS() {
		// The dialog is not cancelable and has only a positive button, so the user must start the
		// login. Every login outcome continues with inkFirstCheck.
		AlertDialog.Builder downloadDialog = new AlertDialog.Builder(SplashActivity.this);

		downloadDialog.setTitle(R.string.microsoft_relogin_title);
		downloadDialog.setMessage(R.string.microsoft_relogin_msg);
		downloadDialog.setPositiveButton(R.string.microsoft_relogin_button, new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				mDialog.setMessage(getString(R.string.microsoft_relogin_progress));
				if (!mDialog.isShowing()) {
					mDialog.show();
				}

				// The interactive login result comes back through onActivityResult with request
				// code 1001, which forwards it to the MSAL application object.
				MsGraphCtrl.getInstance(SplashActivity.this).login(SplashActivity.this, new AuthenticationCallback() {
					@Override
					public void onSuccess(AuthenticationResult authenticationResult) {
						NLog.d("loginAndBuildClient success");
						NLog.d("loginAndBuildClient success getUser :getName=" + authenticationResult.getAccount().getUsername());
						PrefHelper.getInstance(SplashActivity.this).setAuthMsa(true);
						mDialog.dismiss();

						inkFirstCheck();
					}

					@Override
					public void onError(MsalException exception) {

						// On failure, the features that depend on the Microsoft account (Outlook
						// calendar and OneNote autosave) are turned off before startup continues.
						PrefHelper.getInstance(SplashActivity.this).setUseOutlookCalendar(false);
						PrefHelper.getInstance(SplashActivity.this).setAutoSaveOneNote(false);
						PrefHelper.getInstance(SplashActivity.this).setAuthMsa(false);
						mDialog.dismiss();
						NLog.d("loginAndBuildClient failure");

						inkFirstCheck();
					}

					@Override
					public void onCancel() {
						// Cancel is handled the same way as an error, so the account features end
						// up disabled.
						PrefHelper.getInstance(SplashActivity.this).setUseOutlookCalendar(false);
						PrefHelper.getInstance(SplashActivity.this).setAutoSaveOneNote(false);
						PrefHelper.getInstance(SplashActivity.this).setAuthMsa(false);
						mDialog.dismiss();

						inkFirstCheck();
					}
				});
			}
		});

		downloadDialog.setCancelable(false);
		AlertDialog alert = downloadDialog.create();
		alert.show();
	}

	private void inkFirstCheck()
	{
		// If the iInk first check flag is unset, ResetTranscribeDialogFragment is shown and the
		// back stack listener waits for the flag. Otherwise startup goes straight on.
		if (!PrefHelper.getInstance(SplashActivity.this).isIInkFirstCheck()) {
			FragmentManager		fm	= getSupportFragmentManager();
			FragmentTransaction	ft	= fm.beginTransaction();
			// The last two animations are the ones used when the back stack pops, sliding the
			// fragment back down.
			ft.setCustomAnimations(R.anim.slide_in_bottom, R.anim.none, R.anim.none, R.anim.slide_out_bottom);
			ft.replace(R.id.content_frame,  new ResetTranscribeDialogFragment());
			// Putting it on the back stack means a pop fires the listener below.
			ft.addToBackStack("ResetTranscribeDialogFragment");
			ft.commitAllowingStateLoss();
			// back from the transcription settings (which set the flag) goes on to the main screen
			fm.addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
				@Override
				public void onBackStackChanged() {
					if (PrefHelper.getInstance(SplashActivity.this).isIInkFirstCheck()) {
						// The listener removes itself the first time the flag is found set, so
						// goMainActivity is started from here only once.
						getSupportFragmentManager().removeOnBackStackChangedListener(this);
						goMainActivity();
					}
				}
			});
		} else {
			goMainActivity();
		}
	}

	private void dbOptimization () {

		// The optimization runs only until PrefHelper records it as done. After that, launches go
		// straight to the autosave migration step.
		if(!PrefHelper.getInstance(this).getOptimizeDone()){
			DatabaseOptimizationAsyncTask task = new DatabaseOptimizationAsyncTask(this, this, false);
			// From API 11 on, THREAD_POOL_EXECUTOR lets this task run in parallel with other
			// AsyncTasks rather than queueing them on the default serial executor.
			if(Build.VERSION.SDK_INT >= 11) {
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Integer[0]);
			} else {
				task.execute(new Integer[0]);
			}
		}
		else {
			m_bDbOptProcComplete = true;
			autosaveDBMigration();
		}
	}

	@Override public void onProgress (int stage, int current, int total) {
		// The progress views start hidden and are revealed on the first callback.
		if(progressTitle.getVisibility() == View.GONE || progressPercent.getVisibility() == View.GONE){
			progressTitle.setVisibility(View.VISIBLE);
			progressPercent.setVisibility(View.VISIBLE);
		}

		// Stages 1 to 3 each get their own title; any other stage number falls back to the generic
		// database title.
		if(stage == 1){
			progressTitle.setText(getResources().getString(R.string.d_db_loading_1));

		} else if (stage == 2) {
			progressTitle.setText(getResources().getString(R.string.d_db_loading_2));

		} else if(stage == 3) {
			progressTitle.setText(getResources().getString(R.string.d_db_loading_3));

		} else {
			progressTitle.setText(getResources().getString(R.string.d_db_title));
		}

		// Shows the count as a fraction, for example stage 2 with current 40 and total 200
		// displays "(40/200)".
		progressPercent.setText("(" + current + "/" + total + ")");
	}

	@Override
	public void onDatabaseOptimizationComplete() {
		// The done flag is saved before moving on, so a later launch skips optimization even if
		// the migration is interrupted.
		PrefHelper.getInstance(this).setOptimizeDone(true);
		m_bDbOptProcComplete = true;
		// Starting the migration from here is what guarantees it never begins before optimization
		// has finished.
		autosaveDBMigration();
	}

	private void autosaveDBMigration() {
		// When an earlier launch already finished the migration, only the flag is set and no task
		// is started.
		if(PrefHelper.getInstance(this).getAutoSaveDBMigration()) {
			m_bAutosaveDBMigration = true;
		}
		else {
			if(progressTitle.getVisibility() == View.GONE || progressPercent.getVisibility() == View.GONE){
				progressTitle.setVisibility(View.VISIBLE);
				progressPercent.setVisibility(View.VISIBLE);
			}
			// The migration title replaces any optimization stage text that is still on screen.
			progressTitle.setText(getString(R.string.onenote_db_migration));
			AutoSaveDBMigrationAsyncTask task = new AutoSaveDBMigrationAsyncTask(this, this);
			if(Build.VERSION.SDK_INT >= 11) {
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Integer[0]);
			} else {
				task.execute(new Integer[0]);
			}
		}
	}

	@Override
	public void onDBMigrationComplete() {
		// The percent view is hidden and the flag is persisted, so both the polling loop and later
		// launches see the migration as finished.
		progressTitle.setText(getString(R.string.onenote_db_migration_complete));
		progressPercent.setVisibility(View.GONE);
		m_bAutosaveDBMigration = true;
		PrefHelper.getInstance(this).setAutoSaveDBMigration(true);
	}

	@Override
	public void onMigrationProgress(int progress, int max) {
		// Only progress is shown, with a percent sign appended; for example 37 displays "37%".
		progressPercent.setText(progress + "%");
	}

	private void clearRecordBroadcast(){
		// A sticky broadcast stays held after it is sent, so receivers that register later for
		// AUDIO_ACTION still get AUDIO_STATUS -1.
		Intent intent = new Intent(AudioSetting.AUDIO_ACTION);
		intent.putExtra("AUDIO_STATUS", -1L);
		sendStickyBroadcast(intent);
	}

	private void goSettingTranscribe() {
		// Shows SettingTranscribeFragment in content_frame on the back stack, with the same slide
		// animations as inkFirstCheck.
		FragmentManager		fm	= getSupportFragmentManager();
		FragmentTransaction	ft	= fm.beginTransaction();
		ft.setCustomAnimations(R.anim.slide_in_bottom, R.anim.none, R.anim.none, R.anim.slide_out_bottom);
		ft.replace(R.id.content_frame,  new SettingTranscribeFragment());
		ft.addToBackStack("SettingTranscribeFragment");
		ft.commitAllowingStateLoss();
	}

	private void goMainActivity () {
		// the consent dialog can't be cancelled: the splash stays until it is answered
		if (PrefHelper.getInstance(this).getShowNeoNoteGDPRAcceptDialog() || PrefHelper.getInstance(this).getShowNeoNotePermissionAcceptDialog()) {
			m_handler.postDelayed(new Runnable() {
				public void run () {
					goMainActivity();
				}
			}, 200L);
			return;
		}
		exitTime = System.currentTimeMillis();
		NLog.d("Moo exitTime="+exitTime+";enterTime="+enterTime+"exitTime - enterTime="+(exitTime - enterTime));
		// For example, elapsed 400 starts MainActivity after 600 ms and finishes this activity
		// after 1600 ms. Elapsed 1500 starts MainActivity at once, resets elapsed to 0, and
		// finishes after 2000 ms.
		long elapsed = exitTime - enterTime;
		// keep the splash visible for at least one second
		if(elapsed < 1000) {
			m_handler.postDelayed(new Runnable() {

				@Override
				public void run() {
					NLog.d("Moo goMainActivity ");
					Intent intent = new Intent(SplashActivity.this, MainActivity.class);
					startActivity(intent);
				}
			}, (1000 - elapsed));
		} else {
			elapsed = 0;
			NLog.d("Moo goMainActivity ");
			Intent intent = new Intent(SplashActivity.this, MainActivity.class);
			startActivity(intent);
		}

		// finish is delayed instead of called at once, so the splash stays underneath while
		// MainActivity starts.
		m_handler.postDelayed(new Runnable() {
			public void run () {
					finish();
			}
		}, (2000 - elapsed));
	}

	/**
	 * Overload that wraps Context.startService(Intent) and passes the type as the "type" extra to
	 * NeoNoteService; this class uses types 0, 1 and 2.
	 */
	private void startService(int type) {
		Intent intent = new Intent();
		intent.setClass(this, NeoNoteService.class);
		intent.putExtra("type", type);
		startService(intent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		NLog.d("SplashActivity onActivityResult requestCode="+requestCode+";resultCode="+resultCode);
		// Results that arrive while the activity is already finishing are ignored.
		if (isFinishing()) {
			return;
		}
		super.onActivityResult(requestCode, resultCode, data);
		// Return from the overlay settings screen. Below API 23 hasPermission stays false, but
		// this request is only sent from the API 23 branch. Granted or not, startup goes on,
		// either right away or after the alert is closed.
		if(requestCode == REQ_OVERLAY_PERMISSION) {
			boolean hasPermission = false;
			if (Build.VERSION.SDK_INT >= 23) {
				if(Settings.canDrawOverlays(this)) {
					hasPermission = true;
				}
			}

			if(hasPermission) {
				// Service type 1 is started only when overlay permission is confirmed.
				startService(1);
				if(mWritePermission)
					initHwrCtrl();
				else
					m_bHwrCtrlLoadedOrSkip = true;
			} else {
				CommonUtils.showAlertPermission(SplashActivity.this, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if(mWritePermission)
							initHwrCtrl();
						else
							m_bHwrCtrlLoadedOrSkip = true;
					}
				}, null, getString(R.string.permission_splash_draw_after));
			}
		} else if(requestCode == REQ_SETTING_PERMISSION) {
			// Return from the app details settings screen; all three permissions are read again
			// from their current grant state.
			boolean bGps = false;
			boolean bStorage = false;
			boolean bPush = false;

			if (ContextCompat.checkSelfPermission(SplashActivity.this, Manifest.permission.ACCESS_FINE_LOCATION)
					== PackageManager.PERMISSION_GRANTED) {
				bGps = true;
			}

			if (ContextCompat.checkSelfPermission(SplashActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
					== PackageManager.PERMISSION_GRANTED) {
				bStorage = true;
			}

			if (ContextCompat.checkSelfPermission(SplashActivity.this, Manifest.permission.READ_PHONE_STATE)
					== PackageManager.PERMISSION_GRANTED) {
				bPush = true;
			}

			boolean bTempStorage = PrefHelper.getInstance(SplashActivity.this).getPermissionExternalTemp();
			boolean bTempPush = PrefHelper.getInstance(SplashActivity.this).getPermissionPhoneStateTemp();
			boolean bTempGps = PrefHelper.getInstance(SplashActivity.this).getPermissionLocationTemp();

			// All granted: the same continuation as a successful runtime permission request.
			if (bGps && bStorage && bPush) {
				startService(0);
				startService(2);
				registPush();
				chkWindowOverlayPermission(bStorage);
			} else {
				boolean bTemp1 = false;
				String temp = "";
				NLog.d("");
				// A permission whose state changed since the snapshot taken before opening
				// settings has its denied flag reset. bTemp1 records whether any of them was
				// revoked while in settings.
				if (bGps != bTempGps) {
					PrefHelper.getInstance(SplashActivity.this).setDeniedPermissionLocation(false);
					if(!bGps)
						bTemp1 = true;
				}
				if (bStorage != bTempStorage) {
					PrefHelper.getInstance(SplashActivity.this).setDeniedPermissionExternal(false);
					if(!bStorage)
						bTemp1 = true;
				}
				if (bPush != bTempPush) {
					PrefHelper.getInstance(SplashActivity.this).setDeniedPermissionPhoneState(false);
					if(!bPush)
						bTemp1 = true;
				}

				// The settings prompt is shown again only when nothing was revoked. For example,
				// if the snapshot had storage denied and it is still denied, nothing changed, so
				// the dialog lists storage again.
				if(!bTemp1 && m_bRequestPermission) {
					String permission = getString(R.string.permission_popup_msg);
					if(!bStorage) {
						permission += getString(R.string.permission_splash_external);
						temp = getString(R.string.permission_external);
					}

					if(!bGps) {
						permission += getString(R.string.permission_splash_gps);
						if(temp.length() == 0)
							temp = getString(R.string.permission_location);
						else
							temp += "," + getString(R.string.permission_location);
					}

					if (!bPush) {
						permission += getString(R.string.permission_splash_push);
						if(temp.length() == 0)
							temp = getString(R.string.permission_phone);
						else
							temp += "," + getString(R.string.permission_phone);
					}

					permission += getString(R.string.permission_popup_msg2, temp);
					CommonUtils.showAlertPermission(SplashActivity.this, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName()));
							startActivityForResult(intent, REQ_SETTING_PERMISSION);
						}
					}, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					}, permission);
				}
			}
		} else {
			// 1001 is the request code of the interactive Microsoft login; it is forwarded only
			// when the MSAL application object exists.
			if(requestCode == 1001) {
				if(MsGraphCtrl.getInstance(getApplicationContext()).app != null)
					MsGraphCtrl.getInstance(getApplicationContext()).app.handleInteractiveRequestRedirect(requestCode, resultCode, data);
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
   		NLog.d("SplashActivity onRequestPermissionsResult");
		
		if(requestCode == REQ_GPS_EXTERNAL_PHONE_TRANSCRIBE_PERMISSION) {
			boolean bGps = false;
			boolean bStorage = false;
			boolean bPhone = false;
			// Results are matched by permission name, since chkPermissions requests only the
			// permissions that were denied, in a variable order. An empty array, as when the
			// request is interrupted, leaves all three false.
			for(int i=0; i<permissions.length; i++) {
				if(permissions[i].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
					if(grantResults[i] == PackageManager.PERMISSION_GRANTED) {
						bStorage = true;
					}
				} else if(permissions[i].equals(Manifest.permission.ACCESS_FINE_LOCATION)) {
					if(grantResults[i] == PackageManager.PERMISSION_GRANTED) {
						bGps = true;
					}
				} else if(permissions[i].equals(Manifest.permission.READ_PHONE_STATE)) {
					if(grantResults[i] == PackageManager.PERMISSION_GRANTED) {
						bPhone = true;
					}
				}
			}

			// Permissions that were not requested were already granted. So if the single requested
			// one was granted, or if both of two requested were granted, all three count as
			// granted. For example, requesting location and phone and getting both also sets
			// bStorage.
			if(permissions.length == 1 && (bStorage || bGps || bPhone)) {
				bStorage = true;
				bGps = true;
				bPhone = true;
			} else if(permissions.length == 2) {
				if((bStorage && bGps) || (bStorage && bPhone) || (bGps && bPhone)) {
					bStorage = true;
					bGps = true;
					bPhone = true;
				}
			}

			if(bGps && bStorage && bPhone) {
				startService(0);
				startService(2);
				registPush();
				chkWindowOverlayPermission(bStorage);
			} else {
				// Rationale is checked after the user has answered; it is false both for a
				// permission that was never denied and for one denied with "don't ask again".
				boolean bTemp1 = ActivityCompat.shouldShowRequestPermissionRationale(SplashActivity.this, Manifest.permission.ACCESS_FINE_LOCATION);
				boolean bTemp2 = ActivityCompat.shouldShowRequestPermissionRationale(SplashActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
				boolean bTemp3 = ActivityCompat.shouldShowRequestPermissionRationale(SplashActivity.this, Manifest.permission.READ_PHONE_STATE);

				String permission = getString(R.string.permission_popup_msg);
				String temp = "";

				// Each bTempN ends up true only when the permission is still missing and either a
				// rationale can be shown or it was not marked denied before. Any true value leads
				// to the retry dialog instead of the settings screen.
				bTemp1 = ((!bTemp1 && PrefHelper.getInstance(SplashActivity.this).getDeniedPermissionLocation()) || bGps) ? false : true;
				bTemp2 = ((!bTemp2 && PrefHelper.getInstance(SplashActivity.this).getDeniedPermissionExternal()) || bStorage) ? false : true;
				bTemp3 = ((!bTemp3 && PrefHelper.getInstance(SplashActivity.this).getDeniedPermissionPhoneState()) || bPhone) ? false : true;

				if (!bStorage) {
					permission += getString(R.string.permission_splash_external);
					// The denied flags are set only after the rationale checks above, so the first
					// denial is judged against the previous value and a later permanent denial
					// goes to settings.
					PrefHelper.getInstance(SplashActivity.this).setDeniedPermissionExternal(true);

					temp = getString(R.string.permission_external);
				}

				if (!bGps) {
					permission += getString(R.string.permission_splash_gps);
					PrefHelper.getInstance(SplashActivity.this).setDeniedPermissionLocation(true);
					if (temp.length() == 0)
						temp = getString(R.string.permission_location);
					else
						temp += "," + getString(R.string.permission_location);
				}

				if (!bPhone) {
					permission += getString(R.string.permission_splash_push);
					PrefHelper.getInstance(SplashActivity.this).setDeniedPermissionPhoneState(true);
					if (temp.length() == 0)
						temp = getString(R.string.permission_phone);
					else
						temp += "," + getString(R.string.permission_phone);
				}

				permission += getString(R.string.permission_popup_msg2, temp);

				if(bTemp1 || bTemp2 || bTemp3) {
					CommonUtils.showAlertPermission(SplashActivity.this, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Retrying calls chkPermissions, which again requests only the
							// permissions still denied.
							chkPermissions();
						}
					}, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					}, permission);
				} else {
					// permanently denied: remember the state and send the user to the app settings
					PrefHelper.getInstance(SplashActivity.this).setPermissionExternalTemp(bStorage);
					// This snapshot is what the REQ_SETTING_PERMISSION branch compares against
					// when the user comes back from settings.
					PrefHelper.getInstance(SplashActivity.this).setPermissionLocationTemp(bGps);
					PrefHelper.getInstance(SplashActivity.this).setPermissionPhoneStateTemp(bPhone);
					CommonUtils.showAlertPermission(SplashActivity.this, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName()));
							startActivityForResult(intent, REQ_SETTING_PERMISSION);
						}
					}, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					}, permission);
				}
			}
			// Set after any result for this request code, whichever branch ran, which enables the
			// re-prompt in the settings-return path.
			m_bRequestPermission = true;
		}
	}

	private void chkWindowOverlayPermission(final boolean bInitHwr) {

		// File logging is configured first: one file per day, named by the yyyy_MM_dd pattern, in
		// dravevel/error on external storage. Every caller reaches this only after storage write
		// permission has been granted.
		LogConfigurator logConfigurator = new LogConfigurator();
		long now = System.currentTimeMillis();
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy_MM_dd");
		String str  = simpleDateFormat.format(new Date(now));
		NLog.d("str===="+str);
		String saveDir = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "dravevel" + File.separator + "error" + File.separator;

		logConfigurator.setFileName(saveDir +  str + ".log");
		logConfigurator.configure();

		// From API 23 the overlay permission has to be checked at runtime; below that it is
		// granted at install, so the else branch goes on directly.
		if (Build.VERSION.SDK_INT >= 23) {
			if (Settings.canDrawOverlays(this)) {
				if(bInitHwr)
					initHwrCtrl();
				else
					m_bHwrCtrlLoadedOrSkip = true;
			} else {
				String permission = getString(R.string.permission_popup_msg) + getString(R.string.permission_splash_draw_before) + getString(R.string.permission_popup_msg2, getString(R.string.permission_draw));
				// Passing null for the second listener leaves only the button that opens the
				// overlay settings.
				CommonUtils.showAlertPermission(SplashActivity.this, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Recorded before leaving, because the result arrives in onActivityResult,
						// which then uses this flag in place of bInitHwr.
						mWritePermission = bInitHwr;

						Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
						startActivityForResult(intent, REQ_OVERLAY_PERMISSION);
					}
				}, null, permission);
			}
		} else {
			if(bInitHwr)
				initHwrCtrl();
			else
				m_bHwrCtrlLoadedOrSkip = true;
		}
	}
	
	private void chkPermissions() {
		// From API 23, only the permissions still denied are requested, and the answer arrives in
		// onRequestPermissionsResult. Below API 23 they are granted at install, so push, service 2
		// and initHwrCtrl run at once, with no overlay check and no service 0.
		if (Build.VERSION.SDK_INT >= 23) {
			int nGps = ContextCompat.checkSelfPermission(SplashActivity.this, Manifest.permission.ACCESS_FINE_LOCATION);
			boolean bTemp1 = ActivityCompat.shouldShowRequestPermissionRationale(SplashActivity.this, Manifest.permission.ACCESS_FINE_LOCATION);
			int nStorage = ContextCompat.checkSelfPermission(SplashActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
			boolean bTemp2 = ActivityCompat.shouldShowRequestPermissionRationale(SplashActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
			int nPhone = ContextCompat.checkSelfPermission(SplashActivity.this, Manifest.permission.READ_PHONE_STATE);
			NLog.d("chkPermissions gps=" + bTemp1 + ";storage=" + bTemp2);
			if (nGps == PackageManager.PERMISSION_DENIED || nStorage == PackageManager.PERMISSION_DENIED || nPhone == PackageManager.PERMISSION_DENIED) {

					ArrayList<String> permissionList = new ArrayList<String>();
					if (nGps == PackageManager.PERMISSION_DENIED)
						permissionList.add(Manifest.permission.ACCESS_FINE_LOCATION);
					if (nStorage == PackageManager.PERMISSION_DENIED)
						permissionList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
					if (nPhone == PackageManager.PERMISSION_DENIED)
						permissionList.add(Manifest.permission.READ_PHONE_STATE);
					String[] permissions = new String[permissionList.size()];
					permissionList.toArray(permissions);

					requestPermissions(permissions, REQ_GPS_EXTERNAL_PHONE_TRANSCRIBE_PERMISSION);
			} else {
				// All three are already granted, so the same services and the overlay check run as
				// after a successful request, without showing any prompt.
				registPush();
				startService(0);
				chkWindowOverlayPermission(true);
				startService(2);
			}
		} else {
			registPush();
			startService(2);
			initHwrCtrl();
		}


	}

	private void registPush(){
		PushManager pushManager = PushManager.getInstance(this);
		// A failure in onStartup is only printed, so push problems never block startup.
		try {
			pushManager.onStartup(this);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Registration for notifications happens only when the push setting is on.
		if(PrefHelper.getInstance(this).getPushIsUse()) {
			pushManager.registerForPushNotifications();
		}
	}

	private void initHwrCtrl() {
		NLog.d("START initHwrCtrl");
		HwrFileUtil.prepareAnalyzerResource(this);
		// The flag is set only after prepareAnalyzerResource returns.
		m_bHwrCtrlLoadedOrSkip = true;
	}

	@Override
	public void onBackPressed() {
		NLog.d("" + getSupportFragmentManager().getFragments().size());
		// super is never called, so back does nothing while no fragment is attached. With a
		// fragment present and the iInk check still unset, back starts the main screen flow, which
		// still waits on the consent and timing rules, and then pops the back stack.
		if(getSupportFragmentManager().getFragments().size()>0) {
			if (!PrefHelper.getInstance(SplashActivity.this).isIInkFirstCheck())
				goMainActivity();
			getSupportFragmentManager().popBackStack();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
}
