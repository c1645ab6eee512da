/*
 * Tests BackgroundHwrCtrl, which queues pages for transcription outside the page screen. setUp
 * prepares the engine, turns OCR on and clears the static updatingContents queue, which is shared
 * by every instance, so each test starts from empty. The pen test nulls the singleton, runs the
 * service with a simulated pen and writes "27 1". It then moves the clock past the delay and waits
 * for the text to become searchable. The other two tests check duplicate queuing and which pages a
 * notebook query returns.
 */
package kr.dravevel.neonote.hwr;

import android.app.Application;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import kr.dravevel.neonote.service.NeoNoteService;
import kr.dravevel.neonote.service.PenTestSupport;

import kr.dravevel.neonote.provider.NoteStore;
import kr.dravevel.neonote.util.PrefHelper;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class BackgroundHwrCtrlTest {

	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		HwrInk.prepareEngine(app);
		PrefHelper.getInstance(app).setOCRUser(true);
		BackgroundHwrCtrl.updatingContents.clear();
	}

	// A page written with the pen is transcribed in the background 10 s after the last pen-up.
	@Test
	public void transcribesPagesWrittenWithThePen() throws Exception {
		// The singleton is nulled so that getInstance(service) builds a new controller tied to
		// this test's service.
		Field instance = BackgroundHwrCtrl.class.getDeclaredField("mBackgroundHwrCtrl");
		instance.setAccessible(true);
		instance.set(null, null);
		// the pen model is on the vendor's OCR allow list, so the service keeps transcription on
		PrefHelper.getInstance(app).setOcrAllowListJson("{\"ocr_allow_list\":[\"NWP-F50\"]}");
		NeoNoteService service = PenTestSupport.startService();
		PenTestSupport.pen(2);
		PenTestSupport.connect(service);
		BackgroundHwrCtrl.getInstance(service).startBackgroundTranscribe();
		try {
			HwrInk.penWrite(610, 1, "27 1");
			// Strokes are stored asynchronously, so the test waits until they are in the store
			// before it moves time forward.
			HwrInk.await(new Callable<Boolean>() {
				public Boolean call() {
					return PenTestSupport.count("strokes", null) >= 3;
				}
			});
			// 10500 ms is the 10-second delay after the last pen-up plus a 500 ms margin.
			PenTestSupport.idle(10500);
			HwrInk.await(new Callable<Boolean>() {
				public Boolean call() {
					return !NoteStore.Transcribe.searchKeyWord(app.getContentResolver(), "27 1").isEmpty();
				}
			});
		} finally {
			// cancel is in finally so the background work stops even when a wait fails.
			BackgroundHwrCtrl.getInstance(service).cancel();
		}
		assertEquals(1, NoteStore.Transcribe.searchKeyWord(app.getContentResolver(), "27 1").get(0).getPages().get(0).page_number);
	}

	@Test
	public void queuesAPageOnce() {
		BackgroundHwrCtrl ctrl = new BackgroundHwrCtrl(app);
		for (int i = 0; i < 2; i++) {
			// Each pass adds a new HwrPageInfo with the same page id, so the queue must match
			// entries by page id, not by object.
			HwrPageInfo info = new HwrPageInfo(610, 5);
			info.pageId = 7;
			ctrl.addTranscribe(info);
		}
		assertEquals(1, BackgroundHwrCtrl.updatingContents.size());
	}

	@Test
	public void notebookQueueHoldsOnlyItsPages() {
		long mine = HwrInk.writePage(app, 610, 1, "1");
		long other = HwrInk.writePage(app, 611, 1, "2");
		// The other page, written at 611, gets an empty stored result.
		NoteStore.Transcribe.updateTranscribeContents(app.getContentResolver(), other, new HwrResult("{\"label\":\"\",\"words\":[]}"), "");
		// The notebook id is read from the stored page rather than assumed, so the query below
		// targets the notebook the page really went to.
		long notebookId = NoteStore.Pages.getPage(app.getContentResolver(), mine).notebook_id;
		ArrayList<HwrPageInfo> pages = NoteStore.Transcribe.getNeedToTranscribePages(app.getContentResolver(), notebookId);
		assertEquals(1, pages.size());
		assertEquals(mine, pages.get(0).pageId);
	}
}
