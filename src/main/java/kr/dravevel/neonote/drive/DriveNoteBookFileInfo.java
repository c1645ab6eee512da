package kr.dravevel.neonote.drive;

/**
 * One notebook folder on Drive, read back from the folder's properties by AsyncListDrive. The
 * Drive-side twin of LocalNoteBookFileInfo.
 */
public class DriveNoteBookFileInfo {
    public String             title;
    public String             folderDriveId;
    public String             rawData;
    public int                noteType;
    public int                pageCount        = 0;
    public int                audioCount       = 0;
    public long               createTime       = 0;
    public long               lastModifiedTime = 0;
    public long               notebookFileSize = 0;
}
