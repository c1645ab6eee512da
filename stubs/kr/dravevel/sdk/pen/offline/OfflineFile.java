// Stand-in for the pen SDK's offline file (kr.dravevel.sdk.pen.offline.OfflineFile): the strokes of one note that a
// protocol 1 pen hands over, stored as <section>_<owner>_<note>_<time>.pen in getOfflineFilePath().
// Format (big-endian): "PEN1", int section, owner, note, int strokeCount, then per stroke
// int page, int dotCount and dotCount 16-byte dot records (Dot.toByteArray).
package kr.dravevel.sdk.pen.offline;

import android.os.Environment;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import kr.dravevel.sdk.ink.structure.Stroke;

public class OfflineFile {
	public static final String MAGIC = "PEN1";

	public static String getOfflineFilePath() {
		return Environment.getExternalStorageDirectory().getAbsolutePath() + "/dravevel/offline/";
	}

	public static File write(int sectionId, int ownerId, int noteId, List<Stroke> strokes) throws IOException {
		File dir = new File(getOfflineFilePath());
		dir.mkdirs();
		File file = new File(dir, sectionId + "_" + ownerId + "_" + noteId + "_" + System.currentTimeMillis() + ".pen");
		DataOutputStream out = new DataOutputStream(new FileOutputStream(file));
		try {
			out.writeBytes(MAGIC);
			out.writeInt(sectionId);
			out.writeInt(ownerId);
			out.writeInt(noteId);
			out.writeInt(strokes.size());
			for (Stroke s : strokes) {
				out.writeInt(s.pageId);
				out.writeInt(s.size());
				for (int i = 0; i < s.size(); i++)
					out.write(s.get(i).toByteArray(16));
			}
		} finally {
			out.close();
		}
		return file;
	}
}
