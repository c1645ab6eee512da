/*
 * Uploads page content, either strokes exported as SVG or a page image, to the DI address the
 * server gives for each notebook. startDISync runs CheckDISyncFromDBTask in the background. The
 * task keeps server notebooks that have a DI address and have not passed their end time, and
 * checkUpdateListFormDB fills the shared static queue updatingContents with those notebooks'
 * updatable pages. The task then drains the queue, posting each page with uploadPage, and a 200
 * response marks the page's update date in the store.
 */
package kr.dravevel.neonote.noteserver;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

import kr.dravevel.neonote.model.NNStroke;
import kr.dravevel.neonote.model.PenInfo;
import kr.dravevel.neonote.provider.NoteStore;
import kr.dravevel.neonote.util.CommonUtils;
import kr.dravevel.neonote.util.SVGUtils;
import kr.dravevel.sdk.util.NLog;

public class DISynchronizationCtrl {

	private static DISynchronizationCtrl mDiSynchronizationCtrl = null;

	private Context context = null;

	/**
	 * Creates one shared instance on first use and keeps the first caller's context for every
	 * later caller.
	 */
	public static DISynchronizationCtrl getInstance(Context context) {
		if (mDiSynchronizationCtrl == null)
			mDiSynchronizationCtrl = new DISynchronizationCtrl(context);

		return mDiSynchronizationCtrl;
	}

	public DISynchronizationCtrl(Context context) {
		this.context = context;
	}

	public void startDISync() {
		CheckDISyncFromDBTask task = new CheckDISyncFromDBTask();

		// From Honeycomb on, execute runs tasks one at a time, so the thread pool executor is
		// requested explicitly.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			task.execute();
		}
	}

	private class CheckDISyncFromDBTask extends AsyncTask<Void, Integer, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			// A new pass waits until an earlier pass has finished, because the queue is static
			// and shared.
			synchronized (updatingContents) {
			// A pass only starts when no pages are queued and otherwise does nothing.
			if (updatingContents.isEmpty()) {
				if (NoteChecker.getInstance(context).getNoteCheckList() != null && NoteChecker.getInstance(context).getNoteCheckList().size() != 0) {
					HashMap<String, DownloadNoteData> _serverList = new HashMap<String, DownloadNoteData>();

					for (DownloadNoteData data : NoteChecker.getInstance(context).getNoteCheckList()) {
						if (data.di_url == null || data.di_url.length() <= 0)
							continue;
						// di_end_date is in seconds and 0 means no end. For example, an end of 100
						// becomes 100000 ms, and the notebook is skipped once currentTimeMillis
						// reaches that value.
						if (data.di_end_date != 0 && data.di_end_date * 1000 <= System.currentTimeMillis())
							continue;
						// Keyed by note id as a string, the same key checkUpdateListFormDB uses to
						// match pages back to their notebook.
						_serverList.put(data.note_id + "", data);
					}

					checkUpdateListFormDB(_serverList);

					while (!updatingContents.isEmpty()) {
						// peek, then poll after the upload, so the queue stays non-empty while a
						// page is in progress.
						DiPageInfo info = updatingContents.peek();

						byte[] diData = null;
						// SVG notebooks send the page's strokes exported to SVG, and any other
						// type sends the page image from CommonUtils.
						if (info.di_file_type.equals("image/svg+xml")) {
							try {
								ArrayList<NNStroke> list = NoteStore.Strokes.getStrokes(context.getContentResolver(), info.pageDbId);
								// A page with no strokes leaves diData null and is removed from
								// the queue without an upload.
								if (list != null && list.size() > 0)
									diData = SVGUtils.exportSVG(list.toArray(new NNStroke[list.size()]));
							} catch (Exception e) {
								e.printStackTrace();
							}
						} else {
							diData = CommonUtils.getPageImage(context, info.noteId, info.pageDbId, info.pageId);
						}

						if (diData != null)
						uploadPage(info, diData);
						// Polled whether or not the upload succeeded, so a skipped or failed page
						// does not stop the loop.
						updatingContents.poll();
					}
				}
			}
			}
			return null;
		}
	}

	/**
	 * Shared by every instance and task. checkUpdateListFormDB clears and refills it, and the
	 * background task drains it while holding a lock on the queue itself.
	 */
	public static ConcurrentLinkedQueue<DiPageInfo> updatingContents = new ConcurrentLinkedQueue<DiPageInfo>();

	/**
	 * Describes one page awaiting upload: its row id and page number from the store, plus section,
	 * owner, DI address and file type from the notebook's server entry.
	 */
	public class DiPageInfo {
		long pageDbId;
		int noteId;
		int pageId;
		int ownerId;
		int sectionId;

		String di_url;
		String di_file_type;
	}

	private void checkUpdateListFormDB(HashMap<String, DownloadNoteData> serverList) {
		// Starts empty, so only pages of the current server list are queued.
		updatingContents.clear();

		Set<String> keys = serverList.keySet();

		String[] array = keys.toArray(new String[keys.size()]);

		Cursor cursor = NoteStore.Pages.getDIUpdatablePageAll(context.getContentResolver(), array);

		if (cursor != null) {
			int pageIdIndex = cursor.getColumnIndexOrThrow("_id");
			// The note id is read from the notebook_type column.
			int noteIdIndex = cursor.getColumnIndexOrThrow("notebook_type");
			int pageNumberIndex = cursor.getColumnIndexOrThrow("page_number");

			while (cursor.moveToNext()) {
				DiPageInfo info = new DiPageInfo();
				info.pageDbId = cursor.getLong(pageIdIndex);
				info.noteId = cursor.getInt(noteIdIndex);
				info.pageId = cursor.getInt(pageNumberIndex);

				DownloadNoteData data = serverList.get(info.noteId + "");
				info.sectionId = data.section_id;
				info.ownerId = data.owner_id;

				info.di_url = data.di_url;
				info.di_file_type = data.di_file_type;

				updatingContents.add(info);
			}
			cursor.close();
		}
	}

	private void uploadPage(DiPageInfo info, byte[] diData) {

		URL url = null;
		NLog.d("uploadPage bytes=" + diData.length);
		try {
			// Uses the same escaping as AsyncNoteList: spaces become %20, then Uri.encode keeps
			// '%' and URL punctuation, so only other characters are percent-encoded.
			info.di_url = info.di_url.replace(" ", "%20");
			String encodedUrl = Uri.encode(info.di_url, "@#&=*+-_.,:!?()/~'%");
			url = new URL(encodedUrl);
		} catch (MalformedURLException e) {
			e.printStackTrace();
			// An address that cannot be parsed skips this page, and the caller still removes it
			// from the queue.
			return;
		}

		HttpURLConnection conn = null;
		OutputStream os = null;
		InputStream is = null;
		ByteArrayInputStream baisPenData = null;

		String strAddr = "";

		try {
			// The pen's MAC address goes in the addr header, or an empty string when no pen info
			// is stored.
			PenInfo penInfo = NoteStore.Pens.getPenInfo(context.getContentResolver());
			if (penInfo != null)
				strAddr = penInfo.macAddress;

			NLog.d("DISynchronizationCtrl url=" + url.toString());
			conn = (HttpURLConnection)url.openConnection();
			conn.setRequestMethod("POST");
			conn.setConnectTimeout(10000);	// milliseconds
			conn.setReadTimeout(30000);	// milliseconds
			conn.setDoInput(true);
			conn.setDoOutput(true);
			// The page's identity travels in request headers, and the body carries only the raw
			// page data.
			conn.addRequestProperty("section", "" + info.sectionId);
			conn.addRequestProperty("owner", "" + info.ownerId);
			conn.addRequestProperty("note", "" + info.noteId);
			conn.addRequestProperty("page", "" + info.pageId);
			conn.addRequestProperty("type", info.di_file_type);
			conn.addRequestProperty("addr", strAddr);

			conn.connect();

			os = conn.getOutputStream();
			baisPenData = new ByteArrayInputStream(diData);

			// Copies the byte array to the request body in 1024-byte chunks until read returns -1.
			byte[] buf = new byte[1024];
			while (true) {
				int numRead = baisPenData.read(buf);
				if (numRead == -1)
					break;
				os.write(buf, 0, numRead);
			}

			os.flush();
			os.close();

			StringBuffer sb = new StringBuffer();

			is = conn.getInputStream();
			BufferedReader reader = new BufferedReader(new InputStreamReader(is));

			String line;
			while ((line = reader.readLine()) != null) {
				sb.append(line);
			}
			is.close();

			// Only a 200 response records the page's update date; other responses are only logged.
			if (conn.getResponseCode() == 200) {// Response OK
				NLog.d("uploadPage OK :" + sb.toString());
				NoteStore.Pages.updateDIUpdateDate(context.getContentResolver(), info.pageDbId);
			} else { // Response Fail
				String strError = sb.toString();
				NLog.d("uploadPage Error : " + strError);
			}

			conn.disconnect();

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Closes whatever was opened on the exception path, and disconnects separately so the
			// connection is released even if a close throws.
			try {
				if (is != null)
					is.close();
				if (os != null)
					os.close();
				if (baisPenData != null)
					baisPenData.close();
			} catch (Exception e) {
			}

			if (conn != null)
				try {conn.disconnect();} catch (Exception e) {}
		}
	}
}
