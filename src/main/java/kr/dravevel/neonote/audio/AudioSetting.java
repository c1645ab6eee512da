/*
 * Shared audio constants: broadcast action and extra names, and the recording format of 16-bit
 * mono PCM at 11025 Hz, which AudioConverter repeats in its WAV header. dx, dy and dotscale are
 * mutable statics.
 */
package kr.dravevel.neonote.audio;

import android.media.AudioFormat;

public class AudioSetting {
    /**
     * Extra key for a status code; FileCtrl.getTimeGap sends -2L under it with AUDIO_ACTION when
     * free storage is too small.
     */
    public static final String AUDIO_STATUS = "AUDIO_STATUS";
    public static final String AUDIO_AMP_STATUS = "amplitude";

    public static String AUDIO_ACTION = "kr.dravevel.neonote.broadcast.action.audio";
    public static String AUDIO_ACTION_RECORD_FAIL = "kr.dravevel.neonote.broadcast.action.record_fail";
    public static String AUDIO_AMP = "kr.dravevel.neonote.broadcast.amplitude";
    public static final int AUDIO_ENCODING = AudioFormat.ENCODING_PCM_16BIT;
    public static final int FREQUENCY = 11025;
    public static final int OUT_FREQUENCY = 11025;
    public static final int CHANNEL_CONTIGURATION = AudioFormat.CHANNEL_CONFIGURATION_MONO;
    public static final int  CUSTOM_FREQ_SOAP = 1;
    public static float dx;
    public static float dy;
    public static float dotscale;

}
