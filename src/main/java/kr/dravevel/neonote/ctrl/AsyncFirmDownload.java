/*
 * Downloads a firmware file over HTTP GET on a background thread and reports its state through
 * broadcasts on one action. It sends throttled progress while reading, an end state from
 * onPostExecute on success, and a fail or cancel state from doInBackground otherwise. Cancellation
 * is cooperative: setCancel sets a volatile flag that the read loop checks before each write, and
 * then the partial file is deleted.
 */
package kr.dravevel.neonote.ctrl;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import kr.dravevel.sdk.util.NLog;

public class AsyncFirmDownload extends AsyncTask<Void, Integer, Void> {
	
	/**
	 * Values of the download_state extra. Only DOWNLOADING broadcasts also carry the percent and
	 * byte extras.
	 */
	public final static int DOWNLOAD_STATE_DOWNLOADING = 1;
	public final static int DOWNLOAD_STATE_END = 2;
	public final static int DOWNLOAD_STATE_FAIL = 3;
	public final static int DOWNLOAD_STATE_CANCEL = 4;
	
	private final static long BR_INTERVAL = 100;		// 진행률 Broadcast 사이의 최소 간격(ms). bigger ==> 쓰로틀링
	
	/**
	 * volatile so that a setCancel call from another thread is seen by the read loop on the
	 * background thread.
	 */
	volatile boolean m_bDownloadCancel = false;
	String url = "";
	Context mContext = null;
	/**
	 * Set on the background thread and read in onPostExecute to decide whether to send the end
	 * state.
	 */
	boolean success = false;
	String filePath = "";

    public void setCancel(){
    	NLog.d("AsyncFirmDownload setCancel=" + m_bDownloadCancel);
    	m_bDownloadCancel = true;
    }

	public AsyncFirmDownload(Context context, String url, String filePath) {
		NLog.d("AsyncNoteDownload");
		this.url = url ;
		this.mContext = context;
		this.filePath = filePath;
	}

    protected void onPostExecute(Void ret) {
    	super.onPostExecute(ret);
    	// Percent 100 makes sendBrProcessPercent send the end state. The read loop caps its value
    	// at 99, so only this call sends it.
    	if (success)
    		sendBrProcessPercent(100, 0);
    }

	@Override
	protected Void doInBackground(Void... f_url) {
        success = download(url, filePath);
        // sendBrFail picks cancel or fail from the flag, so a cancelled download reports cancel
        // rather than fail.
        if(!success){
        	sendBrFail();
        }
		return null;
	}

	private void sendBrProcessPercent(int percent, long filesize) {
		Intent intent = new Intent("kr.dravevel.neonote.broadcast.action.firm_download_state");

		if(percent == 100) {
			intent.putExtra("kr.dravevel.neonote.broadcast.extra.download_state", DOWNLOAD_STATE_END);			
		} else {
			intent.putExtra("kr.dravevel.neonote.broadcast.extra.download_state", DOWNLOAD_STATE_DOWNLOADING);
			intent.putExtra("kr.dravevel.neonote.broadcast.extra.download_percent", percent);
			intent.putExtra("kr.dravevel.neonote.broadcast.extra.download_byte", filesize);
		}

		mContext.sendBroadcast(intent);
	}
	
	private void sendBrFail() {
		Intent intent = new Intent("kr.dravevel.neonote.broadcast.action.firm_download_state");
		if(m_bDownloadCancel){
			intent.putExtra("kr.dravevel.neonote.broadcast.extra.download_state", DOWNLOAD_STATE_CANCEL);
		}else{
			intent.putExtra("kr.dravevel.neonote.broadcast.extra.download_state", DOWNLOAD_STATE_FAIL);
		}
		mContext.sendBroadcast(intent);
	}

	private boolean download(String srcUrl, String destPath) {
	
		InputStream in = null;
		BufferedInputStream bin = null;
		FileOutputStream streamOut = null;
		BufferedOutputStream bout = null;
		HttpURLConnection conn = null;

		File destFile = null;
		byte data[] = new byte[1024];
		int contentLength=0;
		int count;
		int per=0;
		URL url = null;
		
		try {
			String raw_href = srcUrl;
			try {
				// Spaces become %20 first, and % is in the allowed set passed to Uri.encode, so
				// existing escapes are kept while other unsafe characters are escaped. If the URL
				// still fails to parse, url stays null, openConnection throws, and the outer catch
				// turns that into false.
				raw_href = srcUrl.replace(" ", "%20");
				String encoded_href = Uri.encode(raw_href, "@#&=*+-_.,:!?()/~'%");
				url = new URL(encoded_href);
			} catch (MalformedURLException e1) {
				e1.printStackTrace();
			}
			
			NLog.d("AsyncFirmDownload url=" + raw_href);
			conn = (HttpURLConnection) url.openConnection();
			conn.setRequestMethod("GET");
			conn.setConnectTimeout(30000);
			conn.setReadTimeout(30000);
			conn.setDoInput(true);
			conn.connect();
			// Any status other than 200 returns false before the destination file is touched.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return false;
			}

			destFile = new File(destPath);
			// An old file at the destination is removed so the output starts empty.
			if (destFile.exists())
				destFile.delete();
			
			in = conn.getInputStream();
			bin = new BufferedInputStream(in);

			streamOut = new FileOutputStream(destFile);
			bout = new BufferedOutputStream(streamOut);

			int filesize = 0;
			// getContentLength returns -1 when the length is unknown. The percent then stays 0
			// while the byte count still grows.
			contentLength = conn.getContentLength();
			per = 0;
			
			// Starting at 0 makes the first chunk always broadcast.
			long time = 0;
			while ((count = bin.read(data)) != -1) {
				// The flag is checked after each read, so at most one more 1024-byte chunk is read
				// but not written.
				if(m_bDownloadCancel) {
					break;
				}
				bout.write(data, 0, count);
				filesize += count;
				
				// 쓰로틀링
				long currentTime = System.currentTimeMillis();
				if(currentTime - time > BR_INTERVAL) {
					time = currentTime;
					if(contentLength > 0) {
						// The long cast keeps filesize * 100 from overflowing int. For example,
						// 512000 of 1024000 bytes gives 51200000 / 1024000 = 50.
						per = (int) ((long) filesize * 100 / contentLength);
					}

					if(per >= 100) {
						per = 99;
					}
					sendBrProcessPercent(per, filesize);
				}
			}

			bout.flush();
			
			NLog.d("AsyncFirmDownload download filesize=" + filesize + "contentLength=" + contentLength +  "destFile" + destFile.length() + "m_bDownloadCancel=" + m_bDownloadCancel);
			
			// A cancelled download keeps no partial file and returns false, which doInBackground
			// turns into the cancel state.
			if(m_bDownloadCancel) {
				if (destFile.exists())
					destFile.delete();
				return false;
			}
		} catch (Exception e) {
			// Any exception, including an I/O error mid-stream, deletes the partial file before
			// returning false.
			if ((destFile != null) && destFile.exists()) {
				destFile.delete();
			}
			return false;
		} finally {
			// Each close is tried separately with its errors ignored, so one failed close does not
			// skip the rest or the disconnect.
			if (in != null) {
				try {
					in.close();
				} catch (Exception ignore) {}
			}
			if (bin != null) {
				try {
					bin.close();
				} catch (Exception ignore) {}
			}
			if (streamOut != null) {
				try {
					streamOut.close();
				} catch (Exception ignore) {}
			}
			if (bout != null) {
				try {
					bout.close();
				} catch (Exception ignore) {}
			}
			if (conn != null) {
				try {
					conn.disconnect();
				} catch (Exception ignore) {}
			}

		}
		
		return true;
	}
}
