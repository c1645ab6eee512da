// Stand-in for the iink SDK (com.evtatec.iink.graphics): where a renderer draws; the app renders nothing
// through the engine and passes null.
package com.evtatec.iink.graphics;

public interface IRenderTarget {
}
