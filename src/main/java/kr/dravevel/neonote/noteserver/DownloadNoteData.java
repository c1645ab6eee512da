/*
 * Holds one notebook entry from the server's JSON and decides whether the local copy needs
 * refreshing. The constructor copies each field only when its key is present, so missing keys keep
 * Java defaults, and it takes the download addresses and sizes from a nested resource object. It
 * then compares the local project file's modification time with updated to set isNeedUpdate.
 * DISynchronizationCtrl reads the note, owner, section and DI fields to plan page uploads.
 */
package kr.dravevel.neonote.noteserver;

import android.content.Context;

import java.io.File;

import kr.dravevel.neonote.util.FileUtils;
import kr.dravevel.sdk.util.NLog;

import org.json.JSONException;
import org.json.JSONObject;

public class DownloadNoteData {
	
	//common
	public int owner_id;
	public int section_id;
	public int note_id;
	/**
	 * Server update time in seconds, compared with the local file's lastModified divided by 1000.
	 */
	public long updated;
	public String title;
	public String app_version;
	
	//for di data
	public String di_url;
	public String di_file_type;
	/**
	 * End of the DI window in seconds, where 0 (missing or not a number) means no end.
	 */
	public long di_end_date;

	//for resource
	public String thumbnail_url;

	public String download_url;
	public int download_size;

	public String download_image_url;
	public int download_image_size;

	//attribute to set
	public boolean isNeedUpdate = false;
	
	public int download_state = -1;
	public int download_percent = 0;	

	public DownloadNoteData(JSONObject jsonObject, final Context context) {
		// A null object leaves every field at its default, with isNeedUpdate false.
		if(jsonObject == null) return;
		
		try {
			NLog.d("NoteData = " + jsonObject.toString());
			
			if( jsonObject.has("owner_id")) {
				owner_id = jsonObject.getInt("owner_id");
			}
			if( jsonObject.has("section_id")) {
				section_id = jsonObject.getInt("section_id");
			}
			if( jsonObject.has("note_id")) {
				note_id = jsonObject.getInt("note_id");
			}
			
			if( jsonObject.has("updated")) {
				updated = jsonObject.getLong("updated");
			}
			
			if( jsonObject.has("title")) {
				title = jsonObject.getString("title");
			}
			
			if( jsonObject.has("app_version")) {
				app_version = jsonObject.getString("app_version");
			}

			if( jsonObject.has("di_url")) {
				di_url = jsonObject.getString("di_url");
			}
			if( jsonObject.has("di_file_type")) {
				di_file_type = jsonObject.getString("di_file_type");
			}
			if( jsonObject.has("di_end_date")) {
				try{
					// di_end_date arrives as a string, and text that is not a number is treated as
					// 0, meaning no end.
					di_end_date = Long.parseLong(jsonObject.getString("di_end_date"));
				}catch(NumberFormatException e) {
					di_end_date = 0;
				}
			}
			
			if( jsonObject.has("resource")) {
				JSONObject resourceObject = jsonObject.getJSONObject("resource");
				if( resourceObject.has("thumbnail")) {
					thumbnail_url = resourceObject.getString("thumbnail");
				}
				
				if( resourceObject.has("zipfile")) {
					download_url = resourceObject.getString("zipfile");
				}
				if( resourceObject.has("zipfile_size")) {
					download_size = resourceObject.getInt("zipfile_size");
				}

				if( resourceObject.has("zipimage")) {
					download_image_url = resourceObject.getString("zipimage");
				}
				if( resourceObject.has("zipimage_size")) {
					download_image_size = resourceObject.getInt("zipimage_size");
				}
			}
			
			// The local file is looked up by note id, which is 0 if the JSON had no note_id.
			String fileName = NoteChecker.getInstance(context).getFileName(0, note_id);
			File nproj = FileUtils.findFileInternalStorage(context, fileName);
			if(nproj != null)
				NLog.d("DownloadNoteData nproj.lastModified()=" + nproj.lastModified() + "updated=" + updated);
			// only a local file older than the server copy needs an update
			if(nproj != null && nproj.lastModified() / 1000 < updated) {
				isNeedUpdate = true;
			}
		} catch (JSONException e) {
			// A malformed field stops parsing: fields read before it keep their values and the
			// file check is skipped.
			e.printStackTrace();
		}
	}

}
