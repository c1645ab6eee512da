/*
 * Records microphone audio to an AAC file in MPEG-4 as a started service, taking the page and
 * notebook ids from the start intent. While recording, a polling thread posts a message to
 * mHandler every 300 ms, and mHandler broadcasts the recorder's current peak amplitude. The
 * notification's stop button sends a RECSTOP broadcast, which the receiver registered in onCreate
 * turns into a stopRec call. stopRec releases the recorder and announces the stop with a sticky
 * broadcast. If the recording ended normally, a worker thread then links the file as a voice memo
 * to each page in its time range. onCreate also installs an uncaught-exception handler that stops
 * recording before passing the exception on, and onDestroy restores the previous handler.
 */
package kr.dravevel.neonote.audio;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.widget.RemoteViews;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import kr.dravevel.neonote.R;
import kr.dravevel.neonote.model.NNNotebook;
import kr.dravevel.neonote.model.NNPage;
import kr.dravevel.neonote.provider.NoteStore;
import kr.dravevel.sdk.util.NLog;

public class RecorderCtrlService extends Service {
    //===== Defines ===============================================================================
    private static final String TAG = "NeoNote/RecorderCtrl";
    //===== Public  ==========
    public static boolean isRecording = false;
    public static long startTime = -1;
    /**
     * A non-null recorder means a recording is in progress: startRec does nothing while it is set,
     * and stopRec clears it.
     */
    MediaRecorder recorder;
    //===== Private ===========
    private File mRecordingFile = null;
    private RecordAudio recordTask;
    private boolean stopFlage = false;
    private int startID;
    private final int Noti_ID = 157;
    private static final String NOTI_CHANNEL = "voice_memo";
    /**
     * Wall-clock start of the current recording in milliseconds; it prefixes the file name and
     * goes out with every amplitude broadcast as AUDIO_STATUS.
     */
    private long m_startTime = -1;
    //===== Handlers ==========
    BroadcastReceiver stopbuttonBroadcastReceiver = null;
    Thread thread;
    /**
     * Loop flag for the polling thread; stopRec clears it, so the loop ends within one 300 ms
     * sleep.
     */
    boolean threadOn = false;
    /**
     * Page id from the start intent, -1 if absent; stopRec always links the memo to this page,
     * even when the time-range query does not return it.
     */
    private long m_pageDBId;
    private long m_notebookId;
    // Polls the recorder's amplitude and broadcasts it while recording
    @SuppressLint("HandlerLeak")
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(final Message msg) {
            // The null check drops any message that arrives after stopRec released the recorder,
            // because the poll thread can post one last message after threadOn is cleared.
            if (msg.what == 0 && recorder != null) {
                int amp = recorder.getMaxAmplitude();
                NLog.d("RecorderCtrlService amp=" + amp);

                Intent ampIntent = new Intent(AudioSetting.AUDIO_AMP);
                ampIntent.putExtra("amplitude", amp);
                ampIntent.putExtra("AUDIO_STATUS", m_startTime);
                sendBroadcast(ampIntent);
            }
        }
    };
    /**
     * Default handler saved in onCreate, chained to on a crash and restored in onDestroy.
     */
    private Thread.UncaughtExceptionHandler mUncaughtExceptionHandler;

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null allows starting only, not binding, so control arrives through
        // onStartCommand and broadcasts.
        return null;
    }

    public void startRec() {
        if (recorder == null) {

            // With a start time of 12345, createTempFile names the file 12345_ plus a unique
            // random part plus .m4a in the audio directory, so two starts in the same millisecond
            // still get separate files.
            m_startTime = System.currentTimeMillis();
            String str = m_startTime + "";

            File mPootpath = FileCtrl.getAudioFile(getApplicationContext());

            try {
                mRecordingFile = File.createTempFile(str + "_", ".m4a", mPootpath);
            } catch (IOException e) {
                throw new RuntimeException("Couldn't create file on SD card", e);
            }

            // MediaRecorder requires this order: source, output format, encoder, output file, then
            // prepare; setting them out of order throws IllegalStateException.
            recorder = new MediaRecorder();
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);

            recorder.setOutputFile(mRecordingFile.getAbsolutePath());
            // A failed prepare is only logged here; start then throws IllegalStateException, which
            // the next block handles.
            try {
                recorder.prepare();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            boolean iserror = false;

            try {
                recorder.start();
            } catch (IllegalStateException e) {
                e.printStackTrace();
                // On failure the recorder is released and nulled so a later startRec can try
                // again; no notification is shown and no poll thread is started.
                Intent errorIntent = new Intent(AudioSetting.AUDIO_ACTION_RECORD_FAIL);
                sendBroadcast(errorIntent);
                recorder.release();
                recorder = null;
                iserror = true;
            }

            if (!iserror) {
                NLog.d(TAG, "NeoNote/RecorderCtrlStart REC");
                startNotification();

                NLog.d(TAG, "NeoNote/RecorderCtrl " + mRecordingFile.getAbsolutePath());
                NLog.d(TAG, "NeoNote/RecorderCtrl " + m_pageDBId);

                threadOn = true;
                // A Handler built with no Looper uses the thread that created it, here the
                // service's main thread, so getMaxAmplitude and the broadcasts run there; this
                // thread only paces them.
                thread = new Thread(new Runnable() {

                    @Override
                    public void run() {
                        while (threadOn) {
                            Message msg = Message.obtain();
                            msg.what = 0;
                            mHandler.sendMessage(msg);
                            try {
                                thread.sleep(300);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
                thread.start();
            }
        }
    }

    public void stopRec() {
        // Cleared before the null check so polling stops even if recording never started.
        threadOn = false;
        if (recorder == null) return;
        boolean stopped = true;
        try {
            recorder.stop();
        } catch (RuntimeException e) {
            // No audio was written yet, so the output file holds no valid recording.
            NLog.e(TAG, e);
            stopped = false;
        }
        // Release runs whether or not stop succeeded, freeing the microphone in both cases.
        recorder.release();
        recorder = null;
        Intent ampIntent = new Intent(AudioSetting.AUDIO_ACTION);
        ampIntent.putExtra("AUDIO_STATUS", -1L);
        // Sticky, so a receiver registered after the stop still reads status -1.
        sendStickyBroadcast(ampIntent);

        NLog.d(TAG, "NeoNote/RecorderCtrlStop REC");
        stopNotification();
        if (!stopped) {
            mRecordingFile.delete();
            return;
        }

        // Copied into finals because the worker may run after a new startRec has replaced
        // mRecordingFile and m_pageDBId.
        final File recordingFile = mRecordingFile;
        final long pageDBId = m_pageDBId;
        new Thread(new Runnable() {
            @Override
            public void run() {
                long[] timeStamp;
                // The two values FileCtrl derives from the file give the window used both for the
                // page query and for the duration.
                timeStamp = FileCtrl.getTime(recordingFile, getApplicationContext());
                ArrayList<Long> pageList = new ArrayList<Long>();
                pageList = NoteStore.Pages.getPageIdsInRange(getContentResolver(), timeStamp[0], timeStamp[1]);
                // Ensures the starting page is linked exactly once, whether or not the query
                // returned it.
                if (!pageList.contains(pageDBId)) {
                    pageList.add(pageDBId);
                }
                // Each page gets a memo row pointing at the same file and a history entry; for a
                // window covering three pages this adds three memo rows and three history entries.
                for (int i = 0; i < pageList.size(); i++) {
                    NoteStore.VoiceMemos.addVoiceMemo(getContentResolver(), recordingFile.getAbsolutePath(), pageList.get(i));
                    NNPage page = NoteStore.Pages.getPage(getContentResolver(), pageList.get(i), false);

                    NNNotebook note = NoteStore.Notebooks.getNote(getContentResolver(), page.notebook_id);
                    int[] pageArray = new int[1];
                    pageArray[0] = page.page_number;
                    String duration = FileCtrl.secToTimeFormat((int) (timeStamp[1] - timeStamp[0]));
                    NoteStore.History.addRecordHistory(RecorderCtrlService.this, note.name, pageArray, pageList.get(i),
                            page.notebook_id, duration);
                }
            }
        }).start();
    }

    @SuppressLint("NewApi")
    private void startNotification() {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        Intent intent = new Intent("kr.dravevel.neonote.broadcast.action.rendering_page_start");
        intent.putExtra("kr.dravevel.neonote.broadcast.extra.notebook_id", m_notebookId);
        intent.putExtra("kr.dravevel.neonote.broadcast.extra.page_id", m_pageDBId);
        // Tapping the notification broadcasts a request to render the recorded page;
        // FLAG_UPDATE_CURRENT replaces the extras of an earlier pending intent with the same
        // action and request code.
        PendingIntent pi = PendingIntent.getBroadcast(getApplication(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        int icon;
        if (Build.VERSION.SDK_INT >= 21) {
            icon = R.drawable.ic_notification_silhouette_40px;
        } else icon = R.drawable.ic_notification;

        // From API 26 a notification is shown only on a channel.
        Notification.Builder builder = new Notification.Builder(this);
        if (Build.VERSION.SDK_INT >= 26) {
            // Creating a channel whose id already exists does nothing, so calling this on every
            // start is harmless; low importance means no sound.
            nm.createNotificationChannel(new NotificationChannel(NOTI_CHANNEL, getString(R.string.vmn_content_title), NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(this, NOTI_CHANNEL);
        }
        final Notification noti = builder
                .setSmallIcon(icon)
                .setTicker(getString(R.string.vmn_ticker))
                .setContentTitle(getString(R.string.vmn_content_title))
                .setContentText(getString(R.string.vmn_content_text))
                .setWhen(System.currentTimeMillis())
                .setContentIntent(pi)
                .build();

        // This action has its own pending intent because it differs from the content intent, even
        // with the same request code 0; onCreate's receiver handles it.
        Intent intent2 = new Intent("android.intent.action.RECSTOP");
        PendingIntent pi2 = PendingIntent.getBroadcast(getApplication(), 0, intent2, PendingIntent.FLAG_UPDATE_CURRENT);

        RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.view_notification);
        if (Build.VERSION.SDK_INT >= 21) {
            contentView.setImageViewResource(R.id.btn_stop_voice_meno, R.drawable.btn_page_bottom_vm_stop_bk);
            contentView.setTextColor(R.id.noty_textview, 0xFF000000);
            contentView.setTextColor(R.id.textView1, 0xFF000000);
        }
        contentView.setOnClickPendingIntent(R.id.btn_stop_voice_meno, pi2);
        // The custom layout with the stop button replaces the builder's standard content view.
        noti.contentView = contentView;

        // The fixed id lets stopNotification cancel this same notification.
        nm.notify(Noti_ID, noti);
    }

    private void stopNotification() {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        nm.cancel(Noti_ID);
    }

    @Override
    public void onCreate() {
        // Saved before replacement so the new handler can chain to it and onDestroy can put it
        // back.
        mUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new UncaughtExceptionHandlerApplication());
        super.onCreate();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.intent.action.RECSTOP");

        stopbuttonBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context arg0, Intent intent) {
                RecorderCtrlService.this.stopRec();
                NLog.d(TAG, "NeoNote/RecorderCtrlNotification Stop Button Click");
            }
        };
        // Registered for the service's whole lifetime and unregistered in onDestroy.
        registerReceiver(stopbuttonBroadcastReceiver, intentFilter);

        NLog.d(TAG, "onCreate");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        NLog.i(TAG, "NeoNote/RecorderCtrl onStartCommand: " + flags + " / " + startId);

        startID = startId;
        if (stopFlage) return Service.START_NOT_STICKY;

        try {
            // A null intent throws here and is caught, which keeps the ids from the previous
            // start.
            m_pageDBId = intent.getLongExtra("pageDBId", -1);
            m_notebookId = intent.getLongExtra("notebookId", -1);
            NLog.d(TAG, "NeoNote/RecorderCtrl notebookId: " + m_notebookId + "  Page DB ID: " + m_pageDBId);
        } catch (Exception e) {
            NLog.e(TAG, e);
        }

        // If a recording is already running, startRec ignores the call, so a repeated start only
        // changes the ids that stopRec will use.
        startRec();

        // The system will not recreate the service after killing it, so an interrupted recording
        // is not resumed.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Destroying the service finishes the recording and links it, as a stop-button press
        // would.
        stopRec();
        unregisterReceiver(stopbuttonBroadcastReceiver);
        Thread.setDefaultUncaughtExceptionHandler(mUncaughtExceptionHandler);
        NLog.d(TAG, "NeoNote/RecorderCtrl onDestroy");
    }

    private class RecordAudio extends AsyncTask<Void, Integer, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            isRecording = true;
            try {
                DataOutputStream dos = new DataOutputStream(
                        new BufferedOutputStream(new FileOutputStream(mRecordingFile, true)));
                int frequency = 11025;
                int channelConfiguration = AudioFormat.CHANNEL_CONFIGURATION_MONO;
                int audioEncoding = AudioFormat.ENCODING_PCM_16BIT;

                int bufferSize = AudioRecord.getMinBufferSize(frequency,
                        channelConfiguration, audioEncoding);

                AudioRecord audioRecord = new AudioRecord(
                        MediaRecorder.AudioSource.MIC, frequency,
                        channelConfiguration, audioEncoding, bufferSize);

                short[] buffer = new short[bufferSize];
                audioRecord.startRecording();

                while (isRecording) {
                    int bufferReadResult = audioRecord.read(buffer, 0,
                            bufferSize);
                    int amp = 0;
                    for (int i = 0; i < bufferReadResult; i++) {
                        dos.writeShort(buffer[i]);
                        amp += Math.abs(buffer[i]);
                    }
                    Intent ampIntent = new Intent(AudioSetting.AUDIO_AMP);
                    ampIntent.putExtra("amplitude", amp);
                    sendBroadcast(ampIntent);
                }
                audioRecord.stop();
                dos.close();
            } catch (Throwable t) {
                NLog.d(TAG, "NeoNote/RecorderCtrl Audio recoding Error");
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            NLog.d(TAG, "NeoNote/RecorderCtrl record Tast End");
        }
    }

    class UncaughtExceptionHandlerApplication implements Thread.UncaughtExceptionHandler {
        @Override
        public void uncaughtException(Thread thread, Throwable ex) {
            // Stopping first finalizes or removes the recording before the exception reaches the
            // handler that was the default before onCreate.
            NLog.d("onTerminate");
            stopRec();
            mUncaughtExceptionHandler.uncaughtException(thread, ex);
        }
    }
}
