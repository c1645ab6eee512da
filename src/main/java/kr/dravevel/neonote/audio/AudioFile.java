/*
 * Wraps one recorded voice memo: its row id, its file, and the id passed as dbID, which
 * AudioUtil.getAudioFileList fills from the page_id column. Start time comes from the file name
 * through FileCtrl, while the duration is read once with a MediaPlayer and cached in timeGap.
 */
package kr.dravevel.neonote.audio;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

import java.io.File;

public class AudioFile {
    private long mId  = -1;
    private File mfilePath = null;
    private long mDBId = -1;
    /**
     * -1 means the duration has not been measured yet; getGapTime fills it in milliseconds.
     */
    private long timeGap = -1;



    public AudioFile(long id , File path, long dbID ){
        mId = id;
        this.mfilePath = path;
        mDBId = dbID;
    }

    public AudioFile(long id , String path, long dbID ){
        mId = id;
        this.mfilePath=  new File(path);
        mDBId = dbID;
    }

    /**
     * Removes only the file on disk; no database row is touched here.
     */
    public void delete(){
        if(mfilePath!=null)
            mfilePath.delete();
    }

    public File getFile(){
        return mfilePath;
    }

    public long getId(){
        return mId;
    }

    public long getDBId(){
        return mDBId;
    }

    public long getStratTime(Context context){
        long[] times = FileCtrl.getTime(mfilePath,context);
        return times[0];
    }

    /**
     * Start time plus this object's cached duration; only the start element of FileCtrl.getTime is
     * used.
     */
    public long getEndTime(Context context){
        long gap = getGapTime(context);
        long[] times = FileCtrl.getTime(mfilePath,context);
        return gap+times[0] ;
    }

    public long getGapTime(Context context){
        if (timeGap == -1){
            Uri FileName = Uri.parse(mfilePath.getAbsolutePath());
            MediaPlayer durationPlayer = MediaPlayer.create(context, FileName);
            // A failed create returns 0 without caching, so the next call tries again.
            if (durationPlayer == null) {
                return 0;
            }

            timeGap =  durationPlayer.getDuration();
            durationPlayer.reset();
            durationPlayer.release();
        }
        return timeGap;
    }
}
