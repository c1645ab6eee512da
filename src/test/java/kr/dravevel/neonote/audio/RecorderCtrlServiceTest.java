/*
 * Checks that a voice recording started from a page records while the pen writes and is ended by
 * the stop button in its notification. The test opens a page, starts the recorder service it
 * requests, and has the connected pen write a stroke on another page. It then sends the stop
 * broadcast and expects a memo row on both the page the recording started from and the page
 * written on. The two helpers read the stroke and memo tables straight from the content provider.
 */
package kr.dravevel.neonote.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.ViewGroup;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import kr.dravevel.neonote.R;
import kr.dravevel.neonote.app.PageDetailActivity;
import kr.dravevel.neonote.fragment.PenTestHost;
import kr.dravevel.neonote.provider.NoteStore;
import kr.dravevel.sdk.pen.PenCtrl;

@RunWith(RobolectricTestRunner.class)
public class RecorderCtrlServiceTest {

	/** Pages holding strokes of the given page number, oldest stroke first. */
	static long[] strokePages(Application app, int pageNumber) {
		// Returns the page ids of strokes on pages with the given page number, ordered by the
		// stroke's start column. A page id repeats once for each of its strokes.
		Cursor c = app.getContentResolver().query(Uri.parse("content://kr.neonote.database/strokes"), null,
				"page_id IN (SELECT _id FROM pages WHERE notebook_type=610 AND page_number=" + pageNumber + ")", null, "start");
		// The array is sized by the row count and filled in cursor order.
		long[] ids = new long[c.getCount()];
		for (int i = 0; c.moveToNext(); i++)
			ids[i] = c.getLong(c.getColumnIndexOrThrow("page_id"));
		c.close();
		return ids;
	}

	/**
	 * Counts the voice memo rows linked to one page.
	 */
	static int memos(Application app, long pageId) {
		Cursor c = app.getContentResolver().query(Uri.parse("content://kr.neonote.database/voice_memos"), null, "page_id=" + pageId, null, null);
		int n = c.getCount();
		c.close();
		return n;
	}

	/** M1: recording from a page links the strokes written meanwhile; the notification's stop button ends it. */
	@Test
	public void recordsWhileWritingAndStopsFromTheNotification() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Recording and file permissions are granted up front, so the recorder starts without a
		// permission prompt.
		shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		PenTestHost.bindService();
		PenTestHost.connect(PenTestHost.pen("9C:7B:D2:00:00:05", "NWP-F50").address);
		// the notebook and its pages exist before the pen writes on them
		long notebookId = ContentUris.parseId(NoteStore.Notebooks.insertNote(app, 610));
		// Page 1 is where recording starts. Page 2 is the page the pen writes on while recording.
		long page1 = ContentUris.parseId(NoteStore.Pages.insertPage(app.getContentResolver(), notebookId, 610, 1));
		NoteStore.Pages.insertPage(app.getContentResolver(), notebookId, 610, 2);

		PageDetailActivity page = Robolectric.buildActivity(PageDetailActivity.class, new Intent(app, PageDetailActivity.class)
				.putExtra("notebookId", notebookId).putExtra("pageId", page1)).setup().get();
		((ViewGroup) page.findViewById(R.id.toolbar_inner_layout)).getChildAt(2).performClick();
		// The page's third toolbar control starts the recorder service. Popping started services
		// until that class appears skips any other services the screen started first.
		Intent start;
		do {
			start = shadowOf(app).getNextStartedService();
		} while (!RecorderCtrlService.class.getName().equals(start.getComponent().getClassName()));
		ServiceController<RecorderCtrlService> rec = Robolectric.buildService(RecorderCtrlService.class, start).create().startCommand(0, 1);
		// Taken as the first file the audio folder lists, where the service puts the new
		// recording.
		File file = FileCtrl.getAudioFile(app).listFiles()[0];

		// Writes a stroke that lands on page number 2, the page that strokePages(app, 2) reads
		// below.
		PenCtrl.getInstance().writeStroke(3, 27, 610, 2, 40f, 50f, 41f, 52f);
		// Waits until the stroke is stored and an amplitude broadcast shows that recording is
		// live.
		PenTestHost.waitFor(() -> strokePages(app, 2).length > 0
				&& shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> AudioSetting.AUDIO_AMP.equals(i.getAction())));
		NotificationManager nm = app.getSystemService(NotificationManager.class);
		// The recorder's notification must post on a channel that exists.
		assertNotNull(nm.getNotificationChannel(shadowOf(nm).getAllNotifications().get(0).getChannelId()));

		// the host's player knows how long the recording is
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getAbsolutePath()),
				new ShadowMediaPlayer.MediaInfo((int) (System.currentTimeMillis() - FileCtrl.getStartTime(file)) + 500, 0));
		// FLAG_NO_CREATE only returns a stop intent that already exists, so this send uses the
		// notification's own stop intent rather than creating a new one. The media info registered
		// above gives the player a duration slightly longer than the time recorded so far.
		PendingIntent.getBroadcast(app, 0, new Intent("android.intent.action.RECSTOP"), PendingIntent.FLAG_NO_CREATE).send();
		// Taken after the stop, once the stroke on page 2 is stored.
		long page2 = strokePages(app, 2)[0];
		// Stopping links the memo to both the starting page and the page written during recording.
		PenTestHost.waitFor(() -> memos(app, page1) == 1 && memos(app, page2) == 1);
		// With a null receiver, registerReceiver returns the last sticky AUDIO_ACTION broadcast.
		Intent end = app.registerReceiver(null, new android.content.IntentFilter(AudioSetting.AUDIO_ACTION));
		// The status must be -1. The default of 0 keeps a missing extra from passing.
		assertEquals(-1L, end.getLongExtra(AudioSetting.AUDIO_STATUS, 0));
		rec.destroy();
	}
}
