/*
 * Downloads zipped notebook backups from Google Drive and restores each one into the local note
 * store, one at a time on a background thread. For each entry it queries the entry's Drive folder
 * for a non-trashed zip, streams the first match into a timestamped temp file, hands that file to
 * RestoreCtrl and then deletes it. Every entry gets a FailReport up front, indexed by the shared
 * counter count, which the progress and restore callbacks also read. Failures set flags on that
 * report instead of stopping the loop. At the end it notifies observers of notebooks, pages and
 * archives and passes the reports to onComplete.
 */
package kr.dravevel.neonote.drive;

import android.content.ContentResolver;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.api.client.googleapis.media.MediaHttpDownloader;
import com.google.api.client.googleapis.media.MediaHttpDownloaderProgressListener;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpResponse;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import kr.dravevel.neonote.backup.RestoreCtrl;
import kr.dravevel.neonote.hwr.BackgroundHwrCtrl;
import kr.dravevel.neonote.one.OneNoteCtrl;
import kr.dravevel.neonote.provider.NoteStore;
import kr.dravevel.neonote.util.Constants;
import kr.dravevel.neonote.util.PrefHelper;
import kr.dravevel.sdk.util.NLog;

public class AsyncDownloadDrive extends AsyncTask<Void, Integer, Void> {


	AsyncDriveListener mListener = null;
	GoogleApiClient mGClient = null;
	Drive service;
	Bundle para;
	ArrayList<DriveNoteBookFileInfo> list;
	Context mContext;
	/**
	 * Index of the entry being processed; the callbacks use it to pick the matching FailReport and
	 * to compute overall progress.
	 */
	int count = 0;
	/**
	 * Notebook to restore into; null or a negative value is turned into -1 before each restore.
	 */
	Long targetId = null;
	int total = 0;
	/**
	 * Volatile because cancel() is called from another thread while the loop reads it.
	 */
	volatile boolean cancel = false;
    boolean isActivate = false;
	
	public AsyncDownloadDrive(int type, AsyncDriveListener listener, Drive service, ArrayList<DriveNoteBookFileInfo> downloadInfo, Long targetId, Context context, Bundle para, boolean isActivate){
		this.mListener = listener;
		this.service = service;
		this.para = para;
		this.list = downloadInfo;
		this.targetId = targetId;
		this.mContext = context;
		this.listenerType = type;
        this.isActivate = isActivate;
	}
	
	Drive.Files.List mRequest;

    /**
     * One report per entry, in the same order as list, handed to the listener at the end.
     */
    ArrayList<FailReport> failReportList = new ArrayList<FailReport>();

    int listenerType = 0;

    @Override
    protected void onProgressUpdate(Integer... values) {
        mListener.onProgress(listenerType, values[0]);
    }


	@Override
	protected Void doInBackground(Void... params) {
		total = list.size();

		for(DriveNoteBookFileInfo info : list){
            // Reports start with an empty notebook id and no flags set; they are marked as each
            // entry finishes.
            FailReport failReport = new FailReport("", info.folderDriveId, info.title, 0, 0);
            failReportList.add(failReport);
		}

		while(count < list.size()) {
            // After a cancel, the remaining entries are still walked, and each is marked failed so
            // that the report list covers every entry.
            if(cancel == true){
                failReportList.get(count).dataFail = true;
                count++;
                continue;
            }


			String folderId = list.get(count).folderDriveId;
			String fileId = null;
			boolean err = false;

			long fileSize = 0;
            NLog.d("AsyncImageDownloadDrive folderId: " + folderId);
			// Drive search query for children of the folder that are not trashed and have mimeType
			// application/zip.
			StringBuilder query = new StringBuilder();
			query .append("'")
					.append(folderId)
					.append("'")
					.append(" in parents");

            query.append(" and ");

            query.append("trashed=false");

            query.append(" and (");

            query.append("mimeType = '")
                    .append("application/zip")
                    .append("'");

            query.append(")");

			try {

				mRequest = service.files().list();
				mRequest.setQ(query.toString());
				FileList fileList = mRequest.execute();
	            // This local list shadows the field; only the first result is used and no further
	            // pages are fetched.
	            List<File> list = fileList.getItems();
	            
	            if(list.size() > 0){
	            	fileSize = list.get(0).getFileSize();
	                fileId = list.get(0).getId();
	            }

                mRequest.setPageToken(null);
			} catch (IOException e) {

				e.printStackTrace();
                err = true;

			}



			// no archive found, or the lookup failed
			if(fileId == null){
                // A failed query and an empty result are told apart: dataFileNotFound is set only
                // when the query itself succeeded.
                failReportList.get(count).dataFail = true;
                if(!err)
                    failReportList.get(count).dataFileNotFound = true;
                count++;
                // E.g. if the third of four entries has no archive, this reports 3*100/4 = 75.
                publishProgress((count)*100/total);
				continue;
			}
			
			
			java.io.File tempFile = null;
			tempFile = new java.io.File(Constants.TEMP_FOLDER_RESTORE);

	        if (!tempFile.exists()) {
	        	tempFile.mkdirs();
	        }

	        // A timestamped name under the restore temp folder, so successive downloads do not
	        // reuse a file.
	        tempFile = new java.io.File(Constants.TEMP_FOLDER_RESTORE + System.currentTimeMillis() + ".zip");
	        
            OutputStream outputStream = null;
			try {
				outputStream = new FileOutputStream(tempFile);


                Drive.Files.Get request = service.files().get(fileId);

                NLog.d("AsyncImageDownloadDrive Download is Start!");
                // Files over 100000 bytes are fetched in ten chunks: e.g. 5,000,000 bytes gives
                // 500,000-byte chunks. The chunk is clamped at 33554432, so 400,000,000 bytes uses
                // 33554432-byte chunks instead of 40,000,000.
                if(fileSize > 100000) {
                    long mediaChunkSize = fileSize / 10;
                    // Max size is 32 MB.
                    if (mediaChunkSize > 33554432) {
                        mediaChunkSize = 33554432;
                    }
                    request.getMediaHttpDownloader().setChunkSize((int) mediaChunkSize);
                }

                request.getMediaHttpDownloader().setProgressListener(new MediaHttpDownloaderProgressListener() {
                    @Override
                    public void progressChanged(MediaHttpDownloader downloader) throws IOException {
                        NLog.d("AsyncDownloadDrive Download State=" + downloader.getDownloadState());
                        switch (downloader.getDownloadState()) {
                            case MEDIA_COMPLETE:
                                NLog.d("AsyncDownloadDrive Download is complete!");
                                break;
                            case MEDIA_IN_PROGRESS:
                                // Download progress fills the first half of this entry's share:
                                // with count 1, total 4 and progress 0.5 this gives 25 +
                                // (int)(50.0/4)/2 = 25 + 6 = 31. Throwing IOException aborts the
                                // download into the catch below.
                                publishProgress( (count * 100 / total) + (int)( (downloader.getProgress() *100.0)  / total ) / 2 );
                                if(cancel == true) throw new IOException();
                                NLog.d("AsyncDownloadDrive Download PROGRESS" + downloader.getProgress());
                                break;
                        }
                    }
                });
                    request.executeMediaAndDownloadTo(outputStream);

			} catch (Exception e) {
				e.printStackTrace();
                // Any failure during the download, including a cancel thrown from the progress
                // listener, marks this entry failed and moves on; finally still closes the stream.
                failReportList.get(count).dataFail = true;
                count++;
				continue;
			} finally {
				if(outputStream != null) {
					try {
						outputStream.close();
					} catch (Exception e) {
						// DO NOTHING
					}
				}
			}
	        
	        // A cancel that arrives after the download finished discards the temp file before any
	        // restore starts.
	        if (cancel == true) {
	        	if (tempFile != null && tempFile.exists()) {
	        		tempFile.delete();
	        	}
                failReportList.get(count).dataFail = true;
                count++;
	        	continue;
	        }
	        
	        // Reset before each restore because onExceptionOccurred only ever sets it to true.
	        this.restoreFail = false;
	         
			NLog.d("[Restore/AsyncDownloadDrive] getArchiveFiles : " + tempFile.getName());

			if (this.targetId == null || this.targetId < 0) {
				this.targetId = -1L;
			}

			// 새로 다시 restore
			RestoreCtrl.getInstance().restore(mContext, tempFile, list.get(count).title, this.targetId, new RestoreCtrl.IRestoreAsyncTaskListener() {

				@Override
				public void onStart() {
					NLog.d("[BackupRestore/RestoreBackupAsyncTask] onStart");
				}

				@Override
				public boolean onUpdateProgress(int total, int max, int error) {
					NLog.d("[BackupRestore/RestoreBackupAsyncTask] onUpdateProgress(" + total + "," + max + "," + error + ")");

					// Restore progress is offset into the second half of this entry's share; the
					// last term adds half of 100/total, e.g. 100/4/2 = 12.
					publishProgress(
                            (count*100/AsyncDownloadDrive.this.total)
                            +
                            (((total - 6)*100/5 + (max*100/error)/5) / AsyncDownloadDrive.this.total / 2 )
                            + 100/AsyncDownloadDrive.this.total/2
                    );

					// Always true, so a restore is never stopped from here; cancel only applies
					// between entries and during the download.
					return true;
				}

				@Override
				public void onExceptionOccurred(Exception e) {
					NLog.e("[BackupRestore/RestoreBackupAsyncTask] onExceptionOccurred()", e);

					// Checked right after restore() returns, to mark this entry failed.
					restoreFail = true;
				}

				@Override
				public void onFinished(long book_id) {
                    // Records the restored notebook id on the entry's report and passes it to
                    // BackgroundHwrCtrl.addBookTranscribe. OneNoteCtrl is started only when
                    // getAutoSaveOneNote is set.
                    failReportList.get(count).notebookId = "" + book_id;
                    BackgroundHwrCtrl.getInstance(mContext).addBookTranscribe(book_id);

                    if (PrefHelper.getInstance(mContext).getAutoSaveOneNote() ) {
                        OneNoteCtrl.getInstance().start(mContext);
                    }

					NLog.d("[BackupRestore/RestoreBackupAsyncTask] onFinished() notebookId=" + book_id);

				}
			}, isActivate);
			
			// The temp zip is deleted whether or not the restore succeeded.
			if(tempFile.exists()){
				tempFile.delete();
			}

            if (restoreFail ) {
                failReportList.get(count).dataFail = true;
                count++;
				continue;
            }
	        
			count++;
            publishProgress( (Integer) ((count)*100/total) );

		}

		return null;
	}
	
	/**
	 * Shared between the worker loop and the restore listener.
	 */
	boolean restoreFail = false;

	
	/**
	 * Returns the content stream for the file's download URL, or null when there is no URL or the
	 * request throws IOException.
	 */
	private InputStream downloadFile(File file) {
		if (file.getDownloadUrl() != null && file.getDownloadUrl().length() > 0) {
			try {
				HttpResponse resp = service.getRequestFactory()
						.buildGetRequest(new GenericUrl(file.getDownloadUrl())).execute();
				return resp.getContent();
			} catch (IOException e) {
				// An error occurred.
				e.printStackTrace();
				return null;
			}
		}

		return null;

	}


    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);

		// Runs on the UI thread after the loop, so observers of notebooks, pages and archives
		// refresh once for the whole batch.
		ContentResolver resolver = mContext.getContentResolver();
		resolver.notifyChange(NoteStore.Notebooks.getContentUri(), null);
		resolver.notifyChange(NoteStore.Pages.getContentUri(), null);
		resolver.notifyChange(NoteStore.Archives.getContentUri(), null);
        // Called even when every entry failed; callers must read the FailReport flags to tell.
        mListener.onComplete(listenerType, para, -1, failReportList);
    }
	
	/**
	 * Only sets the flag; the loop checks it between entries, during download progress and after
	 * each download.
	 */
	public void cancel(){
		this.cancel = true;
	}





}
