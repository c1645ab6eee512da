/*
 * Builds a BaseActivity, inserts a notebook with two pages, adds a CalendarFragment over the
 * content frame, then polls until the month grid's adapter and the day's history list show today's
 * activity. The find helper walks a view tree depth first to reach the grid inside the month
 * pager.
 */
package kr.dravevel.neonote.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Calendar;

import kr.dravevel.neonote.R;
import kr.dravevel.neonote.adapter.CalendarMonthDayAdapter;
import kr.dravevel.neonote.provider.NoteStore;
import kr.dravevel.neonote.renderer.util.PageSizeProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The month shows each day's activity from the history table, and the day lists it. */
@RunWith(RobolectricTestRunner.class)
public class CalendarViewTest {

	/**
	 * Depth-first search that returns the first match in child order: the view itself if it
	 * already matches, otherwise the first match below it, or null.
	 */
	private static <T extends View> T find(View v, Class<T> k) {
		if (k.isInstance(v)) return k.cast(v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				T t = find(((ViewGroup) v).getChildAt(i), k);
				if (t != null) return t;
			}
		return null;
	}

	@Test
	public void monthCountsAndDayListsTodaysWriting() throws Exception {
		BaseActivity act = Robolectric.buildActivity(BaseActivity.class).setup().get();
		PageSizeProvider.getInstance().load(act);
		long nb = ContentUris.parseId(NoteStore.Notebooks.insertNote(act, 610));
		NoteStore.Pages.insertPage(act.getContentResolver(), nb, 610, 3); // the page's history row (written)
		NoteStore.Pages.insertPage(act.getContentResolver(), nb, 610, 4);

		CalendarFragment cal = new CalendarFragment();
		act.getSupportFragmentManager().beginTransaction().add(android.R.id.content, cal).commitNow();
		// Today's day of the month is the cell the two page inserts are expected to land on.
		int today = Calendar.getInstance().get(Calendar.DATE);
		CalendarMonthDayAdapter month = null;
		ListView dayList = null;
		// The grid and the list fill from loaders, so the loop runs the main looper and sleeps up
		// to 200 times (about five seconds of sleep) until both show data. If that never happens,
		// the asserts below fail on null or zero.
		for (int i = 0; i < 200; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			ViewPager months = (ViewPager) cal.getView().findViewById(R.id.pager_month);
			GridView grid = find(months.getChildAt(0) == null ? months : months, GridView.class);
			month = grid == null ? null : (CalendarMonthDayAdapter) grid.getAdapter();
			dayList = (ListView) cal.getView().findViewById(R.id.listView_history);
			if (month != null && month.getDayHistoryCount(today) > 0 && dayList != null && dayList.getAdapter() != null
					&& dayList.getAdapter().getCount() > 0) break;
			Thread.sleep(25);
		}

		// Each of the two inserted pages gives one history row for today.
		assertEquals(2, month.getDayHistoryCount(today));
		assertEquals(2, dayList.getAdapter().getCount());
		View row = dayList.getAdapter().getView(0, null, dayList);
		String text = ((TextView) row.findViewById(R.id.textView_history_detail)).getText().toString();
		assertTrue(text, text.startsWith("Wrote on "));
		assertEquals("2", ((TextView) cal.getView().findViewById(R.id.textView_calendar_pages_num)).getText().toString());
	}
}
