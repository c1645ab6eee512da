/*
 * Zips the finished backup work directory into a sibling .zip file and then calls cleanUpWorkDir,
 * reporting progress in two steps. The arguments passed to execute are not used.
 */
package kr.dravevel.neonote.backup.tasks;

import android.content.Context;

import java.io.File;

import kr.dravevel.neonote.backup.BackupTask;
import kr.dravevel.neonote.backup.IBackupTaskListener;
import kr.dravevel.neonote.util.ZipUtils;
import kr.dravevel.sdk.util.NLog;

/**
 * 백업 마무리 Task.
 */
public class BackupCompleteTask extends BackupTask<Long, File> {

    public final static int TASK_ID = 5;
    private File mTargetDir;

    public BackupCompleteTask(Context context,
                              IBackupTaskListener listener, File targetDir) {
        super(context, listener);
        mTargetDir = targetDir;
    }

    @Override
    public File execute(Long... args) throws Exception {
        NLog.d("[BackupRestore/BackupCompleteTask] execute");
        notifyProgress(0, 2);
        File compressed = null;
        // If the directory is missing or is not a directory, nothing is zipped and null is
        // returned, while progress still reaches 2 of 2.
        if (mTargetDir.exists() && mTargetDir.isDirectory()) {
            // The archive sits beside the directory, e.g. /x/backup1 becomes /x/backup1.zip.
            String compressedFileName = mTargetDir.getParent() + File.separator + mTargetDir.getName() + ".zip";
            compressed = ZipUtils.zip(mTargetDir.getAbsolutePath(), compressedFileName);
            notifyProgress(1, 2);
            // Runs only after zip returns, so the work files are still present while compressing.
            cleanUpWorkDir();
        }
        notifyProgress(2, 2);
        return compressed;
    }

    @Override
    public int getTaskId() {
        return TASK_ID;
    }
}
