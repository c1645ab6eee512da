// Stand-in for the pen SDK's log helper (kr.dravevel.sdk.util.NLog): writes to android.util.Log.
package kr.dravevel.sdk.util;

import android.util.Log;

public class NLog {
	private static final String TAG = "NeoNote";

	public static void d(String msg) { Log.d(TAG, String.valueOf(msg)); }
	public static void d(String tag, String msg) { Log.d(tag, String.valueOf(msg)); }
	public static void i(String msg) { Log.i(TAG, String.valueOf(msg)); }
	public static void i(String tag, String msg) { Log.i(tag, String.valueOf(msg)); }
	public static void w(String msg) { Log.w(TAG, String.valueOf(msg)); }
	public static void w(String tag, String msg) { Log.w(tag, String.valueOf(msg)); }
	public static void e(String msg) { Log.e(TAG, String.valueOf(msg)); }
	public static void e(String tag, String msg) { Log.e(tag, String.valueOf(msg)); }
	public static void e(String msg, Throwable t) { Log.e(TAG, String.valueOf(msg), t); }
}
