// Stand-in for the iink SDK (com.evtatec.iink.graphics): a point in view or document coordinates.
package com.evtatec.iink.graphics;

public class Point {
    public float x;
    public float y;

    public Point() {
    }

    public Point(float x, float y) {
        this.x = x;
        this.y = y;
    }
}
