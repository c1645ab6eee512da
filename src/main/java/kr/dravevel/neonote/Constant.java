/*
 * Static debug and test switches plus static entry points for maintenance actions: database
 * optimization, backup export and restore, raw database file import and export, resource download,
 * image cache clearing and a tutorial dialog. Most entry points build an AsyncTask and start it
 * with the same SDK version switch, so work runs in doInBackground and the toast is shown in
 * onPostExecute on the UI thread. Backup and restore tasks share a base class that shows a modal
 * progress dialog for the whole run. The public static flags are shared state that the set*
 * methods change at runtime.
 */
package kr.dravevel.neonote;

import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.ArrayList;

import kr.dravevel.neonote.backup.BackupCtrl;
import kr.dravevel.neonote.backup.RestoreCtrl;
import kr.dravevel.neonote.ctrl.DatabaseOptimizationAsyncTask;
import kr.dravevel.neonote.ctrl.ResourceCheckAsyncTask;
import kr.dravevel.neonote.dialog.EditAppTutorialDialogFragment;
import kr.dravevel.neonote.drive.LocalNoteBookFileInfo;
import kr.dravevel.neonote.hwr.BackgroundHwrCtrl;
import kr.dravevel.neonote.model.NNNotebook;
import kr.dravevel.neonote.noteserver.NoteChecker;
import kr.dravevel.neonote.one.OneNoteCtrl;
import kr.dravevel.neonote.provider.NoteSQLiteHelper;
import kr.dravevel.neonote.provider.NoteStore;
import kr.dravevel.neonote.util.CommonUtils;
import kr.dravevel.neonote.util.EmailUtils;
import kr.dravevel.neonote.util.FileUtils;
import kr.dravevel.neonote.util.PrefHelper;
import kr.dravevel.neonote.util.ServiceBindingHelper;
import kr.dravevel.sdk.util.NLog;

public class Constant
{
	
	/**
	 * These are mutable statics, not compile-time constants; of this group only
	 * DEBUG_SENTENCE_SPLITER_ON and DEBUG_NOTE_ALL are changed in this class, by
	 * setSenterceSpliter and setUseNoteAll.
	 */
	public static boolean DEBUG_DRAW = false;

	public static boolean DEBUG_SENTENCE_SPLITER_ON = false;

	public static boolean DEBUG_NOTE_ALL = false;


	/**
	 * Turned on only by setNoteserverDevMode, which also clears NoteChecker's downloadNoteList;
	 * nothing here turns it off again.
	 */
	public static boolean NOTESERVER_DEVELOPMENT_MODE = false;

    // 펌웨어 개발 서버 여부
    public static boolean TEST_FIRMWARE_DEV_SERVER = false;

    public static boolean TEST_SYMBOLS = false;

	public static boolean TEST_SET_PRESS_SENSOR = false;

    // calibration process on/off
    public static boolean isCalibrationOn = false;

    public static boolean PAPER_COMMAND_SHOW_TOAST = false;

    /**
     * Set to true only by setGoogleDriveSuperUser and never reset here, so it lasts for the life
     * of the process.
     */
    public static boolean GoogleDriveSuperUserMode = false;

    public static String DEFAULT_CONTROL_POINT = "aa";



	public static boolean TEST_CALENDAR = false;

	/**
	 * Base for tasks that keep a progress dialog up from onPreExecute to onPostExecute; subclasses
	 * supply doInBackground and must call super.onPostExecute or the dialog stays on screen.
	 */
	private abstract static class AsyncTaskWithProgDlg extends AsyncTask<Void, Void, Void>
	{
		private ProgressDialog mProgDlg = null;
		private Context mContext = null;
		private String mMsg = null;

		public AsyncTaskWithProgDlg(Context context, String msg)
		{
			mContext = context;
			mMsg = msg;
		}

		protected Context getContext()
		{
			return mContext;
		}

		@Override
		protected void onPreExecute()
		{
			mProgDlg = new ProgressDialog(mContext);
			// Not cancelable, so the back key cannot hide it; only onPostExecute removes it.
			mProgDlg.setCancelable(false);
			mProgDlg.setMessage(mMsg);
			mProgDlg.show();
		}

		@Override
		protected void onPostExecute(Void result)
		{
			// Nulling the field after dismiss makes a second call do nothing.
			if (mProgDlg != null)
			{
				mProgDlg.dismiss();
				mProgDlg = null;
			}
		}
	}

	/**
	 * db optimize
	 */
	public static void dataOptimize(final Context context)
	{
		ServiceBindingHelper.disconnectDevice(); // 현재 연결되어 있는 단말기 연결 해제.

		DatabaseOptimizationAsyncTask task = new DatabaseOptimizationAsyncTask(context, new DatabaseOptimizationAsyncTask.OnDatabaseOptimizationListener()
		{
			// Progress is ignored; the user only sees the completion toast.
			@Override
			public void onProgress(int progress, int max, int cur)
			{

			}

			@Override
			public void onDatabaseOptimizationComplete()
			{
				// The optimize-done preference is written only from this completion callback; if
				// it never fires, the stored value is left unchanged.
				PrefHelper.getInstance(context).setOptimizeDone(true);
				CommonUtils.showToast(context, R.string.d_db_loading_complete);
			}

		}, true);
		// From API 11, execute() runs AsyncTasks one at a time on a single background thread, so
		// THREAD_POOL_EXECUTOR is used to let this task run beside others; older versions already
		// used a pool with execute(). The same switch is repeated in the entry points below.
		if (Build.VERSION.SDK_INT >= 11)
		{
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
		else
		{
			task.execute();
		}
	}

	public static void exportBackup(final Context context)
	{
		ExportBackupAsyncTask task = new ExportBackupAsyncTask(context);
		if (Build.VERSION.SDK_INT >= 11)
		{
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
		else
		{
			task.execute();
		}

	}

	private static class ExportBackupAsyncTask extends AsyncTaskWithProgDlg
	{
		public ExportBackupAsyncTask(Context context)
		{
			super(context, "Now exporting backups.. wait a second");
		}

		/**
		 * Starts false and becomes true only when the listener's onFinished runs before
		 * onPostExecute reads it.
		 */
		private boolean mResult = false;

		@Override
		protected Void doInBackground(Void... params)
		{
			NLog.d("[BackupRestore/ExportBackupAsyncTask] start backup");

			BackupCtrl backupCtrl = BackupCtrl.getInstance();

			// One LocalNoteBookFileInfo per notebook id, so every notebook that getNotes returns
			// goes into the archive request; with no notebooks an empty list is still passed.
			ArrayList<NNNotebook> nbCode = NoteStore.Notebooks.getNotes(getContext().getContentResolver());
			ArrayList<LocalNoteBookFileInfo> fi = new ArrayList<LocalNoteBookFileInfo>();
			for (NNNotebook nb : nbCode)
			{
				fi.add(new LocalNoteBookFileInfo(nb.getId()));
			}

			backupCtrl.createNewBackupArchives(getContext(), fi, new BackupCtrl.IBackupAsyncTaskListener()
			{

				@Override
				public void onStart()
				{
					NLog.d("[BackupRestore/ExportBackupAsyncTask] onStart");
				}

				@Override
				public boolean onUpdateProgress(int total, int archiveCnt, int progress, int max)
				{
					// Only logs; this callback always returns true.
					NLog.d("[BackupRestore/ExportBackupAsyncTask] onUpdateProgress(" + total + "," + archiveCnt + "," + progress + "," + max + ")");
					return true;
				}

				@Override
				public void onExceptionOccurred(Exception e)
				{
					// Exceptions are only logged; they do not clear mResult, so success depends
					// only on whether onFinished was called.
					NLog.e("[BackupRestore/ExportBackupAsyncTask] onExceptionOccurred", e);
				}

				@Override
				public void onFinished()
				{
					mResult = true;
					NLog.d("[BackupRestore/ExportBackupAsyncTask] onFinished");
				}
			}, true);
			return null;
		}

		@Override
		protected void onPostExecute(Void result)
		{
			super.onPostExecute(result);
			if (mResult)
			{
				CommonUtils.showToast(getContext(), "Export Backup complete");
			}
			else
			{
				CommonUtils.showToast(getContext(), "Export Backup failure");
			}
		}
	}

	public static void restoreDB(final Context context)
	{
		RestoreBackupAsyncTask task = new RestoreBackupAsyncTask(context);
		if (Build.VERSION.SDK_INT >= 11)
		{
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
		else
		{
			task.execute();
		}
	}

	private static class RestoreBackupAsyncTask extends AsyncTaskWithProgDlg
	{
		public RestoreBackupAsyncTask(Context context)
		{
			super(context, "Restore backup files...");
		}

		/**
		 * mResult turns true once any archive reports onFinished, and mFailed once any reports an
		 * exception. Example: three archives, two finish and one throws, so both are true and the
		 * toast reads failure; with no archives mResult stays false and the toast also reads
		 * failure.
		 */
		private boolean mResult = false;
		private boolean mFailed = false;

		@Override
		protected Void doInBackground(Void... params)
		{
			NLog.d("[BackupRestore/RestoreBackupAsyncTask] start restore");

			RestoreCtrl restoreCtrl = RestoreCtrl.getInstance();

			// The working directory is cleaned once before the loop, not between archives.
			restoreCtrl.cleanWorkingDir();

			for (File archive : restoreCtrl.getArchiveFiles())
			{
				NLog.d("[BackupRestore/RestoreBackupAsyncTask] getArchiveFiles : " + archive.getName());

				restoreCtrl.restore(getContext(), archive, null, new RestoreCtrl.IRestoreAsyncTaskListener()
				{

					@Override
					public void onStart()
					{
						NLog.d("[BackupRestore/RestoreBackupAsyncTask] onStart");
					}

					@Override
					public boolean onUpdateProgress(int total, int progress, int max)
					{
						NLog.d("[BackupRestore/RestoreBackupAsyncTask] onUpdateProgress(" + total + "," + progress + "," + max + ")");
						return true;
					}

					@Override
					public void onExceptionOccurred(Exception e)
					{
						NLog.e("[BackupRestore/RestoreBackupAsyncTask] onExceptionOccurred()", e);
						mFailed = true;
					}

					@Override
					public void onFinished(long bookId)
					{
						// Each restored book is queued with addBookTranscribe as soon as its
						// archive finishes.
						BackgroundHwrCtrl.getInstance(getContext()).addBookTranscribe(bookId);

						// When the auto-save preference is on, OneNoteCtrl.start is called once
						// per finished book, not once per restore.
						if (PrefHelper.getInstance(getContext()).getAutoSaveOneNote())
						{
							OneNoteCtrl.getInstance().start(getContext());
						}

						NLog.d("[BackupRestore/RestoreBackupAsyncTask] onFinished(" + bookId + ")");
						mResult = true;
					}
				}, false);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result)
		{
			super.onPostExecute(result);
			if (mResult)
			{
				ContentResolver resolver = getContext().getContentResolver();
				// Observers of the three content URIs are told to requery only if at least one
				// archive finished; a partial success still notifies them.
				resolver.notifyChange(NoteStore.Notebooks.getContentUri(), null);
				resolver.notifyChange(NoteStore.Pages.getContentUri(), null);
				resolver.notifyChange(NoteStore.Archives.getContentUri(), null);
				CommonUtils.showToast(getContext(), mFailed ? "Restore Backup failure" : "Restore Backup complete");
			}
			else
			{
				CommonUtils.showToast(getContext(), "Restore Backup failure");
			}
		}
	}

	public static void importDB(final Context context)
	{
		DBImportAsyncTask task = new DBImportAsyncTask(context);
		if (Build.VERSION.SDK_INT >= 11)
		{
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
		else
		{
			task.execute();
		}
	}

	private static class DBImportAsyncTask extends AsyncTask<Void, Void, Boolean>
	{
		private Context mContext = null;

		public DBImportAsyncTask(Context context)
		{
			mContext = context;
		}

		@Override
		protected Boolean doInBackground(Void... params)
		{
			boolean result = false;

			File imported = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
			// The source file is <public Downloads>/dravevel/ named after
			// NoteSQLiteHelper.DATABASE_NAME.
			imported = new File(imported.getAbsolutePath() + File.separator + "dravevel");

			File importedDB = new File(imported, NoteSQLiteHelper.DATABASE_NAME);
			if (!importedDB.exists())
			{
				NLog.w("[DBImport] database file not exists!");
			}
			else
			{

				// The databases folder is derived from the parent of getFilesDir; for a files dir
				// of /data/data/<package>/files the target is
				// /data/data/<package>/databases/<DATABASE_NAME>.
				String dbPath = mContext.getFilesDir().getParent() + File.separator + "databases";
				File target = new File(dbPath + File.separator + NoteSQLiteHelper.DATABASE_NAME);

				NLog.d("[DBImport] " + importedDB.getAbsolutePath() + " copy to " + target.getAbsolutePath());
				// The result is whatever copyFile returns; a missing source leaves it false, which
				// shows the failure toast.
				result = FileUtils.copyFile(importedDB, target);
			}

			return result;
		}

		@Override
		protected void onPostExecute(Boolean result)
		{
			if (result)
			{
				CommonUtils.showToast(mContext, "database import success");
				ContentResolver resolver = mContext.getContentResolver();
				// After the file copy, content observers are notified so open lists reload their
				// data.
				resolver.notifyChange(NoteStore.Notebooks.getContentUri(), null);
				resolver.notifyChange(NoteStore.Archives.getContentUri(), null);
				resolver.notifyChange(NoteStore.Pages.getContentUri(), null);
			}
			else
			{
				CommonUtils.showToast(mContext, "database import failure");
			}
		}
	}

	/**
	 * Returns <public Downloads>/dravevel/test_backup without creating it or checking that it
	 * exists.
	 */
	private static File testExportDir()
	{
		File file = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		file = new File(file, "dravevel" + File.separator+"test_backup");
		return file;
	}

	public static void exportDB(final Context context)
	{
		DBExportAsyncTask task = new DBExportAsyncTask(context);
		if (Build.VERSION.SDK_INT >= 11)
		{
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
		else
		{
			task.execute();
		}
	}

	private static class DBExportAsyncTask extends AsyncTask<Void, Void, Boolean>
	{
		private Context mContext = null;

		public DBExportAsyncTask(Context context)
		{
			mContext = context;
		}

		@Override
		protected Boolean doInBackground(Void... params)
		{
			boolean result = false;

			File exportDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
			exportDir = new File(exportDir.getAbsolutePath() + File.separator + "dravevel");
			// The export folder is created here if needed, and any earlier export is deleted next,
			// so the copy always writes a new file.
			if(!exportDir.exists())
				exportDir.mkdirs();

			File exported = new File(exportDir, NoteSQLiteHelper.DATABASE_NAME);

			if (exported.exists())
			{
				exported.delete();
			}

			String dbPath = mContext.getFilesDir().getParent() + File.separator + "databases";
			File original = new File(dbPath + File.separator + NoteSQLiteHelper.DATABASE_NAME);

			// If the app database file is missing, nothing is copied and the result stays false.
			if(!original.exists())
			{
				NLog.e("[DBExport] " + original.getAbsolutePath() + " is not exists");
			}
			else
			{
				NLog.d("[DBExport] " + original.getAbsolutePath() + " copy to " + exported.getAbsolutePath());
				result = FileUtils.copyFile(original, exported);
			}

			return result;
		}

		@Override
		protected void onPostExecute(Boolean result)
		{
			if (result)
			{
				CommonUtils.showToast(mContext, "database export success");
			}
			else
			{
				CommonUtils.showToast(mContext, "database export failure");
			}
		}
	}

	public static void clearCachedBitmaps()
	{
		// Clears both the disk and the memory cache of the shared ImageLoader instance.
		ImageLoader.getInstance().clearDiskCache();
		ImageLoader.getInstance().clearMemoryCache();
	}

	public static void guideDialogShow(FragmentManager fm)
	{
		EditAppTutorialDialogFragment dialog = new EditAppTutorialDialogFragment();
		FragmentTransaction ft = fm.beginTransaction();
		// No check for an existing fragment with this tag, so each call adds another dialog.
		ft.add(dialog, "edit_app_tutorial_dialog_fragment");
		// commitAllowingStateLoss does not throw when the activity has already saved its state; in
		// that case the dialog may not come back after the state is restored.
		ft.commitAllowingStateLoss();
	}

	public static void updateResource(Context context)
	{
		ResourceUpdateAsyncTask task = new ResourceUpdateAsyncTask(context);
		if (Build.VERSION.SDK_INT >= 11)
		{
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
		else
		{
			task.execute();
		}
	}


	//리소스 다운로드
	private static class ResourceUpdateAsyncTask extends AsyncTask<Void, Void, Boolean> {

		Context mContext = null;

		public ResourceUpdateAsyncTask(Context context)
		{
			mContext = context;
		}


		@Override
		protected Boolean doInBackground(Void... params) {

			String appPackageName="";
			int versionCode = 0;

			// Package data comes from the application context; mContext is used only for
			// DownloadManager and the toasts.
			PackageManager manager = NeoNoteApplication.mAppContext.getPackageManager();
			PackageInfo info;
			try {
				info = manager.getPackageInfo(NeoNoteApplication.mAppContext.getPackageName(), 0);
				appPackageName = NeoNoteApplication.mAppContext.getPackageName();
				versionCode = info.versionCode;
			} catch (PackageManager.NameNotFoundException e) {
				Log.e("Resource Update", "get appVer fail");
				// If the package cannot be found, no download is queued and the failure toast is
				// shown.
				return false;
			}

			String obbPath = android.os.Environment.getExternalStorageDirectory().getPath() + "/Android/obb/" + appPackageName;
			// Example: package p with versionCode 42 gives <external
			// storage>/Android/obb/p/main.42.p.obb.
			String destName = obbPath + "/main." + versionCode + "." + appPackageName + ".obb";


			File obbFile = new File(obbPath);

			//폴더 있으면 기존 파일 삭제 or 없으면 폴더 생성
			if (obbFile.exists()) {
				// An older file at this exact name is removed only when the folder already exists;
				// a new folder has nothing to delete.
				FileUtils.deleteFile(destName);
				Log.e("Resource Update", "delete File: " + destName);
			} else {
				obbFile.mkdirs();
			}

			Uri url = Uri.parse("https://resource.example/resource/obb/res.obb");
			Uri destinationUri = Uri.parse("file://" + destName);

			DownloadManager downloadManager = (DownloadManager) mContext.getSystemService(Context.DOWNLOAD_SERVICE);
			DownloadManager.Request request = new DownloadManager.Request(url);

			// 다운로드 중 또는 다운로드 완료 후 상태바에 표시될 제목
			request.setTitle("Download Resource File");
			// 다운로드 중 또는 다운로드 완료 후 상태바에 표시될 설명
			request.setDescription("NeoNote");

			// 다운로드 경로를 따로 지정할 경우에 설정.
			request.setDestinationUri(destinationUri);

			// 와이파이와 셀룰러 네트워크에서만 다운로드를 제한 합니다.
			request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);

			// enqueue only queues the request and returns, so true means the download was queued,
			// not that it completed; hence the toast says Start.
			downloadManager.enqueue(request);
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (result)
				CommonUtils.showToast(mContext, "Resource Update Start");
			else
				CommonUtils.showToast(mContext, "Resource Update Fail");
		}
	}


	public static void resourceDownloadDialogShow(Context context)
	{
		// Only starts ResourceCheckAsyncTask with the same version switch; any dialog comes from
		// that task.
		ResourceCheckAsyncTask task = new ResourceCheckAsyncTask(context);
		if (Build.VERSION.SDK_INT >= 11)
		{
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
		else
		{
			task.execute();
		}
	}

	public static void setGoogleDriveSuperUser(Context context) {
		CommonUtils.showToast(context, "Now Google Drive Super User.");
		GoogleDriveSuperUserMode = true;
	}

	public static void setNoteserverDevMode(Context context){
		CommonUtils.showToast(context, "Note Server Dev Mode.");
		NOTESERVER_DEVELOPMENT_MODE = true;
		// Clearing downloadNoteList drops the note list NoteChecker was holding when the mode
		// switches.
		NoteChecker.getInstance(context).downloadNoteList = null;
	}

	public static boolean setSenterceSpliter(Context context){
		// Each call flips the flag, shows a toast with the new state and returns it.
		DEBUG_SENTENCE_SPLITER_ON = !DEBUG_SENTENCE_SPLITER_ON;

		if(DEBUG_SENTENCE_SPLITER_ON)
			CommonUtils.showToast(context, "Sentence Spliter Mode On");
		else
			CommonUtils.showToast(context, "Sentence Spliter Mode Off");

		return DEBUG_SENTENCE_SPLITER_ON;
	}

	public static void setUseNoteAll(Context context){
		// Sets the flag to true and never back to false.
		DEBUG_NOTE_ALL =  true;
		CommonUtils.showToast(context, "setUseNoteAll");
	}

	public static void paperUIEmailTest(Context context)
	{
		ArrayList<File> attachFiles = new ArrayList<>();
		// These are relative paths that are never checked for existence; they are passed straight
		// to the email picker with a null second argument.
		attachFiles.add(new File("file1"));
		attachFiles.add(new File("file2"));

		EmailUtils.popupEmailClientSelectAndSend(context, null, "sender@mail.example", "recipient@mail.example", attachFiles);
	}
}
