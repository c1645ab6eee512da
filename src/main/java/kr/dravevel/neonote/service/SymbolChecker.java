/*
 * Turns pen dots into strokes, matches each finished stroke against page symbols from the
 * metadata, and runs the action the symbol names: queued mail or share jobs, diary reservations,
 * URL launches or a broadcast. checkRawDot collects dots from pen-down to pen-up and hands the
 * stroke to checkStroke, which picks a branch per symbol. Mail and share jobs pass through
 * enqueueEmailTask, which offers a CheckedSymbol to a concurrent queue on the main looper and
 * notifies the one daemon MailingThread started in the constructor. That thread renders page
 * bitmaps, writes PNGs to the share cache and hands them to mail or share intents. startup must
 * run before getInstance, and the stroke, id and timing fields are guarded by the instance's
 * synchronized methods.
 */
package kr.dravevel.neonote.service;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import kr.dravevel.neonote.NeoNoteApplication;
import kr.dravevel.neonote.R;
import kr.dravevel.neonote.app.GotoURLActivity;
import kr.dravevel.neonote.ctrl.ShareAsyncTaskFactory;
import kr.dravevel.neonote.provider.NoteStore;
import kr.dravevel.neonote.renderer.util.PageSizeProvider;
import kr.dravevel.neonote.util.CommonUtils;
import kr.dravevel.neonote.util.Constants;
import kr.dravevel.neonote.util.EmailUtils;
import kr.dravevel.neonote.util.ImageLoaderUtils;
import kr.dravevel.neonote.util.PrefHelper;
import kr.dravevel.neonote.util.ServiceBindingHelper;
import kr.dravevel.sdk.ink.structure.Dot;
import kr.dravevel.sdk.ink.structure.DotType;
import kr.dravevel.sdk.ink.structure.Stroke;
import kr.dravevel.sdk.metadata.MetadataCtrl;
import kr.dravevel.sdk.metadata.structure.Symbol;
import kr.dravevel.sdk.util.NLog;

/**
 * Send e-mail with selected page.
 * This class should be singleton.
 */
public class SymbolChecker {

	/**
	 * Set only by startup; getInstance returns null until startup has run.
	 */
	public static SymbolChecker myInstance = null;
	private Context context = null;
	/**
	 * showToast posts to this handler so each Toast is built on the handler's looper thread.
	 */
	private Handler handler = null;
	/**
	 * Stroke being built between pen-down and pen-up; set back to null after each pen-up.
	 */
	private Stroke currStroke = null;

	public static final String PARAM_EMAIL = "email";
	public static final String PARAM_ADOBE_CC = "cc";
	/**
	 * This prefix and the next one start diary params; paramToTime and paramToReservTime strip
	 * them and parse the rest as a yyyyMMdd date.
	 */
	public static final String PARAM_FRANKLIN_M_PREFIX = "franklin_m_";
	public static final String PARAM_FRANKLIN_D_PREFIX = "franklin_d_";
	public static final String PARAM_LINESEND = "LINESEND";
	public static final String PARAM_GOTOURL = "GotoURL";
	public static final String PARAM_GOTOURL_WEB = "GotoURL_Web";
	public static final String PARAM_GOTOURL_VIEW = "GotoURL_View";
	/**
	 * Same text as PARAM_EMAIL, but checkStroke uses it as a prefix, so "email_crop_area" and
	 * similar params are enqueued too, while MailingThread.run sends mail only for an exact match.
	 */
	public static final String PARAM_EMAIL_PREFIX = "email";

	/**
	 * checkStroke broadcasts directly for params starting with this value; MailingThread.run
	 * matches it exactly when such a symbol comes off the queue.
	 */
	public static final String PARAM_POSTCARD_PUI = "kakao";

	/**
	 * Milliseconds after an email symbol during which further email symbols are rejected: a mail
	 * at t=10000 blocks a stroke at t=11500 (gap 1500) but not one at t=12000.
	 */
	public static final long EMAIL_THRESHOLD_TIME = 2000l;

	/**
	 * Ids captured at pen-down and compared at pen-up to catch a page change in mid-stroke; -1
	 * means no stroke is open.
	 */
	private long cNotebookId = -1;
	private long cPageDbId = -1;

	/**
	 * -1 means no mail yet; the "> 0" check in checkStroke then skips the rejection window.
	 */
	private long lastEmailSentTime = -1l;

	/**
	 * Filled on the main looper by enqueueEmailTask and drained by MailingThread; the queue object
	 * also serves as the wait/notify monitor.
	 */
	private Queue<CheckedSymbol> mEmailTaskQueue = null;
	private MailingThread mMailingThread = null;

	/**
	 * The queue is created before the thread starts because run reads it at once. The daemon flag
	 * keeps the worker from holding the process alive.
	 */
	private SymbolChecker(Context context, Handler handler) {
		this.context = context;
		this.handler = handler;
		mEmailTaskQueue = new ConcurrentLinkedQueue<CheckedSymbol>();
		mMailingThread = new MailingThread(context);
		mMailingThread.setDaemon(true);
		mMailingThread.start();
	}

    /**
     * Get a SymbolCheckInstance.
     *
     * @return singleton symbol checker instance.
     */
    public synchronized static SymbolChecker getInstance() {
        return myInstance;
    }

    /**
     * Construct the singleton instance. It must be called before use {@link #getInstance()}
     *
     * @param context app context
     * @param handler handler to show toasts
     */
	public synchronized static void startup(Context context, Handler handler) {
		// Repeated startup calls keep the first context and handler.
		if (myInstance == null) {
			myInstance = new SymbolChecker(context, handler);
		}
	}

	/**
     * Get raw dot from pen and make stroke with it.
     *
     * @param notebookId notebook id of the page.
     * @param pageDbId page db id to make stroke.
     * @param dot pen tip dot
     */
	public synchronized void checkRawDot(long notebookId, long pageDbId, Dot dot) {
		// A stroke opens on pen-down, or on any dot when none is open, and the notebook and page
		// ids are captured at that moment.
		if (DotType.isPenActionDown(dot.dotType) || currStroke == null) {
			cNotebookId = notebookId;
			cPageDbId = pageDbId;
			currStroke = new Stroke(dot.sectionId, dot.ownerId, dot.noteId, dot.pageId, Color.BLACK);
		}

		// cvt unit
		if (MetadataCtrl.getInstance().getKind(dot.noteId) == 2) {
			float noteLeft = MetadataCtrl.getInstance().getNoteOffsetLeft(dot.noteId);
			float noteTop = MetadataCtrl.getInstance().getNoteOffsetTop(dot.noteId);
			Dot cvtDot = new Dot(dot);
			cvtDot.x += noteLeft;
			cvtDot.y += noteTop;
			currStroke.add(cvtDot);
		} else {
			currStroke.add(dot);
		}

		// On pen-up the state is reset whether or not the stroke was checked, so the next dot
		// always starts a fresh stroke.
		if (DotType.isPenActionUp(dot.dotType)) {
			// check notebook or pageDbId was changed
			if (cNotebookId != notebookId || cPageDbId != pageDbId) {
				NLog.e("[SymbolCheck] notebookId or pageDbId was changed.");
			} else {
                checkStroke(currStroke.noteId, currStroke.pageId, notebookId, pageDbId, currStroke,true, null);
			}

			cNotebookId = -1;
			cPageDbId = -1;
			currStroke = null;
		}

	}

	//=====================================================================================
	// searches symbol for all strokes.
	//=====================================================================================
	private boolean isFirstCheck = true;

    /**
     * Search symbol inside of stroke. If symbol exist, execute it.
     *
     * @param noteId note id of the stroke
     * @param pageId page id of the stroke
     * @param notebookId notebook id of the page that contains the stroke
     * @param pageDbId page db id of the page that contains the stroke
     * @param stroke stroke to check the symbol
     * @param showToast show toasts for the symbol actions
     * @param filter if filter is not null and symbol parameter starts with filter, the symbol will be ignored.
     */
	public synchronized void checkStroke(int noteId, int pageId, long notebookId, long pageDbId, Stroke stroke, boolean showToast, String filter) {
		// A null or empty result falls to the else branch, which retries once on another page id.
		Symbol[] symbols = MetadataCtrl.getInstance().findApplicableSymbols(stroke);
		if (symbols != null && symbols.length > 0){
			for (Symbol symbol : symbols) {
				// A non-null filter skips symbols whose param starts with it; the remaining
				// branches are exclusive, tested in this order.
				if (filter == null || !symbol.param.startsWith(filter)){
                    // Email prefixes are tested before the others, so any "email…" param is
                    // rate-limited and queued, never reaching the later branches.
                    if (symbol.param.startsWith(PARAM_EMAIL_PREFIX)) {
                        // Ignore email-related stroke instantly after the mail was sent
                        if (lastEmailSentTime > 0l &&
                                System.currentTimeMillis() - lastEmailSentTime < EMAIL_THRESHOLD_TIME) {
                            NLog.e("[SymbolCheck] your mailing request was rejected.");
                            // The early return skips the reset at the end of the method, so the
                            // flag is reset here; the remaining symbols of this stroke are not
                            // processed.
                            isFirstCheck = true;
                            return;
                        }
                        // no start toast for crop-area mail
                        if (!symbol.param.equalsIgnoreCase("email_crop_area"))
                            showToast(context.getResources().getString(R.string.t_touch_mail_start), showToast);
                        // The task reaches the worker only after enqueueEmailTask's delay, so it
                        // sees lastEmailSentTime already set below.
                        enqueueEmailTask(new CheckedSymbol(notebookId, pageDbId, symbol, showToast));
                        // Stays empty when no pen is connected and becomes the label of the
                        // analytics event.
                        String deviceName = "";
                        if (ServiceBindingHelper.isDeviceConnected()) {
                            deviceName += ServiceBindingHelper.getConnectedDevice();
                        }

                        Tracker t = NeoNoteApplication.getDefaultTracker();
                        t.send(new HitBuilders.EventBuilder()
                                .setCategory("Share")
                                .setAction("Share_Pui")
                                .setLabel(deviceName)
                                .build());

                        lastEmailSentTime = System.currentTimeMillis();
                    } else if (symbol.param.startsWith(PARAM_FRANKLIN_M_PREFIX) || symbol.param.startsWith(PARAM_FRANKLIN_D_PREFIX)) {
                        // paramToReservTime returns epoch seconds, or 0 on a parse failure, so
                        // past dates and unparsable params are skipped.
                        if (paramToReservTime(symbol.param) > System.currentTimeMillis()/1000){
                            processDiary(new CheckedSymbol(notebookId, pageDbId, symbol, showToast));
                        }
                    } else if (symbol.action.startsWith(PARAM_GOTOURL)) {
                        processGotoURL(new CheckedSymbol(notebookId, pageDbId, symbol, showToast));
                    } else if (symbol.param.startsWith(PARAM_LINESEND) && PrefHelper.getInstance(context).getConnectedPenDeviceType().equals("type_line")) {
                        NLog.d("Line PUI!!");
                        if (CommonUtils.isInstalled(context, "jp.naver.line.android")) {
                            enqueueEmailTask(new CheckedSymbol(notebookId, pageDbId, symbol, showToast));
                        } else {
                            showToast(context.getString(R.string.toast_line_not_installed), true);
                        }
                    } else if(symbol.param.startsWith(PARAM_POSTCARD_PUI)) {
                        // Broadcast straight from here with no image attached, unlike the queued
                        // path.
                        Intent sendIntent = new Intent("kr.dravevel.neonote.broadcast.action.postcard_pui");
                        context.sendBroadcast(sendIntent);
                    }
				}
			}
		} else{
			// The retry is limited to once because the nested call sees the flag false; that call
			// then resets the flag to true at its end.
			if(isFirstCheck){
				isFirstCheck = false;

				// no symbol found: flip the source page and recheck symbol once.
				pageId = 2 -  (pageId % 2);
				stroke.pageId = pageId;
				checkStroke(noteId,pageId, notebookId, pageDbId, stroke, showToast, filter);
				return;
			}
		}
		// Reset after a completed check so the next stroke may retry again.
		isFirstCheck = true;
	}

	/**
	 * Stores a reservation at the end of the param's day and flags it daily unless the param has
	 * the monthly prefix. Only when the store returns non-null and the param is daily does it
	 * toast and add a history row stamped with the current epoch seconds.
	 */
	private void processDiary(SymbolChecker.CheckedSymbol symbol) {
		long notebookId = symbol.notebookId;
		long pageDbId = symbol.pageDbId;
		String notebookName = NoteStore.Notebooks.getNotebookName(context.getContentResolver(), notebookId);
		if ((NoteStore.History.addReservation(context.getContentResolver(), paramToTime(symbol.param), notebookName, symbol.pageId, pageDbId, notebookId, !symbol.param.startsWith(PARAM_FRANKLIN_M_PREFIX)) != null) && symbol.param.startsWith(PARAM_FRANKLIN_D_PREFIX)) { // 일별일 경우 history 등록
			showToast(context.getResources().getString(R.string.t_touch_reservation), symbol.showToast);
			String deviceId = PrefHelper.getInstance(context).getFullAddress();
			NoteStore.History.addHistory(context.getContentResolver(), System.currentTimeMillis()/1000, 4, notebookName, String.valueOf(symbol.pageId), deviceId, pageDbId, notebookId, "");

		}
	}

	/**
	 * Actions are compared case-insensitively; a GotoURL action other than the web or view variant
	 * does nothing.
	 */
	private void processGotoURL(SymbolChecker.CheckedSymbol symbol) {
		if (symbol.action.equalsIgnoreCase(PARAM_GOTOURL_WEB)) {
			Intent intient = new Intent(Intent.ACTION_VIEW, Uri.parse(symbol.param));
			// FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a non-Activity context
			// such as the application context.
			intient.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
			context.startActivity(intient);
		} else if (symbol.action.equalsIgnoreCase(PARAM_GOTOURL_VIEW)){
			Intent intient = new Intent(context, GotoURLActivity.class);
			intient.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET | Intent.FLAG_ACTIVITY_NEW_TASK);
			intient.putExtra("URL_adress", symbol.param);
			context.startActivity(intient);
		}
	}

	//=====================================================================================

	private String getDateString(){
		// Locale.US keeps the digits ASCII in file names and subjects.
		return new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
	}

	/**
	 * Strips either diary prefix and appends "235959" as the time of day, returning epoch seconds
	 * in the default time zone, or 0 if parsing fails.
	 */
	private long paramToTime(String param){
		param = param.replace(PARAM_FRANKLIN_M_PREFIX, "");
		param = param.replace(PARAM_FRANKLIN_D_PREFIX, "");
		param = param + "235959";
		SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMddhhmmss", Locale.US);
		long time = 0;
		try {
			time = fmt.parse(param).getTime()/1000;
		} catch (ParseException e) {
			NLog.e("[SymbolChecker] paramToTime ParseException",e);
		}
		return time;
	}

	private long paramToReservTime(String param){
		param = param.replace(PARAM_FRANKLIN_M_PREFIX, "");
		// Hour and minute come from preferences; the two-digit "HHmm00" suffix is appended to the
		// date before parsing.
		int hour = PrefHelper.getInstance(context).getFranklinHour();
		int min = PrefHelper.getInstance(context).getFranklinMin();
		// An hour outside 0..24 falls back to 8, so with hour 30 and minute 5 the suffix becomes
		// "080500".
		if (hour < 0 || hour > 24) hour = 8;
		param = param.replace(PARAM_FRANKLIN_D_PREFIX, "");
		param = param + String.format("%02d%02d00", hour, min);

		SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);

		long time = 0;
		try {
			time = fmt.parse(param).getTime()/1000;
		} catch (ParseException e) {
			NLog.e("[SymbolChecker] paramToTime ParseException",e);
		}
		return time;
	}

	//=====================================================================================
	// mailing thread & task queue
	//=====================================================================================

    private void enqueueEmailTask(final CheckedSymbol symbol) {
        // Posting to the main looper with a 500 ms delay decouples the worker from the
        // synchronized checkStroke. notifyAll must run while holding the queue's monitor, matching
        // the wait in MailingThread.run.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                mEmailTaskQueue.offer(symbol);

                synchronized (mEmailTaskQueue) {
                    mEmailTaskQueue.notifyAll();
                }
            }
        }, 500);
    }

	/**
	 * Copies a matched Symbol's ids, strings and bounds, and adds the notebook and page db ids and
	 * the toast flag the worker needs.
	 */
	public static class CheckedSymbol extends Symbol{
        boolean showToast = true;
        long notebookId = -1;
        long pageDbId = -1;
		public CheckedSymbol(long nbId, long dbId, Symbol symbol, boolean show) {
			super(symbol.noteId, symbol.pageId, symbol.name, symbol.action, symbol.param,
					symbol.left, symbol.top, symbol.right, symbol.bottom);
            showToast = show;
            this.notebookId = nbId;
            this.pageDbId = dbId;
		}
	}

	private void showToast(final String msg, final boolean show){
        // With show false nothing is posted at all.
        if (!show) return;
		handler.post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * Worker that blocks on mEmailTaskQueue and performs each rendering and share job off the main
	 * thread.
	 */
	private final class MailingThread extends Thread{

		/**
		 * Shadows the outer context; every helper in this class uses the thread's own copy.
		 */
		private Context context = null;

		public MailingThread(Context context){
			this.context = context;
		}

		/**
		 * Returns null when the page can't be rendered or the PNG write fails.
		 */
		public File createImage(int noteId, long notebookId, int pageId){
			Bitmap bimg = createBitmap(noteId, notebookId, pageId);
			if (bimg == null) return null;
			return createFile(notebookId, pageId, bimg);
		}

		public Bitmap createBitmap(int noteId, long notebookId, int pageId){
			// Looks up the page's db row, inserting it if absent, so a fresh page still gets an id
			// to render.
			long pageDbId = NoteStore.Pages.getPageIdOrInsertPageIfNotExists(context.getContentResolver(),
					notebookId, noteId, pageId, true);

			if (notebookId == -1 || pageDbId == -1) return null; // abnormal case like pen and note was changed on mid-process.

			// A share option above 0 renders with the background flag set, passing 0 for option 2
			// and -1 otherwise; 0 or less renders without it. Both render at 2048x2048.
			int shareOption = PrefHelper.getInstance(context).getShareBGOption();
			String path;
			if (shareOption > 0) {
				path = ImageLoaderUtils.makeNotePageRenderingPath(context, noteId, pageId, pageDbId, 2048, 2048, true, shareOption == 2 ? 0 : -1);
			} else {
				path = ImageLoaderUtils.makeNotePageRenderingPath(context, noteId, pageId, pageDbId, 2048, 2048, false);
			}
			// Loads synchronously, which is acceptable only because this runs on the worker
			// thread; the result may be null.
			return ImageLoader.getInstance().loadImageSync(path);
		}

		public File createFile(long notebookId, int pageId, Bitmap bimg){
			// Same notebook, page and day give the same name, so a later share overwrites the
			// earlier file.
			final String mailAttach = NoteStore.Notebooks.getNotebookName(context.getContentResolver(), notebookId) + "_p"+ pageId +"_" + getDateString() +".png";
			File path = new File(ShareAsyncTaskFactory.getCacheDirectory(context), mailAttach);
			path.deleteOnExit();

			FileOutputStream fos = null;
			boolean result = false;
			try {
				fos = new FileOutputStream( path );
				// PNG is lossless, so the quality argument 0 is ignored.
				result = bimg.compress( Bitmap.CompressFormat.PNG, 0, fos );

			} catch (Exception e) {
				e.printStackTrace();

			} finally {
				if (fos != null) {
					try {
						fos.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			// Returns null when compress reported failure or threw.
			return !result? null : path;
		}

		/**
		 * Pages that fail to render are skipped, and the subject comes from the first page, so
		 * pageIdList must be non-empty. Returns true when the default client sends; otherwise it
		 * opens a client chooser and returns false. History is recorded on both paths.
		 */
		public boolean sendMail(String to, String cc, int noteId, long notebookId, int[] pageIdList){
			// fixme 당장은 아니어도 이미지는 컨텐트 프로바이더등의 형태로 전달하고 다른 작업자도 모두 안전하게 접근할 수 있는 형태 고려 필요.
			// 첨부 이미지를 생성한다.
			ArrayList<File> file_arr = new ArrayList<File>();
			for (int pageId : pageIdList)
			{
				File file = createImage(noteId, notebookId, pageId);
				if(file != null)
					file_arr.add(file);
			}

			boolean result = true;
			final String mailAttach = getEmailSubject(context.getContentResolver(), notebookId, pageIdList[0]);
			if (EmailUtils.sendPaperUIEmailByDefaultClient(context, mailAttach, to, cc, file_arr) == true) {
				// 휴대폰에 설치된 이메일 앱을 통해 보내는 경우 history 를 추가로 저장한다.
				addSymbolMailHistory(to, noteId, notebookId, pageIdList);
                showToast(context.getResources().getString(R.string.t_touch_mail_success), true);
			} else {
				// 기본 이메일 앱으로 보내지 못하면 이메일 클라이언트 선택 팝업을 띄운다.
				result = false;
				EmailUtils.popupEmailClientSelectAndSend(context, mailAttach, to, cc, file_arr);
				addSymbolMailHistory(to, noteId, notebookId, pageIdList);
			}

			return result;
		}

		/**
		 * Shares one page image through the app's FileProvider authority to a fixed package,
		 * returning silently if the image could not be made.
		 */
		public void sendLine(int noteId, long notebookId, int pageId) {
			File filePath = createImage(noteId, notebookId, pageId);
			if (filePath == null) return;
			Uri imageUri = FileProvider.getUriForFile(context, "kr.dravevel.neonote.fileprovider", filePath);
			Intent shareIntent = new Intent();
			shareIntent.setAction(Intent.ACTION_SEND);
			shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
			shareIntent.setType("image/png");
			shareIntent.setPackage("jp.naver.line.android");
			shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(shareIntent);
		}

		/**
		 * Shares one page image through the FileProvider to a fixed package in a new task.
		 */
		public void sendKakao(int noteId, long notebookId, int pageId) {
			File imgPath = createImage(noteId, notebookId, pageId);
			Uri fileUri = FileProvider.getUriForFile(context, "kr.dravevel.neonote.fileprovider",  imgPath);
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.putExtra(Intent.EXTRA_STREAM, fileUri);
			intent.setType("image/png");
			intent.setPackage("com.kakao.talk");
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		}

		/**
		 * Sends the image URI as a stream extra with the same broadcast action checkStroke sends
		 * without an image.
		 */
		public void sendShareDialog(int noteId, long notebookId, int pageId){
			File imgPath = createImage(noteId, notebookId, pageId);
			if (imgPath == null) return;
			Uri fileUri = FileProvider.getUriForFile(context, "kr.dravevel.neonote.fileprovider",  imgPath);
			Intent sendIntent = new Intent("kr.dravevel.neonote.broadcast.action.postcard_pui");
			sendIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
			context.sendBroadcast(sendIntent);
		}

		/**
		 * Unlike sendMail, a page that fails to render aborts the whole mail with false. History
		 * is recorded only when the default client succeeds.
		 */
		public boolean sendCropMail(String to, String cc, int noteId, long notebookId, int[] pageIdList, float left, float top, float width, float height){
			// fixme 당장은 아니어도 이미지는 컨텐트 프로바이더등의 형태로 전달하고 다른 작업자도 모두 안전하게 접근할 수 있는 형태 고려 필요.
			// 첨부 이미지를 생성한다.
			ArrayList<File> file_arr = new ArrayList<File>();
			for (int pageId : pageIdList)
			{
				Bitmap bimg = createBitmap(noteId, notebookId, pageId);
				// abnormal case like pen and note was changed on mid-process.
				if (bimg == null){
					return false;
				}
				// Converts page units to bitmap pixels: a 2048 px bitmap of a page 512 units wide
				// gives ratio 4, so left 10 and width 100 become x 40 and width 400.
				float ratio = bimg.getWidth() / PageSizeProvider.getInstance().getWidth(noteId, pageId);
				int crop_x = (int) (left * ratio);
				int crop_y = (int) (top * ratio);
				int crop_w = (int) (width * ratio);
				int crop_h = (int) (ratio * height);
				// The scaled rectangle must lie inside the bitmap, otherwise createBitmap throws
				// IllegalArgumentException.
				Bitmap crop = Bitmap.createBitmap(bimg, crop_x, crop_y, crop_w, crop_h);
				file_arr.add(createFile(notebookId, pageId, crop));
			}

			boolean result = true;
			final String mailAttach = getEmailSubject(context.getContentResolver(), notebookId, pageIdList[0]);
			if (EmailUtils.sendPaperUIEmailByDefaultClient(context, mailAttach, to, cc, file_arr) == true) {
				// 휴대폰에 설치된 이메일 앱을 통해 보내는 경우 history 를 추가로 저장한다.
				addSymbolMailHistory(to, noteId, notebookId, pageIdList);
				showToast(context.getResources().getString(R.string.t_touch_mail_success), true);
			} else {
				// 기본 이메일 앱으로 보내지 못하면 이메일 클라이언트 선택 팝업을 띄운다.
				result = false;
				EmailUtils.popupEmailClientSelectAndSend(context, mailAttach, to, cc, file_arr);
			}

			return result;
		}

		private String getEmailSubject(ContentResolver contentResolver, long notebookId, int pageId) {
			// Same pattern as createFile's attachment name, so the subject reads like the file
			// name.
			return NoteStore.Notebooks.getNotebookName(contentResolver, notebookId) + "_p" + pageId + "_" + getDateString() + ".png";
		}

		/**
		 * Returns early on a null or empty page list, and falls back to the constant note name
		 * when the notebook has none. Nothing is stored when the first page has no db row.
		 */
		public void addSymbolMailHistory(String to, int noteId, long notebookId, int pageIdList[]) {
			if (pageIdList == null || pageIdList.length == 0) return;
			String notebookName = NoteStore.Notebooks.getNotebookName(context.getContentResolver(), notebookId);

			if (TextUtils.isEmpty(notebookName)) {
				notebookName = Constants.NoteInfo.getNoteName(noteId);
			}

			// 주의! 한개의 페이지만 전송하는 경우에만 페이지 아이디를 넣는다.
			// 스타일러스팬으로 전송하는 경우가 아닌 심볼코드로 전송하는 경우에는
			// 기본적으로 한개의 페이지만 전송하도록 동작되므로 페이지 아이디는 맨 처음 값만 들어간다.
			long pageDbId = NoteStore.Pages.getPageIdOrInsertPageIfNotExists(context.getContentResolver(),
					notebookId, noteId, pageIdList[0], false);
			if (pageDbId < 0) return;

			NoteStore.History.addSymbolMailHistory(context, notebookName, pageIdList, pageDbId, notebookId, to);
		}

		@Override
		public void run() {
			// Loops forever; each job rereads the to and cc addresses so preference changes apply
			// to the next mail. Params matching none of the three exact values are dropped.
			setName(getClass().getSimpleName());
			while(true) {
				if(!mEmailTaskQueue.isEmpty()) {
					CheckedSymbol symbol = mEmailTaskQueue.poll();
					String to = PrefHelper.getInstance(context).getEmailTo();
					String cc = PrefHelper.getInstance(context).getEmailCc();
					if(symbol.param.equalsIgnoreCase(SymbolChecker.PARAM_EMAIL)) {
						sendMail(to, cc, symbol.noteId, symbol.notebookId, new int[] {symbol.pageId});
					}
					if(symbol.param.equalsIgnoreCase(SymbolChecker.PARAM_LINESEND)) {
						sendLine(symbol.noteId, symbol.notebookId, symbol.pageId);
					}
					if(symbol.param.equalsIgnoreCase(SymbolChecker.PARAM_POSTCARD_PUI)) {
						sendShareDialog(symbol.noteId, symbol.notebookId, symbol.pageId);
					}
				} else {
					try {
						synchronized (mEmailTaskQueue) {
							// Rechecking under the monitor prevents a lost wakeup. An offer after
							// this check still works, because its notifyAll blocks until wait
							// releases the monitor and then wakes the thread.
							if (mEmailTaskQueue.isEmpty()) {
								mEmailTaskQueue.wait();
							}
						}
					} catch (InterruptedException e) {
						// An interrupt is only printed; the loop continues.
						e.printStackTrace();
					}
				}

			}
		}
	}
}
