package kr.dravevel.evernote;

/**
 * Result of one Evernote store call. type is one of the UpdateList codes; the other arguments are
 * filled as that type needs them.
 */
public interface IEvernoteCallback {
	public void onReceiveEvernoteUpdate(int type, long noteId, long pageId, String noteGuid, String pageGuid, String resHashTag, long ts);
}
