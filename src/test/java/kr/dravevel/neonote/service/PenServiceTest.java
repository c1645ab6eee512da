/*
 * Tests the pen service against the PenCtrl pen set up by PenTestSupport. Each test starts
 * NeoNoteService, sets up the pen with pen(1) or pen(2) and connects it. It then feeds strokes,
 * dots or messages through PenCtrl and polls the content provider or the broadcasts for the
 * outcome. The tests cover strokes stored per notebook type and page, and a stroke cut off by a
 * page change. They also cover the page-change handshake with the open page, PageDetailActivity
 * following the pen, and the page-open broadcast. The rest cover paper symbols, hashtag
 * recognition, offline data, profile replies, reconnecting a registered pen and the error log.
 */
package kr.dravevel.neonote.service;

import static kr.dravevel.neonote.service.PenTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import kr.dravevel.neonote.R;
import kr.dravevel.neonote.adapter.CursorFragmentPagerAdapter;
import kr.dravevel.neonote.app.MainActivity;
import kr.dravevel.neonote.app.PageDetailActivity;


import kr.dravevel.neonote.hwr.HwrFileUtil;
import kr.dravevel.neonote.hwr.HwrInk;
import kr.dravevel.neonote.provider.NoteStore;
import kr.dravevel.neonote.util.ServiceBindingHelper;
import kr.dravevel.sdk.ink.structure.Dot;
import kr.dravevel.sdk.ink.structure.Stroke;
import kr.dravevel.sdk.pen.PenCtrl;
import kr.dravevel.sdk.pen.penmsg.IPenMsgListener;
import kr.dravevel.sdk.pen.penmsg.PenMsg;

/** The pen service: live writing, the page that follows the pen, the thumbnail, symbols, error log. */
@RunWith(RobolectricTestRunner.class)
public class PenServiceTest {
	private static final String A = "kr.dravevel.neonote.broadcast.action.", E = "kr.dravevel.neonote.broadcast.extra.";
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void dotsAreStoredAsStrokesOnTheirPages() throws Exception {
		NeoNoteService service = startService();
		pen(2);
		connect(service);

		// writeStroke takes section, owner, note and page, then x, y pairs. Here that is three
		// dots on 610 page 1, two on page 2 and two on 611 page 1.
		PenCtrl.getInstance().writeStroke(3, 27, 610, 1, 20.5f, 30.25f, 22f, 31f, 24f, 33f);
		PenCtrl.getInstance().writeStroke(3, 27, 610, 2, 40f, 50f, 41f, 52f);
		PenCtrl.getInstance().writeStroke(3, 27, 611, 1, 10f, 10f, 12f, 14f);
		// The 611 stroke is written last; once it is stored, the checks on the other two run.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return count("strokes", "page_id IN (SELECT _id FROM pages WHERE notebook_type=611)") > 0;
			}
		});

		// One notebook per type and one page row per written page, all created from the dots.
		assertEquals(1, count("notebooks", "_type=610"));
		assertEquals(1, count("notebooks", "_type=611"));
		assertEquals(2, count("pages", "notebook_type=610 AND page_number IN (1,2)"));
		assertEquals(1, count("pages", "notebook_type=611 AND page_number=1"));
		Cursor c = app.getContentResolver().query(Uri.parse("content://kr.neonote.database/strokes"), null,
				"page_id=(SELECT _id FROM pages WHERE notebook_type=610 AND page_number=1)", null, "_id");
		c.moveToFirst();
		// The stroke's dots are stored as one blob; dotXY reads dot 0 back as 20.5 and 30.25,
		// keeping the fractions.
		byte[] dots = c.getBlob(c.getColumnIndexOrThrow("dots"));
		c.close();
		assertEquals(20.5f, dotXY(dots, 0)[0], 0.01f);
		assertEquals(30.25f, dotXY(dots, 0)[1], 0.01f);
	}

	@Test
	public void strokeLeftOpenIsStoredOnItsOwnPage() throws Exception {
		NeoNoteService service = startService();
		pen(2);
		NoteStore.Notebooks.getActiveNotebookId(app, 610, true);
		connect(service);
		long ts = System.currentTimeMillis();
		// Two dots on page 1, 10 ms apart, with no closing dot.
		PenCtrl.getInstance().writeDot(new Dot(20, 30, 0, 0, 100, 0x11, ts, 3, 27, 610, 1, 0, 0, 0, 0, 0));
		PenCtrl.getInstance().writeDot(new Dot(21, 31, 0, 0, 100, 0x12, ts + 10, 3, 27, 610, 1, 0, 0, 0, 0, 0));
		// no pen-up on page 1: the next dots are on page 2
		PenCtrl.getInstance().writeStroke(3, 27, 610, 2, 40f, 50f, 41f, 52f);
		// Page 2's stroke is awaited first; the open stroke on page 1 must then be closed and
		// stored too.
		waitForAtLeast("strokes", "page_id IN (SELECT _id FROM pages WHERE page_number=2)", 1);
		// closed on page 1: the stroke from (20, 30)
		waitForAtLeast("strokes", "page_id IN (SELECT _id FROM pages WHERE page_number=1) AND substr(dots,2,4)=x'0014001E'", 1);
	}

	/** What the open page (PageDetailActivity) answers to a page change: that page is ready for dots. */
	private void answerReady(Intent pageChanged) {
		// The reply carries the type and page of the change it answers, or -1 where the change
		// lacked them.
		LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(A + "rendering_page_ready").putExtra(E + "status", true)
				.putExtra(E + "notebook_type", pageChanged.getIntExtra(E + "notebook_type", -1))
				.putExtra(E + "page_number", pageChanged.getIntExtra(E + "page_number", -1)));
	}

	@Test
	public void openPageReceivesTheDotsAndFollowsThePen() throws Exception {
		NeoNoteService service = startService();
		pen(2);
		connect(service);
		// Copy-on-write lists, because the receivers add entries while the test thread reads them.
		final List<String> pages = new CopyOnWriteArrayList<String>();
		final List<String> dots = new CopyOnWriteArrayList<String>();
		// the open page: answers each page change with its ready state
		BroadcastReceiver openPage = new BroadcastReceiver() {
			public void onReceive(Context context, Intent i) {
				pages.add(i.getIntExtra(E + "notebook_type", -1) + "/" + i.getIntExtra(E + "page_number", -1));
				answerReady(i);
			}
		};
		LocalBroadcastManager.getInstance(app).registerReceiver(openPage, new IntentFilter(A + "write_page_changed"));
		// Dots reach this receiver through the service's binder and are kept as "note/page:x,y".
		binder(service).registerPenDotReceiver(new IPenDotReceiver.Stub() {
			public void onDotReceived(int s, int o, int n, int p, int x, int y, int fx, int fy, int force, long ts, int type) {
				dots.add(n + "/" + p + ":" + x + "," + y);
			}
		});

		PenCtrl.getInstance().writeStroke(3, 27, 610, 1, 20f, 30f, 21f, 31f);
		PenCtrl.getInstance().writeStroke(3, 27, 610, 2, 40f, 50f, 41f, 51f);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The last dot of the page-2 stroke; once it arrives, both page changes have been
				// announced.
				return dots.contains("610/2:41,51");
			}
		});
		LocalBroadcastManager.getInstance(app).unregisterReceiver(openPage);
		// Only the first and last announcements are checked: page 1 first, page 2 last.
		assertTrue(pages.get(0).endsWith("/1") && pages.get(pages.size() - 1).endsWith("/2"));
		assertTrue(dots.contains("610/1:20,30"));
	}

	@Test
	public void pageDetailFollowsThePenToAnotherPage() throws Exception {
		NeoNoteService service = startService();
		pen(2);
		NoteStore.Notebooks.getActiveNotebookId(app, 610, true);
		connect(service);
		PenCtrl.getInstance().writeStroke(3, 27, 610, 1, 20f, 30f, 21f, 31f);
		PenCtrl.getInstance().writeStroke(3, 27, 610, 2, 20f, 30f, 21f, 31f);
		waitForAtLeast("strokes", "page_id IN (SELECT _id FROM pages WHERE page_number=2)", 1);
		idle(500); // the pen's page changes have been announced
		long notebookId = NoteStore.Notebooks.getActiveNotebookId(app, 610, false);
		long page1 = NoteStore.Pages.getPageId(app.getContentResolver(), notebookId, 610, 1);
		Intent open = new Intent(app, PageDetailActivity.class).putExtra("notebookId", notebookId).putExtra("pageId", page1);
		// Opens the detail screen on page 1, with the pen's pages already stored.
		PageDetailActivity detail = Robolectric.buildActivity(PageDetailActivity.class, open).setup().get();
		idle(500);
		final ViewPager pager = (ViewPager) detail.findViewById(R.id.viewpager);
		final CursorFragmentPagerAdapter pages = (CursorFragmentPagerAdapter) pager.getAdapter();
		// the pen writes on the page that is not shown
		int other = pages.getItemId(pager.getCurrentItem()) == page1 ? 2 : 1;
		PenCtrl.getInstance().writeStroke(3, 27, 610, other, 30f, 40f, 31f, 41f);
		final int written = other;
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// by page number: under load the service may store a page row twice
				return pages.getCursor() != null && pages.getCursor().moveToPosition(pager.getCurrentItem())
						&& pages.getCursor().getInt(pages.getCursor().getColumnIndexOrThrow("page_number")) == written;
			}
		});
	}

	@Test
	public void activatingAnotherNotebookIsAnnouncedOnTheSamePage() throws Exception {
		NeoNoteService service = startService();
		pen(2);
		NoteStore.Notebooks.getActiveNotebookId(app, 610, true);
		connect(service);
		final List<Boolean> sealFlags = new CopyOnWriteArrayList<Boolean>();
		// the open page, ready for each page it is told of
		BroadcastReceiver openPage = new BroadcastReceiver() {
			public void onReceive(Context context, Intent i) {
				// Records the status extra of each page change; the wait below ends on one sent
				// with true.
				sealFlags.add(i.getBooleanExtra(E + "status", false));
				answerReady(i);
			}
		};
		LocalBroadcastManager.getInstance(app).registerReceiver(openPage, new IntentFilter(A + "write_page_changed"));
		PenCtrl.getInstance().writeStroke(3, 27, 610, 1, 20f, 30f, 21f, 31f);
		waitForAtLeast("strokes", null, 1);
		idle(500);
		// another notebook of the type is activated, and the pen goes on on the same page
		long other = kr.dravevel.neonote.TestData.notebook(app, 610);
		NoteStore.Notebooks.activateNotebook(app, 610, other);
		idle(100);
		PenCtrl.getInstance().writeStroke(3, 27, 610, 1, 40f, 50f, 41f, 51f);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// A true status must follow writing on the same page number after another notebook
				// is activated.
				return sealFlags.contains(true);
			}
		});
		LocalBroadcastManager.getInstance(app).unregisterReceiver(openPage);
	}

	@Test
	public void thumbnailOpensThePageBeingWritten() throws Exception {
		NeoNoteService service = startService();
		pen(2);
		connect(service);
		PenCtrl.getInstance().writeStroke(3, 27, 610, 3, 20f, 30f, 21f, 31f);
		waitForAtLeast("strokes", null, 1);
		// a pen-up while no page is shown and the thumbnail is hidden asks to open the page
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// rendering_page_start is a global broadcast, read from the broadcasts Robolectric
				// records for the application.
				return lastPageStart() != null;
			}
		});
		Intent start = lastPageStart();
		// Exactly one row for page 3, and its id is what the broadcast must carry.
		assertEquals(count("pages", "page_number=3"), 1);
		Cursor c = app.getContentResolver().query(Uri.parse("content://kr.neonote.database/pages"), null, "page_number=3", null, null);
		c.moveToFirst();
		assertEquals(c.getLong(c.getColumnIndexOrThrow("_id")), start.getLongExtra(E + "page_id", -1));
		c.close();
	}

	private Intent lastPageStart() {
		Intent found = null;
		// Keeps scanning to the end, so the latest rendering_page_start is returned, not the
		// first.
		for (Intent i : shadowOf(app).getBroadcastIntents())
			if ((A + "rendering_page_start").equals(i.getAction()))
				found = i;
		return found;
	}

	@Test
	public void paperSymbolsMailThePageAndOpenTheUrl() throws Exception {
		NeoNoteService service = startService();
		pen(2);
		NoteStore.Notebooks.getActiveNotebookId(app, 610, true); // the notebook is already in use
		connect(service);
		// A stroke at this spot on page 1 must open the help URL in a browser.
		PenCtrl.getInstance().writeStroke(3, 27, 610, 1, 5f, 118f, 6f, 119f, 7f, 120f);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// getNextStartedActivity removes the intent it returns, so each poll looks at the
				// next started activity.
				Intent i = shadowOf(app).getNextStartedActivity();
				return i != null && Intent.ACTION_VIEW.equals(i.getAction()) && "http://127.0.0.1/neonote/help".equals(i.getDataString());
			}
		});
		PenCtrl.getInstance().writeStroke(3, 27, 610, 1, 80f, 5f, 81f, 6f, 82f, 7f);
		waitForCount("history", "activity=6 AND pages='1'", 1); // the mail of the page ticked
		// Notebook type 620 is made active before it is written on.
		NoteStore.Notebooks.getActiveNotebookId(app, 620, true);
		PenCtrl.getInstance().writeStroke(3, 27, 620, 1, 52f, 4f, 55f, 5f, 58f, 6f); // the daily planner's reminder
		waitForCount("history", "activity=4", 1);
	}

	@Test
	public void paperHashCommandTagsThePage() throws Exception {
		shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
		HwrFileUtil.prepareAnalyzerResource(app);
		NeoNoteService service = startService();
		pen(2);
		shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(PEN)).setName("NWP-F50_e"); // a pen with transcription
		NoteStore.Notebooks.getActiveNotebookId(app, 610, true); // the notebook is already in use
		connect(service);
		HwrInk.penWrite(610, 1, "#bad");
		// "#bad" is four strokes, one per character, so four stored strokes means the whole word
		// has arrived.
		waitForAtLeast("strokes", null, 4);
		idle(2500); // recognition starts 2 s after the last pen-up
		waitForCount("tags", "_title='bad'", 1);
	}

	@Test
	public void offlineDataBecomesPagesWithProgress() throws Exception {
		NeoNoteService service = startService();
		// External storage is reported as mounted, with stats registered for its directory, before
		// the offline transfer.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 1000, 1000);
		PenCtrl.Pen pen = pen(1);
		// Three offline strokes on two notebooks: 610 pages 4 and 5, and 611 page 7.
		pen.offlineStrokes.add(offlineStroke(610, 4, 10f, 12f));
		pen.offlineStrokes.add(offlineStroke(610, 5, 30f, 40f));
		pen.offlineStrokes.add(offlineStroke(611, 7, 5f, 6f));
		connect(service);

		waitForCount("strokes", "page_id IN (SELECT _id FROM pages WHERE page_number IN (4,5,7))", 3);
		assertEquals(2, count("pages", "notebook_type=610 AND page_number IN (4,5)"));
		assertEquals(1, count("pages", "notebook_type=611 AND page_number=7"));
		boolean started = false, progress = false;
		for (Intent i : shadowOf(app).getBroadcastIntents()) {
			// offline_count 2 matches the two notebooks, not the three strokes.
			started |= (A + "offline_data_transfer_start").equals(i.getAction()) && i.getIntExtra(E + "offline_count", 0) == 2;
			progress |= (A + "offline_data").equals(i.getAction()) && i.getIntExtra(E + "offline_progress", -1) == 100;
		}
		assertTrue(started && progress);

		// switched off and on with a new stroke: the notes imported once don't come again
		PenCtrl.getInstance().disconnect();
		pen.offlineStrokes.add(offlineStroke(610, 6, 20f, 20f));
		// Reconnects through the service binder, with one new stroke waiting in the pen.
		binder(service).connectDevice(PEN);
		waitForCount("strokes", "page_id IN (SELECT _id FROM pages WHERE page_number=6)", 1);
		// One more second, so any repeated import of the first three strokes would have time to
		// show up.
		idle(1000);
		// 3 earlier strokes plus the new one make 4; re-imported strokes would raise the count.
		assertEquals(4, count("strokes", null));
	}

	@Test
	public void offlineDataOfProtocol2Pens() throws Exception {
		NeoNoteService service = startService();
		pen(2).offlineStrokes.add(offlineStroke(610, 8, 10f, 12f));
		connect(service);
		waitForCount("strokes", "page_id IN (SELECT _id FROM pages WHERE notebook_type=610 AND page_number=8)", 1);
	}

	private static Stroke offlineStroke(int note, int page, float x, float y) {
		Stroke s = new Stroke(3, 27, note, page);
		// Dots dated an hour before now, 10 ms apart, each one unit further along x and y.
		long ts = System.currentTimeMillis() - 3600000;
		s.add(new Dot((int) x, (int) y, 0, 0, 100, 0x11, ts, 3, 27, note, page, 0, 0, 0, 0, 0));
		s.add(new Dot((int) x + 1, (int) y + 1, 50, 0, 120, 0x12, ts + 10, 3, 27, note, page, 0, 0, 0, 0, 0));
		s.add(new Dot((int) x + 2, (int) y + 2, 0, 50, 90, 0x14, ts + 20, 3, 27, note, page, 0, 0, 0, 0, 0));
		return s;
	}

	@Test
	public void profileSyncStopsAtThePasswordCheck() throws Exception {
		NeoNoteService service = startService();
		PenCtrl.Pen pen = pen(2);
		pen.supportProfile = true;
		final List<PenMsg> profile = new CopyOnWriteArrayList<PenMsg>();
		// Wraps the service's listener, so profile messages 66 to 70 are recorded while every
		// message still reaches the service.
		final IPenMsgListener serviceListener = PenCtrl.getInstance().getListener();
		PenCtrl.getInstance().setListener(new IPenMsgListener() {
			public void onReceiveMessage(String mac, PenMsg msg) {
				if (msg.penMsgType >= 66 && msg.penMsgType <= 70)
					profile.add(msg);
				serviceListener.onReceiveMessage(mac, msg);
			}
		});
		connect(service);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Two profile replies come on connecting, before any name is saved.
				return profile.size() >= 2;
			}
		});
		// Saving a profile name leads to the third reply, the refused write.
		binder(service).saveProfilePenName("Mine");
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return profile.size() >= 3;
			}
		});
		// no profile of the app in the pen (68), creating it is refused at the password (66), and so is writing (70)
		assertEquals(68, profile.get(0).penMsgType);
		assertEquals(0x11, profile.get(0).getContentByJSONObject().getInt("profile_res_status"));
		assertEquals(66, profile.get(1).penMsgType);
		assertEquals(0x30, profile.get(1).getContentByJSONObject().getInt("profile_res_status"));
		assertEquals(70, profile.get(2).penMsgType);
		assertTrue(!profile.get(2).getContent().contains("\"profile_res_status\":0"));
	}

	@Test
	public void registeredPenIsReconnected() throws Exception {
		NeoNoteService service = startService();
		// The pen and the stored pen record share the password 1234, so the pen's password request
		// can be answered.
		pen(2).password = "1234";
		NoteStore.Pens.addPen(app.getContentResolver(), PEN, "NWP-F50", 2);
		NoteStore.Pens.updatePenPassword(app.getContentResolver(), app, PEN, "1234");
		// the main screen coming back connects the registered pen; the pen asks for its password
		Robolectric.buildActivity(MainActivity.class).setup();
		// Gives the resumed main screen 2.5 s to start connecting the registered pen.
		idle(2500);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return PEN.equals(ServiceBindingHelper.getConnectedDevice());
			}
		});
	}

	@Test
	public void penErrorLogIsStored() throws Exception {
		NeoNoteService service = startService();
		pen(2);
		connect(service);
		JSONObject log = new JSONObject().put("log_pen_down_timestamp", 1000L).put("log_timestamp", 1200L).put("log_error_type", 2)
				.put("section_id", 3).put("owner_id", 27).put("note_id", 610).put("page_id", 5).put("log_x", 10).put("log_y", 11)
				.put("log_fx", 1).put("log_fy", 2).put("log_force", 90);
		// Message type 113 is handed straight to the service's listener, as if the pen had sent
		// it.
		PenCtrl.getInstance().getListener().onReceiveMessage(PEN, new PenMsg(113, log));
		// Counted right after the call, with no wait. The row maps log_error_type 2 to type,
		// note_id 610 to book, page_id 5 to page and log_x 10 to x.
		assertEquals(1, count("log", "type=2 AND book=610 AND page=5 AND x=10"));
	}
}
