/*
 * Schedules and cancels the daily diary reminder, and removes posted notifications by id. The
 * reminder is a repeating alarm that broadcasts INTENT_ALARM_BROADCAST to this app's own package.
 */
package kr.dravevel.neonote.diary;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;

public class AlarmSetter {
	private static final String TAG = "[diary/AlarmSetter]";
	public static String INTENT_ALARM_BROADCAST = "kr.dravevel.neonote.diary.AlarmBroadcast";
	
	/**
	 * Base notification id; the receiver adds a per-reservation offset to it.
	 */
	public static final int Noti_ID = 546;
	private static final long MILLIS_DAY = 24L * 60L * 60L * 1000L;
	
	@SuppressLint("SimpleDateFormat")
	public static void setAlarm(Context context, int hour, int min)
	{
		Log.i(TAG, "setAlarm()");
		AlarmManager am = ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
		// Request code 0 with this action and package must match cancelAlarm's, because the system
		// finds the pending intent to cancel by that equality.
		PendingIntent sender = PendingIntent.getBroadcast(context, 0, new Intent( INTENT_ALARM_BROADCAST).setPackage(context.getPackageName()), 0);
		
	    long firstTime = System.currentTimeMillis();
	    SimpleDateFormat  simpleDateFormat     = new SimpleDateFormat("yyyy MM dd HH:mm:ss");
	    Date    date          = new Date(firstTime);
	    Log.d(TAG, TAG+"ScurrentTime: " + simpleDateFormat.format(date));
	    // This only changes the time of today's date. If hour:min has already passed, the first
	    // alarm is moved to the same time tomorrow.
	    date.setHours(hour);
	    date.setMinutes(min);
	    date.setSeconds(0);
	    if (date.getTime() < System.currentTimeMillis()) {
	    	date.setTime(date.getTime() + MILLIS_DAY);
	    }
	    firstTime = date.getTime();
	    Log.d(TAG, TAG + "Set Alarm: " + simpleDateFormat.format(date));
	    
	    // RTC alarms follow wall-clock time and do not wake a sleeping device. After the first
	    // time the alarm repeats every 24 hours.
	    am.setRepeating(AlarmManager.RTC, firstTime, MILLIS_DAY, sender);
	}
	
	public static void cancelAlarm(Context context)
	{
		Log.i(TAG, "cancelAlarm()");
		AlarmManager am = ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
		PendingIntent sender = PendingIntent.getBroadcast(context, 0, new Intent( INTENT_ALARM_BROADCAST).setPackage(context.getPackageName()), 0);
		am.cancel(sender);
		// Cancelling the PendingIntent itself also drops it from the system, not only from the
		// alarm schedule.
		sender.cancel();
	}
	
	public static void cancleNotification(Context context, int noti_id)
	{
		NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);    
	            notificationManager.cancel(noti_id);
	}
}
