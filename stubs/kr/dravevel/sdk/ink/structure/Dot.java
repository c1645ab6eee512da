// Stand-in for the pen SDK's dot (kr.dravevel.sdk.ink.structure.Dot): one sample of the pen tip on a page.
package kr.dravevel.sdk.ink.structure;

import java.nio.ByteBuffer;

public class Dot {
	public int sectionId, ownerId, noteId, pageId;
	public float x, y;
	/** 0..255 */
	public int pressure;
	/** epoch ms */
	public long timestamp;
	public int dotType, color, penTipType, tiltX, tiltY, twist;
	public int dotCount, totalImgCount, processImgCount, successImgCount, sendImgCount;

	public Dot(int x, int y, int fx, int fy, int pressure, int dotType, long timestamp, int sectionId, int ownerId, int noteId, int pageId,
			int color, int penTipType, int tiltX, int tiltY, int twist) {
		this.x = x + fx * 0.01f;
		this.y = y + fy * 0.01f;
		this.pressure = pressure;
		this.dotType = dotType;
		this.timestamp = timestamp;
		this.sectionId = sectionId;
		this.ownerId = ownerId;
		this.noteId = noteId;
		this.pageId = pageId;
		this.color = color;
		this.penTipType = penTipType;
		this.tiltX = tiltX;
		this.tiltY = tiltY;
		this.twist = twist;
	}

	public Dot(Dot d) {
		sectionId = d.sectionId; ownerId = d.ownerId; noteId = d.noteId; pageId = d.pageId;
		x = d.x; y = d.y; pressure = d.pressure; timestamp = d.timestamp;
		dotType = d.dotType; color = d.color; penTipType = d.penTipType;
		tiltX = d.tiltX; tiltY = d.tiltY; twist = d.twist;
		dotCount = d.dotCount; totalImgCount = d.totalImgCount; processImgCount = d.processImgCount;
		successImgCount = d.successImgCount; sendImgCount = d.sendImgCount;
	}

	public static Dot makeDownDot(Dot d) {
		Dot r = new Dot(d);
		r.dotType = DotType.PEN_ACTION_DOWN.getValue();
		return r;
	}

	public static Dot makeUpDot(Dot d) {
		Dot r = new Dot(d);
		r.dotType = DotType.PEN_ACTION_UP.getValue();
		return r;
	}

	public int getDotType() { return dotType; }
	public float getX() { return x; }
	public float getY() { return y; }
	public int getPressure() { return pressure; }

	/** Record of the strokes table: [type][x i16][y i16][fx][fy][force][timestamp i64], big-endian. */
	public byte[] toByteArray(int size) {
		ByteBuffer buf = ByteBuffer.allocate(size);
		int ix = (int) x, iy = (int) y;
		buf.put((byte) dotType);
		buf.putShort((short) ix);
		buf.putShort((short) iy);
		buf.put((byte) (int) ((x - ix) * 100));
		buf.put((byte) (int) ((y - iy) * 100));
		buf.put((byte) pressure);
		buf.putLong(timestamp);
		return buf.array();
	}
}
