/*
 * Checks the notice badge against a vendor feed seeded with three dated articles and a stored
 * last-read date. It then opens the notice screen and checks both the loaded page and that the
 * badge drops to zero. Finally it calls the page's JavaScript bridge from a background thread and
 * checks that a dialog appears once the main looper has run.
 */
package kr.dravevel.neonote.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.webkit.WebView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import kr.dravevel.neonote.DrawerMenu;
import kr.dravevel.neonote.R;
import kr.dravevel.neonote.VendorServers;
import kr.dravevel.neonote.util.PrefHelper;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** N3: the notice badge counts articles newer than the last read; opening the notices reads them. */
@RunWith(RobolectricTestRunner.class)
public class NoticeTest {
	/**
	 * Holds the vendor notice list that each test fills before the badge count is read.
	 */
	@Rule
	public VendorServers mServers = new VendorServers();
	private Application mApp;

	@Before
	public void setUp() throws Exception {
		mApp = RuntimeEnvironment.getApplication();
	}

	/**
	 * Formats today minus n days with a fixed US locale so the digits stay ASCII and
	 * Integer.parseInt can read the "yyyyMMdd" form. For example, a date that falls 30 days back
	 * becomes an eight-digit int, and such ints order the same way as the dates they encode.
	 */
	private static String daysAgo(int n, String pattern) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DATE, -n);
		return new SimpleDateFormat(pattern, Locale.US).format(c.getTime());
	}

	@Test
	public void badgeCountsNewArticlesUntilTheNoticesAreOpened() throws Exception {
		// Each row is {date, title, body}; the feed uses the dotted date form, while the stored
		// last-read date is a plain int.
		mServers.vendor.notices.add(new String[]{daysAgo(40, "yyyy.MM.dd"), "Old", "read before"});
		mServers.vendor.notices.add(new String[]{daysAgo(9, "yyyy.MM.dd"), "Firmware 1.2", "new"});
		mServers.vendor.notices.add(new String[]{daysAgo(2, "yyyy.MM.dd"), "Holiday", "new"});
		// Last read 30 days ago: the 40-day-old article is older and does not count, while the 9-
		// and 2-day-old ones are newer, which gives the expected 2.
		PrefHelper.getInstance(mApp).setLastArticleDate(Integer.parseInt(daysAgo(30, "yyyyMMdd")));
		assertEquals(2, DrawerMenu.NoticeMenuItem.getNewArticle(mApp));

		NoticeActivity notice = Robolectric.buildActivity(NoticeActivity.class).setup().get();
		WebView web = (WebView) notice.findViewById(R.id.webview);
		assertEquals(mApp.getString(R.string.nts_notice_uri), shadowOf(web).getLastLoadedUrl());
		assertEquals(0, DrawerMenu.NoticeMenuItem.getNewArticle(mApp));

		// The page's "firmware update" link with no pen connected answers with a dialog, from the
		// bridge's own thread.
		final Object bridge = shadowOf(web).getJavascriptInterface("nativeCall");
		// Reflection is used because the shadow hands the bridge back only as an Object; running
		// the call on its own thread matches how the page would call it.
		Thread t = new Thread(() -> {
			try {
				bridge.getClass().getMethod("goFirmwareUpdate").invoke(bridge);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		t.start();
		// Joining first makes sure the bridge call has returned, so idling the main looper then
		// runs whatever it posted there before the dialog is checked.
		t.join();
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
	}
}
