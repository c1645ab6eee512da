/*
 * One pending Evernote change: a type code from the constants below, plus the note and page ids it
 * applies to. All three are set together by setUpdateContent and kept in package-private fields.
 */
package kr.dravevel.evernote;

public class UpdateList {
	public static final int NoteTitle = 1;
	public static final int NoteNew = 2;
	public static final int NoteExist = 3;
	public static final int PageNew = 4;
	public static final int PageUpdate = 8;
	public static final int PageDelete = 15;
	public static final int MakingError = 31;
	public static final int UploadLimitFail = 32;
	
	int DataType;
	long noteId;
	long pageId;
	
	public void setUpdateContent(int DataType, long noteId, long pageId){
		this.DataType = DataType;
		this.noteId = noteId;
		this.pageId = pageId;
	}
	
	
}
