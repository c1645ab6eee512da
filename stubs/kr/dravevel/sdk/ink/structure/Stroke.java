// Stand-in for the pen SDK's stroke (kr.dravevel.sdk.ink.structure.Stroke): the dots from one pen down to pen up.
package kr.dravevel.sdk.ink.structure;

import java.util.ArrayList;

public class Stroke {
	public int sectionId, ownerId, noteId, pageId;
	public int color, thickness, type;
	public long timeStampStart, timeStampEnd;

	private final ArrayList<Dot> dots = new ArrayList<Dot>();

	public Stroke(int sectionId, int ownerId, int noteId, int pageId) {
		this.sectionId = sectionId;
		this.ownerId = ownerId;
		this.noteId = noteId;
		this.pageId = pageId;
	}

	public Stroke(int sectionId, int ownerId, int noteId, int pageId, int color) {
		this(sectionId, ownerId, noteId, pageId);
		this.color = color;
	}

	public void add(Dot dot) {
		if (dots.isEmpty())
			timeStampStart = dot.timestamp;
		timeStampEnd = dot.timestamp;
		dots.add(dot);
	}

	public int size() {
		return dots.size();
	}

	public Dot get(int index) {
		return dots.get(index);
	}

	public float[] getXArray() {
		float[] r = new float[dots.size()];
		for (int i = 0; i < r.length; i++) r[i] = dots.get(i).x;
		return r;
	}

	public float[] getYArray() {
		float[] r = new float[dots.size()];
		for (int i = 0; i < r.length; i++) r[i] = dots.get(i).y;
		return r;
	}

	public short[] getPressureArray() {
		short[] r = new short[dots.size()];
		for (int i = 0; i < r.length; i++) r[i] = (short) dots.get(i).pressure;
		return r;
	}

	public long[] getTimestampArray() {
		long[] r = new long[dots.size()];
		for (int i = 0; i < r.length; i++) r[i] = dots.get(i).timestamp;
		return r;
	}
}
