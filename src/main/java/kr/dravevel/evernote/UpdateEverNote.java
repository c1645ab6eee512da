/*
 * Constructing an instance stores the callback in a static field, replacing any callback set
 * earlier.
 */
package kr.dravevel.evernote;

public class UpdateEverNote {
	public static IEvernoteCallback callback = null;

    public UpdateEverNote(IEvernoteCallback cb) {
    	UpdateEverNote.callback = cb;
	}
}
