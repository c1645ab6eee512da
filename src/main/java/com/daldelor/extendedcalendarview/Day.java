package com.daldelor.extendedcalendarview;

import android.text.format.Time;

import java.util.Calendar;

/**
 * One day cell of the month grid.
 */
public class Day {

	private final int mDay;
	private final int mStartDay;

	/** calendar is set on the day. */
	@SuppressWarnings("deprecation")
	public Day(Calendar calendar) {
		mDay = calendar.get(Calendar.DAY_OF_MONTH);
		long millis = calendar.getTimeInMillis();
		mStartDay = Time.getJulianDay(millis, calendar.getTimeZone().getOffset(millis) / 1000);
	}

	/** Day of the month, 1..31. */
	public int getDay() {
		return mDay;
	}

	/** The day's Julian day number. */
	public int getStartDay() {
		return mStartDay;
	}
}
