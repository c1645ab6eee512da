/*
 * Exercises sharing pages and notebooks as files to one installed app. setUp clears PrefHelper's
 * instance, opens a plain FragmentActivity, loads page sizes, grants storage, prepares the
 * recognition resources and creates notebook 610 with two pages, each holding a vertical line.
 * Tests either drive a screen's share button through chooseFormatAndApp or call
 * ShareAsyncTaskFactory directly through share. awaitStarted then catches the intent sent to APP,
 * and the static helpers read the content URIs and inspect the PNG, PDF, DOCX, SVG, text or PPTX
 * output. EmailJobsTest reuses read and inkPixels.
 */
package kr.dravevel.neonote.ctrl;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;


import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import kr.dravevel.neonote.R;
import kr.dravevel.neonote.TestData;
import kr.dravevel.neonote.adapter.SelectableCursorPagerAdapter;
import kr.dravevel.neonote.app.MainActivity;
import kr.dravevel.neonote.app.PageCarouselFragment;
import kr.dravevel.neonote.app.PageDetailActivity;
import kr.dravevel.neonote.app.PageListActivity;
import kr.dravevel.neonote.app.SearchResultActivity;
import kr.dravevel.neonote.dialog.ShareDocTypeDialogFragment;
import kr.dravevel.neonote.fragment.SettingShareFragment;
import kr.dravevel.neonote.hwr.HwrFileUtil;
import kr.dravevel.neonote.model.NNStroke;
import kr.dravevel.neonote.provider.NoteStore;
import kr.dravevel.neonote.renderer.util.PageSizeProvider;
import kr.dravevel.neonote.util.PrefHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Pages and notebooks shared as files to a chosen app, with the share settings. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShareJobsTest {
    /**
     * Package of the single receiving app; awaitStarted matches intents by this package.
     */
    static final String APP = "com.example.mail";
    /**
     * Notebook type used for the notebook, its pages and every stroke written here.
     */
    static final int NOTE = 610;

    FragmentActivity mActivity;
    long mNotebookId;
    /**
     * Ids of pages 1 and 2, filled in setUp in page order.
     */
    long[] mPageIds = new long[2];

    @Before
    public void setUp() {
        // PrefHelper keeps the first application's preferences; each test has its own.
        ReflectionHelpers.setStaticField(PrefHelper.class, "sInstance", null);
        mActivity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        PageSizeProvider.getInstance().load(mActivity);
        shadowOf(mActivity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Recognition resources are prepared because the text, DOCX and PPTX outputs depend on
        // recognized text.
        HwrFileUtil.prepareAnalyzerResource(mActivity);
        // insertNote returns a URI whose last segment is the new notebook id.
        mNotebookId = ContentUris.parseId(NoteStore.Notebooks.insertNote(mActivity, NOTE));
        for (int p = 0; p < 2; p++) {
            // Index 0 and 1 become page numbers 1 and 2.
            mPageIds[p] = ContentUris.parseId(NoteStore.Pages.insertPage(mActivity.getContentResolver(), mNotebookId, NOTE, p + 1));
            writeStroke(mActivity, mPageIds[p], p + 1);
        }
    }

    @After
    public void tearDown() {
        kr.dravevel.neonote.TestData.forgetEarlierTests();
    }

    /** A vertical line, which the recognition stand-in reads as "1"; or a circle. */
    static void writeStroke(Context context, long pageId, int pageNo) {
        writeStroke(context, pageId, pageNo, false);
    }

    static void writeStroke(Context context, long pageId, int pageNo, boolean circle) {
        // 30 dots per stroke.
        int n = 30;
        float[] x = new float[n], y = new float[n];
        short[] force = new short[n];
        long[] ts = new long[n];
        for (int i = 0; i < n; i++) {
            // Circle of radius 15 around (20,90) with an angle step of 0.22 rad, so the 30 dots
            // span 29 × 0.22 = 6.38 rad, slightly over a full turn. The line keeps x at 40 while y
            // runs from 30 to 30 + 29 × 0.14 = 34.06.
            x[i] = circle ? 20 + (float) (15 * Math.cos(i * 0.22)) : 40;
            y[i] = circle ? 90 + (float) (15 * Math.sin(i * 0.22)) : 30 + i * 0.14f;
            force[i] = 200;
            // Times run 10 ms apart from 1000.
            ts[i] = 1000 + i * 10;
        }
        NNStroke stroke = new NNStroke(2, Color.BLACK, x, y, force, ts, 0, n);
        stroke.page_id = pageId;
        stroke.notebook_type = NOTE;
        stroke.page_number = pageNo;
        NoteStore.Strokes.updateWriteStroke(context, context.getContentResolver(), stroke, true);
    }

    /** An app that takes files of the type through ACTION_SEND(_MULTIPLE). */
    void installApp(String type) throws Exception {
        ShadowPackageManager pm = shadowOf(mActivity.getPackageManager());
        ComponentName viewer = new ComponentName(APP, APP + ".Share");
        pm.addActivityIfNotPresent(viewer);
        IntentFilter send = new IntentFilter(Intent.ACTION_SEND);
        send.addAction(Intent.ACTION_SEND_MULTIPLE);
        send.addCategory(Intent.CATEGORY_DEFAULT);
        // Only files of this MIME type match, so each test installs the type it expects to
        // receive.
        send.addDataType(type);
        pm.addIntentFilterForActivity(viewer, send);
    }

    /** In the open format sheet: taps the format (then "text" for a document), then the app. */
    static void chooseFormatAndApp(FragmentManager fm, int formatId) {
        // The format sheet is found by its tag and the chosen format view is clicked.
        fm.findFragmentByTag("ShareFormatDialogFragment").getView().findViewById(formatId).performClick();
        TestData.idle();
        // A document format opens a second sheet; its general layout entry is taken as the text
        // choice.
        if (formatId == R.id.share_doc) {
            fm.findFragmentByTag(ShareDocTypeDialogFragment.TAG).getView().findViewById(R.id.general_layout).performClick();
            TestData.idle();
        }
        // The first grid item is used as the app; APP is the only app installed to receive the
        // share.
        AlertDialog apps = (AlertDialog) ((DialogFragment) fm.findFragmentByTag("ShareDialogFragment")).getDialog();
        ((GridView) apps.findViewById(R.id.gridview)).performItemClick(null, 0, 0);
    }

    static Intent awaitStarted(Activity activity) throws InterruptedException {
        for (int i = 0; i < 600; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(activity).getNextStartedActivity();
            // Matches on the intent's package rather than its component, and skips anything else
            // started.
            if (intent != null && APP.equals(intent.getPackage())) return intent;
            Thread.sleep(50);
        }
        fail("no send intent");
        return null;
    }

    static List<Uri> streams(Intent intent) {
        List<Uri> uris = new ArrayList<>();
        // SEND_MULTIPLE carries a list of streams and SEND carries one, so both forms come back as
        // a list.
        if (Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction()))
            uris.addAll(intent.<Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM));
        else
            uris.add(intent.<Uri>getParcelableExtra(Intent.EXTRA_STREAM));
        // Every shared file must arrive as a content URI.
        for (Uri uri : uris) assertEquals("content", uri.getScheme());
        return uris;
    }

    static byte[] read(Context context, Uri uri) throws Exception {
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            // Copies 8 KB at a time until read returns -1 at the end of the stream.
            for (int r; (r = in.read(buf)) > 0; ) out.write(buf, 0, r);
            return out.toByteArray();
        }
    }

    static int pdfPages(Context context, Intent sent) throws Exception {
        assertEquals("application/pdf", sent.getType());
        // Only the first stream is loaded as the PDF.
        try (PDDocument doc = Loader.loadPDF(read(context, streams(sent).get(0)))) {
            return doc.getNumberOfPages();
        }
    }

    static int inkPixels(byte[] png) {
        Bitmap bitmap = BitmapFactory.decodeByteArray(png, 0, png.length);
        int ink = 0;
        for (int y = 0; y < bitmap.getHeight(); y++)
            for (int x = 0; x < bitmap.getWidth(); x++) {
                int c = bitmap.getPixel(x, y);
                // Counts pixels that are not fully transparent and have red below 200, so white or
                // transparent background is skipped. Pure black ink, for example, has alpha 255
                // and red 0 and counts.
                if (Color.alpha(c) > 0 && Color.red(c) < 200) ink++;
            }
        return ink;
    }

    Intent share(int type) throws InterruptedException {
        // Shares both pages under the title "My note" straight to APP, skipping the dialogs. The
        // tests pair type 1 with an image, 4 with text, 8 with SVG and 32 with PPTX.
        ShareAsyncTaskFactory.executePageShareTask(mActivity, type, "My note", mPageIds, APP, false);
        return awaitStarted(mActivity);
    }

    /** The page screen's share button, PNG, an app that takes it: the rendered page goes to that app. */
    @Test
    public void pageScreenSharesThroughTheChosenApp() throws Exception {
        installApp("image/*");
        Intent open = new Intent(mActivity, PageDetailActivity.class).putExtra("notebookId", mNotebookId).putExtra("pageId", mPageIds[0]);
        PageDetailActivity page = Robolectric.buildActivity(PageDetailActivity.class, open).setup().get();
        ((View.OnClickListener) ReflectionHelpers.getField(page, "mOnClickShare")).onClick(null);
        TestData.idle();
        chooseFormatAndApp(page.getSupportFragmentManager(), R.id.share_image);

        Intent sent = awaitStarted(page);
        assertEquals("image/png", sent.getType());
        List<Uri> uris = streams(sent);
        assertEquals(1, uris.size());
        // One PNG with ink pixels, so the page was rendered with its stroke.
        assertTrue(inkPixels(read(page, uris.get(0))) > 0);
    }

    /** From a page list selection: two pages as one PDF with a page each. */
    @Test
    public void pageListSelectionSharesPdf() throws Exception {
        installApp("application/pdf");
        Intent open = new Intent(mActivity, PageListActivity.class).putExtra("notebookId", mNotebookId)
                .putExtra("notebookType", NOTE).putExtra("notebookName", "My note");
        PageListActivity list = Robolectric.buildActivity(PageListActivity.class, open).setup().get();
        TestData.idle();
        // A long click on item 0 starts the selection, and toggling item 1 adds the second page.
        ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(list, "mOnItemLongClickListener"), "onItemLongClick",
                ReflectionHelpers.ClassParameter.from(int.class, 0));
        ((SelectableCursorPagerAdapter) ((ViewPager) list.findViewById(R.id.viewpager)).getAdapter()).toggleSelection(1);
        list.findViewById(R.id.action_share).performClick();
        TestData.idle();
        chooseFormatAndApp(list.getSupportFragmentManager(), R.id.share_pdf);

        // Two selected pages give a PDF with two pages.
        assertEquals(2, pdfPages(list, awaitStarted(list)));
    }

    /** From the search results: DOCX as text (the choice was dropped before) holds the text, not the circle. */
    @Test
    public void searchResultsShareDocxAsText() throws Exception {
        installApp("application/vnd.openxmlformats-officedocument.wordprocessingml.document");
        // A circle is added to page 1, so the document must carry the recognized "1" without the
        // circle as a picture.
        writeStroke(mActivity, mPageIds[0], 1, true);
        Intent open = new Intent(mActivity, SearchResultActivity.class).putExtra("notebookId", mNotebookId).putExtra("pageIds", mPageIds);
        SearchResultActivity search = Robolectric.buildActivity(SearchResultActivity.class, open).setup().get();
        ((View.OnClickListener) ReflectionHelpers.getField(search, "mOnClickShare")).onClick(null);
        TestData.idle();
        chooseFormatAndApp(search.getSupportFragmentManager(), R.id.share_doc);

        byte[] docx = read(search, streams(awaitStarted(search)).get(0));
        try (XWPFDocument doc = new XWPFDocument(new ByteArrayInputStream(docx))) {
            // The first paragraph holds exactly the recognized "1".
            assertEquals("1", doc.getParagraphs().get(0).getText());
            assertTrue(doc.getAllPictures().isEmpty());
        }
    }

    /** SVG, text and PPTX files hold the pages. */
    @Test
    public void pagesSharedAsSvgTextAndPptx() throws Exception {
        String svg = new String(read(mActivity, streams(share(8)).get(0)), "UTF-8");
        assertTrue(svg, svg.contains("<svg") && svg.contains("<path"));
        // The text output is trimmed before it is compared with the recognized "1".
        assertEquals("1", new String(read(mActivity, streams(share(4)).get(0)), "UTF-8").trim());
        Intent pptx = share(32);
        assertEquals("application/vnd.openxmlformats-officedocument.presentationml.presentation", pptx.getType());
        // A PPTX file is a zip archive that starts with "PK"; ISO-8859-1 maps each byte to one
        // char so the check is byte for byte.
        assertTrue(new String(read(mActivity, streams(pptx).get(0)), "ISO-8859-1").startsWith("PK"));
    }

    /** The library's edit mode shares the selected notebook as one PDF with a page per page. */
    @Test
    public void libraryEditModeSharesNotebookAsPdf() throws Exception {
        installApp("application/pdf");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestData.idle();
        PageCarouselFragment library = TestData.fragment(main, PageCarouselFragment.class);
        ViewGroup pager = (ViewGroup) library.getView().findViewById(R.id.viewpager);
        // Long-clicks the pager child that sits at the current scroll offset and has a cover,
        // which enters edit mode with that notebook selected.
        for (int i = 0; i < pager.getChildCount(); i++)
            if (pager.getChildAt(i).getLeft() == pager.getScrollX() && pager.getChildAt(i).findViewById(R.id.note_cover) != null)
                pager.getChildAt(i).performLongClick();
        library.getView().findViewById(R.id.action_share).performClick();
        TestData.idle();
        // The fragment's own manager holds the share sheets opened from the library.
        chooseFormatAndApp(library.getFragmentManager(), R.id.share_pdf);

        assertEquals(2, pdfPages(main, awaitStarted(main)));
    }

    /** The background and Adobe type chosen in the share settings; the shared image is transparent. */
    @Test
    public void shareSettingsChooseTheBackground() throws Exception {
        SettingShareFragment fragment = new SettingShareFragment();
        mActivity.getSupportFragmentManager().beginTransaction().add(fragment, "setting_share").commitNow();
        ((ListView) fragment.getView().findViewById(R.id.share_bg_list)).performItemClick(null, 2, 2);
        ((ListView) fragment.getView().findViewById(R.id.share_adobe_list)).performItemClick(null, 1, 1);
        // The second Adobe choice is stored as image/png.
        assertEquals("image/png", PrefHelper.getInstance(mActivity).getShareAdobeOption());

        byte[] png = read(mActivity, streams(share(1)).get(0));
        // The third background choice leaves pixel (1,1) with alpha 0, so the image is transparent
        // while the stroke still shows as ink.
        assertEquals(0, Color.alpha(BitmapFactory.decodeByteArray(png, 0, png.length).getPixel(1, 1)));
        assertTrue(inkPixels(png) > 0);
    }
}
