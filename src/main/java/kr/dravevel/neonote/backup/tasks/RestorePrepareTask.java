/*
 * Unpacks a backup zip as the first restore step. execute calls decompress, which reports
 * progress, checks that the archive exists, derives the output folder from the archive path, and
 * returns whatever File ZipUtils.unzip gives back.
 */
package kr.dravevel.neonote.backup.tasks;

import android.content.Context;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import kr.dravevel.neonote.backup.BackupTask;
import kr.dravevel.neonote.backup.IBackupTaskListener;
import kr.dravevel.neonote.backup.exceptions.CanceledException;
import kr.dravevel.neonote.util.ZipUtils;
import kr.dravevel.sdk.util.NLog;

public class RestorePrepareTask extends BackupTask<Long, File> {

    @Override
    public int getTaskId() {
        return TASK_ID;
    }

    public static final int TASK_ID = 6;

    private File mArchiveFile;

    public RestorePrepareTask (Context context, IBackupTaskListener listener, File zipfile) {
        super(context, listener);
        mArchiveFile = zipfile;
    }

    @Override
    public File execute(Long... params) throws Exception {
        NLog.d("[BackupRestore/RestorePrepareTask] execute");
        return decompress();
    }

    protected File decompress() throws FileNotFoundException, IOException, CanceledException {
        notifyProgress(0, 1);

        // A null or missing archive throws before any unpacking, so progress stays at 0 of 1.
        if (mArchiveFile == null || !mArchiveFile.exists()) throw new FileNotFoundException();
        // "/sd/note.zip" unpacks to "/sd/note". RestoreCompleteTask later deletes both by adding
        // ".zip" back to the folder path. Any other name unpacks to its path plus "_dir".
        String archivePath = mArchiveFile.getAbsolutePath();
        String outPath = archivePath.endsWith(".zip")
                ? archivePath.substring(0, archivePath.length() - ".zip".length()) : archivePath + "_dir";
        File result = ZipUtils.unzip(mArchiveFile.getAbsolutePath(), outPath);

        notifyProgress(1, 1);
        // The File returned by unzip becomes this task's result.
        return result;
    }
}
