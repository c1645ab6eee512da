/*
 * Defines the callbacks for note server tasks: onComplete receives the result and onError the
 * message.
 */
package kr.dravevel.neonote.noteserver;

import android.content.Context;

public interface AsyncNoteServerListener {
	public void onComplete(Context context, Object result);
	public void onError(String result);
}
