/*
 * Describes one local note or page to be synced. DataType holds one of the constants below, and
 * the fields hold the local ids and the matching OneNote ids.
 */
package kr.dravevel.neonote.one;

public class OneNoteContentInfo {
    public static final int NoteNew = 0x02;
    public static final int NoteExist = 0x03;
    public static final int PageNew = 0x04;
    public static final int PageUpdate = 0x08;

    int DataType;

    long noteId;
    long pageId;
    String bookTitle = "";
    String note_onenote_id;
    String page_onenote_id;
    long date_modified;

    public OneNoteContentInfo(final int type, long noteId, long pageId) {
        this.DataType = type;
        this.noteId = noteId;
        this.pageId = pageId;
    }
}
