/*
 * Helpers for voice memos: hit-testing a view point against strokes, listing and deleting a page's
 * recordings through the VoiceMemos provider, and swapping sample byte order. getStrokeWithXY
 * stores the page offset, scale and touch margin in static fields that XYinStroke then reads. The
 * two therefore run in that order, and concurrent callers would share that state.
 */
package kr.dravevel.neonote.audio;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;

import kr.dravevel.neonote.model.NNStroke;
import kr.dravevel.neonote.provider.NoteStore;
import kr.dravevel.neonote.renderer.util.PageSizeProvider;

public class AudioUtil {
    private static final String TAG = "NeoNote/AudioUtil";

    /**
     * Set by getStrokeWithXY and read by XYinStroke; being static, they hold the values of the
     * last page measured.
     */
    private static float scaleX = 1;
    private static float scaleY = 1;
    private static float dx;
    private static float dy;
    private static int buffer = 0;


    public static NNStroke getStrokeWithXY(int x, int y,
                                           ArrayList<NNStroke> strokes, int sectionID, int ownerID,
                                           int height, int width) {

        float pageHeight = PageSizeProvider.getInstance()
                .getHeight(sectionID, ownerID);
        float pageWidth = PageSizeProvider.getInstance().getWidth(sectionID,
                ownerID);

        dx = PageSizeProvider.getInstance().getDx(sectionID, ownerID);
        dy = PageSizeProvider.getInstance().getDy(sectionID, ownerID);

        // Page units to view pixels, with +1 in each divisor: a 600-pixel-wide view over a page 99
        // units wide gives scaleX 6.
        scaleX = (width) / (pageWidth + 1);
        scaleY = (height) / (pageHeight + 1);

        // Touch margin of one thirtieth of the view height, by integer division: 900 pixels gives
        // 30.
        buffer = height / 30;

        for (int i = 0; i < strokes.size(); i++) {
            // Only strokes on the requested page and section are tested, and the first whose
            // padded box holds the point is returned.
            if ((strokes.get(i).page_number != ownerID)
                    | (strokes.get(i).notebook_type != sectionID))
                continue;
            if (AudioUtil.XYinStroke(x, y, strokes.get(i))) {
                return strokes.get(i);
            }
        }

        return null;
    }


    private static boolean XYinStroke(int x, int y, NNStroke stroke) {
        float[] rect = getStrokeRect(stroke);

        // The stroke box is shifted by the page offset, scaled to view pixels, then widened by
        // buffer on every side in the test below.
        int minX = (int) ((rect[0] - dx) * scaleX);
        int maxX = (int) ((rect[1] - dx) * scaleX);
        int minY = (int) ((rect[2] - dy) * scaleY);
        int maxY = (int) ((rect[3] - dy) * scaleY);

        if (((x + buffer) >= minX) && ((x - buffer) <= maxX)
                && ((y + buffer) >= minY) && ((y - buffer) <= maxY)) {
            return true;
        }
        return false;
    }



    private static float[] getStrokeRect(NNStroke stroke) {
        // Order is minX, maxX, minY, maxY, seeded with 1000 for the minima and 0 for the maxima.
        float[] result = new float[] { 1000, 0, 1000, 0 };
        for (int i = 0; i < stroke.dot_count; i++) {
            result[0] = Math.min(result[0], stroke.mX[i]);
            result[1] = Math.max(result[1], stroke.mX[i]);
            result[2] = Math.min(result[2], stroke.mY[i]);
            result[3] = Math.max(result[3], stroke.mY[i]);
        }

        return result;
    }

    /**
     * Builds an AudioFile from the _id, path and page_id of each VoiceMemos row for the page; a
     * null cursor or no rows gives an empty list, and the cursor is closed even if a column is
     * missing.
     */
    public static ArrayList<AudioFile> getAudioFileList(
            ContentResolver cr, long page_id) {
        ArrayList<AudioFile> voicememos = new ArrayList<AudioFile>();

        Uri uri = NoteStore.VoiceMemos.getContentUri();
        String selection = "page_id=" + page_id;
        Cursor cursor = null;

        try {
            cursor = cr.query(uri, null, selection, null, null);

            if (cursor != null) {
                while (cursor.moveToNext()) {
                    int index = cursor.getColumnIndexOrThrow("_id");
                    int index2 = cursor.getColumnIndexOrThrow("path");
                    int index3 = cursor
                            .getColumnIndexOrThrow("page_id");

                    long id = cursor.getLong(index);
                    String path = cursor.getString(index2);
                    long page_id2 = cursor.getLong(index3);

                    voicememos.add(new AudioFile(id, path, page_id2));
                }
            }
        } finally {
            if (cursor != null){
                cursor.close();
            }
        }

        return voicememos;
    }

    public static void deleteAudioFile(ContentResolver cr,
                                       long page_id) {
        ArrayList<AudioFile> file = new ArrayList<AudioFile>();
        file = getAudioFileList(cr, page_id);
        // Each recording's file is removed first, then its provider row, one memo at a time.
        for (int idx = 0; idx < file.size(); idx++) {
            file.get(idx).getFile().delete();
            NoteStore.VoiceMemos.removeVoiceMemo(cr, file.get(idx).getId());
        }

    }

    // swaps each pair of bytes (byte order of 16-bit samples)
    public static void byteRotate(byte[] mBt, int myReadCount) {
        // Swaps bytes 0 and 1, 2 and 3, and so on; with myReadCount 5 only the first two pairs
        // change and the fifth byte stays.
        for (int i = 0; i < myReadCount / 2; i++) {
            byte temp = mBt[2 * i];
            mBt[2 * i] = mBt[2 * i + 1];
            mBt[2 * i + 1] = temp;
        }
    }

}
