/*
 * Shows one calendar day: a formatted date header, the stored locality and temperature, counts of
 * pages written, shares and located entries, a list of history entries and a separate list of
 * alarm entries. The date and flags arrive as fragment arguments from newInstance and are
 * validated in onCreate. For days with history, three loaders query the note provider for that
 * day, and their results go to the list adapter, the summary counters and the alarm scroll area
 * respectively. The previous and next buttons hand navigation to whichever day-selection listener
 * the host activity or target fragment provides.
 */
package kr.dravevel.neonote.app;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import kr.dravevel.neonote.R;
import kr.dravevel.neonote.provider.NoteStore;
import kr.dravevel.neonote.util.CommonUtils;
import kr.dravevel.neonote.util.Constants;
import kr.dravevel.neonote.util.PrefHelper;

public class CalendarDayFragment extends Fragment implements Constants, View.OnClickListener, LoaderManager.LoaderCallbacks<Cursor> {
	/**
	 * Loader ids; onLoadFinished and onLoaderReset dispatch on them, so each must stay distinct.
	 */
	private static final int LOADER_FOR_HISTORY = 1000;
	private static final int LOADER_FOR_SUMMARY = 1001;
	private static final int LOADER_FOR_RESERVATION = 1002;
	private int mYear, mMonth, mDay;
	private ImageButton mPrevBtn, mNextBtn;
	/**
	 * Created only when the day has history and stays null otherwise, which the loader callbacks
	 * check before using it.
	 */
	HistoryDailyAdapter mAdapter = null;
	private TextView mPageCountView, mShareCountView, mLocationCountView;
	private ScrollView mAlarmScrollView;
	private boolean mHasHistory;
	private boolean isFirstPage, isLastPage;

	/**
	 * format_from parses the numeric year/month/day string built in setDate; format_to renders
	 * that date with the locale-specific pattern from resources.
	 */
	SimpleDateFormat format_from, format_to;

	// Creates a new instance of CalendarDayFragment.
	public static CalendarDayFragment newInstance(
			final int year, final int month, final int day, final Fragment caller, final boolean has_history, boolean isFirstPage, boolean isLastPage) {
		// Arguments survive fragment recreation, so onCreate reads every value back from them
		// instead of relying on fields.
		Bundle args = new Bundle();
		args.putInt("year", year);
		args.putInt("month", month);
		args.putInt("day", day);
		args.putBoolean("has_history", has_history);
		args.putBoolean("is_first", isFirstPage);
		args.putBoolean("is_last", isLastPage);

		CalendarDayFragment fragment = new CalendarDayFragment();
		fragment.setArguments(args);
		fragment.setTargetFragment(caller, 0);
		return fragment;
	}


	// initializing

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle args = getArguments();
		mYear = args.getInt("year", -1);
		mMonth = args.getInt("month", -1);
		mDay = args.getInt("day", -1);
		mHasHistory = args.getBoolean("has_history", false);
		isFirstPage = args.getBoolean("is_first", false);
		isLastPage = args.getBoolean("is_last", false);

		// Rejects out-of-range parts, such as month 13 or day 0; missing arguments default to -1
		// and fail here too. The check ignores month lengths, so day 31 passes for every month.
		if (!(mYear > 0 && mMonth > 0 && mMonth <= 12 && mDay > 0 && mDay <= 31))
			throw new IllegalArgumentException("Invalid date value: year(" + mYear + "), month(" + mMonth + "), day(" + mDay + ")");

		format_from = new SimpleDateFormat("yyyy/MM/dd", Locale.getDefault());
		format_to = new SimpleDateFormat(getString(R.string.cal_date_format), Locale.getDefault());

		// History Adapter setting
		if (mHasHistory) {
			mAdapter = new HistoryDailyAdapter(getActivity(), null);
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.view_calendar_day, container, false);
		ListView lv;

		mAlarmScrollView = (ScrollView) v.findViewById(R.id.history_alarm_container);

		if (mHasHistory) {
			mPrevBtn = (ImageButton) v.findViewById(R.id.btn_calendar_date_pre);
			mNextBtn = (ImageButton) v.findViewById(R.id.btn_calendar_date_next);

			// When isFirstPage is set, the previous arrow is made invisible but keeps its layout
			// space, and it gets no click listener.
			if(isFirstPage) {
				mPrevBtn.setVisibility(View.INVISIBLE);
			} else {
				mPrevBtn.setVisibility(View.VISIBLE);
				mPrevBtn.setOnClickListener(this);
			}

			if(isLastPage) {
				mNextBtn.setVisibility(View.INVISIBLE);
			} else {
				mNextBtn.setVisibility(View.VISIBLE);
				mNextBtn.setOnClickListener(this);
			}

			lv = (ListView) v.findViewById(R.id.listView_history);
			lv.setAdapter(mAdapter);
			lv.setOnItemClickListener(mOnItemClickListener);

		}
		// Both calls run whether or not there is history, so the header and zeroed counters always
		// appear.
		setDate(v);
		setSummury(v);

		return v;
	}

	/**
	 * restartLoader reruns all three queries even if the loaders already exist; unlike
	 * onActivityCreated, this does not check mHasHistory.
	 */
	public void refreshFragment(){
		getLoaderManager().restartLoader(LOADER_FOR_HISTORY, null, this);
		getLoaderManager().restartLoader(LOADER_FOR_SUMMARY, null, this);
		getLoaderManager().restartLoader(LOADER_FOR_RESERVATION, null, this);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Loaders start only for days with history; initLoader reuses an existing loader after
		// recreation instead of querying again.
		if (mHasHistory) {
			getLoaderManager().initLoader(LOADER_FOR_HISTORY, null, this);
			getLoaderManager().initLoader(LOADER_FOR_SUMMARY, null, this);
			getLoaderManager().initLoader(LOADER_FOR_RESERVATION, null, this);
		}

	}

	private void setDate(View v) {
		// date header
		TextView dateView = (TextView) v.findViewById(R.id.textView_calendar_day);
		String date;
		// Month and day are not zero-padded, and the yyyy/MM/dd parser still accepts single
		// digits. SimpleDateFormat is lenient by default, so day 31 in a shorter month rolls into
		// the next month instead of failing.
		date = Integer.toString(mYear) + "/" + Integer.toString(mMonth) + "/" + Integer.toString(mDay);
		try {
			Date date_formatted = format_from.parse(date);
			dateView.setText(format_to.format(date_formatted));
		} catch (ParseException e) {
			dateView.setText(e.toString());
			e.printStackTrace();
		}
	}

	private void setSummury(View v) {
		TextView locationText = (TextView) v.findViewById(R.id.textView_calendar_location);
		TextView weatherText = (TextView) v.findViewById(R.id.textView_dalendar_degree);
		mPageCountView = (TextView) v.findViewById(R.id.textView_calendar_pages_num);
		mShareCountView = (TextView) v.findViewById(R.id.textView_calendar_share_num);
		mLocationCountView = (TextView) v.findViewById(R.id.textView_calendar_location_num);

		String temperature;
		String location;

		location = PrefHelper.getInstance(getActivity()).getLocality();
		// The temperature is stored in Kelvin and converted to Fahrenheit or Celsius according to
		// the use_fahrenheit resource flag, printed with one decimal place.
		float during_temperature = PrefHelper.getInstance(getActivity()).getWeatherTemerature();

		if(getResources().getBoolean(R.bool.use_fahrenheit))
			temperature = String.format(Locale.getDefault(), "%.1f℉", CommonUtils.KelvinToFahrenheit(during_temperature));
		else
			temperature = String.format(Locale.getDefault(), "%.1f℃", CommonUtils.KelvinToCelsius(during_temperature));

		// if has a location information change the visibility.
		if (location != null && during_temperature != 0){
			// Reached only with a locality and a nonzero temperature; a stored value of exactly 0
			// counts as no reading and hides both location and weather.
			locationText.setVisibility(TextView.VISIBLE);
			locationText.setText(location);
			locationText.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);
			weatherText.setVisibility(TextView.VISIBLE);
			weatherText.setText(temperature);
		} else {
			locationText.setVisibility(TextView.INVISIBLE);
			weatherText.setVisibility(TextView.INVISIBLE);
		}

		// summury
		mPageCountView.setText("0");
		// Counters start at zero and are overwritten when the summary loader delivers its row.
		mShareCountView.setText("0");
		mLocationCountView.setText("0");
	}

	private void setDailySummary(Cursor c){
		// Only the first row is read; a null or empty cursor resets all three counters to zero.
		if (c != null && c.getCount() > 0 && c.moveToFirst()) {
			int share_count = c.getInt(c.getColumnIndexOrThrow("share_count"));
			int write_count = c.getInt(c.getColumnIndexOrThrow("write_count"));
			int location_count = c.getInt(c.getColumnIndexOrThrow("location_count"));
			int mail_count = c.getInt(c.getColumnIndexOrThrow("mail_count"));

			// For example, share_count 2 and mail_count 3 display as 5.
			mShareCountView.setText(share_count+mail_count+""); // share count = Email share + App share
			mPageCountView.setText(write_count + "");
			mLocationCountView.setText(location_count + "");
		} else {
			mShareCountView.setText("0");
			mPageCountView.setText("0");
			mLocationCountView.setText("0");
		}
	}

	private void setAlarmScroll(Cursor c){

		// Rebuilds the alarm area from scratch each time: old children are removed so a reload
		// does not duplicate rows, and an empty result hides the whole area with GONE.
		if (c != null && c.getCount() > 0 && c.moveToFirst()) {
			mAlarmScrollView.setVisibility(ScrollView.VISIBLE);
			mAlarmScrollView.removeAllViews();

			LinearLayout alarmScrollChildLayout = new LinearLayout(getActivity());
			LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			alarmScrollChildLayout.setOrientation(LinearLayout.VERTICAL);
			alarmScrollChildLayout.setLayoutParams(param);
			mAlarmScrollView.addView(alarmScrollChildLayout);
			// One hour:minute string is shown on every alarm row, not a per-row time. An hour of
			// 25 becomes 8, so with a stored minute of 5 the label reads 08:05.
			int time = PrefHelper.getInstance(getActivity()).getFranklinHour();
			String timeStr = null;

			// 25 means no hour set; fall back to 8 o'clock
			if(time == 25)
				time = 8 ;

			timeStr = String.format("%02d", time)+":"+String.format("%02d",PrefHelper.getInstance(getActivity()).getFranklinMin());

			int[] attrs = {android.R.attr.selectableItemBackground};
			// Resolves the theme's selectable background once for all rows; it is recycled after
			// the loop and must not be used after that.
			TypedArray ta = getActivity().obtainStyledAttributes(attrs);
			while ( !c.isAfterLast() ){
				TextView text;
				TextView alarmLine;
				// check if the note is deleted
				long note_id = c.getLong(c.getColumnIndexOrThrow("notebook_id"));
				long page_id = c.getLong(c.getColumnIndexOrThrow("page_id"));
				// Rows whose page no longer exists are skipped; moveToNext must run before
				// continue, or the loop would never end.
				if(NoteStore.Pages.isPageDeleted(getActivity().getContentResolver(), note_id, page_id)) {
					c.moveToNext();
					continue;
				}

				// final layout
				View view = LayoutInflater.from(getActivity()).inflate(R.layout.item_calendar_history, null, false);
				text = (TextView) view.findViewById(R.id.textView_time);
				alarmLine = (TextView) view.findViewById(R.id.textView_history_detail);
				view.findViewById(R.id.history_alarm_line).setVisibility(View.VISIBLE);
				String historyStr = NoteStore.History.getHistoryCursorToString(getActivity().getResources(), c);

				text.setText(timeStr);
				alarmLine.setText(historyStr);

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					view.setBackground(ta.getDrawable(0));
				} else {
					view.setBackgroundDrawable(ta.getDrawable(0));
				}

				view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// note_id and page_id are captured per row; if the page cannot be opened,
						// a deleted-page toast is shown.
						if (!SearchResultActivity.startSearchResultActivity(getActivity(), note_id, new long[]{page_id})) {
							CommonUtils.showToast(getActivity(), R.string.t_page_deleted);
						}
					}
				});

				alarmScrollChildLayout.addView(view);
				c.moveToNext();
			}
			ta.recycle();
		} else {
			mAlarmScrollView.setVisibility(ScrollView.GONE);
		}
	}

	/**
	 * Holds a row's child views, looked up once in newView and stored as the view's tag, so
	 * bindView avoids repeated lookups.
	 */
	private static class ViewHoler{
		TextView timeView;
		TextView descriptionView;
		ImageView iconView;
		LinearLayout topMargin;
	}

	/**
	 * Binds the history loader's cursor to list rows, choosing a time label and an icon from each
	 * row's activity code.
	 */
	private class HistoryDailyAdapter extends CursorAdapter{
		private long lastTime = 0;
		private SimpleDateFormat sf;

		public HistoryDailyAdapter(Context context, Cursor c) {
			super(context, c, 0);
			sf = new SimpleDateFormat("hh:mm");
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			final int activity = cursor.getInt(cursor.getColumnIndexOrThrow("activity"));
			final String timeStr = cursor.getString(cursor.getColumnIndexOrThrow("_time"));
			final String descriptionString = NoteStore.History.getHistoryCursorToString(context.getResources(), cursor);

			// Drops the last colon-separated part, so 14:05:33 becomes 14:05; a value without a
			// colon makes substring throw.
			String hour_min = timeStr.substring(0, timeStr.lastIndexOf(":"));

			final ViewHoler vh = (ViewHoler) view.getTag();
			ParsePosition pos = new ParsePosition(0);
			sf.parse(hour_min, pos);
			LinearLayout.LayoutParams topMarginParam = (LinearLayout.LayoutParams) vh.topMargin.getLayoutParams();
			// Rows with activity 5 get an empty time label.
			if(activity == 5) {
				vh.timeView.setText("");
			} else {
				vh.timeView.setText(hour_min);
			}
			vh.descriptionView.setText(descriptionString);
			// Codes 0 to 6 map to icons, with 0 and 1 sharing one icon and 3 and 4 sharing
			// another; any other value throws and stops binding.
			switch(activity) {
				case 0:
				case 1:
				{
					vh.iconView.setImageResource(R.drawable.icon_activity_history_s);
					break;
				}

				case 2: {
					vh.iconView.setImageResource(R.drawable.icon_activity_history_r);
					break;
				}

				case 3:
				case 4:
				{
					vh.iconView.setImageResource(R.drawable.icon_activity_history_w);
					break;
				}

				case 5: {
					vh.iconView.setImageResource(R.drawable.icon_activity_history_alarm);
					break;
				}

				case 6:
				{
					vh.iconView.setImageResource(R.drawable.icon_activity_history_m);
					break;
				}

				default:
					throw new RuntimeException("Unknown activity type: " + activity);
			}

		}

		private int calcHeight(long index){
			long prevTime = lastTime;
			if(prevTime == 0){
				lastTime = index;
				return 36;
			}

			lastTime = index;
			if(prevTime - index > 3600000)
				return  100;
			else
				return 24;
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			ViewHoler vh = new ViewHoler();
			View view = LayoutInflater.from(context).inflate(R.layout.item_calendar_history, parent, false);

			vh.timeView = (TextView) view.findViewById(R.id.textView_time);
			vh.descriptionView = (TextView) view.findViewById(R.id.textView_history_detail);
			vh.iconView = (ImageView) view.findViewById(R.id.activity_icon);
			vh.topMargin = (LinearLayout) view.findViewById(R.id.history_top_margin);
			view.setTag(vh);

			return view;
		}
	}

	private int getWeather(){
		return -1;
	}

	private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			showNotebookPage(position);
		}
	};

	/**
	 * Reads the note and page ids from the clicked cursor row and opens them; a false return means
	 * the page is gone, and a toast says so.
	 */
	private void showNotebookPage(int position) {
		Cursor cur = (Cursor) mAdapter.getItem(position);
		final long note_id = cur.getLong(cur.getColumnIndexOrThrow("notebook_id"));
		final long page_id = cur.getLong(cur.getColumnIndexOrThrow("page_id"));

		if (!SearchResultActivity.startSearchResultActivity(getActivity(), note_id, new long[]{page_id})) {
			CommonUtils.showToast(getActivity(), R.string.t_page_deleted);
		}
	}


	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// The history query excludes activity 5 and lists entries newest first by _time.
		if(id == LOADER_FOR_HISTORY){
			Uri uri = NoteStore.History.getContentUriForDay(mYear, mMonth, mDay);
			return new CursorLoader(getActivity(), uri, null, "activity!=5", null, "_time DESC");
		} else if(id == LOADER_FOR_SUMMARY) {
			Uri uri = NoteStore.History.DailySummary.getContentUriForDay(mYear, mMonth, mDay);
			return new CursorLoader(getActivity(), uri, null, null, null, null);
		} else if (id == LOADER_FOR_RESERVATION){
			Uri uri = NoteStore.History.getContentUriForDay(mYear, mMonth, mDay);
			// Selects rows with activity 5 and extra equal to 'notify', ordered by descending _id,
			// for the alarm area.
			return new CursorLoader(getActivity(), uri, null, "activity=5) AND (extra= 'notify'", null, "_id DESC");
		}

		return  null;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor c) {
		// Each loader's cursor goes to its own consumer: the adapter, the counters or the alarm
		// area.
		if(loader.getId() == LOADER_FOR_HISTORY){
			if(mAdapter != null)
				mAdapter.swapCursor(c);
		} else if (loader.getId() == LOADER_FOR_SUMMARY) {
			setDailySummary(c);
		} else if (loader.getId() == LOADER_FOR_RESERVATION){
			setAlarmScroll(c);
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Only the adapter holds a cursor that must be released here; the summary and alarm views
		// keep only text taken from their cursors.
		if(loader.getId() == LOADER_FOR_HISTORY)
			if(mAdapter != null) mAdapter.swapCursor(null);
	}

	@Override
	public void onClick(View v) {
		// Looks for a day-selection listener in this order: the activity, the target fragment set
		// in newInstance, then MainActivity's current view; if none matches, the click does
		// nothing.
		CalendarMonthFragment.OnDaySelectedListener listener = null;

		switch (v.getId()) {
			case R.id.btn_calendar_date_pre:
				// prev date

				if (getActivity() instanceof CalendarMonthFragment.OnDaySelectedListener)
					listener = (CalendarMonthFragment.OnDaySelectedListener) getActivity();
				else if (getTargetFragment() instanceof CalendarMonthFragment.OnDaySelectedListener)
					listener = (CalendarMonthFragment.OnDaySelectedListener) getTargetFragment();
				else if (getActivity() instanceof MainActivity) {
					Fragment frag = ((MainActivity) getActivity()).getCurrentView();
					if (frag instanceof CalendarMonthFragment.OnDaySelectedListener)
						listener = (CalendarMonthFragment.OnDaySelectedListener) frag;
				}

				if (listener != null)
					listener.onPrevDay();
				break;

			case R.id.btn_calendar_date_next:

				if (getActivity() instanceof CalendarMonthFragment.OnDaySelectedListener)
					listener = (CalendarMonthFragment.OnDaySelectedListener) getActivity();
				else if (getTargetFragment() instanceof CalendarMonthFragment.OnDaySelectedListener)
					listener = (CalendarMonthFragment.OnDaySelectedListener) getTargetFragment();
				else if (getActivity() instanceof MainActivity) {
					Fragment frag = ((MainActivity) getActivity()).getCurrentView();
					if (frag instanceof CalendarMonthFragment.OnDaySelectedListener)
						listener = (CalendarMonthFragment.OnDaySelectedListener) frag;
				}

				if (listener != null)
					listener.onNextDay();
				break;

			default:
				break;
		}
	}
}
