/*
 * Base for the backup and restore steps, and home of their shared file layout. Each step is built
 * with a context and a progress listener and runs through execute. It reports progress via
 * notifyProgress, which turns a false reply from the listener into CanceledException. Static
 * helpers create and clear the tree under external storage (a base dir, then a temp export root
 * holding working dirs and .zip archives) and build working-directory and audio file names. Nested
 * helpers convert pen widths to stored levels and read or write a notebook's NoteInfo.xml.
 */
package kr.dravevel.neonote.backup;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.util.Xml;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import kr.dravevel.neonote.backup.exceptions.CanceledException;
import kr.dravevel.neonote.provider.NoteProvider;
import kr.dravevel.neonote.provider.NoteSQLiteHelper;
import kr.dravevel.neonote.util.Constants;
import kr.dravevel.neonote.util.FileUtils;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

/**
 * Param is the argument type of execute and Return is its result. Subclasses also supply
 * getTaskId, which tags every progress report they send.
 */
public abstract class BackupTask<Param, Return> {
    public static final String COVER_DIRNAME = "cover";
    public static final String DEFAULT_BASE_DIRNAME = "dravevel";
    public static final String DEFAULT_ROOT_DIRNAME = "temp";
    public static final String PAGE_ROOT_DIRNAME = "Data";
    public static final String AUDIO_ROOT_DIRNAME = "Audio";
    public static final String NOTEBOOK_INFO_FILENAME = "NoteInfo.xml";
    public static final String TAG_INFO_FILENAME = "Tag.xml";

    public static final String PAGE_DIR_POSTFIX = ".page_store";
    public static final String NOTEBOOK_DIR_POSTFIX = ".note_store";
    public static final String AUDIO_FILE_1_POSTFIX = ".wav";
    public static final String AUDIO_FILE_2_POSTFIX = ".m4a";

    public static final String ARCHIVE_FILE_POSTFIX = ".zip";
    public static final String AUDIO_INFO_FILE_POSTFIX = ".ameta";
    public static final String PAGE_DATA_FILENAME = "page.data";
    public static final String TAG = "BackupTask";
    public static final char DELIMITER_1 = 'n';
    public static final char DELIMITER_2 = 'e';
    public static final char DELIMITER_3 = 'o';

    protected Context mContext;

    protected IBackupTaskListener mListener;

    public BackupTask(Context context, IBackupTaskListener listener) {
        this.mContext = context;
        this.mListener = listener;
    }

    /**
     * Returns the step's result. Any exception it throws ends the controller's task sequence and
     * sends it into the controller's cleanup.
     */
    public abstract Return execute(Param... param) throws Exception;

    public abstract int getTaskId();

    // ===================================================
    // Statics
    // ===================================================

    public static File getDefaultCoverDir() {
        // Returns base dir/cover, creating it with a single mkdir. A failed mkdir is ignored and
        // the File is returned anyway.
        File dir = getBaseDir();
        File coverDir = null;

        coverDir = new File(dir, COVER_DIRNAME);
        if (!coverDir.exists()) {
            coverDir.mkdir();
        }
        return coverDir;
    }


    public static File getBaseDir() {
        File dir = null;
        // The base directory is the external storage root plus DEFAULT_BASE_DIRNAME. mkdir creates
        // only this last level, so the storage root itself must already exist.
        String sdcardPath = Environment.getExternalStorageDirectory().getAbsolutePath();
        dir = new File(sdcardPath + File.separator + DEFAULT_BASE_DIRNAME);
        if (!dir.exists()) {
            dir.mkdir();
        }
        return dir;
    }


    public static File defaultExportRootDir() {
        File dir = getBaseDir();
        File newDir = null;

        // Working directories and finished .zip archives both live in this temp directory. mkdirs
        // creates any missing parent as well.
        newDir = new File(dir, DEFAULT_ROOT_DIRNAME);
        if (!newDir.exists()) {
            newDir.mkdirs();
        }
        return newDir;
    }


    public static void cleanUpRootDir() {
        // defaultExportRootDir recreates the directory before it is checked, so file is never null
        // here.
        File file = defaultExportRootDir();
        if (file != null && file.exists()) {
            if (!file.isDirectory()) {
                // When the path is a plain file, it is first renamed with the current millis
                // appended, and then the renamed file is deleted.
                File file2 = new File(file.getAbsolutePath() + System.currentTimeMillis());
                file.renameTo(file2);
                file2.delete();
            } else {
                // Removes the whole temp tree, including any finished .zip archives.
                FileUtils.deleteDirectory(file);
            }
        }
    }


    public static void cleanUpWorkDir() {
        File rootDir = BackupTask.defaultExportRootDir();
        File[] files = rootDir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                // dir is the parent being listed, and it is a directory. So every entry whose name
                // does not end in .zip is accepted and passed to deleteDirectory, plain files as
                // well as folders.
                if (!name.endsWith(ARCHIVE_FILE_POSTFIX) && dir.isDirectory()) {
                    return true;
                }
                return false;
            }
        });
        if (files != null && files.length > 0) {
            for (File file : files) {
                FileUtils.deleteDirectory(file);
            }
        }
    }


    public static String makeWorkingDirName(long noteId) {
        // Example: noteId 42 gives "00042_" followed by the 14-digit local timestamp. Two calls
        // for the same note within one second yield the same name, and ids longer than five digits
        // are kept whole.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
        String timeStr = sdf.format(new Date());
        return String.format("%05d", noteId) + "_" + timeStr;
    }


    public static String makeAudioBackupFileName(String src, String date) {
        // Inserts the date after every underscore: src "rec_01.m4a" with date "1234" becomes
        // "rec_1234_01.m4a".
        return src.replace("_", "_" + date + "_");
    }


    public static String makeAudioFileName(String backupedName) {
        // Removes every underscore-wrapped run of exactly four digits, so "rec_1234_01.m4a"
        // becomes "rec_01.m4a". This undoes makeAudioBackupFileName only when the inserted date
        // has four digits and the original name had one underscore.
        backupedName = backupedName.replaceAll("\\_[0-9]{4}\\_", "_");
        return backupedName;
    }


    // ===================================================
    // Helper methods
    // ===================================================

    protected void notifyProgress(int value, int max) throws CanceledException {
        // A false reply from the listener means the user canceled. Throwing stops the running step
        // and lets the controller's catch block clean up.
        if (mListener.onUpdate(getTaskId(), value, max) == false) {
            // CANCELED
            throw new CanceledException();
        }
    }


    /**
     * Returns null while NoteProvider has no helper, so callers must check the result before using
     * it.
     */
    public SQLiteDatabase getDbInstance() {
        NoteSQLiteHelper helper = NoteProvider.getDBHelper();
        if (helper == null) {
            return null;
        }
        return helper.getWritableDatabase();
    }

    // ===================================================
    // Helper classes
    // ===================================================

    public static class ThicknessConverter {
        /**
         * Maps a stored level from 0 to 4 back to its pen width in PEN_THICKNESS_LEVEL_VALUE. Any
         * other level, negative or above 4, falls back to the entry at index 4.
         */
        public static byte restoreBackupValue(byte level) {
            byte penWidth;
            switch (level) {
                case 0:
                    penWidth = Constants.PEN_THICKNESS_LEVEL_VALUE[0];
                    break;
                case 1:
                    penWidth = Constants.PEN_THICKNESS_LEVEL_VALUE[1];
                    break;
                case 2:
                    penWidth = Constants.PEN_THICKNESS_LEVEL_VALUE[2];
                    break;
                case 3:
                    penWidth = Constants.PEN_THICKNESS_LEVEL_VALUE[3];
                    break;
                case 4:
                    penWidth = Constants.PEN_THICKNESS_LEVEL_VALUE[4];
                    break;
                default:
                    penWidth = Constants.PEN_THICKNESS_LEVEL_VALUE[4];
                    break;
            }
            return penWidth;
        }

        public static byte makeBackupValue(byte penWidth) {
            // Each check overwrites level, so the last threshold that penWidth exceeds wins. With
            // ascending thresholds, a width above entry 1 but not above entry 2 gives level 2, and
            // a width at or below entry 0 gives 0. restoreBackupValue maps a level back to a table
            // entry, not to the exact original width.
            byte level = 0;
            level = penWidth > Constants.PEN_THICKNESS_LEVEL_VALUE[0] ? 1 : level;
            level = penWidth > Constants.PEN_THICKNESS_LEVEL_VALUE[1] ? 2 : level;
            level = penWidth > Constants.PEN_THICKNESS_LEVEL_VALUE[2] ? 3 : level;
            level = penWidth > Constants.PEN_THICKNESS_LEVEL_VALUE[3] ? 4 : level;
            return level;
        }
    }

    /**
     * In-memory form of NoteInfo.xml. load fills it from a file and saveToFile writes it back;
     * digitalNoteCoverFile is set only by load and is never written.
     */
    public static class NotebookInfo {
        public int notebookType;
        public int digitalNoteType;
        public String digitalNoteCover;
        public String notebookGuid;
        public int totNoPages;
        public String notebookTitle;
        public long createdDate;
        public long modifiedDate;

        public File digitalNoteCoverFile;

        public void load(File file) throws IOException, XmlPullParserException {
            this.importNoteInfo(file, this);
        }

        public void saveToFile(File dstDir) throws FileNotFoundException, IOException {
            this.saveToFile(dstDir, NOTEBOOK_INFO_FILENAME);
        }


        public void saveToFile(File dstDir, String filename) throws FileNotFoundException, IOException {
            // sanitize
            if (dstDir == null) {
                return;
            }
            if (!dstDir.exists()) {
                if (!dstDir.mkdirs()) {
                    return;
                }
            }
            this.exportNoteInfo(dstDir, filename, this);
        }


        private void exportNoteInfo(File dstDir, String filename, NotebookInfo nb) throws FileNotFoundException, IOException {
            XmlSerializer serializer = Xml.newSerializer();
            StringWriter writer = new StringWriter();

            File file = new File(dstDir.getAbsolutePath() + File.separator + filename);
            // Any existing file is removed before the new content is written.
            if (file.exists()) {
                file.delete();
            }
            // The XML is built fully in memory and written to disk only after endDocument.
            serializer.setOutput(writer);
            serializer.startDocument("UTF-8", true);

            serializer.startTag("", "NoteInfoFile").attribute("", "version", "0001");
            // notebookType is stored under the notebookId element, and importNoteInfo reads it
            // back from that same name.
            serializer.startTag("", "notebookId").text(nb.notebookType + "").endTag("", "notebookId");
            // Concatenating with "" writes a null guid as the text "null"; the same holds for
            // digitalNoteCover below.
            serializer.startTag("", "notebookGuid").text(nb.notebookGuid + "").endTag("", "notebookGuid");
            serializer.startTag("", "totNoPages").text(nb.totNoPages + "").endTag("", "totNoPages");
            serializer.startTag("", "notebookTitle").text(nb.notebookTitle).endTag("", "notebookTitle");
            serializer.startTag("", "createdDate").text(nb.createdDate + "").endTag("", "createdDate");
            serializer.startTag("", "lastModifiedDate").text(nb.modifiedDate + "").endTag("", "lastModifiedDate");

            // 타입 추가.
            serializer.startTag("", "digitalNoteType").text(nb.digitalNoteType + "").endTag("", "digitalNoteType");
            // 표지 추가.
            serializer.startTag("", "digitalNoteCover").text(nb.digitalNoteCover + "").endTag("", "digitalNoteCover");
            // Type is derived: 1 for any positive notebookType, 0 otherwise. importNoteInfo does
            // not read it back.
            serializer.startTag("", "Type").text((nb.notebookType > 0) ? "1" : "0").endTag("", "Type");

            serializer.endTag("", "NoteInfoFile");

            serializer.endDocument();
            FileOutputStream outputStream = new FileOutputStream(file);
            try {
                outputStream.write(writer.toString().getBytes());
            } finally {
                outputStream.close();
            }
        }

        /**
         * Pull-parses the file and routes each text node by the most recent start tag name.
         * Unknown elements such as NoteInfoFile and Type are ignored, and a non-numeric value in a
         * numeric element throws NumberFormatException.
         */
        private void importNoteInfo(File file, NotebookInfo notebookInfo) throws IOException, XmlPullParserException {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser infoParser = factory.newPullParser();

            FileInputStream inputStream = new FileInputStream(file);
            try {
            // A null encoding lets the parser detect it from the XML declaration.
            infoParser.setInput(inputStream, null);

            String name = "";
            int eventType = infoParser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT:
                        break;
                    case XmlPullParser.START_TAG:
                        name = infoParser.getName();
                        break;
                    case XmlPullParser.TEXT:
                        if (name.equals("notebookId")) {
                            notebookInfo.notebookType = Integer.parseInt(infoParser.getText());
                        } else if (name.equals("notebookGuid")) {
                            notebookInfo.notebookGuid = infoParser.getText();
                        } else if (name.equals("totNoPages")) {
                            notebookInfo.totNoPages = Integer.parseInt(infoParser.getText());
                        } else if (name.equals("notebookTitle")) {
                            notebookInfo.notebookTitle = infoParser.getText();
                        } else if (name.equals("createdDate")) {
                            notebookInfo.createdDate = Long.parseLong(infoParser.getText());
                        } else if (name.equals("lastModifiedDate")) {
                            notebookInfo.modifiedDate = Long.parseLong(infoParser.getText());
                        }
                        // 타입 추가.
                        else if (name.equals("digitalNoteType")) {
                            notebookInfo.digitalNoteType = Integer.parseInt(infoParser.getText());
                        }
                        // 표지 추가.
                        else if (name.equals("digitalNoteCover")) {
                            notebookInfo.digitalNoteCover = infoParser.getText();
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        break;
                }
                eventType = infoParser.next();
            }
            } finally {
                inputStream.close();
            }
            // cover file sits next to the info file
            if (notebookInfo.notebookType == 0 && notebookInfo.digitalNoteType == 0) {
                if (notebookInfo.digitalNoteCover != null && !notebookInfo.digitalNoteCover.equals("")) {
                    File coverFile = new File(file.getParent() + File.separator + notebookInfo.digitalNoteCover);
                    // The cover is kept only if its canonical path stays inside that directory. A
                    // name that climbs out with ".." is dropped, and digitalNoteCoverFile stays
                    // null.
                    if (isInsideDir(file.getAbsoluteFile().getParentFile(), coverFile)) {
                        notebookInfo.digitalNoteCoverFile = coverFile;
                    }
                }
            }
        }

        /**
         * Compares canonical paths, which resolves ".." and symbolic links. The trailing separator
         * keeps a sibling such as /x/ab from matching the dir /x/a.
         */
        private static boolean isInsideDir(File dir, File target) throws IOException {
            if (dir == null) {
                return false;
            }
            String base = dir.getCanonicalPath();
            if (!base.endsWith(File.separator)) {
                base = base + File.separator;
            }
            return target.getCanonicalPath().startsWith(base);
        }
    }

}
