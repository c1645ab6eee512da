/*
 * Checks the sync into a NeoNotes folder under the app's "adobe_creative_cloud" directory. setUp
 * resets preferences, loads page sizes, clears the AdobeSynchronizationCtrl singleton and signs in
 * through AdobeAuthSignInActivity. sync registers a receiver for the sync broadcast, starts a sync
 * and waits until the reported progress reaches 100; the tests then count the files in the folder.
 * A second sync after a new stroke adds one file, and a page share writes one named file.
 */
package kr.dravevel.neonote.ctrl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;

import com.adobe.creativesdk.foundation.internal.auth.AdobeAuthSignInActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import kr.dravevel.neonote.CloudTestData;
import kr.dravevel.neonote.model.NNPage;
import kr.dravevel.neonote.provider.NoteStore;
import kr.dravevel.neonote.renderer.util.PageSizeProvider;
import kr.dravevel.neonote.util.PrefHelper;

/** Changed pages are saved to Adobe Creative Cloud, one SVG file per page; chosen pages too. */
@RunWith(RobolectricTestRunner.class)
public class AdobeAutoSaveTest {
	Application mApp;
	File mCloudFolder;

	@Before
	public void setUp() {
		CloudTestData.freshPrefs();
		mApp = RuntimeEnvironment.getApplication();
		PageSizeProvider.getInstance().load(mApp);
		// Clearing the static instance makes getInstance build a controller for this test's
		// application.
		ReflectionHelpers.setStaticField(AdobeSynchronizationCtrl.class, "mAdobeSynchronizationCtrl", null);
		Robolectric.buildActivity(AdobeAuthSignInActivity.class).setup(); // the user signs in
		mCloudFolder = new File(mApp.getDir("adobe_creative_cloud", Context.MODE_PRIVATE), "NeoNotes");
	}

	/** Runs a sync and waits for its end (progress 100). */
	void sync() throws Exception {
		// Holds the last progress broadcast, -1 until one arrives; the array lets the anonymous
		// receiver write to it.
		final int[] progress = {-1};
		BroadcastReceiver receiver = new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				progress[0] = intent.getIntExtra("kr.dravevel.neonote.broadcast.extra.adobecc_progress", -1);
			}
		};
		// The receiver is registered before the sync starts so that no progress broadcast is
		// missed.
		mApp.registerReceiver(receiver, new IntentFilter("kr.dravevel.neonote.broadcast.action.adobecc_sync"));
		AdobeSynchronizationCtrl.getInstance(mApp).startAdobeSync();
		CloudTestData.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return progress[0] == 100;
			}
		});
		// Unregistering keeps a later call to sync from leaving two receivers behind.
		mApp.unregisterReceiver(receiver);
	}

	@Test
	public void eachChangedPageIsSavedAsOneFile() throws Exception {
		long notebookId = CloudTestData.notebook(mApp, 610, 2);
		sync();
		// One SVG file for each of the notebook's 2 pages.
		assertEquals(2, mCloudFolder.list().length);
		for (String name : mCloudFolder.list()) assertTrue(name, name.endsWith(".svg"));
		assertTrue(PrefHelper.getInstance(mApp).getAutosaveTime() > 0);

		List<NNPage> pages = NoteStore.Pages.getPages(mApp.getContentResolver(), notebookId, false);
		Thread.sleep(1100); // file names carry the (wall clock) time to the second
		// A stroke on the first page is the only change before the second sync.
		CloudTestData.stroke(mApp, pages.get(0)._id, 610, 1, 70);
		sync();
		String[] names = mCloudFolder.list();
		Arrays.sort(names);
		// Only the changed page is saved again: the 2 earlier files plus 1 new file make 3.
		// Without the wait, the new file's name could repeat an earlier one.
		assertEquals(3, names.length);
	}

	/** Pages chosen for Adobe go there too; the app makes the missing folder and tries again. */
	@Test
	public void chosenPagesAreUploaded() throws Exception {
		long notebookId = CloudTestData.notebook(mApp, 610, 2);
		List<NNPage> pages = NoteStore.Pages.getPages(mApp.getContentResolver(), notebookId, false);
		ShareAsyncTaskFactory.executeAdobePageShareTask(mApp, "Chosen", new long[]{pages.get(1)._id});
		CloudTestData.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// list() returns null until the folder exists, so both conditions are checked.
				return mCloudFolder.list() != null && mCloudFolder.list().length == 1;
			}
		});
		String name = mCloudFolder.list()[0];
		// The name starts with the share title and _p2_, because the shared page is the notebook's
		// second page.
		assertTrue(name, name.startsWith("Chosen_p2_") && name.endsWith(".svg"));
	}
}
