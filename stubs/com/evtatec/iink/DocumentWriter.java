// Stand-in for the iink SDK (com.evtatec.iink): writes a recognised part as a Word or PowerPoint
// file through Apache POI. Text lines become paragraphs (DOCX) or text boxes at their place (PPTX);
// the ink that is not text becomes a picture drawn by the caller's IImageDrawer.
package com.evtatec.iink;

import org.apache.poi.sl.usermodel.PictureData;
import org.apache.poi.util.Units;
import org.apache.poi.xslf.usermodel.XMLSlideShow;
import org.apache.poi.xslf.usermodel.XSLFSlide;
import org.apache.poi.xslf.usermodel.XSLFTextBox;
import org.apache.poi.xwpf.usermodel.Document;
import org.apache.poi.xwpf.usermodel.XWPFDocument;

import java.awt.Dimension;
import java.awt.geom.Rectangle2D;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Turns a recognised page into a DOCX or PPTX file; write() opens the output and picks the format,
 * throwing for any other type. In DOCX each line becomes a paragraph, and the drawings go in at
 * most once, as a picture before the first line whose top y exceeds theirs, otherwise after all
 * lines. In PPTX one slide gets a text box per line at its view position, scaled down but never up
 * to fit the slide, plus the drawings as one picture. Pictures come from the IImageDrawer through
 * a temporary PNG with a 2-pixel margin.
 */
final class DocumentWriter {
    private final float mDpi;
    private final int mViewWidth, mViewHeight;
    private final IImageDrawer mDrawer;
    private final IFontMetricsProvider mFonts;
    private final File mTempDir;

    DocumentWriter(float dpi, int viewWidth, int viewHeight, IImageDrawer drawer, IFontMetricsProvider fonts, File tempDir) {
        mDpi = dpi;
        mViewWidth = viewWidth;
        mViewHeight = viewHeight;
        mDrawer = drawer;
        mFonts = fonts;
        mTempDir = tempDir;
    }

    private static float[] bounds(List<Recognizer.Ink> inks) {
        float[] b = {Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE};
        for (Recognizer.Ink i : inks) {
            b[0] = Math.min(b[0], i.minX);
            b[1] = Math.min(b[1], i.minY);
            b[2] = Math.max(b[2], i.maxX);
            b[3] = Math.max(b[3], i.maxY);
        }
        return b;
    }

    private static List<Recognizer.Ink> inks(List<Recognizer.Word> line) {
        List<Recognizer.Ink> out = new ArrayList<>();
        for (Recognizer.Word w : line)
            out.addAll(w.inks);
        return out;
    }

    /** PNG bytes of the drawings (their bounding box, one image pixel per view pixel), or null without a drawer. */
    private byte[] picture(List<Recognizer.Ink> drawings, float[] b) throws IOException {
        if (mDrawer == null || drawings.isEmpty())
            return null;
        List<float[]> strokes = new ArrayList<>();
        for (Recognizer.Ink i : drawings) {
            float[] s = new float[i.x.length * 2];
            for (int k = 0; k < i.x.length; k++) {
                s[2 * k] = i.x[k] - b[0] + 2;
                s[2 * k + 1] = i.y[k] - b[1] + 2;
            }
            strokes.add(s);
        }
        mTempDir.mkdirs();
        File png = File.createTempFile("drawing", ".png", mTempDir);
        try {
            mDrawer.draw(png.getPath(), (int) (b[2] - b[0]) + 4, (int) (b[3] - b[1]) + 4, strokes);
            return Files.readAllBytes(png.toPath());
        } finally {
            png.delete();
        }
    }

    void write(Recognizer.Page page, MimeType type, String path) throws IOException {
        OutputStream out = new FileOutputStream(path);
        try {
            if (type == MimeType.DOCX)
                writeDocx(page, out);
            else if (type == MimeType.PPTX)
                writePptx(page, out);
            else
                throw new IllegalArgumentException(type.toString());
        } finally {
            out.close();
        }
    }

    private void writeDocx(Recognizer.Page page, OutputStream out) throws IOException {
        XWPFDocument doc = new XWPFDocument();
        try {
            float[] d = page.drawings.isEmpty() ? null : bounds(page.drawings);
            boolean drawn = false;
            for (List<Recognizer.Word> line : page.lines) {
                if (d != null && !drawn && d[1] < bounds(inks(line))[1])
                    drawn = addPicture(doc, page.drawings, d);
                doc.createParagraph().createRun().setText(Recognizer.label(line));
            }
            if (d != null && !drawn)
                addPicture(doc, page.drawings, d);
            doc.write(out);
        } finally {
            doc.close();
        }
    }

    private boolean addPicture(XWPFDocument doc, List<Recognizer.Ink> drawings, float[] b) throws IOException {
        byte[] png = picture(drawings, b);
        if (png != null) {
            try {
                doc.createParagraph().createRun().addPicture(new ByteArrayInputStream(png), Document.PICTURE_TYPE_PNG,
                        "drawing.png", Units.toEMU(points(b[2] - b[0])), Units.toEMU(points(b[3] - b[1])));
            } catch (org.apache.poi.openxml4j.exceptions.InvalidFormatException e) {
                throw new IOException(e);
            }
        }
        return true;
    }

    private double points(float px) {
        return px / mDpi * 72;
    }

    private void writePptx(Recognizer.Page page, OutputStream out) throws IOException {
        XMLSlideShow ppt = new XMLSlideShow();
        try {
            XSLFSlide slide = ppt.createSlide();
            Dimension size = ppt.getPageSize();
            double scale = Math.min(1, Math.min(size.width / points(Math.max(mViewWidth, 1)), size.height / points(Math.max(mViewHeight, 1))));
            for (List<Recognizer.Word> line : page.lines) {
                float[] b = bounds(inks(line));
                String label = Recognizer.label(line);
                float heightMm = (b[3] - b[1]) / mDpi * 25.4f;
                double width = mFonts == null ? points(b[2] - b[0]) : mFonts.getTextWidth(label, heightMm) / 25.4 * 72;
                XSLFTextBox box = slide.createTextBox();
                box.setAnchor(new Rectangle2D.Double(points(b[0]) * scale, points(b[1]) * scale, width * scale + 10, points(b[3] - b[1]) * scale + 10));
                box.setText(label).setFontSize(Math.max(6, points(b[3] - b[1]) * scale));
            }
            if (!page.drawings.isEmpty()) {
                float[] b = bounds(page.drawings);
                byte[] png = picture(page.drawings, b);
                if (png != null) {
                    slide.createPicture(ppt.addPicture(png, PictureData.PictureType.PNG)).setAnchor(new Rectangle2D.Double(
                            points(b[0]) * scale, points(b[1]) * scale, points(b[2] - b[0]) * scale, points(b[3] - b[1]) * scale));
                }
            }
            ppt.write(out);
        } finally {
            ppt.close();
        }
    }
}
