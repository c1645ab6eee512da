/*
 * Restores a notebook from a backup archive through a singleton controller, mirroring the backup
 * flow. restore runs the prepare, note, tag, audio and complete tasks in that order, and they
 * share one map from archive keys to new ids. Progress goes to the caller's listener, which can
 * cancel. A failure removes the partly restored note and the working directory before the
 * exception is reported. Helpers list the .zip archives in the export root and delete leftover
 * working directories.
 */
package kr.dravevel.neonote.backup;

import android.content.Context;

import java.io.File;
import java.io.FilenameFilter;
import java.util.HashMap;
import java.util.Locale;

import kr.dravevel.neonote.backup.tasks.RestoreAudioTask;
import kr.dravevel.neonote.backup.tasks.RestoreCompleteTask;
import kr.dravevel.neonote.backup.tasks.RestoreNoteTask;
import kr.dravevel.neonote.backup.tasks.RestorePrepareTask;
import kr.dravevel.neonote.backup.tasks.RestoreTagTask;
import kr.dravevel.neonote.provider.NoteStore;
import kr.dravevel.neonote.util.FileUtils;
import kr.dravevel.sdk.util.NLog;

public class RestoreCtrl {
    private static RestoreCtrl _instance = null;
    private IRestoreAsyncTaskListener mListener;

    public interface IRestoreAsyncTaskListener {
        public boolean onUpdateProgress(int taskId, int value, int max);
        public void onStart();

        public void onFinished(long backupedNoteId);
        public void onExceptionOccurred(Exception e);
    }

    public static RestoreCtrl getInstance() {
        if (_instance == null) {
            _instance = new RestoreCtrl();
        }
        return _instance;
    }

    public static void releaseInstance() {
        _instance = null;
    }

    private RestoreCtrl() {
    }

    /**
     * Passes task progress on to the caller and returns its answer. It relies on restore having
     * set mListener first.
     */
    private IBackupTaskListener backupTaskListener = new IBackupTaskListener() {
        @Override
        public boolean onUpdate(int command, int value, int max) {
            return mListener.onUpdateProgress(command, value, max);
        }
    };


    // ===================================================
    // Public
    // ===================================================

    public File[] getArchiveFiles() {
        File rootDir = BackupTask.defaultExportRootDir();
        // Matches .zip case-insensitively, so a name ending in .ZIP is listed too. A failed
        // listing gives an empty array rather than null.
        File[] files = rootDir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                if (name.toLowerCase(Locale.getDefault()).endsWith(".zip")) {
                    return true;
                }
                return false;
            }
        });
        return files != null ? files : new File[0];
    }

    public void cleanWorkingDir() {
        File rootDir = BackupTask.defaultExportRootDir();
        File[] files = rootDir.listFiles();
        if (files == null) {
            return;
        }
        for (File f : files) {
            // Only subdirectories are deleted; archives and other plain files in the export root
            // remain.
            if (f != null && f.isDirectory()) {
                FileUtils.deleteDir(f.getAbsolutePath());
            }
        }
    }

    /**
     * Restores the archive without a target note.
     */
    public synchronized void restore(Context context, File f, String target, IRestoreAsyncTaskListener listener, boolean overwrite) {
        	// -1 means there is no target note, which makes restore choose the RestoreCompleteTask
        	// constructor without a target id.
        	restore(context, f, target, -1, listener, overwrite);
    }
    /**
     * Restores the archive; a non-negative noteId selects the target note.
     * On success the restored note id is passed to onFinished.
     */
    public synchronized void restore(Context context, File f, String target, long noteId, IRestoreAsyncTaskListener listener, boolean overwrite) {
        NLog.d("[BackupRestore/RestoreCtrl] restore start");
        mListener = listener;
        mListener.onStart();
        File workingDir = null;
        long startTime = System.currentTimeMillis();

        // Shared by the note, tag and audio tasks. They run in this order, so each one sees the
        // entries the earlier ones added.
        HashMap<String, Long> oldNew = new HashMap<String, Long>();
        long mNoteId = -1;// 최초한번만 값대입.
        try {
            workingDir = new RestorePrepareTask(context, backupTaskListener, f).execute();

            // The new note id is kept so a later failure can delete it. If prepare or this step
            // throws, it stays -1 and clean deletes no note.
            mNoteId=new RestoreNoteTask(context, backupTaskListener, workingDir, oldNew, target, noteId).execute();
            new RestoreTagTask(context, backupTaskListener, workingDir, oldNew).execute();
            new RestoreAudioTask(context, backupTaskListener, workingDir, oldNew).execute();
            // A negative noteId uses the constructor without a target id; otherwise the target id
            // is passed as well.
            if (noteId < 0) {
                new RestoreCompleteTask(context, backupTaskListener, workingDir, mNoteId, overwrite).execute();
            }else
            {
                new RestoreCompleteTask(context, backupTaskListener, workingDir, mNoteId,noteId, overwrite).execute();
            }
            // Reported only after every task has succeeded; this method does not remove the
            // working directory on success.
            mListener.onFinished(mNoteId);
        } catch (Exception e) {
            e.printStackTrace();
            // On failure the restored note and the working directory are deleted; the source
            // archive file is kept.
            this.clean(context, workingDir, null, mNoteId);
            mListener.onExceptionOccurred(e);
            return;
        }
        long elipsed = System.currentTimeMillis() - startTime;
        NLog.d("[BackupRestore/RestoreCtrl] restore COMPLETE (ellapsed " + elipsed + " ms)");
    }


    // ===================================================
    // Private
    // ===================================================

    private void clean(Context context, File workingDir, File archive, long mNoteId) {
        // Errors while cleaning are swallowed, so the original exception still reaches
        // onExceptionOccurred.
        try {
            // An id of zero or below, including the -1 default, means no note was created, so
            // nothing is deleted.
            if (mNoteId > 0) {
                NoteStore.Notebooks.deleteNote(context, mNoteId);
            }
            if (workingDir != null) {
                if (workingDir.exists()) {
                    FileUtils.deleteDir(workingDir.getAbsolutePath());
                }
            }
            // restore passes null here, so this path never deletes the archive file.
            if (archive != null) {
                if (archive.exists()) {
                    archive.delete();
                }
            }
        } catch (Exception e) {
            // IGNORE
        }
    }

}
