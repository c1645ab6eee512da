// Stand-in for the iink SDK (com.evtatec.iink): a package of parts kept at a file.
package com.evtatec.iink;

import java.io.File;

public class ContentPackage {
    private static final String[] TYPES = {"Text", "Raw Content", "Diagram", "Text Document"};
    final File mFile;
    private boolean mClosed;

    ContentPackage(File file) {
        mFile = file;
    }

    public ContentPart createPart(String type) {
        for (String t : TYPES) {
            if (t.equals(type))
                return new ContentPart(type);
        }
        throw new IllegalArgumentException("unknown part type " + type);
    }

    public void close() {
        mClosed = true;
    }

    public boolean isClosed() {
        return mClosed;
    }
}
