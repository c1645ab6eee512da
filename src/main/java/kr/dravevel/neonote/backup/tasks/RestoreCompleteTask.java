/*
 * Finalizes a restored notebook. Inside a database transaction, it clears the temporary flag on
 * the new notebook row. When activate was requested, it restores the notebook from the archive,
 * and when built with the overwrite constructor it deletes the notebook being replaced. Finally it
 * removes the extracted working directory and its zip. If any of these steps throws, the new
 * notebook is deleted and a DbStoredException is raised instead.
 */
package kr.dravevel.neonote.backup.tasks;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.io.FileNotFoundException;

import kr.dravevel.neonote.backup.BackupTask;
import kr.dravevel.neonote.backup.IBackupTaskListener;
import kr.dravevel.neonote.backup.exceptions.CanceledException;
import kr.dravevel.neonote.backup.exceptions.DbStoredException;
import kr.dravevel.neonote.model.NNNotebook;
import kr.dravevel.neonote.provider.NoteProvider;
import kr.dravevel.neonote.provider.NoteSQLiteHelper;
import kr.dravevel.neonote.provider.NoteStore;
import kr.dravevel.neonote.util.FileUtils;
import kr.dravevel.sdk.util.NLog;

public class RestoreCompleteTask extends BackupTask<Long, Void> {

	public static final boolean CLEAN_AFTER_RESTORE = true;

	@Override
	public int getTaskId() {
		return TASK_ID;
	}

	public static final int TASK_ID = 10;

	private File mWorkingDir;
	private long mNewNotebookId;
	private boolean mActivate = false;
	private boolean mOverwrite = false;
	/**
	 * -1 means there is nothing to replace; only the overwrite constructor sets this together with
	 * mOverwrite.
	 */
	private long mOldNotebookId = -1;

	public RestoreCompleteTask (Context context, IBackupTaskListener listener, File workingDir, long newNotebookId, boolean activate) {
		super(context, listener);
		mWorkingDir = workingDir;
		mNewNotebookId = newNotebookId;
		mActivate = activate;
	}

	public RestoreCompleteTask (Context context, IBackupTaskListener listener, File workingDir, long newNotebookId, long oldNotebookId, boolean activate) {
		this(context, listener, workingDir, newNotebookId, activate);
		mOldNotebookId = oldNotebookId;
		mOverwrite = true;
	}

	@Override
	public Void execute(Long... params) throws Exception {
		NLog.d("[BackupRestore/RestoreCompleteTask] execute");
		// A missing working directory aborts before any database change is made.
		if (!mWorkingDir.exists())
			throw new FileNotFoundException();

		makeRegularNote();

		return null;
	}

	/**
	 * Returns -1 when no notebook with that id exists, and that value is passed on to
	 * restoreFromArchive unchanged.
	 */
	private int getNotebookType(long notebook_id) {
		NNNotebook notebook = NoteStore.Notebooks.getNote(mContext.getContentResolver(), notebook_id);

		if (notebook != null) {
			return notebook.type;
		}

		return -1;
	}

	private void makeRegularNote() throws DbStoredException, CanceledException {
		notifyProgress(0, 1);
		NoteSQLiteHelper helper = NoteProvider.getDBHelper();
		if (helper == null) throw new NullPointerException("DB Helper is null");
		SQLiteDatabase db = helper.getWritableDatabase();
		db.beginTransaction();
		try {
			ContentValues values = new ContentValues();
			values.put("temporary", 0);

			// The id is a long, so concatenating it into the where clause yields only digits.
			db.update("notebooks", values,
					"_id="+mNewNotebookId, null);
			// Success is marked before the follow-up steps, so the flag update still commits in
			// endTransaction even if a later step throws and the catch deletes the notebook.
			db.setTransactionSuccessful();

			if (mActivate) {
				NoteStore.Notebooks.restoreFromArchive(mContext, mNewNotebookId, getNotebookType(mNewNotebookId));
			}
			// The old notebook is removed only after the new one is made permanent, and only for a
			// positive id.
			if (mOverwrite && mOldNotebookId > 0) {
				NoteStore.Notebooks.deleteNote(mContext, mOldNotebookId);
			}
			cleanUp();

		} catch (Exception e) {
			NoteStore.Notebooks.deleteNote(mContext, mNewNotebookId);
			throw new DbStoredException();
		} finally {
			db.endTransaction();
		}
		notifyProgress(1, 1);
	}

	private void cleanUp() {
		// Mirrors RestorePrepareTask's naming: the working folder /sd/note came from /sd/note.zip,
		// so both are deleted.
		String archive_path = mWorkingDir.getAbsolutePath()+".zip";

		File zipfile = new File(archive_path);
		if (zipfile.exists()) zipfile.delete();

		if (mWorkingDir!=null && mWorkingDir.exists()) {
			FileUtils.deleteDirectory(mWorkingDir);
		}
	}
}
