// Stand-in for the iink SDK (com.evtatec.iink): the handwriting engine. It makes renderers, editors
// and packages, shares one configuration and one clipboard, and keeps the recognition resources it
// has read (see Recognizer).
package com.evtatec.iink;

import com.evtatec.iink.graphics.IRenderTarget;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class Engine {
    private final Configuration mConfiguration = new Configuration();
    List<Recognizer.Ink> mClipboard = new ArrayList<>();

    public Configuration getConfiguration() {
        return mConfiguration;
    }

    public Renderer createRenderer(float dpiX, float dpiY, IRenderTarget target) {
        return new Renderer(dpiX, dpiY);
    }

    public Editor createEditor(Renderer renderer) {
        return new Editor(this, renderer);
    }

    public ContentPackage createPackage(File file) throws IOException {
        File dir = file.getAbsoluteFile().getParentFile();
        if (dir == null || !dir.isDirectory())
            throw new IOException("no folder for package " + file);
        return new ContentPackage();
    }
}
