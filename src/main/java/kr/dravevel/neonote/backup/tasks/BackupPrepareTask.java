/*
 * Makes sure the backup working directory exists. It appends the configured name to the default
 * export root and creates the directory if missing. It returns that directory, reporting progress
 * 0 of 1 before and 1 of 1 after.
 */
package kr.dravevel.neonote.backup.tasks;

import android.content.Context;

import java.io.File;

import kr.dravevel.neonote.backup.BackupTask;
import kr.dravevel.neonote.backup.IBackupTaskListener;
import kr.dravevel.sdk.util.NLog;

public class BackupPrepareTask extends BackupTask<Long, File> {

	public final static int TASK_ID = 1;

	private String mWorkDirName;

	public BackupPrepareTask(Context context, IBackupTaskListener listener, String workDirName) {
		super(context, listener);
		mWorkDirName = workDirName;
	}

	@Override
	public int getTaskId() {
		return TASK_ID;
	}

	@Override
	public File execute(Long... args) throws Exception {
		NLog.d("[BackupRestore/BackupPrepareTask] execute");
		notifyProgress(0, 1);
		File defaultRootDir = defaultExportRootDir();
		File defaultWorkingDir = new File(defaultRootDir, mWorkDirName);

		if (!defaultWorkingDir.exists()) {
			defaultWorkingDir.mkdirs();
		}

		notifyProgress(1, 1);

		return defaultWorkingDir;
	}

}
