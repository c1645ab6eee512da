/*
 * Renames one Drive item, found by DriveNoteBookFileInfo.folderDriveId, to renameTitle on a
 * background thread, using a patch that carries only the new title. The listener's onComplete or
 * onError is called directly from doInBackground, so it runs off the UI thread.
 */
package kr.dravevel.neonote.drive;

import android.os.AsyncTask;
import android.os.Bundle;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;

import java.io.IOException;

public class AsyncRenameDrive extends AsyncTask<Void, Integer, Void> 
{
	AsyncDriveListener mListener   =null;
	GoogleApiClient 	    mGClient = null;
	Drive service  =null;

	Bundle para;
	DriveNoteBookFileInfo fileInfo;
	String renameTitle = "";

	int listenerType;

	public AsyncRenameDrive(int type , 
							AsyncDriveListener al,
							Drive service,
							DriveNoteBookFileInfo fileInfo,
							String renameTitle, 
							Bundle para)
	{
		this.mListener    = al; 
		this.service     = service;
		this.para         = para;
		this.fileInfo = fileInfo;
		this.renameTitle = renameTitle;

		this.listenerType = type;
	}

	@Override
	protected Void doInBackground(Void... arg0) 
	{
		try{
			File file = new File();
			file.setTitle(renameTitle);

			Drive.Files.Patch request = service.files().patch(fileInfo.folderDriveId, file);
			// Limits the response to the title field; the returned File is not read afterwards.
			request.setFields("title");

			File result = request.execute();
			mListener.onComplete(listenerType,para, -1, null);
		}
		catch (IOException e) {
			e.printStackTrace();
			mListener.onError(listenerType,para, -1, e.getMessage());
		}
		return null;
	}
}
