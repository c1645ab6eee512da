/*
 * Runs SendReportAsyncTask from a BaseActivity and checks the dialogs it shows and the files it
 * leaves in the app's firebase_storage and firebase_database directories. The first test reports
 * page 5 of a type-610 notebook. It expects the completion message, one zip holding the page data,
 * the error list and an image, and one database entry that names the page and points at that zip.
 * The second test passes a view id the screen lacks, so a step fails. It expects the failure
 * message and no progress dialog left showing.
 */
package kr.dravevel.neonote.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentUris;
import android.content.Context;
import android.os.Looper;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import kr.dravevel.neonote.R;
import kr.dravevel.neonote.app.BaseActivity;
import kr.dravevel.neonote.provider.NoteStore;
import kr.dravevel.neonote.renderer.util.PageSizeProvider;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** N5: a page error report leaves its zip in storage and one entry with the page's data. */
@RunWith(RobolectricTestRunner.class)
public class PageErrorReportTest {

	@Test
	public void reportUploadsZipAndAddsEntry() throws Exception {
		// Clears the cached FirebaseStorage and FirebaseDatabase instances through reflection, so
		// this test starts with new ones.
		for (String k : new String[]{"com.google.firebase.storage.FirebaseStorage", "com.google.firebase.database.FirebaseDatabase"}) {
			java.lang.reflect.Field f = Class.forName(k).getDeclaredField("sInstance");
			f.setAccessible(true);
			f.set(null, null);
		}
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
		PageSizeProvider.getInstance().load(app);
		// A type-610 notebook with page 5; both row ids are passed to the task as ints.
		long nb = ContentUris.parseId(NoteStore.Notebooks.insertNote(app, 610));
		long page = ContentUris.parseId(NoteStore.Pages.insertPage(app.getContentResolver(), nb, 610, 5));

		BaseActivity act = Robolectric.buildActivity(BaseActivity.class).setup().get();
		new SendReportAsyncTask(act, (int) nb, (int) page, 610, 5, 0).execute();
		File bucket = app.getDir("firebase_storage", Context.MODE_PRIVATE);
		String wait = app.getString(R.string.plz_wait);
		// Polls until a dialog exists whose message is no longer the please-wait text, meaning the
		// result dialog has replaced the progress one. That is 400 rounds of 25 ms plus idling.
		for (int i = 0; i < 400 && (ShadowAlertDialog.getLatestAlertDialog() == null
				|| wait.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()))); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(25);
		}
		AlertDialog result = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(result);
		assertEquals(app.getString(R.string.report_error_completed), shadowOf(result).getMessage().toString());

		File[] zips = bucket.listFiles();
		// Exactly one zip for the one report.
		assertEquals(1, zips.length);
		Set<String> names = new HashSet<String>();
		try (ZipInputStream zis = new ZipInputStream(new FileInputStream(zips[0]))) {
			// Keeps only the base name of each entry, so the check does not depend on folders
			// inside the zip.
			for (ZipEntry e; (e = zis.getNextEntry()) != null; ) names.add(new File(e.getName()).getName());
		}
		// The set of names doubles as the assertion message, listing what was found when a file is
		// missing.
		assertTrue(names.toString(), names.contains("page") && names.contains("error.csv") && names.contains("image.png"));

		File tree = new File(app.getDir("firebase_database", Context.MODE_PRIVATE), "tree.json");
		JSONObject entries = new JSONObject(new String(Files.readAllBytes(tree.toPath()), "UTF-8"));
		assertEquals(1, entries.length());
		JSONObject entry = entries.getJSONObject(entries.keys().next());
		assertEquals(610, entry.getInt("book"));
		assertEquals(5, entry.getInt("page"));
		// Owner 27 and section 3 are not task arguments, so the task takes them from the notebook
		// type.
		assertEquals(27, entry.getInt("owner"));
		assertEquals(3, entry.getInt("section"));
		// The entry's file_url ends with the uploaded zip's name, tying the entry to the file.
		assertTrue(entry.getString("file_url").endsWith(zips[0].getName()));
		assertFalse(zips[0].getName().isEmpty());
	}

	@Test
	public void failedStepClosesProgressWithFailure() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
		BaseActivity act = Robolectric.buildActivity(BaseActivity.class).setup().get();
		// no view to capture on this screen
		new SendReportAsyncTask(act, 1, 1, 610, 5, R.id.render_view).execute();
		String wait = app.getString(R.string.plz_wait);
		for (int i = 0; i < 400 && (ShadowAlertDialog.getLatestAlertDialog() == null
				|| wait.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()))); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(25);
		}
		assertEquals(app.getString(R.string.report_error_failure), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// Any progress dialog shown along the way must be closed rather than left over the failure
		// message.
		for (android.app.Dialog d : org.robolectric.shadows.ShadowDialog.getShownDialogs())
			if (d instanceof android.app.ProgressDialog) assertFalse(d.isShowing());
	}
}
