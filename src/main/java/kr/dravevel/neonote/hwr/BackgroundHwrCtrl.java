/*
 * Runs handwriting recognition on note pages in the background, but only for users whose OCR
 * preference is on. Pages waiting for recognition sit in the shared static stack updatingContents.
 * addTranscribe and addBookTranscribe push pages onto it and notify its monitor. TranscribeTask
 * first loads the pending pages from the database, then pops each page, reads its strokes, runs
 * HwrCtrl.analyzeSync and writes the result through NoteStore.Transcribe. When the stack is empty
 * the task waits on the stack, and cancel sets the task's flag and notifies the stack so that a
 * waiting loop wakes and returns.
 */
package kr.dravevel.neonote.hwr;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Stack;

import kr.dravevel.neonote.model.NNStroke;
import kr.dravevel.neonote.provider.NoteStore;
import kr.dravevel.neonote.util.PrefHelper;
import kr.dravevel.sdk.util.NLog;

public class BackgroundHwrCtrl {

    /**
     * Lazily created singleton. Only the context passed to the first getInstance call is kept.
     */
    private static BackgroundHwrCtrl mBackgroundHwrCtrl = null;

    private Context context;
    private TranscribeTask mTranscribeTask;

    /**
     * Bound to the main looper, so the database query in addBookTranscribe runs on the main
     * thread.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Work queue and lock shared by every caller and the task. As a stack it is LIFO: the page
     * added last is recognized first.
     */
    public static Stack<HwrPageInfo> updatingContents = new Stack<HwrPageInfo>();

    public BackgroundHwrCtrl(Context context) {
        this.context = context;
    }

    /**
     * Later calls return the existing instance and ignore their context argument.
     */
    public static BackgroundHwrCtrl getInstance(Context context) {
        if (mBackgroundHwrCtrl == null)
            mBackgroundHwrCtrl = new BackgroundHwrCtrl(context);

        return mBackgroundHwrCtrl;
    }

    public void startBackgroundTranscribe() {

        if (!PrefHelper.getInstance(context).getOCRUser()) {
            return;
        }

        NLog.d("BackgroundHwrCtrl startBackgroundTranscribe start");

        // Each call replaces mTranscribeTask, so cancel reaches only the most recently started
        // task.
        mTranscribeTask = new TranscribeTask();
        // On API 11 and later the long-running loop goes to the thread pool, so it does not hold
        // up other AsyncTasks that queue on the serial executor.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            mTranscribeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        else
            mTranscribeTask.execute(new Void[0]);
    }

    /**
     * Only raising the flag would leave a task blocked in wait(). The notify wakes it, and the
     * loop then sees isCancel and returns. The method does nothing if no task was ever started.
     */
    public void cancel() {

        if (mTranscribeTask == null)
            return;

        mTranscribeTask.cancel();

        try {
            synchronized (updatingContents) {
                updatingContents.notify();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void addBookTranscribe(final long bookId) {

        if (!PrefHelper.getInstance(context).getOCRUser()) {
            return;
        }

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Every page the query returns goes through addTranscribe, which skips duplicates
                // and wakes the task.
                ArrayList<HwrPageInfo> pageInfos = NoteStore.Transcribe.getNeedToTranscribePages(context.getContentResolver(), bookId);
                for (HwrPageInfo info: pageInfos) {
                    addTranscribe(info);
                }

            }
        });
    }

    public void addTranscribe(HwrPageInfo info) {

        if (!PrefHelper.getInstance(context).getOCRUser()) {
            return;
        }

        try {
            synchronized (updatingContents) {

                // The duplicate test uses contains, so it depends on how HwrPageInfo defines
                // equality.
                if (updatingContents.contains(info))
                    return;

                updatingContents.add(info);
                // Notifies only when the stack has gone from empty to one entry. That is the only
                // state in which the task can be waiting.
                if (updatingContents.size() == 1)
                    updatingContents.notify();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * With bookId -1 the stack is kept and every queried page is appended without a duplicate
     * check. With any other id the stack is cleared first and the query results are added while
     * skipping duplicates.
     */
    private void checkUpdateListFormDB(long bookId) {

        if (bookId != -1) {
            try {
                synchronized (updatingContents) {
                    updatingContents.clear();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        ArrayList<HwrPageInfo> pageInfos = NoteStore.Transcribe.getNeedToTranscribePages(context.getContentResolver(), bookId);

        try {
            synchronized (updatingContents) {

                if (bookId == -1)
                    updatingContents.addAll(pageInfos);
                else {
                    for (HwrPageInfo info : pageInfos) {
                        if (!updatingContents.contains(info))
                            updatingContents.add(info);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private class TranscribeTask extends AsyncTask<Void, Integer, Void> {

        /**
         * Set in onPreExecute and cleared in onPostExecute. While doInBackground runs, the loop
         * ends only through the isCancel returns.
         */
        public boolean alive = false;
        /**
         * Volatile because cancel writes it from another thread while the worker loop reads it.
         */
        public volatile boolean isCancel = false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            isCancel = false;
            alive = true;
        }

        @Override
        protected Void doInBackground(Void... params) {

            NLog.d("BackgroundHwrCtrl TranscribeTask start");

            // Initial fill: the whole pending list from the database is appended to whatever is
            // already queued.
            checkUpdateListFormDB(-1);
            NLog.d("BackgroundHwrCtrl TranscribeTask updatingContents:" + updatingContents.size());

            while (alive) {

                if (isCancel) {
                    return null;
                }

                ArrayList<NNStroke> strokeList = null;

                if (!updatingContents.isEmpty()) {

                    HwrPageInfo info = updatingContents.pop();
                    NLog.d("BackgroundHwrCtrl TranscribeTask start info:bookId "+ info.bookId+",pageNumber "+ info.pageNumber+", pageId "+ info.pageId+",isActivatedNote "+ info.isActivatedNote);

                    try {
                        // The page has no database id yet. The id is resolved from the active
                        // notebook's _id and the page number, then stored back into info.pageId so
                        // the later update targets that row. If the lookup fails, strokeList stays
                        // null and the page is skipped.
                        if (info.pageId == -1 && info.isActivatedNote) {

                            HashMap<String, Long> noteInfoMap = NoteStore.Notebooks.getActiveNotebookInfo(context, info.bookId);
                            if (noteInfoMap != null && noteInfoMap.containsKey("_id")) {

                                long noteDbId = noteInfoMap.get("_id");
                                long pageDbId = NoteStore.Pages.getPageId(context.getContentResolver(), noteDbId, info.bookId, info.pageNumber);
                                NLog.d("BackgroundHwrCtrl TranscribeTask pageDbId " + pageDbId);
                                if (pageDbId != -1) {
                                    info.pageId = pageDbId;
                                    strokeList = NoteStore.Strokes.getStrokes(context.getContentResolver(), info.pageId);
                                }
                            }
                        }
                        else {
                            strokeList = NoteStore.Strokes.getStrokes(context.getContentResolver(), info.pageId);
                        }
                    } catch (InterruptedException e) {

                        e.printStackTrace();
                    }

                    if (strokeList != null && strokeList.size() > 0) {

                        ArrayList<NNStroke> inputNNStroke = new ArrayList<>();
                        NNStroke stroke;
                        for (int k = 0, size = strokeList.size(); k < size; k++) {
                            stroke = strokeList.get(k);
                            // Strokes of type 2 are left out of the recognizer input.
                            if (stroke.type != 2) {
                                inputNNStroke.add(stroke);
                            }
                        }

                        HwrResult result = null;
                        try {
                            // If analyzeSync throws, result stays null and nothing is written for
                            // this page.
                            result = HwrCtrl.getInstance().analyzeSync(context, PrefHelper.getInstance(context).getHwrUsingLang(), inputNNStroke, info.bookId, info.pageNumber);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        if (result != null) {
                            NoteStore.Transcribe.updateTranscribeContents(context.getContentResolver(), info.pageId, result, result.getRecognizeTextResult().allWordCandidate);
                        }
                    }

                    NLog.d("BackgroundHwrCtrl TranscribeTask end info:bookId "+ info.bookId+",pageNumber "+ info.pageNumber+", pageId "+ info.pageId+",isActivatedNote "+ info.isActivatedNote);

                    // Cancellation is checked after each page, so a page already being recognized
                    // always finishes first.
                    if (isCancel) {
                        return null;
                    }

                    if (updatingContents.isEmpty()) {
                        try {
                            synchronized (updatingContents) {
                                // The state is checked again under the lock. If a page was added
                                // or cancel was called after the unlocked check, the loop does not
                                // block waiting for a notify that has already happened.
                                if (updatingContents.isEmpty() && !isCancel)
                                    updatingContents.wait();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                else {
                    try {
                        synchronized (updatingContents) {
                            // Same guarded wait, used when the loop finds nothing to pop at the
                            // top of an iteration.
                            if (updatingContents.isEmpty() && !isCancel)
                                updatingContents.wait();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }


            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            alive = false;
        }

        public boolean isAlive() {
            return alive;
        }

        /**
         * Sets only the loop flag. AsyncTask's own cancel is not invoked, so onPostExecute still
         * runs when the loop returns.
         */
        public void cancel() {
            isCancel = true;
            NLog.d("BackgroundHwrCtrl onCancelled");
        }
    }

}
