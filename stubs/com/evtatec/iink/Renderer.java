// Stand-in for the iink SDK (com.evtatec.iink): the view an editor shows its part in, at a given DPI.
package com.evtatec.iink;

import com.evtatec.iink.graphics.Transform;

public class Renderer {
    final float mDpiX, mDpiY;
    private boolean mClosed;

    Renderer(float dpiX, float dpiY) {
        mDpiX = dpiX;
        mDpiY = dpiY;
    }

    /** Document millimetres to view pixels. */
    public Transform getViewTransform() {
        return new Transform(mDpiX / 25.4f, mDpiY / 25.4f);
    }

    public void close() {
        mClosed = true;
    }

    public boolean isClosed() {
        return mClosed;
    }
}
