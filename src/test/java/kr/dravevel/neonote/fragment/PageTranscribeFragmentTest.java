/*
 * Runs the page transcription fragment against the real handwriting engine. setUp loads the engine
 * resources, picks English, turns OCR on and writes a page of ink from text. It then shows the
 * fragment for that page and waits until the result view has text. The tests check what was stored
 * and searchable, and that a selection in the result becomes a page tag. The selection tests call
 * the view's custom selection callback directly, with Mode as a do-nothing ActionMode.
 */
package kr.dravevel.neonote.fragment;

import android.Manifest;
import android.app.Application;
import android.support.v4.app.FragmentActivity;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import kr.dravevel.neonote.R;
import kr.dravevel.neonote.hwr.HwrCore;
import kr.dravevel.neonote.hwr.HwrFileUtil;
import kr.dravevel.neonote.hwr.HwrInk;
import kr.dravevel.neonote.provider.NoteStore;
import kr.dravevel.neonote.util.PrefHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PageTranscribeFragmentTest {

	private Application app;
	private long pageId;
	private TextView result;

	@Before
	public void showTranscription() throws Exception {
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		HwrFileUtil.prepareAnalyzerResource(app);
		PrefHelper.getInstance(app).setHwrUsingLang(HwrCore.ResourceType.en_US);
		PrefHelper.getInstance(app).setOCRUser(true);
		// The strokes are produced from this text, so the recognised result is expected to read
		// the same text back.
		pageId = HwrInk.writePage(app, 610, 3, "12 7\nbad");

		FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);
		PageTranscribeFragment fragment = new PageTranscribeFragment();
		fragment.init(pageId);
		activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
		result = fragment.getView().findViewById(R.id.result);
		// This polls for at most 1200 × 50 ms, about 60 seconds. Each pass idles the main looper
		// so that the result posted from recognition can reach the TextView. If no text arrives,
		// the loop simply ends and the tests fail on their asserts.
		for (int i = 0; i < 1200 && result.getText().length() == 0; i++) {
			Thread.sleep(50);
			shadowOf(activity.getMainLooper()).idle();
		}
	}

	// The page's strokes are recognised, shown on the panel, stored and found by search.
	@Test
	public void transcribesThePage() {
		// The panel text carries a trailing newline after the last line.
		assertEquals("12 7\nbad\n", result.getText().toString());
		assertEquals(1, NoteStore.Transcribe.searchKeyWord(app.getContentResolver(), "bad").size());
	}

	// A word selected in the transcription becomes a tag of the page.
	@Test
	public void tagsTheSelectedWord() {
		// In "12 7\nbad\n", the b sits at index 5 and the d at index 7, so the range 5 to 8
		// selects exactly "bad".
		android.text.Selection.setSelection((android.text.Spannable) result.getText(), 5, 8);
		// No real action mode is started; the callback gets a bare Mode and a standalone menu
		// item.
		result.getCustomSelectionActionModeCallback().onActionItemClicked(new Mode(), new RoboMenuItem(999));
		assertTrue(NoteStore.Tags.getPageTags(app.getContentResolver(), pageId).contains("bad"));
	}

	// A word selected backwards, from its end to its start, also becomes a tag of the page.
	@Test
	public void tagsAWordSelectedBackwards() {
		// Here the anchor sits after the word and the cursor before it. The callback has to order
		// the two ends itself to pick out the same "bad".
		android.text.Selection.setSelection((android.text.Spannable) result.getText(), 8, 5);
		result.getCustomSelectionActionModeCallback().onActionItemClicked(new Mode(), new RoboMenuItem(999));
		assertTrue(NoteStore.Tags.getPageTags(app.getContentResolver(), pageId).contains("bad"));
	}

	/**
	 * Every getter returns null and every setter does nothing, so the tag path must not rely on
	 * the mode's menu, title or views.
	 */
	private static class Mode extends ActionMode {
		public void setTitle(CharSequence title) {}
		public void setTitle(int resId) {}
		public void setSubtitle(CharSequence subtitle) {}
		public void setSubtitle(int resId) {}
		public void setCustomView(View view) {}
		public void invalidate() {}
		public void finish() {}
		public Menu getMenu() { return null; }
		public CharSequence getTitle() { return null; }
		public CharSequence getSubtitle() { return null; }
		public View getCustomView() { return null; }
		public MenuInflater getMenuInflater() { return null; }
	}
}
