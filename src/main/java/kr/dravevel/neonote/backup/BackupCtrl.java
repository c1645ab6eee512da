/*
 * Runs a batch backup of local notebooks through a singleton controller: for each entry it chains
 * the prepare, note, tag, audio and complete tasks over a fresh working directory, then stores the
 * audio count and data buffer back onto that entry. Task progress goes to the caller's listener,
 * tagged with the 1-based position of the note in the batch. The first failure stops the whole
 * batch.
 */
package kr.dravevel.neonote.backup;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import kr.dravevel.neonote.backup.exceptions.InvalidRequestException;
import kr.dravevel.neonote.backup.tasks.BackupAudioTask;
import kr.dravevel.neonote.backup.tasks.BackupCompleteTask;
import kr.dravevel.neonote.backup.tasks.BackupNoteTask;
import kr.dravevel.neonote.backup.tasks.BackupPrepareTask;
import kr.dravevel.neonote.backup.tasks.BackupTagTask;
import kr.dravevel.neonote.drive.LocalNoteBookFileInfo;
import kr.dravevel.sdk.util.NLog;

public class BackupCtrl {
    private static BackupCtrl _instance = null;

    private IBackupAsyncTaskListener mListener;
    /**
     * 1-based index of the note being backed up; it is reset at the start of each batch and sent
     * with every progress update.
     */
    private int mNoteCount = 1;

    public static BackupCtrl getInstance() {
        if (_instance == null) {
            _instance = new BackupCtrl();
        }
        return _instance;
    }

    public static void releaseInstance() {
        _instance = null;
    }

    public interface IBackupAsyncTaskListener {
        public boolean onUpdateProgress(int noteCount, int taskId, int value, int max);

        public void onStart();

        public void onFinished();

        public void onExceptionOccurred(Exception e);
    }

    private BackupCtrl() {
    }

    /**
     * Passes task progress on to the caller's listener. It reads mListener, so it only works after
     * createNewBackupArchives has set one, and its boolean return carries a cancel back to the
     * task.
     */
    private IBackupTaskListener backupTaskListener = new IBackupTaskListener() {
        @Override
        public boolean onUpdate(int command, int value, int max) {
            return mListener.onUpdateProgress(mNoteCount, command, value, max);
        }
    };

    public synchronized void createNewBackupArchives(Context context, ArrayList<LocalNoteBookFileInfo> targetFileList, IBackupAsyncTaskListener listener, boolean cleanOldArchives) {
        NLog.d("[BackupRestore/BackupCtrl] createNewBackupArchives start");
        mListener = listener;
        // onStart fires even for a null or empty list. That case then reports
        // InvalidRequestException and never calls onFinished.
        mListener.onStart();
        if (targetFileList == null || targetFileList.size() <= 0) {
            mListener.onExceptionOccurred(new InvalidRequestException());
            return;
        }
        // clean up old
        if (cleanOldArchives) {
            // Deletes the whole export root, finished archives included, before any new work
            // starts.
            BackupTask.cleanUpRootDir();
        }
        // starts task
        mNoteCount = 1;
        long startTime = System.currentTimeMillis();
        File workingDir = null;
        for (LocalNoteBookFileInfo fileInfo : targetFileList) {
            long noteId = fileInfo.noteId;
            String workingDirName = BackupTask.makeWorkingDirName(noteId);
            HashMap<Long, String> tagIds;
            try {
                // A fresh map for each note is handed to the note, tag and audio tasks, so tag ids
                // never carry over from one note to the next.
                tagIds = new HashMap<Long, String>();
                // Prepare, create working directory
                workingDir = new BackupPrepareTask(context, backupTaskListener, workingDirName).execute();
                new BackupNoteTask(context, backupTaskListener, fileInfo, workingDir, tagIds).execute();
                new BackupTagTask(context, backupTaskListener, noteId, workingDir, tagIds).execute();
                fileInfo.audioCount = new BackupAudioTask(context, backupTaskListener, noteId, workingDir, tagIds).execute();
                fileInfo.dataBuffer = new BackupCompleteTask(context, backupTaskListener, workingDir).execute();
                fileInfo.coverBufferList = fileInfo.coverBufferList;
            } catch (Exception e) {
                e.printStackTrace();
                // Any failure, cancellation included, wipes the entire export root, so archives
                // already built earlier in this batch are lost too.
                BackupTask.cleanUpRootDir();
                mListener.onExceptionOccurred(e);
                return;
            }
            mNoteCount++;
        }
        mListener.onFinished();
        long elipsed = System.currentTimeMillis() - startTime;
        NLog.d("[BackupRestore/BackupCtrl] createNewBackupArchives COMPLETE (ellapsed " + elipsed + " ms)");
    }

}
