package kr.dravevel.neonote.hwr;

import android.content.ContentUris;
import android.content.Context;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import kr.dravevel.neonote.model.NNStroke;
import kr.dravevel.neonote.provider.NoteStore;
import kr.dravevel.neonote.renderer.util.PageSizeProvider;
import kr.dravevel.sdk.pen.PenCtrl;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Test input: text written as a pen would, one stroke per character in the shapes the engine stand-in knows. */
public final class HwrInk {
	private static final Map<Character, float[]> SHAPES = new HashMap<>();
	static {
		SHAPES.put('1', new float[]{50, 0, 49, 50, 51, 100});
		SHAPES.put('2', new float[]{12, 22, 30, 3, 64, 2, 86, 20, 80, 44, 12, 98, 90, 99});
		SHAPES.put('7', new float[]{4, 2, 96, 1, 42, 99});
		SHAPES.put('#', new float[]{31, 1, 29, 99, 1, 71, 99, 69, 69, 99, 71, 1, 99, 29, 1, 31});
		SHAPES.put('a', new float[]{84, 24, 56, 6, 20, 21, 9, 60, 31, 94, 64, 91, 86, 54, 87, 11, 91, 99});
		SHAPES.put('b', new float[]{16, 1, 14, 99, 16, 61, 51, 41, 84, 61, 81, 91, 49, 99, 14, 89});
		SHAPES.put('d', new float[]{81, 44, 51, 36, 14, 56, 21, 91, 56, 99, 83, 79, 84, 1, 86, 99});
	}

	/** Storage allowed, the engine's resources in place and English chosen, as the settings leave them. */
	public static void prepareEngine(android.app.Application app) {
		shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
		HwrFileUtil.prepareAnalyzerResource(app);
		kr.dravevel.neonote.util.PrefHelper.getInstance(app).setHwrUsingLang(HwrCore.ResourceType.en_US);
	}

	/** Lines split at '\n', words at ' '; characters 4 x 3 pen units, from (10, 10). */
	public static ArrayList<NNStroke> strokes(String text) {
		ArrayList<NNStroke> out = new ArrayList<>();
		float x = 10, y = 10;
		long t = 1000;
		for (char c : text.toCharArray()) {
			if (c == '\n') {
				x = 10;
				y += 8;
			} else if (c == ' ') {
				x += 3;
			} else {
				float[] s = SHAPES.get(c);
				ArrayList<float[]> dots = new ArrayList<>();
				for (int i = 0; i + 3 < s.length; i += 2) {
					for (int k = 0; k < 10; k++) {
						float u = k / 10f;
						dots.add(new float[]{x + (s[i] + u * (s[i + 2] - s[i])) * 0.03f, y + (s[i + 1] + u * (s[i + 3] - s[i + 1])) * 0.04f});
					}
				}
				dots.add(new float[]{x + s[s.length - 2] * 0.03f, y + s[s.length - 1] * 0.04f});
				int n = dots.size();
				float[] xs = new float[n], ys = new float[n];
				short[] force = new short[n];
				long[] ts = new long[n];
				for (int i = 0; i < n; i++) {
					xs[i] = dots.get(i)[0];
					ys[i] = dots.get(i)[1];
					force[i] = 200;
					ts[i] = t += 10;
				}
				out.add(new NNStroke(0, 1, 0xff000000, xs, ys, force, ts, 0, n, NNStroke.STROKE_TYPE_PEN));
				x += 3.8f;
			}
		}
		return out;
	}

	/** Writes the text with the pen stand-in on a page of the note (section 3, owner 27). */
	public static void penWrite(int note, int pageNumber, String text) {
		for (NNStroke s : strokes(text)) {
			float[] xy = new float[s.dot_count * 2];
			for (int i = 0; i < s.dot_count; i++) {
				xy[2 * i] = s.mX[i];
				xy[2 * i + 1] = s.mY[i];
			}
			PenCtrl.getInstance().writeStroke(3, 27, note, pageNumber, xy);
		}
	}

	/** Waits up to a minute, running the main looper, for the condition (a loaded machine is slow with the pen's dots). */
	public static void await(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 1500 && !condition.call(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
		assertTrue("timed out", condition.call());
	}

	/** A new notebook of the type (a type of assets/nproj) with one page holding the text; returns the page id. */
	public static long writePage(Context context, int notebookType, int pageNumber, String text) {
		PageSizeProvider.getInstance().load(context);
		long notebookId = ContentUris.parseId(NoteStore.Notebooks.insertNote(context, notebookType));
		long pageId = NoteStore.Pages.getPageIdByInsert(context.getContentResolver(), notebookId, notebookType, pageNumber, false);
		for (NNStroke s : strokes(text)) {
			s.page_id = pageId;
			s.notebook_type = notebookType;
			s.page_number = pageNumber;
			NoteStore.Strokes.updateWriteStroke(context, context.getContentResolver(), s, true);
		}
		return pageId;
	}
}
