// Stand-in for the iink SDK (com.evtatec.iink): measures text for the layout of exported documents.
package com.evtatec.iink;

public interface IFontMetricsProvider {
    /** Width in millimetres of text set at fontSizeMm. */
    float getTextWidth(String text, float fontSizeMm);
}
