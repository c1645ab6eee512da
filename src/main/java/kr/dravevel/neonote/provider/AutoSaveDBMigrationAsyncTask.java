/*
 * Copies the OneNote sync state of notebooks and their pages into the autosave table, on a
 * background thread. onPreExecute opens the writable database, and doInBackground then reads the
 * notebooks and each notebook's pages through NoteStore. It inserts one autosave row for every
 * notebook or page whose OneNote sync date is positive. The listener gets progress after each
 * notebook and a completion call at the end.
 */
package kr.dravevel.neonote.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import java.util.ArrayList;

import kr.dravevel.neonote.model.NNNotebook;
import kr.dravevel.neonote.model.NNPage;
import kr.dravevel.sdk.util.NLog;

public class AutoSaveDBMigrationAsyncTask extends AsyncTask<Integer, Integer, Void> {
	/**
	 * Both callbacks run on the UI thread through AsyncTask. The listener passed to the
	 * constructor must be non-null, because neither callback is guarded.
	 */
	public interface OnAutoSaveDBMigrationListener {

		public void onMigrationProgress(int progress, int total);

		public void onDBMigrationComplete();
	}

	private SQLiteDatabase db;
	private Context mContext;
	private OnAutoSaveDBMigrationListener mListener;

	private static final String DML_INSERT_AUTOSAVE_INFO = "INSERT INTO autosave VALUES ( null,?,?,?,?,?,?,?,?);";

	public AutoSaveDBMigrationAsyncTask(Context context, OnAutoSaveDBMigrationListener listener) {
		this.mContext = context;
		this.mListener = listener;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();

		// Opened before doInBackground starts, which uses this field without checking it.
		db = NoteProvider.getDBHelper().getWritableDatabase();
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		super.onProgressUpdate(values);
		// values[0] is the number of notebooks finished and values[1] is the total, matching both
		// publishProgress calls below.
		mListener.onMigrationProgress(values[0], values[1]);
	}

	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		mListener.onDBMigrationComplete();
	}

	@Override
	protected Void doInBackground(Integer... params) {

		ArrayList<NNNotebook> books = NoteStore.Notebooks.getNotesWithOneNoteAndEnNote(mContext.getContentResolver());
		NLog.d("AutoSaveDBMigrationAsyncTask books.size()=" + books.size());
		// With no notebooks, no progress is published and no transaction is opened, but
		// onPostExecute still reports completion.
		if (books.size() > 0) {
			publishProgress(0, books.size());

			ArrayList<NNPage> pages;
			ContentValues values;

			// One transaction covers every notebook. A failed insert throws, so
			// setTransactionSuccessful is skipped and endTransaction rolls back every row written
			// so far.
			db.beginTransaction();
			try {
				int length = books.size();
				for (int i = 0; i < length; i++) {
					NNNotebook book = books.get(i);

					pages = NoteStore.Pages.getPagesWithOneNoteAndEnNote(mContext.getContentResolver(), book._id);
					NLog.d("AutoSaveDBMigrationAsyncTask pages.size()=" + pages.size());

					values = new ContentValues();

					// Only items with a positive sync date get a row. Notebook rows leave
					// page_db_id unset, while page rows fill it in.
					if (book.onenote_sync_date > 0) {
						values.clear();
						values.put("notebook_db_id", book._id);
						values.put("save_uid", book.onenote_id);
						values.put("save_type", 0);
						values.put("save_time", book.onenote_sync_date);
						if (db.insertOrThrow("autosave", null, values) <= 0) {
							throw new SQLException("Failed to insert ");
						}
					}

					for (NNPage page : pages) {
						if (page.onenote_sync_date > 0) {
							values.clear();
							values.put("notebook_db_id", book._id);
							values.put("page_db_id", page._id);
							values.put("save_uid", page.onenote_id);
							values.put("save_type", 0);
							values.put("save_time", page.onenote_sync_date);
							if (db.insertOrThrow("autosave", null, values) <= 0) {
								throw new SQLException("Failed to insert ");
							}
						}
					}

					// Sent after each notebook, so with 3 notebooks the listener sees 0/3, 1/3,
					// 2/3 and 3/3.
					publishProgress(i + 1, books.size());
				}

				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		}
		return null;
	}
}
