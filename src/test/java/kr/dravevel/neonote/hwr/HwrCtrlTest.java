/*
 * Runs the handwriting controller under Robolectric with native graphics. Every test starts with
 * storage allowed, the analyzer resources copied and English chosen. The tests check four things.
 * An analyzer resource that already exists is left alone. Repeated analysis of empty pages keeps
 * working past the pool limit. "#bad" written through the pen service ends as exactly one tag row.
 * A page of recognized text plus a drawn rectangle exports to Word and PowerPoint files that
 * Apache POI can read back.
 */
package kr.dravevel.neonote.hwr;

import android.app.Application;

import com.evtatec.iink.MimeType;

import org.apache.poi.xslf.usermodel.XMLSlideShow;
import org.apache.poi.xslf.usermodel.XSLFShape;
import org.apache.poi.xslf.usermodel.XSLFTextShape;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import kr.dravevel.neonote.model.NNStroke;
import kr.dravevel.neonote.service.NeoNoteService;
import kr.dravevel.neonote.service.PenTestSupport;
import kr.dravevel.neonote.util.PrefHelper;
import kr.dravevel.sdk.pen.PenCtrl;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HwrCtrlTest {

	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		HwrInk.prepareEngine(app);
	}

	@Test
	public void copiedResourcesAreNotCopiedAgain() throws Exception {
		File res = new File(HwrCore.getResourcePath(app), "analyzer/ank-diagram.res");
		// Overwrites the copied resource with known bytes. If prepareAnalyzerResource copied the
		// file again, it would no longer read "kept".
		Files.write(res.toPath(), "kept".getBytes("UTF-8"));
		HwrFileUtil.prepareAnalyzerResource(app);
		assertEquals("kept", new String(Files.readAllBytes(res.toPath()), "UTF-8"));
	}

	@Test
	public void pagesWithoutStrokesKeepThePoolUsable() throws Exception {
		// Runs POOL_LIMIT + 3 analyses of an empty stroke list, so the pool is used past its
		// limit. Each analysis must still return plain text that is a single newline.
		for (int i = 0; i < HwrCtrl.POOL_LIMIT + 3; i++)
			assertEquals("\n", HwrCtrl.getInstance().analyzeSync(app, "en_US", new ArrayList<NNStroke>(), 610, 1).getResultPlainText());
	}

	// "#word" written with the pen becomes a tag of the page (paper command).
	@Test
	public void hashWordWrittenWithThePenBecomesATag() throws Exception {
		// Puts the model name NWP-F50 on the OCR allow list kept in the preferences, before the
		// service and pen are started.
		PrefHelper.getInstance(app).setOcrAllowListJson("{\"ocr_allow_list\":[\"NWP-F50\"]}");
		NeoNoteService service = PenTestSupport.startService();
		PenTestSupport.pen(2);
		PenTestSupport.connect(service);
		// a page of a notebook in use: the notebook's first stroke activates it, then the tag is written
		PenCtrl.getInstance().writeStroke(3, 27, 610, 4, 60f, 80f, 61f, 82f, 62f, 84f);
		HwrInk.await(new Callable<Boolean>() {
			public Boolean call() {
				return PenTestSupport.count("strokes", null) >= 1;
			}
		});
		// Three seconds is more than the 2 s the service waits after the last pen-up before
		// recognition, so the activating stroke's round is over before "#bad" is written.
		PenTestSupport.idle(3000);
		HwrInk.penWrite(610, 4, "#bad");
		HwrInk.await(new Callable<Boolean>() {
			public Boolean call() {
				// Exactly one tag row titled 'bad', without the leading '#'.
				return PenTestSupport.count("tags", "_title='bad'") == 1;
			}
		});
	}

	@Test
	public void exportsWordAndPowerPointFiles() throws Exception {
		File docx = new File(app.getCacheDir(), "page.docx"), pptx = new File(app.getCacheDir(), "page.pptx");
		// HwrInk lays out "12" on one line and "bad" on the line below. A closed five-dot
		// rectangle is then added as a drawing.
		ArrayList<NNStroke> page = HwrInk.strokes("12\nbad");
		float[] x = {10, 60, 60, 10, 10}, y = {40, 40, 70, 70, 40};
		// Colour 0, zero force and timestamps 1 to 5 for the five corners, the last repeating the
		// first.
		page.add(new NNStroke(0, 1, 0, x, y, new short[5], new long[]{1, 2, 3, 4, 5}, 0, 5, NNStroke.STROKE_TYPE_PEN));
		// The Word export uses the overload with an extra true argument; the PowerPoint export
		// below uses the one without it.
		HwrCtrl.getInstance().exportDocPpt(app, HwrCore.ResourceType.en_US, page, 610, 1, MimeType.DOCX, true, docx.getPath());
		HwrCtrl.getInstance().exportDocPpt(app, HwrCore.ResourceType.en_US, page, 610, 1, MimeType.PPTX, pptx.getPath());
		XWPFDocument doc = new XWPFDocument(new FileInputStream(docx));
		assertEquals("12", doc.getParagraphs().get(0).getText());
		assertEquals("bad", doc.getParagraphs().get(1).getText());
		StringBuilder slide = new StringBuilder();
		// Each shape on the first slide becomes its text, or its class name when it is not a text
		// shape. So "12|bad|XSLFPictureShape|" means two text shapes in line order, then the
		// rectangle as a picture.
		for (XSLFShape shape : new XMLSlideShow(new FileInputStream(pptx)).getSlides().get(0).getShapes())
			slide.append(shape instanceof XSLFTextShape ? ((XSLFTextShape) shape).getText() : shape.getClass().getSimpleName()).append('|');
		assertEquals("12|bad|XSLFPictureShape|", slide.toString());
	}
}
