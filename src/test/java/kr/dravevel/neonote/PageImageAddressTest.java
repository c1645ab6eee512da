/*
 * Writes one three-dot stroke to a fresh page through NoteStore, then loads that page's rendering
 * address through the app's shared ImageLoader and counts the dark pixels in the returned bitmap.
 */
package kr.dravevel.neonote;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentUris;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import kr.dravevel.neonote.model.NNStroke;
import kr.dravevel.neonote.provider.NoteStore;
import kr.dravevel.neonote.renderer.util.PageSizeProvider;
import kr.dravevel.neonote.util.ImageLoaderUtils;

/** The app's neonote:// page addresses load as pictures of the page's strokes (thumbnails, shares). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PageImageAddressTest {

	@Test
	public void pageAddressDrawsTheStrokes() {
		Application app = RuntimeEnvironment.getApplication();
		PageSizeProvider.getInstance().load(app);
		long notebook = ContentUris.parseId(NoteStore.Notebooks.insertNote(app, 610));
		long page = ContentUris.parseId(NoteStore.Pages.insertPage(app.getContentResolver(), notebook, 610, 1));
		// The black stroke runs through (10,10), (40,60) and (80,110) at a steady force of 200.
		NNStroke stroke = new NNStroke(3, Color.BLACK, new float[] { 10, 40, 80 }, new float[] { 10, 60, 110 },
				new short[] { 200, 200, 200 }, new long[] { 1, 2, 3 }, 0, 2);
		stroke.page_id = page;
		stroke.notebook_type = 610;
		stroke.page_number = 1;
		NoteStore.Strokes.updateWriteStroke(app, app.getContentResolver(), stroke, true);

		// loadImageSync blocks until the loader hands back a bitmap or null, so no looper run is
		// needed here.
		Bitmap bitmap = ImageLoader.getInstance().loadImageSync(
				ImageLoaderUtils.makeNotePageRenderingPath(app, 610, 1, page, 178, 252, 0L));
		assertNotNull(bitmap);
		int dark = 0;
		for (int x = 0; x < bitmap.getWidth(); x++)
			for (int y = 0; y < bitmap.getHeight(); y++)
				if (Color.red(bitmap.getPixel(x, y)) < 128) dark++;
		assertTrue("no stroke drawn", dark > 10);
	}
}
