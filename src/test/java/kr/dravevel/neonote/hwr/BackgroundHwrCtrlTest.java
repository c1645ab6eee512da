package kr.dravevel.neonote.hwr;

import android.Manifest;
import android.app.Application;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import kr.dravevel.neonote.provider.NoteStore;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BackgroundHwrCtrlTest {

	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		HwrFileUtil.prepareAnalyzerResource(app);
		BackgroundHwrCtrl.updatingContents.clear();
	}

	// G2: the background worker transcribes the pages that were written since the last run.
	@Test
	public void transcribesWrittenPages() throws Exception {
		long pageId = HwrInk.writePage(app, 610, 5, "27 1");
		BackgroundHwrCtrl ctrl = new BackgroundHwrCtrl(app);
		ctrl.startBackgroundTranscribe();
		try {
			for (int i = 0; i < 200 && NoteStore.Transcribe.searchKeyWord(app.getContentResolver(), "27 1").isEmpty(); i++) {
				Thread.sleep(50);
				shadowOf(app.getMainLooper()).idle();
			}
		} finally {
			ctrl.cancel();
		}
		assertEquals(pageId, NoteStore.Transcribe.searchKeyWord(app.getContentResolver(), "27 1").get(0).getPages().get(0)._id);
	}

	@Test
	public void queuesAPageOnce() {
		BackgroundHwrCtrl ctrl = new BackgroundHwrCtrl(app);
		for (int i = 0; i < 2; i++) {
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
		NoteStore.Transcribe.updateTranscribeContents(app.getContentResolver(), other, new HwrResult("{\"label\":\"\",\"words\":[]}"), "");
		long notebookId = NoteStore.Pages.getPage(app.getContentResolver(), mine).notebook_id;
		ArrayList<HwrPageInfo> pages = NoteStore.Transcribe.getNeedToTranscribePages(app.getContentResolver(), notebookId);
		assertEquals(1, pages.size());
		assertEquals(mine, pages.get(0).pageId);
	}
}
