package kr.dravevel.neonote;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.content.Context;
import android.os.Looper;

import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import kr.dravevel.neonote.model.NNStroke;
import kr.dravevel.neonote.provider.NoteStore;
import kr.dravevel.neonote.util.PrefHelper;

/** Notebooks of strokes for the backup, Drive and auto-save tests, and waiting on their work. */
public final class CloudTestData {

	private CloudTestData() {
	}

	/** PrefHelper keeps the preferences of the first app it was asked for; each test has a new app. */
	public static void freshPrefs() {
		ReflectionHelpers.setStaticField(PrefHelper.class, "sInstance", null);
	}

	/** A Google account on the device, chosen for Drive in the settings. */
	public static void driveAccount(Context ctx, String account) {
		shadowOf(android.accounts.AccountManager.get(ctx)).addAccount(new android.accounts.Account(account, "com.google"));
		PrefHelper.getInstance(ctx).setDriveAccountName(account);
		kr.dravevel.neonote.renderer.util.PageSizeProvider.getInstance().load(ctx);
	}

	/** A notebook of the given type whose pages 1..pages each hold one stroke; returns its id. */
	public static long notebook(Context ctx, int type, int pages) {
		long notebookId = ContentUris.parseId(NoteStore.Notebooks.insertNote(ctx, type));
		for (int p = 1; p <= pages; p++) {
			long pageId = ContentUris.parseId(NoteStore.Pages.insertPage(ctx.getContentResolver(), notebookId, type, p));
			stroke(ctx, pageId, type, p, 10 * p);
		}
		return notebookId;
	}

	public static void stroke(Context ctx, long pageId, int type, int pageNumber, float y) {
		int n = 5;
		float[] xs = new float[n], ys = new float[n];
		short[] force = new short[n];
		long[] ts = new long[n];
		long t0 = System.currentTimeMillis();
		for (int i = 0; i < n; i++) {
			xs[i] = 10 + i;
			ys[i] = y + i / 2f;
			force[i] = (short) (100 + i);
			ts[i] = t0 + i * 10;
		}
		NNStroke s = new NNStroke(1, 0xFF000000, xs, ys, force, ts, 0, n - 1);
		s.page_id = pageId;
		s.notebook_type = type;
		s.page_number = pageNumber;
		NoteStore.Strokes.updateWriteStroke(ctx, ctx.getContentResolver(), s, true);
	}

	/**
	 * The notebook's strokes, page by page, as "page:x,y,force;..." lines. A dot repeating the one
	 * before is left out: stored strokes end by repeating their last dot, more or less often.
	 */
	public static ArrayList<String> strokes(Context ctx, long notebookId) throws Exception {
		ArrayList<String> lines = new ArrayList<String>();
		for (kr.dravevel.neonote.model.NNPage page : NoteStore.Pages.getPages(ctx.getContentResolver(), notebookId, false)) {
			for (NNStroke s : NoteStore.Strokes.getStrokes(ctx.getContentResolver(), page._id)) {
				StringBuilder sb = new StringBuilder().append(page.page_number).append(':');
				String prev = null;
				for (int i = 0; i < s.mX.length; i++) {
					String dot = s.mX[i] + "," + s.mY[i] + "," + s.mForce[i] + ";";
					if (!dot.equals(prev)) sb.append(dot);
					prev = dot;
				}
				lines.add(sb.toString());
			}
		}
		return lines;
	}

	/** Runs the main looper until the condition holds (background work posts back to it). */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 600; i++) {
			if (condition.call()) return;
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(20);
		}
		throw new AssertionError("timed out");
	}
}
