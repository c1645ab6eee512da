/*
 * Records which parts of one notebook's Drive transfer failed: the data file, and each preview and
 * cover image by index. Each boolean array is sized by its count and stays null when that count is
 * zero or negative, so callers must check for null before indexing. All flags start false.
 */
package kr.dravevel.neonote.drive;

public class FailReport {
    public String notebookId = "";

    public String folderDriveId;

    public String title = "";

    public boolean dataFail, dataFileNotFound;
    public boolean[] previewFailArray, coverFailArray;
    /**
     * Used only to size the two arrays.
     */
    private int previewCount, coverCount;

    public FailReport(String notebookId, String folderDriveId, String title, int previewCount, int coverCount) {
        this.notebookId = notebookId;
        this.folderDriveId = folderDriveId;
        this.previewCount = previewCount;
        this.coverCount = coverCount;
        this.title = title;

        this.dataFail = false;
        this.dataFileNotFound = false;

        if (this.previewCount > 0) {
            previewFailArray = new boolean[this.previewCount];
            for (int i=0;i<previewFailArray.length;++i) {
                previewFailArray[i] = false;
            }
        }

        if (this.coverCount > 0) {
            coverFailArray = new boolean[this.coverCount];
            for (int i=0;i<coverFailArray.length;++i) {
                coverFailArray[i] = false;
            }
        }
    }
}
