/*
 * Defines eight preset colors, each pairing a screen paint color with an LED color parsed from hex
 * strings into ARGB ints, and maps ints back to a preset by linear comparison. Lookups test the
 * static presets in a fixed order, so the first match wins.
 */
package kr.dravevel.neonote.renderer.structure;

import android.graphics.Color;

public class NColor {
	public static final String PAINT_VIOLET = "#8c2dc8";
	public static final String PAINT_BLUE = "#325af0";
	public static final String PAINT_GRAY = "#b4b4b4";
	public static final String PAINT_YELLOW = "#fac828";
	public static final String PAINT_PINK = "#fa288c";
	public static final String PAINT_MINT = "#00be96";
	public static final String PAINT_RED = "#f53c1e";
	public static final String PAINT_BLACK = "#191919";

	public static final String LED_VIOLET = "#9C3FCD";
	public static final String LED_BLUE = "#3c6bf0";
	public static final String LED_GRAY = "#bdbdbd";
	public static final String LED_YELLOW = "#fbcb26";
	public static final String LED_PINK = "#ff2084";
	public static final String LED_MINT = "#27e0c8";
	public static final String LED_RED = "#f93610";
	public static final String LED_BLACK = "#000000";

	/**
	 * Color.parseColor runs when the class loads, and a #RRGGBB string yields a fully opaque int.
	 */
	public static final NColor VIOLET = new NColor(PAINT_VIOLET, LED_VIOLET);
	public static final NColor BLUE = new NColor(PAINT_BLUE, LED_BLUE);
	public static final NColor GRAY = new NColor(PAINT_GRAY, LED_GRAY);
	public static final NColor YELLOW = new NColor(PAINT_YELLOW, LED_YELLOW);
	public static final NColor PINK = new NColor(PAINT_PINK, LED_PINK);
	public static final NColor MINT = new NColor(PAINT_MINT, LED_MINT);
	public static final NColor RED = new NColor(PAINT_RED, LED_RED);
	public static final NColor BLACK = new NColor(PAINT_BLACK, LED_BLACK);

	private int colorPaint = 0;
	private int colorLed = 0;

	public NColor(int c1, int c2) {
		this.colorPaint = c1;
		this.colorLed = c2;
	}

	/**
	 * Color.parseColor throws IllegalArgumentException for a string it cannot parse.
	 */
	public NColor(String c1, String c2) {
		colorPaint = Color.parseColor(c1);
		colorLed = Color.parseColor(c2);
	}

	public boolean equalsPaintColor(int color) {
		return this.colorPaint == color;
	}

	public boolean equalsLedColor(int color) {
		return this.colorLed == color;
	}

	/**
	 * Any LED color that matches none of the first seven presets falls back to BLACK, not only
	 * black itself.
	 */
	public static NColor getNColorFromLedColor(int color) {
		if (VIOLET.equalsLedColor(color))
			return VIOLET;
		if (BLUE.equalsLedColor(color))
			return BLUE;
		if (GRAY.equalsLedColor(color))
			return GRAY;
		if (YELLOW.equalsLedColor(color))
			return YELLOW;
		if (PINK.equalsLedColor(color))
			return PINK;
		if (MINT.equalsLedColor(color))
			return MINT;
		if (RED.equalsLedColor(color))
			return RED;
		return BLACK;
	}

	/**
	 * Unlike the LED lookup, an unmatched paint color returns null, so callers must check for it.
	 */
	public static NColor getNColorFromPaintColor(int color) {
		if (VIOLET.equalsPaintColor(color))
			return VIOLET;
		if (BLUE.equalsPaintColor(color))
			return BLUE;
		if (GRAY.equalsPaintColor(color))
			return GRAY;
		if (YELLOW.equalsPaintColor(color))
			return YELLOW;
		if (PINK.equalsPaintColor(color))
			return PINK;
		if (MINT.equalsPaintColor(color))
			return MINT;
		if (RED.equalsPaintColor(color))
			return RED;
		if (BLACK.equalsPaintColor(color))
			return BLACK;
		return null;
	}

	public int getPaintColor() {
		return colorPaint;
	}

	public int getLedColor() {
		return colorLed;
	}

	/**
	 * Compares both color ints through equals(NColor). BLACK has no branch and, like any
	 * non-preset color, yields ETC.
	 */
	public String getStringColor() {
		if (VIOLET.equals(this))
			return "VIOLET";
		if (BLUE.equals(this))
			return "BLUE";
		if (GRAY.equals(this))
			return "GRAY";
		if (YELLOW.equals(this))
			return "YELLOW";
		if (PINK.equals(this))
			return "PINK";
		if (MINT.equals(this))
			return "MINT";
		if (RED.equals(this))
			return "RED";
		return "ETC";
	}

	/**
	 * An overload rather than an override of Object.equals, so equals(Object) and hash-based
	 * collections still compare identity. A null argument throws NullPointerException.
	 */
	public boolean equals(NColor color) {
		return (color.getPaintColor() == this.getPaintColor() && color.getLedColor() == this.getLedColor()) ? true : false;
	}
}
