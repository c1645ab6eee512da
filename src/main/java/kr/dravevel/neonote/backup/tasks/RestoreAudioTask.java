/*
 * Restores voice recordings from a backup's Audio folder. execute hands the extracted notebook
 * directory and a page-id map to importAudio, which lists the .ameta metadata files there and
 * passes each one to importAudiometa. For each file, the matching .m4a, or else .wav, recording is
 * copied into the app's audio directory. The XML is then parsed for VoiceMemo elements, and their
 * pageId values are translated through the map into new page ids. One voice memo row is added per
 * distinct page, so the map needs entries for the backup's page keys, like those
 * RestoreNoteTask.restorePage records, or no rows are written.
 */
package kr.dravevel.neonote.backup.tasks;

import android.content.ContentResolver;
import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import kr.dravevel.neonote.NeoNoteApplication;
import kr.dravevel.neonote.audio.FileCtrl;
import kr.dravevel.neonote.backup.BackupTask;
import kr.dravevel.neonote.backup.IBackupTaskListener;
import kr.dravevel.neonote.backup.exceptions.CanceledException;
import kr.dravevel.neonote.provider.NoteStore;
import kr.dravevel.neonote.util.FileUtils;
import kr.dravevel.sdk.util.NLog;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class RestoreAudioTask extends BackupTask<Object, Void> {

	@Override
	public int getTaskId() {
		return TASK_ID;
	}

	public static final int TASK_ID = 9;

	/**
	 * Root of the extracted backup; only its Audio subfolder is read here.
	 */
	private File mTargetDir;
	/**
	 * Keys are the pageId attribute values found in the metadata XML; values are the page ids rows
	 * are linked to.
	 */
	private HashMap<String, Long> mPageMap;

	public RestoreAudioTask(Context context, IBackupTaskListener listener, File targetDir, HashMap<String, Long> page_map) {
		super(context, listener);
		mTargetDir = targetDir;
		mPageMap = page_map;
	}

	@Override
	public Void execute(Object... params) throws Exception {
		NLog.d("[BackupRestore/RestoreAudioTask] execute");
		importAudio(mContext.getContentResolver(), mTargetDir , mPageMap);
		return null;
	}


	private void importAudio(ContentResolver resolver, File noteDir,  HashMap<String, Long> page_map)
			throws FileNotFoundException, IOException, XmlPullParserException, CanceledException {
		// Progress has two steps: after listing the folder (1 of 2) and after importing all files
		// (2 of 2).
		notifyProgress(0, 2);
		File base_audio_dir = new File(noteDir.getAbsoluteFile() + File.separator  +"Audio");
		File dest_audio_dir = FileCtrl.getAudioFile(NeoNoteApplication.mAppContext);
		if(!dest_audio_dir.exists())
			dest_audio_dir.mkdirs();
		// listFiles returns null when the Audio folder is missing, so the loop is skipped and the
		// 2-of-2 progress is never sent.
		File[] audiometas = base_audio_dir.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String filename) {
				return filename.endsWith(".ameta");
			}
		});
		notifyProgress(1, 2);
		if (audiometas != null && audiometas.length > 0) {
			for (File file : audiometas) {
				// An exception from one metadata file propagates and stops the remaining files
				// from being imported.
				importAudiometa(resolver, file, page_map, dest_audio_dir);
			}
			notifyProgress(2, 2);
		}

	}

	private void importAudiometa (ContentResolver resolver, File file, HashMap<String, Long> page_map,File target_audio_dir)
			throws FileNotFoundException, IOException, XmlPullParserException{

		NLog.d("[RestoreAudioTask] importAudiometa()"+ file.getAbsolutePath());
		String external="";

		// The $ anchor replaces only the trailing extension, e.g. .../Audio/rec1.ameta becomes
		// .../Audio/rec1.m4a, with .wav tried next.
		File audio_file =  new File(file.getAbsolutePath().replaceAll("\\.ameta$",".m4a"));
		if(audio_file.exists() == false)
			audio_file =  new File(file.getAbsolutePath().replaceAll("\\.ameta$",".wav"));
		if(audio_file.exists() == false) {
			throw new FileNotFoundException();
		}
		external = audio_file.getName();
		String dest_file_name = makeAudioFileName(external);


		File to_audio_file =  new File(target_audio_dir.getAbsolutePath() + File.separator + dest_file_name );

		// An existing file of the same name is removed first so the copy does not land on top of
		// stale data.
		if(to_audio_file.exists())
			to_audio_file.delete();

		FileUtils.copyFile(audio_file, to_audio_file);
		// From here on the copied file is used, so the stored rows point into the app's audio
		// directory rather than the backup folder.
		audio_file = to_audio_file;

		if( audio_file.exists() == false){
			throw new FileNotFoundException();
		}


		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		XmlPullParser xpp = factory.newPullParser();
		FileInputStream in = new FileInputStream(file);
		try {
		xpp.setInput( in, null );

		int eventType = xpp.getEventType();

		// Holds the pageId of the most recent VoiceMemo start tag; a VoiceMemo without that
		// attribute reuses the previous value, or "" for the first one.
		String pageId = "";

		ArrayList<Long> page_list = new ArrayList<Long>();
		String path = audio_file.getAbsolutePath() ;
		while (eventType != XmlPullParser.END_DOCUMENT) {
			switch (eventType) {

				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.END_DOCUMENT:
					break;

				case XmlPullParser.START_TAG:
					NLog.d("[RestoreAudioTask] XmlPullParser.START_TAG");
					String tag_name = xpp.getName();

					if (tag_name.equals("VoiceMemo")) {
						int att_count = xpp.getAttributeCount();

						for (int i = 0; i < att_count; i++) {
							if (xpp.getAttributeName(i).equals("pageId")) {
								pageId = xpp.getAttributeValue(i);
							}

						}
					}
					break;

				case XmlPullParser.END_TAG:
					NLog.d("[RestoreAudioTask] XmlPullParser.END_TAG");
					if (xpp.getName() != null && xpp.getName().equals("VoiceMemo")) {
						long page_id = -1;
						try {
							// A key missing from the map makes get return null, and unboxing it
							// throws; the catch leaves page_id at -1 so that memo is skipped.
							page_id = page_map.get(pageId);
						}
						catch(Exception e){
							e.printStackTrace();
						}
						if (page_id != -1) {
							// Several VoiceMemo elements naming the same page produce only one row
							// for it.
							if (!page_list.contains(page_id)) {
								page_list.add(page_id);
							}
						}
						NLog.d("[RestoreAudioTask] VoiceMemo:(pageid , path)  " + page_id + " , " + path);
					}
					break;
			}
			eventType = xpp.next();
		}

		// Every row added for this metadata file shares the same copied audio path.
		for (Long pid : page_list) {
			NoteStore.VoiceMemos.addVoiceMemo(resolver,path,pid);
		}
		} finally {
			// The stream is closed even when parsing or inserting fails.
			in.close();
		}
	}

}
