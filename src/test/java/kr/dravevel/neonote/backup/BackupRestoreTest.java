/*
 * Round-trips one notebook through BackupCtrl and RestoreCtrl. The backup helper builds a zip for
 * a single notebook and returns its LocalNoteBookFileInfo. The restore helper feeds that zip back
 * and takes the new notebook id from the listener. Both helpers read their results as soon as the
 * controller call returns, so they depend on the callbacks having already run by then; the backup
 * helper checks this through its finished flag. Strokes of the source and restored notebooks are
 * compared through CloudTestData, and setUp resets preferences before any notebook is made.
 */
package kr.dravevel.neonote.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentUris;
import android.database.Cursor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import kr.dravevel.neonote.CloudTestData;
import kr.dravevel.neonote.backup.exceptions.CanceledException;
import kr.dravevel.neonote.drive.LocalNoteBookFileInfo;
import kr.dravevel.neonote.model.NNPage;
import kr.dravevel.neonote.model.NNStroke;
import kr.dravevel.neonote.provider.NoteStore;
import kr.dravevel.neonote.renderer.util.PageSizeProvider;

/** A notebook is backed up into a zip and restored from it as a new notebook. */
@RunWith(RobolectricTestRunner.class)
public class BackupRestoreTest {

	private Application app;

	@Before
	public void setUp() {
		CloudTestData.freshPrefs();
		app = RuntimeEnvironment.getApplication();
		// Page sizes are loaded into the shared provider before any test creates a notebook of
		// type 610.
		PageSizeProvider.getInstance().load(app);
	}

	@Test
	public void backupThenRestoreGivesTheSameStrokes() throws Exception {
		// Type 610 with 2 pages, which the page count asserted next confirms; the later check also
		// expects 2 strokes in all for this notebook.
		long notebookId = CloudTestData.notebook(app, 610, 2);

		LocalNoteBookFileInfo backup = backup(app, notebookId);
		assertEquals(2, backup.pageCount);
		long restored = restore(app, backup.dataBuffer);

		// The helper starts from -1, so this fails if onFinished never ran. The next check shows
		// the restore made a new notebook instead of reusing the source id.
		assertNotEquals(-1, restored);
		assertNotEquals(notebookId, restored);
		assertEquals(CloudTestData.strokes(app, notebookId), CloudTestData.strokes(app, restored));
		assertEquals(2, CloudTestData.strokes(app, restored).size());
	}

	// A restore the user cancels reports the failure and keeps the backup archive for another try.
	@Test
	public void cancelledRestoreKeepsTheArchive() throws Exception {
		File zip = backup(app, CloudTestData.notebook(app, 610, 1)).dataBuffer;

		// A one-element array lets the anonymous listener hand the exception back, because locals
		// captured by it must be effectively final.
		final Exception[] failure = new Exception[1];
		RestoreCtrl.getInstance().restore(app, zip, "Restored", new RestoreCtrl.IRestoreAsyncTaskListener() {
			// Returning false from the progress callback is how this test cancels the restore; the
			// helpers return true to let it run.
			public boolean onUpdateProgress(int taskId, int value, int max) { return false; }
			public void onStart() { }
			// Reaching onFinished would mean the cancel was ignored, so it fails the test
			// outright.
			public void onFinished(long id) { throw new AssertionError("cancelled restore finished"); }
			public void onExceptionOccurred(Exception e) { failure[0] = e; }
		}, false);

		assertTrue(failure[0] instanceof CanceledException);
		assertTrue("the backup archive is kept", zip.exists());
	}

	// A stroke whose dots are 200 ms apart keeps its dot times and end time through backup and restore.
	@Test
	public void slowStrokeKeepsItsDotTimes() throws Exception {
		long notebookId = CloudTestData.notebook(app, 610, 0);
		long pageId = ContentUris.parseId(NoteStore.Pages.insertPage(app.getContentResolver(), notebookId, 610, 1));
		long t0 = System.currentTimeMillis();
		// Four dot times 200 ms apart, t0 to t0+600. The restored end time must equal the last
		// one, t0+600.
		long[] ts = {t0, t0 + 200, t0 + 400, t0 + 600};
		// The x, y, force and time arrays all have four entries, one per dot.
		NNStroke s = new NNStroke(1, 0xFF000000, new float[] {10, 20, 30, 40}, new float[] {10, 12, 14, 16},
				new short[] {100, 110, 120, 130}, ts, 0, ts.length);
		s.page_id = pageId;
		s.notebook_type = 610;
		s.page_number = 1;
		// The stroke is stored on page 1 of the notebook before the backup reads it.
		NoteStore.Strokes.updateWriteStroke(app, app.getContentResolver(), s, true);

		long restored = restore(app, backup(app, notebookId).dataBuffer);

		NNPage page = NoteStore.Pages.getPages(app.getContentResolver(), restored, false).get(0);
		NNStroke back = NoteStore.Strokes.getStrokes(app.getContentResolver(), page._id).get(0);
		ArrayList<Long> times = new ArrayList<Long>();
		// Runs of equal times are collapsed so each distinct time is kept once, for example t0,
		// t0, t0+200 becomes t0, t0+200.
		for (long t : back.mTS) {
			if (times.isEmpty() || times.get(times.size() - 1) != t) times.add(t);
		}
		assertEquals(Arrays.asList(t0, t0 + 200, t0 + 400, t0 + 600), times);
		// The stored DOT_END column is read from the provider for the restored page, separately
		// from the NNStroke object above.
		Cursor c = app.getContentResolver().query(NoteStore.Strokes.getContentUri(), new String[] {NoteStore.Strokes.DOT_END},
				NoteStore.Strokes.PAGE_ID + "=?", new String[] {"" + page._id}, null);
		assertTrue(c.moveToFirst());
		assertEquals(t0 + 600, c.getLong(0));
		c.close();
	}

	/** Backs the notebook up; the result's dataBuffer is the zip. */
	private static LocalNoteBookFileInfo backup(Application app, long notebookId) throws Exception {
		ArrayList<LocalNoteBookFileInfo> list = new ArrayList<LocalNoteBookFileInfo>();
		list.add(new LocalNoteBookFileInfo(notebookId));
		// Set by onFinished; the assertion below fails if the backup did not finish before
		// createNewBackupArchives returned.
		final boolean[] finished = new boolean[1];
		BackupCtrl.getInstance().createNewBackupArchives(app, list, new BackupCtrl.IBackupAsyncTaskListener() {
			// Returning true lets the backup continue.
			public boolean onUpdateProgress(int noteCount, int taskId, int value, int max) { return true; }
			public void onStart() { }
			public void onFinished() { finished[0] = true; }
			// Any error during backup fails the test with the cause attached.
			public void onExceptionOccurred(Exception e) { throw new AssertionError(e); }
		}, true);
		File zip = list.get(0).dataBuffer;
		// The archive must exist as a non-empty file ending in .zip, and the listener must have
		// reported the finish.
		assertTrue(finished[0] && zip.getName().endsWith(".zip") && zip.length() > 0);
		return list.get(0);
	}

	/** Restores the zip as a new notebook "Restored" and returns its id. */
	private static long restore(Application app, File zip) {
		// Stays -1 if onFinished is never called, which the caller checks.
		final long[] restored = {-1};
		RestoreCtrl.getInstance().restore(app, zip, "Restored", new RestoreCtrl.IRestoreAsyncTaskListener() {
			public boolean onUpdateProgress(int taskId, int value, int max) { return true; }
			public void onStart() { }
			public void onFinished(long id) { restored[0] = id; }
			public void onExceptionOccurred(Exception e) { throw new AssertionError(e); }
		}, false);
		return restored[0];
	}
}
