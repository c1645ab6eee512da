/*
 * Writes the given text to the debug log under a fixed tag.
 */
package kr.dravevel.evernote;

import android.util.Log;

public class EvernoteSynchResult {
	private static String TAG = "[EvernoteSynchResult] ";
	public static void send(String text){
		Log.d(TAG, TAG + " " + text);
	}
}
