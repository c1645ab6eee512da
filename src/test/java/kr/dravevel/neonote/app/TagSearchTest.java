/*
 * Covers tags and the transcription search. It checks the indexed tag list on the main screen and
 * its keyword filter; adding a page tag and removing one by swiping; completion by Hangul initial
 * sounds; and search over transcribed text, through to replay and image sharing. Before each test,
 * setUp creates one notebook with pages 1 and 2 whose ids the tests use to attach tags and
 * transcriptions. Lists fill asynchronously, so each check passes a condition to waitFor instead
 * of reading the adapter at once.
 */
package kr.dravevel.neonote.app;

import static kr.dravevel.neonote.TestData.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

import kr.dravevel.neonote.R;
import kr.dravevel.neonote.fragment.PageTagListFragment;
import kr.dravevel.neonote.fragment.TagListFragment;
import kr.dravevel.neonote.provider.NoteStore;

/** Tags and the search of transcribed text. */
@RunWith(RobolectricTestRunner.class)
public class TagSearchTest {

	/**
	 * Application context and resolver shared by the seeding calls in every test.
	 */
	private Context ctx;
	private ContentResolver cr;
	/**
	 * Provider ids of the notebook and its two pages, created anew before each test.
	 */
	private long nb;
	private long p1;
	private long p2;

	@Before
	public void setUp() {
		ctx = RuntimeEnvironment.getApplication();
		cr = ctx.getContentResolver();
		nb = notebook(ctx, 0);
		p1 = page(ctx, nb, 0, 1);
		p2 = page(ctx, nb, 0, 2);
	}

	@Test
	public void tagListIndexedSearchedAndOpensPages() throws Exception {
		NoteStore.Tags.addTagToPage(cr, p1, "apple");
		NoteStore.Tags.addTagToPage(cr, p2, "banana");
		NoteStore.Tags.addTagToPage(cr, p2, "berry");
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle();
		final TagListFragment list = fragment(a, TagListFragment.class);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Three tags give five rows: header A, apple, header B, banana, berry. The count
				// must reach five before the rows are read.
				return list.getListAdapter() != null && list.getListAdapter().getCount() >= 5;
			}
		});
		ListAdapter adapter = list.getListAdapter();
		View header = adapter.getView(0, null, list.getListView());
		assertEquals("A", ((TextView) header.findViewById(R.id.header)).getText().toString());
		assertEquals("apple", ((TextView) adapter.getView(1, null, list.getListView()).findViewById(android.R.id.text1)).getText().toString());
		assertEquals("B", ((TextView) adapter.getView(2, null, list.getListView()).findViewById(R.id.header)).getText().toString());

		((EditText) a.findViewById(R.id.taglist_keyWord)).setText("ban");
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The keyword "ban" leaves header B and banana, so two rows.
				return list.getListAdapter().getCount() == 2;
			}
		});
		// Position 1 is banana, just under its header. Clicking it opens the list of pages
		// carrying that tag.
		list.getListView().performItemClick(null, 1, 0);
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(TagPageListActivity.class.getName(), next.getComponent().getClassName());

		TagPageListActivity pages = Robolectric.buildActivity(TagPageListActivity.class, next).setup().get();
		final ListView found = (ListView) pages.findViewById(android.R.id.list);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Only page 2 carries banana, so exactly one page is found.
				return found.getAdapter() != null && found.getAdapter().getCount() == 1;
			}
		});
	}

	@Test
	public void addAndSwipeAwayPageTag() throws Exception {
		NoteStore.Tags.addTagToPage(cr, p1, "old");
		Intent i = new Intent(ctx, PageDetailActivity.class).putExtra("notebookId", nb).putExtra("pageId", p1);
		PageDetailActivity a = Robolectric.buildActivity(PageDetailActivity.class, i).setup().get();
		idle();
		a.findViewById(R.id.taglist_open).performClick();
		idle();
		final PageTagListFragment f = fragment(a, PageTagListFragment.class);
		final ListView tags = (ListView) f.getView().findViewById(R.id.listview);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The page starts with its single tag "old".
				return tags.getAdapter().getCount() == 1;
			}
		});
		EditText input = (EditText) f.getView().findViewById(R.id.page_tag_text);
		input.setText("fresh");
		f.getView().findViewById(R.id.ok).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Both the provider and the on-screen list must show the new tag before the test
				// goes on.
				return NoteStore.Tags.getPageTags(cr, p1).contains("fresh") && tags.getAdapter().getCount() == 2;
			}
		});

		// Switching the list's mode before the swipe is what makes the rows react to it.
		f.getView().findViewById(R.id.btn_change_mode).performClick();
		idle();
		// Measuring and laying the list out at 320 by 400 makes it create child rows, so
		// getChildAt(0) returns a real row with a position on screen.
		tags.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
		tags.layout(0, 0, 320, 400);
		View row = tags.getChildAt(0);
		String removed = ((TextView) row.findViewById(R.id.textView_tag_normal)).getText().toString();
		float y = row.getTop() + row.getHeight() / 2f;
		long down = SystemClock.uptimeMillis();
		// One down at x = 10, then moves at 60, 110 up to 310: seven events across the row's width
		// at its vertical middle.
		for (float x = 10; x <= 310; x += 50) {
			MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), x == 10 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, x, y, 0);
			tags.dispatchTouchEvent(e);
		}
		// The up ends the gesture at the last move's point, which completes the swipe.
		tags.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 310, y, 0));
		idle();
		// Whichever tag row 0 showed is gone, and exactly one of the two tags remains.
		assertFalse(NoteStore.Tags.getPageTags(cr, p1).contains(removed));
		assertEquals(1, NoteStore.Tags.getPageTags(cr, p1).size());
	}

	@Test
	public void completionMatchesHangulInitialSounds() throws Exception {
		NoteStore.Tags.addTagToPage(cr, p2, "가방");
		NoteStore.Tags.addTagToPage(cr, p2, "나무");
		NoteStore.Tags.addTagToPage(cr, p2, "구름");
		Intent i = new Intent(ctx, PageDetailActivity.class).putExtra("notebookId", nb).putExtra("pageId", p1);
		PageDetailActivity a = Robolectric.buildActivity(PageDetailActivity.class, i).setup().get();
		idle();
		a.findViewById(R.id.taglist_open).performClick();
		idle();
		final android.widget.AutoCompleteTextView input = (android.widget.AutoCompleteTextView) fragment(a, PageTagListFragment.class)
				.getView().findViewById(R.id.page_tag_text);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The completion adapter starts with all three stored tags.
				return input.getAdapter() != null && input.getAdapter().getCount() == 3;
			}
		});
		// The initial consonant ㄱ begins 가방 and 구름 but not 나무, so two completions remain.
		input.setText("ㄱ");
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return input.getAdapter().getCount() == 2;
			}
		});
		// The completions keep the order 가방 then 구름.
		assertEquals("가방", input.getAdapter().getItem(0));
		assertEquals("구름", input.getAdapter().getItem(1));
	}

	@Test
	public void searchTranscribedTextOpensReplaysPages() throws Exception {
		// Each page gets one transcription row, and only page 1's text contains "meeting".
		for (long page : new long[] { p1, p2 }) {
			ContentValues v = new ContentValues();
			v.put("page_id", page);
			v.put("contents", page == p1 ? "meeting notes" : "shopping list");
			v.put("contents_word", page == p1 ? "meeting notes" : "shopping list");
			v.put("uptime", System.currentTimeMillis());
			cr.insert(NoteStore.Transcribe.getContentUri(), v);
		}
		SearchActivity s = Robolectric.buildActivity(SearchActivity.class).setup().get();
		EditText keyword = (EditText) s.findViewById(R.id.keyWord);
		keyword.setText("meeting");
		keyword.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		final ListView results = (ListView) s.findViewById(R.id.listview_search_result);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The search fills its results in the background, so the test waits for at least
				// one row.
				return results.getAdapter().getCount() >= 1;
			}
		});
		View row = results.getAdapter().getView(0, null, results);
		assertEquals(NoteStore.Notebooks.getNotebookName(cr, nb), ((TextView) row.findViewById(R.id.note_title)).getText().toString());
		AdapterView<?> thumbs = (AdapterView<?>) row.findViewById(R.id.thumbnails);
		// Only page 1 matched, so the notebook's result row shows one thumbnail.
		assertEquals(1, thumbs.getAdapter().getCount());
		idle(); // the screen ignores a click within a second of its start clock
		// Clicking the thumbnail opens the result viewer for that page.
		thumbs.performItemClick(null, 0, thumbs.getAdapter().getItemId(0));
		Intent next = shadowOf(s).getNextStartedActivity();
		assertEquals(SearchResultActivity.class.getName(), next.getComponent().getClassName());

		SearchResultActivity r = Robolectric.buildActivity(SearchResultActivity.class, next).setup().get();
		idle();
		ViewPager pager = (ViewPager) r.findViewById(R.id.viewpager);
		// The viewer pages over the single matching page.
		assertEquals(1, pager.getAdapter().getCount());
		View replay = ((android.view.ViewGroup) r.findViewById(R.id.toolbar_inner_layout)).getChildAt(1);
		// Replay is started only once storage write permission is granted, so the permission is
		// granted before the replay button is pressed.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
		replay.performClick();
		Intent play = shadowOf(r).getNextStartedActivity();
		assertEquals(ReplayPageActivity.class.getName(), play.getComponent().getClassName());
		// The replay screen receives page 1's provider id.
		assertEquals(p1, play.getLongExtra("pageDBId", -1));

		android.content.pm.ResolveInfo app = new android.content.pm.ResolveInfo();
		app.activityInfo = new android.content.pm.ActivityInfo();
		app.activityInfo.packageName = "com.example.mail";
		app.activityInfo.name = "com.example.mail.Send";
		// A fake app that handles image/png sends, so the share dialog lists one app at position
		// 0.
		shadowOf(ctx.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("image/png"), app);
		((android.view.ViewGroup) r.findViewById(R.id.toolbar_inner_layout)).getChildAt(2).performClick();
		idle();
		// Choosing image format leads to the app grid of the share dialog.
		fragment(r, kr.dravevel.neonote.dialog.ShareFormatDialogFragment.class).getDialog().findViewById(R.id.share_image).performClick();
		idle();
		AdapterView<?> apps = (AdapterView<?>) fragment(r, kr.dravevel.neonote.dialog.ShareDialogFragment.class).getDialog().findViewById(R.id.gridview);
		apps.performItemClick(null, 0, 0);
		Intent sent = null;
		// The image is produced in the background. The test polls up to 600 times with 50 ms
		// sleeps, about 30 s of real time, for an ACTION_SEND start; other started intents are
		// skipped.
		for (int i = 0; i < 600 && (sent == null || !Intent.ACTION_SEND.equals(sent.getAction())); i++) {
			idle();
			sent = shadowOf(r).getNextStartedActivity();
			if (sent == null)
				Thread.sleep(50);
		}
		// The send is addressed to the fake app's package and carries the PNG type.
		assertEquals("com.example.mail", sent.getPackage());
		assertEquals("image/png", sent.getType());
	}
}
