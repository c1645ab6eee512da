/*
 * Runs a Looper on its own thread so that each updateDownloadStatus call queues a lookup of the
 * firmware download whose id is stored in preferences. The handler reads the bytes downloaded so
 * far and the status from DownloadManager and posts them to the UI handler as a DownloadStatus in
 * a message whose what is 1313. mThreadHandler exists only after run() has started, so
 * updateDownloadStatus depends on the thread having been started first.
 */
package kr.dravevel.neonote.ctrl;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import kr.dravevel.neonote.util.PrefHelper;

public class DownloadFirmThread extends Thread
{
	Handler mUIHandler;

	Context mContext;

	DownloadManager mDownloadManager;

	Handler mThreadHandler;

	/**
	 * Each message gets a new DownloadStatus snapshot, so the UI thread never reads this thread's
	 * fields directly.
	 */
	public class DownloadStatus
	{
		public int downloaded_bytes;
		public int downloadStatus;
	}

	private int downloaded_bytes = 0;
	private int downloadStatus = 0;

	public DownloadFirmThread(Context context, Handler handler, DownloadManager dm)
	{
		mContext = context;
		mUIHandler = handler;
		mDownloadManager = dm;
	}

	public void updateDownloadStatus()
	{
		// Removing pending what-0 messages first merges repeated calls into a single queued query.
		mThreadHandler.removeMessages(0);
		mThreadHandler.sendEmptyMessage(0);
	}

	public void run()
	{
		Looper.prepare();

		mThreadHandler = new Handler(new Handler.Callback()
		{
			@Override
			public boolean handleMessage(Message msg)
			{
				Cursor cursor = null;
				long downloadId = PrefHelper.getInstance(mContext).getDownloadID_FW();
				DownloadManager.Query q = new DownloadManager.Query();

				// An id of -1 from preferences means there is no recorded download, and nothing is
				// posted.
				if(downloadId != -1)
				{
					try
					{
						q.setFilterById(downloadId);
						cursor = mDownloadManager.query(q);
						// When the query returns no row, the getInt calls below throw
						// CursorIndexOutOfBoundsException and no message is posted to the UI.
						cursor.moveToFirst();
						downloaded_bytes = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
						downloadStatus = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
						cursor.close();

						Message message = mUIHandler.obtainMessage(1313);
						message.what = 1313;

						DownloadStatus dStatus = new DownloadStatus();
						dStatus.downloadStatus = downloadStatus;
						dStatus.downloaded_bytes = downloaded_bytes;

						message.obj = dStatus;
						mUIHandler.sendMessage(message);
					}
					catch(CursorIndexOutOfBoundsException e)
					{
						// no row for this download id
					}
					finally
					{
						if(cursor != null) cursor.close();
					}
				}

				return true;
			}
		});
		Looper.loop();
	}
}
