/*
 * Shows one month of the history calendar in an ExtendedCalendarView, with the month passed as an
 * index counted from January of the current year. onCreate turns that index into a year and a
 * 1-based month, which the cursor loader uses to fetch that month's daily history rows into the
 * day adapter. Taps on days that have history, and months chosen in a year-and-month picker, are
 * reported to the first of the activity, target fragment or parent fragment that implements the
 * matching listener.
 */
package kr.dravevel.neonote.app;

import android.app.DatePickerDialog;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.daldelor.extendedcalendarview.Day;
import com.daldelor.extendedcalendarview.ExtendedCalendarView;

import java.lang.reflect.Field;
import java.util.Calendar;

import kr.dravevel.neonote.R;
import kr.dravevel.neonote.adapter.CalendarMonthDayAdapter;
import kr.dravevel.neonote.provider.NoteStore;

public class CalendarMonthFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {
	/**
	 * Month index as given; values outside 0 to 11 roll into earlier or later years.
	 */
	private int calendarMonth;
	private int mYear;
	private int mMonth;
	
	private ExtendedCalendarView mCalendar;
	private CalendarMonthDayAdapter mAdapter;
	private ImageView selectMonth;

	public static CalendarMonthFragment newInstance(int month, int maxActivityCount) {

		Bundle args = new Bundle();
		args.putInt("month", month);
		args.putInt("max_activities", maxActivityCount);

		CalendarMonthFragment f = new CalendarMonthFragment();
		f.setArguments(args);

		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle args = getArguments();
		calendarMonth = args.getInt("month");
		int maxActivityCount = args.getInt("max_activities");

		Calendar calendar = Calendar.getInstance();
		// Day is set to 1 before the month so a current day such as the 31st cannot push a shorter
		// month into the next one.
		calendar.set(Calendar.DATE, 1);
		calendar.set(Calendar.MONTH, calendarMonth);

		// With lenient rollover, index 14 in the current year becomes March of next year, so
		// mMonth is 3; index -1 becomes December of last year.
		mYear = calendar.get(Calendar.YEAR);
		mMonth = calendar.get(Calendar.MONTH) + 1;
		mAdapter = new CalendarMonthDayAdapter(getActivity(), calendar, maxActivityCount);
	}

	/**
	 * Re-queries this month's rows and passes the new maximum to the adapter.
	 */
	public void refreshFragment(int maxCount) {
		getLoaderManager().restartLoader(0, null, this);
		
		mAdapter.updateMaxActivityCount(maxCount);
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.view_calendar_month, container, false);
		
		// Built from the raw month index rather than from mYear and mMonth.
		mCalendar = new ExtendedCalendarView(getActivity(), calendarMonth);
		mCalendar.setNextMonthButtonImageResource(R.drawable.btn_activity_calendar);
		FrameLayout topView = (FrameLayout)v.findViewById(R.id.calendar_month_top);
		topView.addView(mCalendar);
		selectMonth = (ImageView) v.findViewById(R.id.calendar_select_month);
		
		init();
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		getLoaderManager().initLoader(0, null, this);
	}

	private void init() {
		mCalendar.setAdapter(mAdapter);
		mCalendar.setOnDayClickListener(new ExtendedCalendarView.OnDayClickListener() {
			@Override
			public void onDayClicked(AdapterView<?> adapter, View view, int position, long id, Day day) {
				// Only days whose history count is above zero are forwarded; taps on other days do
				// nothing.
				int dayHistoryCount = mAdapter.getDayHistoryCount(day.getDay());
				
				if (dayHistoryCount > 0) {
					// Lookup order is activity, then target fragment, then parent fragment; when
					// none implements the listener the tap is dropped.
					OnDaySelectedListener targetListener = null;
					if (getActivity() instanceof OnDaySelectedListener) {
						targetListener = (OnDaySelectedListener) getActivity();
					} else if (getTargetFragment() instanceof OnDaySelectedListener) {
						targetListener = (OnDaySelectedListener) getTargetFragment();
					}
					else if (getParentFragment() instanceof OnDaySelectedListener) {
						targetListener = (OnDaySelectedListener) getParentFragment();
					}
					if(targetListener!=null)
						targetListener.onDaySelected(day.getStartDay());
				} 
			}
		});
		
		selectMonth.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// DatePickerDialog takes a zero-based month, hence mMonth - 1; the day is fixed at
				// 1.
				DatePickerDialog dpd = new DatePickerDialog(getActivity(), dateSetListener, mYear, mMonth - 1, 1);
				// Hide the day spinner so only year and month can be picked
				try {
					// Reflects over the private fields of DatePickerDialog and DatePicker by name;
					// if either field is absent or access fails, the exception is printed and the
					// dialog still opens with its day column.
					Field[] fields = dpd.getClass().getDeclaredFields();
					for (Field field : fields) {
						if (field.getName().equals("mDatePicker")) {
							field.setAccessible(true);
							DatePicker dp = (DatePicker) field.get(dpd);

							Field[] datePickerfFields = field.getType().getDeclaredFields();
							for (Field datePickerField : datePickerfFields) {
								if ("mDaySpinner".equals(datePickerField.getName())) {
									datePickerField.setAccessible(true);
									Object dayPicker = new Object();
									dayPicker = datePickerField.get(dp);
									((View) dayPicker).setVisibility(View.GONE);
								}
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				dpd.setCanceledOnTouchOutside(true);
				dpd.getDatePicker().setCalendarViewShown(false);
				dpd.show();
			}
		});
	}

	/**
	 * monthOfYear arrives zero-based and is forwarded unchanged, matching the Calendar.MONTH value
	 * that setSelectMonth compares it with.
	 */
	private DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			OnDateSelectedListener targetListener = null;
			if (getActivity() instanceof OnDateSelectedListener) {
				targetListener = (OnDateSelectedListener) getActivity();
			} else if (getTargetFragment() instanceof OnDateSelectedListener) {
				targetListener = (OnDateSelectedListener) getTargetFragment();
			} else if (getParentFragment() instanceof OnDateSelectedListener) {
				targetListener = (OnDateSelectedListener) getParentFragment();
			}
			if (targetListener != null)
				targetListener.onDateSelected(year, monthOfYear);
		}
	};

	@Override
	public Loader<Cursor> onCreateLoader(int arg0, Bundle arg1) {
		// mMonth is 1-based here, as set in onCreate.
		Uri uri = NoteStore.History.Daily.getContentUri(mYear, mMonth);
		return new CursorLoader(getActivity(), uri, null, null, null, "day_of_month ASC");
	}

	@Override
	public void onLoadFinished(Loader<Cursor> arg0, Cursor data) {
		if (mAdapter != null)
			mAdapter.swapCursor(data);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> arg0) {
		// Lets the adapter drop its cursor once the loader's data is no longer valid.
		if (mAdapter != null)
			mAdapter.swapCursor(null);
	}
	
	/**
	 * Besides day taps, carries previous and next day steps, which CalendarFragment answers by
	 * moving its day pager between history days.
	 */
	public interface OnDaySelectedListener {
		void onDaySelected(int julianDay);
		void onNextDay();
		void onPrevDay();
	}
	
	public interface OnDateSelectedListener {
		void onDateSelected(int nyear, int nmonth);
	}
}
