package kr.dravevel.neonote.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;

import kr.dravevel.neonote.CloudTestData;
import kr.dravevel.neonote.backup.exceptions.CanceledException;
import kr.dravevel.neonote.drive.LocalNoteBookFileInfo;
import kr.dravevel.neonote.renderer.util.PageSizeProvider;

/** Job I1: a notebook is backed up into a zip and restored from it as a new notebook. */
@RunWith(RobolectricTestRunner.class)
public class BackupRestoreTest {

	@Test
	public void backupThenRestoreGivesTheSameStrokes() throws Exception {
		CloudTestData.freshPrefs();
		Application app = RuntimeEnvironment.getApplication();
		PageSizeProvider.getInstance().load(app);
		long notebookId = CloudTestData.notebook(app, 610, 2);

		ArrayList<LocalNoteBookFileInfo> list = new ArrayList<LocalNoteBookFileInfo>();
		list.add(new LocalNoteBookFileInfo(notebookId));
		final boolean[] finished = new boolean[2];
		BackupCtrl.getInstance().createNewBackupArchives(app, list, new BackupCtrl.IBackupAsyncTaskListener() {
			public boolean onUpdateProgress(int noteCount, int taskId, int value, int max) { return true; }
			public void onStart() { }
			public void onFinished() { finished[0] = true; }
			public void onExceptionOccurred(Exception e) { throw new AssertionError(e); }
		}, true);
		File zip = list.get(0).dataBuffer;
		assertTrue(finished[0] && zip.getName().endsWith(".zip") && zip.length() > 0);
		assertEquals(2, list.get(0).pageCount);

		final long[] restored = {-1};
		RestoreCtrl.getInstance().restore(app, zip, "Restored", new RestoreCtrl.IRestoreAsyncTaskListener() {
			public boolean onUpdateProgress(int taskId, int value, int max) { return true; }
			public void onStart() { }
			public void onFinished(long id) { restored[0] = id; }
			public void onExceptionOccurred(Exception e) { throw new AssertionError(e); }
		}, false);

		assertNotEquals(-1, restored[0]);
		assertNotEquals(notebookId, restored[0]);
		assertEquals(CloudTestData.strokes(app, notebookId), CloudTestData.strokes(app, restored[0]));
		assertEquals(2, CloudTestData.strokes(app, restored[0]).size());
	}

	// A restore the user cancels reports the failure and keeps the backup archive for another try.
	@Test
	public void cancelledRestoreKeepsTheArchive() throws Exception {
		CloudTestData.freshPrefs();
		Application app = RuntimeEnvironment.getApplication();
		PageSizeProvider.getInstance().load(app);
		File zip = backup(app, CloudTestData.notebook(app, 610, 1));

		final Exception[] failure = new Exception[1];
		RestoreCtrl.getInstance().restore(app, zip, "Restored", new RestoreCtrl.IRestoreAsyncTaskListener() {
			public boolean onUpdateProgress(int taskId, int value, int max) { return false; }
			public void onStart() { }
			public void onFinished(long id) { throw new AssertionError("cancelled restore finished"); }
			public void onExceptionOccurred(Exception e) { failure[0] = e; }
		}, false);

		assertTrue(failure[0] instanceof CanceledException);
		assertTrue("the backup archive is kept", zip.exists());
	}

	/** Backs the notebook up into a zip and returns it. */
	private static File backup(Application app, long notebookId) throws Exception {
		ArrayList<LocalNoteBookFileInfo> list = new ArrayList<LocalNoteBookFileInfo>();
		list.add(new LocalNoteBookFileInfo(notebookId));
		BackupCtrl.getInstance().createNewBackupArchives(app, list, new BackupCtrl.IBackupAsyncTaskListener() {
			public boolean onUpdateProgress(int noteCount, int taskId, int value, int max) { return true; }
			public void onStart() { }
			public void onFinished() { }
			public void onExceptionOccurred(Exception e) { throw new AssertionError(e); }
		}, true);
		File zip = list.get(0).dataBuffer;
		assertTrue(zip.getName().endsWith(".zip") && zip.length() > 0);
		return zip;
	}
}
