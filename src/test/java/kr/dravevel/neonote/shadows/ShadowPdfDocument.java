// Stand-in for the host's native PDF writer (android.graphics.pdf.PdfDocument's Skia backend, absent
// under Robolectric): each page is drawn on a bitmap canvas of the page's size and written by PDFBox.
package kr.dravevel.neonote.shadows;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.pdf.PdfDocument;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

@Implements(PdfDocument.class)
public class ShadowPdfDocument {
    /**
     * One bitmap is added per startPage call, in call order, and writeTo turns each into one PDF
     * page, so this list's order is the page order.
     */
    private final List<Bitmap> mBitmaps = new ArrayList<>();
    /**
     * Kept in step with mBitmaps, where the same index is the same page, and returned as is by
     * getPages, so later startPage calls show up in a list already handed out.
     */
    private final List<PdfDocument.PageInfo> mInfos = new ArrayList<>();

    /**
     * Replaces the real constructor, so no native document is made and all page state lives in the
     * two lists.
     */
    @Implementation
    protected void __constructor__() {
    }

    @Implementation
    protected PdfDocument.Page startPage(PdfDocument.PageInfo info) {
        // One bitmap pixel per PDF point, so a 595 x 842 page gets a 595 x 842 pixel bitmap.
        Bitmap bitmap = Bitmap.createBitmap(info.getPageWidth(), info.getPageHeight(), Bitmap.Config.ARGB_8888);
        mBitmaps.add(bitmap);
        mInfos.add(info);
        // Page's constructor is not public, so it is called by reflection; whatever the caller
        // draws on the returned page's canvas lands in the bitmap above.
        return ReflectionHelpers.callConstructor(PdfDocument.Page.class,
                ClassParameter.from(Canvas.class, new Canvas(bitmap)),
                ClassParameter.from(PdfDocument.PageInfo.class, info));
    }

    /**
     * Nothing to do, since the drawing already sits in the bitmap; writeTo encodes every started
     * page, finished or not.
     */
    @Implementation
    protected void finishPage(PdfDocument.Page page) {
    }

    @Implementation
    protected List<PdfDocument.PageInfo> getPages() {
        return mInfos;
    }

    @Implementation
    protected void writeTo(OutputStream out) throws IOException {
        try (PDDocument doc = new PDDocument()) {
            for (Bitmap bitmap : mBitmaps) {
                int w = bitmap.getWidth(), h = bitmap.getHeight();
                int[] argb = new int[w * h];
                // getPixels gives non-premultiplied ARGB ints, the same layout TYPE_INT_ARGB
                // stores, so setRGB copies them unchanged.
                bitmap.getPixels(argb, 0, w, 0, 0, w, h);
                BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
                image.setRGB(0, 0, w, h, argb, 0, w);
                // A w x h mediabox with the image drawn from the origin at w x h fills the page
                // exactly.
                PDPage page = new PDPage(new PDRectangle(w, h));
                doc.addPage(page);
                // The content stream has to be closed before doc.save, which this try block does
                // for each page.
                try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
                    // LosslessFactory keeps every pixel exact, so drawn lines and text are not
                    // blurred by lossy compression.
                    cs.drawImage(LosslessFactory.createFromImage(doc, image), 0, 0, w, h);
                }
            }
            doc.save(out);
        }
    }

    /**
     * Nothing native to release; the bitmaps stay referenced by this shadow.
     */
    @Implementation
    protected void close() {
    }
}
