// Stand-in for the pen SDK's offline file parser (kr.dravevel.sdk.pen.offline.OfflineFileParser): reads the
// OfflineFile format back into strokes, applying the pressure calibration table if one is set.
package kr.dravevel.sdk.pen.offline;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import kr.dravevel.sdk.ink.structure.Dot;
import kr.dravevel.sdk.ink.structure.Stroke;

public class OfflineFileParser {
	private final File file;
	private float[] factor;

	public OfflineFileParser(File file) {
		this.file = file;
	}

	public void setCalibrate(float[] factor) {
		this.factor = factor;
	}

	public Stroke[] parse() throws IOException {
		DataInputStream in = new DataInputStream(new FileInputStream(file));
		try {
			byte[] magic = new byte[4];
			in.readFully(magic);
			if (!OfflineFile.MAGIC.equals(new String(magic, "US-ASCII")))
				throw new IOException("not an offline file: " + file);
			int section = in.readInt(), owner = in.readInt(), note = in.readInt();
			Stroke[] strokes = new Stroke[in.readInt()];
			for (int s = 0; s < strokes.length; s++) {
				int page = in.readInt();
				int count = in.readInt();
				strokes[s] = new Stroke(section, owner, note, page);
				for (int i = 0; i < count; i++) {
					int type = in.readUnsignedByte();
					int x = in.readShort(), y = in.readShort();
					int fx = in.readUnsignedByte(), fy = in.readUnsignedByte(), force = in.readUnsignedByte();
					long ts = in.readLong();
					strokes[s].add(new Dot(x, y, fx, fy, calibrate(factor, force), type, ts, section, owner, note, page, 0, 0, 0, 0, 0));
				}
			}
			return strokes;
		} finally {
			in.close();
		}
	}

	/** An all-zero or missing table means no calibration. */
	public static int calibrate(float[] factor, int force) {
		if (factor == null || factor.length <= force)
			return force;
		for (float f : factor)
			if (f != 0)
				return Math.min(255, Math.round(factor[force]));
		return force;
	}
}
