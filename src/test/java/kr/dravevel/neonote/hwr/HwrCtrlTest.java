package kr.dravevel.neonote.hwr;

import android.Manifest;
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

import kr.dravevel.neonote.hwr.papercommand.PaperCommandRecognizeResponseHandler;
import kr.dravevel.neonote.hwr.papercommand.PaperCommandResult;
import kr.dravevel.neonote.model.NNStroke;
import kr.dravevel.neonote.util.PrefHelper;
import kr.dravevel.sdk.ink.structure.Dot;
import kr.dravevel.sdk.ink.structure.Stroke;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HwrCtrlTest {

	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		HwrFileUtil.prepareAnalyzerResource(app);
		PrefHelper.getInstance(app).setHwrUsingLang(HwrCore.ResourceType.en_US);
	}

	@Test
	public void copiedResourcesAreNotCopiedAgain() throws Exception {
		File res = new File(HwrCore.getResourcePath(app), "analyzer/ank-diagram.res");
		Files.write(res.toPath(), "kept".getBytes("UTF-8"));
		HwrFileUtil.prepareAnalyzerResource(app);
		assertEquals("kept", new String(Files.readAllBytes(res.toPath()), "UTF-8"));
	}

	@Test
	public void pagesWithoutStrokesKeepThePoolUsable() throws Exception {
		for (int i = 0; i < HwrCtrl.POOL_LIMIT + 3; i++)
			assertEquals("\n", HwrCtrl.getInstance().analyzeSync(app, "en_US", new ArrayList<NNStroke>(), 610, 1).getResultPlainText());
	}

	@Test
	public void hashWordIsAPaperCommand() throws Exception {
		ArrayList<Stroke> strokes = new ArrayList<>();
		for (NNStroke s : HwrInk.strokes("#bad")) {
			Stroke stroke = new Stroke(3, 27, 610, 1);
			for (int i = 0; i < s.dot_count; i++)
				stroke.add(new Dot((int) s.mX[i], (int) s.mY[i], (int) ((s.mX[i] % 1) * 100), (int) ((s.mY[i] % 1) * 100), 200, 0, s.mTS[i], 3, 27, 610, 1, 0, 0, 0, 0, 0));
			strokes.add(stroke);
		}
		final ArrayList<PaperCommandResult> results = new ArrayList<>();
		HwrCtrl.getInstance().recognizePaperCommand(app, strokes, 610, 1, new PaperCommandRecognizeResponseHandler() {
			public void onSuccess(ArrayList<PaperCommandResult> result, ArrayList<Stroke> s) { results.addAll(result); }
			public void onFailure() {}
			public void onCancelled() {}
		});
		for (int i = 0; i < 200 && results.isEmpty(); i++) {
			Thread.sleep(50);
			shadowOf(app.getMainLooper()).idle();
		}
		assertEquals("#", results.get(0).paperCommand);
		assertEquals("bad", results.get(0).paperCommandWord);
	}

	@Test
	public void exportsWordAndPowerPointFiles() throws Exception {
		File docx = new File(app.getCacheDir(), "page.docx"), pptx = new File(app.getCacheDir(), "page.pptx");
		ArrayList<NNStroke> page = HwrInk.strokes("12\nbad");
		float[] x = {10, 60, 60, 10, 10}, y = {40, 40, 70, 70, 40};
		page.add(new NNStroke(0, 1, 0, x, y, new short[5], new long[]{1, 2, 3, 4, 5}, 0, 5, NNStroke.STROKE_TYPE_PEN));
		HwrCtrl.getInstance().exportDocPpt(app, HwrCore.ResourceType.en_US, page, 610, 1, MimeType.DOCX, true, docx.getPath());
		HwrCtrl.getInstance().exportDocPpt(app, HwrCore.ResourceType.en_US, page, 610, 1, MimeType.PPTX, pptx.getPath());
		XWPFDocument doc = new XWPFDocument(new FileInputStream(docx));
		assertEquals("12", doc.getParagraphs().get(0).getText());
		assertEquals("bad", doc.getParagraphs().get(1).getText());
		StringBuilder slide = new StringBuilder();
		for (XSLFShape shape : new XMLSlideShow(new FileInputStream(pptx)).getSlides().get(0).getShapes())
			slide.append(shape instanceof XSLFTextShape ? ((XSLFTextShape) shape).getText() : shape.getClass().getSimpleName()).append('|');
		assertEquals("12|bad|XSLFPictureShape|", slide.toString());
	}
}
