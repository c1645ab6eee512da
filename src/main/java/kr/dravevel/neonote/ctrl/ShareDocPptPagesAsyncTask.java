/*
 * Exports each selected page as a Word or PowerPoint file by running handwriting recognition over
 * its strokes. getStreamUris walks the page IDs in the order given. For each page it loads the
 * page, drops strokes of type 2, asks HwrCtrl to write a DOCX or PPTX file at the root of external
 * storage, and returns a FileProvider content URI for it. setMimeType and setDocxTextType must be
 * called before execution, because getStreamUris reads both fields. onPostExecute sends an
 * analytics event before the base class handles the URIs.
 */
package kr.dravevel.neonote.ctrl;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.evtatec.iink.MimeType;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import kr.dravevel.neonote.NeoNoteApplication;
import kr.dravevel.neonote.hwr.HwrCore;
import kr.dravevel.neonote.hwr.HwrCtrl;
import kr.dravevel.neonote.model.NNPage;
import kr.dravevel.neonote.model.NNStroke;
import kr.dravevel.neonote.provider.NoteStore;
import kr.dravevel.neonote.util.PrefHelper;
import kr.dravevel.neonote.util.ServiceBindingHelper;
import kr.dravevel.sdk.util.NLog;

public class ShareDocPptPagesAsyncTask extends AbsSharePagesAsyncTask {

	/**
	 * Defaults to the DOCX type; any other value, not only the PPTX type, makes getStreamUris
	 * export PPTX.
	 */
	private String mimeType = "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
	/**
	 * Forwarded only to the DOCX export; the PPTX export does not take it.
	 */
	private boolean isDocxTextType = false;
	
	public ShareDocPptPagesAsyncTask(Context context, String notebookName, long[] pageIds, String postfixName) {
		super(context, notebookName, pageIds, postfixName);
	}
	
	public void setMimeType(String mimeType)
	{
		this.mimeType = mimeType;
	}
	
	@Override
	protected String getMimeType()
	{
		return mimeType;
	}
	
	public boolean getDocxTextType()
	{
		return isDocxTextType;
	}
	
	public void setDocxTextType(boolean isDocxTextType)
	{
		this.isDocxTextType = isDocxTextType;
	}
		
	@Override
	protected ArrayList<Uri> getStreamUris(Context context)
	{
		ArrayList<Uri> uris = new ArrayList<Uri>();
		
		// A page whose export fails returns null and is skipped, so the list may be shorter than
		// the IDs or empty.
		for (long pageId : getPageIds()) {
			Uri uri;
			if("application/vnd.openxmlformats-officedocument.wordprocessingml.document".equals(getMimeType()))
				uri = exportTranscribeContents(context, pageId, MimeType.DOCX);
			else
				uri = exportTranscribeContents(context, pageId, MimeType.PPTX);
			
			if (uri != null) {
				uris.add(uri);
			}
        }
		return uris;
	}
	
	/**
	 * Writes a cursor row's contents into a .txt file in the cache directory, using "[EMPTY]" in
	 * place of null or empty text.
	 */
	private Uri getStreamUri(Cursor cursor, String notebookName, String postfixName) {
		long pageId = cursor.getLong(cursor.getColumnIndexOrThrow("page_id"));
		int pageNumber = cursor.getInt(cursor.getColumnIndexOrThrow("page_number"));
		String contents = cursor.getString(cursor.getColumnIndexOrThrow("contents"));
		String filepath = ShareAsyncTaskFactory.getCacheDirectory(mContext);
		String filename = ShareAsyncTaskFactory.getFilename(notebookName, pageNumber, 0, postfixName) + ".txt";

		File file = new File(filepath, filename);
		OutputStreamWriter fos = null;
		Uri uri = null;
		try {
			if(contents == null || TextUtils.isEmpty(contents)) {
				contents = "[EMPTY]";
			}
			
			fos = new OutputStreamWriter(new FileOutputStream(file));
			fos.write(contents);
			
	 		 // getUriForFile throws unless the authority matches a declared provider whose paths
	 		 // cover this file; the catch then leaves uri null.
	 		 uri = FileProvider.getUriForFile(this.mContext, "kr.dravevel.neonote.fileprovider",file);
			 
		} catch(Exception e) {
			e.printStackTrace();
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return uri;
	}
	
	private Uri exportTranscribeContents(Context context, long pageId,  MimeType mimeType) {
		
		 NNPage pageInfo = NoteStore.Pages.getPage(context.getContentResolver(),
                 pageId);
		
		ArrayList<NNStroke> nnStrokes = pageInfo.getStrokes();
		
		ArrayList<NNStroke> filterStroke = new ArrayList<NNStroke>();
		
		for(NNStroke stroke : nnStrokes) {
			// Strokes of type 2 are left out of the recognition input.
			if(stroke.type != 2) {
				filterStroke.add(stroke);
			}
		}
		
		String notebookName = getNotebookName();
		// The suffix holds only the date, so exporting the same page twice on one day targets the
		// same file name.
		String postfixName = new SimpleDateFormat("yyyyMMdd",Locale.getDefault()).format(Calendar.getInstance().getTime());
		String sDirectory = Environment.getExternalStorageDirectory().getAbsolutePath();
		
        String filename;
		String fileNameBase = ShareAsyncTaskFactory.getFilename(notebookName, pageInfo.page_number, 0, postfixName);
		if(mimeType == MimeType.DOCX){
			filename = fileNameBase + ".docx";
		}else{
			filename = fileNameBase + ".pptx";
		}

		File f = new File(sDirectory, filename);
		Uri uri = null;

        // A same-named file from an earlier export is deleted first, so the new export replaces
        // it; the result of delete is not checked.
        if(f.exists()){
            f.delete();
        }

        NLog.d("exportTranscribeContents f.getAbsolutePath()=" + f.getAbsolutePath());
		
		try {
			// Only the DOCX overload receives isDocxTextType; both exports use the recognition
			// language stored in preferences.
			if(mimeType == MimeType.DOCX){
                HwrCtrl.getInstance().exportDocPpt(context,
                        HwrCore.ResourceType.toType(PrefHelper.getInstance(context).getHwrUsingLang()),
                        filterStroke,
                        pageInfo.notebook_type,
                        pageInfo.page_number,
                        mimeType,
                        isDocxTextType,
                        f.getAbsolutePath());
			}
			else{
                HwrCtrl.getInstance().exportDocPpt(context,
                        HwrCore.ResourceType.toType(PrefHelper.getInstance(context).getHwrUsingLang()),
                        filterStroke,
                        pageInfo.notebook_type,
                        pageInfo.page_number,
                        mimeType,
        				f.getAbsolutePath());
			}
			
				// Reached only if exportDocPpt returns without throwing; any exception from either
				// call leaves uri null, and the page is skipped.
				uri = FileProvider.getUriForFile(mContext, "kr.dravevel.neonote.fileprovider", f);
			
		} catch (Exception e) {
			e.printStackTrace();
		}

		return uri;
	}

	@Override
	protected void onPostExecute(ArrayList<Uri> streamUris) {
		// The label is built as "ShareDocPptPagesAsyncTask;", then the recognition language and
		// ";", then "isAll:false;", then the device name when a device is connected.
		String className = ShareDocPptPagesAsyncTask.class.getSimpleName() + ";";
		String hwrlang = PrefHelper.getInstance(getContext()).getHwrUsingLang();
		className += hwrlang + ";";

		String actionLabelDetail = "isAll:false;";
		if(ServiceBindingHelper.isDeviceConnected())
			actionLabelDetail += ServiceBindingHelper.getConnectedDevice();
		className += actionLabelDetail;

		Tracker t = NeoNoteApplication.getDefaultTracker();
		HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder();
		eventBuilder.setCategory("Transcribe");
		eventBuilder.setAction("TranscribeRun");
		eventBuilder.setLabel(className);

		t.send(eventBuilder.build());

		// Called last, so the base class handles the result only after the event has been sent.
		super.onPostExecute(streamUris);
	}
}
