/*
 * Lists the subfolders of one Google Drive folder on a background thread and turns each into a
 * DriveNoteBookFileInfo, using the folder's custom properties. doInBackground first collects every
 * result page, then parses the known property keys. It drops folders that have no properties
 * (unless Constant.GoogleDriveSuperUserMode is set) and folders whose size is not positive. On an
 * IOException it calls onError and sets bError, so onPostExecute does not also call onComplete.
 */
package kr.dravevel.neonote.drive;

import android.os.AsyncTask;
import android.os.Bundle;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.google.api.services.drive.model.Property;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import kr.dravevel.neonote.Constant;
import kr.dravevel.sdk.util.NLog;

public class AsyncListDrive extends AsyncTask<Void, Integer, Void>
{
	AsyncDriveListener mListener   =null;
	GoogleApiClient 	    mGClient = null;
	/**
	 * Set only when the Drive query fails, so the listener gets either onError or onComplete,
	 * never both.
	 */
	boolean 				bError  = false;

	Drive service  =null;

	private Drive.Files.List mRequest;
	Bundle para;
	String rootId;
	int listenerType;
	/**
	 * Holds only folders that pass the property and size checks; onPostExecute reads it after
	 * doInBackground finishes.
	 */
	private ArrayList<DriveNoteBookFileInfo> list = new ArrayList<DriveNoteBookFileInfo>();

	public AsyncListDrive(int type ,
			AsyncDriveListener al,
			Drive service,
			String rootId,
			Bundle para)
	{
		this.mListener    = al;
		this.service     = service;
		this.para         = para;
		this.rootId = rootId;
		this.listenerType = type;
	}

	@Override
	protected Void doInBackground(Void... arg0)
	{
		List<File> result = new ArrayList<File>();

		try{
			mRequest = service.files().list();
			String query = "'"+rootId+"' in parents and trashed=false and (mimeType='application/vnd.google-apps.folder')";
			mRequest.setQ(query);
			String pageToken;
			// Each execute returns one page, and its next-page token is set on the same request. A
			// null token ends the loop, so all pages are merged before any parsing starts.
			do  {
				FileList files = mRequest.execute();

				result.addAll(files.getItems());
				pageToken = files.getNextPageToken();
				mRequest.setPageToken(pageToken);

			} while (pageToken != null);
		}
		catch (IOException e) {
			e.printStackTrace();

			bError	=true;
			// Runs on the worker thread; the early return leaves list empty.
			mListener.onError(listenerType,para, -1, e.getMessage());
			return null;
		}

		for(File file:result){
			DriveNoteBookFileInfo driveNoteBookFileInfo = new DriveNoteBookFileInfo();
			driveNoteBookFileInfo.title = file.getTitle();
			NLog.d("AsyncListDrive file.getTitle()="+file.getTitle());
			List<Property> ps = file.getProperties();
			// Without properties, a folder is skipped in normal mode; in super-user mode it gets
			// zeroed metadata with size 1, so it passes the size check below.
			if(!Constant.GoogleDriveSuperUserMode && ps==null){
				NLog.d("AsyncListDrive file.getTitle()="+file.getTitle() + "properties == null");
				continue;
			}else if(Constant.GoogleDriveSuperUserMode && ps==null){
				driveNoteBookFileInfo.pageCount = 0;
				driveNoteBookFileInfo.audioCount = 0;
				driveNoteBookFileInfo.lastModifiedTime = 0;
				driveNoteBookFileInfo.createTime = 0;
				driveNoteBookFileInfo.noteType = 0;
				driveNoteBookFileInfo.rawData = "0";
				driveNoteBookFileInfo.notebookFileSize = 1;
			}else {
				// Unknown keys are ignored and a repeated key overwrites the earlier value; an
				// unparsable value becomes 0, or -1 for noteType and archiveFileSize.
				for(Property property : ps){
					if(property.getKey().equals("numberOfpages")){
						int temp = 0;
						try{
							temp = Integer.parseInt(property.getValue());
						}catch (Exception e){
							temp = 0;
						}
						driveNoteBookFileInfo.pageCount = temp;
					}else if(property.getKey().equals("numberOfvms")){
						int temp = 0;
						try{
							temp = Integer.parseInt(property.getValue());
						}catch (Exception e){
							temp = 0;
						}
						driveNoteBookFileInfo.audioCount = temp;
					}else if(property.getKey().equals("dateCreated")){
						long temp = 0;
						try{
							temp = Long.parseLong(property.getValue());
						}catch (Exception e){
							temp = 0;
						}
						driveNoteBookFileInfo.createTime = temp;
					}else if(property.getKey().equals("dateModified")){
						long temp = 0;
						try{
							temp = Long.parseLong(property.getValue());
						}catch (Exception e){
							temp = 0;
						}
						driveNoteBookFileInfo.lastModifiedTime = temp;
					}else if(property.getKey().equals("noteType")){
						int temp = -1;
						try{
							temp = Integer.parseInt(property.getValue());
						}catch (Exception e){
							temp = -1;
						}
						// For example, 90005 gives noteType 0 and rawData "5", -1 gives noteType 0
						// and rawData "-1", and 3 gives noteType 3 and empty rawData.
						if(temp>=90000){
							driveNoteBookFileInfo.noteType = 0;
							driveNoteBookFileInfo.rawData = ""+(temp-90000);
						}else if(temp == -1){
							driveNoteBookFileInfo.noteType = 0;
							driveNoteBookFileInfo.rawData = "-1";
						}else{
							driveNoteBookFileInfo.noteType = temp;
							driveNoteBookFileInfo.rawData = "";
						}
						NLog.d("AsyncListDrive : driveNoteBookFileInfo.noteType="+driveNoteBookFileInfo.noteType + "driveNoteBookFileInfo.rawData"+driveNoteBookFileInfo.rawData);
					}else if(property.getKey().equals("archiveFileSize")){
						long temp = -1;
						try{
							temp = Long.parseLong(property.getValue());
						}catch (Exception e){
							temp = -1;
						}
						driveNoteBookFileInfo.notebookFileSize = temp;
					}
					NLog.d("AsyncListDrive : property.getKey()="+property.getKey() + "property.getValue()"+property.getValue());
				}
			}

			NLog.d("AsyncListDrive : driveNoteBookFileInfo.notebookFileSize="+driveNoteBookFileInfo.notebookFileSize);
			// Sizes of 0 or less are dropped, including an unparsable archiveFileSize (-1).
			if(driveNoteBookFileInfo.notebookFileSize<=0){
				continue;
			}
			// AsyncRenameDrive later uses this id to address the folder.
			driveNoteBookFileInfo.folderDriveId = file.getId();
			list.add(driveNoteBookFileInfo);
		}

		return null;
	}


	@Override
	protected void onProgressUpdate(Integer... values)
	{
		// this callback is called when publishProgress is called

	}

	@Override
	protected void onPostExecute(Void result)
	{
		super.onPostExecute(result);

		if( false == bError )
			mListener.onComplete(listenerType,para,-1,list);
	}
}
