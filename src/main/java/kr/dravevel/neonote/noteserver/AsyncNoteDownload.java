/*
 * Downloads and installs one note type in the background. download streams the zip to
 * note_<id>.zip in the files directory, unzip expands it there, and if the nproj file that
 * NoteChecker names for this note exists, it is parsed into PageSizeProvider. setCancel may be
 * called from any thread; the flag is checked between read chunks and again before unzipping.
 * Downloading broadcasts go out from the worker during the transfer. On the main thread,
 * onPostExecute then removes the note from NoteChecker's download queue and broadcasts cancel, end
 * or fail.
 */
package kr.dravevel.neonote.noteserver;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import kr.dravevel.neonote.renderer.util.PageSizeProvider;
import kr.dravevel.neonote.util.CommonUtils;
import kr.dravevel.sdk.util.NLog;

/**
 * Downloads one notebook type's zip (note definition, page images, cover) from the note server,
 * unzips it into the files directory and loads its note definition. Progress and outcome go out
 * as note_download_state broadcasts, like AsyncFirmDownload does for firmware.
 */
public class AsyncNoteDownload extends AsyncTask<Void, Integer, Boolean> {

	private final static long BR_INTERVAL = 100;		// 진행률 Broadcast 사이의 최소 간격(ms)

	/**
	 * Written by setCancel on the caller's thread and read by the worker, hence volatile so the
	 * worker sees it without locking.
	 */
	volatile boolean m_bDownloadCancel = false;
	String url = "";
	Context mContext = null;
	int noteId = 0;
	String title = "";

	public void setCancel(){
		NLog.d("AsyncNoteDownload setCancel noteId=" + noteId);
		m_bDownloadCancel = true;
	}

	public AsyncNoteDownload(Context context, String url, int noteId, String title) {
		NLog.d("AsyncNoteDownload noteId=" + noteId + ", title=" + title);
		this.url = url;
		this.mContext = context;
		this.noteId = noteId;
		this.title = title;
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		File zipFile = new File(mContext.getFilesDir(), "note_" + noteId + ".zip");
		boolean result = false;
		try {
			// Unzipping is skipped when the download failed or a cancel came after the last chunk;
			// result then stays false.
			if (download(url, zipFile) && !m_bDownloadCancel) {
				result = CommonUtils.unzip(zipFile.getPath(), mContext.getFilesDir().getPath());
				String nprojName = NoteChecker.getInstance(mContext).getFileName(NoteChecker.FILE_TYPE_NPROJ, noteId);
				File nproj = new File(mContext.getFilesDir(), nprojName);
				// Parsing needs both a successful unzip and the nproj file; a zip without that
				// file still counts as success.
				if (result && nproj.exists()) {
					InputStream is = new FileInputStream(nproj);
					try {
						PageSizeProvider.getInstance().parseBySAX(is);
					} finally {
						is.close();
					}
				}
			}
		} catch (Exception e) {
			// Any exception while unzipping or parsing makes the task report failure.
			NLog.e("AsyncNoteDownload", e);
			result = false;
		} finally {
			// Runs on success, failure and cancel, so the downloaded zip is not kept; only the
			// unzipped files remain.
			zipFile.delete();
		}
		return result;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		super.onPostExecute(result);
		synchronized (NoteChecker.getInstance(mContext).downloadQue) {
			// The queue is keyed by the note id as a string, and removal happens under the queue's
			// own lock.
			NoteChecker.getInstance(mContext).downloadQue.remove("" + noteId);
		}
		// Cancel is checked first, so a cancel that arrives after unzipping still reports cancel
		// even though result is true.
		if (m_bDownloadCancel) {
			sendBrState(NoteChecker.DOWNLOAD_STATE_CANCEL, 0);
		} else if (result) {
			sendBrState(NoteChecker.DOWNLOAD_STATE_END, 100);
		} else {
			sendBrState(NoteChecker.DOWNLOAD_STATE_FAIL, 0);
		}
	}

	private void sendBrState(int state, int percent) {
		Intent intent = new Intent("kr.dravevel.neonote.broadcast.action.note_download_state");
		intent.putExtra("kr.dravevel.neonote.broadcast.extra.download_state", state);
		intent.putExtra("kr.dravevel.neonote.broadcast.extra.notebook_type", noteId);
		intent.putExtra("kr.dravevel.neonote.broadcast.extra.download_notename", title);
		// Only downloading broadcasts carry a percent; the 100 and 0 passed for end, cancel and
		// fail are not sent.
		if (state == NoteChecker.DOWNLOAD_STATE_DOWNLOADING) {
			intent.putExtra("kr.dravevel.neonote.broadcast.extra.download_percent", percent);
		}
		mContext.sendBroadcast(intent);
	}

	private boolean download(String srcUrl, File destFile) {
		HttpURLConnection conn = null;
		BufferedInputStream bin = null;
		BufferedOutputStream bout = null;
		byte data[] = new byte[1024];
		int count;

		try {
			// Spaces become %20 first, and Uri.encode keeps % among the allowed characters, so
			// escapes already present are not encoded twice.
			String raw_href = srcUrl.replace(" ", "%20");
			URL url = new URL(Uri.encode(raw_href, "@#&=*+-_.,:!?()/~'%"));
			NLog.d("AsyncNoteDownload url=" + raw_href);

			conn = (HttpURLConnection) url.openConnection();
			conn.setRequestMethod("GET");
			conn.setConnectTimeout(30000);
			conn.setReadTimeout(30000);
			conn.setDoInput(true);
			conn.connect();
			// Any status other than 200 returns false before the zip file is created.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return false;
			}

			bin = new BufferedInputStream(conn.getInputStream());
			bout = new BufferedOutputStream(new FileOutputStream(destFile));

			int contentLength = conn.getContentLength();
			long filesize = 0;
			long time = 0;
			while ((count = bin.read(data)) != -1) {
				if (m_bDownloadCancel) {
					// Leaves a partial file; the finally block closes it and doInBackground
					// deletes it.
					return false;
				}
				bout.write(data, 0, count);
				filesize += count;

				long currentTime = System.currentTimeMillis();
				// An unknown length (-1) sends no progress; otherwise at most one broadcast goes
				// out per BR_INTERVAL, and the first chunk always sends because time starts at 0.
				// Example: 512 KB of 1 MB gives 50. The value is capped at 99, so only the end
				// broadcast stands for completion.
				if (contentLength > 0 && currentTime - time > BR_INTERVAL) {
					time = currentTime;
					sendBrState(NoteChecker.DOWNLOAD_STATE_DOWNLOADING, (int) Math.min(99, filesize * 100 / contentLength));
				}
			}
			bout.flush();
			return true;
		} catch (Exception e) {
			NLog.e("AsyncNoteDownload download", e);
			return false;
		} finally {
			try { if (bin != null) bin.close(); } catch (Exception ignore) {}
			try { if (bout != null) bout.close(); } catch (Exception ignore) {}
			try { if (conn != null) conn.disconnect(); } catch (Exception ignore) {}
		}
	}
}
