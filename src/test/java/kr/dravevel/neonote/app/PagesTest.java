/*
 * Exercises the page screens against a store that setUp seeds with one notebook, two pages, three
 * strokes on page 1 and one on page 2, with stroke times a second apart. The tests drive the page
 * list pager (thumbnails, opening a page, edit-mode selection, copy and delete), the page view
 * with its tags, the stroke editor (lasso select, delete with undo and redo, recolour, save),
 * replay seeking, and the colour slots and HSV picker with a pen connected through PenTestSupport.
 * Helpers dispatch raw touches, render views to bitmaps and search view trees. Results that appear
 * only after loading are checked through waitFor rather than asserted at once.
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
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.Callable;

import kr.dravevel.neonote.R;
import kr.dravevel.neonote.adapter.CursorPagerAdapter;
import kr.dravevel.neonote.provider.NoteStore;
import kr.dravevel.neonote.renderer.DrawableView;
import kr.dravevel.neonote.renderer.global.GlobalValue;
import kr.dravevel.neonote.renderer.structure.NColor;
import kr.dravevel.neonote.service.NeoNoteService;
import kr.dravevel.neonote.service.PenTestSupport;
import kr.dravevel.sdk.pen.PenCtrl;

/** Page list, page view, edit, replay and the pen colour picker. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PagesTest {

	/**
	 * Notebook type shared by every notebook, page and stroke made in setUp; the tests pass it in
	 * their intents so each screen finds the same records.
	 */
	private static final int TYPE = 610;
	private Context ctx;
	private ContentResolver cr;
	private NeoNoteService service;
	private long nb;
	private long p1;
	private long p2;

	@Before
	public void setUp() throws Exception {
		ctx = RuntimeEnvironment.getApplication();
		cr = ctx.getContentResolver();
		// The service is started before any data is seeded, so the pen tests can connect a pen to
		// it.
		service = PenTestSupport.startService();
		nb = notebook(ctx, TYPE);
		p1 = page(ctx, nb, TYPE, 1);
		p2 = page(ctx, nb, TYPE, 2);
		// Stroke times step by 1000 ms, so page 2, whose stroke is at t + 3000, holds the latest
		// writing unless a test adds a later stroke.
		long t = System.currentTimeMillis();
		stroke(ctx, p1, TYPE, 1, 10, 10, 20, t, Color.BLACK);
		stroke(ctx, p1, TYPE, 1, 10, 30, 20, t + 1000, Color.BLACK);
		stroke(ctx, p1, TYPE, 1, 10, 50, 20, t + 2000, Color.BLACK);
		stroke(ctx, p2, TYPE, 2, 20, 20, 20, t + 3000, Color.BLACK);
	}

	/**
	 * Requires that a dialog has already been shown, since it clicks the positive button of the
	 * most recent one; it then idles so that whatever the button triggers has run.
	 */
	private static void clickPositive() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	/**
	 * The caller passes the same down time to every event of one gesture so that DOWN, MOVE and UP
	 * belong together; the event is recycled once it has been dispatched.
	 */
	private static void touch(View v, int action, float x, float y, long down) {
		MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	/** Pixels a view draws other than its white paper. */
	private static int inkOf(View v) {
		// The view must already be laid out with a non-zero size, because the bitmap takes its
		// width and height. Any pixel that is not opaque white counts as ink, including fully
		// transparent ones.
		Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		int ink = 0;
		for (int y = 0; y < b.getHeight(); y++)
			for (int x = 0; x < b.getWidth(); x++)
				if (b.getPixel(x, y) != Color.WHITE)
					ink++;
		return ink;
	}

	/**
	 * Depth-first search in child order: it returns the root itself if it matches, otherwise the
	 * first match among its descendants, or null when there is none.
	 */
	private static View find(View root, Class<?> cls) {
		if (cls.isInstance(root))
			return root;
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				View v = find(((ViewGroup) root).getChildAt(i), cls);
				if (v != null)
					return v;
			}
		return null;
	}

	/**
	 * No pageId is given, so the list opens on its default page, which the copy test notes is the
	 * page written last.
	 */
	private PageListActivity pageList() {
		Intent i = new Intent(ctx, PageListActivity.class).putExtra("notebookId", nb).putExtra("notebookType", TYPE)
				.putExtra("notebookName", "Note");
		PageListActivity a = Robolectric.buildActivity(PageListActivity.class, i).setup().get();
		idle();
		frames(a);
		return a;
	}

	@Test
	public void pageListShowsThumbnailsAndOpensPage() throws Exception {
		final PageListActivity a = pageList();
		final ViewPager pager = (ViewPager) a.findViewById(R.id.viewpager);
		// Two pages, from setUp.
		assertEquals(2, pager.getAdapter().getCount());
		// Requiring an intrinsic width above 8 rules out an empty or tiny drawable, so the wait
		// ends only once a thumbnail of real size has been set on the first child.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				ImageView image = (ImageView) pager.getChildAt(0).findViewById(R.id.image);
				return image.getDrawable() != null && image.getDrawable().getIntrinsicWidth() > 8;
			}
		});
		long down = SystemClock.uptimeMillis();
		float x = pager.getWidth() / 2f, y = pager.getHeight() / 2f;
		// A DOWN and an UP at the pager's centre with one down time make a tap on the centred
		// page, which must start the detail screen for that page.
		touch(pager, MotionEvent.ACTION_DOWN, x, y, down);
		touch(pager, MotionEvent.ACTION_UP, x, y, down);
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(PageDetailActivity.class.getName(), next.getComponent().getClassName());
		// The default of -2 makes a missing extra fail the comparison instead of matching an id.
		assertEquals(((CursorPagerAdapter) pager.getAdapter()).getItemId(pager.getCurrentItem()), next.getLongExtra("pageId", -2));
	}

	/** Whether the screen shows a page at the pager's centre, with its check box ticked. */
	private static boolean centrePageChecked(ViewPager pager) {
		// Scroll offset plus half the width gives the centre in the pager's content coordinates.
		// For example, with width 1000 and scrollX 2000, x is 2500, which falls in a child
		// spanning 2000 to 3000. The method returns false when no child covers that point, such as
		// in a page margin.
		int x = pager.getScrollX() + pager.getWidth() / 2;
		for (int i = 0; i < pager.getChildCount(); i++)
			if (pager.getChildAt(i).getLeft() <= x && x < pager.getChildAt(i).getRight())
				return ((android.widget.CheckBox) pager.getChildAt(i).findViewById(R.id.chk)).isChecked();
		return false;
	}

	@Test
	public void deleteAndCopyPages() throws Exception {
		// A type-0 notebook with no pages serves as the copy target; it is the single entry the
		// cover flow lists.
		long digital = notebook(ctx, 0);
		long p3 = page(ctx, nb, TYPE, 3);
		stroke(ctx, p3, TYPE, 3, 30, 30, 20, System.currentTimeMillis() + 9000, Color.BLACK);
		PageListActivity a = pageList(); // on the page written last, page 3
		ViewPager pager = (ViewPager) a.findViewById(R.id.viewpager);
		// A 1000 ms press is a long press, which enters edit mode and ticks the centred page 3.
		tap(pager, 1000);
		frames(a);
		assertTrue(centrePageChecked(pager));
		a.findViewById(R.id.action_copy).performClick();
		idle();
		AdapterView<?> covers = (AdapterView<?>) a.findViewById(R.id.digital_coverflow);
		assertEquals(1, covers.getAdapter().getCount());
		covers.performItemClick(null, 0, digital);
		clickPositive();
		// Copying adds exactly one page to the empty target notebook.
		assertEquals(1, NoteStore.Notebooks.getNote(cr, digital).page_count);

		frames(a);
		// After the copy the page is long-pressed again, so that deleting removes page 3: the
		// notebook drops from 3 pages to 2, and page 3's stroke goes with it.
		tap(pager, 1000);
		a.findViewById(R.id.action_del).performClick();
		clickPositive();
		assertEquals(2, NoteStore.Notebooks.getNote(cr, nb).page_count);
		assertEquals(0, NoteStore.Strokes.getStrokes(cr, p3).size());
	}

	// In edit mode a tap on a page shown beside the centred one selects that page alone: deleting keeps the centred page.
	@Test
	public void tapOnSidePageSelectsOnlyThatPage() throws Exception {
		// A third page is added so that page 2 has neighbours on both sides.
		long p3 = page(ctx, nb, TYPE, 3);
		stroke(ctx, p3, TYPE, 3, 30, 30, 20, System.currentTimeMillis() + 9000, Color.BLACK);
		Intent i = new Intent(ctx, PageListActivity.class).putExtra("notebookId", nb).putExtra("notebookType", TYPE)
				.putExtra("notebookName", "Note").putExtra("pageId", p2);
		PageListActivity a = Robolectric.buildActivity(PageListActivity.class, i).setup().get();
		idle();
		frames(a); // page 2 centred, pages 1 and 3 showing at its sides
		ViewPager pager = (ViewPager) a.findViewById(R.id.viewpager);
		View frame = (View) pager.getParent();
		int[] at = new int[2];
		pager.getLocationInWindow(at);
		float y = at[1] + pager.getHeight() / 2f;
		// Side pages lie outside the pager's bounds, so touches go to the root view. Halfway
		// between the window's left edge and the pager's left edge less its margin falls inside
		// page 1.
		press(frame.getRootView(), (at[0] - pager.getPageMargin()) / 2f, y, 1000); // long press on page 1: edit mode
		frames(a);
		// The location is read again after entering edit mode, because the layout may have moved.
		pager.getLocationInWindow(at);
		float right = at[0] + pager.getWidth() + pager.getPageMargin();
		// The strip right of the pager's right edge plus its margin shows page 3; its midpoint is
		// tapped.
		press(frame.getRootView(), (right + frame.getWidth()) / 2f, y, 50); // tap on page 3
		frames(a);
		assertFalse(centrePageChecked(pager));
		a.findViewById(R.id.action_del).performClick();
		clickPositive();
		// Pages 1 and 3 are selected and page 2 is not, so deleting takes 3 pages down to 1, and
		// page 2 keeps its single stroke.
		assertEquals(1, NoteStore.Notebooks.getNote(cr, nb).page_count);
		assertEquals(1, NoteStore.Strokes.getStrokes(cr, p2).size());
	}

	@Test
	public void pageViewDrawsStrokesAndTags() throws Exception {
		// Only page 1 is tagged: the tag row shows one child on page 1 and must empty after moving
		// to page 2.
		NoteStore.Tags.addTagToPage(cr, p1, "trip");
		Intent i = new Intent(ctx, PageDetailActivity.class).putExtra("notebookId", nb).putExtra("pageId", p1);
		final PageDetailActivity a = Robolectric.buildActivity(PageDetailActivity.class, i).setup().get();
		idle();
		final ViewPager pager = (ViewPager) a.findViewById(R.id.viewpager);
		assertEquals(2, pager.getAdapter().getCount());
		assertEquals(1, ((LinearLayout) a.findViewById(R.id.tags_layout)).getChildCount());
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The drawing view sits inside a pager page, so it is found by type; the wait ends
				// once page 1's three strokes are loaded.
				DrawableView v = (DrawableView) find(pager, DrawableView.class);
				return v != null && v.getArchivedStrokes() != null && v.getArchivedStrokes().size() == 3;
			}
		});
		pager.setCurrentItem(1, false);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ((LinearLayout) a.findViewById(R.id.tags_layout)).getChildCount() == 0;
			}
		});
	}

	/** Page 1 in edit mode with all its strokes selected by a lasso across the page. */
	private PageDetailEditModeActivity editWithAllSelected() throws Exception {
		// This screen reads differently named extras from the other page screens.
		Intent i = new Intent(ctx, PageDetailEditModeActivity.class).putExtra("notebook_id", nb).putExtra("notebook_type", TYPE)
				.putExtra("page_number", 1).putExtra("pageDBId", p1);
		final PageDetailEditModeActivity a = Robolectric.buildActivity(PageDetailEditModeActivity.class, i).setup().get();
		idle();
		final kr.dravevel.neonote.renderer.EditableView view = (kr.dravevel.neonote.renderer.EditableView) a.findViewById(R.id.render_view);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return view.getArchivedStrokes() != null && view.getArchivedStrokes().size() == 3;
			}
		});
		// With the select tool on, a drag from (1,1) through the centre to the bottom-right corner
		// draws a lasso over the whole view, which takes in all three strokes; the bin button is
		// enabled once there is a selection.
		a.findViewById(R.id.edit_button_select).performClick();
		long down = SystemClock.uptimeMillis();
		touch(view, MotionEvent.ACTION_DOWN, 1, 1, down);
		touch(view, MotionEvent.ACTION_MOVE, view.getWidth() / 2f, view.getHeight() / 2f, down);
		touch(view, MotionEvent.ACTION_UP, view.getWidth() - 1, view.getHeight() - 1, down);
		final View bin = a.findViewById(R.id.edit_button_bin);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return bin.isEnabled();
			}
		});
		return a;
	}

	@Test
	public void editDeletesStrokeWithUndoAndSaves() throws Exception {
		final PageDetailEditModeActivity a = editWithAllSelected();
		// Delete, undo and redo each wait for the next button to become enabled, so every step has
		// taken effect before the next click. The net result is a deletion that save must write:
		// page 1 ends with no strokes and page 2 keeps its one.
		a.findViewById(R.id.edit_button_bin).performClick();
		final View undo = a.findViewById(R.id.edit_button_undo);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return undo.isEnabled();
			}
		});
		undo.performClick();
		final View redo = a.findViewById(R.id.edit_button_redo);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return redo.isEnabled();
			}
		});
		redo.performClick();
		idle();
		a.findViewById(R.id.edit_btn_save).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return NoteStore.Strokes.getStrokes(cr, p1).size() == 0;
			}
		});
		assertEquals(1, NoteStore.Strokes.getStrokes(cr, p2).size());
	}

	@Test
	public void recolourSelectedStrokes() throws Exception {
		final PageDetailEditModeActivity a = editWithAllSelected();
		// Clicking slot 3 recolours the selection with that slot's first colour. The test asserts
		// that this colour is not black, so the change is visible, then waits until all three
		// saved strokes carry it, with no stroke lost.
		a.findViewById(R.id.colorPickerView).findViewWithTag("3_colorpicker").performClick();
		idle();
		a.findViewById(R.id.edit_btn_save).performClick();
		final int colour = kr.dravevel.neonote.util.CommonUtils.getColorHistory(a)[3][0];
		assertNotEquals(Color.BLACK, colour);
		waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				for (kr.dravevel.neonote.model.NNStroke st : NoteStore.Strokes.getStrokes(cr, p1))
					if (st.mColor != colour)
						return false;
				return true;
			}
		});
		assertEquals(3, NoteStore.Strokes.getStrokes(cr, p1).size());
	}

	@Test
	public void replayPlaysStrokesAndSeeks() throws Exception {
		// "pageId" here carries the page number 1, while "pageDBId" is the row id.
		Intent i = new Intent(ctx, ReplayPageActivity.class).putExtra("pageId", 1).putExtra("noteType", TYPE).putExtra("pageDBId", p1);
		ReplayPageActivity a = Robolectric.buildActivity(ReplayPageActivity.class, i).setup().get();
		idle();
		final SeekBar seek = (SeekBar) a.findViewById(R.id.seekBar1);
		final View canvas = ((ViewGroup) a.findViewById(R.id.replay_frame)).getChildAt(0);
		// The ink of the full page before playback is the baseline for the partial seek below.
		int all = inkOf(canvas);
		assertTrue(all > 0);

		a.findViewById(R.id.btn_start).performClick();
		final int[] seen = new int[1];
		// Keeping the highest progress seen lets the wait detect the end even if a poll does not
		// catch the bar at its maximum.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				seen[0] = Math.max(seen[0], seek.getProgress());
				return seen[0] == seek.getMax();
			}
		});
		// The start and stop tracking callbacks make the listener treat 500 as a user seek; the
		// redrawn canvas must then hold some ink, but less than the full page.
		seek.setProgress(500);
		shadowOf(seek).getOnSeekBarChangeListener().onStartTrackingTouch(seek);
		shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
		idle();
		int part = inkOf(canvas);
		assertTrue(part > 0 && part < all);
	}

	@Test
	public void hsvPickerReturnsChosenColour() throws Exception {
		PenTestSupport.pen(2);
		PenTestSupport.connect(service);
		Intent i = new Intent(ctx, PageDetailActivity.class).putExtra("notebookId", nb).putExtra("pageId", p1);
		PageDetailActivity page = Robolectric.buildActivity(PageDetailActivity.class, i).setup().get();
		idle();
		tap(page.findViewById(R.id.imgColorPicker));
		// A long press on slot 3 opens the picker for a result; that result's intent is used to
		// build the picker activity.
		tap(page.findViewById(R.id.colorPickerView).findViewWithTag("3_colorpicker"), 1000);
		ShadowActivity.IntentForResult picker = shadowOf(page).getNextStartedActivityForResult();
		ColorPickerDialogActivity a = Robolectric.buildActivity(ColorPickerDialogActivity.class, picker.intent).setup().get();
		idle();
		View wheel = a.findViewById(R.id.hsv_color_wheel);
		View slider = a.findViewById(R.id.hsv_color_slider);
		long down = SystemClock.uptimeMillis();
		// Touches at the middle of the wheel's right edge and at the slider's right end; the
		// assertions expect this to give hue near 0, full saturation and a value above 0.9, with
		// the slot index 3 passed back.
		touch(wheel, MotionEvent.ACTION_DOWN, wheel.getWidth() - 1, wheel.getHeight() / 2f, down);
		touch(wheel, MotionEvent.ACTION_UP, wheel.getWidth() - 1, wheel.getHeight() / 2f, down);
		touch(slider, MotionEvent.ACTION_DOWN, slider.getWidth() - 1, slider.getHeight() / 2f, down);
		touch(slider, MotionEvent.ACTION_UP, slider.getWidth() - 1, slider.getHeight() / 2f, down);
		a.findViewById(R.id.textDone).performClick();
		Intent result = shadowOf(a).getResultIntent();
		int color = result.getIntExtra("color", 0);
		float[] hsv = new float[3];
		Color.colorToHSV(color, hsv);
		assertEquals(0f, hsv[0], 2f);
		assertEquals(1f, hsv[1], 0.05f);
		assertTrue(hsv[2] > 0.9f);
		assertEquals(3, result.getIntExtra("colorIndex", -1));
		// Feeding the result back to the page must set the global pen colour to the colour that
		// was picked.
		shadowOf(page).receiveResult(picker.intent, Activity.RESULT_OK, result);
		idle();
		assertEquals(color, GlobalValue.getInstance().gColor); // the pen writes in the chosen colour
	}

	@Test
	public void colourSlotIsStoredAndSentToPen() throws Exception {
		final PenCtrl.Pen pen = PenTestSupport.pen(2);
		PenTestSupport.connect(service);
		Intent i = new Intent(ctx, PageDetailActivity.class).putExtra("notebookId", nb).putExtra("pageId", p1);
		PageDetailActivity a = Robolectric.buildActivity(PageDetailActivity.class, i).setup().get();
		idle();
		View picker = a.findViewById(R.id.colorPickerView);
		// Clicking slot 2 must set the global colour to that slot's first colour and store index 2
		// in the pen info.
		picker.findViewWithTag("2_colorpicker").performClick();
		idle();
		int[][] colors = kr.dravevel.neonote.util.CommonUtils.getColorHistory(a, true);
		assertEquals(colors[2][0], GlobalValue.getInstance().gColor);
		assertEquals(2, NoteStore.Pens.getPenInfo(cr).colorIndex);
		NColor n = NColor.getNColorFromPaintColor(colors[2][0]);
		// The pen tip is sent the LED colour of the matching NColor, or black's LED colour when
		// the paint colour has no match.
		final int led = (n == null ? NColor.BLACK : n).getLedColor();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return pen.penTipColor == led;
			}
		});
	}
}
