/*
 * Downloads offline pen data note by note and stores its strokes in the note database. start()
 * queues OfflineNote requests; the request thread asks the pen for the data of the note at the
 * head of the queue, then waits. Pen callbacks pass each saved file to onCreateFile, which queues
 * it for the process thread, and strokes from newer pens arrive directly through
 * processDataProtocol2. Both routes group strokes by page, bulk-insert them and queue the notebook
 * for background handwriting recognition. onFinishDownload sends planner strokes to calendar OCR,
 * reports analytics, removes the finished note and wakes the request thread; launch() must run
 * before start(), and destroy() stops both threads.
 */
package kr.dravevel.neonote.offline;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.util.SparseArray;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Queue;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import kr.dravevel.neonote.NeoNoteApplication;
import kr.dravevel.neonote.hwr.BackgroundHwrCtrl;
import kr.dravevel.neonote.model.PenInfo;
import kr.dravevel.neonote.one.OneNoteCtrl;
import kr.dravevel.neonote.provider.NoteProvider;
import kr.dravevel.neonote.provider.NoteStore;
import kr.dravevel.neonote.service.SymbolChecker;
import kr.dravevel.neonote.util.CommonUtils;
import kr.dravevel.neonote.util.PrefHelper;
import kr.dravevel.sdk.ink.structure.Dot;
import kr.dravevel.sdk.ink.structure.DotType;
import kr.dravevel.sdk.ink.structure.Stroke;
import kr.dravevel.sdk.metadata.MetadataCtrl;
import kr.dravevel.sdk.pen.PenCtrl;
import kr.dravevel.sdk.pen.bluetooth.lib.ProtocolNotSupportedException;
import kr.dravevel.sdk.pen.offline.OfflineFile;
import kr.dravevel.sdk.pen.offline.OfflineFileParser;
import kr.dravevel.sdk.util.NLog;

public class OfflineCtrl {

	/**
	 * Per-note counters for one analytics event: start() creates one per requested note,
	 * notifyProgress fills fileSize, processData fills strokeCount and the page list, and
	 * onFinishDownload reads them and clears the list.
	 */
	public class OfflineNoteForAnalytics {
		public int section_id;
		public int owner_id;
		public int note_id;
		public long fileSize = 0;
		public long strokeCount = 0;
		public String notePagesNum = "";

		public OfflineNoteForAnalytics(int section_id, int owner_id, int note_id) {
			this.section_id = section_id;
			this.owner_id = owner_id;
			this.note_id = note_id;
		}
	}

	public interface OfflineListener {
		void onSealComplete();
	}

	/**
	 * At launch, addIncompleteFile picks up .pen and .zip files left in the offline folder; a file
	 * that fails to parse gets .err appended, so it no longer matches either extension.
	 */
	public static final String EXT_PEN = ".pen";
	public static final String EXT_ZIP = ".zip";
	public static final String EXT_ERR = ".err";

	/**
	 * A progress broadcast is sent only when the percentage is a multiple of this value, so with 1
	 * every changed percentage is sent.
	 */
	public static final int NOTICE_MIN_GAP = 1;    // 오프라인 데이터 수신 시 일정 간격으로 일정 범위만큼 진행률을 수신값을 받기 위한 간격 조절 값
	final static int DOT_CAPACITY = 500;

	/**
	 * The head of this queue is the note being downloaded; it stays queued until onFinishDownload
	 * polls it. The queue object is also the monitor the request thread waits on.
	 */
	private Queue<OfflineNote> mRequestQueue = null;
	private OfflineRequestThread mOfflineRequestThread;

	/**
	 * Downloaded files waiting to be parsed; this queue object is also the monitor the process
	 * thread waits on.
	 */
	private Queue<OfflineNote.OfflineDataFile> mProcessQueue = null;
	private ArrayList<OfflineNoteForAnalytics> mOfflineNoteForAnalyticsList = null;

	private OfflineProcessThread mOfflineProcessThread;

	private Context context;

	public OfflineListener listener;

	/**
	 * Written under noteLock; null means no note download is active, and onChangeDownloadStatus
	 * and onFinishDownload check it.
	 */
	private OfflineNote currentNote = null;
	private Object noteLock = new Object();

	/**
	 * isWorking is true while the process thread is handling files. isDownloadFinish is cleared by
	 * onDownloadStart and set by onFinishDownload; together they decide which side sends the
	 * content change notifications.
	 */
	private boolean isWorking = false;
	private boolean isDownloadFinish = true;

	// //////////////////////////////////////////////////
	// Calendar
	// //////////////////////////////////////////////////
	private ArrayList<Stroke> mOfflineMoleskinePlannerStroke = new ArrayList<Stroke>();
	/**
	 * Planner strokes are collected here by processData across a download and handed to calendar
	 * OCR in onFinishDownload.
	 */
	private ArrayList<Stroke> mOfflineMoleskinePlannerProStroke = new ArrayList<Stroke>();

	// add for N Planner
	private ArrayList<Stroke> mNPlanner2018Stroke = new ArrayList<Stroke>();

	// add for NC Planner 2019
	private ArrayList<Stroke> mOfflineNCPlanner2019Stroke = new ArrayList<Stroke>();

	private int prevNoteId = -1;

	private Tracker mTracker;

	// //////////////////////////////////////////////////
	public OfflineCtrl(Context context, OfflineListener listener) {
		this.context = context;
		this.listener = listener;

		targets = new SparseArray<TreeMap<Long, Long>>();

		mRequestQueue = new ConcurrentLinkedQueue<OfflineNote>();
		mProcessQueue = new ConcurrentLinkedQueue<OfflineNote.OfflineDataFile>();

		mTracker = NeoNoteApplication.getDefaultTracker();

		NLog.d("[OfflineTask] OfflineCtrl startup.");
	}

	/**
	 * The process thread starts first, one step below normal priority, so files from
	 * addIncompleteFile are handled as soon as they are queued. Call this once before start(),
	 * which only notifies threads that must already exist.
	 */
	public void launch() {

		mOfflineProcessThread = new OfflineProcessThread();
		mOfflineProcessThread.setDaemon(true);
		mOfflineProcessThread.setPriority(Thread.NORM_PRIORITY - 1);
		mOfflineProcessThread.start();

		mOfflineRequestThread = new OfflineRequestThread();
		mOfflineRequestThread.setDaemon(true); // 만약 이 스레드가 실행되고 있는 동안 프로세스가
		// 종료되면 이를 기다리지 않고 종료한다.
		mOfflineRequestThread.start();

		addIncompleteFile();
	}

	public boolean isWorking() {
		return isWorking;
	}

	/**
	 * Interrupting makes each thread's wait throw InterruptedException, which ends its loop; it
	 * requires that launch() has run.
	 */
	public void destroy() {
		mOfflineRequestThread.interrupt();
		mOfflineProcessThread.interrupt();
	}

	public void start() {
		this.start(null);
	}

	/**
	 * needNotify is taken before adding. The request thread only needs waking when the queue was
	 * empty; otherwise it is busy with the head note and moves on after onFinishDownload notifies
	 * it. A null list queues nothing.
	 */
	public void start(ArrayList<OfflineNote> targets) {
		boolean needNotify = mRequestQueue.size() <= 0;

		if (targets == null) {
			targets = new ArrayList<OfflineNote>();
		}

		for (OfflineNote note : targets) {
			NLog.i("[OfflineTask] add mRequestQueue sectionId : " + note.section_id + ", ownerId : " + note.owner_id + ", noteId : " + note.note_id);

			if (mOfflineNoteForAnalyticsList == null) {
				mOfflineNoteForAnalyticsList = new ArrayList<>();
			}
			OfflineNoteForAnalytics offlineNoteForAnalytics = new OfflineNoteForAnalytics(note.section_id, note.owner_id, note.note_id);
			mOfflineNoteForAnalyticsList.add(offlineNoteForAnalytics);
			mRequestQueue.add(note);
		}

		if (needNotify) {
			synchronized (mRequestQueue) {
				mRequestQueue.notifyAll();
			}
		}
	}

	/**
	 * Only pending requests and the current note are dropped; files already queued for processing
	 * are still stored.
	 */
	public void reset() {
		mRequestQueue.clear();
		synchronized (noteLock) {
			currentNote = null;
		}
		prevNoteId = -1;
	}

	// //////////////////////////////////////////////////

	private final class OfflineRequestThread extends Thread {
		@Override
		public void run() {
			setName(this.getClass().getSimpleName());

			while (true) {
				synchronized (mRequestQueue) {
				// 처리할 작업이 존재하지 않을 경우 멈춤
				if (!mRequestQueue.isEmpty()) {
					synchronized (noteLock) {
						currentNote = mRequestQueue.peek();
						NLog.i("[OfflineTask] download start => sectionId : " + currentNote.section_id + ", ownerId : " + currentNote.owner_id + ", noteId : " + currentNote.note_id);
						PenCtrl.getInstance().reqOfflineData(currentNote.section_id, currentNote.owner_id, currentNote.note_id);
					}
				}

				try {
					synchronized (mRequestQueue) {
						mRequestQueue.wait();
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
					return;
				}
				}

			}
		}
	}

	private final class OfflineProcessThread extends Thread {
		@Override
		public void run() {
			setName(this.getClass().getSimpleName());

			// Files are handled one at a time in queue order; a file with section 4 is taken off
			// the queue without processing.
			while (true) {
				// 처리할 작업이 존재하지 않을 경우 멈춤
				if (!mProcessQueue.isEmpty()) {

					isWorking = true;

					OfflineNote.OfflineDataFile file = mProcessQueue.poll();

					NLog.d("[OfflineTask] process offline file => " + file.file_path);

					if (file.section_id != 4) {
						processData(file);
					}
				} else {

					// Once the queue is empty and the download has finished, observers of the
					// notebook and page URIs are told to reload.
					if (isDownloadFinish) {
						NLog.d("OffLine processData notifyChange");
						context.getContentResolver().notifyChange(NoteStore.Notebooks.getContentUri(), null);
						context.getContentResolver().notifyChange(NoteStore.Pages.getContentUri(), null);
					}

					try {
						// isWorking is cleared inside the same monitor that enqueueProcessQueue
						// notifies on, just before waiting.
						synchronized (mProcessQueue) {
							isWorking = false;
							mProcessQueue.wait();
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
						return;
					}
				}
			}
		}
	}

	public void onDownloadStart() {
		isDownloadFinish = false;
	}


	public void onFinishDownload() {
		NLog.i("[OfflineTask] download finished");
		isDownloadFinish = true;

		// With OCR enabled, each non-empty planner list is cloned into the map and then cleared,
		// but only if a calendar sync setting is on; otherwise the list is kept for a later
		// download. Without OCR, all four lists are cleared.
		if (mOfflineMoleskinePlannerStroke.size() > 0 || mNPlanner2018Stroke.size() > 0 || mOfflineMoleskinePlannerProStroke.size() > 0
				|| mOfflineNCPlanner2019Stroke.size() > 0) {
			HashMap<String, ArrayList<Stroke>> allofflineOCRStroke = null;

			if (PrefHelper.getInstance(context).getOCRUser()) {
				allofflineOCRStroke = new HashMap<String, ArrayList<Stroke>>();
				if (mOfflineMoleskinePlannerStroke.size() > 0) {
					if (PrefHelper.getInstance(context).getUseGoogleCalendar() || PrefHelper.getInstance(context).getUseOutlookCalendar()) {
						allofflineOCRStroke.put("moleskine", (ArrayList<Stroke>) mOfflineMoleskinePlannerStroke.clone());
						mOfflineMoleskinePlannerStroke.clear();
					}
				}

				if (mNPlanner2018Stroke.size() > 0) {
					if (PrefHelper.getInstance(context).getUseGoogleCalendar() || PrefHelper.getInstance(context).getUseOutlookCalendar()) {
						allofflineOCRStroke.put("n_planner_2018", (ArrayList<Stroke>) mNPlanner2018Stroke.clone());
						mNPlanner2018Stroke.clear();
					}
				}

				if (mOfflineMoleskinePlannerProStroke.size() > 0) {
					if (PrefHelper.getInstance(context).getUseGoogleCalendar() || PrefHelper.getInstance(context).getUseOutlookCalendar()) {
						allofflineOCRStroke.put("moleskine_pro", (ArrayList<Stroke>) mOfflineMoleskinePlannerProStroke.clone());
						mOfflineMoleskinePlannerProStroke.clear();
					}
				}

				if (mOfflineNCPlanner2019Stroke.size() > 0) {
					if (PrefHelper.getInstance(context).getUseGoogleCalendar() || PrefHelper.getInstance(context).getUseOutlookCalendar()) {
						allofflineOCRStroke.put("nc_planner_2019",
								(ArrayList<Stroke>) mOfflineNCPlanner2019Stroke.clone());
						mOfflineNCPlanner2019Stroke.clear();
					}
				}
			} else {
				mOfflineMoleskinePlannerStroke.clear();
				mNPlanner2018Stroke.clear();
				mOfflineMoleskinePlannerProStroke.clear();
				mOfflineNCPlanner2019Stroke.clear();
			}

			if (allofflineOCRStroke != null && allofflineOCRStroke.size() > 0) {
				OfflineCalendarAsync async = new OfflineCalendarAsync(allofflineOCRStroke, context);
				// From API 11, the task runs on the shared thread pool instead of the default
				// serial executor.
				if (Build.VERSION.SDK_INT >= 11)
					async.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				else
					async.execute();

				allofflineOCRStroke.clear();
			}

		}

		if (PrefHelper.getInstance(context).getAutoSaveOneNote()) {
			OneNoteCtrl.getInstance().start(context);
		}

		// If the process thread is idle, the notifications are sent here; otherwise it sends them
		// itself when its queue empties.
		if (!isWorking) {
			NLog.d("OffLine processData End");
			context.getContentResolver().notifyChange(NoteStore.Notebooks.getContentUri(), null);
			context.getContentResolver().notifyChange(NoteStore.Pages.getContentUri(), null);
		}

		// Without a current note, the method returns before analytics and before the request queue
		// is advanced.
		if (currentNote == null) {
			return;
		}

		// The label holds one entry per requested note, followed by totals; for example, notes
		// with file sizes 100 and 300 give totalFileSize:400. The list is cleared after sending,
		// so the next batch starts empty.
		if (mOfflineNoteForAnalyticsList != null && mOfflineNoteForAnalyticsList.size() > 0) {
			String offlineTransferTxt = "";
			long totalNoteSize = 0;
			long totalNoteStrokeCount = 0;
			for (OfflineNoteForAnalytics data : mOfflineNoteForAnalyticsList) {
				offlineTransferTxt += ( "section_id:" + data.section_id + ",owner_id:" + data.owner_id  + ",note_id:" + data.note_id
						+ ",fileSize=" +  +  data.fileSize + ",strokeCount:"  + data.strokeCount + ", pages:" + data.notePagesNum + ";");
				totalNoteSize += data.fileSize;
				totalNoteStrokeCount += data.strokeCount;
			}
			offlineTransferTxt = offlineTransferTxt + "totalFileSize:"  + totalNoteSize + ",totalStrokeCount=" + totalNoteStrokeCount + ";";
			NLog.d("ACTION_OFFLINE_TRANSFER_SUCCESS eventString=" + offlineTransferTxt);
			mTracker.send(new HitBuilders.EventBuilder()
					.setCategory("PenAction")
					.setAction("OfflineTransfer_Success")
					.setLabel(offlineTransferTxt)
					.build());
			mOfflineNoteForAnalyticsList.clear();
		}


		if (currentNote.section_id != 4) {
			try {
				// For protocol version 1 pens, removeOfflineData is called with section 4 and the
				// current note id; ProtocolNotSupportedException is only logged.
				if (PenCtrl.getInstance().getProtocolVersion() == 1) {
					// 1세대 펜인 경우 펜에 남아있는 해당 노트의 오프라인 데이터를 삭제한다.
					PenCtrl.getInstance().removeOfflineData(4, currentNote.note_id);
				}
			} catch (ProtocolNotSupportedException e) {
				e.printStackTrace();
			}

		}

		// The current note is cleared first, then the finished head is polled and the request
		// thread is woken to request the next note.
		synchronized (noteLock) {
			currentNote = null;
		}

		mRequestQueue.poll();

		synchronized (mRequestQueue) {
			mRequestQueue.notifyAll();
		}
	}

	public void onCreateFile(int sectionId, int ownerId, int noteId, String filePath) {
		enqueueProcessQueue(new OfflineNote.OfflineDataFile(sectionId, ownerId, noteId, filePath));
	}

	/**
	 * Progress is ignored when there is no current note, when its section is 4, or when size is 0,
	 * which also keeps notifyProgress from dividing by zero.
	 */
	public void onChangeDownloadStatus(int size, int type) {
		if (currentNote != null) {
			if (currentNote.section_id != 4) {
				if(size > 0) {
					notifyProgress(currentNote.note_id, false, type, size);
				}
			}
		}
	}

	private void enqueueProcessQueue(OfflineNote.OfflineDataFile file) {
		mProcessQueue.offer(file);

		synchronized (mProcessQueue) {
			mProcessQueue.notifyAll();
		}
	}

	// //////////////////////////////////////////////////
	private ArrayList<Stroke> fileToStroke(OfflineNote.OfflineDataFile dataFile) {

		// Returns an empty list for a missing file. A parse exception also gives an empty list,
		// because strokes are copied only after parse() succeeds.
		ArrayList<Stroke> strokeList = new ArrayList<Stroke>();

		File file = new File(dataFile.file_path);
		if (!file.exists()) {
			NLog.e("[OfflineTask] file not found : " + dataFile.file_path);
			return strokeList;
		}

		OfflineFileParser parser = new OfflineFileParser(file);

		// offline calibrate 설정
		PenInfo penInfo = NoteStore.Pens.getPenInfo(context.getContentResolver());
		if (penInfo != null) {
			if (penInfo.macAddress != null) {
				float[] factor = PrefHelper.getInstance(context).getCalibrateFactor(penInfo.macAddress);
				parser.setCalibrate(factor);
			}
		}

		Stroke[] strokes = null;
		try {
			strokes = parser.parse();

			if (strokes != null && strokes.length > 0) {
				for (Stroke stroke : strokes) {
					strokeList.add(stroke);
				}
			}
		} catch (Exception e) {
			NLog.e("[OfflineTask] parse file exeption occured.", e);
			file.renameTo(new File(dataFile.file_path + EXT_ERR));
		}
		
		
		return strokeList;
	}


	// 2세대 데이터 처리
	public synchronized void processDataProtocol2(Stroke[] strokes, int section_id, int owner_id, int note_id) {

		final long notebookId = NoteStore.Notebooks.getActiveNotebookId(context, note_id, true, false);
		if (notebookId <= 0) {
			return;
		}

		ArrayList<Stroke> strokeList = new ArrayList<>();
		for (Stroke stroke : strokes) {
			strokeList.add(stroke);
		}

		// The first matching test wins, so a note matching more than one planner type goes only
		// into the first list. Because addAll copies the references, clearing strokeList later
		// leaves the planner lists intact.
		if (CommonUtils.isMoleskinePlannerType(note_id) || MetadataCtrl.getInstance().getKind(note_id) == 3) {
			mOfflineMoleskinePlannerStroke.addAll(strokeList);
		} else if (CommonUtils.isNPlannerType(note_id)) {
			mNPlanner2018Stroke.addAll(strokeList);
		} else if (CommonUtils.isMoleskinePlannerProType(note_id)) {
			mOfflineMoleskinePlannerProStroke.addAll(strokeList);
		} else if (CommonUtils.isNCPlanner2019Type(note_id) || MetadataCtrl.getInstance().getKind(note_id) == 4) {
			mOfflineNCPlanner2019Stroke.addAll(strokeList);
		}

		// 실제 Stroke 저장 처리 루틴 호출
		processData(strokeList, note_id, notebookId);
		strokeList.clear();
	}

	private void processData(OfflineNote.OfflineDataFile file) {
		// If no active notebook exists, the method returns before parsing and before the file is
		// deleted.
		final long notebookId = NoteStore.Notebooks.getActiveNotebookId(context, file.note_id, true, false);
		if (notebookId <= 0) {
			return;
		}

		ArrayList<Stroke> strokeList = fileToStroke(file);
		if (CommonUtils.isMoleskinePlannerType(file.note_id) || MetadataCtrl.getInstance().getKind(file.note_id) == 3) {
			mOfflineMoleskinePlannerStroke.addAll(strokeList);
		} else if (CommonUtils.isNPlannerType(file.note_id)) {
			mNPlanner2018Stroke.addAll(strokeList);
		} else if (CommonUtils.isMoleskinePlannerProType(file.note_id)) {
			mOfflineMoleskinePlannerProStroke.addAll(strokeList);
		} else if (CommonUtils.isNCPlanner2019Type(file.note_id) || MetadataCtrl.getInstance().getKind(file.note_id) == 4) {
			mOfflineNCPlanner2019Stroke.addAll(strokeList);
		}

		// 실제 Stroke 저장 처리 루틴 호출
		processData(strokeList, file.note_id, notebookId);

		file.delete();
	}

	// 1세대 & 2세대 오프라인 이미지 Stroke 처리 루틴 분리
	private void processData(ArrayList<Stroke> strokeList, int note_id, final long notebookId) {
		HashMap<Integer, ArrayList<Stroke>> mapStroke = new HashMap<>();
		// pages for analytics
		String notePagesNum = "";
		for (Stroke stroke : strokeList) {
			if (mapStroke.containsKey(stroke.pageId)) {
				mapStroke.get(stroke.pageId).add(stroke);
			} else {
				ArrayList<Stroke> p = new ArrayList<>();
				p.add(stroke);
				mapStroke.put(stroke.pageId, p);
			}

			// The leading "-" keeps page 3 from matching inside "13-"; for example, pages 3, 13, 3
			// give "3-13-".
			if(!("-" + notePagesNum).contains("-" + stroke.pageId + "-")) {
				notePagesNum += (stroke.pageId + "-");
			}
		}
		NLog.d("ACTION_OFFLINE_TRANSFER_SUCCESS pages=" + notePagesNum);
		if (mOfflineNoteForAnalyticsList != null) {
			for (OfflineNoteForAnalytics data : mOfflineNoteForAnalyticsList) {
				if (data.note_id == note_id) {
					// strokeCount is overwritten with this batch's count, while page ids are
					// appended to those from earlier batches.
					data.strokeCount = strokeList.size();
					data.notePagesNum = data.notePagesNum + notePagesNum;
					NLog.d("ACTION_OFFLINE_TRANSFER_SUCCESS data.notePagesNum=" + data.notePagesNum);
					break;
				}
			}

		}
		
		// HashMap order is unspecified, so pages are written in no fixed order. flushDot uses
		// cPageDbId, which insertStroke set for this group's page because every stroke in the
		// group shares its pageId.
		for (ArrayList<Stroke> strokes : mapStroke.values()) {
			for (int i = 0; i < strokes.size(); i++) {

				insertStroke(notebookId, strokes.get(i));
			}
			flushDot(cPageDbId);
		}

		// 오프라인 서비스 작업 중, 백그라운드 HWR 전사 수행을 위해 Notebook 아이디 전달
		BackgroundHwrCtrl.getInstance(context).addBookTranscribe(notebookId);

		mapStroke.clear();

		strokeList.clear();
	}

	// //////////////////////////////////////////////////

	int stProgress = -1;

	public SparseArray<TreeMap<Long, Long>> targets;

	private void notifyProgress(int section_id, boolean sending, int type, int size) {
		// For example, type 50 and size 200 give 25. A broadcast is sent only when the percentage
		// differs from the last one; the first argument is the note id passed by
		// onChangeDownloadStatus.
		int progress = (int) ((( (double) type / (double) size) * 100));

		if (progress != stProgress && progress % NOTICE_MIN_GAP == 0) {
			// active
			sendStatusByBroadcast(section_id, sending, progress);
		}

		// for analytics
		if (mOfflineNoteForAnalyticsList != null) {
			for (OfflineNoteForAnalytics data : mOfflineNoteForAnalyticsList) {
				if (data.note_id == section_id) {
					// fileSize is set for the first analytics entry whose note_id matches.
					data.fileSize = size;
					break;
				}
			}
		}

		stProgress = progress;
	}

	/**
	 * 하나의 노트의 진행 상태를 방송한다.
	 *
	 * @param note_id
	 * @param sending
	 * @param progress
	 */
	private void sendStatusByBroadcast(int note_id, boolean sending, int progress) {

		// The note id goes into the notebook_type extra, together with the progress percentage.
		Intent intent = new Intent("kr.dravevel.neonote.broadcast.action.offline_data");

		intent.putExtra("kr.dravevel.neonote.broadcast.extra.notebook_type", note_id);
		intent.putExtra("kr.dravevel.neonote.broadcast.extra.offline_progress", progress);

		context.sendBroadcast(intent);
	}

	private void updateOfflineHistory(long page_id, long notebookId, long timeStamp) {
		final ContentResolver cr = context.getContentResolver();

		ContentValues values = new ContentValues();
		// Milliseconds are divided down to whole seconds; for example, 1500999 becomes 1500.
		values.put("timestamp", timeStamp / 1000); // mills second -> second

		NoteStore.History.updateHistory(cr, 3, notebookId, page_id, values);
	}

	/**
	 * These cache the last notebook, page number and page row id across calls, so consecutive
	 * strokes on one page skip the database lookup; the initial -1 forces a lookup on the first
	 * stroke.
	 */
	long cPageNumber = -1;
	long cNotebookId = -1;
	long cPageDbId = -1;

	private void insertStroke(long notebookId, Stroke stroke) {

		// 이전 값과 다를경우 page도 업데이트 한다.
		if (cNotebookId != notebookId || cPageNumber != stroke.pageId) {
			// The existing page row is looked up first and inserted if missing. History is updated
			// only for a newly inserted page, using that stroke's start time; if the insert also
			// fails, the non-positive id is used as is.
			cPageDbId = NoteStore.Pages.getPageId(context.getContentResolver(), notebookId, stroke.noteId, stroke.pageId);
			if (cPageDbId <= 0) {
				cPageDbId = NoteStore.Pages.getPageIdByInsert(context.getContentResolver(), notebookId, stroke.noteId, stroke.pageId, false);

				if (cPageDbId > 0) {
					updateOfflineHistory(cPageDbId, notebookId, stroke.timeStampStart);
				}
			}
		}
		cNotebookId = notebookId;
		cPageNumber = stroke.pageId;

		// 관리 목록에 등록
		ArrayList<Dot> dotList = new ArrayList<Dot>();
		for (int i = 0; i < stroke.size(); i++) {
			Dot dotOrigin = stroke.get(i);

			// Splits each coordinate into an integer part and hundredths; for example, x 12.345
			// gives x 12 and fx about 34.
			int x = (int) dotOrigin.x;
			int y = (int) dotOrigin.y;
			int fx = (int) (100.0f * dotOrigin.x - 100 * x);
			int fy = (int) (100.0f * dotOrigin.y - 100 * y);

			Dot dot = new Dot(x, y, fx, fy, dotOrigin.pressure, dotOrigin.dotType, dotOrigin.timestamp, stroke.sectionId, stroke.ownerId, stroke.noteId,
					stroke.pageId, stroke.color, dotOrigin.penTipType, dotOrigin.tiltX, dotOrigin.tiltY, dotOrigin.twist);
			dotList.add(dot);
		}

		// Strokes with two or more dots are made to start with a pen-down and end with a pen-up;
		// single-dot strokes are kept as they are, and empty strokes are not buffered.
		if (dotList.size() >= 2) {
			if (!DotType.isPenActionDown(dotList.get(0).dotType)) {
				dotList.get(0).dotType = DotType.PEN_ACTION_DOWN.getValue();
			}
		}
		if (dotList.size() >= 2) {
			if (!DotType.isPenActionUp(dotList.get(dotList.size() - 1).dotType)) {
				dotList.get(dotList.size() - 1).dotType = DotType.PEN_ACTION_UP.getValue();
			}
		}

		if (dotList.size() > 0) {
			dumpDot.add(dotList);
		}

		SymbolChecker.getInstance().checkStroke(stroke.noteId, stroke.pageId, cNotebookId, cPageDbId, stroke, false, "email");

	}

	// DB에 대량 삽입을 위한 리스트
	private ArrayList<ArrayList<Dot>> dumpDot = new ArrayList<ArrayList<Dot>>();

	/**
	 * Writes the buffered strokes of one page in a single bulk insert. Only the first stroke in
	 * the batch may move the notebook's creation date earlier. Color and thickness come from the
	 * current pen settings for every stroke, not from each stroke's own color.
	 */
	private void flushDot(long page_id) {
		if (dumpDot.size() <= 0)
			return;

		ContentValues[] allsValues = new ContentValues[dumpDot.size()];
		ContentValues[] alliValues = new ContentValues[dumpDot.size()];

		PenInfo pi = NoteStore.Pens.getPenInfo(context.getContentResolver());
		int colorType = CommonUtils.getNeoPenColorIndex(pi.colorIndex);
		int[][] colorArray = CommonUtils.getColorHistory(context, true);
		final int thickness = pi.size;
		final int color = colorArray[colorType][0];

		for (int i = 0; i < dumpDot.size(); i++) {

			ArrayList<Dot> list = dumpDot.get(i);

			ContentValues[] values;
			if (i == 0) {
				values = createStrokeContentValue(page_id, list, true, color, thickness);
			} else {
				values = createStrokeContentValue(page_id, list, color, thickness);
			}
			allsValues[i] = values[0];
			alliValues[i] = values[1];

		}

		NoteProvider.bulkInsert(NoteStore.Strokes.getContentUri(), allsValues, alliValues);
		dumpDot.clear();
	}

	private ContentValues[] createStrokeContentValue(long page_id, ArrayList<Dot> list, final int color, final int thickness) {
		return createStrokeContentValue(page_id, list, false, color, thickness);
	}

	/**
	 * Builds a stroke row, with each dot serialized to 16 bytes (10 dots give a 160-byte blob),
	 * and an info row with counters taken from the last dot. It also moves the notebook's dates to
	 * cover the stroke and clears the list.
	 */
	private ContentValues[] createStrokeContentValue(long page_id, ArrayList<Dot> list, boolean isFirst, final int color, final int thickness) {

		final int DOT_DATA_SIZE = 16;

		int bytesLength = list.size();
		// An empty list returns null instead of a pair of values.
		if (bytesLength == 0) {
			return null;
		}

		Dot startDot = list.get(0);
		Dot endDot = list.get(list.size() - 1);

		ContentValues values = new ContentValues();

		values.put("color", color);
		values.put("thickness", thickness);
		values.put("page_id", page_id);
		values.put("start", startDot.timestamp);
		values.put("end", endDot.timestamp);

		values.put("type", 100);

		ByteArrayOutputStream bout = new ByteArrayOutputStream(bytesLength * DOT_DATA_SIZE);

		try {
			for (Dot d : list) {
				byte[] db = d.toByteArray(DOT_DATA_SIZE);
				bout.write(db);
			}

			byte[] dots = bout.toByteArray();

			values.put("dots", dots);

		} catch (IOException e) {
			e.printStackTrace();
		}


		ContentValues infoValues = new ContentValues();
		infoValues.put("transfer_type", 2);  // 2 = offline

		infoValues.put("dot_count", endDot.dotCount);
		infoValues.put("total_image_count", endDot.totalImgCount);
		infoValues.put("process_image_count", endDot.processImgCount);
		infoValues.put("success_image_count", endDot.successImgCount);
		infoValues.put("send_image_count", endDot.sendImgCount);


		final int noteId = endDot.noteId;

		HashMap<String, Long> map = NoteStore.Notebooks.getActiveNotebookInfo(context, noteId);
		Long id = map.get("_id");
		Long offDateCreated = map.get("date_created");
		Long offDateModified = map.get("date_modified");

		// Missing notebook values become -1, which turns off the date updates below.
		if (id==null) id = -1L;
		if (offDateCreated==null) offDateCreated = -1L;
		if (offDateModified==null) offDateModified = -1L;

		ContentValues values2 = new ContentValues();
		if (isFirst) {
			NLog.d("createStrokeContentValue date_create=" + offDateCreated + ";lastDot.timestamp=" + endDot.timestamp);
			// The creation date moves earlier only when the stored date exists and is later than
			// this stroke's last dot; the modification date moves later under the mirror
			// condition.
			if (offDateCreated != -1 && offDateCreated > endDot.timestamp) {
				values2.put("date_created", endDot.timestamp);
			}
		}

		if (offDateModified != -1 && offDateModified < endDot.timestamp)
			values2.put("date_modified", endDot.timestamp);

		if (values2.size() > 0) {
			context.getContentResolver().update(NoteStore.Notebooks.getContentUri(), values2, "_id=" + id, null);
		}

		list.clear();

		return new ContentValues[]{values, infoValues};
	}

	// //////////////////////////////////////////////////

	/**
	 * 어플 종료 시 처리되지 않은 오프라인 파일 in queue
	 */
	private void addIncompleteFile() {
		// Files left from an earlier run are parsed from their names as section_owner_note, so
		// "1_2_3_x.pen" gives section 1, owner 2 and note 3.
		final String PATH = OfflineFile.getOfflineFilePath();

		File offlineDir = new File(PATH);
		// listFiles() returns null when the folder is missing or cannot be read, and the method
		// then returns.
		if (offlineDir.listFiles() == null || offlineDir.listFiles().length <= 0) {
			return;
		}

		for (File file : offlineDir.listFiles()) {
			String fileName = file.getName();
			if (fileName.endsWith(EXT_PEN) || fileName.endsWith(EXT_ZIP)) {
				String[] infoList = fileName.split("_");
				// Names with fewer than three parts are logged and skipped; a non-numeric part
				// makes parseInt throw NumberFormatException out of launch().
				if (infoList.length < 3) {
					NLog.e("[OfflineTask] addIncompleteFile " + file.getAbsolutePath() + " parse error!!");
					continue;
				}

				int section_id = Integer.parseInt(infoList[0]);
				int owner_id = Integer.parseInt(infoList[1]);
				int note_id = Integer.parseInt(infoList[2]);

				// Section 4 files are deleted without processing; all other files are queued,
				// which wakes the process thread.
				if (section_id == 4) {
					file.delete();
				} else {

					if (section_id != 4) {
						enqueueProcessQueue(new OfflineNote.OfflineDataFile(section_id, owner_id, note_id, file.getAbsolutePath()));
					}
				}
			}
		}
	}
}
