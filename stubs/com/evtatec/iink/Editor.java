// Stand-in for the iink SDK (com.evtatec.iink): collects the pen strokes sent to a part, recognises
// them (Recognizer) and exports the result as JIIX, or as a .docx/.pptx file (DocumentWriter).
package com.evtatec.iink;

import org.json.JSONException;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Editor {
    private final Engine mEngine;
    private final Renderer mRenderer;
    private IFontMetricsProvider mFontMetrics;
    private ContentPart mPart;
    private int mViewWidth, mViewHeight;
    private final List<Recognizer.Ink> mInks = new ArrayList<>();
    private float[] mX = new float[0], mY = new float[0];
    private long[] mT = new long[0];
    private boolean mClosed;

    Editor(Engine engine, Renderer renderer) {
        mEngine = engine;
        mRenderer = renderer;
    }

    public void setFontMetricsProvider(IFontMetricsProvider provider) {
        mFontMetrics = provider;
    }

    public void setPart(ContentPart part) {
        mPart = part;
    }

    public void setViewSize(int width, int height) {
        mViewWidth = width;
        mViewHeight = height;
    }

    private void add(float x, float y, long t) {
        int n = mX.length;
        mX = Arrays.copyOf(mX, n + 1);
        mY = Arrays.copyOf(mY, n + 1);
        mT = Arrays.copyOf(mT, n + 1);
        mX[n] = x;
        mY[n] = y;
        mT[n] = t;
    }

    /** f is the pressure of the point; it comes back as the "F" value of the stroke's items in JIIX. */
    public void pointerDown(float x, float y, long t, float f, PointerType type, int pointerId) {
        // The stub ignores type and pointerId, so a new pointerDown drops any unfinished stroke,
        // while iink keeps the stroke of each pointer apart.
        mX = new float[0];
        mY = new float[0];
        mT = new long[0];
        add(x, y, t);
    }

    public void pointerMove(float x, float y, long t, float f, PointerType type, int pointerId) {
        add(x, y, t);
    }

    public void pointerUp(float x, float y, long t, float f, PointerType type, int pointerId) {
        add(x, y, t);
        mInks.add(new Recognizer.Ink((int) f, mX, mY, mT));
    }

    /** Recognition runs when a result is exported, so there is nothing to wait for. */
    public void waitForIdle() {
    }

    public ContentBlock getRootBlock() {
        return new ContentBlock(this);
    }

    public MimeType[] getSupportedImportMimeTypes(ContentBlock block) {
        return new MimeType[]{MimeType.JIIX};
    }

    private Recognizer.Page analyze(ContentBlock block) throws IOException {
        Recognizer r = new Recognizer(mEngine.getConfiguration(), mPart.mType);
        return r.analyze(new ArrayList<>(block.mEditor.mInks), "Text".equals(mPart.mType));
    }

    public String export_(ContentBlock block, MimeType type) throws IOException {
        if (type != MimeType.JIIX)
            throw new IllegalArgumentException(type + " is exported to a file");
        try {
            return Recognizer.jiix(mPart.mType, analyze(block), 25.4f / mRenderer.mDpiX);
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    public void export_(ContentBlock block, String path, MimeType type, IImageDrawer imageDrawer) throws IOException {
        if (type == MimeType.JIIX) {
            Writer w = new FileWriter(path);
            try {
                w.write(export_(block, type));
            } finally {
                w.close();
            }
            return;
        }
        String temp = mEngine.getConfiguration().getString("content-package.temp-folder");
        new DocumentWriter(mRenderer.mDpiX, mViewWidth, mViewHeight, imageDrawer, mFontMetrics, new File(temp == null ? "." : temp))
                .write(analyze(block), type, path);
    }

    public void copy(ContentBlock block) {
        mEngine.mClipboard = new ArrayList<>(block.mEditor.mInks);
    }

    /** Pastes the clipboard with the top-left of its ink at (x, y). */
    public void paste(float x, float y) {
        float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE;
        for (Recognizer.Ink i : mEngine.mClipboard) {
            minX = Math.min(minX, i.minX);
            minY = Math.min(minY, i.minY);
        }
        for (Recognizer.Ink i : mEngine.mClipboard)
            mInks.add(i.moved(x - minX, y - minY));
    }

    public void clear() {
        mInks.clear();
    }

    public void close() {
        mClosed = true;
    }

    public boolean isClosed() {
        return mClosed;
    }

    public Engine getEngine() {
        return mEngine;
    }

    public Renderer getRenderer() {
        return mRenderer;
    }
}
