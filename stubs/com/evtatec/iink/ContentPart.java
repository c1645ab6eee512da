// Stand-in for the iink SDK (com.evtatec.iink): one part of a content package, of a given type
// ("Text", "Raw Content", "Diagram", "Text Document").
package com.evtatec.iink;

public class ContentPart {
    final String mType;
    private boolean mClosed;

    ContentPart(String type) {
        mType = type;
    }

    public void close() {
        mClosed = true;
    }

    public boolean isClosed() {
        return mClosed;
    }
}
