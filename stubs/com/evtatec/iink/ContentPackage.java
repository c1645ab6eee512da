// Stand-in for the iink SDK (com.evtatec.iink): a package of parts; the parts live in memory only.
package com.evtatec.iink;

public class ContentPackage {
    private static final String[] TYPES = {"Text", "Raw Content", "Diagram", "Text Document"};
    private boolean mClosed;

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
