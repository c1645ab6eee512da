package kr.dravevel.neonote;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.content.Context;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.FileProvider;

import com.nostra13.universalimageloader.core.ImageLoader;

import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Map;

import kr.dravevel.neonote.model.NNStroke;
import kr.dravevel.neonote.provider.NoteStore;

/** Puts notebooks, pages and strokes into the app's database through NoteStore, and runs the UI. */
public final class TestData {

	private TestData() {
	}

	/** ImageLoader and FileProvider keep the first test's app and folders; each test has its own. */
	public static void forgetEarlierTests() {
		ImageLoader.getInstance().destroy();
		((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
	}

	public static long notebook(Context ctx, int type) {
		return ContentUris.parseId(NoteStore.Notebooks.insertNote(ctx, type));
	}

	public static long page(Context ctx, long notebookId, int type, int pageNumber) {
		return ContentUris.parseId(NoteStore.Pages.insertPage(ctx.getContentResolver(), notebookId, type, pageNumber));
	}

	/** A straight stroke of n dots from (x, y) going right, written at time t0 (ms). */
	public static long stroke(Context ctx, long pageId, int type, int pageNumber, float x, float y, int n, long t0, int color) {
		float[] xs = new float[n];
		float[] ys = new float[n];
		short[] force = new short[n];
		long[] ts = new long[n];
		for (int i = 0; i < n; i++) {
			xs[i] = x + i;
			ys[i] = y;
			force[i] = 200;
			ts[i] = t0 + i * 10;
		}
		NNStroke s = new NNStroke(1, color, xs, ys, force, ts, 0, n - 1);
		s.page_id = pageId;
		s.notebook_type = type;
		s.page_number = pageNumber;
		return NoteStore.Strokes.updateWriteStroke(ctx, ctx.getContentResolver(), s, true);
	}

	/** Runs the main looper for about a simulated second (loaders, layouts, posted work). */
	public static void idle() {
		for (int i = 0; i < 10; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
	}

	/**
	 * Draws the activity's window a few times while time passes, as the screen's frames would
	 * (scroll animations move on in computeScroll, which drawing calls).
	 */
	public static void frames(android.app.Activity a) {
		android.view.View decor = a.getWindow().getDecorView();
		android.graphics.Bitmap b = android.graphics.Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), android.graphics.Bitmap.Config.ARGB_8888);
		for (int i = 0; i < 20; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			decor.draw(new android.graphics.Canvas(b));
		}
	}

	/** Waits (up to about a minute on a busy machine) until condition holds, running the main looper. */
	public static void waitFor(java.util.concurrent.Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 2000; i++) {
			if (condition.call())
				return;
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
		org.junit.Assert.fail("timed out");
	}

	/** A finger on the centre of v where the laid-out screen shows it: down, held for holdMs, up, on the window's root. */
	public static void tap(android.view.View v, long holdMs) {
		int[] at = new int[2];
		v.getLocationInWindow(at);
		press(v.getRootView(), at[0] + v.getWidth() / 2f, at[1] + v.getHeight() / 2f, holdMs);
	}

	/** A finger at the window point x, y: down, held for holdMs, up, on the window's root. */
	public static void press(android.view.View root, float x, float y, long holdMs) {
		long t = android.os.SystemClock.uptimeMillis();
		root.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(holdMs));
		root.dispatchTouchEvent(android.view.MotionEvent.obtain(t, android.os.SystemClock.uptimeMillis(), android.view.MotionEvent.ACTION_UP, x, y, 0));
		idle();
	}

	public static void tap(android.view.View v) {
		tap(v, 50);
	}

	public static <T extends Fragment> T fragment(FragmentActivity a, Class<T> cls) {
		return fragment(a.getSupportFragmentManager(), cls);
	}

	/** Looks through the manager's fragments and, below each, its child fragments. */
	@SuppressWarnings("unchecked")
	private static <T extends Fragment> T fragment(FragmentManager fm, Class<T> cls) {
		for (Fragment f : fm.getFragments()) {
			if (cls.isInstance(f)) {
				return (T) f;
			}
			T child = f.isAdded() ? fragment(f.getChildFragmentManager(), cls) : null;
			if (child != null) {
				return child;
			}
		}
		return null;
	}
}
