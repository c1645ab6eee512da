package kr.dravevel.neonote.adapter;

import android.content.Context;
import android.database.Cursor;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.daldelor.extendedcalendarview.Day;
import com.daldelor.extendedcalendarview.DonutChartView;

import java.util.ArrayList;
import java.util.Calendar;

import kr.dravevel.neonote.R;
import kr.dravevel.neonote.provider.NoteStore;

/**
 * Day cells of one month for ExtendedCalendarView: blanks up to the first weekday, then each day
 * with its activity count (History.Daily rows) as a ring, full at the busiest day (maxActivityCount).
 * Days whose activities are only alarms count as empty, as in CalendarFragment's day list.
 */
public class CalendarMonthDayAdapter extends BaseAdapter {

	private final Context mContext;
	private final int mYear;
	private final int mMonth;
	private final int mFirstDayOffset;
	private final ArrayList<Day> mDays = new ArrayList<Day>();
	private SparseIntArray mCounts = new SparseIntArray();
	private int mMaxActivityCount;
	private Cursor mCursor;

	public CalendarMonthDayAdapter(Context context, Calendar month, int maxActivityCount) {
		mContext = context;
		mMaxActivityCount = maxActivityCount;
		Calendar day = (Calendar) month.clone();
		day.set(Calendar.DATE, 1);
		mYear = day.get(Calendar.YEAR);
		mMonth = day.get(Calendar.MONTH) + 1;
		mFirstDayOffset = day.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
		int last = day.getActualMaximum(Calendar.DAY_OF_MONTH);
		for (int d = 1; d <= last; d++) {
			day.set(Calendar.DATE, d);
			mDays.add(new Day(day));
		}
	}

	/** Takes the month's History.Daily rows and returns the old cursor. */
	public Cursor swapCursor(Cursor cursor) {
		Cursor old = mCursor;
		mCursor = cursor;
		mCounts = new SparseIntArray();
		if (cursor != null && cursor.moveToFirst()) {
			do {
				int day = cursor.getInt(cursor.getColumnIndexOrThrow("day_of_month"));
				int count = cursor.getInt(cursor.getColumnIndexOrThrow("activity_count"));
				int alarmCount = NoteStore.History.getMonthlyAlarm(mContext.getContentResolver(), mYear, mMonth, day);
				int deletedAlarm = NoteStore.History.getDeletedAlarmCountbyDate(mContext.getContentResolver(), mYear, mMonth, day);
				if ((alarmCount > 0 || deletedAlarm > 0) && count - alarmCount - deletedAlarm == 0) {
					continue;
				}
				mCounts.put(day, count);
			} while (cursor.moveToNext());
		}
		notifyDataSetChanged();
		return old;
	}

	public void updateMaxActivityCount(int maxActivityCount) {
		mMaxActivityCount = maxActivityCount;
		notifyDataSetChanged();
	}

	/** The activity count of a day of this month (0 if none). */
	public int getDayHistoryCount(int dayOfMonth) {
		return mCounts.get(dayOfMonth, 0);
	}

	@Override
	public int getCount() {
		return mFirstDayOffset + mDays.size();
	}

	/** The Day of the cell, or null for a blank before the first day. */
	@Override
	public Object getItem(int position) {
		return position < mFirstDayOffset ? null : mDays.get(position - mFirstDayOffset);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public boolean isEnabled(int position) {
		return position >= mFirstDayOffset;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView != null ? convertView
				: LayoutInflater.from(mContext).inflate(R.layout.item_calendar_month_day, parent, false);
		TextView text = (TextView) view.findViewById(R.id.day_text);
		DonutChartView donut = (DonutChartView) view.findViewById(R.id.day_donut);
		Day day = (Day) getItem(position);
		if (day == null) {
			text.setText("");
			donut.setVisibility(View.INVISIBLE);
			return view;
		}
		text.setText(String.valueOf(day.getDay()));
		int count = getDayHistoryCount(day.getDay());
		if (count > 0 && mMaxActivityCount > 0) {
			donut.setPercent(Math.min(100, count * 100 / mMaxActivityCount));
			donut.setVisibility(View.VISIBLE);
			donut.invalidate();
		} else {
			donut.setVisibility(View.INVISIBLE);
		}
		return view;
	}
}
