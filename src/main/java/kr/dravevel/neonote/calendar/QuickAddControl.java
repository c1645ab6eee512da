/*
 * Adds an entry to the user's primary Google Calendar, either from free text with a separate year,
 * month and day, or from a compact start/end date string. A public calenderQuickAdd overload
 * builds an OAuth2 credential and Calendar client from the stored account name and checks a token
 * on a background AuthTokenAsyncTask. On success this object, as that task's listener, launches a
 * QuickAddAsyncTask that builds and inserts the event. The credential and service fields are
 * shared state: once set, later calls skip the token check, and onFail or logout clear both so the
 * next call starts over. A successful insert posts a toast on the main thread.
 */
package kr.dravevel.neonote.calendar;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.GooglePlayServicesAvailabilityException;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.util.Utils;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.util.DateTime;
import com.google.api.services.calendar.Calendar;
import com.google.api.services.calendar.CalendarScopes;
import com.google.api.services.calendar.model.Event;
import com.google.api.services.calendar.model.EventDateTime;
import com.google.api.services.calendar.model.EventReminder;
import com.google.api.services.calendar.model.Setting;
import com.google.api.services.calendar.model.Settings;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

import kr.dravevel.evernote.EvernoteSetting;
import kr.dravevel.neonote.R;
import kr.dravevel.neonote.drive.AsyncResultObject;
import kr.dravevel.neonote.util.PrefHelper;
import kr.dravevel.sdk.util.NLog;

public class QuickAddControl implements CalendarAuthListener{

	/**
	 * Instance returned by getInstance; the public constructor can still create separate instances
	 * with their own credential state.
	 */
	private static QuickAddControl mQuickAddControl;
	
	private Context mContext;

	/**
	 * Null means no client has been set up; calenderQuickAdd uses this to choose between the token
	 * check and a direct insert.
	 */
	private GoogleAccountCredential credential = null;

	/**
	 * Transport and JSON factory reused for every Calendar client this object builds.
	 */
	protected final HttpTransport httpTransport = Utils.getDefaultTransport();
	protected final JsonFactory jsonFactory = Utils.getDefaultJsonFactory();
	
	/**
	 * Calendar API client bound to credential; set and cleared together with it, and read by
	 * QuickAddAsyncTask when it runs.
	 */
	private Calendar service;
	
    private static int AUTH_CODE_REQUEST_CODE = 128;
    private static int REQUEST_CODE_RESOLUTION = 129;

	public QuickAddControl(Context context){
		this.mContext = context;
	}

	/**
	 * The context from the first call is kept; later calls return the same instance whatever
	 * context they pass.
	 */
	public static QuickAddControl getInstance(Context context){
		if(mQuickAddControl == null)
			mQuickAddControl = new QuickAddControl(context);
		return mQuickAddControl;
	}
	
	/**
	 * Clearing both fields makes the next calenderQuickAdd rebuild the client and check a token
	 * again; a QuickAddAsyncTask that has not yet read service will then return without inserting.
	 */
	public void logout(){
		credential = null;
		service = null;
	}
	/**
	 * credential is assigned before the account check and cleared again when a check fails. After a
	 * call that passes, every later call goes straight to the insert task without a token check
	 * until logout.
	 */
	public synchronized void calenderQuickAdd(String quickAddText, String year, String month, String date, String quickAddTextEng){

		// First use or after a failure: build the client from the account name saved in
		// preferences, then verify a token before adding.
		if(credential == null){
			credential = GoogleAccountCredential.usingOAuth2(mContext, Collections.singleton(CalendarScopes.CALENDAR));
			credential.setSelectedAccountName( PrefHelper.getInstance(mContext).getDriveAccountName());
			service = new Calendar.Builder(httpTransport, jsonFactory, credential)
				.setApplicationName(mContext.getResources().getString(R.string.app_name))
				.build();

			// getSelectedAccount is null when the stored name matches no account on the device; in
			// that case, or on a user-resolvable Play services error, both fields are reset so a
			// later call retries the whole setup.
			if (credential.getSelectedAccount() != null && checkGooglePlayServicesAvailable()) {
				getAndUseAuthTokenInAsyncTask(quickAddText, year, month, date, quickAddTextEng);
			} else {
				NLog.d("calenderQuickAdd fail");
				credential = null;
				service = null;
			}
		}else{
			// Client already set up: insert directly without another token check.
			getQuickAddAsyncTask(quickAddText, year, month, date, quickAddTextEng);
		}

	}

	/**
	 * Same setup as the five-argument overload, but for a start/end pair of the form yyyyMMdd or
	 * yyyyMMddHH that QuickAddAsyncTask parses.
	 */
	public synchronized void calenderQuickAdd(String quickAddText, String startDate, String endDate) {
		if(credential == null){
			credential = GoogleAccountCredential.usingOAuth2(mContext, Collections.singleton(CalendarScopes.CALENDAR));
			credential.setSelectedAccountName( PrefHelper.getInstance(mContext).getDriveAccountName());
			service = new Calendar.Builder(httpTransport, jsonFactory, credential)
				.setApplicationName(mContext.getResources().getString(R.string.app_name))
				.build();

			if (credential.getSelectedAccount() != null && checkGooglePlayServicesAvailable()) {
				getAndUseAuthTokenInAsyncTask(quickAddText, startDate, endDate);
			} else {
				NLog.d("calenderQuickAdd fail");
				credential = null;
				service = null;
			}
		}else{
			getQuickAddAsyncTask(quickAddText, startDate, endDate);
		}
	}

    /**
     * Returns false only when the availability status is one the user can resolve; success and any
     * non-resolvable status both return true. Uses the global EvernoteSetting.context rather than
     * mContext.
     */
    private boolean checkGooglePlayServicesAvailable() {

    	int ret = 0;
		ret = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable( EvernoteSetting.context);

		if(GoogleApiAvailability.getInstance().isUserResolvableError(ret)){
			return false;
		}else{
			return true;
		}
    }

	/**
	 * Runs the token check off the main thread; the outcome comes back through this object's
	 * CalendarAuthListener callbacks.
	 */
	private void getAndUseAuthTokenInAsyncTask(String quickAddText, String year, String month, String date, String quickAddTextEng) {

		AuthTokenAsyncTask task = new AuthTokenAsyncTask(this, quickAddText, year, month, date, quickAddTextEng);

		// From API 11 the plain execute() queues tasks serially, so executeOnExecutor lets this
		// task run alongside other AsyncTasks.
		if (Build.VERSION.SDK_INT >= 11) {
			//THREAD_POOL_EXECUTOR 는 SDK 11부터 추가됨
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			task.execute();
		}
	}

	private void getAndUseAuthTokenInAsyncTask(String quickAddText, String startDate, String endDate) {
		AuthTokenAsyncTask task = new AuthTokenAsyncTask(this, quickAddText, startDate, endDate);

		if (Build.VERSION.SDK_INT >= 11) {
			//THREAD_POOL_EXECUTOR 는 SDK 11부터 추가됨
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			task.execute();
		}
	}

	/**
	 * Token verified: carry the original arguments on to the event insert.
	 */
	@Override
	public void onSuccess(String quickAddText, String year, String month, String date, String quickAddTextEng) {
		getQuickAddAsyncTask(quickAddText, year, month, date, quickAddTextEng);
	}

	@Override
	public void onSuccess(String quickAddText, String startDate, String endDate) {
		getQuickAddAsyncTask(quickAddText, startDate, endDate);
	}

	/**
	 * Reset so the next calenderQuickAdd repeats account and token setup.
	 */
	@Override
	public void onFail() {
		credential = null;
		service = null;
	}

	/**
	 * Fetches a token only to prove the account can be used; the token itself is discarded.
	 * Returns the object with success set, an object carrying an error message, or null when user
	 * action is required.
	 */
	private AsyncResultObject getAndUseAuthTokenBlocking() {

		AsyncResultObject result = new AsyncResultObject();
		// Local copy, so onFail or logout nulling the field during this call does not change the
		// account used here.
		GoogleAccountCredential credential = this.credential;
		if (credential == null) return result;

		try {

			// GooglePlayServicesAvailabilityException is a subclass of
			// UserRecoverableAuthException, so it is caught first and returns result unchanged;
			// the IOException and GoogleAuthException branches also leave success unassigned.
			GoogleAuthUtil.getToken(EvernoteSetting.context, credential.getSelectedAccount(), "oauth2: " + CalendarScopes.CALENDAR);
			result.success = true;

		} catch (GooglePlayServicesAvailabilityException playEx) {
		} catch (UserRecoverableAuthException userAuthEx) {
			// user action required; no result is reported
			result = null;
		} catch (IOException transientEx) {
			// network or server error
			result.error = transientEx.getMessage();
		} catch (GoogleAuthException authEx) {
			// Failure. The call is not expected to ever succeed so it should not be
			// retried.
			result.error = authEx.getMessage();
		}
		return result;
	}

	/**
	 * Background token check that remembers which calenderQuickAdd overload started it and hands
	 * the same arguments back to the listener.
	 */
	private class AuthTokenAsyncTask extends AsyncTask<Void, Integer, Boolean>{

		CalendarAuthListener listener;

		String quickAddText, date, month, year, quickAddTextEng, startDate, endDate;

		/**
		 * Set only by the start/end constructor; selects the three-argument onSuccess.
		 */
		boolean isPro = false;

		public AuthTokenAsyncTask(CalendarAuthListener listener, String quickAddText, String year, String month, String date, String quickAddTextEng){
			this.listener = listener;
			this.quickAddText = quickAddText;
			this.date = date;
			this.month = month;
			this.year = year;
			this.quickAddTextEng = quickAddTextEng;
		}
		
		public AuthTokenAsyncTask(CalendarAuthListener listener, String quickAddText, String startDate, String endDate){
			this.listener = listener;
			this.quickAddText = quickAddText;
			this.startDate = startDate;
			this.endDate = endDate;
			this.isPro = true;
		}

		@Override
		protected Boolean doInBackground(Void... params) {

			// A null from the helper becomes a null Boolean; onPostExecute sends both null and
			// false to onFail.
			AsyncResultObject result = getAndUseAuthTokenBlocking();
			if (result == null) {
				return null;
			}
			return result.success;
		}

		@Override
		protected void onPostExecute(Boolean success) {
			super.onPostExecute(success);

			// A null result reports failure to the listener and stops here.
			if(success == null) { listener.onFail(); return; }

			// onPostExecute runs on the main thread, so the listener callback and the insert task
			// it starts are launched from there.
			if(success){
				if(isPro){
					listener.onSuccess(quickAddText, startDate, endDate);
				}else{
					listener.onSuccess(quickAddText, year, month, date, quickAddTextEng);
				}
			}else{
				listener.onFail();
			}
		}
	}

	/**
	 * Starts the insert task and returns it; the callers here ignore the returned task.
	 */
	private QuickAddAsyncTask getQuickAddAsyncTask(String quickAddText, String year, String month, String date, String quickAddTextEng){
		QuickAddAsyncTask task = new QuickAddAsyncTask(quickAddText,  year,  month,  date, quickAddTextEng);

		if (Build.VERSION.SDK_INT >= 11) {
			//THREAD_POOL_EXECUTOR 는 SDK 11부터 추가됨
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			task.execute();
		}

		return task;
	}

	private QuickAddAsyncTask getQuickAddAsyncTask(String quickAddText, String startDate, String endDate){
		QuickAddAsyncTask task = new QuickAddAsyncTask(quickAddText, startDate, endDate);

		if (Build.VERSION.SDK_INT >= 11) {
			//THREAD_POOL_EXECUTOR 는 SDK 11부터 추가됨
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			task.execute();
		}

		return task;
	}

	/**
	 * Builds a Calendar event and inserts it. The five-argument constructor leaves startCal null,
	 * which doInBackground treats as free text with a separate date; the start/end constructor
	 * fills startCal and endCal up front.
	 */
	private class QuickAddAsyncTask extends AsyncTask<Void, Integer, Void> {

		private String text, engText;

		/**
		 * Parsed date parts; a part that fails to parse, and any part after it, stays 0.
		 */
		private int year = 0,
				month = 0,
				date = 0;

		private boolean isAllDay = false;

		private java.util.Calendar startCal = null,
						 endCal = null;

		/**
		 * True when both strings are date-only and name different days, which produces a multi-day
		 * all-day event.
		 */
		private boolean isContinueDateSchedule = false;

		public QuickAddAsyncTask(String text, String year, String month, String date, String engText) {
			this.text = text;
			this.engText = engText;

			try {
				// month is 1-based here; doInBackground subtracts 1 for java.util.Calendar.
				this.year = Integer.parseInt(year);
				this.month = Integer.parseInt(month);
				this.date = Integer.parseInt(date);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		public QuickAddAsyncTask(String text, String startDate, String endDate) {
			this.text = text;

			
			// Both strings need at least 8 characters or substring throws. Date-only strings for
			// different days set the flag; a same-day date-only pair, or any string with an hour,
			// does not.
			if(!startDate.substring(0, 8).equals(endDate.substring(0, 8)) && 
				endDate.length() == 8 && startDate.length() == 8){
				
				isContinueDateSchedule = true;
			}

			// The first 8 characters are read as yyyyMMdd.
			String startDateYear = startDate.substring(0, 4);
			String startDateMonth = startDate.substring(4, 6);
			String startDateDay = startDate.substring(6, 8);
			String startDateTime = "";

			int startYear = 0, startMonth = 0, startDay = 0, startTime = 0;
			int endYear = 0, endMonth = 0, endDay = 0, endTime = 0;

			try{
				startYear = Integer.parseInt(startDateYear);
				startMonth = Integer.parseInt(startDateMonth);
				startDay = Integer.parseInt(startDateDay);
			}catch(Exception e){
				e.printStackTrace();
			}

			this.startCal = java.util.Calendar.getInstance(TimeZone.getDefault());

			// java.util.Calendar months are 0-based, hence startMonth-1.
			startCal.set(startYear, startMonth-1, startDay);

			// A 10-character string carries an hour in its last two characters and the start is
			// set on that hour; any other length makes the event all-day from midnight.
			if(startDate.length() == 10){
				startDateTime = startDate.substring(8, 10);
				try{
					startTime = Integer.parseInt(startDateTime);
				}catch(Exception e){
					e.printStackTrace();
				}

				startCal.set(java.util.Calendar.HOUR_OF_DAY, startTime);
				startCal.set(java.util.Calendar.MINUTE, 0);
				startCal.set(java.util.Calendar.SECOND, 0);

			}else{
				isAllDay = true;

				startCal.set(java.util.Calendar.HOUR_OF_DAY, 0);
				startCal.set(java.util.Calendar.MINUTE, 0);
				startCal.set(java.util.Calendar.SECOND, 0);
			}



			String endDateYear = endDate.substring(0, 4);
			String endDateMonth = endDate.substring(4, 6);
			String endDateDay = endDate.substring(6, 8);
			String endDateTime = "";

			// parts of the end date that fail to parse keep the start values
			endYear = startYear;
			endMonth = startMonth;
			endDay = startDay;
			endTime = startTime;

			try{
				endYear = Integer.parseInt(endDateYear);
				endMonth = Integer.parseInt(endDateMonth);
				endDay = Integer.parseInt(endDateDay);
			}catch(Exception e){
				e.printStackTrace();
			}
			this.endCal = java.util.Calendar.getInstance(TimeZone.getDefault());
			// For a multi-day span the end moves one day past endDay, as all-day end dates are
			// exclusive; Calendar leniency rolls a day past month end into the next month.
			if(isContinueDateSchedule)
				endCal.set(endYear, endMonth-1, endDay+1);
			else
				endCal.set(endYear, endMonth-1, endDay);


			// An end hour gives an end one hour after the stated hour, e.g. "14" ends at 15:00. A
			// date-only end makes the whole event all-day even if the start had an hour.
			if(endDate.length() == 10){
				endDateTime = endDate.substring(8, 10);
				try{
					endTime = Integer.parseInt(endDateTime);
				}catch(Exception e){
					e.printStackTrace();
				}
				
				endCal.set(java.util.Calendar.HOUR_OF_DAY, endTime+1);
				endCal.set(java.util.Calendar.MINUTE, 0);
				endCal.set(java.util.Calendar.SECOND, 0);

			}else{
				isAllDay = true;
				
				endCal.set(java.util.Calendar.HOUR_OF_DAY, 0);
				endCal.set(java.util.Calendar.MINUTE, 0);
				endCal.set(java.util.Calendar.SECOND, 0);
			}

		}

		@Override
		protected Void doInBackground(Void... arg0) {
			NLog.d("QuickAddAsyncTask text="+text);
			String _text = text;
			// Snapshot of the shared client; null means logout or a failed token check ran first,
			// so nothing is inserted.
			final Calendar service = QuickAddControl.this.service;
			if (service == null) return null;

			try {

				// Reads the user's calendar settings to learn their locale; an IOException here
				// skips the insert.
				Settings calSettings = service.settings().list().execute();

				// only the first "locale" setting is checked
				boolean locale_en = false;
				// Settings before the first locale entry are logged; the loop stops at that entry
				// and sets locale_en only if its value is exactly "en".
				for(Setting st : calSettings.getItems()) {

					if(!st.getId().equals("locale")){
						NLog.d(st.getId() + ": " + st.getValue());
					}else if(st.getId().equals("locale") && st.getValue().equals("en")){
						locale_en = true;
						break;
					}else{
						break;
					}

				}

				// English-locale free text goes to the server-side quickAdd parser with year,
				// month and date appended after a space, joined by slashes. No event is built
				// locally and the method returns here.
				if (locale_en && startCal == null){
					
					Event event = service.events().quickAdd("primary", text + " " + year+"/"+month+"/"+date).execute();
					
					if (event != null) {
						
						NLog.d("QuickAddAsyncTask createEvent="+event.getId());
						// Toasts are posted to the main looper because doInBackground runs on a
						// worker thread.
						new Handler(Looper.getMainLooper()).post(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(mContext, mContext.getString( R.string.calender_upload_schedule), Toast.LENGTH_SHORT).show();
							}
						});
					}

					return null;
				}

				Event event;
								
				// Free text in other locales: build the event here from the numeric date and any
				// time found in engText.
				if(startCal == null){
					
			        // Only the date fields are set, so hour and minute are those of the current
			        // time until a parsed time replaces them; seconds and milliseconds are zeroed.
			        this.startCal = java.util.Calendar.getInstance(TimeZone.getDefault());
			        startCal.set(year, month-1, date);
			        startCal.set(java.util.Calendar.SECOND, 0);
			        startCal.set(java.util.Calendar.MILLISECOND, 0);
			
			        this.endCal = java.util.Calendar.getInstance(TimeZone.getDefault());
			        endCal.setTimeInMillis(startCal.getTimeInMillis());
			        
			        // parseTime is given the English text; an empty result makes the event
			        // all-day.
			        String timeInfo = OutlookCalendarCtrl.parseTime(engText);
			        
			        NLog.d("QuickAddAsyncTask parseTime="+timeInfo);
			        if(timeInfo.length() == 0){
			        	isAllDay = true;
			        } else {
						
						int INTERVAL_CHK = 1;
						String _temp = text.toLowerCase();
						
						// remove the time expression from the summary text
						if(_temp.contains(timeInfo)){
							// The match is found in a lowercase copy and the same span is cut from
							// the original text, so the summary keeps its case; replace removes
							// every occurrence of that span.
							String target = text.substring(_temp.indexOf(timeInfo), _temp.indexOf(timeInfo)+timeInfo.length());
							_text = text.replace(target, "");
						}
	
						// Normalise a range: spaces go and _ or - become ?, so "10:30 am - 1 pm"
						// becomes "10:30am?1pm"; the part after the first ? is the end time.
						timeInfo = timeInfo.replaceAll(" ", "");
						timeInfo = timeInfo.replaceAll("(_|-)", "?");
	
						String chkTime = "";
						if(timeInfo.contains("?")){
							chkTime = timeInfo.substring(timeInfo.indexOf("?")+INTERVAL_CHK, timeInfo.length());
							timeInfo = timeInfo.substring(0, timeInfo.indexOf("?"));
	
						}
	
						// 0: none, 1: am, 2: pm
						int amOrpm = 0;
						int afamOrpm = 0;
						if(timeInfo.contains("pm")){
							amOrpm = 2;
						}else if(timeInfo.contains("am")){
							amOrpm = 1;
						}
				
	
						if(chkTime.contains("pm")){
							afamOrpm = 2;
						}else if(chkTime.contains("am")){
							afamOrpm = 1;
						}
	
	
	
						// A marker on only one side applies to both, so "9-11am" reads both hours
						// as am.
						if(afamOrpm == 0 && amOrpm != 0){
							afamOrpm = amOrpm;
						}
						if(afamOrpm != 0 && amOrpm == 0){
							amOrpm = afamOrpm;
						}
	
	
						timeInfo = timeInfo.replaceAll("(am|pm)", "");
						chkTime = chkTime.replaceAll("(am|pm)", "");
	
						try{
							int henntry = 0;
							int minute = 0;
	
							int afhennty = 0;
							int afminute = 0;
	
							// Hour and optional minute after a colon; a non-numeric part throws,
							// is caught below, and the calendars keep what was already set.
							if(timeInfo.contains(":")){
								henntry = Integer.parseInt(timeInfo.substring(0, timeInfo.indexOf(":")));
								minute = Integer.parseInt(timeInfo.substring(timeInfo.indexOf(":")+INTERVAL_CHK, timeInfo.length()));
							}else{
								henntry = Integer.parseInt(timeInfo);
							}
	
							if(chkTime.length() > 0){
								if(chkTime.contains(":")){
									afhennty = Integer.parseInt(chkTime.substring(0, chkTime.indexOf(":")));
									afminute = Integer.parseInt(chkTime.substring(chkTime.indexOf(":")+INTERVAL_CHK, chkTime.length()));
								}else{
									afhennty = Integer.parseInt(chkTime);
								}
							}
	
	
							// 12-hour to 24-hour: pm adds 12 except at 12, and 12am becomes 0.
							// Tracing "10:30am?1pm": start 10:30, end hour 1 becomes 13:00.
							if(amOrpm == 2 && henntry != 12) {
								henntry += 12;
							} else if(amOrpm == 1 && henntry == 12) {
								henntry = 0;
							}
	
							if(afamOrpm == 2 && afhennty != 12) {
								afhennty += 12;
							} else if(afamOrpm == 1 && afhennty == 12) {
								afhennty = 0;
							}
							
	
	
							// Values above 24 hours or 60 minutes fall back to an all-day event;
							// 24 and 60 themselves pass and Calendar leniency rolls them over.
							if(henntry <= 24 && afhennty <= 24 && minute <= 60 && afminute <= 60){
	
	
	
								startCal .set(java.util.Calendar.HOUR_OF_DAY, henntry);
								startCal .set(java.util.Calendar.MINUTE, minute);
							
								endCal .set(java.util.Calendar.HOUR_OF_DAY, afhennty);
	
								endCal .set(java.util.Calendar.MINUTE, afminute);
	
	
	
								// An end earlier than the start, such as 11pm-1am (23:00 and
								// 1:00), is taken to end on the next day.
								if(chkTime.length() > 0 && (henntry > afhennty || (henntry == afhennty && minute > afminute))){
									endCal.add(java.util.Calendar.DATE , 1);
	
								}	
							}else{
								isAllDay = true;
							}
	
	
						}catch(Exception e){
							e.printStackTrace();
						}
	
	
						// With no end time the event lasts one hour; at 23:00 the hour becomes 24
						// and leniency moves the end to midnight of the next day.
						if(chkTime.length() == 0){
							endCal.setTimeInMillis(startCal.getTimeInMillis());
							endCal.set(java.util.Calendar.HOUR_OF_DAY, startCal.get(java.util.Calendar.HOUR_OF_DAY)+INTERVAL_CHK);
						}
	
					}
				}
				
		        // All-day events use date-only DateTime values. With a shift of 0 the date prints
		        // in UTC, so the zone's raw and DST offsets are added to local midnight: in a
		        // UTC+9 zone without DST, local midnight is 15:00 UTC the day before, and adding 9
		        // hours gives midnight UTC of the intended date.
		        if( isAllDay ){
		        	event = new Event();
		        	
			        EventDateTime start = new EventDateTime();
			        DateTime startDateTime = new DateTime(true, startCal.getTimeInMillis()+startCal.getTimeZone().getRawOffset()+startCal.getTimeZone().getDSTSavings(), 0);

			        start.setDate(startDateTime);
			        start.setTimeZone(TimeZone.getDefault().getID());
			        event.setStart(start);

			        NLog.d("QuickAddAsyncTask startTime "+startDateTime.toString()+", startCal:"+startCal.getTimeZone()+" , getRawOffset " + startCal.getTimeZone().getRawOffset() + ", getDSTSavings " + startCal.getTimeZone().getDSTSavings() );
			        
			        EventDateTime end = new EventDateTime();
			        DateTime endDateTime;
			        
			        // In the multi-day case endCal already sits one day past the last day.
			        if(isContinueDateSchedule){
				        endDateTime = new DateTime(true, endCal.getTimeInMillis()+endCal.getTimeZone().getRawOffset()+endCal.getTimeZone().getDSTSavings(), 0);
			        }else{
				        // A single-day all-day event ends on the next date, as the end date is
				        // exclusive. Only the multi-day case uses endCal.
				        endDateTime = new DateTime(true, startCal.getTimeInMillis()+startCal.getTimeZone().getRawOffset()+startCal.getTimeZone().getDSTSavings()+24L*60*60*1000, 0);
			        }
			        NLog.d("QuickAddAsyncTask endTime "+endDateTime.toString());
			        end.setDate(endDateTime);
			        end.setTimeZone(TimeZone.getDefault().getID());
			        event.setEnd(end);


			        // The all-day summary is the full text, while the timed branch uses _text with
			        // the time removed.
			        event.setSummary(this.text);
			        
			        // Replaces the calendar's default reminders with one popup 240 minutes (four
			        // hours) before the start.
			        Event.Reminders reminders = new Event.Reminders();
			        EventReminder reminder = new EventReminder();
			        reminder.setMethod("popup");
			        reminder.setMinutes(240);
			        reminders.setUseDefault(false);
			        List<EventReminder> remindlist = new ArrayList<EventReminder>();
			        remindlist.add(reminder);
			        reminders.setOverrides(remindlist);
			        
			        event.setReminders(reminders);
		        }else{
		        	event = new Event();
		        	
			        EventDateTime start = new EventDateTime();
			        // Timed events carry an instant plus the device zone ID.
			        start.setDateTime(new DateTime(startCal.getTime()));
			        start.setTimeZone(TimeZone.getDefault().getID());
	
			        event.setStart(start);
	
			        EventDateTime end = new EventDateTime();
			        end.setDateTime(new DateTime(endCal.getTime()));
			        end.setTimeZone(TimeZone.getDefault().getID());
	
			        event.setEnd(end);
	
			        event.setSummary(_text);
		        }
		        
			

			// A null response is retried once; both outcomes are logged and only a non-null event
			// shows the toast.
			Event createdEvent = service.events().insert("primary", event).execute();

			if (createdEvent == null) {
				Event retryEvent = service.events().insert("primary", event).execute();
				if(retryEvent == null) {
					NLog.d("QuickAddAsyncTask insertEvent retry Fail !!!");
				}
				else{
					NLog.d("QuickAddAsyncTask insertEvent retry="+retryEvent.toString());
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(mContext, mContext.getString( R.string.calender_upload_schedule), Toast.LENGTH_SHORT).show();
						}
					});
				}
			}else{
				NLog.d("QuickAddAsyncTask insertEvent="+createdEvent.toString());
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(mContext, mContext.getString( R.string.calender_upload_schedule), Toast.LENGTH_SHORT).show();
					}
				});
			}

			} catch (IOException e) {
				// Network or API errors from any call above end the task without a toast or retry.
				e.printStackTrace();
			}
			return null;
		}
	}
}
