/*
 * Restores page tags from a Tag.xml file in a backup directory. execute gets a ContentResolver and
 * hands it, with the target directory and page map, to importTag. importTag reports progress 0 of
 * 1, pull-parses the file and adds one tag per Tag element to the page whose id the map gives,
 * then reports 1 of 1. Tags whose page id is not in the map are skipped, and a missing file stops
 * the restore with FileNotFoundException before progress moves past 0.
 */
package kr.dravevel.neonote.backup.tasks;

import android.content.ContentResolver;
import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;

import kr.dravevel.neonote.backup.BackupTask;
import kr.dravevel.neonote.backup.IBackupTaskListener;
import kr.dravevel.neonote.backup.exceptions.CanceledException;
import kr.dravevel.neonote.provider.NoteStore;
import kr.dravevel.sdk.util.NLog;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class RestoreTagTask extends BackupTask<Object, Void> {

    public static final int TASK_ID = 0x8;

    private File mTargetDir;
    /**
     * Maps the pageId strings found in Tag.xml to the Long page ids used when adding tags; it is
     * supplied by the caller and only read here.
     */
    private HashMap<String,Long> mPageMap;

    public RestoreTagTask(Context context, IBackupTaskListener listener, File target, HashMap<String, Long> pageMap) {
        super(context, listener);
        this.mTargetDir = target;
        this.mPageMap = pageMap;
    }

    @Override
    public Void execute(Object... arg0) throws Exception {
        NLog.d("[BackupRestore/RestoreTagTask] execute");

        ContentResolver cr = mContext.getContentResolver();

        importTag(cr, mTargetDir, mPageMap);

        return null;
    }

    private  void importTag(ContentResolver cr, File targetDir, HashMap<String,Long> pageMap)
            throws IOException, XmlPullParserException, FileNotFoundException, CanceledException
    {
        notifyProgress(0, 1);

        File fTxtSheet = new File(targetDir.getAbsolutePath() + File.separator + "Tag.xml");

        if(fTxtSheet.exists() == false) {
            throw new FileNotFoundException();
        }

        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        XmlPullParser xpp = factory.newPullParser();
        FileInputStream fis = new FileInputStream(fTxtSheet);
        try {
        // A null encoding lets the parser work out the encoding from the document itself.
        xpp.setInput(fis, null);

        int eventType = xpp.getEventType();

        String pageId = "";
        String tagString = "";

        while(eventType != XmlPullParser.END_DOCUMENT) {
            switch (eventType) {
                case XmlPullParser.START_DOCUMENT:
                    break;
                case XmlPullParser.START_TAG:
                    // Attributes are read at the start tag, but the tag is only written at the
                    // matching end tag, so both pageId and String are known by then.
                    if(xpp.getName().equals("Tag")) {
                        int attrCount = xpp.getAttributeCount();

                        for(int i = 0; i < attrCount; i++) {
                            if (xpp.getAttributeName(i).equals("pageId")) {
                                pageId = xpp.getAttributeValue(i);
                            } else if (xpp.getAttributeName(i).equals("String")) {
                                tagString = xpp.getAttributeValue(i);
                            }
                        }
                    }
                    break;
                case XmlPullParser.END_TAG:
                    if(xpp.getName() != null) {
                        if(xpp.getName().equals("Tag")) {
                            Long page_id = pageMap.get(pageId);
                            if (page_id == null) {
                                // This break leaves the switch, not the loop, so a Tag whose
                                // pageId has no entry in the map is skipped and parsing goes on
                                // with the next event.
                                break;
                            }
                            try {
                                NoteStore.Tags.addTagToPage(cr, page_id, tagString, false);
                            }catch(IllegalArgumentException e){
                                NLog.e(e.getMessage());
                            }
                        }
                    }
                    break;

                case XmlPullParser.END_DOCUMENT:
                    break;
            }


            eventType = xpp.next();
        }
        } finally {
            // Closing in finally releases the file even when parsing throws.
            fis.close();
        }

        notifyProgress(1, 1);
    }

    @Override
    public int getTaskId() {
        return TASK_ID;
    }
}
