/*
 * Checks that the Drive auto-save turns notebook pages into PDF files on a replacement Drive
 * server. It stores each file's id on the page row and uploads a page again only after that page
 * changes. The tests count upload requests seen by the replacement host and read the saved guid
 * column. The sync is triggered through the upload controller singleton, which setUp clears so
 * every test builds a new one.
 */
package kr.dravevel.neonote.drive;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.database.Cursor;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import kr.dravevel.neonote.CloudTestData;
import kr.dravevel.neonote.ReplacementHost;
import kr.dravevel.neonote.model.NNPage;
import kr.dravevel.neonote.provider.NoteStore;
import kr.dravevel.neonote.shadows.ShadowPdfDocument;
import replacement.DriveServer;
import replacement.HostServer;

/** Changed pages are saved to Drive as PDFs, each once, and recorded. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ShadowPdfDocument.class)
public class DriveAutoSaveTest {
	static final String ACCOUNT = "writer@gmail.com";
	Application mApp;
	@Rule
	public ReplacementHost mServers = new ReplacementHost();
	DriveServer mDrive;

	@Before
	public void setUp() throws Exception {
		mApp = RuntimeEnvironment.getApplication();
		mDrive = new DriveServer(mServers.host);
		CloudTestData.driveAccount(mApp, ACCOUNT);
		// Clearing the cached controller makes getInstance in syncUntil build a new one rather
		// than reuse a previous test's.
		ReflectionHelpers.setStaticField(DriveUploadCtrl.class, "mDriveUploadCtrl", null);
	}

	/**
	 * Keeps only requests under /upload/ whose query names an upload_id, formatted as "METHOD
	 * path". The shared request list is locked while it is copied.
	 */
	List<String> uploads() {
		List<String> list = new ArrayList<String>();
		synchronized (mServers.host.requests) {
			for (HostServer.Request r : mServers.host.requests)
				if (r.path.startsWith("/upload/") && r.query.contains("upload_id")) list.add(r.method + " " + r.path);
		}
		return list;
	}

	String guid(long pageId) {
		// Returns the Drive file id recorded for the page, or null when no row matches.
		Cursor c = mApp.getContentResolver().query(NoteStore.Pages.getContentUri(), new String[]{"autosave_google_guid"}, "pages._id=" + pageId, null, null);
		try {
			return c.moveToFirst() ? c.getString(0) : null;
		} finally {
			c.close();
		}
	}

	/**
	 * Waits for both conditions: at least this many uploads seen, and no page still queued for
	 * auto-save. The count alone could be reached before the database reflects the finished save.
	 */
	void syncUntil(final int uploads) throws Exception {
		DriveUploadCtrl.getInstance(mApp).syncDrive();
		CloudTestData.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				Cursor c = NoteStore.Pages.getAutoSaveGDUpdatablePageAll(mApp.getContentResolver());
				try {
					return uploads().size() >= uploads && c.getCount() == 0;
				} finally {
					c.close();
				}
			}
		});
	}

	@Test
	public void changedPagesAreSavedOnce() throws Exception {
		long notebookId = CloudTestData.notebook(mApp, 610, 2);

		// Two uploads are expected, one per page of the new notebook.
		syncUntil(2);
		assertEquals(1, mDrive.filesTitled("NeoNotesPDF").size());
		List<NNPage> pages = NoteStore.Pages.getPages(mApp.getContentResolver(), notebookId, false);
		for (NNPage page : pages) {
			String guid = guid(page._id);
			// The first four bytes of each stored file must be the "%PDF" signature, fetched by
			// the guid saved on that page.
			assertEquals("%PDF", new String(mDrive.content(guid), 0, 4, "US-ASCII"));
		}

		Thread.sleep(50);
		CloudTestData.stroke(mApp, pages.get(1)._id, 610, pages.get(1).page_number, 50);
		// Only the stroked page changed, so the running total moves from 2 to 3.
		syncUntil(3);
		assertEquals(3, uploads().size());
		String guid = guid(pages.get(1)._id);
		// The third upload is a PUT to the page's existing file id, so the file is updated rather
		// than created again.
		assertEquals("PUT /upload/drive/v2/files/" + guid, uploads().get(2));
	}
}
