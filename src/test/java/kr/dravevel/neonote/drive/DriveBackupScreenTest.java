/*
 * Runs the Drive backup screen against a replacement Drive server through a full cycle. The screen
 * first creates a root folder, then uploads two selected local notebooks, deletes one backup and
 * renames the other, and restores the renamed one after its local copy is deleted. Helper methods
 * find the screen's horizontal lists, tap their items, accept titled confirmations and poll until
 * the Drive list reaches a given size. Each step waits on both server state and list contents
 * because uploads, deletes and renames finish asynchronously.
 */
package kr.dravevel.neonote.drive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.widget.Adapter;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import kr.dravevel.neonote.CloudTestData;
import kr.dravevel.neonote.R;
import kr.dravevel.neonote.ReplacementHost;
import kr.dravevel.neonote.app.LinkToGDActivity;
import kr.dravevel.neonote.model.NNNotebook;
import kr.dravevel.neonote.provider.NoteStore;
import kr.dravevel.neonote.util.PrefHelper;
import kr.dravevel.neonote.widget.HorizontalListView;
import replacement.DriveServer;

/**
 * The Drive backup screen signs in, uploads two notebooks, lists them, deletes one and
 * renames the other on Drive, and downloads that one into a new notebook with the same strokes.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DriveBackupScreenTest {
	static final String ACCOUNT = "writer@gmail.com";
	Application mApp;
	@Rule
	public ReplacementHost mServers = new ReplacementHost();
	DriveServer mDrive;
	LinkToGDActivity mScreen;

	@Before
	public void setUp() throws Exception {
		mApp = RuntimeEnvironment.getApplication();
		mDrive = new DriveServer(mServers.host);
		CloudTestData.driveAccount(mApp, ACCOUNT);
		// Both preferences are set before the screen is built, so they are in force when it first
		// loads.
		PrefHelper.getInstance(mApp).setGoogleDriveIsUse(true);
		PrefHelper.getInstance(mApp).setShowGdGuide(false);
	}

	Adapter list(int id) {
		// The adapter can be null before the list is filled, which is why the polling checks test
		// for null.
		return ((HorizontalListView) mScreen.findViewById(id)).getAdapter();
	}

	void tap(int listId, int position) {
		HorizontalListView list = (HorizontalListView) mScreen.findViewById(listId);
		// The position is passed as the item id as well. The child view at that index must already
		// be laid out.
		list.performItemClick(list.getChildAt(position), position, position);
	}

	/** Waits for a confirmation with this title and accepts it. */
	void confirm(final int titleId) throws Exception {
		CloudTestData.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
				// Matches on the title text, so an older dialog still showing does not satisfy the
				// wait.
				return d != null && d.isShowing() && mApp.getString(titleId).equals(String.valueOf(shadowOf(d).getTitle()));
			}
		});
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	void waitForDriveList(final int count) throws Exception {
		CloudTestData.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return list(R.id.gd_notebooks) != null && list(R.id.gd_notebooks).getCount() == count;
			}
		});
	}

	@Test
	public void uploadListDeleteAndDownload() throws Exception {
		long first = CloudTestData.notebook(mApp, 610, 2);
		long second = CloudTestData.notebook(mApp, 611, 1);
		// The strokes are recorded before anything is uploaded so the restored notebook can be
		// compared with them.
		ArrayList<String> secondStrokes = CloudTestData.strokes(mApp, second);
		mScreen = Robolectric.buildActivity(LinkToGDActivity.class).setup().get();
		waitForDriveList(0);
		// The initial empty list comes with exactly one root folder on Drive.
		assertEquals(1, mDrive.filesTitled("NeoNotes(DO NOT MODIFY)").size());

		tap(R.id.notes_notebooks, 0);
		tap(R.id.notes_notebooks, 1);
		mScreen.findViewById(R.id.action_upload_note).performClick();
		confirm(R.string.gd_upload_ready_title);
		waitForDriveList(2);
		NNNotebook local = NoteStore.Notebooks.getNote(mApp.getContentResolver(), first);
		JSONObject folder = mDrive.filesTitled(local.name).get(0);
		// The folder's properties must record the page count as the string "2", matching the
		// two-page notebook.
		assertTrue(folder.getJSONArray("properties").toString().contains("{\"key\":\"numberOfpages\",\"value\":\"2\""));
		// There are two preview image files, one for each uploaded notebook.
		assertEquals(2, mDrive.filesTitled("preview00.images").size());

		// delete the first notebook's backup on Drive
		List<DriveNoteBookFileInfo> onDrive = new ArrayList<DriveNoteBookFileInfo>();
		for (int i = 0; i < 2; i++) onDrive.add((DriveNoteBookFileInfo) list(R.id.gd_notebooks).getItem(i));
		// The order of the Drive list is not fixed, so the index is found by matching the folder
		// id of the first notebook's backup.
		int firstOnDrive = onDrive.get(0).folderDriveId.equals(folder.getString("id")) ? 0 : 1;
		tap(R.id.gd_notebooks, firstOnDrive);
		mScreen.findViewById(R.id.action_del_gd).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitForDriveList(1);
		assertEquals(0, mDrive.filesTitled(local.name).size());

		// rename the other one on Drive
		tap(R.id.gd_notebooks, 0);
		mScreen.findViewById(R.id.action_edit_name_gd).performClick();
		EditText title = (EditText) ShadowDialog.getLatestDialog().findViewById(R.id.gd_rename_title);
		title.setText("Renamed");
		// IME_ACTION_DONE submits the rename dialog without pressing a button.
		title.onEditorAction(EditorInfo.IME_ACTION_DONE);
		CloudTestData.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return mDrive.filesTitled("Renamed").size() == 1 && list(R.id.gd_notebooks) != null && list(R.id.gd_notebooks).getCount() == 1
						&& "Renamed".equals(((DriveNoteBookFileInfo) list(R.id.gd_notebooks).getItem(0)).title);
			}
		});

		// the second notebook is gone here and comes back from Drive
		NoteStore.Notebooks.deleteNote(mApp, second);
		tap(R.id.gd_notebooks, 0);
		mScreen.findViewById(R.id.action_download_gd).performClick();
		confirm(R.string.gd_download_ready_title);
		final long[] restored = {-1};
		CloudTestData.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				restored[0] = NoteStore.Notebooks.getActiveNotebookId(mApp, 611, false);
				return restored[0] > 0;
			}
		});
		// The restore creates a new notebook row rather than reusing the deleted id.
		assertNotEquals(second, restored[0]);
		assertEquals(secondStrokes, CloudTestData.strokes(mApp, restored[0]));
	}
}
