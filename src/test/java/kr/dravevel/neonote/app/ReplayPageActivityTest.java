/*
 * Drives the replay screen end to end under Robolectric. It seeds a one-minute voice memo and a
 * page holding one stroke written 10 s into that recording, then opens ReplayPageActivity for the
 * page. It checks that the memo is listed, that tapping the stroke moves the seek bar to the
 * stroke's time, and that deleting the memo removes both its database row and its audio file. The
 * count helper reads rows straight from the content provider, so the final checks do not go
 * through the screen.
 */
package kr.dravevel.neonote.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import kr.dravevel.neonote.R;
import kr.dravevel.neonote.provider.NoteStore;
import kr.dravevel.neonote.audio.FileCtrl;
import kr.dravevel.neonote.model.NNStroke;
import kr.dravevel.neonote.fragment.PenTestHost;
import kr.dravevel.neonote.renderer.util.PageSizeProvider;

@RunWith(RobolectricTestRunner.class)
public class ReplayPageActivityTest {

	/**
	 * Returns how many rows of the named provider table match the where clause; a null clause
	 * counts every row of the table. The cursor is closed before the count is returned.
	 */
	static int count(Application app, String table, String where) {
		Cursor c = app.getContentResolver().query(Uri.parse("content://kr.neonote.database/" + table), null, where, null, null);
		int n = c.getCount();
		c.close();
		return n;
	}

	/** M2: replay lists the page's memo, a tapped stroke seeks the memo to its time, and the memo is deleted. */
	@Test
	public void replaysSeeksAndDeletesTheMemo() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		PenTestHost.bindService();
		// The recording's start time is put 20 s in the past and goes into the file name. A stroke
		// stamped start + 10000 therefore lies 10 s into a recording that began before the test
		// ran.
		long start = System.currentTimeMillis() - 20000;
		File audio = new File(FileCtrl.getAudioFile(app), start + "_memo.m4a");
		// An empty file is enough here because the shadow player takes the duration from the media
		// info registered for this path below, not from the file's contents.
		new FileOutputStream(audio).close();
		// what the host's player knows of the recording: one minute long
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(audio.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(60000, 0));
		// a page with one stroke written 10 s into the recording, saved as the app saves strokes
		long notebookId = ContentUris.parseId(NoteStore.Notebooks.insertNote(app, 610));
		long pageId = ContentUris.parseId(NoteStore.Pages.insertPage(app.getContentResolver(), notebookId, 610, 1));
		// All three points of the stroke get timestamps within 10 ms of this time, so any of them
		// seeks to about the same place.
		long ts = start + 10000;
		NNStroke stroke = new NNStroke(1, 0xFF000000, new float[] { 20f, 25f, 30f }, new float[] { 20f, 25f, 30f },
				new short[] { 128, 128, 128 }, new long[] { ts, ts + 5, ts + 10 }, 0, 3, 0);
		stroke.page_id = pageId;
		stroke.notebook_type = 610;
		stroke.page_number = 1;
		NoteStore.Strokes.updateWriteStroke(app, app.getContentResolver(), stroke, true);
		NoteStore.VoiceMemos.addVoiceMemo(app.getContentResolver(), audio.getAbsolutePath(), pageId);

		ReplayPageActivity a = Robolectric.buildActivity(ReplayPageActivity.class, new Intent(app, ReplayPageActivity.class)
				.putExtra("pageDBId", pageId).putExtra("pageId", 1).putExtra("noteType", 610)).setup().get();
		// Starting playback first, then idling the pen host, lets the player load the memo before
		// the list and seek bar are used.
		a.getActionBar().getCustomView().findViewById(R.id.btnVplay).performClick();
		PenTestHost.idle();
		a.findViewById(R.id.btn_listview).performClick();
		ListView memos = (ListView) a.findViewById(R.id.list_audio);
		assertEquals(1, memos.getAdapter().getCount());

		// tap the stroke's middle (25, 25) where the view draws it
		View view = ((ViewGroup) a.findViewById(R.id.replay_frame)).getChildAt(0);
		PageSizeProvider p = PageSizeProvider.getInstance();
		// Converts the page point (25, 25) to view pixels: subtract the page's offset, then scale
		// by the view size over the page extent plus one. The y line does the same on its own
		// axis.
		float x = (25 - p.getDx(610, 1)) * view.getWidth() / (p.getWidth(610, 1) + 1);
		float y = (25 - p.getDy(610, 1)) * view.getHeight() / (p.getHeight(610, 1) + 1);
		SeekBar bar = (SeekBar) a.findViewById(R.id.seekBar1);
		long t = SystemClock.uptimeMillis();
		// A down and an up at the same spot, 10 ms apart, make a tap rather than a drag.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, x, y, 0));
		int progress = bar.getProgress();
		// 10 s of a 60 s recording is one sixth of the bar's scale. The window brackets that
		// fraction, so a tap that missed the stroke and left the bar elsewhere fails.
		assertTrue("seek to the stroke, 10 s into 60: " + progress, progress > 150 && progress < 185);

		a.findViewById(R.id.btnEdit).performClick();
		// In edit mode, tapping the only memo row raises a confirmation. The positive button
		// confirms, and the idle after it lets the deletion finish before the row and file checks.
		memos.performItemClick(memos.getAdapter().getView(0, null, memos), 0, 0);
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		PenTestHost.idle();
		assertEquals(0, count(app, "voice_memos", null));
		assertFalse(audio.exists());
	}
}
