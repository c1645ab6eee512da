/*
 * Fetches images from Google Drive and decodes them into bitmaps on a background thread. It
 * reports each image to the listener as it arrives and the whole list at the end. The Bundle's
 * downloadType chooses the mode: for "preview", the first folder id is expanded into the ids of
 * its preview images, with the cover appended last; for "cover", each entry is a folder searched
 * for a .cover file; otherwise each entry is used as a file id. retList keeps one slot per entry
 * in order, null where a lookup, download or decode failed, so that indexes match the count passed
 * to onComplete and onError.
 */
package kr.dravevel.neonote.drive;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpResponse;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kr.dravevel.sdk.util.NLog;

public class AsyncImageDownloadDrive extends AsyncTask<Void, Integer, Void> {


	AsyncDriveListener mListener = null;
	GoogleApiClient mGClient = null;
	Drive service;
	Bundle para;
	/**
	 * In preview mode it is cleared and refilled with file ids, and since it is the caller's list
	 * object, the caller's list changes too.
	 */
	ArrayList<String> list;
    ArrayList<Bitmap> retList = new ArrayList<Bitmap>();
	int count = 0;
	boolean isTypeAll = false;

	public AsyncImageDownloadDrive(int type, AsyncDriveListener listener, Drive service, ArrayList<String> folderIds, Bundle bundle, boolean isTypeAll){
		this.mListener = listener;
		this.service = service;
		this.para = bundle;
		this.list = folderIds;
		this.isTypeAll = isTypeAll;
		this.listenerType = type;
	}
	
	Drive.Files.List mRequest;

    int listenerType = 0;


	@Override
	protected Void doInBackground(Void... params) {

        // Preview mode uses only the first folder id; any other entries are dropped by the clear
        // below.
        if("preview".equals(para.getString("downloadType")) && list.size() > 0){

            String folderId = list.get(0);
            list.clear();

            StringBuilder query = new StringBuilder();
            query   .append("'")
                    .append(folderId)
                    .append("'")
                    .append(" in parents");

            query.append(" and ");

            query.append("trashed=false");

            query.append(" and (");
            query.append("title contains '")
                    .append("preview0")
                    .append("'");
            query.append("or title contains '")
                    .append("cover_")
                    .append("'");
            query.append(")");

            String s_cover = null;

            try {

                mRequest = service.files().list();
                mRequest.setQ(query.toString());

                do {
                    FileList fileList = mRequest.execute();
                    List<File> hList = fileList.getItems();

                    // Sorted with FileTitleAscCompare within each page only, so the ordering does
                    // not span page boundaries.
                    Collections.sort(hList, new FileTitleAscCompare());

                    for (File file : hList) {
                        // Titles containing .images become preview ids and titles containing
                        // .cover the cover; if several covers match, the last one seen wins.
                        if (file.getTitle().contains(".images")) {
                            list.add(file.getId());
                            NLog.d("preview = " + file.getId());
                        } else if (file.getTitle().contains(".cover")) {
                            s_cover = file.getId();
                            NLog.d("cover = " + s_cover);
                        }
                    }

                    // Pages until Drive returns no next page token, then clears the token so that
                    // mRequest does not point at a stale page.
                    mRequest.setPageToken(fileList.getNextPageToken());

                } while (mRequest.getPageToken() != null && mRequest.getPageToken().length() > 0);
                mRequest.setPageToken(null);

                // the cover, if any, goes last
                if (s_cover != null) {
                    // coverIndex tells the caller which retList slot holds the cover: e.g. with
                    // three previews the cover sits at index 3, and -1 means there is none.
                    list.add(s_cover);
                    para.putInt("coverIndex", list.size() - 1);
                }else {
                    para.putInt("coverIndex", -1);
                }

            }catch (IOException e) {
            }

        }




        while (count < list.size()) {
            String folderId = "";

            try {
                // Each folder resolves to the first .cover file in the sorted page, and paging
                // stops as soon as one is found.
                if("cover".equals(para.getString("downloadType"))) {
                    folderId = list.get(count);

                    StringBuilder query = new StringBuilder();
                    query   .append("'")
                            .append(folderId)
                            .append("'")
                            .append(" in parents");

                    query.append(" and ");

                    query.append("trashed=false");

                    query.append(" and (");
                    query.append("title contains '")
                            .append(".cover")
                            .append("'");
                    query.append(")");
                    mRequest = service.files().list();
                    mRequest.setQ(query.toString());

                    String s_cover = null;
                    do {
                        FileList fileList = mRequest.execute();
                        List<File> hList = fileList.getItems();

                        boolean isCoverExist= false;

                        Collections.sort(hList, new FileTitleAscCompare());

                        for (File file : hList) {
                            if (file.getTitle().contains(".cover")) {
                                s_cover = file.getId();
                                NLog.d("cover = " + s_cover);
                                isCoverExist = true;
                                break;
                            }
                        }

                        if(isCoverExist)
                            break;

                        mRequest.setPageToken(fileList.getNextPageToken());

                    } while (mRequest.getPageToken() != null && mRequest.getPageToken().length() > 0);

                    mRequest.setPageToken(null);

                    folderId = s_cover;

                }else {
                    folderId = list.get(count);
                }

                // A folder without a cover still takes a slot: null is added and onError gets the
                // index, so results stay aligned.
                if (folderId == null) {
                    retList.add(null);
                    // Listener calls inside doInBackground run on the worker thread, not the UI
                    // thread.
                    mListener.onError(listenerType, para, count, "");
                    count++;
                    continue;
                }

                // Fetches the file metadata to get its download URL.
                File file = service.files().get(folderId).execute();

                NLog.d("AsyncImageDownloadDrive Title: " + file.getTitle());
                InputStream in = downloadFile(file);
    
                if (in == null ) {
                	retList.add(null);
                    mListener.onError(listenerType, para, count, "");
                }else {

                    ByteArrayOutputStream out = new ByteArrayOutputStream(1024);

                    Bitmap bitmap = null;
                    try {
                        // BitmapFactory.decodeStream returns null for data it cannot decode, so a
                        // null bitmap can still reach onComplete; the catch only handles thrown
                        // exceptions.
                        bitmap = BitmapFactory.decodeStream(in);
                    } catch (Exception e) {
                        retList.add(null);

                        mListener.onError(listenerType, para, count, e.getMessage());
                        count++;
                        continue;
                    } finally {
                        try {
                            in.close();
                        } catch (IOException ignored) {
                        }
                    }

                    retList.add(bitmap);
                    mListener.onComplete(listenerType, para, count, bitmap);
                }

                count++;
            } catch (IOException e) {
                // An IOException from any Drive call for this entry fills its slot with null and
                // moves on to the next entry.
                e.printStackTrace();

                retList.add(null);
                mListener.onError(listenerType, para, count, "");

                count++;
            }
        }

		return null;
	}
	
	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		// Runs on the UI thread with the full list, one slot per processed entry.
		mListener.onCompleteAll(listenerType, para, retList);
	}

	/**
	 * Returns the content stream from the file's download URL, or null when there is no URL or the
	 * request throws IOException; the caller closes it.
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

		} else {
			// The file doesn't have any content stored on Drive.
			return null;
		}
	}

}
