/*
 * Runs three data-update passes from DatabaseUpdates on the writable note database in the
 * background, holding a wake lock while they run. Each pass's callback publishes (stage, max,
 * progress) with stage 1, 2 or 3. onProgressUpdate passes these to the weakly held listener and,
 * when enabled, to a horizontal ProgressDialog created in onPreExecute. onPostExecute releases the
 * wake lock, tells observers of the notebook, archive and page URIs that data changed, dismisses
 * the dialog and reports completion to the listener.
 */
package kr.dravevel.neonote.ctrl;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.PowerManager;

import java.lang.ref.WeakReference;

import kr.dravevel.neonote.R;
import kr.dravevel.neonote.provider.DatabaseUpdates;
import kr.dravevel.neonote.provider.NoteProvider;
import kr.dravevel.neonote.provider.NoteSQLiteHelper;
import kr.dravevel.neonote.provider.NoteStore;
import kr.dravevel.sdk.util.NLog;

public class DatabaseOptimizationAsyncTask extends AsyncTask<Integer, Integer, Void>
{
	/**
	 * These stage codes are the same numbers doInBackground publishes: 1 for the under-106 pass, 2
	 * for under-107 and 3 for under-108.
	 */
	public final static int DB_OPTIMIZE_STROKE = 1;

	public final static int DB_OPTIMIZE_AUDIO = 2;

	public final static int DB_OPTIMIZE_DIGITAL_NOTE = 3;

	public interface OnDatabaseOptimizationListener
	{
		void onProgress(int type, int max, int progress);
		void onDatabaseOptimizationComplete();
	}

	private Context mContext;
	/**
	 * The weak reference keeps a long-running task from holding its listener alive. It stays null
	 * when no listener was given, and every use checks for that.
	 */
	private WeakReference<OnDatabaseOptimizationListener> mListenerRef = null;
	private boolean mUseDefaultProgress = false;
	private ProgressDialog mDlg;
	private PowerManager mPm;
	private PowerManager.WakeLock mWakeLock;

	public DatabaseOptimizationAsyncTask(Context context, OnDatabaseOptimizationListener listener, boolean mUseDefaultProgress)
	{
		super();
		this.mContext = context;
		this.mUseDefaultProgress = mUseDefaultProgress;
		if(listener != null) mListenerRef = new WeakReference<OnDatabaseOptimizationListener>(listener);
	}

	@Override
	protected void onPreExecute()
	{
		super.onPreExecute();

		if (mUseDefaultProgress)
		{
			mDlg = new ProgressDialog(mContext);
			mDlg.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			mDlg.setTitle(mContext.getResources().getString(R.string.d_db_title));
			mDlg.setMessage(mContext.getResources().getString(R.string.d_db_loading_preparing));
			mDlg.setCancelable(false);
			// A null format hides the number text under the bar, so only the bar and the stage
			// message show.
			mDlg.setProgressNumberFormat(null);
			mDlg.show();
		}

	}

	@Override
	protected void onPostExecute(Void result)
	{
		super.onPostExecute(result);

		// The wake lock acquired in doInBackground is released here on the UI thread once all
		// passes have returned.
		if(mWakeLock.isHeld()) mWakeLock.release();

		// Writes made through the SQLiteDatabase handle do not notify content observers, so the
		// three URIs are notified explicitly to make their observers requery.
		notifyDBChanges();

		if (mDlg != null)
		{
			mDlg.dismiss();
			mDlg = null;
		}

		if(mListenerRef != null)
		{
			OnDatabaseOptimizationListener listener = mListenerRef.get();
			if(listener != null) listener.onDatabaseOptimizationComplete();
		}
	}

	@Override
	protected Void doInBackground(Integer... args)
	{
		final long start = System.currentTimeMillis();

		NLog.d("[DatabaseOptimizationAsyncTask] asyncTask doInBackground start");

		NoteSQLiteHelper dbHelper = NoteProvider.getDBHelper();
		// The helper comes from NoteProvider's static accessor. A null helper aborts the task with
		// an exception instead of running no passes.
		if(dbHelper == null) throw new NullPointerException("DB Helper is null");

		final SQLiteDatabase db = dbHelper.getWritableDatabase();

		mPm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
		// A screen-dim wake lock keeps the screen on, dimmed, and the CPU running, so the device
		// does not sleep during the passes.
		mWakeLock = mPm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "hard_WakeAlways");
		mWakeLock.acquire();

		// The passes run in the fixed order 106, 107, 108 on the same db handle, and only the 107
		// pass is given the Context. Every callback returns true.
		DatabaseUpdates.updateDatabaseUnder106(db, new DatabaseUpdates.IDatabaseUpdateProgress()
		{
			@Override
			public boolean onProgress(int max, int progress)
			{
				publishProgress(1, max, progress);
				return true;
			}
		});

		DatabaseUpdates.updateDatabaseUnder107(mContext, db, new DatabaseUpdates.IDatabaseUpdateProgress()
		{
			@Override
			public boolean onProgress(int max, int progress)
			{
				publishProgress(2, max, progress);
				return true;
			}
		});

		DatabaseUpdates.updateDatabaseUnder108(db, new DatabaseUpdates.IDatabaseUpdateProgress()
		{
			@Override
			public boolean onProgress(int max, int progress)
			{
				publishProgress(3, max, progress);
				return true;
			}
		});

		final long comp = System.currentTimeMillis();
		final long elapsed = comp - start;
		NLog.d("[DatabaseOptimizationAsyncTask] asyncTask doInBackground COMPLETE (ellapsed "+elapsed+" ms)");

		return null;
	}

	@Override
	protected void onProgressUpdate(Integer... values)
	{
		// The values arrive in the order given to publishProgress: stage type, then max, then
		// progress.
		updateProgressDialog(values[0], values[1], values[2]);
	}

	private void notifyDBChanges()
	{
		final ContentResolver cr = mContext.getContentResolver();
		cr.notifyChange(NoteStore.Notebooks.getContentUri(), null);
		cr.notifyChange(NoteStore.Archives.getContentUri(), null);
		cr.notifyChange(NoteStore.Pages.getContentUri(), null);
	}

	private void updateProgressDialog(int type, int max, int progress)
	{
		if(mListenerRef != null)
		{
			OnDatabaseOptimizationListener listener = mListenerRef.get();
			if(listener != null) listener.onProgress(type, max, progress);
		}

		// The listener is told about progress on every update, but the dialog is touched only when
		// default progress was requested and the dialog is still showing.
		if (mDlg != null && mDlg.isShowing())
		{
			mDlg.setProgress(max);
			mDlg.setMax(progress);

			switch (type)
			{
				case 1:
					mDlg.setMessage(mContext.getResources().getString(R.string.d_db_loading_1));
					break;

				case 2:
					mDlg.setMessage(mContext.getResources().getString(R.string.d_db_loading_2));
					break;

				case 3:
					mDlg.setMessage(mContext.getResources().getString(R.string.d_db_loading_3));
					break;

				// Any stage other than 1 to 3 falls back to the title text as the message.
				default:
					mDlg.setMessage(mContext.getResources().getString(R.string.d_db_title));
					break;
			}
		}
	}
}
