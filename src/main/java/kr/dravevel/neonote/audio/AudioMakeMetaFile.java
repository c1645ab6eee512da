/*
 * Writes an XML .ameta file next to each .wav or .m4a recording, listing one VoiceMemo element per
 * entry pair that NoteStore returns for the recording's time span. The span comes from
 * FileCtrl.getTime. The map passed in turns each returned id into a notebook uuid and page number.
 * Other extensions are skipped, and an existing meta file is replaced.
 */
package kr.dravevel.neonote.audio;

import android.content.Context;
import android.util.Xml;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;

import kr.dravevel.neonote.provider.NoteStore;

import org.xmlpull.v1.XmlSerializer;

public class AudioMakeMetaFile {
    String TAG = "[NeoNote/AudioMakeMetaFile]";
    File AudioFolder = null;
    String AudioMetaFileFormat = "ameta";

    public void makeAudioMetaFile(File[] files,
                                  Context context, HashMap<Long,String> IdtoNotethread) {
        // Each file is handled alone; an error in one is thrown as RuntimeException and stops the
        // remaining files.
        for (File file : files) {
            makeAudioMetaFile(file,context,IdtoNotethread);
        }

    }

    public void makeAudioMetaFile(File file,  Context context, HashMap<Long,String> IdtoNotethread) {

        File metaFile = null;

        if (file.getAbsolutePath().endsWith(".wav")) {
            // Both extensions have three letters, so dropping three characters keeps the dot:
            // 123_x.wav becomes 123_x.ameta.
            metaFile = new File(file.getAbsolutePath().substring(0,
                    file.getAbsolutePath().length() - 3) + AudioMetaFileFormat);
        } else if (file.getAbsolutePath().endsWith(".m4a")) {
            metaFile = new File(file.getAbsolutePath().substring(0,
                    file.getAbsolutePath().length() - 3) + AudioMetaFileFormat);
        } else {
            return;
        }

        // times[0] is the start parsed from the file name; times[1] adds the MediaPlayer duration
        // in milliseconds.
        long[] times = FileCtrl.getTime(file, context);

        // pairs of (timestamp, id)
        ArrayList<Long> notevoiceIds = NoteStore.Pages.getPageTimesIdsInRange(context.getContentResolver(),times[0],times[1]);
        // The list is flat with two entries per memo, so the loop runs size/2 times and ignores an
        // odd trailing entry.
        int notevoiceSize = notevoiceIds.size();

        if (metaFile.exists()) {
            metaFile.delete();
        }

        // make meta file.
        FileOutputStream OStream = null;
        try {
            OStream = new FileOutputStream(metaFile);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        XmlSerializer serializer = Xml.newSerializer();
        // The XML is built in memory and written to the file in one step after endDocument.
        StringWriter writer = new StringWriter();
        try {
            serializer.setOutput(writer);
            serializer.startDocument("UTF-8", true);

            serializer.startTag("", "AudioMetaFile");

            serializer.attribute("", "version", "0001");

            for (int idx = 0; idx < notevoiceSize/2; idx++) {
                serializer.startTag("", "VoiceMemo");
                serializer.attribute("", "TimeStamp", Long.toString(notevoiceIds.get(idx*2)));

                // The map value is expected as uuid_page, e.g. "abc_12" gives notebookUuid abc and
                // PageNumber 12; an id missing from the map leaves the element with only its
                // TimeStamp.
                String note_page = IdtoNotethread.get(notevoiceIds.get(idx*2+1));
                if(note_page!=null){
                    String[] n_p = note_page.split("_");

                    serializer.attribute("", "notebookUuid", n_p[0]);
                    serializer.attribute("", "PageNumber", n_p[1]);
                }

                serializer.endTag("", "VoiceMemo");
            }
            serializer.endTag("", "AudioMetaFile");
            serializer.endDocument();

            OStream.write(writer.toString().getBytes());
            OStream.close();
        } catch (Exception e) {
            // Any XML or I/O error is rethrown unchecked, after the finally block closes the
            // stream.
            throw new RuntimeException(e);
        } finally {
            try { if (OStream != null) OStream.close(); } catch (IOException ignored) { }
        }
    }
}
