/*
 * Checks that handwriting in a planner's day box creates one event in a linked calendar. setUp
 * clears two singletons and loads a one-book page definition whose pages 12 and 13 each carry a
 * Day symbol. write connects a pen, writes "27" on page 12, then draws a stroke on page 13.
 * waitForToast polls the main looper for the app's confirmation toast. The test then reads the
 * events collected by GoogleCalendarServer or OutlookEventsServer on the ReplacementHost rule. The
 * Google test needs an account, a drive account name and the Google flag; the Outlook test sets
 * only its flag and a token.
 */
package kr.dravevel.neonote.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.os.Looper;

import java.io.ByteArrayInputStream;

import kr.dravevel.neonote.ReplacementHost;
import kr.dravevel.neonote.hwr.HwrFileUtil;
import kr.dravevel.neonote.hwr.HwrInk;
import kr.dravevel.neonote.renderer.util.PageSizeProvider;
import kr.dravevel.neonote.service.NeoNoteService;
import kr.dravevel.neonote.service.PenTestSupport;
import kr.dravevel.neonote.util.PrefHelper;
import kr.dravevel.sdk.pen.PenCtrl;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import replacement.GoogleCalendarServer;
import replacement.OutlookEventsServer;

/** Handwriting in a planner's day becomes one event in the linked calendar. */
@RunWith(RobolectricTestRunner.class)
public class PlannerEventTest {
	@Rule
	public ReplacementHost mServers = new ReplacementHost();
	private Application mApp;
	private PrefHelper mPref;

	@Before
	public void setUp() throws Exception {
		// Any static field typed as its own class in these two classes is set to null. Each test
		// then builds its controllers fresh instead of reusing an instance left by an earlier
		// test.
		for (Class<?> k : new Class<?>[]{QuickAddControl.class, OutlookCalendarCtrl.class}) {
			for (java.lang.reflect.Field f : k.getDeclaredFields()) {
				if (java.lang.reflect.Modifier.isStatic(f.getModifiers()) && f.getType() == k) {
					f.setAccessible(true);
					f.set(null, null);
				}
			}
		}
		mApp = RuntimeEnvironment.getApplication();
		shadowOf(mApp).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		HwrFileUtil.prepareAnalyzerResource(mApp);
		// Each Day symbol's param carries its date, page 12 for 2026-12-17 and page 13 for
		// 2026-12-18, the dates the Google test expects as start and end.
		PageSizeProvider.getInstance().parseBySAX(new ByteArrayInputStream(("<?xml version=\"1.0\" encoding=\"UTF-8\"?><nproj>"
				+ "<book code=\"630\" title=\"Weekly Planner\" section=\"3\" owner=\"27\" kind=\"3\" start_page=\"1\" total_pages=\"60\" extra_info=\"\" offset_left=\"0\" offset_top=\"0\"/>"
				+ "<page width=\"89\" height=\"126\" margin_left=\"3\" margin_top=\"3\"/>"
				+ "<symbol page=\"12\" name=\"Day\" action=\"\" param=\"ms_20261217\" left=\"5\" top=\"5\" right=\"30\" bottom=\"30\"/>"
				+ "<symbol page=\"13\" name=\"Day\" action=\"\" param=\"ms_20261218\" left=\"5\" top=\"5\" right=\"30\" bottom=\"30\"/></nproj>").getBytes("UTF-8")));
		mPref = PrefHelper.getInstance(mApp);
	}

	/** "27" written with the pen in the 17 Dec box of page 12, then the pen moves on to the next day's box on page 13. */
	private void write() throws Exception {
		NeoNoteService service = PenTestSupport.startService();
		PenTestSupport.pen(2);
		shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(PenTestSupport.PEN)).setName("NWP-F50_e"); // a pen with transcription
		PenTestSupport.connect(service);
		HwrInk.penWrite(630, 12, "27");
		// Its points at 12 to 13 lie inside page 13's Day box, which spans 5 to 30 on both axes.
		PenCtrl.getInstance().writeStroke(3, 27, 630, 13, 12f, 12f, 13f, 13f);
	}

	/** Until the app shows its "event added" toast. */
	private void waitForToast() throws Exception {
		String added = mApp.getString(kr.dravevel.neonote.R.string.calender_upload_schedule);
		// Up to 400 rounds of 25 ms, about 10 seconds. The loop ends quietly on timeout and leaves
		// the failure to the assertions that follow.
		for (int i = 0; i < 400 && !added.equals(ShadowToast.getTextOfLatestToast()); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(25);
		}
	}

	@Test
	public void googleGetsAOneDayEvent() throws Exception {
		GoogleCalendarServer cal = GoogleCalendarServer.start(mServers.host, "ko");
		shadowOf(AccountManager.get(mApp)).addAccount(new Account("me@example.com", "com.google"));
		mPref.setDriveAccountName("me@example.com");
		mPref.setUseGoogleCalendar(true);
		write();
		waitForToast();

		// Exactly one event is expected from the write, not one per page touched.
		assertEquals(1, cal.events.size());
		JSONObject ev = cal.events.get(0);
		assertEquals("27", ev.getString("summary").trim());
		// For an all-day event on 17 Dec the end date is the next day, because the end of an
		// all-day event is exclusive.
		assertEquals("2026-12-17", ev.getJSONObject("start").getString("date"));
		assertEquals("2026-12-18", ev.getJSONObject("end").getString("date"));
	}

	@Test
	public void outlookGetsTheEventWhenGoogleIsOff() throws Exception {
		OutlookEventsServer graph = OutlookEventsServer.start(mServers.host);
		mPref.setUseOutlookCalendar(true);
		mPref.setMSAccessToken("EwB-test-token");
		write();
		waitForToast();

		assertEquals(1, graph.events.size());
		JSONObject ev = graph.events.get(0);
		assertEquals("27", ev.getString("Subject").trim());
		assertTrue(ev.getBoolean("IsAllDay"));
		assertEquals("2026-12-17T00:00:00", ev.getJSONObject("Start").getString("DateTime"));
		// The first request the host saw carried a non-empty authorization value.
		assertFalse(mServers.host.requests.get(0).authorization.isEmpty());
	}
}
