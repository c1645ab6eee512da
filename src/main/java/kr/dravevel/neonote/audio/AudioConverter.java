/*
 * Converts raw .pcm recordings in the app's audio folder into .wav files that sit beside them.
 * doConvert lists the .pcm files and nulls out those whose base name already has a .wav. It then
 * hands the array to the array overload of convertFileToWav, which converts each remaining entry
 * and reports progress to an optional, weakly held listener. The single-file overload writes a
 * 44-byte RIFF header for 16-bit mono at 11025 Hz, then copies the samples with each byte pair
 * swapped. On an IOException the partial .wav is deleted, so a later run tries that file again.
 */
package kr.dravevel.neonote.audio;

import android.content.Context;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.HashSet;

import kr.dravevel.neonote.provider.DatabaseUpdates;

public class AudioConverter {
    String TAG = "[NeoNote/AudioConverter]";
    File AudioFolder = null;
    /**
     * Held weakly so the converter does not keep the listener alive; getListener yields null once
     * it has been collected.
     */
    private WeakReference<DatabaseUpdates.IDatabaseUpdateProgress> mListenerRef = null;

    public void doConvert(Context context, DatabaseUpdates.IDatabaseUpdateProgress listener) {
        // getAudioFile creates the folder when it is missing, so the exists check below only
        // returns early if that creation failed.
        AudioFolder = FileCtrl.getAudioFile(context);
        if (listener != null) {
            mListenerRef = new WeakReference<>(listener);
        }


        if (AudioFolder.exists()) {
            Log.d(TAG, "file exists");
        }else{
            Log.d(TAG, "file don't exists");
            return;
        }

        File[] convertFiles = AudioFolder.listFiles(new FilenameFilter() {
            public boolean accept(File directory, String filename) {
                return filename.endsWith(".pcm");
            }
        });

        // With no .pcm files there is nothing to do, and the .wav listing is not needed.
        if(convertFiles.length == 0) return;

        File[] wavFiles = AudioFolder.listFiles(new FilenameFilter() {
            public boolean accept(File directory, String filename) {
                return filename.endsWith(".wav");
            }
        });

        // Base names of existing .wav files, e.g. 123_x.wav gives 123_x, compared against .pcm
        // names stripped the same way.
        HashSet<String> wavNames = new HashSet<String>();
        for(File file: wavFiles){
            wavNames.add(file.getName().replace(".wav",""));
        }

        // skip pcm files that already have a converted wav
        for(int idx = 0; idx < convertFiles.length ; idx ++) {
            if (wavNames.contains(convertFiles[idx].getName().toString().replace(".pcm", ""))){
                // A null entry marks a file as already converted; the array overload skips nulls
                // but still counts them in the total it reports.
                convertFiles[idx] = null;
            }
        }
        convertFileToWav(convertFiles);
    }

    /**
     * Null both when no listener was given and when the weakly held one has been collected.
     */
    private DatabaseUpdates.IDatabaseUpdateProgress getListener() {
        return (mListenerRef != null) ? mListenerRef.get() : null;
    }

    private void convertFileToWav(File[] pcmFils) {
        for (int i = 0; i < pcmFils.length; i++) {
            if (pcmFils[i] != null){
                convertFileToWav(pcmFils[i]);
                if (getListener() != null) {
                    // Reports the array index and the full array length, so skipped entries still
                    // count; for three files with the middle one skipped, the calls carry (0,3)
                    // and (2,3).
                    getListener().onProgress(i, pcmFils.length);
                }
                Log.d(TAG, " Converting = " + (i+1) + "/" + pcmFils.length);
            }
        }
    }

    private void convertFileToWav(File pcmFile) {
        long startTime = System.currentTimeMillis();

        DataInputStream myInput = null;
        FileOutputStream myOutput = null;
        File Output = null;
        try {
            //pcm파일을 읽기위해 생성
            myInput = new DataInputStream(new BufferedInputStream(new FileInputStream(pcmFile)));

            // Every ".pcm" in the path becomes ".wav", so the output lands in the same folder
            // under the base name doConvert checks.
            String fileAddr = pcmFile.getAbsolutePath().replace(".pcm", ".wav");

            //wav파일 생성
            Output = new File(fileAddr);
            if (Output.exists()) {
                Output.delete();
            }

            myOutput = new FileOutputStream(Output);

            //wav파일 헤더에 쓰기 위한 변수들
            //자세한건 WAV파일 포맷을 참조할것.
            long mySubChunk1Size = 16;
            int myFormat = 1;
            long myChannels = 1;
            // Fixed at 16-bit mono 11025 Hz, the same values as AudioSetting.FREQUENCY,
            // AUDIO_ENCODING and CHANNEL_CONTIGURATION.
            long mySampleRate = 11025;
            // Bytes per second: 11025 * 1 * 16 / 8 = 22050; block align is 2 bytes per sample
            // frame.
            long myByteRate = mySampleRate * myChannels * 16 / 8;
            int myBlockAlign = (int) (myChannels * 16 / 8);

            // The whole .pcm length is taken as sample data; the RIFF size adds the 36 header
            // bytes after that field, so 22050 data bytes give 22086.
            long myDataSize = pcmFile.length();
            long myChunk2Size = myDataSize * myChannels * 16 / 8;
            long myChunkSize = 36 + myDataSize;
            Log.d(TAG, "myDataSize =" + myDataSize + " myChunk2Size = " + myChunk2Size + " myChunkSize = " + myChunkSize);

            BufferedOutputStream bufOut = new BufferedOutputStream(myOutput);
            DataOutputStream mDataOut = new DataOutputStream(bufOut);

            // Numeric fields go through intToByteArray and shortToByteArray because WAV needs
            // little-endian, while DataOutputStream's writeInt and writeShort are big-endian.
            mDataOut.writeBytes("RIFF");
            mDataOut.write(intToByteArray((int) (myChunkSize)), 0, 4);
            mDataOut.writeBytes("WAVE");
            mDataOut.writeBytes("fmt ");
            mDataOut.write(intToByteArray((int) mySubChunk1Size), 0, 4);
            mDataOut.write(shortToByteArray((short) myFormat), 0, 2);
            mDataOut.write(shortToByteArray((short) myChannels), 0, 2);
            mDataOut.write(intToByteArray((int) mySampleRate), 0, 4);
            mDataOut.write(intToByteArray((int) myByteRate), 0, 4);
            mDataOut.write(shortToByteArray((short) myBlockAlign), 0, 2);
            // Bits per sample.
            mDataOut.write(shortToByteArray((short) 16), 0, 2);
            mDataOut.writeBytes("data");
            mDataOut.write(intToByteArray((int) myDataSize), 0, 4);

            byte[] mBt = new byte[1024];
            //Wav파일의 Data부분에 pcm 데이터를 차례대로 넣는다.
            while (myInput.available() > 0) {
                int myReadCount = myInput.read(mBt);
                // Each 16-bit sample has its two bytes swapped before writing; an odd final byte
                // is left as read, since byteRotate handles only whole pairs.
                AudioUtil.byteRotate(mBt, myReadCount);
                mDataOut.write(mBt, 0, myReadCount);
            }

            //마무리
            mDataOut.flush();
            // Closing the data stream also closes the buffered and file streams beneath it.
            mDataOut.close();
            myInput.close();
        } catch (IOException e) {
            // The partial .wav is deleted after its stream is closed, so doConvert finds no .wav
            // next time and converts this file again.
            e.printStackTrace();
            closeQuietly(myOutput);
            if (Output != null) {
                Output.delete();
            }
        } finally {
            closeQuietly(myInput);
            closeQuietly(myOutput);
        }

        long endTime = System.currentTimeMillis() - startTime;
        Log.d(TAG, "Converting Time = " + endTime);
    }

    /**
     * Swallows any IOException and ignores null, so streams that were never opened can be passed.
     */
    private static void closeQuietly(Closeable c) {
        if (c == null) return;
        try {
            c.close();
        } catch (IOException ignored) {
        }
    }

    /**
     * Little-endian: 22050 (0x5622) becomes the bytes 0x22, 0x56, 0x00, 0x00.
     */
    private static byte[] intToByteArray(int value) {
        byte[] b = new byte[4];
        b[0] = (byte) (value & 0xFF);
        b[1] = (byte) ((value >> 8) & 0xFF);
        b[2] = (byte) ((value >> 16) & 0xFF);
        b[3] = (byte) ((value >> 24) & 0xFF);
        return b;
    }

    /**
     * Little-endian low 16 bits: 16 gives 0x10, 0x00 and -1 gives 0xFF, 0xFF.
     */
    public static byte[] shortToByteArray(short value) {
        int retVal = value;
        byte[] buf = new byte[2];
        buf[0] = (byte) (retVal & 0xff);
        retVal >>>= 8;
        buf[1] = (byte) (retVal & 0xff);
        return buf;
    }

}
