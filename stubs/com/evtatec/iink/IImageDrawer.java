// Stand-in for the iink SDK (com.evtatec.iink): draws the ink of a drawing into an image file during export.
package com.evtatec.iink;

import java.io.IOException;
import java.util.List;

public interface IImageDrawer {
    /** Writes a PNG of width x height pixels at path; each stroke is x0,y0,x1,y1,... in image pixels. */
    void draw(String path, int width, int height, List<float[]> strokes) throws IOException;
}
