/*
 * Builds one month's calendar as a vertical stack: a header with the month title and a next-month
 * image, a row of weekday names starting on Sunday, and a seven-column grid whose cells come from
 * the adapter given to setAdapter. A tap on a grid cell reaches OnDayClickListener only when the
 * adapter item at that position is a non-null Day and a listener has been set.
 */
package com.daldelor.extendedcalendarview;

import android.content.Context;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DateFormatSymbols;
import java.util.Calendar;

import kr.dravevel.neonote.adapter.CalendarMonthDayAdapter;

/**
 * A month: its title, the weekday names and a grid of its days (CalendarMonthDayAdapter).
 * monthIndex counts months from January of the current year (13 = February next year).
 */
public class ExtendedCalendarView extends LinearLayout {

	public interface OnDayClickListener {
		void onDayClicked(AdapterView<?> adapter, View view, int position, long id, Day day);
	}

	private final GridView mGrid;
	private final ImageView mNextButton;
	/**
	 * Null until setOnDayClickListener is called; taps before that are dropped.
	 */
	private OnDayClickListener mDayClickListener;

	public ExtendedCalendarView(Context context, int monthIndex) {
		super(context);
		setOrientation(VERTICAL);

		Calendar month = Calendar.getInstance();
		// Day 1 is set so that a short target month can't overflow from today's day number: on the
		// 31st, monthIndex 1 would otherwise land in March. Indexes past 11 roll into later years
		// because the calendar is lenient.
		month.set(Calendar.DATE, 1);
		month.set(Calendar.MONTH, monthIndex);

		LinearLayout header = new LinearLayout(context);
		header.setGravity(Gravity.CENTER_VERTICAL);
		TextView title = new TextView(context);
		// Shows month and year only, in the device locale's date format.
		title.setText(DateUtils.formatDateTime(context, month.getTimeInMillis(),
				DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_NO_MONTH_DAY));
		// Weight 1 with zero width lets the title take all free width and pushes the next button
		// to the right end.
		header.addView(title, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
		mNextButton = new ImageView(context);
		header.addView(mNextButton);
		addView(header);

		LinearLayout weekdays = new LinearLayout(context);
		// The returned array is indexed by the Calendar weekday constants 1..7, so index 0 is
		// never read by the loop.
		String[] names = new DateFormatSymbols().getShortWeekdays();
		for (int i = Calendar.SUNDAY; i <= Calendar.SATURDAY; i++) {
			TextView name = new TextView(context);
			name.setGravity(Gravity.CENTER);
			name.setText(names[i]);
			weekdays.addView(name, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
		}
		addView(weekdays);

		mGrid = new GridView(context);
		// Seven columns line up under the seven weekday labels, and the adapter pads the first row
		// from Sunday to match.
		mGrid.setNumColumns(7);
		mGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Blank cells before the first day return null from the adapter, so the null check
				// keeps them from reaching the listener.
				Day day = (Day) parent.getAdapter().getItem(position);
				if (day != null && mDayClickListener != null) {
					mDayClickListener.onDayClicked(parent, view, position, id, day);
				}
			}
		});
		addView(mGrid, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}

	public void setNextMonthButtonImageResource(int resId) {
		mNextButton.setImageResource(resId);
	}

	public void setAdapter(CalendarMonthDayAdapter adapter) {
		mGrid.setAdapter(adapter);
	}

	public void setOnDayClickListener(OnDayClickListener listener) {
		mDayClickListener = listener;
	}
}
