/*
 * Holds the working state for one notebook during a drive transfer: its metadata, one data file,
 * and lists of preview and cover files. Each list has a count of files and a count already
 * handled, and processType records which of the three kinds of file is being worked on.
 */
package kr.dravevel.neonote.drive;

import java.io.File;
import java.util.ArrayList;

public class LocalNoteBookFileInfo {
    public long               noteId;
    public int                noteType;
    public int                pageCount        = 0;
    public int                audioCount       = 0;
    public long               createTime       = 0;
    public long               lastModifiedTime = 0;
    public int                coverNumber      = 0;
    public String             title;
    public String             rawData;
    /**
     * Starts at the data stage and takes one of the three TYPE_NOTEBOOKFILE constants below.
     */
    public int                processType      = TYPE_NOTEBOOKFILE_DATA;

    public String             folderDriveId;
    public File               dataBuffer;

    public int                countPreview     = 0; // Preview 파일 개수
    public int                processNumPreview= 0; // 처리한 파일 수

    public int                countCover       = 0; // Cover 파일 개수
    public int                processNumCover  = 0; // 처리한 파일 수

    public ArrayList<File>    previewBufferList= new ArrayList<File>();
    public ArrayList<File>    coverBufferList  = new ArrayList<File>();

    public static final int   TYPE_NOTEBOOKFILE_DATA    = 0;
    public static final int   TYPE_NOTEBOOKFILE_PREVIEW = 1;
    public static final int   TYPE_NOTEBOOKFILE_COVER   = 2;

    public LocalNoteBookFileInfo(long noteId) {
        this.noteId = noteId;
        // The title defaults to the id as text, so note 42 is titled "42" until it is set
        // otherwise.
        this.title = noteId + "";
    }
}
