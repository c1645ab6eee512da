/*
 * Copies a notebook's voice memo recordings into an Audio folder under the backup directory and
 * writes a .ameta XML file beside each copy. execute runs exportAudio, which reads the distinct
 * recording paths for the notebook from voice_memos. For each .wav or .m4a path it calls
 * createAudioBackupArchive and then reports progress. The archive step relies on the
 * page-id-to-sequence map given to the constructor, and pages missing from it get no VoiceMemo
 * entry. The returned Integer comes from getVmCount, not from the number of files copied.
 */
package kr.dravevel.neonote.backup.tasks;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Xml;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;

import kr.dravevel.neonote.audio.FileCtrl;
import kr.dravevel.neonote.backup.BackupTask;
import kr.dravevel.neonote.backup.IBackupTaskListener;
import kr.dravevel.neonote.backup.exceptions.CanceledException;
import kr.dravevel.neonote.provider.NoteProvider;
import kr.dravevel.neonote.provider.NoteStore;
import kr.dravevel.neonote.util.FileUtils;
import kr.dravevel.sdk.util.NLog;

import org.xmlpull.v1.XmlSerializer;

/**
 * 음성 파일 백업 Task
 */
public class BackupAudioTask extends BackupTask<Object, Integer> {

    /**
     * Value returned by getTaskId to identify this task.
     */
    public final static int TASK_ID = 4;
    private ArrayList<Long> mPages = new ArrayList<Long>();
    private long mNotebookId;
    private File mTargetDir;
    /**
     * Maps database page ids to the page sequence strings written into .ameta files; pages absent
     * from the map are left out of the metadata.
     */
    private HashMap<Long, String> mPageId2PageSeq;
    public static final boolean SKIP_IF_FILE_NOT_EXISTS = true;

    public BackupAudioTask(Context context, IBackupTaskListener listener,
                           long notebookId, File targetDir,
                           HashMap<Long, String> pageId2PageSeq) {
        super(context, listener);
        mNotebookId = notebookId;
        mTargetDir = targetDir;
        mPageId2PageSeq = pageId2PageSeq;
    }

    @Override
    public Integer execute(Object... params) throws Exception {
        NLog.d("[BackupRestore/BackupAudioTask] execute");
        return exportAudio(mContext, mTargetDir, mPageId2PageSeq);
    }

    /**
     * Returns one AudioFile per distinct path among voice memos whose page belongs to the
     * notebook. By SQLite's bare-column rule, page_id comes from the row holding MIN(_id). The
     * cursor is closed in finally even if the query throws, and an empty list means no recordings.
     */
    private ArrayList<AudioFile> getAudioFiles(long notebookId) {
        ArrayList<AudioFile> ret = new ArrayList<AudioFile>();
        SQLiteDatabase sd = null;
        Cursor cursor = null;
        String query = "Select path, page_id, MIN(_id) From voice_memos WHERE page_id in (select _id from pages where notebook_id = " + notebookId + ") GROUP BY path";
        try {
            sd = NoteProvider.getDBHelper().getReadableDatabase();
            cursor = sd.rawQuery(query, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    ret.add(new AudioFile(cursor.getLong(1), cursor.getString(0)));
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return ret;
    }

    /**
     * Asks NoteStore for the notebook's voice memo file count; exportAudio returns this as the
     * task result on both of its return paths.
     */
    public int getVmCount(long notebookId) {
        return NoteStore.VoiceMemos.getVoiceMemoFileCount(mContext.getContentResolver(), notebookId);
    }

    private int exportAudio(Context context, File targetDir, HashMap<Long, String> pageId2PageSeq)
            throws CanceledException, FileNotFoundException, IOException {
        // Creates <targetDir>/Audio when it is missing; every copy and .ameta lands there.
        File audioDir = new File(targetDir.getAbsoluteFile() + File.separator + "Audio");
        if (!audioDir.exists()) {
            audioDir.mkdirs();
        }

        ArrayList<AudioFile> audioFiles = getAudioFiles(mNotebookId);
        // With no recordings, progress is still reported as complete (1 of 1) before returning.
        if (audioFiles == null || audioFiles.size() <= 0) {
            notifyProgress(1, 1);
            return getVmCount(mNotebookId);
        }

        for (int i = 0; i < audioFiles.size(); i++) {
            AudioFile audioFile = audioFiles.get(i);

            // Only .wav and .m4a paths are copied; other paths still advance progress.
            if (audioFile.getFilePath().endsWith(".wav") || audioFile.getFilePath().endsWith(".m4a")) {
                createAudioBackupArchive(context, audioFile, audioDir);
            }

            // Progress is reported before the index advances, so 3 files give (0,3), (1,3), (2,3),
            // then (3,3) after the loop.
            notifyProgress(i, audioFiles.size());
        }
        notifyProgress(audioFiles.size(), audioFiles.size());
        return getVmCount(mNotebookId);
    }

    /**
     * 오디오의 백업 Archive를 생성한다.
     *
     * @param context
     * @param audioFile
     * @param targetDir
     * @throws FileNotFoundException
     * @throws IOException
     */
    private void createAudioBackupArchive(Context context, AudioFile audioFile, File targetDir) throws FileNotFoundException, IOException {
        // A recording whose file no longer exists is skipped silently, with no copy and no .ameta.
        File audio = new File(audioFile.getFilePath());
        if (!audio.exists()) {
            return;
        }

        // May be null when the page is not in the map; it is passed to makeAudioBackupFileName as
        // is.
        String pageIdStr = mPageId2PageSeq.get(audioFile.getPageId());

        String fileName = makeAudioBackupFileName(audio.getName(), pageIdStr);
        File dest = new File(targetDir.getAbsoluteFile() + File.separator + fileName);

        FileUtils.copyFile(audio, dest);

        File ameta;
        // The .ameta sits beside the copy; only the trailing extension is swapped, e.g.
        // /b/Audio/x.m4a becomes /b/Audio/x.ameta.
        if (dest.getAbsolutePath().endsWith(".wav"))
            ameta = new File(dest.getAbsolutePath().replaceAll("\\.wav$", ".ameta"));
        else
            ameta = new File(dest.getAbsolutePath().replaceAll("\\.m4a$", ".ameta"));

        // time[0] and time[1] bound the page-time lookup below, and time[0] is also the TimeStamp
        // of the first entry.
        long[] time = FileCtrl.getTime(audio, context);

        ArrayList<Long> list = NoteStore.Pages.getPageTimesIdsInRange(context.getContentResolver(), time[0], time[1]);
        long t_Stamp = time[0];
        long pageId = audioFile.getPageId();
        int count = list.size();
        if (ameta.exists()) {
            ameta.delete();
        }

        // Builds the whole document in memory as an AudioMetaFile element with version 0001,
        // holding one empty VoiceMemo element with TimeStamp and pageId per matched page, then
        // writes it out.
        XmlSerializer serializer = Xml.newSerializer();

        StringWriter writer = new StringWriter();
        serializer.setOutput(writer);
        serializer.startDocument("UTF-8", true);
        serializer.startTag("", "AudioMetaFile");
        serializer.attribute("", "version", "0001");

        // The recording's own page comes first at the start time, but only if it has a sequence in
        // the map.
        String pageSeq = mPageId2PageSeq.get(pageId);
        if (pageSeq != null) {
            mPages.add(pageId);

            serializer.startTag("", "VoiceMemo");
            serializer.attribute("", "TimeStamp", Long.toString(t_Stamp));
            serializer.attribute("", "pageId", pageSeq);
            serializer.endTag("", "VoiceMemo");
        }

        // list holds (timestamp, pageId) pairs
        for (int i = 0; i < count / 2; i++) {
            // An odd list size drops the last unpaired value, e.g. 5 items give two iterations.
            t_Stamp = list.get(2 * i);
            long pid = list.get(2 * i + 1);
            String pageSequence = mPageId2PageSeq.get(pid);
            // Pages with no sequence in the map get no entry.
            if (pageSequence == null) {
                continue;
            }
            serializer.startTag("", "VoiceMemo");
            serializer.attribute("", "TimeStamp", Long.toString(t_Stamp));
            serializer.attribute("", "pageId", pageSequence);
            serializer.endTag("", "VoiceMemo");
        }
        serializer.endTag("", "AudioMetaFile");
        serializer.endDocument();

        String dataWrite = writer.toString();

        // Replaces any earlier .ameta; the stream is closed even if the write throws.
        FileOutputStream fos = new FileOutputStream(ameta);
        try {
            fos.write(dataWrite.getBytes());
        } finally {
            fos.close();
        }
    }

    /**
     * Path and page id of one voice_memos row chosen by getAudioFiles.
     */
    private static class AudioFile {
        private long pageId;
        private String filePath;

        private AudioFile(long _pageId, String _filePath) {
            pageId = _pageId;
            filePath = _filePath;
        }

        public long getPageId() {
            return pageId;
        }

        public String getFilePath() {
            return filePath;
        }
    }

    @Override
    public int getTaskId() {
        return TASK_ID;
    }
}
