/*
 * Shows a paged month calendar above a sliding panel that holds a pager of single days, both fed
 * from the daily history table through the content resolver. A cursor loader over all daily rows,
 * sorted by date, fills the day adapter, which keeps a continuous run of dates from the first to
 * the last history day plus a map from history dates to their pages. Month pages report taps and
 * month picks back through the listener interfaces, which move the day pager and expand the panel
 * or jump the month pager. The fragment also registers with its BaseActivity so the back key can
 * collapse an expanded panel, and tints the panel background from the stored weather code.
 */
package kr.dravevel.neonote.app;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Calendar;

import kr.dravevel.neonote.R;
import kr.dravevel.neonote.provider.NoteStore;
import kr.dravevel.neonote.util.CommonUtils;
import kr.dravevel.neonote.util.PrefHelper;
import kr.dravevel.neonote.widget.SlidingUpPanelLayout;

public class CalendarFragment extends Fragment
													implements CalendarMonthFragment.OnDaySelectedListener, CalendarMonthFragment.OnDateSelectedListener, BaseActivity.OnBackPressedListener, LoaderManager.LoaderCallbacks<Cursor> 
{
	private SlidingUpPanelLayout mSlidingPanel;
	private ViewPager mMonthVP;
	private ViewPager mDailyVP;

	private MonthlyViewPagerAdapter mMonthAdapter;
	private DailyViewPagerAdapter mDailyAdapter;
	
	/**
	 * Month pager size; with the current month placed at page HALF_RANGE, this allows 500 months
	 * back and 499 ahead.
	 */
	private static final int RANGE 					= 1000;
	private static final int HALF_RANGE 		= RANGE / 2;
	
	/**
	 * Largest activity_count of any single day, reread on create and on refresh and handed to
	 * month pages; it keeps its previous value when the query returns no row.
	 */
	private int mMaxActivityCount = 0;


	private BaseActivity ba = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		ba = (BaseActivity)getActivity();
	}

	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		// If the host is not a BaseActivity the cast fails, the stack trace is printed and ba
		// keeps its earlier value (null on first attach), so refreshFragment and the panel
		// listener rely on the host being a BaseActivity.
		try {
			ba = (BaseActivity)activity;
			ba.addOnBackPressedListener(this);
		} catch (ClassCastException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Re-runs the daily loader and re-reads the maximum count, then tells each live page to
	 * reload; it does nothing before the host is attached or after detach.
	 */
	public void refreshFragment() {
		if (ba==null) return;
		
		if (!isAdded() || getActivity() == null) {
			return;
		}
		
		getLoaderManager().restartLoader(0, null, this);
		
		initMaxActivityCount();
		
		// Day pages are looked up in the parent fragment manager because the daily adapter was
		// built on getFragmentManager(), while month pages live in the child manager used by the
		// monthly adapter.
		for (Fragment frag : getFragmentManager().getFragments()) {
			if (frag != null&&frag instanceof CalendarDayFragment)
				((CalendarDayFragment) frag).refreshFragment();
		}

		for (Fragment frag : getChildFragmentManager().getFragments()) {
			if (frag != null&&frag instanceof CalendarMonthFragment)
				((CalendarMonthFragment) frag).refreshFragment(mMaxActivityCount);
		}
	}

	@Override
	public void onDetach() {
		// Unregisters before super.onDetach() and then clears ba, so refreshFragment returns early
		// and no back press reaches this fragment afterward.
		try {
			ba.removeOnBackPressedListener(this);
		} catch (ClassCastException e) {
			e.printStackTrace();
		}
		super.onDetach();
		ba=null;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_calendar, container, false);

		mSlidingPanel = (SlidingUpPanelLayout) v.findViewById(R.id.sliding_panel_cal);
		mMonthVP = (ViewPager) v.findViewById(R.id.pager_month);
		mDailyVP = (ViewPager) v.findViewById(R.id.pager_day);
		final View dragView = v.findViewById(R.id.drag_view);
	
		mSlidingPanel.setEnableDragViewTouchEvents(true);
		mSlidingPanel.setDragView(dragView);
		// The up button icon flips once the panel passes halfway open: below 0.5 it shows the
		// drawer icon, at 0.5 or more the back-down icon.
		mSlidingPanel.setPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {

			@Override
			public void onPanelSlide(View panel, float slideOffset) {
				if (slideOffset < 0.5f) 
					ba.setActionBarUpButton(R.drawable.ic_navigation_drawer);
				else 
					ba.setActionBarUpButton(R.drawable.btn_back_down);
			}

			@Override
			public void onPanelAnchored(View panel) {
			}
			@Override
			public void onPanelCollapsed(View panel) {
			}
			@Override
			public void onPanelExpanded(View panel) {
			}
			@Override
			public void onPanelHidden(View panel) {
			}

		});

		// The maximum has to be read before the month adapter is built, since new month pages
		// receive it when they are created.
		initMaxActivityCount();
		// Set calendar
		mMonthAdapter = new MonthlyViewPagerAdapter(getChildFragmentManager(), mMaxActivityCount);
		int year = Calendar.getInstance().get(Calendar.YEAR);
		int month = Calendar.getInstance().get(Calendar.MONTH);
		// setCenterDay stores month - HALF_RANGE as the offset, so page HALF_RANGE yields the
		// current zero-based month index; with the current month at 5, page 498 gives index 3, and
		// indices below 0 or above 11 roll into other years inside CalendarMonthFragment.
		mMonthAdapter.setCenterDay(year, month);
		mMonthVP.setAdapter(mMonthAdapter);
		mMonthVP.setCurrentItem(HALF_RANGE);
		
		// Set DailyVP
		mDailyAdapter = new DailyViewPagerAdapter(getFragmentManager(), this);
		// The daily adapter has no items until onLoadFinished hands it a cursor.
		mDailyVP.setAdapter(mDailyAdapter);
		mDailyVP.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			// Last page known to have history; used as the starting point when a swipe lands on a
			// gap day.
			private int prevPosition = 0;

			@Override
			public void onPageScrollStateChanged(int state) {
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			@Override
			public void onPageSelected(int position) {
				// Direction is judged against prevPosition rather than the page just left, and the
				// setCurrentItem call below fires onPageSelected again, which then records the
				// history page it landed on.
				if (mDailyAdapter.hasHistory(position)) { 
					prevPosition = position;
				} else {
					// Skip days without history in the swipe direction
					int changedPosition = 0;
					if (position < prevPosition) {
						changedPosition = mDailyAdapter.getPrevHistoryDayPosition(prevPosition);
					}
					else if (position > prevPosition){
						changedPosition = mDailyAdapter.getNextHistoryDayPosition(prevPosition);
					}
					mDailyVP.setCurrentItem(changedPosition);
				}
			}
		});
		
		mSlidingPanel.setBackgroundResource(R.color.theme_default_common_bg);
		// setBackground may replace this default with a weather drawable.
		setBackground();

		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Started here, after onCreateView has built mDailyAdapter, because onLoadFinished writes
		// straight into it.
		getLoaderManager().initLoader(0, null, this);
	}
	
	/**
	 * Set maximum history count of a single day
	 */
	private void initMaxActivityCount() {
		// Runs a synchronous query on the calling thread for max(activity_count) over the daily
		// table; a null or empty cursor leaves mMaxActivityCount unchanged, and the cursor is
		// closed in every case.
		Uri uri = NoteStore.History.Daily.getContentUri();
		String[] projection = { "max(activity_count)" };
		Cursor cur = null;
		try {
			cur = getActivity().getContentResolver().query(uri, projection, null, null, null);
			if (cur != null && cur.getCount() > 0) {
				if (cur.moveToFirst())
					mMaxActivityCount = cur.getInt(0);
			}
		} finally {
			if (cur != null)
				cur.close();
		}
	}

	/**
	 * 캘린더 배경을 날씨에 맞춤
	 */
	private void setBackground() {

		// Codes in the gaps between the ranges below, such as 400 to 499, 530 to 599, 800 and 801,
		// leave drawableId at -1, so the plain theme color set in onCreateView stays.
		int weatherCode = PrefHelper.getInstance(getActivity()).getWeatherCode();
		
		int drawableId = -1;
		if       (weatherCode >= 200 && weatherCode <  400) { // 천둥
			drawableId = R.drawable.bg_calendar_cloudy;
		}		else	if(weatherCode >= 500 && weatherCode <  530) {	// 비
			drawableId = R.drawable.bg_calendar_rain; 
		}		else	if (weatherCode >= 600 && weatherCode <  700) { // 눈
			drawableId = R.drawable.bg_calendar_snow; 
		}		else 	if (weatherCode >= 700 && weatherCode <  800) { // 안개
			drawableId = R.drawable.bg_calendar_cloudy;
		}		else 	if (weatherCode > 801  && weatherCode <  900) { // 구름
			drawableId = R.drawable.bg_calendar_cloudy;
		}		else 	if (weatherCode >= 900                      ) { // 태풍, Not Known
			drawableId = R.drawable.bg_calendar_cloudy;
		}
	
		if (drawableId != -1) {
			// Each drawable chosen above has to be a TransitionDrawable, otherwise the cast on the
			// next line throws; the transition then runs over 1000 ms.
			mSlidingPanel.setBackgroundResource(drawableId);
			((TransitionDrawable) mSlidingPanel.getBackground()).startTransition(1000);
		}
		
	}
	
	
	@Override
	public void onDaySelected(int julianDay) {
		// Maps the tapped day to its page in the day list, switches without animation, then opens
		// the panel so that page is visible.
		int dailyPos = mDailyAdapter.getItemPositionFromJulday(julianDay);
		mDailyVP.setCurrentItem(dailyPos, false);

		mSlidingPanel.expandPanel();
	}
	
	@Override
	public void onPrevDay() {
		// At the first history day the adapter returns the current position, so the pager stays
		// put; onNextDay behaves the same at the last one.
		final int currPosition = mDailyVP.getCurrentItem();
		final int prevPosition = mDailyAdapter.getPrevHistoryDayPosition(currPosition);
		mDailyVP.setCurrentItem(prevPosition);
	}
	
	@Override
	public void onNextDay() {
		final int currPosition = mDailyVP.getCurrentItem();
		final int nextPosition = mDailyAdapter.getNextHistoryDayPosition(currPosition);
		mDailyVP.setCurrentItem(nextPosition);
	}
	
	@Override
	public void onDateSelected(int year, int month) {
		setSelectMonth(year, month);
	}
	
	public void setSelectMonth(int year, int month){
		// Turns the picked year and zero-based month into a page offset from the current month;
		// one year ahead and two months earlier gives 12 - 2 = 10, so page 510.
		int addYear =	(year - Calendar.getInstance().get(Calendar.YEAR))*12;
		int addMonth = (month - Calendar.getInstance().get(Calendar.MONTH));
		mMonthVP.setCurrentItem(HALF_RANGE + addMonth + addYear);
	}

	/**
	 * Pages months by index relative to the current month; every page is a new
	 * CalendarMonthFragment, and FragmentStatePagerAdapter keeps only pages near the current one
	 * alive.
	 */
	private class MonthlyViewPagerAdapter extends FragmentStatePagerAdapter {

		private int mOffset = 0;
		private int mMaxActivityCount = 0;
		public MonthlyViewPagerAdapter(FragmentManager fm, int maxActivityCount) {
			super(fm);
			mMaxActivityCount = maxActivityCount;
		}

		public void setCenterDay(int year, int month) {
			mOffset = month - HALF_RANGE;
		}

		@Override
		public int getCount() {
			return RANGE;
		}

		@Override
		public Fragment getItem(int position) {
			// Reads the outer fragment's maximum, so pages built after refreshFragment get the
			// updated value.
			return CalendarMonthFragment.newInstance(position + mOffset, CalendarFragment.this.mMaxActivityCount);
		}
	}

	
	/**
	 * Backs the day pager with a list of yyyymmdd integers for every calendar day from the first
	 * to the last kept history day, plus a SparseIntArray from each history day's key to its list
	 * position; SparseIntArray keeps keys sorted, and since keys and positions both rise with the
	 * date, index order in the map is date order.
	 */
	private class DailyViewPagerAdapter extends FragmentStatePagerAdapter {
		private ArrayList<Integer> mDateList;
		private SparseIntArray mDatePositionMap;
		/**
		 * Handed to each CalendarDayFragment as it is created.
		 */
		private Fragment mTargetFragment;

		public DailyViewPagerAdapter(FragmentManager fm, Fragment targetFragment) {
			super(fm);
			this.mTargetFragment = targetFragment;
		}

		/**
		 * Rebuilds both structures from the cursor before notifying, so getCount and getItem see
		 * the new list.
		 */
		public void setCursor(Cursor cursor) {
			initDateItems(cursor);
			notifyDataSetChanged();
		}
		
		public boolean hasHistory(int position) {
			// indexOfValue is a linear scan over the map's values.
			if (mDatePositionMap.indexOfValue(position) < 0) return false;
			else return true;
		}
		
		public int getPrevHistoryDayPosition(int postition) {
			final SparseIntArray positions = mDatePositionMap;
			if (positions.size() == 0) return -1;
			
			// Finds where the given page sits among history pages; the first history page returns
			// itself.
			final int historyPosition = positions.indexOfValue(postition);
			if (historyPosition == 0) return postition;
			return positions.valueAt(historyPosition - 1);
		}
		
		public int getNextHistoryDayPosition(int postition) {
			final SparseIntArray positions = mDatePositionMap;
			final int size = positions.size();
			if (size == 0) return -1;
			
			// The last history page returns itself.
			final int historyPosition = positions.indexOfValue(postition);
			if (historyPosition >= size - 1) return postition;
			return positions.valueAt(historyPosition + 1);
		}

		private void initDateItems(Cursor cursor) {
			mDateList = new ArrayList<Integer>();
			mDatePositionMap = new SparseIntArray();
			
			// Relies on rows arriving in ascending date order, which the loader's sort order
			// provides; gap filling only moves forward.
			if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
				Calendar tempCal = null;
				while (!cursor.isAfterLast()) { 	// Fill every day between the first and last history day
					int year = cursor.getInt(cursor.getColumnIndexOrThrow("year"));
					int month = cursor.getInt(cursor.getColumnIndexOrThrow("month"));
					int day = cursor.getInt(cursor.getColumnIndexOrThrow("day_of_month"));
					
					Calendar currentCal = getDatePart(year, month, day);
					
					// Get alarm count and deleted alarm count per day at Daily table
					int alarmCount = NoteStore.History.getMonthlyAlarm(getActivity().getContentResolver(), year, month, day);
					// Days whose whole activity_count is made of alarms and deleted alarms are
					// dropped, so they get no page and do not extend the range.
					int deletedAlarm = NoteStore.History.getDeletedAlarmCountbyDate(getActivity().getContentResolver(), year, month, day);
					
					if ((alarmCount > 0 || deletedAlarm > 0) && cursor.getInt(cursor.getColumnIndexOrThrow("activity_count")) - alarmCount - deletedAlarm == 0) {
						cursor.moveToNext();
						continue;
					}
					
					// On the first day tempCal and currentCal are the same Calendar object, which
					// then serves as the running cursor for later gap filling.
					if (tempCal == null) { // first day
						tempCal = currentCal;
					}
					else if (tempCal.before(currentCal)) { // middle of day
						// Fills the gap one day at a time; with history on day 5 and day 8, the
						// loop appends 6, 7 and 8, the 8 is removed, and the add below puts 8 back
						// with its map entry at that position.
						while (tempCal.before(currentCal)) {
							tempCal.add(Calendar.DATE, 1);
							mDateList.add(dateToInteger(tempCal));
						}
						mDateList.remove(mDateList.size() - 1);
					}
					
					mDateList.add(dateToInteger(currentCal));
					mDatePositionMap.put(dateToInteger(currentCal), mDateList.size() - 1);
					
					cursor.moveToNext();
				}
			}
		}
		
		private Calendar getDatePart(int year, int month, int day) {
			Calendar cal = Calendar.getInstance();
			cal.set(Calendar.YEAR, year);
			cal.set(Calendar.MONTH, month - 1);
			cal.set(Calendar.DAY_OF_MONTH, day);
			cal.set(Calendar.HOUR_OF_DAY, 0);
			cal.set(Calendar.MINUTE, 0);
			cal.set(Calendar.SECOND, 0);
			cal.set(Calendar.MILLISECOND, 0);
			return cal;
		}
		
		public int getItemPositionFromJulday(int julday) {
			// Tries an exact history day first, then binary searches the sorted keys; on exit
			// rightIndex points at the nearest history day before the date and leftIndex at the
			// nearest one after.
			int datekey = dateToInteger(CommonUtils.fromJulian(julday));
			int targetPosition = mDatePositionMap.get(datekey, -1);
			if (targetPosition >= 0) {
				return targetPosition;
			}
			
			int leftIndex = 0;
			int rightIndex = mDatePositionMap.size() - 1;
			int midIndex = 0;
			
			while (leftIndex <= rightIndex) {
				midIndex = (leftIndex + rightIndex) / 2 ;

				if (mDatePositionMap.keyAt(midIndex) > datekey) {
					rightIndex = midIndex - 1;
				}
				else if (mDatePositionMap.keyAt(midIndex) < datekey) {
					leftIndex = midIndex + 1;
				}
			}
			// A date before the first or after the last history day has no page, so -1 comes back.
			if (rightIndex < 0 || leftIndex >= mDatePositionMap.size()) {
				return -1;
			}
			// Search the list between the neighbouring history days
			int fromPosition = mDatePositionMap.valueAt(rightIndex);
			int toPosition = mDatePositionMap.valueAt(leftIndex);
			
			// Every date between two neighbouring history days is in the list, so this scan finds
			// the date.
			for (int i = fromPosition ; i <= toPosition ; i++) {
				if (mDateList.get(i) == datekey) {
					targetPosition = i;
					break;
				}
			}
			
			return targetPosition;
		}
		
		private int dateToInteger(int[] dateArr) {
			return dateToInteger(dateArr[0], dateArr[1], dateArr[2]);
		}
		
		private int dateToInteger(Calendar cal) {
			// Calendar months are zero-based, hence the +1.
			return dateToInteger(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH));
		}
		
		/**
		 * Packs a date into one sortable integer: year Y, month M from 1 to 12 and day D give
		 * Y*10000 + M*100 + D; getItem unpacks it with the same factors.
		 */
		private int dateToInteger(int year, int month, int dayOfMonth) {
			return (year * 10000) + (month * 100) + dayOfMonth;
		}
		
		@Override
		public int getCount() {
			return mDateList == null ? 0 : mDateList.size();
		}

		@Override
		public Fragment getItem(int position) {
			int date = mDateList.get(position);
			int year = date / 10000;
			int month = (date / 100) % 100;
			int day = date % 100;
			// A gap day has no map key and is shown with hasHistory false.
			boolean hasHistory = mDatePositionMap.get(date, -1) == -1 ? false : true;
			boolean isFirstDay = (position == 0);
			// True only for the page of the last history day.
			boolean isFinalDay = mDatePositionMap.indexOfValue(position) == mDatePositionMap.size() - 1;
			return CalendarDayFragment.newInstance(year, month, day, mTargetFragment, hasHistory, isFirstDay, isFinalDay);
		}

	}

	@Override
	public Loader<Cursor> onCreateLoader(int arg0, Bundle arg1) {
		// Sorted by year, month and day because initDateItems fills gaps assuming ascending dates.
		Uri uri = NoteStore.History.Daily.getContentUri();
		return new CursorLoader(getActivity(), uri, null, null, null, "year, month, day_of_month");
	}

	@Override
	public void onLoadFinished(Loader<Cursor> arg0, Cursor data) {
		mDailyAdapter.setCursor(data);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
	}

	@Override
	public boolean doBackPressed()
	{
		if(!isResumed()) return false;
		// Only collapses when resumed and visible to the user, returning the panel's result;
		// otherwise returns false so the press is not consumed here.
		if (mSlidingPanel.isPanelExpanded() && getUserVisibleHint())
			return mSlidingPanel.collapsePanel();
		return false;
	}
}
