/*
 * Drives the Evernote sync controller end to end under Robolectric. Each test builds a local
 * notebook of stroked pages with CloudTestData, runs a sync, then reads the results back through
 * the session's note store client and compares them with the local rows. setUp clears the static
 * session and controller references and the shared updatingContents set before the sign-in
 * activity is set up, so every test signs in and syncs from nothing. Both sync and fetch block by
 * running the main looper through CloudTestData.waitFor, because the controller and the client
 * report back through callbacks.
 */
package kr.dravevel.evernote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.evernote.client.android.EvernoteOAuthActivity;
import com.evernote.client.android.EvernoteSession;
import com.evernote.client.android.OnClientCallback;
import com.evernote.edam.type.Note;
import com.evernote.edam.type.Notebook;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.concurrent.Callable;

import kr.dravevel.neonote.CloudTestData;
import kr.dravevel.neonote.model.NNNotebook;
import kr.dravevel.neonote.model.NNPage;
import kr.dravevel.neonote.provider.NoteStore;
import kr.dravevel.neonote.renderer.util.PageSizeProvider;

/**
 * Notebooks and pages go to Evernote as notebooks and notes with the page image; a second
 * run sends only the changed page, and a renamed notebook gets its new title.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EvernoteSyncTest {
	Application mApp;

	@Before
	public void setUp() {
		CloudTestData.freshPrefs();
		mApp = RuntimeEnvironment.getApplication();
		PageSizeProvider.getInstance().load(mApp);
		// These statics outlive a single test, so nulling them gives each test a session and
		// controllers built against its own application rather than ones left from an earlier
		// test.
		ReflectionHelpers.setStaticField(EvernoteSession.class, "sInstance", null);
		ReflectionHelpers.setStaticField(EvernoteAccountCtrl.class, "mEvernoteSession", null);
		ReflectionHelpers.setStaticField(EvernoteSynchronizationCtrl.class, "mEvernoteSession", null);
		ReflectionHelpers.setStaticField(EvernoteSynchronizationCtrl.class, "mEvernoteSynchronizationCtrl", null);
		// updatingContents is static, and sync only finishes once it is empty, so entries left by
		// an earlier test could keep the waits below from ending before the timeout.
		EvernoteSynchronizationCtrl.updatingContents.clear();
		Robolectric.buildActivity(EvernoteOAuthActivity.class).setup(); // the user signs in
	}

	/** Runs a sync and waits until every page has been sent (its sync date is its change date). */
	void sync(final long notebookId) throws Exception {
		EvernoteSynchronizationCtrl.getInstance().startup();
		EvernoteSynchronizationCtrl.getInstance().startEvernoteSync();
		// The wait passes only when nothing is queued in updatingContents and every page has an
		// Evernote guid and a sync date no older than its change date; a page never sent still has
		// a null guid and fails the check.
		CloudTestData.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				if (!EvernoteSynchronizationCtrl.updatingContents.isEmpty()) return false;
				for (NNPage p : NoteStore.Pages.getPages(mApp.getContentResolver(), notebookId, false))
					if (p.evernote_guid == null || p.evernote_sync_date < p.date_modified) return false;
				return true;
			}
		});
	}

	<T> T fetch(final boolean notebook, final String guid) throws Exception {
		// The one-element array carries the callback's result out of the anonymous class; it ends
		// up holding either the fetched object or the Exception, and the wait stops on whichever
		// arrives.
		final Object[] out = new Object[1];
		OnClientCallback<Object> cb = new OnClientCallback<Object>() {
			public void onSuccess(Object data) { out[0] = data; }
			public void onException(Exception e) { out[0] = e; }
		};
		// A notebook is fetched by guid alone; a note is fetched with its content and its
		// resources' data (the two true flags), which the content and PNG-byte assertions need.
		if (notebook) EvernoteAccountCtrl.getInstance().getEvernoteSession().getClientFactory().createNoteStoreClient().getNotebook(guid, (OnClientCallback) cb);
		else EvernoteAccountCtrl.getInstance().getEvernoteSession().getClientFactory().createNoteStoreClient().getNote(guid, true, true, false, false, (OnClientCallback) cb);
		CloudTestData.waitFor(new Callable<Boolean>() {
			public Boolean call() { return out[0] != null; }
		});
		// The unchecked cast lets each caller assign straight to Notebook or Note, the type being
		// taken from the assignment.
		@SuppressWarnings("unchecked") T t = (T) out[0];
		return t;
	}

	@Test
	public void pagesReachEvernoteAndOnlyChangedOnesAgain() throws Exception {
		long notebookId = CloudTestData.notebook(mApp, 610, 2);
		sync(notebookId);

		final NNNotebook local = NoteStore.Notebooks.getNote(mApp.getContentResolver(), notebookId);
		Notebook notebook = fetch(true, local.evernote_guid);
		assertEquals(local.name, notebook.getName());
		// The synced notebook is filed under the stack "Neo notes".
		assertEquals("Neo notes", notebook.getStack());
		List<NNPage> pages = NoteStore.Pages.getPages(mApp.getContentResolver(), notebookId, false);
		Note first = fetch(false, pages.get(0).evernote_guid);
		Note second = fetch(false, pages.get(1).evernote_guid);
		assertEquals("Page 1", first.getTitle());
		assertEquals(local.evernote_guid, first.getNotebookGuid());
		assertEquals("image/png", first.getResources().get(0).getMime());
		byte[] png = first.getResources().get(0).getData().getBody();
		// Bytes 1 to 3 of a PNG file's signature are the ASCII letters "PNG", so this checks that
		// the resource's data really is a PNG image, not just labelled as one.
		assertEquals("PNG", new String(png, 1, 3, "US-ASCII"));
		assertTrue(first.getContent().contains(pages.get(0).evernote_hashtag));

		// The pause keeps the new stroke's change time later than the sync date stamped in the
		// first run, so the next sync() has to wait for a real second upload of page 2.
		Thread.sleep(50);
		CloudTestData.stroke(mApp, pages.get(1)._id, 610, 2, 60);
		sync(notebookId);
		// An unchanged update sequence number on page 1 shows that the second run did not send it
		// again.
		assertEquals(first.getUpdateSequenceNum(), ((Note) fetch(false, pages.get(0).evernote_guid)).getUpdateSequenceNum());
		Note changed = fetch(false, pages.get(1).evernote_guid);
		assertTrue(changed.getUpdateSequenceNum() > second.getUpdateSequenceNum());
		assertEquals(2, changed.getResources().size());
		assertNotNull(NoteStore.Pages.getPage(mApp.getContentResolver(), pages.get(1)._id).evernote_hashtag);

		// A rename changes no page, so sync()'s page check would pass at once; instead the wait
		// polls the service until the notebook's remote name has changed.
		NoteStore.Notebooks.updateNotebookName(mApp.getContentResolver(), notebookId, "Renamed");
		EvernoteSynchronizationCtrl.getInstance().startEvernoteSync();
		CloudTestData.waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				// fetch runs its own waitFor loop, so this condition nests one wait inside the
				// other.
				return EvernoteSynchronizationCtrl.updatingContents.isEmpty()
						&& "Renamed".equals(EvernoteSyncTest.this.<Notebook>fetch(true, local.evernote_guid).getName());
			}
		});
	}

	/** A notebook name Evernote already holds is taken with "_" added. */
	@Test
	public void takenNotebookNameGetsUnderscore() throws Exception {
		long notebookId = CloudTestData.notebook(mApp, 610, 1);
		String name = NoteStore.Notebooks.getNote(mApp.getContentResolver(), notebookId).name;
		Notebook other = new Notebook();
		other.setName(name);
		final boolean[] made = {false};
		// The clashing notebook is created on the service directly, before the sync, so the sync's
		// own create meets a name that is already taken.
		EvernoteAccountCtrl.getInstance().getEvernoteSession().getClientFactory().createNoteStoreClient().createNotebook(other, new OnClientCallback<Notebook>() {
			public void onSuccess(Notebook data) { made[0] = true; }
			public void onException(Exception e) { throw new AssertionError(e); }
		});
		CloudTestData.waitFor(new Callable<Boolean>() {
			public Boolean call() { return made[0]; }
		});

		sync(notebookId);
		Notebook mine = fetch(true, NoteStore.Notebooks.getNote(mApp.getContentResolver(), notebookId).evernote_guid);
		// The local name plus one underscore is expected.
		assertEquals(name + "_", mine.getName());
	}
}
