/*
 * Drives OneNote auto-save against a OneNoteServer on the ReplacementHost rule, after a sign-in
 * run through MSAL from an activity. setUp clears the MsGraphCtrl and OneNoteCtrl singletons, so
 * each test signs in and syncs with fresh controllers. sync starts a round, waits for a progress
 * broadcast of 100, then waits for the sync task's thread to finish. requests counts the host's
 * recorded requests by method and path ending. The test uploads a two-page notebook using a
 * refused token, then changes one page and syncs again.
 */
package kr.dravevel.neonote.one;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.app.FragmentActivity;

import com.microsoft.identity.client.AuthenticationActivity;
import com.microsoft.identity.client.AuthenticationCallback;
import com.microsoft.identity.client.AuthenticationResult;
import com.microsoft.identity.client.exception.MsalException;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.concurrent.Callable;

import kr.dravevel.neonote.CloudTestData;
import kr.dravevel.neonote.ReplacementHost;
import kr.dravevel.neonote.model.NNPage;
import kr.dravevel.neonote.provider.NoteStore;
import kr.dravevel.neonote.renderer.util.PageSizeProvider;
import kr.dravevel.neonote.util.PrefHelper;
import replacement.HostServer;
import replacement.OneNoteServer;

/**
 * Notebooks go to OneNote as sections of "NeoNotes", pages as pages; changed ones again.
 * A refused token is renewed by a silent sign-in and the request retried.
 */
@RunWith(RobolectricTestRunner.class)
public class OneNoteAutoSaveTest {
	Application mApp;
	@Rule
	public ReplacementHost mServers = new ReplacementHost();
	OneNoteServer mOneNote;

	@Before
	public void setUp() throws Exception {
		mApp = RuntimeEnvironment.getApplication();
		PageSizeProvider.getInstance().load(mApp);
		mOneNote = new OneNoteServer(mServers.host);
		ReflectionHelpers.setStaticField(MsGraphCtrl.class, "mMsGraphCtrl", null);
		ReflectionHelpers.setStaticField(OneNoteCtrl.class, "mOneNoteCtrl", null);
		signIn();
	}

	/** The Microsoft sign-in as the settings page runs it: MSAL's screen, its result back to MSAL. */
	void signIn() throws Exception {
		// A bare FragmentActivity is the host from which MSAL starts its sign-in screen for a
		// result.
		FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		final boolean[] done = {false};
		MsGraphCtrl.getInstance(mApp).login(host, new AuthenticationCallback() {
			public void onSuccess(AuthenticationResult r) { done[0] = true; }
			public void onError(MsalException e) { throw new AssertionError(e); }
			public void onCancel() { throw new AssertionError("cancelled"); }
		});
		// The intent MSAL started is replayed as a real AuthenticationActivity. That activity's
		// result code and intent are then handed back to MSAL with the original request code.
		ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
		ShadowActivity signIn = shadowOf(Robolectric.buildActivity(AuthenticationActivity.class, started.intent).setup().get());
		MsGraphCtrl.getInstance(mApp).app.handleInteractiveRequestRedirect(started.requestCode, signIn.getResultCode(), signIn.getResultIntent());
		// The callback only sets done[0]; waitFor polls it until the sign-in completes.
		CloudTestData.waitFor(new Callable<Boolean>() {
			public Boolean call() { return done[0]; }
		});
	}

	void sync() throws Exception {
		// Stays -1 until the first progress broadcast; only 100 ends the first wait.
		final int[] progress = {-1};
		BroadcastReceiver receiver = new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				progress[0] = intent.getIntExtra("kr.dravevel.neonote.broadcast.extra.onenote_progress", -1);
			}
		};
		mApp.registerReceiver(receiver, new IntentFilter("kr.dravevel.neonote.broadcast.action.onenote_autosave_progress"));
		OneNoteCtrl.getInstance().start(mApp);
		CloudTestData.waitFor(new Callable<Boolean>() {
			public Boolean call() { return progress[0] == 100; }
		});
		// Unregistered after each round, so receivers from earlier syncs do not pile up.
		mApp.unregisterReceiver(receiver);
		CloudTestData.waitFor(new Callable<Boolean>() {
			// Progress 100 can be broadcast before the task's thread ends. Waiting for isAlive to
			// turn false keeps the next sync and the assertions from overlapping with it.
			public Boolean call() { return !ReflectionHelpers.<SyncOneNoteAsyncTask>getField(OneNoteCtrl.getInstance(), "mOneNoteCreateNoteBookAsync").isAlive(); }
		});
	}

	int requests(String method, String pathEnd) {
		int n = 0;
		// Holds the list's lock while iterating, because the host adds requests to the same list.
		synchronized (mServers.host.requests) {
			// An empty pathEnd matches every path, so requests("DELETE", "") counts all DELETE
			// requests.
			for (HostServer.Request r : mServers.host.requests) if (r.method.equals(method) && r.path.endsWith(pathEnd)) n++;
		}
		return n;
	}

	@Test
	public void notebookBecomesSectionAndPagesPages() throws Exception {
		// A type-610 notebook with two pages, matching the two OneNote pages expected below.
		long notebookId = CloudTestData.notebook(mApp, 610, 2);
		Thread.sleep(1000); // the app keeps OneNote's times to the second: a page written in the second of its upload counts as changed
		PrefHelper.getInstance(mApp).setMSAccessToken(""); // refused (401): a silent sign-in renews it
		sync();
		assertFalse(PrefHelper.getInstance(mApp).getMSAccessToken().isEmpty());
		// Two GETs of the notebook list: one with the refused token, and the retry after the
		// silent sign-in.
		assertEquals(2, requests("GET", "/me/onenote/notebooks"));

		assertEquals(1, mOneNote.notebooks.size());
		JSONObject root = mOneNote.notebooks.values().iterator().next();
		assertEquals("NeoNotes", root.getString("displayName"));
		assertEquals(1, mOneNote.sections.size());
		JSONObject section = mOneNote.sections.values().iterator().next();
		assertEquals(NoteStore.Notebooks.getNote(mApp.getContentResolver(), notebookId).name, section.getString("displayName"));
		List<JSONObject> pages = mOneNote.pagesOf(section.getString("id"));
		assertEquals(2, pages.size());
		// Page titles begin with "Page ", and the page content carries the strokes as InkML
		// traces.
		assertTrue(pages.get(0).getString("title").startsWith("Page "));
		assertTrue(pages.get(0).getString("inkml").contains("<inkml:trace"));

		Thread.sleep(50);
		List<NNPage> local = NoteStore.Pages.getPages(mApp.getContentResolver(), notebookId, false);
		// Adds a stroke to the second local page, making it the only changed page.
		CloudTestData.stroke(mApp, local.get(1)._id, 610, 2, 80);
		sync();
		// Still two pages on the server, so the changed page replaces its old copy instead of
		// being added.
		assertEquals(2, mOneNote.pagesOf(section.getString("id")).size());
		// Three page POSTs in all: two from the first round and one for the changed page. The
		// single DELETE removes the copy it replaces.
		assertEquals(3, requests("POST", "/pages"));
		assertEquals(1, requests("DELETE", ""));
	}
}
