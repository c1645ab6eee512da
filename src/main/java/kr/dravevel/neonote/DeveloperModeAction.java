/*
 * Gathers developer-mode actions for the note app: static switches, plus entry points that start
 * background jobs for database optimization, backup export and restore, raw database import and
 * export, and resource download. Each entry point builds a new AsyncTask per call, so a task
 * object is never reused. The inner tasks do their file work in doInBackground and report the
 * outcome with a toast in onPostExecute. The two backup tasks share a base class that keeps a
 * non-cancelable progress dialog up for the task's lifetime.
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
import kr.dravevel.neonote.model.NNNotebook;
import kr.dravevel.neonote.noteserver.NoteChecker;
import kr.dravevel.neonote.provider.NoteStore;
import kr.dravevel.neonote.util.CommonUtils;
import kr.dravevel.neonote.util.EmailUtils;
import kr.dravevel.neonote.util.FileUtils;
import kr.dravevel.neonote.util.PrefHelper;
import kr.dravevel.neonote.util.ServiceBindingHelper;
import kr.dravevel.sdk.util.NLog;

public class DeveloperModeAction {
	/**
	 * Process-wide switches kept in static fields, so a value set here lasts until the process
	 * ends. The setters below only turn them on, except the sentence splitter, which toggles. This
	 * class never changes DEBUG_DRAW or MOLESKINE_NOTE_VERSION.
	 */
	public static boolean	GoogleDriveSuperUserMode = false;
	public static boolean	NOTESERVER_DEVELOPMENT_MODE = false;
	public static boolean	DEBUG_DRAW = false;
	public static boolean	DEBUG_SENTENCE_SPLITER_ON = false;
	public static boolean	DEBUG_NOTE_ALL = false;

	public static boolean	MOLESKINE_NOTE_VERSION = false;

	/**
	 * Resolves to Downloads/dravevel/test_backup under public external storage; it only builds the
	 * path and never creates the directory.
	 */
	private static File testExportDir(){
		File	exportParentDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		File exportRoot = new File(exportParentDir, "dravevel"+File.separator+"test_backup");
		return	exportRoot;
	}

	/**
	 * 펜 연결을 끊은 뒤 데이터베이스 최적화를 실행한다.
	 * */
	public static void dataOptimize(final Context context){
		// Runs before the task is built, so the pen is already disconnected when optimization
		// starts.
		ServiceBindingHelper.disconnectDevice();
				
		new DatabaseOptimizationAsyncTask(context, new DatabaseOptimizationAsyncTask.OnDatabaseOptimizationListener() {

			@Override
			public void onDatabaseOptimizationComplete() {
				// The done flag is written only on completion, so an optimization that never
				// finishes leaves it unset.
				PrefHelper.getInstance(context).setOptimizeDone(true);
				CommonUtils.showToast(context, R.string.d_db_loading_complete);
			}

			// Progress reports are ignored; the caller gets no feedback until completion.
			@Override
			public void onProgress(int type, int progress, int max) {}


			}, true).execute();
	}
	/**
	 * The four methods below each start a fresh task and return at once; results arrive later as
	 * toasts.
	 */
	public static void exportBackup(final Context context){
		new ExportBackupAsyncTask(context).execute();
	}
	public static void restoreDB(final Context context){
		new RestoreBackupAsyncTask(context).execute();
	}
	public static void importDB(final Context context){
		new DBImportAsyncTask(context).execute();
	}
	public static void exportDB(final Context context){
		new DBExportAsyncTask(context).execute();
	}

	/**
	 * Clears the image loader's disk cache first, then its memory cache.
	 */
	public static void clearCachedBitmaps()
	{
		ImageLoader loader = ImageLoader.getInstance();
		loader.clearDiskCache();
		loader.clearMemoryCache();
	}


	public static void	guideDialogShow(FragmentManager fm)
	{
		EditAppTutorialDialogFragment dlg;

		dlg = new EditAppTutorialDialogFragment();

		FragmentTransaction ft = fm.beginTransaction();

		// The tag lets later code look up this dialog fragment with findFragmentByTag.
		ft.add(dlg, "edit_app_tutorial_dialog_fragment");
		// commitAllowingStateLoss avoids the IllegalStateException a plain commit throws after the
		// activity has saved its state; the cost is that the dialog may be lost if that state is
		// restored.
		ft.commitAllowingStateLoss();

	}

	public static void updateResource(Context context){
		new ResourceUpdateAsyncTask(context).execute();
	}
	/**
	 * Only starts the check task; any dialog comes from that task.
	 */
	public static void resourceDownloadDialogShow(Context context){
		new ResourceCheckAsyncTask(context).execute();
	}


	public static void setGoogleDriveSuperUser(Context context){
		CommonUtils.showToast(context, "Now Google Drive Super User.");
		GoogleDriveSuperUserMode = true;
	}

	public static void setNoteserverDevMode(Context context){
		CommonUtils.showToast(context, "Note Server Dev Mode.");
		NOTESERVER_DEVELOPMENT_MODE = true;
		// The list is cleared after the flag is set, so the next use cannot reuse a list fetched
		// before the mode switch.
		NoteChecker.getInstance(context).downloadNoteList = null;	// 노트 파일 정보 리셋
	}

	/**
	 * Returns the new state after flipping it; two calls in a row restore the original value.
	 */
	public static boolean setSenterceSpliter(Context context){
		DEBUG_SENTENCE_SPLITER_ON = !DEBUG_SENTENCE_SPLITER_ON;
		if( DEBUG_SENTENCE_SPLITER_ON )
		{
			CommonUtils.showToast(context, "Sentence Spliter Mode On");
		}else
		{
			CommonUtils.showToast(context, "Sentence Spliter Mode Off");
		}

		return DEBUG_SENTENCE_SPLITER_ON;
	}

	public static void	setUseNoteAll(Context context)
	{
		DEBUG_NOTE_ALL = true;
		CommonUtils.showToast(context, "setUseNoteAll");
	}

	public static void	paperUIEmailTest(final Context context){
		ArrayList<File>	attachment = new ArrayList<File>();
		attachment.add(new File("file1"));
		attachment.add(new File("file2"));

		EmailUtils.popupEmailClientSelectAndSend(context, null, "sender@mail.example", 
				"recipient@mail.example", attachment);
	}

	/**
	 * Base for tasks that block the UI with a progress dialog. A subclass that overrides
	 * onPostExecute must call super, or the dialog is never dismissed.
	 */
	private abstract static class AsyncTaskWithProgDlg extends AsyncTask<Void, Void, Void> {
		private ProgressDialog	mProgDlg;
		private Context mContext;
		private String mMsg;

		protected Context	getContext()
		{
			return mContext;
		}

		public AsyncTaskWithProgDlg(Context context, String message)
		{
			mContext = context;
			mMsg = message;

		}

		/**
		 * Runs on the UI thread before doInBackground. setCancelable(false) keeps the back key
		 * from closing the dialog while work is in progress.
		 */
		@Override
		protected void onPreExecute() {

			mProgDlg = new ProgressDialog(mContext);
			mProgDlg.setCancelable(false);
			mProgDlg.setMessage(mMsg);
			mProgDlg.show();

		}

		/**
		 * The null check and reset keep a repeated call from dismissing twice.
		 */
		@Override
		protected void onPostExecute(Void result) {

			if( mProgDlg != null ){
				mProgDlg.dismiss();
				mProgDlg = null;
			}

		}
	}

	/**
	 * Returns true once the download is queued, not when it finishes, so the success toast only
	 * means the download has started.
	 */
	private static class ResourceUpdateAsyncTask extends AsyncTask<Void, Void, Boolean> {

		Context		mContext;
		public ResourceUpdateAsyncTask(Context context)
		{
			mContext = context;
		}
		protected Boolean doInBackground(Void... param) {

			int thePackageVer = 0;
			String zipFilePath = null;
			String zipDirPath = null;
			String thePackageName = null;
			PackageManager		pm;
			// Package name and version code come from the application context; mContext is used
			// only for the download service and toasts.
			pm = NeoNoteApplication.mAppContext.getPackageManager();
			try {
				PackageInfo info = pm.getPackageInfo(NeoNoteApplication.mAppContext.getPackageName(), 0);
				thePackageName = NeoNoteApplication.mAppContext.getPackageName();
				thePackageVer = info.versionCode;

				zipDirPath  = Environment.getExternalStorageDirectory().getPath() + "/Android/obb/" + thePackageName;
				// With version code 42 and package name P, the target becomes <external
				// storage>/Android/obb/P/main.42.P.obb.
				zipFilePath = zipDirPath + "/main." + thePackageVer + "." + thePackageName + ".obb";

			} catch (PackageManager.NameNotFoundException e) {
				Log.e("Resource Update","get appVer fail");
				return false;
			}
			// An existing directory has its old file deleted so the download writes to a free
			// path. A missing directory is created first so DownloadManager has somewhere to put
			// the file.
			File theDir = new File(zipDirPath);
			if (theDir.exists()) {
				FileUtils.deleteFile(zipFilePath);
				Log.e("Resource Update","delete File: "+zipFilePath);
			} else {
				theDir.mkdirs();
			}

			String downloadURL = "https://files.example/resource/obb/res.obb";
			final Uri fileUri = Uri.parse(downloadURL);
			final Uri filePath = Uri.parse("file://"+zipFilePath);

			DownloadManager downloadManager =
					(DownloadManager) mContext.getSystemService(Context.DOWNLOAD_SERVICE);

			DownloadManager.Request request = new DownloadManager.Request(fileUri);
			request.setTitle("Download Resource File");
			request.setDescription("NeoNote");
			request.setDestinationUri(filePath);

			// Allows both mobile data and Wi-Fi.
			request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);
			downloadManager.enqueue(request);

			return true;
		}

		protected void onPostExecute(Boolean result) {
			if (result){
				CommonUtils.showToast( mContext, "Resource Update Start");
			}else {
				CommonUtils.showToast( mContext, "Resource Update Fail");
			}
		}
	}

	private static class RestoreBackupAsyncTask extends AsyncTaskWithProgDlg {

		/**
		 * mResult becomes true if any archive reports onFinished, and mFailed becomes true if any
		 * reports an exception. Both are read together in onPostExecute.
		 */
		private boolean mResult = false;
		private boolean mFailed = false;

		public RestoreBackupAsyncTask(Context context) {
			super(context,"Restore backup files...");
		}

		@Override
		protected Void doInBackground(Void... params) {
			File[]	backup_files;

			NLog.d("[BackupRestore/RestoreBackupAsyncTask] start restore");
			// The working directory is cleared before the archive list is read, so files left from
			// an earlier restore do not mix in.
			RestoreCtrl.getInstance().cleanWorkingDir();

			backup_files = RestoreCtrl.getInstance().getArchiveFiles();
			// Archives are restored one after another in the order returned. An empty list leaves
			// mResult false, which gives the failure toast.
			for( File file : backup_files )
			{
				NLog.d("[BackupRestore/RestoreBackupAsyncTask] getArchiveFiles : " + file.getName());
				RestoreCtrl.getInstance().restore(getContext(),
						file,
						null,
						new RestoreCtrl.IRestoreAsyncTaskListener() {

					@Override
					public void onStart() {
						NLog.d("[BackupRestore/RestoreBackupAsyncTask] onStart");
					}

					@Override
					public boolean onUpdateProgress(int number, int progress, int max) {
						NLog.d("[BackupRestore/RestoreBackupAsyncTask] onUpdateProgress(" + number + "," + progress + "," + max +  ")");
						return true;
					}

					@Override
					public void onExceptionOccurred(Exception e) {
						NLog.e("[BackupRestore/RestoreBackupAsyncTask] onExceptionOccurred()", e);
						mFailed = true;
					}

					@Override
					public void onFinished(long notebookId) {
						NLog.d("[BackupRestore/RestoreBackupAsyncTask] onFinished(" +  notebookId + ")");
						mResult = true;
					}
				},false);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			// Notifying the notebook, page and archive URIs makes observers reload restored data.
			// This happens even when some archives failed, as long as at least one finished.
			if(mResult) {
				ContentResolver res = getContext().getContentResolver();
				res.notifyChange(NoteStore.Notebooks.getContentUri(), null);
				res.notifyChange(NoteStore.Pages.getContentUri(), null);
				res.notifyChange(NoteStore.Archives.getContentUri(), null);
				// A mix of finished and failed archives still reports failure.
				CommonUtils.showToast(getContext(), mFailed ? "Restore Backup failure" : "Restore Backup complete");
			}else {
				CommonUtils.showToast(getContext(), "Restore Backup failure");
			}
		}

	}

	private static class ExportBackupAsyncTask extends AsyncTaskWithProgDlg {

		private boolean mResult = false;
		public ExportBackupAsyncTask(Context context) {
			super(context, "Now exporting backups.. wait a second");
		}

		@Override
		protected Void doInBackground(Void... params) {
			NLog.d("[BackupRestore/ExportBackupAsyncTask] start backup");
			// One LocalNoteBookFileInfo per notebook id, so every notebook in the store is handed
			// to the backup.
			ArrayList<NNNotebook>	notes = NoteStore.Notebooks.getNotes(getContext().getContentResolver());
			ArrayList<LocalNoteBookFileInfo>	nInfos = new ArrayList<LocalNoteBookFileInfo>();

			for( NNNotebook note : notes )
				nInfos.add(new LocalNoteBookFileInfo(note.getId()));

			// The listener only logs progress and exceptions and never stops the backup; returning
			// true from onUpdateProgress is its only answer.
			BackupCtrl.getInstance().createNewBackupArchives(getContext(), nInfos, new BackupCtrl.IBackupAsyncTaskListener() {

				@Override
				public void onStart() {
					NLog.d("[BackupRestore/ExportBackupAsyncTask] onStart");
				}

				@Override
				public boolean onUpdateProgress(int noteCount, int number, int progress, int max) {
					NLog.d("[BackupRestore/ExportBackupAsyncTask] onUpdateProgress(" + noteCount + "," + number + "," + progress + "," + max +  ")");
					return true;
				}

				@Override
				public void onExceptionOccurred(Exception e) {
					NLog.e("[BackupRestore/ExportBackupAsyncTask] onExceptionOccurred", e);
				}

				@Override
				public void onFinished() {
					// The only place mResult is set, so an exception without a later onFinished
					// ends in the failure toast.
					mResult = true;
					NLog.d("[BackupRestore/ExportBackupAsyncTask] onFinished");
				}
			},true);

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if(mResult){
				CommonUtils.showToast(getContext(), "Export Backup complete");
			}else {
				CommonUtils.showToast(getContext(), "Export Backup failure");
			}
		}
	}

	/**
	 * Copies a database file from Downloads/dravevel over the app's own database file of the same
	 * name.
	 */
	private static class DBImportAsyncTask extends AsyncTask<Void, Void, Boolean> {
		private Context mContext = null;
		public DBImportAsyncTask(Context context)
		{
			mContext = context;
		}

		protected Boolean doInBackground(Void... param) {
			Boolean	ret;

			File desDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
			File srcDir = new File( desDir.getAbsolutePath()+ File.separator + "dravevel");
			File srcFile = new File(srcDir, "neonote_database.db");

			if(!srcFile.exists()){
				NLog.w("[DBImport] database file not exists!");
				ret = false;
			} else {
				// The database directory is a sibling of the files directory. For a files
				// directory of /data/data/pkg/files, the target is
				// /data/data/pkg/databases/neonote_database.db.
				String dbDir = mContext.getFilesDir().getParent() + File.separator +"databases";
				File dstFile = new File(dbDir + File.separator + "neonote_database.db");
				NLog.d("[DBImport] " + srcFile.getAbsolutePath() + " copy to " + dstFile.getAbsolutePath());
				ret =  FileUtils.copyFile(srcFile, dstFile);
			}
			return ret;
		}

		/**
		 * On success, the same three content URIs are notified so open screens requery the
		 * replaced database.
		 */
		protected void onPostExecute(Boolean result) {
			if (result){
				CommonUtils.showToast( mContext, "database import success");
				ContentResolver res = mContext.getContentResolver();
				res.notifyChange(NoteStore.Notebooks.getContentUri(), null);
				res.notifyChange(NoteStore.Archives.getContentUri(), null);
				res.notifyChange(NoteStore.Pages.getContentUri(), null);
			}else {
				CommonUtils.showToast( mContext, "database import failure");
			}
		}
	}

	/**
	 * Copies the app's database file to Downloads/dravevel, creating that folder when it is
	 * missing.
	 */
	private static class DBExportAsyncTask extends AsyncTask<Void, Void, Boolean> {
		private Context mContext = null;
		public DBExportAsyncTask(Context context)
		{
			mContext = context;
		}

		protected Boolean doInBackground(Void... param) {
			Boolean	ret;

			File desDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
			File dstDir = new File( desDir.getAbsolutePath()+ File.separator + "dravevel");

			if(!dstDir.exists())
				dstDir.mkdirs();

			File dstFile = new File(dstDir, "neonote_database.db");

			// The old export is deleted before the source is checked, so a missing source leaves
			// no export file at all.
			if(dstFile.exists())
				dstFile.delete();

			// Same databases path as the import task: the parent of the files directory plus
			// databases.
			String dirbDir = mContext.getFilesDir().getParent() + File.separator +"databases";
			File srcFile = new File(dirbDir + File.separator + "neonote_database.db");

			if(!srcFile.exists()){
				NLog.e("[DBExport] " + srcFile.getAbsolutePath() + " is not exists");
				ret = false;
			} else {
				NLog.d("[DBExport] " + srcFile.getAbsolutePath() + " copy to " + dstFile.getAbsolutePath());
				ret =  FileUtils.copyFile(srcFile, dstFile);
			}

			return ret;
		}

		/**
		 * Unlike import, export changes no app data, so no content URIs are notified.
		 */
		protected void onPostExecute(Boolean result) {
			if (result){
				CommonUtils.showToast( mContext, "database export success");
			}else {
				CommonUtils.showToast( mContext, "database export failure");
			}
		}
	}
}
