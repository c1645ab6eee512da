/*
 * Rebuilds a notebook, its pages and their strokes from an extracted backup folder.
 * restoreNotebook reads NoteInfo.xml into a NotebookInfo, inserts the notebook row, then restores
 * each .page_store directory under Data through restorePage. restorePage parses the little-endian
 * header of page.data, inserts a page row, records the old page key against the new page id in
 * mPageMap, and bulk-inserts the strokes decoded by getStrokeContentValues. The new notebook id is
 * the task result; it is kept in a field so that execute can delete the half-built notebook when
 * any step throws.
 */
package kr.dravevel.neonote.backup.tasks;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;

import kr.dravevel.neonote.backup.BackupTask;
import kr.dravevel.neonote.backup.IBackupTaskListener;
import kr.dravevel.neonote.backup.exceptions.CanceledException;
import kr.dravevel.neonote.backup.exceptions.DbStoredException;
import kr.dravevel.neonote.provider.NoteStore;
import kr.dravevel.neonote.util.Constants;
import kr.dravevel.neonote.util.FileUtils;
import kr.dravevel.sdk.util.NLog;

import org.xmlpull.v1.XmlPullParserException;

public class RestoreNoteTask extends BackupTask<Object, Long> {

	private File mTargetDir;
	private HashMap<String, Long> mPageMap;
	private String mCustomNoteName;
	/**
	 * Set by restoreNotebook once the notebook row exists; execute reads it to roll back on
	 * failure.
	 */
	private long notebookId = -1;
	private long mTargetId = -1;

	@Override
	public int getTaskId() {
		return TASK_ID;
	}

	public static final int TASK_ID = 7;

	public RestoreNoteTask(Context context, IBackupTaskListener listener, File targetDir, HashMap<String, Long> page_map, String custom_note_name, long targetId) {
		super(context, listener);
		mTargetDir = targetDir;
		mPageMap = page_map;
		mCustomNoteName = custom_note_name;
		mTargetId = targetId;
	}

	@Override
	public Long execute(Object... params) throws Exception {
		NLog.d("[BackupRestore/RestoreNoteTask] execute");
		try {
			return restoreNotebook(mContext, mTargetDir, mCustomNoteName);
		}
		catch (Exception e) {
			if (notebookId > 0) NoteStore.Notebooks.deleteNote(mContext, notebookId);
			throw e;
		}
	}


	/** Restore a notebook from an extracted backup directory */
	private long restoreNotebook(Context context, File note_dir, String custom_name)
			throws FileNotFoundException, IOException, XmlPullParserException, CanceledException, DbStoredException {

		File xml = new File(note_dir, "NoteInfo.xml");
		if (!xml.exists() || !xml.isFile()) {
			throw new FileNotFoundException();
		}

		NotebookInfo info = new NotebookInfo();
		info.load(xml);

		notebookId = -1;

		// A null or empty custom name keeps the title stored in the backup.
		if(custom_name!=null && custom_name.equals("")==false)
			info.notebookTitle = custom_name;

		Uri uri = insertNote(context, info);
		if (uri != null) {
			// The row id is the last URI segment, e.g. .../notebooks/42 gives 42.
			notebookId = Long.valueOf(uri.getLastPathSegment());
		}


		if (notebookId <= 0) {
			throw new DbStoredException();
		}

		File data_dir = new File(note_dir, "Data");
		// A backup without a Data folder yields a notebook with no pages.
		if(!data_dir.exists()) {
			return notebookId;
		}

		File[] pages = data_dir.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String fileName) {
				return fileName.toLowerCase(Locale.getDefault()).endsWith(".page_store");
			}
		});

		if (pages != null && pages.length > 0) {
			// For notebook types above 0 each page gets date_copy 0; otherwise date_copy takes the
			// page's saved edit date.
			boolean isCopy = (info.notebookType > 0);

			for (int i = 0; i < pages.length; i++) {
				File page = pages[i];
				if (page.isDirectory()) {
					restorePage(context.getContentResolver(), notebookId, page, isCopy);
				}
				// Progress counts every matched entry, including any non-directory ones that were
				// skipped.
				notifyProgress(i + 1, pages.length);
			}
		}

		return notebookId;
	}

	public static File getPageDataFile(File pageDir) {
		return new File(pageDir, "page.data");
	}

	public void restorePage(ContentResolver resolver, long notebook_id,
							File pageDir, boolean isCopy) throws FileNotFoundException, IOException, DbStoredException {

		File page_data_file = getPageDataFile(pageDir);
		// A folder named "12.page_store" gives page_number 12 and key "12"; a non-numeric name
		// throws NumberFormatException, and page versions 2 and up override the number from the
		// header.
		int page_number = Integer.parseInt(pageDir.getName().replace(".page_store", ""));
		String oldPageKey = pageDir.getName().replace(".page_store", "");
		int notebook_type = 0;
		FileInputStream is = null;
		FileChannel fc = null;


		try {
			is = new FileInputStream(page_data_file);
			fc = is.getChannel();
			// The whole file is read into one buffer, whose position is then shared by the header
			// parsing here and by stroke decoding.
			ByteBuffer data = ByteBuffer.allocate((int) fc.size());
			data.order(ByteOrder.LITTLE_ENDIAN);
			fc.read(data);
			((Buffer) data).flip();

			byte[] nameseal = new byte[3];
			data.get(nameseal);

			// The file must begin with the three bytes 'n','e','o', otherwise the page is rejected
			// with IOException.
			if (nameseal[0] != 'n' || nameseal[1] != 'e' || nameseal[2] != 'o')
				throw new IOException();

			// The version selects the optional parts: 2 adds notebook type and page number, 3 adds
			// per-stroke extra data, below 4 coordinates are normalized, and 5 adds a mouse-down
			// flag.
			int pageVer = data.getInt();
			if (pageVer >= 2) {
				notebook_type = data.getInt();
				page_number = data.getInt();
			}
			float width = data.getFloat();
			float height = data.getFloat();
			// The longer side of the page is the scale factor that old-format normalized
			// coordinates are multiplied by.
			float baseWidth = Math.max(width, height);
			long offsetX = data.getLong();
			long old_date_edit = data.getLong();
			boolean isLandscape = (data.get() != 0x00);

			// create page row to get page_id
			Uri new_page_uri = insertPage(resolver, notebook_id, notebook_type,
					page_number, (isCopy)? 0L : old_date_edit, old_date_edit);

			long new_page_id = -1;
			if (new_page_uri != null) {
				new_page_id = Long.valueOf(new_page_uri.getLastPathSegment());
				// The old folder key is mapped to the new id so audio metadata referring to it can
				// be linked later.
				mPageMap.put(oldPageKey, new_page_id);
			}

			if ( new_page_id <= 0 ) {
				throw new DbStoredException();
			}

			NLog.d("[BackupRestore/RestoreNoteTask] notebookType(" + notebook_type + "), pn(" + page_number + "), pageId(" + new_page_id + "), width: " + width
					+ ", height: " + height);
			ArrayList<ContentValues> bulkValues = getStrokeContentValues(data, baseWidth, new_page_id, pageVer);
			ContentValues[] bulkValuesArray = bulkValues.toArray(new ContentValues[0]);
			resolver.bulkInsert(NoteStore.Strokes.getContentUri(), bulkValuesArray);

		}
		finally {
			if (fc != null) fc.close();
			if (is != null) is.close();
		}

	}

	private ArrayList<ContentValues> getStrokeContentValues(ByteBuffer data, float baseWidth, long new_page_id, int page_version) {

		final int numOfStroke = data.getInt();
		NLog.d("[BackupRestore/RestoreNoteTask] pageId(" + new_page_id + ") stroke count: " + numOfStroke);
		ArrayList<ContentValues> bulkValues = new ArrayList<ContentValues>();
		for (int nStrock = 0; nStrock < numOfStroke; nStrock++) {

			boolean voice_memo = (data.get() == 0x01);
			// Voice memo records are skipped by a fixed byte length and add nothing to bulkValues.
			if (voice_memo) {
				Log.d("backup", "Skip Voice Memo bytes");
				((Buffer) data).position(data.position() + 8 + 60 +1 + 4 + 30 + 4);
				continue;
			}

			int color = data.getInt();
			byte thickness = ThicknessConverter.restoreBackupValue(data.get());
			int numOfDots = data.getInt();
			long start = data.getLong();
			// each dot is stored as x, y, force (floats) and a time offset byte
			if (numOfDots < 0 || numOfDots > data.remaining() / 13) {
				throw new RuntimeException("Invalid Stroke Dot Count: " + numOfDots + ", strokeIndex: " + nStrock);
			}
			ContentValues v = new ContentValues();
			v.put("color", color);
			v.put("thickness", (int) thickness);
			v.put("page_id", new_page_id);
			v.put("start", start);

			// Long strokes rewrite their last dots in place instead of reserving extra space
			boolean doMark = (numOfDots > 998);
			int FUZZY_OFFSET = 0;

			FUZZY_OFFSET += 2;

			int offset = (doMark)? 2 : 0;
			// Each dot record is 16 bytes (tag, two shorts, three bytes, a long). For 5 dots
			// without marking this reserves (5+2)*16 = 112 bytes, room for the two extra records
			// the last dot may add; with marking those two overwrite earlier records, so exactly
			// n*16 is reserved.
			int alloc_size = ((numOfDots + FUZZY_OFFSET) - offset)
					* 16;
			if (alloc_size < 0) { // 음수면 안됨
				Log.e("backup", "ByteBuffer alloc size: " + alloc_size + "(0x" + Integer.toHexString(alloc_size) + "), strokeIndex: " + nStrock + ", dots: " + numOfDots);
			}
			ByteBuffer dotos = ByteBuffer.allocate(alloc_size);

			int offset_x = 0, offset_y = 0;
			long fx = 0, fy = 0;
			long ms = 0;

			// Times accumulate from the stroke start, e.g. start 1000 with offsets 5 and 7 gives
			// 1005 then 1012, and the final sum becomes "end".
			long offsetSum = start;
			float prev_x = 0.0f;
			float prev_y = 0.0f;
			float prev_f = 0.0f;
			for (int i = 0; i < numOfDots; i++) {
				float x = data.getFloat();
				float y = data.getFloat();
				if (page_version < 4) { //Old Backup
					x *= baseWidth;
					y *= baseWidth;
				}

				float f = data.getFloat();
				byte offset_byte = data.get();
				int offset_time = (offset_byte & 0xff);
				offsetSum += offset_time;

				if (i == 0) {
					dotos.put((byte) 17); // first dot
				}
				else {
					// The dot three from the end is remembered for comparison with the last one;
					// with fewer than four dots it is never reached and the remembered values stay
					// zero.
					if (i == (numOfDots - 3)) {
						if(doMark) ((Buffer) dotos).mark();
						dotos.put((byte) 18);
						prev_x = x;
						prev_y = y;
						prev_f = f;
					}
					else if (i == numOfDots-1) {
						// When the last dot differs from the remembered one, two copies of it are
						// written before its closing record; with marking, reset moves back so
						// these copies replace the records of the two preceding dots.
						if ((prev_x != x) || (prev_y != y) || (prev_f != f)) {
							if (doMark) ((Buffer) dotos).reset();
							dotos.put((byte) 18);
							offset_x = (int) x;
							offset_y = (int) y;
							fx = (int) (100.0f * (x - offset_x));
							fy = (int) (100.0f * (y - offset_y));
							ms = (byte)(f * 255.0f);
							dotos.putShort((short) offset_x);
							dotos.putShort((short) offset_y);
							dotos.put((byte) fx);
							dotos.put((byte) fy);
							dotos.put((byte) ms);
							dotos.putLong(offsetSum);
							dotos.put((byte) 18);
							dotos.putShort((short) offset_x);
							dotos.putShort((short) offset_y);
							dotos.put((byte) fx);
							dotos.put((byte) fy);
							dotos.put((byte) ms);
							dotos.putLong(offsetSum);
						}
						dotos.put((byte) 20); // last dot
					}
					else {
						dotos.put((byte) 18);
					}
				}

				offset_x = (int) x;
				offset_y = (int) y;

				// Coordinates are split into a whole part and hundredths, e.g. x = 12.34 gives
				// short 12 and byte 34, and force 0.5 gives (byte)127.
				fx = (int) (100.0f * (x - offset_x));
				fy = (int) (100.0f * (y - offset_y));
				ms = (byte)(f * 255.0f);

				dotos.putShort((short) offset_x);
				dotos.putShort((short) offset_y);
				dotos.put((byte) fx);
				dotos.put((byte) fy);
				dotos.put((byte) ms);
				dotos.putLong(offsetSum);
			}
			v.put("end", offsetSum);
			// Only the bytes actually written are stored, since the buffer may be larger than what
			// was used.
			v.put("dots", Arrays.copyOfRange(dotos.array(), 0, dotos.position()));

			// V3 - extra data for stroke type
			if (page_version >= 3) {
				byte extraDataLength = data.get();

				// The expected minimum extra length is looked up by page version, with versions
				// above 5 using the entry for 5.
				long extraLengthForPageVersion =
						(page_version>5)?
								Constants.BACKUP_EXTRADATA_LENGTH[5]: Constants.BACKUP_EXTRADATA_LENGTH[page_version];

				// 예외 상황 스탑
				if (extraDataLength<extraLengthForPageVersion) {
					throw new RuntimeException("Unknown Stroke Extra Data Length Error Page Ver: "+page_version+",ExtraDataLength : " + extraDataLength);
				}

				int byteRemain;

				if (page_version >= 3) {

					// The first extra byte is the stroke type.
					int strokeType = data.get();

					byteRemain = 1;

					if (page_version >= 5) {
						byte isMouseDown = data.get();
						// A set mouse-down flag shifts the type by 100, e.g. type 2 becomes 102.
						if (isMouseDown == 0x01) strokeType += 100;
						byteRemain += 1;
					}
					v.put("type",(byte)strokeType);
				}
				else {
					byteRemain = 0;
				}
				// Extra bytes not consumed here are skipped, e.g. a length of 4 in version 5 reads
				// 2 bytes and skips the other 2, keeping the next stroke aligned.
				if (extraDataLength-byteRemain > 0) {
					((Buffer) data).position(data.position() + extraDataLength-byteRemain);
				}
			}

			bulkValues.add(v);
		}
		return bulkValues;
	}

	private final Uri insertPage(ContentResolver resolver, long notebookId, int notebookType, int pageNumber, long dateCopy, long dateEdit) {

		ContentValues values = new ContentValues();
		values.put("page_number", pageNumber);
		values.put("notebook_type", notebookType);
		values.put("notebook_id", notebookId);
		values.put("date_copy", dateCopy);
		values.put("date_edit", dateEdit);
		// The insert goes to the pages URI with a nonotify=1 query parameter added.
		return resolver.insert(NoteStore.Pages.getContentUri().buildUpon().appendQueryParameter("nonotify", "1").build(),
				values);
	}

	private final Uri insertNote(Context context, NotebookInfo info) {
		final ContentResolver resolver = context.getContentResolver();

		final int type = info.notebookType;
		String cover = "";

		// The cover is the digital note type minus one, written as a string, e.g. type 3 gives
		// "2"; a cover file below replaces it.
		if (type == 0 && info.digitalNoteType > 0) {
			cover = cover + (info.digitalNoteType - 1);
		}

		if (info.digitalNoteCoverFile != null) {
			// The current time is used as a prefix to keep the copied cover's name distinct in the
			// cover directory, and its absolute path becomes the cover value.
			String tmpFileName = System.currentTimeMillis() + "_" + info.digitalNoteCover;
			File toFile = new File(getDefaultCoverDir(), tmpFileName);
			FileUtils.copyFile(info.digitalNoteCoverFile, toFile);
			cover = toFile.getAbsolutePath();

		}
		// The name check passes mTargetId, and on a clash the title is replaced by a numbered
		// variant.
		if(NoteStore.Notebooks.isNotebookNameExists(resolver, info.notebookTitle, mTargetId)){
			info.notebookTitle =  NoteStore.Notebooks.createNotebookNameWithNumbering(context.getContentResolver(), info.notebookTitle);
		}
		final ContentValues values = new ContentValues();
		values.put("_type", info.notebookType);
		values.put("_name", info.notebookTitle);
		values.put("date_created", info.createdDate);
		values.put("date_modified", info.modifiedDate);
		values.put("date_archived",  System.currentTimeMillis());
		values.put("cover", cover);
		values.put("seal_activated", 0);

		return resolver.insert(NoteStore.Notebooks.getContentUri(), values);
	}
}
