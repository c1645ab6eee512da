/*
 * Writes a Tag.xml into the target directory listing each tag attached to pages of one notebook. A
 * raw SQL join of page_tag_map and tags runs directly on the provider's database. Each page row id
 * is translated through the shared map into the folder name that BackupNoteTask recorded, and rows
 * without an entry are skipped, so the map must be filled before execute runs. Progress is
 * reported as 1, 2 and 3 of 3.
 */
package kr.dravevel.neonote.backup.tasks;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.util.Xml;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.util.HashMap;

import kr.dravevel.neonote.backup.BackupTask;
import kr.dravevel.neonote.backup.IBackupTaskListener;
import kr.dravevel.neonote.backup.exceptions.CanceledException;
import kr.dravevel.neonote.provider.NoteProvider;
import kr.dravevel.sdk.util.NLog;

import org.xmlpull.v1.XmlSerializer;

public class BackupTagTask extends BackupTask<Object, Void> {

	/**
	 * Keys are page row ids and values are page folder names such as "0003".
	 */
	private HashMap<Long, String> mPageId2PageSeq;
	public final static int TASK_ID = 3;
	private File mTargetDir;
	private long mNotebookId;

	public BackupTagTask(Context context, IBackupTaskListener listener, long notebookId, File targetDir, HashMap<Long, String> pageId2PageSeq) {
		super(context, listener);
		mNotebookId = notebookId;
		mTargetDir = targetDir;
		mPageId2PageSeq = pageId2PageSeq;
	}

	@Override
	public Void execute(Object... args) throws Exception {
		NLog.d("[BackupRestore/BackupTagTask] execute");
		exportTag(mContext.getContentResolver(), mTargetDir, mPageId2PageSeq);
		return null;
	}

	@Override
	public int getTaskId() {
		return TASK_ID;
	}

	private void exportTag(ContentResolver resolver, File notePagesDir, HashMap<Long, String> pageId2PageSeq) throws IOException, CanceledException {

		String qry = "select page_tag_map.page_id, tags._title from page_tag_map inner join tags on page_tag_map.tag_id = tags._id WHERE page_tag_map.page_id in (select _id from pages where notebook_id = "
				+ mNotebookId + ")";

		XmlSerializer serializer = Xml.newSerializer();
		StringWriter writer = new StringWriter();

		// Any earlier Tag.xml is removed before a new file is opened for writing.
		File file = new File(notePagesDir.getAbsolutePath() + File.separator + "Tag.xml");
		if (file.exists()) {
			file.delete();
		}
		notifyProgress(1, 3);
		FileOutputStream fos = new FileOutputStream(file);
		Cursor cursor = null;
		try {
			cursor = NoteProvider.getDBHelper().getReadableDatabase().rawQuery(qry, null);
			notifyProgress(2, 3);
			// The XML is built fully in a StringWriter and written to the file in one call only
			// after the document is closed.
			serializer.setOutput(writer);
			serializer.startDocument("UTF-8", true);

			serializer.startTag("", "TagFile");
			// The root TagFile element carries version "0001" and holds one Tag element per mapped
			// tag row.
			serializer.attribute("", "version", "0001");

			if (cursor != null) {
				while (cursor.moveToNext()) {
					long pageId = cursor.getLong(0);
					String title = cursor.getString(1);
					// Page 57 mapped to "0002" with tag "work" yields <Tag String="work"
					// pageId="0002"/>; a page repeated with several tags gets one element per tag.
					String mappedPageId = pageId2PageSeq.get(pageId);
					if (mappedPageId != null) {
						serializer.startTag("", "Tag");
						serializer.attribute("", "String", title);
						serializer.attribute("", "pageId", mappedPageId);
						serializer.endTag("", "Tag");
					}
				}
			}

			serializer.endTag("", "TagFile");
			serializer.endDocument();
			fos.write(writer.toString().getBytes());
			fos.close();
			notifyProgress(3, 3);
		} finally {
			fos.close();
			if (cursor != null) {
				cursor.close();
			}
		}

	}
}
