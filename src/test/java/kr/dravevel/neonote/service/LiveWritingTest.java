package kr.dravevel.neonote.service;

import static kr.dravevel.neonote.service.PenTestSupport.*;
import static org.junit.Assert.assertEquals;

import android.database.Cursor;
import android.net.Uri;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import kr.dravevel.sdk.pen.PenCtrl;

/** C4: dots written with the pen become strokes on the pages of the notebook of their type. */
@RunWith(RobolectricTestRunner.class)
public class LiveWritingTest {

	@Test
	public void dotsAreStoredAsStrokesOnTheirPages() throws Exception {
		NeoNoteService service = startService();
		pen(2);
		connect(service);

		PenCtrl.getInstance().writeStroke(3, 27, 610, 1, 20.5f, 30.25f, 22f, 31f, 24f, 33f);
		PenCtrl.getInstance().writeStroke(3, 27, 610, 2, 40f, 50f, 41f, 52f);
		PenCtrl.getInstance().writeStroke(3, 27, 611, 1, 10f, 10f, 12f, 14f);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return count("strokes", null) == 3;
			}
		});

		assertEquals(1, count("notebooks", "_type=610"));
		assertEquals(1, count("notebooks", "_type=611"));
		assertEquals(2, count("pages", "notebook_type=610"));
		assertEquals(1, count("pages", "notebook_type=611 AND page_number=1"));
		Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(Uri.parse("content://kr.neonote.database/strokes"),
				null, "page_id=(SELECT _id FROM pages WHERE notebook_type=610 AND page_number=1)", null, null);
		c.moveToFirst();
		byte[] dots = c.getBlob(c.getColumnIndexOrThrow("dots"));
		c.close();
		assertEquals(3 * 16, dots.length);
		assertEquals(20.5f, dotXY(dots, 0)[0], 0.01f);
		assertEquals(30.25f, dotXY(dots, 0)[1], 0.01f);
		assertEquals(24f, dotXY(dots, 2)[0], 0.01f);
	}
}
