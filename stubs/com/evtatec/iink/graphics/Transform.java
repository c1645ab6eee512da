// Stand-in for the iink SDK (com.evtatec.iink.graphics): maps document millimetres to view pixels.
package com.evtatec.iink.graphics;

public class Transform {
    private final float mScaleX, mScaleY;

    public Transform(float scaleX, float scaleY) {
        mScaleX = scaleX;
        mScaleY = scaleY;
    }

    public Point apply(float x, float y) {
        return new Point(x * mScaleX, y * mScaleY);
    }
}
