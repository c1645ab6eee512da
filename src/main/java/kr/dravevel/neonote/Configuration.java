/*
 * Application-wide settings held in static fields. The final flags and timings are fixed at
 * compile time. The non-final connection and developer-mode fields can be changed at run time by
 * any code, and every reader sees the new value.
 */
package kr.dravevel.neonote;

public class Configuration
{
	// for debugging
	public static final boolean DEBUG = false;
	public static final boolean USE_CRASH_REPORT = false ;
	
	public static final int SPLASH_DURATION = 200;
	public static final int BACK_HOME_DELAY = 2000;
	
	// for connection
	public static boolean CONNECTION_TOAST_SHOW = false;
	public static boolean CONNECTION_FORCE_RETRY = false;
	public static boolean DISCONNECT_DIALOG_SHOW = true ;
	
	public static int CONNECT_TRY_COUNT = 0 ;
	
	// for developer mode
	public static boolean DEVELOPER_MODE = false ;
	public static boolean NCODE_CHECKER_MODE = false; 
	
	public static final String DEFAULT_PATH		= "dravevel/temp" ;
}
