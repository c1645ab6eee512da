package kr.dravevel.neonote.hwr.uireferenceimplementation;

import android.graphics.Paint;
import android.graphics.Typeface;

import com.evtatec.iink.IFontMetricsProvider;

import java.util.Map;

/**
 * Measures text for the engine with Android's Paint. Sizes are in millimetres, turned into pixels
 * at the renderer's DPI; a family missing from the map uses the default typeface.
 */
public class FontMetricsProvider implements IFontMetricsProvider {

    private final float xdpi;
    private final float ydpi;
    private final Map<String, Typeface> typefaceMap;

    public FontMetricsProvider(float xdpi, float ydpi, Map<String, Typeface> typefaceMap) {
        this.xdpi = xdpi;
        this.ydpi = ydpi;
        this.typefaceMap = typefaceMap;
    }

    @Override
    public float getTextWidth(String text, float fontSizeMm) {
        Paint paint = new Paint();
        Typeface typeface = typefaceMap.get("sans-serif");
        paint.setTypeface(typeface != null ? typeface : Typeface.DEFAULT);
        paint.setTextSize(fontSizeMm / 25.4f * ydpi);
        return paint.measureText(text) / xdpi * 25.4f;
    }
}
