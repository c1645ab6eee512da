/*
 * File and time utilities for recordings kept in an audio folder under the app's external files
 * directory. A recording's name starts with a timestamp before the first underscore. getStartTime
 * parses it, getTimeGap measures the length with MediaPlayer and caches it by absolute path, and
 * getTime pairs the two into a start and an end. getFiles and getFilesWithStroke use those spans
 * to pick .pcm recordings that overlap a run of strokes. The other methods format times and read,
 * write or create plain files.
 */
package kr.dravevel.neonote.audio;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import kr.dravevel.neonote.model.NNStroke;

public class FileCtrl {

    private static final String TAG = "NeoNote/fileCtrl";
    /**
     * Static cache from absolute path to duration in milliseconds, shared by all callers; nothing
     * here removes entries, so a file replaced under the same path keeps its old length.
     */
    public static HashMap AudioFileDuration = new HashMap();
    /**
     * A failed mkdirs is not reported, so the returned folder may still be missing.
     */
    public static File getAudioFile(Context context) {

        File storageDiv = context.getExternalFilesDir(null);
        File file = new File(context.getExternalFilesDir(null), "audio");
        if (!file.exists()) {
            file.mkdirs();
            Log.d(TAG, TAG + file + " 생성");
        }

        return file;
    }

    /**
     * The input is divided by 1000, so it is in milliseconds: 3725000 gives 3725 seconds, that is
     * 1:02:05; hours are not padded.
     */
    public static String secToTimeFormat(long sec) {
        long second = sec / 1000;
        long minute = second / 60;
        long hour = minute / 60;
        minute = minute % 60;
        second = second % 60;

        String result = "";
        result += (hour + "");
        // Negative values skip the zero padding, so no 0 comes before the minus sign.
        result += (minute >= 10 || minute < 0) ? (":" + minute) : (":0" + minute);
        result += (second >= 10 || second < 0) ? (":" + second) : (":0" + second);

        return result;
    }

    public static String longToDate(long timestamp) {
        SimpleDateFormat formatter = new SimpleDateFormat(
                "yyyy. MM. dd a hh:mm");
        return formatter.format(new Date(timestamp));
    }

    /**
     * Returns the first recording whose span strictly contains time, or null for an empty list or
     * no match; a time exactly at a start or end matches nothing.
     */
    public static File getFilewithlong(ArrayList<AudioFile> audiofiles, long time,
                                       Context application) {
        if (audiofiles.size() == 0)
            return null;


        for (AudioFile audiofile : audiofiles) {

            long[] timestamp = {
                    getStartTime(audiofile.getFile()),
                    getStartTime(audiofile.getFile())
                    + getTimeGap(audiofile.getFile(), application) };
            if ((time > timestamp[0]) && (time < timestamp[1])) {
                return audiofile.getFile();
            }
        }
        return null;
    }



    /**
     * On a cache miss MediaPlayer.create is tried; a null player yields 0 without caching, so the
     * file is measured again on the next call.
     */
    public static int getTimeGap(File file, Context context ) {
        if (AudioFileDuration.containsKey(file.getAbsolutePath())) return (int)AudioFileDuration.get(file.getAbsolutePath());

        Uri FileName = Uri.parse(file.getAbsolutePath());
        MediaPlayer durationPlayer = MediaPlayer.create(context, FileName);
        int timeGap = 0;
        if (durationPlayer != null) {
            timeGap = durationPlayer.getDuration();
            AudioFileDuration.put(file.getAbsolutePath(), timeGap);

            durationPlayer.reset();
            durationPlayer.release();
        } else {
            //not enough storage

            StatFs statFs = new StatFs(Environment.getExternalStorageDirectory()
                    .getPath());
            long availSize = 0;
            // API 18 added the long-returning StatFs methods; the older int values are cast to
            // long before multiplying so the product cannot overflow.
            if (Build.VERSION.SDK_INT >= 18)
                availSize = statFs.getAvailableBlocksLong() * statFs.getBlockSizeLong();
            else
                availSize = (long) statFs.getAvailableBlocks() * statFs.getBlockSize();


            // Only when free space is at most the file size is AUDIO_ACTION broadcast with status
            // -2L; otherwise 0 is returned with no notice.
            if (availSize <= file.length() || file.length()<0){

                Intent intent = new Intent(AudioSetting.AUDIO_ACTION);
                intent.putExtra(AudioSetting.AUDIO_STATUS, -2L);

                context.sendBroadcast(intent);
            }
        }

        return timeGap;
    }

    /**
     * Parses the text before the first underscore, e.g. 1234_5.pcm gives 1234; a name without a
     * numeric prefix logs the error and returns -1.
     */
    public static long getStartTime(File file) {
        String[] name = file.getName().split("_");
        long timestamp = -1;
        try {
            timestamp = (long) Long.parseLong(name[0]);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return timestamp;
    }

    /**
     * Returns [start, start + duration]; for a name that cannot be parsed, start is -1 and the end
     * is -1 plus the duration.
     */
    public static long[] getTime(File file, Context context) {
        long[] timestamp = new long[2];
        timestamp[0] = getStartTime(file);
        timestamp[1] = timestamp[0] + getTimeGap(file,context);

        return timestamp;
    }

    /**
     * strokes must not be empty, since the first stroke's start and the last stroke's end bound
     * the search; a missing folder is created and null returned, while no match returns an empty
     * list.
     */
    public static ArrayList<File> getFilesWithStroke(File AudioFolder,
                                                     ArrayList<NNStroke> strokes, Context application) {


        if (!AudioFolder.exists()) {
            AudioFolder.mkdirs();
            Log.d(TAG, TAG + AudioFolder + " 생성");
            return null;
        }
        ArrayList<File> selectedfiles = new ArrayList<File>();
        File[] files = getFiles(AudioFolder, strokes.get(0).ts_dot_start,
                strokes.get(strokes.size() - 1).ts_dot_end);
        Log.d(TAG, "file size " + files.length);

        //관련된 파일만 strokes 에서 가져옴
        for (int idx = 0; idx < files.length; idx++) {
            // A file is kept once any stroke starts strictly inside its span; the break stops it
            // from being added twice.
            long[] filepair = FileCtrl.getTime(files[idx], application);

            for (int jdx = 0; jdx < strokes.size(); jdx++) {
                if ((filepair[0] < strokes.get(jdx).ts_dot_start)
                        && (filepair[1] >  strokes.get(jdx).ts_dot_start)) {
                    selectedfiles.add(files[idx]);
                    break;


                }
            }
        }

        return selectedfiles;

    }

    /**
     * Two passes over the .pcm files: the first counts names whose leading timestamp lies strictly
     * between stime and etime, and the second fills an array of exactly that size in listing
     * order. A prefix that is not a number throws NumberFormatException here, unlike getStartTime.
     */
    public static File[] getFiles(File FileDIR, long stime, long etime) {
        File[] Files = FileDIR.listFiles(new FilenameFilter() {
            public boolean accept(File dir, String name) {
                return name.endsWith(".pcm");
            }
        });

        int overStime = 0;
        for (int idx = 0; idx < Files.length; idx++) {
            String[] filenames = Files[idx].getName().split("_");

            long file_stime = Long.parseLong(filenames[0]);
            if (stime < file_stime && etime > file_stime) {
                overStime += 1;
            }
        }

        File[] overTimeFiles = new File[overStime];
        int Count = 0;
        for (int idx = 0; idx < Files.length; idx++) {
            String[] filenames = Files[idx].getName().split("_");

            long file_stime = Long.parseLong(filenames[0]);
            if (stime < file_stime && etime > file_stime) {
                overTimeFiles[Count] = Files[idx];
                Count += 1;
            }
        }


        return overTimeFiles;
    }

    private String getAbsolutePath(File pcmFile) {
        String addr = pcmFile.getAbsolutePath();
        addr = "" + addr;
        return addr;
    }

    /**
     * Only overwrites a file that already exists; a null or missing file or null data returns
     * false without writing.
     */
    public static boolean writeFile(File file, byte[] data) {

        boolean result = false;
        FileOutputStream out = null;
        if (file != null && file.exists() && data != null) {
            try {
                out = new FileOutputStream(file);
                try {

                    out.write(data);
                    out.flush();
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    try {
                        out.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            result = true;
        }

        return result;
    }

    /**
     * Works like the byte[] overload, with the string encoded in the platform default charset;
     * data must not be null, since getBytes runs before the checks.
     */
    public static boolean writeFile(File file, String data) {

        boolean result = false;
        FileOutputStream out = null;
        byte[] stringData = data.getBytes();
        if (file != null && file.exists() && stringData != null) {
            try {
                out = new FileOutputStream(file);
                try {

                    out.write(stringData);
                    out.flush();
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    try {
                        out.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            result = true;
        }

        return result;
    }

    /**
     * Reads the whole file into one buffer sized from its length and decodes it with the default
     * charset; a null or missing file, or any error, gives an empty string.
     */
    public static String readFile(File file) {
        String returnstring = "";

        if (file != null && file.exists()) {
            FileInputStream in = null;
            try {
                in = new FileInputStream(file);
                byte[] useBuffer = new byte[(int) file.length()];
                in.read(useBuffer);
                in.close();

                returnstring = new String(useBuffer);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

        }
        return returnstring;

    }


    /**
     * filepath is used on its own, not resolved against folder. Returns null when folder is not a
     * directory; otherwise returns the File, whether or not it was created.
     */
    public static File makeFile(File folder, String filepath) {

        File file = null;

        if (folder.isDirectory()) {
            file = new File(filepath);
            if (file.exists() == false) {
                Log.i(TAG, "!file.exists");
                boolean created = false;
                try {

                    // 파일이 없어서 파일을 생성하면 true, 파일이 존재해서 생성하지 않으면 false를 리턴한다.
                    created = file.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    Log.i(TAG, "파일생성 여부 = " + created);
                }
            } else {
                Log.i(TAG, "file.exists");
            }
        }

        return file;
    }
}
