/*
 * Exercises MainActivity's library through Robolectric. Each test seeds notebooks, pages, strokes
 * and tags straight into NoteStore with the TestData helpers, starts the activity, then drives the
 * carousel, its edit mode, the archives grid and the sliding panel by clicks, and checks the
 * database or the intents that were started. start() builds a fresh activity for each test, and
 * tearDown clears ImageLoader and the FileProvider cache. card() and sharesPdfToMail poll with
 * idle and short sleeps because their results arrive only after later looper work.
 */
package kr.dravevel.neonote.app;

import static kr.dravevel.neonote.TestData.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.jess.ui.TwoWayGridView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import kr.dravevel.neonote.R;
import kr.dravevel.neonote.provider.NoteStore;
import kr.dravevel.neonote.widget.SlidingUpPanelLayout;

/** The library (carousel of notebooks, archives) on MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest {

	private Context ctx;
	private ContentResolver cr;
	private MainActivity activity;

	@Before
	public void setUp() {
		// The activity is built in start(), not here, so each test can seed the database first and
		// the carousel's first load already sees that data.
		ctx = RuntimeEnvironment.getApplication();
		cr = ctx.getContentResolver();
	}

	@After
	public void tearDown() {
		// Runs after every test, a failed one too, so the next test's ImageLoader and FileProvider
		// start empty.
		forgetEarlierTests();
	}

	private PageCarouselFragment start() {
		// setup drives create, start and resume; idle then lets the loaders and layout run before
		// the fragment is looked up, which returns null if none is attached.
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle();
		return fragment(activity, PageCarouselFragment.class);
	}

	/** The card of the carousel's current notebook, once the carousel has laid out its notebooks. */
	private static View card(PageCarouselFragment f) {
		ViewGroup pager = (ViewGroup) f.getView().findViewById(R.id.viewpager);
		// Up to 30 rounds, each running about a simulated second of looper work plus 50 ms of real
		// sleep, before giving up.
		for (int tries = 0; tries < 30; tries++) {
			for (int i = 0; i < pager.getChildCount(); i++) {
				View child = pager.getChildAt(i);
				// The current card is the child whose left edge equals the pager's scroll
				// position. With 1080-pixel pages, for example, the second card has left 1080 and
				// is current when scrollX is 1080. Requiring note_cover skips children that are
				// not notebook cards.
				if (child.getLeft() == pager.getScrollX() && child.findViewById(R.id.note_cover) != null) {
					return child;
				}
			}
			idle();
			try {
				Thread.sleep(50); // the notebooks' cursor loads on a background thread
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		throw new AssertionError("no current card");
	}

	private static TextView text(PageCarouselFragment f, int id) {
		return (TextView) f.getView().findViewById(id);
	}

	private static void clickPositive() {
		// Confirms the most recently shown AlertDialog, then lets the work its positive button
		// posts run.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	private long archivedCount() {
		// A query with no selection returns every row of the archives table, so the count is the
		// number of archived notebooks.
		Cursor c = cr.query(NoteStore.Archives.getContentUri(), null, null, null, null);
		try {
			return c.getCount();
		} finally {
			c.close();
		}
	}

	@Test
	public void carouselShowsNotebookWithCounts() {
		long nb = notebook(ctx, 0);
		long p1 = page(ctx, nb, 0, 1);
		page(ctx, nb, 0, 2);
		NoteStore.Tags.addTagToPage(cr, p1, "alpha");
		PageCarouselFragment f = start();
		assertEquals(NoteStore.Notebooks.getNotebookName(cr, nb), text(f, R.id.note_title).getText().toString());
		assertEquals("2", text(f, R.id.pagesNum).getText().toString()); // a digital notebook has no fixed page count
		// The one tag on page 1 counts once, and no voice recordings were added.
		assertEquals("1", text(f, R.id.tagsNum).getText().toString());
		assertEquals("0", text(f, R.id.voicesNum).getText().toString());
	}

	@Test
	public void coverOpensLastModifiedPage() {
		long nb = notebook(ctx, 0);
		long p1 = page(ctx, nb, 0, 1);
		long p2 = page(ctx, nb, 0, 2);
		long now = System.currentTimeMillis();
		// Page 1's stroke carries the later time, and page 1 is expected to open even though page
		// 2 was created after it.
		stroke(ctx, p2, 0, 2, 10, 10, 5, now + 1000, 0xFF000000);
		stroke(ctx, p1, 0, 1, 10, 10, 5, now + 5000, 0xFF000000);
		PageCarouselFragment f = start();
		card(f).performClick();
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(PageDetailActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(nb, next.getLongExtra("notebookId", -1));
		assertEquals(p1, next.getLongExtra("pageId", -1));
	}

	@Test
	public void longPressTitleRenamesNotebook() {
		long nb = notebook(ctx, 0);
		PageCarouselFragment f = start();
		// A long press on the title shows the edit field; IME_ACTION_DONE writes the name to the
		// database and back into the title.
		text(f, R.id.note_title).performLongClick();
		EditText edit = (EditText) text(f, R.id.note_title_edit);
		assertEquals(View.VISIBLE, edit.getVisibility());
		edit.setText("Travel");
		edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertEquals("Travel", NoteStore.Notebooks.getNotebookName(cr, nb));
		assertEquals("Travel", text(f, R.id.note_title).getText().toString());
	}

	@Test
	public void addDigitalNotebookAndChangeCover() {
		long first = notebook(ctx, 0);
		PageCarouselFragment f = start();
		f.getView().findViewById(R.id.btn_note_add).performClick();
		idle();
		// _type=0 matches the seeded notebook plus the one the add button made.
		Cursor c = cr.query(NoteStore.Notebooks.getContentUri(), null, "_type=0", null, "_id");
		assertEquals(2, c.getCount());
		c.close();

		card(f).findViewById(R.id.btn_note_info).performClick();
		AdapterView<?> covers = (AdapterView<?>) f.getView().findViewById(R.id.coverflowlist);
		assertEquals(View.VISIBLE, covers.getVisibility());
		// Picking position 2 of the cover list stores the cover "1"; position 0, used below, opens
		// the gallery instead.
		covers.performItemClick(null, 2, 2);
		idle();
		assertEquals("1", NoteStore.Notebooks.getNote(cr, first).cover);

		// or a photo from the gallery, kept by its file path
		covers.performItemClick(null, 0, 0);
		Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		android.content.ContentValues photo = new android.content.ContentValues();
		photo.put(MediaStore.Images.Media.DISPLAY_NAME, "cover.jpg");
		photo.put(MediaStore.Images.Media.RELATIVE_PATH, "DCIM/");
		// A picture is added to the media store so that the pick result has a row whose DATA path
		// the stored cover can be compared with.
		Uri image = cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, photo);
		// receiveResult hands the pick result to the activity just as a returning gallery would.
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(image));
		Cursor path = cr.query(image, new String[] { MediaStore.Images.Media.DATA }, null, null, null);
		path.moveToFirst();
		assertEquals(path.getString(0), NoteStore.Notebooks.getNote(cr, first).cover);
		path.close();
	}

	@Test
	public void activatePaperNotebook() throws InterruptedException {
		long second = notebook(ctx, 610);
		// The pause gives the two notebooks different times, so which one the carousel opens on
		// does not depend on timing.
		Thread.sleep(5);
		long first = notebook(ctx, 610); // the last modified: the carousel opens on it
		PageCarouselFragment f = start();
		// tap dispatches real touch events through the window rather than calling performClick;
		// clickPositive then confirms the dialog.
		tap(card(f).findViewById(R.id.btn_note_activate));
		clickPositive();
		assertTrue(NoteStore.Notebooks.getNote(cr, first).isSealActivated);
		// Activating one paper notebook leaves the other one unactivated.
		assertFalse(NoteStore.Notebooks.getNote(cr, second).isSealActivated);
	}

	@Test
	public void editModeArchivesAndDeletes() {
		long nb = notebook(ctx, 0);
		long other = notebook(ctx, 0);
		page(ctx, nb, 0, 1); // nb is the last modified: the carousel opens on it
		PageCarouselFragment f = start();
		// The long press enters the edit mode whose actions archive, delete and share the current
		// notebook.
		card(f).performLongClick();
		f.getView().findViewById(R.id.action_archive).performClick();
		idle();
		assertEquals(1, archivedCount());
		assertTrue(NoteStore.Notebooks.getNote(cr, nb).date_archived > 0);

		// Once nb is archived, the carousel's current card is the other notebook, so this delete
		// acts on it.
		card(f).performLongClick();
		f.getView().findViewById(R.id.action_del).performClick();
		clickPositive();
		assertNull(NoteStore.Notebooks.getNotebookName(cr, other));
	}

	/** A mail app on the device that takes PDFs. */
	private void mailAppTakesPdf() {
		android.content.pm.ResolveInfo mail = new android.content.pm.ResolveInfo();
		mail.activityInfo = new android.content.pm.ActivityInfo();
		mail.activityInfo.packageName = "com.example.mail";
		mail.activityInfo.name = "com.example.mail.Send";
		// Both actions are registered, because one notebook is sent with ACTION_SEND and several
		// with ACTION_SEND_MULTIPLE.
		shadowOf(ctx.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("application/pdf"), mail);
		shadowOf(ctx.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("application/pdf"), mail);
	}

	/** Share pressed, PDF and then the mail app chosen: the selected notebooks go to it as a PDF. */
	private void sharesPdfToMail(View share) throws Exception {
		sharesPdfToMail(share, Intent.ACTION_SEND);
	}

	private Intent sharesPdfToMail(View share, String action) throws Exception {
		share.performClick();
		idle();
		fragment(activity, kr.dravevel.neonote.dialog.ShareFormatDialogFragment.class).getDialog().findViewById(R.id.share_pdf).performClick();
		idle();
		android.app.Dialog apps = fragment(activity, kr.dravevel.neonote.dialog.ShareDialogFragment.class).getDialog();
		AdapterView<?> grid = (AdapterView<?>) apps.findViewById(R.id.gridview);
		// Position 0 is taken to be the mail app that mailAppTakesPdf registered.
		grid.performItemClick(null, 0, 0);
		Intent sent = null;
		// Polls up to 600 times. Each poll runs about a simulated second of looper work and sleeps
		// 50 ms while nothing has started yet, and any started intent with a different action is
		// consumed and passed over.
		for (int i = 0; i < 600 && (sent == null || !action.equals(sent.getAction())); i++) {
			idle();
			sent = shadowOf(activity).getNextStartedActivity();
			if (sent == null)
				Thread.sleep(50);
		}
		assertEquals(action, sent.getAction());
		// The send is aimed at the chosen app's package, not left to a chooser.
		assertEquals("com.example.mail", sent.getPackage());
		assertEquals("application/pdf", sent.getType());
		return sent;
	}

	@Test
	public void shareSelectedNotebookAsPdf() throws Exception {
		long nb = notebook(ctx, 0);
		stroke(ctx, page(ctx, nb, 0, 1), 0, 1, 10, 10, 5, System.currentTimeMillis(), 0xFF000000);
		mailAppTakesPdf();
		PageCarouselFragment f = start();
		card(f).performLongClick();
		sharesPdfToMail(f.getView().findViewById(R.id.action_share));
	}

	@Test
	public void archivesOpenShareDeleteRestore() throws Exception {
		long a = notebook(ctx, 0);
		long pa = page(ctx, a, 0, 1);
		mailAppTakesPdf();
		long b = notebook(ctx, 0);
		page(ctx, b, 0, 1);
		// Both notebooks are archived before the activity starts, so the archives grid shows them
		// on its first load.
		NoteStore.Notebooks.moveToArchive(ctx, a, 0);
		NoteStore.Notebooks.moveToArchive(ctx, b, 0);
		start();
		NotebookArchivesFragment archives = fragment(activity, NotebookArchivesFragment.class);
		TwoWayGridView grid = (TwoWayGridView) archives.getView().findViewById(R.id.gridview);
		assertEquals(2, grid.getAdapter().getCount());

		// The grid's order is not fixed by the test, so a's position is read from the adapter's
		// item ids, and b sits at the other of the two positions.
		int posA = grid.getAdapter().getItemId(0) == a ? 0 : 1;
		// A plain click on an archived notebook opens its page.
		grid.performItemClick(grid.getChildAt(posA), posA, a);
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(pa, next.getLongExtra("pageId", -1));

		grid.performItemLongClick(grid.getChildAt(posA), posA, a);
		sharesPdfToMail(archives.getView().findViewById(R.id.action_share));

		// Long-pressing b selects it for the delete below.
		grid.performItemLongClick(grid.getChildAt(1 - posA), 1 - posA, b);
		archives.getView().findViewById(R.id.action_del).performClick();
		clickPositive();
		assertNull(NoteStore.Notebooks.getNotebookName(cr, b));

		// After b's deletion only a is left, at position 0.
		grid.performItemLongClick(grid.getChildAt(0), 0, a);
		archives.getView().findViewById(R.id.action_restore_notebook).performClick();
		clickPositive();
		// A restored notebook comes back activated, and the archives table is left empty.
		assertTrue(NoteStore.Notebooks.getNote(cr, a).isSealActivated);
		assertEquals(0, archivedCount());
	}

	@Test
	public void notebooksWhoseNamesMakeOneFileNameShareAFileEach() throws Exception {
		long a = notebook(ctx, 0);
		page(ctx, a, 0, 1);
		long b = notebook(ctx, 0);
		page(ctx, b, 0, 1);
		page(ctx, b, 0, 2);
		NoteStore.Notebooks.updateNotebookName(cr, a, "Trip 1");
		NoteStore.Notebooks.updateNotebookName(cr, b, "Trip.1"); // both make the file name Trip_1
		mailAppTakesPdf();
		NoteStore.Notebooks.moveToArchive(ctx, a, 0);
		NoteStore.Notebooks.moveToArchive(ctx, b, 0);
		start();
		NotebookArchivesFragment archives = fragment(activity, NotebookArchivesFragment.class);
		TwoWayGridView grid = (TwoWayGridView) archives.getView().findViewById(R.id.gridview);
		// The long press selects the first notebook; the plain click that follows adds the second,
		// and the assertions expect both to go out as two files in one ACTION_SEND_MULTIPLE.
		grid.performItemLongClick(grid.getChildAt(0), 0, grid.getAdapter().getItemId(0));
		grid.performItemClick(grid.getChildAt(1), 1, grid.getAdapter().getItemId(1));
		Intent sent = sharesPdfToMail(archives.getView().findViewById(R.id.action_share), Intent.ACTION_SEND_MULTIPLE);
		java.util.ArrayList<Uri> files = sent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		assertEquals(2, files.size());
		// Two different stream URIs show that each notebook got its own file, although both names
		// turn into the same file name.
		assertNotEquals(files.get(0), files.get(1));
	}

	@Test
	public void slideBetweenNotebooksAndArchives() {
		notebook(ctx, 0);
		start();
		MyLibraryFragment library = fragment(activity, MyLibraryFragment.class);
		SlidingUpPanelLayout panel = (SlidingUpPanelLayout) library.getView().findViewById(R.id.sliding_panel);
		assertTrue(panel.isPanelExpanded());
		// The switch broadcast collapses the panel. A back press that returns true was taken by
		// the library, which expands the panel again.
		activity.sendBroadcast(new Intent("kr.dravevel.neonote.broadcast.action.switch_mylibrary"));
		idle();
		assertFalse(panel.isPanelExpanded());
		assertTrue(library.doBackPressed());
		idle();
		assertTrue(panel.isPanelExpanded());
	}
}
