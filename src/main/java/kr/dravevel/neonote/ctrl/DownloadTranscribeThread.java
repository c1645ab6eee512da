/*
 * Runs a Looper on its own thread so that each updateDownloadStatus call queues one pass over
 * every HwrCore.ResourceType. The pass collects the download ids stored in preferences and queries
 * DownloadManager for each one. It posts one DOWNLOAD_STATUS_UPDATED message per id, carrying a
 * DownloadStatus, or a single DOWNLOAD_STATUS_EMPTY message when no id is stored. mThreadHandler
 * is created inside run(), so the thread must be started before updateDownloadStatus is called.
 */
package kr.dravevel.neonote.ctrl;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;

import kr.dravevel.neonote.hwr.HwrCore;
import kr.dravevel.neonote.util.PrefHelper;

public class DownloadTranscribeThread extends Thread
{
	/**
	 * UPDATED messages carry a DownloadStatus for one download id. EMPTY messages have no payload.
	 */
	public static final int DOWNLOAD_STATUS_UPDATED = 1212;
	public static final int DOWNLOAD_STATUS_EMPTY = 1213;

	Handler mUIHandler;

	Context mContext;

	DownloadManager mDownloadManager;

	Handler mThreadHandler;

	public class DownloadStatus
	{
		public int downloaded_bytes;
		public int total_bytes;
		public int downloadStatus;
		public long downloadId;
	}

	private int downloaded_bytes = 0;
	/**
	 * 100 is the total reported when a download has no row, so the UI gets a nonzero total.
	 */
	private int total_bytes = 100;
	private int downloadStatus = 0;

	public DownloadTranscribeThread(Context context, Handler handler, DownloadManager dm)
	{
		mContext = context;
		mUIHandler = handler;
		mDownloadManager = dm;
	}

	public void updateDownloadStatus()
	{
		// Clearing pending what-0 messages first merges repeated requests into one queued pass.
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
				ArrayList<Long> arrDownloadIds = new ArrayList<Long>();

				HwrCore.ResourceType[] values = HwrCore.ResourceType.values();

				for(int i = 0; i < values.length; i++)
				{
					long downloadID = -1;
					downloadID = PrefHelper.getInstance(mContext).getResourceDownloadID(values[i]);
					// Only ids greater than zero are kept, so types whose stored id is -1 or 0 are
					// skipped.
					if(downloadID > 0) arrDownloadIds.add(downloadID);
				}

				int cnt = arrDownloadIds.size();

				// With no ids, only the empty message is sent and the loop below does nothing.
				if(cnt == 0) sendMessageNoDownloadItems();

				for(int i = 0; i < cnt; i++)
				{
					Cursor cursor = null;
					DownloadManager.Query q = new DownloadManager.Query();
					long downloadId = arrDownloadIds.get(i);

					if(downloadId != -1)
					{
						try
						{
							q.setFilterById(downloadId);
							cursor = mDownloadManager.query(q);

							// A missing cursor, no rows, or a failed move is reported as
							// STATUS_FAILED with 0 of 100 bytes. For example, an id that
							// DownloadManager no longer knows still produces one message, with
							// status failed and progress 0/100.
							if(cursor == null || cursor.getCount() <= 0 ||cursor.moveToFirst() == false)
							{
								downloadStatus = DownloadManager.STATUS_FAILED;
								downloaded_bytes = 0;
								total_bytes = 100;
							}
							else
							{
								downloaded_bytes = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
								total_bytes = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
								downloadStatus = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
							}

							// One message is sent per id, so a single pass can deliver several
							// messages, and the UI tells them apart by downloadId. The shared
							// fields are copied into a new DownloadStatus each time.
							Message message = mUIHandler.obtainMessage(DOWNLOAD_STATUS_UPDATED);
							message.what = DOWNLOAD_STATUS_UPDATED;

							DownloadStatus dStatus = new DownloadStatus();
							dStatus.downloadId = arrDownloadIds.get(i);
							dStatus.downloadStatus = downloadStatus;
							dStatus.downloaded_bytes = downloaded_bytes;
							dStatus.total_bytes = total_bytes;

							message.obj = dStatus;
							mUIHandler.sendMessage(message);
						}
						finally
						{
							if(cursor != null) cursor.close();
						}
					}
				}

				return true;
			}
		});
		Looper.loop();
	}

	private void sendMessageNoDownloadItems()
	{
		Message message = mUIHandler.obtainMessage(DOWNLOAD_STATUS_EMPTY);
		message.what = DOWNLOAD_STATUS_EMPTY;
		mUIHandler.sendMessage(message);
	}
}
