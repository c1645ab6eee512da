/*
 * Creates Outlook calendar events and posts them as JSON to the Microsoft Graph events endpoint
 * from a background AsyncTask. An event's time comes either from fixed date strings or from a date
 * plus a time phrase found in free text. Each public add method builds an OutlookAddAsyncTask and
 * starts it. Its doInBackground turns the task's start and end Calendars into a JSON body and
 * hands the bytes to connect. connect sends the body with the stored Microsoft access token and
 * may send it a second time: after a successful silent login on 401, or at once on 503. Responses
 * 200 to 202 show a toast on the main thread.
 */
package kr.dravevel.neonote.calendar;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.adobe.creativesdk.foundation.internal.utils.Util;
import com.microsoft.identity.client.AuthenticationCallback;
import com.microsoft.identity.client.AuthenticationResult;
import com.microsoft.identity.client.exception.MsalException;
import com.onedrive.sdk.concurrency.SimpleWaiter;

import java.io.OutputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import kr.dravevel.neonote.R;
import kr.dravevel.neonote.one.MsGraphCtrl;
import kr.dravevel.neonote.util.PrefHelper;
import kr.dravevel.sdk.util.NLog;

import org.json.JSONObject;

public class OutlookCalendarCtrl {

  /**
   * Graph v1.0 events collection of the signed-in user; every event is POSTed here.
   */
  private String outlookUrl = "https://graph.microsoft.com/v1.0/me/events";

  /**
   * Used for preferences (token and account id), the silent login and the success toast.
   */
  private Context mContext;

  private static OutlookCalendarCtrl mOutlookCalendarCtrl;



  public OutlookCalendarCtrl( Context context ) {
    mContext = context;
  }

  /**
   * Creates the shared instance on the first call only; later calls return it unchanged and ignore
   * their context argument.
   */
  public static OutlookCalendarCtrl getInstance( Context context ) {

    if( mOutlookCalendarCtrl == null ) mOutlookCalendarCtrl = new OutlookCalendarCtrl( context );

    return mOutlookCalendarCtrl;
  }

  /**
   * The arguments map by position onto the task constructor whose parameters are text, year,
   * month, day and the text searched for a time.
   */
  public void outlookCalenderAdd(String subject, String startDate, String endDate, String content, String localeRegion) {
    OutlookAddAsyncTask calendarAddAsyncTask = new OutlookAddAsyncTask( subject, startDate, endDate, content, localeRegion );

    // On API 11 and above, tasks go to the thread pool so several uploads can run at once; older
    // versions fall back to plain execute().
    if( Build.VERSION.SDK_INT >= 11 ) calendarAddAsyncTask.executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR );
    else calendarAddAsyncTask.execute();
  }

  /**
   * Takes date strings in yyyyMMdd or yyyyMMddHH form; see the three-argument task constructor.
   */
  public void outlookCalenderAdd(String text, String startDate, String endDate) {
    OutlookAddAsyncTask calendarAddAsyncTask = new OutlookAddAsyncTask( text, startDate, endDate );

    if( Build.VERSION.SDK_INT >= 11 ) calendarAddAsyncTask.executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR );
    else calendarAddAsyncTask.execute();
  }

  /**
   * Returns the time phrase found in the text, lower-cased, or "" when none is found; null input
   * throws.
   */
  public static String parseTime(String content) {

    return parseTime2( content );
  }

  /**
   * Tries four patterns in a fixed order and returns the first pattern's match, so a full range
   * beats a partial one. For example, "meet 3-5pm" fails the first pattern and yields "3-5pm" from
   * the second.
   */
  private static String parseTime2( String content ) {
    String contentLowerCase = content.toLowerCase();
    // A range with am/pm on both sides, as in "10am - 11:30am"; "-" or "_" separates the ends, and
    // a single optional space may follow each part.
    Pattern timeRangePattern = Pattern.compile( "(([0-9]{1,2}):|)([0-9]{1,2})(\\s|)(am|pm)(\\s|)(-|_)(\\s|)(([0-9]{1,2}):|)([0-9]{1,2})(\\s|)(am|pm)" );
    // A range with am/pm only after the end time, as in "3-5pm".
    Pattern timeRangePattern2 = Pattern.compile( "((\\s|)([0-9]{1,2}):|)([0-9]{1,2})(\\s|)(-|_)(\\s|)(([0-9]{1,2}):|)([0-9]{1,2})(\\s|)(am|pm)" );
    // A range with am/pm only after the start time, as in "9am-11".
    Pattern timeRangePattern3 = Pattern.compile( "(([0-9]{1,2}):|)([0-9]{1,2})(\\s|)(am|pm)(\\s|)(-|_)(\\s|)(([0-9]{1,2}):|)([0-9]{1,2})" );

    // A single time with am/pm, as in "7:30 pm".
    Pattern timePattern = Pattern.compile( "(([0-9]{1,2}):|)([0-9]{1,2})(\\s|)(am|pm)" );
    // find() keeps looping, so the last match in the text wins over earlier ones.
    Matcher matcher = timeRangePattern.matcher( contentLowerCase );
    String foundTime = "";
    while( matcher.find() ) foundTime = matcher.group();

    if( foundTime.length() != 0 ) return foundTime;

    matcher = timeRangePattern2.matcher( contentLowerCase );
    foundTime = "";
    while( matcher.find() ) foundTime = matcher.group();

    if( foundTime.length() != 0 ) return foundTime;

    matcher = timeRangePattern3.matcher( contentLowerCase );
    foundTime = "";
    while( matcher.find() ) foundTime = matcher.group();

    if( foundTime.length() != 0 ) return foundTime;

    matcher = timePattern.matcher( contentLowerCase );
    foundTime = "";
    while( matcher.find() ) foundTime = matcher.group();

    if( foundTime.length() != 0 ) return foundTime;

    return "";

  }

  /**
   * Holds one event's data between construction on the caller's thread and the network send in
   * doInBackground. When startCal is set by the constructor, the text is never scanned for a time.
   */
  private class OutlookAddAsyncTask extends AsyncTask<Void, Integer, Void> {
    private String engText;
    private String text;
    /**
     * Filled only by the five-argument constructor, where they stay 0 if parsing fails; addEvent
     * uses them only when startCal is still null.
     */
    private int year = 0;
    private int month = 0;
    private int day = 0;

    /**
     * When true, addEvent resets both calendars to whole days and keeps the full subject.
     */
    private boolean isAllDay = false;

    private Calendar startCal = null;
    private Calendar endCal = null;

    private boolean isContinueDateSchedule = false;

    /**
     * Both strings need at least 8 characters, or substring throws. A 10-character string adds an
     * hour in its last two digits. If either string has no hour, the event becomes all-day.
     */
    public OutlookAddAsyncTask( String text, String startDate, String endDate ) {

      this.text = text;

      if( !startDate.substring( 0, 8 ).equals( endDate.substring( 0, 8 ) ) && endDate.length() == 8 && startDate.length() == 8 ) isContinueDateSchedule = true;

      String strYear = startDate.substring( 0, 4 );
      String strMonth = startDate.substring( 4, 6 );
      String strDay = startDate.substring( 6, 8 );

      String strHour;

      int year2 = 0;
      int month2 = 0;
      int day2 = 0;

      // A parse failure is only logged, so the fields keep the values parsed before it (0 at
      // first).
      try {
        year2 = Integer.parseInt( strYear );
        month2 = Integer.parseInt( strMonth );
        day2 = Integer.parseInt( strDay );
      } catch( Exception e ) {
        e.printStackTrace();
      }

      int hour_start = 0;

      // set(y, m, d) keeps the current time of day; the later sets overwrite hour through
      // millisecond.
      startCal = Calendar.getInstance( TimeZone.getDefault() );
      startCal.set( year2, month2 - 1, day2 );

      // For example, a start string ending in "14" gives 14:00:00.000.
      if( startDate.length() == 10 ) {
        strHour = startDate.substring( 8, 10 );

        try {
          hour_start = Integer.parseInt( strHour );
        } catch( Exception e ) {
          e.printStackTrace();
        }
        startCal.set( Calendar.HOUR_OF_DAY, hour_start );
        startCal.set( Calendar.MINUTE, 0 );
        startCal.set( Calendar.SECOND, 0 );
        startCal.set( Calendar.MILLISECOND, 0 );
      } else {

        isAllDay = true;

        startCal.set( Calendar.HOUR_OF_DAY, 0 );
        startCal.set( Calendar.MINUTE, 0 );
        startCal.set( Calendar.SECOND, 0 );
        startCal.set( Calendar.MILLISECOND, 0 );
      }

      // The end date is parsed the same way, reusing year2, month2 and day2.
      strYear = endDate.substring( 0, 4 );
      strMonth = endDate.substring( 4, 6 );
      strDay = endDate.substring( 6, 8 );

      try {
        year2 = Integer.parseInt( strYear );
        month2 = Integer.parseInt( strMonth );
        day2 = Integer.parseInt( strDay );
      } catch( Exception e ) {
        e.printStackTrace();
      }

      endCal = Calendar.getInstance( TimeZone.getDefault() );
      endCal.set( year2, month2 - 1, day2 );

      // If the end hour fails to parse, hour_start still holds the start hour and is used instead.
      if( endDate.length() == 10 ) {
        strHour = endDate.substring( 8, 10 );

        try {
          hour_start = Integer.parseInt( strHour );
        } catch( Exception e ) {
          e.printStackTrace();
        }

        // The end hour is treated as the whole last hour, so an end ending in "14" gives 15:00.
        endCal.set( Calendar.HOUR_OF_DAY, hour_start + 1 );
        endCal.set( Calendar.MINUTE, 0 );
        endCal.set( Calendar.SECOND, 0 );
        endCal.set( Calendar.MILLISECOND, 0 );

      } else {

        isAllDay = true;

        // With lenient Calendar, hour 24 rolls over to midnight of the next day.
        endCal.set( Calendar.HOUR_OF_DAY, 24 );
        endCal.set( Calendar.MINUTE, 0 );
        endCal.set( Calendar.SECOND, 0 );
        endCal.set( Calendar.MILLISECOND, 0 );
      }
    }

    /**
     * The date is fixed here; the time of day comes later from engText in addEvent.
     */
    public OutlookAddAsyncTask( String text, String strYear, String strMonth, String strDay, String engText ) {
      this.text = text;
      this.engText = engText;

      try {
        this.year = Integer.parseInt( strYear );
        this.month = Integer.parseInt( strMonth );
        this.day = Integer.parseInt( strDay );
      } catch( Exception e ) {
        e.printStackTrace();
      }
    }

    @Override protected Void doInBackground( Void... params ) {

      // engText is null on the three-argument path; that is harmless there because startCal is
      // already set, so parseTime is skipped.
      JSONObject obj = addEvent( text, engText );

      NLog.d( "OutlookAddAsyncTask obj=" + obj.toString() );
      connect( outlookUrl, obj.toString().getBytes() );
      return null;

    }

    /**
     * Returns the Graph event JSON. On a JSON error it returns whatever fields were put before the
     * failure.
     */
    private JSONObject addEvent( String summary, String engText ) {

      // subject with the recognized time text removed; used for timed events
      String summaryWithoutTime = summary;

      // startCal is null only on the five-argument path; here a date and time are built from year,
      // month, day and engText.
      if( startCal == null ) {

        startCal = Calendar.getInstance( TimeZone.getDefault() );
        startCal.set( year, month - 1, day );
        startCal.set( Calendar.SECOND, 0 );
        startCal.set( Calendar.MILLISECOND, 0 );

        endCal = Calendar.getInstance( TimeZone.getDefault() );
        // The end starts equal to the start; its hour is set later or shifted below.
        endCal.setTimeInMillis( startCal.getTimeInMillis() );

        String timeData = OutlookCalendarCtrl.parseTime( engText );

        // With no time phrase, the event is all-day.
        if( timeData.length() == 0 ) {
          isAllDay = true;
        } else {

          String summaryLowerCase = summary.toLowerCase();

          if( summaryLowerCase.contains( timeData ) ) {
            // Looks up the phrase's position in the lower-cased subject and cuts the same span
            // from the original, then replace removes every occurrence of that exact text.
            summaryWithoutTime = summary.replace( summary.substring( summaryLowerCase.indexOf( timeData ), summaryLowerCase.indexOf( timeData ) + timeData.length() ), "" );
          }

          // Normalises "3 - 5pm" to "3?5pm" so that "?" alone splits the start from the end.
          timeData = timeData.replaceAll( " ", "" ).replaceAll( "(_|-)", "?" );

          int hour_start = 0;
          int hour_end = 0;
          int minute_start = 0;
          int minute_end = 0;

          String time_start = "";
          String time_end = "";

          // 0: unspecified, 1: am, 2: pm
          int ampm_start = 0;
          int ampm_end = 0;

          if( timeData.contains( "?" ) ) {
            time_end = timeData.substring( timeData.indexOf( "?" ) + 1, timeData.length() );
            time_start = timeData.substring( 0, timeData.indexOf( "?" ) );
          } else {
            time_start = timeData;
            time_end = "";
          }

          if( time_start.contains( "pm" ) ) ampm_start = 2;
          else if( time_start.contains( "am" ) ) ampm_start = 1;
          else ampm_start = 0;

          if( time_end.contains( "pm" ) ) ampm_end = 2;
          else if( time_end.contains( "am" ) ) ampm_end = 1;
          else ampm_end = 0;

          // One am/pm applies to both ends. For example, "3?5pm" gives ampm 2 for both, so the
          // start becomes 15 and the end 17.
          if( ampm_start == 0 && ampm_end != 0 ) ampm_start = ampm_end;
          if( ampm_end == 0 && ampm_start != 0 ) ampm_end = ampm_start;

          time_start = time_start.replaceAll( "(am|pm)", "" );
          time_end = time_end.replaceAll( "(am|pm)", "" );

          try {

            if( time_start.contains( ":" ) ) {
              hour_start = Integer.parseInt( time_start.substring( 0, time_start.indexOf( ":" ) ) );
              minute_start = Integer.parseInt( time_start.substring( time_start.indexOf( ":" ) + 1, time_start.length() ) );
            } else if( time_start.contains( "：" ) ) {
              // Also accepts the full-width colon, but for the start time only.
              hour_start = Integer.parseInt( time_start.substring( 0, time_start.indexOf( "：" ) ) );
              minute_start = Integer.parseInt( time_start.substring( time_start.indexOf( "：" ) + 1, time_start.length() ) );
            } else {
              hour_start = Integer.parseInt( time_start );
            }
            // Converts to 24-hour time: 12pm stays 12, 12am becomes 0, and any other pm hour adds
            // 12.
            if( ampm_start == 2 && hour_start != 12 ) {
              hour_start = hour_start + 12;
            } else if( ampm_start == 1 && hour_start == 12 ) hour_start = 0;

            // With no end time, hour_end stays 0 here; the end is reset to start plus one hour
            // below.
            if( time_end.length() > 0 ) {

              if( time_end.contains( ":" ) ) {
                hour_end = Integer.parseInt( time_end.substring( 0, time_end.indexOf( ":" ) ) );
                minute_end = Integer.parseInt( time_end.substring( time_end.indexOf( ":" ) + 1, time_end.length() ) );
              } else {
                hour_end = Integer.parseInt( time_end );
              }
            }
            if( ampm_end == 2 && hour_end != 12 ) {
              hour_end = hour_end + 12;
            } else if( ampm_end == 1 && hour_end == 12 ) hour_end = 0;

            // Out-of-range values such as "13pm" (hour 25) make the event all-day instead of
            // letting Calendar roll the date over.
            if( hour_start < 24 && hour_end < 24 && minute_start < 60 && minute_end < 60 ) {

              startCal.set( Calendar.HOUR_OF_DAY, hour_start );
              startCal.set( Calendar.MINUTE, minute_start );

              endCal.set( Calendar.HOUR_OF_DAY, hour_end );
              endCal.set( Calendar.MINUTE, minute_end );

              if( time_end.length() > 0 ) {
                // If a range ends before it starts, it crosses midnight. For example, "11pm?1am"
                // gives start 23 and end 1, so the end moves to the next day.
                if( hour_start > hour_end || ( hour_start == hour_end && minute_start > minute_end ) ) {
                  endCal.add( Calendar.DATE, 1 );
                }
              }
            } else {
              isAllDay = true;
            }
          } catch( Exception e ) {
            e.printStackTrace();
          }

          // A single time gives a one-hour event. If the hour is 23, the lenient Calendar rolls
          // the end past midnight.
          if( time_end.length() == 0 ) {
            endCal.setTimeInMillis( startCal.getTimeInMillis() );
            endCal.set( Calendar.HOUR_OF_DAY, startCal.get( Calendar.HOUR_OF_DAY ) + 1 );
          }

        }
      }

      JSONObject jsonObject = new JSONObject();

      try {

        // All-day events run from midnight to the following midnight (hour 24 rolls over) and keep
        // the full subject text.
        if( isAllDay ) {

          startCal.set( Calendar.HOUR_OF_DAY, 0 );
          startCal.set( Calendar.MINUTE, 0 );
          startCal.set( Calendar.SECOND, 0 );
          startCal.set( Calendar.MILLISECOND, 0 );

          endCal.set( Calendar.HOUR_OF_DAY, 24 );
          endCal.set( Calendar.MINUTE, 0 );
          endCal.set( Calendar.SECOND, 0 );
          endCal.set( Calendar.MILLISECOND, 0 );

          jsonObject.put( "Subject", summary );
        } else {
          jsonObject.put( "Subject", summaryWithoutTime );
        }

        JSONObject startObj = new JSONObject();

        // The time is formatted as local wall-clock time with no offset; the zone goes in the
        // separate TimeZone field.
        SimpleDateFormat sdf = new SimpleDateFormat( "yyyy-MM-dd'T'HH:mm:ss", Locale.US );

        startObj.put( "DateTime", sdf.format( startCal.getTime() ) );
        // The time zone is the device default, since both Calendars came from
        // TimeZone.getDefault().
        startObj.put( "TimeZone", startCal.getTimeZone().getID() );
        jsonObject.put( "Start", startObj );

        JSONObject endObj = new JSONObject();
        endObj.put( "DateTime", sdf.format( endCal.getTime() ) );
        endObj.put( "TimeZone", endCal.getTimeZone().getID() );
        jsonObject.put( "End", endObj );

        jsonObject.put( "IsAllDay", isAllDay );
        // A reminder 240 minutes (4 hours) before the start.
        jsonObject.put( "ReminderMinutesBeforeStart", 240 );

      } catch( Exception e ) {
        e.printStackTrace();
      }

      return jsonObject;
    }

  }

  /**
   * Must run off the main thread: it does blocking network I/O and may wait for the silent login
   * callback. Exceptions are only logged, and the connection is always closed in finally.
   */
  private void connect( String strUrl, byte[] params ) {
    HttpsURLConnection conn = null;
    try {
      URL url = new URL( strUrl );
      conn = (HttpsURLConnection) url.openConnection();
      conn.setRequestMethod( "POST" );
      conn.setDoOutput( true );

      OutputStream os;
      if( params != null ) {
        conn.setRequestProperty( "Content-Type", "application/json" );
      }

      // The token is read from preferences for each request.
      conn.setRequestProperty( "Authorization", "Bearer " + PrefHelper.getInstance( mContext ).getMSAccessToken() );

      // The body is written after connect(); getResponseCode below sends it and reads the status.
      conn.connect();
      if( params != null ) {

        os = conn.getOutputStream();
        os.write( params );
        os.flush();
        os.close();

      }

      int responseCode = conn.getResponseCode();
      NLog.d( "OneNoteAsync connect url=" + strUrl + ",responseCode=" + responseCode );
      conn.getResponseMessage();

      // A one-element array, so that the anonymous login callback can set the flag.
      final boolean[] retry = { false };
      if( responseCode == 401 ) {

        // The waiter blocks this thread until one of the three callbacks signals.
        SimpleWaiter loginSilentWaiter = new SimpleWaiter();

        if( mContext == null ) {
          NLog.d( "loginAndBuildClient failure mContext = null!! " );
          retry[0] = false;
        } else {
          String sessionId = PrefHelper.getInstance( mContext ).getMsAccountIdentifier();

          // With no stored account identifier, there is no login attempt and no retry.
          if( sessionId != null ) {

            MsGraphCtrl.getInstance( mContext ).silentLogin( sessionId, new AuthenticationCallback() {
              @Override public void onSuccess( AuthenticationResult authenticationResult ) {
                NLog.d( "silentLogin success" );
                NLog.d( "silentLogin success getUser :getName=" + authenticationResult.getAccount().getUsername() );
                PrefHelper.getInstance( Util.getContext() ).setAuthMsa( true );

                // Only a successful silent login leads to a second request; onError and onCancel
                // just release the waiter.
                retry[0] = true;

                loginSilentWaiter.signal();

              }

              @Override public void onError( MsalException exception ) {
                NLog.d( "silentLogin onError :" + exception.getMessage() );

                exception.printStackTrace();

                loginSilentWaiter.signal();
              }

              @Override public void onCancel() {
                NLog.d( "silentLogin onCancel " );
                loginSilentWaiter.signal();
              }
            } );

            // block until the silent login callback has finished
            loginSilentWaiter.waitForSignal();

          }
        }

      } else if( responseCode == 503 ) {
        // A 503 is retried once, right away, with no delay.
        retry[0] = true;
      }

      if( retry[0] ) {

        NLog.d( "OneNoteAsync retry connect url=" + strUrl );

        conn.disconnect();

        // A fresh connection is needed because a request cannot be sent twice on the first one.
        // The token is read from preferences again instead of reusing the first header value.
        url = new URL( strUrl );
        conn = (HttpsURLConnection) url.openConnection();
        conn.setDoOutput( true );
        conn.setRequestMethod( "POST" );

        if( params != null ) {
          conn.setRequestProperty( "Content-Type", "application/json" );
        }

        conn.setRequestProperty( "Authorization", "Bearer " + PrefHelper.getInstance( mContext ).getMSAccessToken() );

        conn.connect();

        if( params != null ) {
          os = conn.getOutputStream();
          os.write( params );
          os.flush();
          os.close();

        }

        responseCode = conn.getResponseCode();
      }

      // Only the final response counts: after a retry, this is the second request's status.
      if( responseCode == 200 || responseCode == 201 || responseCode == 202 ) {

        // Toast has to be shown from a Looper thread, so it is posted to the main looper.
        Handler h = new Handler( Looper.getMainLooper() );
        h.post( new Runnable() {
          @Override public void run() {
            Toast.makeText( mContext, mContext.getString( R.string.calender_upload_schedule ), Toast.LENGTH_SHORT ).show();
          }
        } );
      }

      NLog.d( "OneNoteAsync responseCode :" + responseCode );

    } catch( Exception e ) {
      e.printStackTrace();
    } finally {
      if( conn != null ) conn.disconnect();
    }
  }

}
