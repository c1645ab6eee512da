/*
 * Exercises notebook downloads from the note server provided by the VendorServers rule. Each test
 * starts with NoteChecker's singleton cleared and one server notebook, 901, holding an nproj
 * description and a page image. A receiver records every download-state broadcast, in order, into
 * mStates. The tests cover a direct download that loads the type, stores the image and removes the
 * zip. They cover the download screen listing only the user's notebook that lacks images and
 * fetching it. They also cover a server that no longer has the notebook, which must end in the
 * fail state with the queue emptied.
 */
package kr.dravevel.neonote.noteserver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import kr.dravevel.neonote.R;
import kr.dravevel.neonote.VendorServers;
import kr.dravevel.neonote.app.NoteDownloadActivity;
import kr.dravevel.neonote.provider.NoteStore;
import kr.dravevel.neonote.renderer.util.PageSizeProvider;
import kr.dravevel.neonote.util.FileUtils;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import replacement.HostServer;
import replacement.VendorServer;

/** N1: a notebook type listed by the note server is downloaded, unzipped and loaded. */
@RunWith(RobolectricTestRunner.class)
public class NoteDownloadTest {
	@Rule
	public VendorServers mServers = new VendorServers();
	private Application mApp;
	private final List<Integer> mStates = new ArrayList<Integer>();
	/**
	 * A short byte array used as the page image; the stored image is compared with it byte for
	 * byte.
	 */
	private final byte[] mImage = {(byte) 0xff, (byte) 0xd8, 1, 2, 3, (byte) 0xff, (byte) 0xd9};

	@Before
	public void setUp() throws Exception {
		// Clears the static instance through reflection, so each test builds a new checker with
		// this test's application and an empty download queue rather than reusing one from an
		// earlier test.
		java.lang.reflect.Field f = NoteChecker.class.getDeclaredField("instance");
		f.setAccessible(true);
		f.set(null, null);
		mApp = RuntimeEnvironment.getApplication();
		VendorServer.Note n = new VendorServer.Note();
		// Section 3 and owner 27 match the section and owner inside the nproj and the image name
		// 3_27_901_1.jpg.
		n.section = 3; n.owner = 27; n.noteId = 901; n.title = "Server Notebook"; n.updated = 1700000000L;
		// The nproj describes book 901 with 20 pages from page 1; its title is what
		// getNoteTitle(901) is checked against later.
		n.files.put("note_0901.nproj", ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><nproj>"
				+ "<book code=\"901\" title=\"Server Notebook\" section=\"3\" owner=\"27\" kind=\"0\" start_page=\"1\" total_pages=\"20\" extra_info=\"\" offset_left=\"0\" offset_top=\"0\"/>"
				+ "<page width=\"89\" height=\"126\" margin_left=\"3\" margin_top=\"3\"/></nproj>").getBytes("UTF-8"));
		n.files.put("3_27_901_1.jpg", mImage);
		mServers.vendor.notes.add(n);
		mApp.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// -1 is recorded when a broadcast has no state extra. Broadcasts reach this
				// receiver only when the main looper is idled, which the wait loops do.
				mStates.add(intent.getIntExtra("kr.dravevel.neonote.broadcast.extra.download_state", -1));
			}
		}, new IntentFilter("kr.dravevel.neonote.broadcast.action.note_download_state"));
	}

	/**
	 * Polls up to 400 times, idling the main looper and sleeping 25 ms each time, about 10 s in
	 * all. It returns without failing on timeout, so the assertions after it are what report a
	 * missed state.
	 */
	private void waitForState(int state) throws Exception {
		for (int i = 0; i < 400 && !mStates.contains(state); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(25);
		}
	}

	@Test
	public void downloadLoadsTheTypeAndItsPageImage() throws Exception {
		NoteChecker.getInstance(mApp).downloadNote(901);
		waitForState(NoteChecker.DOWNLOAD_STATE_END);

		// The first state must be START and the last END; states in between are not checked.
		assertEquals(NoteChecker.DOWNLOAD_STATE_START, (int) mStates.get(0));
		assertEquals(NoteChecker.DOWNLOAD_STATE_END, (int) mStates.get(mStates.size() - 1));
		assertEquals("Server Notebook", PageSizeProvider.getInstance().getNoteTitle(901));
		assertArrayEquals(mImage, HostServer.readAll(FileUtils.getNoteImageInputStream(mApp, 901, 1)));
		// The zip must be gone from the files directory once it has been unpacked.
		assertFalse(new File(mApp.getFilesDir(), "note_901.zip").exists());
		assertTrue(NoteChecker.getInstance(mApp).downloadQue.isEmpty());
	}

	/** From the download screen: a notebook the user has, without page images, is listed and downloaded. */
	@Test
	public void downloadScreenListsAndFetchesAMissingType() throws Exception {
		// Page sizes are loaded before notebook 610 is inserted; the user then owns that type
		// without any page images.
		PageSizeProvider.getInstance().load(mApp);
		NoteStore.Notebooks.insertNote(mApp, 610);
		VendorServer.Note n = new VendorServer.Note();
		n.section = 3; n.owner = 27; n.noteId = 610; n.title = "Plain Notebook";
		n.files.put("3_27_610_1.jpg", mImage);
		mServers.vendor.notes.add(n);

		NoteDownloadActivity screen = Robolectric.buildActivity(NoteDownloadActivity.class).setup().get();
		ListView list = (ListView) screen.findViewById(R.id.listview);
		// The screen fills its list asynchronously, so the loop idles until at least one row
		// appears or about 10 s pass.
		for (int i = 0; i < 400 && list.getAdapter().getCount() == 0; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(25);
		}
		assertEquals(1, list.getAdapter().getCount()); // 901 is not among the user's notebooks
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Plain Notebook", ((TextView) row.findViewById(R.id.down_title)).getText().toString());
		row.findViewById(R.id.down_download).performClick();
		// Drops the states recorded so far, so the wait below ends only on this download's END.
		mStates.clear();
		for (int i = 0; i < 400 && !mStates.contains(NoteChecker.DOWNLOAD_STATE_END); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(25);
		}
		// Advances the main looper by 1.1 s, so work the screen schedules with a delay after END
		// runs before the row count is checked.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1100));

		// Notebook 610 now has its image, so it is no longer listed as missing.
		assertEquals(0, list.getAdapter().getCount());
		assertArrayEquals(mImage, HostServer.readAll(FileUtils.getNoteImageInputStream(mApp, 610, 1)));
	}

	@Test
	public void serverLosingTheZipEndsInFailAndFreesTheQueue() throws Exception {
		// Fetches the check list and waits until it is loaded, so 901 is known before downloadNote
		// is called. Clearing the server's notes afterwards makes only the download itself fail.
		NoteChecker.getInstance(mApp).getNoteCheckList(null);
		for (int i = 0; i < 400 && NoteChecker.getInstance(mApp).getNoteCheckList() == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(25);
		}
		mServers.vendor.notes.clear();
		NoteChecker.getInstance(mApp).downloadNote(901);
		waitForState(NoteChecker.DOWNLOAD_STATE_FAIL);

		// FAIL must be the final state, and the queue must not keep 901.
		assertEquals(NoteChecker.DOWNLOAD_STATE_FAIL, (int) mStates.get(mStates.size() - 1));
		assertTrue(NoteChecker.getInstance(mApp).downloadQue.isEmpty());
	}
}
