/*
 * Wraps the app's note content provider in static helpers, one nested class per table (autosave,
 * strokes, pens, pages, voice memos, history, tags, log, transcription, notebooks). Each class
 * builds content URIs under CONTENT_AUTHORITY_SLASH and turns ContentResolver query, insert,
 * update and delete calls into model objects such as NNStroke, NNPage, NNNotebook and PenInfo. Pen
 * strokes are stored as blobs of 16-byte dot records: updateWriteStroke packs an NNStroke into
 * them, and translateStrokeCursorToNNStrokes unpacks rows back into strokes, which Pages.getPage
 * and getPages attach to pages. Notebook activation is shared state: per type, one notebook
 * carries seal_activated = 1, and the helpers that read or change it serialize on
 * Notebooks.ActLock. Copy, restore, database update, distinct, having and nonotify requests travel
 * as URI path segments or query parameters that the provider interprets.
 */
package kr.dravevel.neonote.provider;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.LongSparseArray;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import kr.dravevel.neonote.R;
import kr.dravevel.neonote.hwr.HwrPageInfo;
import kr.dravevel.neonote.hwr.HwrResult;
import kr.dravevel.neonote.model.AutoSaveInfo;
import kr.dravevel.neonote.model.LogInfo;
import kr.dravevel.neonote.model.NNNotebook;
import kr.dravevel.neonote.model.NNPage;
import kr.dravevel.neonote.model.NNStroke;
import kr.dravevel.neonote.model.PenInfo;
import kr.dravevel.neonote.noteserver.NoteChecker;
import kr.dravevel.neonote.renderer.structure.DrawablePage;
import kr.dravevel.neonote.util.CommonUtils;
import kr.dravevel.neonote.util.Constants;
import kr.dravevel.neonote.util.PrefHelper;
import kr.dravevel.sdk.metadata.MetadataCtrl;
import kr.dravevel.sdk.util.NLog;

public class NoteStore {
	/**
	 * AUTHORITY is public and not final, but CONTENT_AUTHORITY_SLASH copies it once, when the
	 * class is initialized. Every URI built below therefore keeps the authority in place at that
	 * moment, and reassigning AUTHORITY later changes only code that reads the field directly.
	 */
	public static String AUTHORITY = "kr.neonote.database";
	private static final String CONTENT_AUTHORITY_SLASH = "content://" + AUTHORITY + "/";

	/**
	 * Both schema versions travel only in the path, so oldVersion 3 and newVersion 5 give
	 * …/database/update/3/5. No values or selection are sent, so the provider has to read the two
	 * numbers from the URI segments.
	 */
	public static void updateDatabase(ContentResolver resolver, int oldVersion, int newVersion) {
		Uri uri = Uri.parse(CONTENT_AUTHORITY_SLASH + "database/update/" + oldVersion + "/" + newVersion);

		resolver.update(uri, null, null, null);
	}

	/**
	 * Makes a comma-separated placeholder string
	 */
	public static <T> String makeWhereInPlaceHolders(T[] array) {
		// Produces the literal values joined by commas, not "?" marks, so {4, 9} gives "4,9".
		// Callers such as Strokes.getStrokes(list) wrap the result in "IN (…)" themselves and pass
		// no selection args.
		return TextUtils.join(",", array);
	}

	public static String makeWhereInClause(String field, long[] values) {
		// Boxes the primitives because TextUtils.join takes an Object array. For field "_id" and
		// values {3, 8}, the result is "_id IN (3,8)"; an empty array gives "_id IN ()".
		Long[] objs = new Long[values.length];

		for (int i = 0; i < values.length; i++)
			objs[i] = values[i];
		
		return field + " IN (" + TextUtils.join(",", objs) + ")";
	}

	public static String makeWhereInClause(String field, Long[] objs) {
		return field + " IN (" + TextUtils.join(",", objs) + ")";
	}

	/**
	 * String values are joined without quotes. {"1","2"} on notebook_type yields "notebook_type IN
	 * (1,2)", which suits numeric strings like the notebook types passed by getDIUpdatablePageAll.
	 */
	public static String makeWhereInClause(String field, String[] objs) {
		return field + " IN (" + TextUtils.join(",", objs) + ")";
	}

	/**
	 * Builds the comma list written to the history pages column: {2, 5, 7} becomes "2,5,7". Null
	 * or an empty array returns "", which addHistory stores as an empty page list.
	 */
	static String makePageNumberString(int[] pages) {
		String pageNumberString = "";

		if ( pages != null && pages.length != 0 ) {
			Integer[] pageNumbers = new Integer[pages.length];
			for (int i = 0; i < pages.length; i++)
				pageNumbers[i] = pages[i];

			pageNumberString = TextUtils.join(",", pageNumbers);
		}

		return pageNumberString;
	}

	/**
	 * Column names of the autosave table, shared by the book-level and page-level helpers below.
	 * FULL_ID is the table-qualified id for selections that run over joined tables.
	 */
	public interface AutosaveColumns {
		String _ID = "_id";
		String NOTEBOOK_ACTIVATED = "notebook_activated";
		String NOTEBOOK_ID = "notebook_db_id";
		String PAGE_ID = "page_db_id";
		String NOTEBOOK_TYPE = "notebook_type";
		String PAGE_NUMBER = "page_number";
		String NOTE_TITLE = "note_title";
		String UID = "save_uid";
		String SAVE_TIME = "save_time";
		String SAVE_TYPE = "save_type";
		String DATE_MODIFIED = "save_date_modified";
		String HASHTAG = "save_hashtag";
		String USER_NAME = "user_name";
		String FULL_ID = "autosave._id";
	}

	/**
	 * Helpers for book-level autosave rows, meaning rows whose page_db_id is empty or null, as the
	 * selection in updateNoteBook requires.
	 */
	public static class AutoSaveBook implements AutosaveColumns {
		public static Object ActLock = new Object();

		public static final Uri getContentUri() {
			return Uri.parse(NoteStore.CONTENT_AUTHORITY_SLASH + "autosave/book");
		}

		/**
		 * Appends the id as the last path segment, e.g. 12 gives …/autosave/book/12.
		 */
		public static final Uri getContentUri(long notebookId) {
			return ContentUris.withAppendedId(getContentUri(), notebookId);
		}

		/**
		 * Picks rows of one save type that already carry a save_uid but have no user name yet
		 * (empty or null). The save type is concatenated as a number, so contentType 2 gives
		 * "save_type = 2 AND …".
		 */
		public static final ArrayList<AutoSaveInfo> getNeedToChkAutoSaveBookInfoList(ContentResolver resolver, int contentType) {
			final String WHERE =
					SAVE_TYPE+" = "+contentType+" AND ("+UID+" != '' AND "+UID+" is not null) AND ("+USER_NAME+" = '' OR "+USER_NAME+" is null)";

			return getAutoSaveBookInfo(resolver, WHERE);
		}

		/**
		 * Maps each row of the raw selection into an AutoSaveInfo, reading the note title but not
		 * page_db_id or hashtag. Any exception is printed and the rows mapped so far are returned,
		 * so an empty list can mean either no matching rows or a failed query.
		 */
		public static final ArrayList<AutoSaveInfo> getAutoSaveBookInfo(ContentResolver resolver,String selection) {
			Uri uri = getContentUri();
			ArrayList<AutoSaveInfo> list = new ArrayList<>();
			Cursor cursor = null;

			try {
				cursor = resolver.query(uri, null, selection, null, null);

				if (cursor != null) {
					while (cursor.moveToNext()) {
						AutoSaveInfo autoSaveInfo = new AutoSaveInfo();
						autoSaveInfo._id = cursor.getLong(cursor.getColumnIndexOrThrow(_ID));
						autoSaveInfo.notebook_id = cursor.getLong(cursor.getColumnIndexOrThrow(NOTEBOOK_ID));
						autoSaveInfo.user_name = cursor.getString(cursor.getColumnIndexOrThrow(USER_NAME));
						autoSaveInfo.uid = cursor.getString(cursor.getColumnIndexOrThrow(UID));
						autoSaveInfo.save_time = cursor.getLong(cursor.getColumnIndexOrThrow(SAVE_TIME));
						autoSaveInfo.save_type = cursor.getInt(cursor.getColumnIndexOrThrow(SAVE_TYPE));
						autoSaveInfo.date_modified = cursor.getLong(cursor.getColumnIndexOrThrow(DATE_MODIFIED));
						autoSaveInfo.note_title = cursor.getString(cursor.getColumnIndexOrThrow(NOTE_TITLE));
						list.add(autoSaveInfo);
					}
				}
			} catch(Exception e) {
				e.printStackTrace();
			} finally {
				if (cursor != null)
					cursor.close();
			}

			return list;
		}

		/**
		 * Only the notebook's book-level row or rows are changed, since the selection also
		 * requires page_db_id to be empty or null; page rows of the same notebook stay as they
		 * are.
		 */
		public static void updateNoteBook(ContentResolver resolver, ContentValues values, long notebook_id) {
			final String WHERE = NOTEBOOK_ID+" = "+notebook_id +
					" AND ("+PAGE_ID+" = '' OR "+PAGE_ID+" is null)";

			resolver.update(
					getContentUri()
					, values
					, WHERE
					, null
			);
		}

		/**
		 * The Uri returned by insert is dropped, so the caller learns neither the new row id nor
		 * whether the insert failed.
		 */
		public static void insertAutoSaveBookInfo(ContentResolver resolver, ContentValues values) {
			resolver.insert(
					getContentUri()
					, values
			);
		}
	}

	/**
	 * Helpers for page-level autosave rows, keyed by page_db_id.
	 */
	public static class AutoSavePage implements AutosaveColumns {
		public static Object ActLock = new Object();

		public static final Uri getContentUri() {
			return Uri.parse(NoteStore.CONTENT_AUTHORITY_SLASH + "autosave/page");
		}

		public static final Uri getContentUri(long notebookId) {
			return ContentUris.withAppendedId(getContentUri(), notebookId);
		}

		/**
		 * Applies the same uid and user-name test as the book variant, narrowed to one save type
		 * and to one notebook. The notebook filter names the pages table (pages.notebook_id), so
		 * it works only when the provider's autosave/page query brings in pages columns.
		 */
		public static final ArrayList<AutoSaveInfo> getNeedToChkAutoSavePageInfoList(ContentResolver resolver, long note_id, int contentType) {
			final String WHERE =
					"("+USER_NAME+" = '' OR "+USER_NAME+" is null ) AND "+UID+" != '' AND "+UID+" is not null" +
							" AND "+SAVE_TYPE+" = "+contentType+" AND pages."+PageColumns.NOTEBOOK_ID+" = "+note_id;

			return getAutoSavePageInfo(resolver, WHERE);
		}

		/**
		 * Maps rows like getAutoSaveBookInfo but reads page_db_id and save_hashtag instead of
		 * note_title. It catches Throwable, so even errors end the loop quietly, and the partial
		 * list is returned.
		 */
		public static final ArrayList<AutoSaveInfo> getAutoSavePageInfo(ContentResolver resolver,String selection) {
			Uri uri = getContentUri();
			ArrayList<AutoSaveInfo> list = new ArrayList<>();
			Cursor cursor = null;

			try {
				cursor = resolver.query(uri, null, selection, null, null);

				if (cursor != null) {
					while (cursor.moveToNext()) {
						AutoSaveInfo autoSaveInfo = new AutoSaveInfo();
						autoSaveInfo._id = cursor.getLong(cursor.getColumnIndexOrThrow(_ID));
						autoSaveInfo.notebook_id = cursor.getLong(cursor.getColumnIndexOrThrow(NOTEBOOK_ID));
						autoSaveInfo.page_id = cursor.getLong(cursor.getColumnIndexOrThrow(PAGE_ID));
						autoSaveInfo.user_name = cursor.getString(cursor.getColumnIndexOrThrow(USER_NAME));
						autoSaveInfo.uid = cursor.getString(cursor.getColumnIndexOrThrow(UID));
						autoSaveInfo.save_time = cursor.getLong(cursor.getColumnIndexOrThrow(SAVE_TIME));
						autoSaveInfo.save_type = cursor.getInt(cursor.getColumnIndexOrThrow(SAVE_TYPE));
						autoSaveInfo.date_modified = cursor.getLong(cursor.getColumnIndexOrThrow(DATE_MODIFIED));
						autoSaveInfo.hashtag = cursor.getString(cursor.getColumnIndexOrThrow(HASHTAG));
						list.add(autoSaveInfo);
					}
				}
			} catch(Throwable e) {
				// failures are ignored; the rows read so far are returned
			} finally {
				if (cursor != null)
					cursor.close();
			}

			return list;
		}

		/**
		 * user_name passes through String.valueOf before escaping, so a null name is matched as
		 * the text 'null', not as SQL NULL. page_id is concatenated as a number.
		 */
		public static void updatePageData(ContentResolver resolver, ContentValues values, long page_id, String user_name) {
			final String WHERE = PAGE_ID+" = "+page_id +
					" AND "+USER_NAME+" = "+DatabaseUtils.sqlEscapeString(String.valueOf(user_name));

			resolver.update(
					getContentUri()
					, values
					, WHERE
					, null
			);
		}

		/**
		 * Updates every autosave row of the page, whatever its user name.
		 */
		public static void updatePageData(ContentResolver resolver, ContentValues values, long page_id) {
			final String WHERE = PAGE_ID+" = "+page_id;

			resolver.update(
					getContentUri()
					, values
					, WHERE
					, null
			);
		}

		public static void insertAutoSavePageInfo(ContentResolver resolver, ContentValues values) {
			resolver.insert(
					getContentUri()
					, values
			);
		}
	}

	/**
	 * Column names of the strokes2 table, whose rows Strokes2 addresses by stroke id.
	 */
	public interface Stroke2Columns {
		public static final String STROKE_ID = "stroke_id";
		public static final String TOTAL_IMG_COUNT = "total_image_count";
		public static final String SEND_IMG_COUNT = "send_image_count";
		public static final String PROCESS_IMG_COUNT = "process_image_count";
		public static final String SUCCESS_IMG_COUNT = "success_image_count";
		public static final String TRANSFER_TYPE	= "transfer_type";
		public static final String DOT_COUNT	= "dot_count";
	}

	public static class Strokes2 implements Stroke2Columns {
		public static final Uri getContentUri() {
			return Uri.parse(NoteStore.CONTENT_AUTHORITY_SLASH + "strokes2");
		}

		/**
		 * Appends the stroke id to …/strokes2, e.g. 40 gives …/strokes2/40.
		 */
		public static final Uri getContentUri(long strokeId) {
			return ContentUris.withAppendedId(getContentUri(), strokeId);
		}
	}

	/**
	 * Column names of the strokes table. DOTS holds the packed 16-byte dot records; start and end
	 * receive the stroke's ts_dot_start and ts_dot_end in updateWriteStroke, and the time-range
	 * queries below filter on them.
	 */
	public interface StrokeColumns {
		public static final String PAGE_ID = "page_id";

		public static final String PAGE_NUMBER = "page_number";
		public static final String NOTEBOOK_TYPE = "notebook_type";
		public static final String NOTEBOOK_ID = "notebook_id";
		public static final String TYPE = "type";

		public static final String DOTS = "dots";
		public static final String COLOR = "color";
		public static final String THICKNESS = "thickness";
		public static final String DOT_START = "start";
		public static final String DOT_END = "end";

		public static final String _ID = "_id";
		/**
		 * Table-qualified id for selections that join strokes with other tables.
		 */
		public static final String FULL_ID = "strokes._id";
	}

	public static class Strokes implements StrokeColumns {
		public static final Uri getContentUri() {
			return Uri.parse(NoteStore.CONTENT_AUTHORITY_SLASH + "strokes");
		}

		public static final Uri getContentUri(long strokeId) {
			return Uri.parse(NoteStore.CONTENT_AUTHORITY_SLASH + "strokes/" + strokeId);
		}

		/**
		 * Walks the strokes in the time window in start order and records the start time of each
		 * stroke where the page changes. Rows (t10, page 1), (t20, page 1), (t30, page 2), (t40,
		 * page 1) give {10→1, 30→2, 40→1}, a timeline of page switches. Strokes whose end is not
		 * after their start are left out by the selection.
		 */
		public static final LongSparseArray<Long> getTimeToPageIdMap(ContentResolver resolver, long startTime, long endTime) {
			LongSparseArray<Long> map = new LongSparseArray<>();
			Cursor cursor = null;

			try {
				cursor = resolver.query(getContentUri(),
										new String[]{StrokeColumns.PAGE_ID, StrokeColumns.DOT_START},
										StrokeColumns.DOT_START + ">= ? AND " + StrokeColumns.DOT_END + " <= ? AND " + StrokeColumns.DOT_END
												+ ">" + StrokeColumns.DOT_START,
										new String[]{"" + startTime, "" + endTime},
										StrokeColumns.DOT_START);

				if (cursor != null) {
					int pageIdIdx = cursor.getColumnIndexOrThrow(StrokeColumns.PAGE_ID);
					int timeIdx = cursor.getColumnIndexOrThrow(StrokeColumns.DOT_START);
					// cPageId starts at -1, so the first row always opens an entry.
					long nPageId, cPageId = -1;

					while (cursor.moveToNext()) {
						nPageId = cursor.getLong(pageIdIdx);

						// Consecutive strokes on the same page add nothing; only a change of page
						// writes a key.
						if (cPageId != nPageId) {
							cPageId = nPageId;
							map.put(cursor.getLong(timeIdx), cPageId);
						}
					}
				}
			} finally {
				if (cursor != null)
					cursor.close();
			}

			return map;
		}

		/**
		 * The selection filters on pages._id, so the provider's strokes query has to expose the
		 * joined pages id. When no row matches, the preallocated empty list is returned instead of
		 * null, and strokes come back ordered by their start time.
		 */
		public static final ArrayList<NNStroke>	getStrokes(ContentResolver resolver, long pageId)
				throws InterruptedException {
			Cursor cursor = null;
			ArrayList<NNStroke>	strokes = new ArrayList<>(1000);

			try {
				cursor = resolver.query(
						getContentUri(),
						null,
						PageColumns.FULL_ID + "=?",
						new String[]{pageId + ""},
						StrokeColumns.DOT_START	);

				if ( cursor != null && cursor.getCount() > 0 )
					strokes = translateStrokeCursorToNNStrokes(cursor);

			} finally {
				if ( cursor != null )
					cursor.close();
			}

			return strokes;
		}

		/**
		 * An empty id list returns a new empty list without a query. Otherwise the ids are inlined
		 * as "pages._id IN (…)" and the parsed list is returned directly, which is null only when
		 * the provider returns a null cursor.
		 */
		public static final ArrayList<NNStroke>	getStrokes(ContentResolver resolver, ArrayList<Long> pageIds)
				throws InterruptedException {
			Cursor cursor = null;
			final int count = pageIds.size();

			if ( count == 0 )
				return new ArrayList<>();

			ArrayList<NNStroke>	strokes = new ArrayList<>(1000);

			try {
				// Copies into a Long array because makeWhereInPlaceHolders takes an object array.
				Long[] objs = new Long[count];
				for( int i = 0; i < count; i++)
					objs[i] = pageIds.get(i);

				cursor = resolver.query(
						getContentUri(),
						null,
						PageColumns.FULL_ID + " IN (" + makeWhereInPlaceHolders(objs) + ")",
						null,
						StrokeColumns.DOT_START	);

				return translateStrokeCursorToNNStrokes(cursor);

			} finally {
				if ( cursor != null )
					cursor.close();
			}
		}

		/**
		 * Selects by notebook id, notebook type and page number on the strokes table's own columns
		 * rather than by page row id. No row gives an empty list, and strokes are ordered by start
		 * time.
		 */
		public static final ArrayList<NNStroke>	getStrokes ( ContentResolver resolver, long notebookId, int notebookType, int pageNumber )
				throws InterruptedException {
			ArrayList<NNStroke> strokes = new ArrayList<>();
			Cursor cursor = null;

			try {
				cursor = resolver.query (
						getContentUri(),
						null,
						NOTEBOOK_ID + "=" + notebookId + " AND " +
								NOTEBOOK_TYPE + "=" + notebookType + " AND " +
								PAGE_NUMBER + " = " + pageNumber ,
						null,
						DOT_START
				);

				if ( cursor != null && cursor.getCount() > 0 ) {
					strokes = translateStrokeCursorToNNStrokes(cursor);
				}

			} finally {
				if ( cursor != null )
					cursor.close();
			}

			return strokes;
		}

		/**
		 * Turns every row's dot blob back into NNStrokes, the reverse of updateWriteStroke. Dots
		 * collect in four scratch arrays of 1024 slots; a first-point record (0x11) starts a
		 * stroke, a down record (0x12) appends, and an up record (0x14) appends and closes. A
		 * stroke reaching 1024 dots is emitted and continued in a new one. One row can yield
		 * several strokes, all sharing the row's _id, color, thickness and type. A null cursor
		 * returns null.
		 */
		private final static ArrayList<NNStroke> translateStrokeCursorToNNStrokes ( Cursor cursor )
				throws InterruptedException {
			if ( cursor == null )
				return null;

			ArrayList<NNStroke> strokes = new ArrayList<>(1000);
			// Count of dots in the scratch arrays for the stroke being built. Each NNStroke is
			// constructed from these same arrays with offset 0 and this count, after which the
			// count goes back to 0.
			int mstroke_count = 0;
			// a stroke holds at most 1024 dots
			float[] mX = new float[1024];
			float[] mY = new float[1024];
			short[] mForce = new short[1024];
			long[] mTS = new long[1024];

			int color = 0, thickness = 0, content_index = 0, notebook_type = 0, page_number = 0, stroke_type = 0;
			long _id = 0;
			float mOffX = 0;
			float mOffY = 0;

			// Column indexes are resolved once; getColumnIndexOrThrow raises if the provider's
			// projection lacks any of them.
			content_index = cursor.getColumnIndexOrThrow(DOTS);
			final int color_index = cursor.getColumnIndexOrThrow(COLOR);
			final int thickness_index = cursor.getColumnIndexOrThrow(THICKNESS);
			final int page_number_index = cursor.getColumnIndexOrThrow(PAGE_NUMBER);
			final int notebook_type_index = cursor.getColumnIndexOrThrow(NOTEBOOK_TYPE);
			final int id_index = cursor.getColumnIndexOrThrow(_ID);
			final int type_index = cursor.getColumnIndexOrThrow(TYPE);

			// The pen state carries over from row to row, so a down record at the start of a row
			// sees the state left by the previous row.
			DrawablePage.PenStatus penStatus = DrawablePage.PenStatus.UP;
			while ( cursor.moveToNext() ) {

				// Checked once per row. Thread.interrupted clears the flag, and the
				// InterruptedException thrown here reaches callers of getStrokes.
				if ( Thread.interrupted() ) {
					throw new InterruptedException();
				}

				// each dot record is 16 bytes
				final byte[] content = cursor.getBlob ( content_index );
				// A blob shorter than one record holds no dot, so the row is skipped. Nothing is
				// pending at this point, because each row's leftover dots are flushed at its end.
				if ( content == null || content.length < 16 )
					continue;

				page_number = cursor.getInt( page_number_index );
				notebook_type = cursor.getInt( notebook_type_index );
				thickness = cursor.getInt( thickness_index );
				color = cursor.getInt( color_index );
				_id = cursor.getLong( id_index );
				stroke_type = cursor.getInt(type_index);

				// Offsets and kind are looked up for every row because the notebook type can
				// differ from row to row.
				mOffX = MetadataCtrl.getInstance().getNoteOffsetLeft(notebook_type);
				mOffY = MetadataCtrl.getInstance().getNoteOffsetTop(notebook_type);

				final int note_kind = MetadataCtrl.getInstance().getKind(notebook_type);

				// ByteBuffer reads big-endian by default, matching ByteBuffer.allocate in
				// updateWriteStroke, so shorts and the timestamp decode in the order they were
				// written.
				final ByteBuffer buf = ByteBuffer.wrap(content);
				// stored types of 100 and above mark software calibrated strokes
		        boolean isSoftwareCalibration = false;
		        // Stored type 101, for example, becomes software-calibrated with type 1, undoing
		        // the +100 that updateWriteStroke adds.
		        if(stroke_type >= 100) {
		        	isSoftwareCalibration = true;
		        	stroke_type -= 100;
		        }
				
				// Reads whole records only: a 40-byte blob yields 2 records, and the trailing 8
				// bytes are ignored.
				while ( buf.remaining() / 16 > 0 ) {
					// Record layout is 1 action byte, x and y as 2-byte shorts, fx, fy and force
					// as 1 byte each, and an 8-byte timestamp, 16 bytes in all.
					byte pen_type = buf.get();
					short x = buf.getShort();
					short y = buf.getShort();
					// Masking with 0xFF reads the bytes as 0..255. fx and fy are hundredths added
					// to the integer coordinates, so x 12 with fx 34 gives 12.34.
					int fx = (int)(buf.get() & 0x00FF);
					int fy = (int)(buf.get() & 0x00FF);
					short force = (short)(buf.get() & 0x00FF);
					long ts = buf.getLong();

					switch (pen_type) {
						case 0x11:// pen down first point
							// A new first point closes any dots still pending as their own stroke
							// before the new stroke begins.
							if ( mstroke_count > 0 ) {
								final NNStroke stroke = new NNStroke ( _id, thickness, color,
										mX, mY, mForce, mTS, 0, mstroke_count,
										stroke_type );
								stroke.isSoftwareCalibration = isSoftwareCalibration;
								stroke.notebook_type = notebook_type;
								stroke.page_number	= page_number ;

								strokes.add(stroke);
								mstroke_count = 0;
							}

							// Color and thickness are re-read from the same row, so they keep the
							// row's values.
							color = cursor.getInt( color_index );
							thickness = cursor.getInt( thickness_index );
							// Page number and type are re-read from the row when either holds a
							// negative value.
							if(page_number < 0 || notebook_type < 0) {
								page_number = cursor.getInt( page_number_index );
								notebook_type = cursor.getInt( notebook_type_index );
							}

							mX[mstroke_count] = x + fx / 100.0f;
							mY[mstroke_count] = y + fy / 100.0f;
							// The notebook offset is added only when MetadataCtrl reports kind 2
							// and the stroke type, after removing the +100 flag, is 0. Other
							// strokes keep their raw coordinates.
							if(note_kind == 2 && stroke_type == 0) {
								mX[mstroke_count] += mOffX;
								mY[mstroke_count] += mOffY;
							}
							mForce[mstroke_count] = force;
							mTS[mstroke_count] = ts;
							mstroke_count++;

							penStatus = DrawablePage.PenStatus.DOWN;
							break;

						case 0x12: // down point
							// A down record that arrives while the pen is not down closes any
							// pending dots first, so it never extends a stroke that an up or an
							// earlier row already ended.
							if ( penStatus != DrawablePage.PenStatus.DOWN && mstroke_count > 0 ) {
								final NNStroke stroke = new NNStroke ( _id, thickness, color,
										mX, mY, mForce, mTS, 0, mstroke_count,
										stroke_type );
								stroke.isSoftwareCalibration = isSoftwareCalibration;
								stroke.notebook_type = notebook_type;
								stroke.page_number = page_number;

								strokes.add(stroke);

								mstroke_count = 0;
							}

							penStatus = DrawablePage.PenStatus.DOWN;
							// When 1023 dots are buffered, the current dot fills the last slot
							// (index 1023) and the full 1024-dot stroke is emitted. The code below
							// then writes the same dot again at index 0, so consecutive segments
							// share that dot and the drawn line stays continuous.
							if ( mstroke_count >= 1023 ) {
								// buffer full: close the stroke with this dot and start a new one
								mX[mstroke_count] = x + fx / 100.0f;
								mY[mstroke_count] = y + fy / 100.0f;
								if ( note_kind == 2 && stroke_type == 0 ) {
									mX[mstroke_count] += mOffX;
									mY[mstroke_count] += mOffY;
								}
								mForce[mstroke_count] = force;
								mTS[mstroke_count] = ts;
								mstroke_count++;

								final NNStroke stroke = new NNStroke ( _id, thickness, color,
										mX, mY, mForce, mTS, 0, mstroke_count,
										stroke_type );
								stroke.isSoftwareCalibration = isSoftwareCalibration;
								stroke.notebook_type = notebook_type;
								stroke.page_number = page_number;

								strokes.add(stroke);

								mstroke_count = 0;
							}

							// Normal path: append the dot at the next free slot.
							mX[mstroke_count] = x + fx / 100.0f;
							mY[mstroke_count] = y + fy / 100.0f;
							if ( note_kind == 2 && stroke_type == 0 ) {
								mX[mstroke_count] += mOffX;
								mY[mstroke_count] += mOffY;
							}
							mForce[mstroke_count] = force;
							mTS[mstroke_count] = ts;
							mstroke_count++;
							break;

						case 0x14: // up last point
							// Same overflow split as for down records. The duplicate dot written
							// at index 0 is then closed by the up handling, so an overflow at the
							// up point leaves a trailing one-dot stroke.
							if ( mstroke_count >= 1023 ) {
								// buffer full: close the stroke with this dot and start a new one
								mX[mstroke_count] = x + fx / 100.0f;
								mY[mstroke_count] = y + fy / 100.0f;
								if ( note_kind == 2 && stroke_type == 0 ) {
									mX[mstroke_count] += mOffX;
									mY[mstroke_count] += mOffY;
								}
								mForce[mstroke_count] = force;
								mTS[mstroke_count] = ts;
								mstroke_count++;

								final NNStroke stroke = new NNStroke ( _id, thickness, color,
										mX, mY, mForce, mTS, 0, mstroke_count,
										stroke_type );
								stroke.isSoftwareCalibration = isSoftwareCalibration;
								stroke.notebook_type = notebook_type;
								stroke.page_number = page_number;

								strokes.add(stroke);

								mstroke_count = 0;
							}

							mX[mstroke_count] = x + fx / 100.0f;
							mY[mstroke_count] = y + fy / 100.0f;
							if ( note_kind == 2 && stroke_type == 0 ) {
								mX[mstroke_count] += mOffX;
								mY[mstroke_count] += mOffY;
							}
							mForce[mstroke_count] = force;
							mTS[mstroke_count] = ts;
							mstroke_count++;

							// The up record always closes the stroke, even when it holds a single
							// dot.
							final NNStroke stroke_up = new NNStroke ( _id, thickness, color,
									mX, mY, mForce, mTS, 0, mstroke_count,
									stroke_type );
							stroke_up.isSoftwareCalibration = isSoftwareCalibration;
							stroke_up.notebook_type = notebook_type;
							stroke_up.page_number = page_number;
							strokes.add(stroke_up);

							penStatus = DrawablePage.PenStatus.UP;
							mstroke_count = 0;
							break;

						default:
							// Unknown action bytes are logged and the record is dropped; pending
							// dots and pen state stay as they were.
							NLog.e("[getStrokes] UNKNWON Pen Action TYPE MSG: " + (int) pen_type);
							break;
					}

				}
				// Dots still pending when the row's blob ends become a stroke, so no stroke spans
				// two rows.
				if (mstroke_count > 0) {
					final NNStroke stroke_last = new NNStroke ( _id, thickness, color,
							mX, mY, mForce, mTS, 0, mstroke_count,
							stroke_type );
					stroke_last.isSoftwareCalibration = isSoftwareCalibration;
					stroke_last.notebook_type = notebook_type;
					stroke_last.page_number = page_number;
					strokes.add(stroke_last);

					mstroke_count = 0;
				}
			}

			return strokes;
		}

		/**
		 * Packs the stroke's dots into 16-byte records, the format
		 * translateStrokeCursorToNNStrokes reads back, then either inserts a new row or updates an
		 * existing row's style, and finally stamps the active notebook as modified. With dot_count
		 * 3, for example, it writes dot0 as 0x11, dot1 and dot2 as 0x12, and dot2 again as 0x14,
		 * which makes 4 records or 64 bytes. With exactly 1024 dots, no extra record is added and
		 * dot 1023 itself is written as 0x14.
		 */
		public static long updateWriteStroke(Context context, ContentResolver resolver, NNStroke stroke, boolean insertOrUpdate) {
			// each dot record is 16 bytes
			final int stroke_len = 16;

			// a full stroke (1024 dots) gets no extra closing dot
			final int num_mCP = ( stroke.dot_count == 1024) ?
					stroke.dot_count : stroke.dot_count + 1;

			final ByteArrayOutputStream os = new ByteArrayOutputStream( stroke_len * num_mCP );
			byte[] stroke_content;
			final ContentValues contentValues = new ContentValues();
			// Stays -1 on the insert path, where the return value comes from the new URI instead.
			int updateStrokeCount = -1;

			for (int i = 0; i <= stroke.dot_count; i++) {
				// With 1024 dots, the extra closing iteration is skipped, keeping the blob at 1024
				// records, which is the size of the reader's scratch arrays.
				if (stroke.dot_count == 1024 && i == stroke.dot_count)
					break;

				try {
					final ByteBuffer buf = ByteBuffer.allocate(stroke_len);

					// first point
					if (i == 0)
						buf.put((byte) 0x11);

					// last point
					else if (	(stroke.dot_count == 1024 && i == stroke.dot_count - 1)
							||	(stroke.dot_count != 1024 && i == stroke.dot_count) )
						buf.put((byte) 0x14);

					// draw point
					else
						buf.put((byte) 0x12);

					// real draw point;
					int convertIndex = i;
					// The extra closing record reuses the last real dot's coordinates, force and
					// time.
					if (i == stroke.dot_count)
						convertIndex = stroke.dot_count - 1;

					// Splits each coordinate into an integer part and hundredths, truncating:
					// 12.345 gives x 12 and fx 34.
					final int x = (int) stroke.mX[convertIndex];
					final int fx = (int) ((stroke.mX[convertIndex] - x) * 100);
					final int y = (int) stroke.mY[convertIndex];
					final int fy = (int) ((stroke.mY[convertIndex] - y) * 100);

					// Coordinates are cast to short and the fraction, force and time follow in the
					// order the reader expects.
					buf.putShort((short) x);// real mX
					buf.putShort((short) y);// real mY
					buf.put((byte) fx);
					buf.put((byte) fy);
					// Force is stored in one byte; the reader masks it back to 0..255.
					buf.put((byte) (stroke.mForce[convertIndex])); // force
					buf.putLong((stroke.mTS[convertIndex])); // ts

					// Writing to a ByteArrayOutputStream goes through OutputStream.write(byte[]),
					// which declares IOException; a failure here is printed and that record is
					// skipped.
					os.write(buf.array());
				} catch (IOException e) {

					e.printStackTrace();
				}
			}
			stroke_content = os.toByteArray();

			// insert or update
			Uri newUri = null;
			// Insert path: the full row is written, including the blob, page id and time range.
			if (insertOrUpdate) {
				contentValues.put(DOTS, stroke_content);
				// Adding 100 marks software calibration in the stored type; the reader subtracts
				// it again.
				if(stroke.isSoftwareCalibration)
					contentValues.put(TYPE, stroke.type + 100);
				else
					contentValues.put(TYPE, stroke.type);

				contentValues.put(COLOR, stroke.mColor);
				contentValues.put(THICKNESS, stroke.mThickness);
				contentValues.put(PAGE_ID, stroke.page_id);
				contentValues.put(DOT_START, stroke.ts_dot_start);
				contentValues.put(DOT_END, stroke.ts_dot_end);
				newUri =  resolver.insert(Strokes.getContentUri(), contentValues);

			} else {
				// Update path: only type, color and thickness change, matched by the stroke's _id.
				// Dots, page and times stay as stored.
				if(stroke.isSoftwareCalibration)
					contentValues.put(TYPE, stroke.type + 100);
				else
					contentValues.put(TYPE, stroke.type);

				contentValues.put(COLOR, stroke.mColor);
				contentValues.put(THICKNESS, stroke.mThickness);
				updateStrokeCount = resolver.update(Strokes.getContentUri(),
						contentValues, (_ID + "=" + stroke._id),
						null);
			}

			// The notebook stamped is the active notebook for stroke.notebook_type, looked up
			// under ActLock. With insertIfNotExists true, this lookup can create and activate a
			// notebook when none of that type is active.
			final long note_id = Notebooks.getActiveNotebookId(context, stroke.notebook_type, true);
			final ContentValues value = new ContentValues();
			value.put (
					NoteStore.Notebooks.DATE_MODIFIED,
					System.currentTimeMillis()
			);
			resolver.update (
					NoteStore.Notebooks.getContentUri(),
					value,
					NotebookColumns._ID + "=" + note_id,
					null
			);


			// The insert path returns the new row id parsed from the URI's last segment, or -1
			// when the insert returned null. The update path returns the number of rows updated, 0
			// when the _id matched nothing.
			if (insertOrUpdate) {
				if (newUri == null)
					return -1;
				else
					return Long.valueOf(newUri.getLastPathSegment());
			} else {
				return updateStrokeCount;
			}
		}

		/**
		 * The active notebook's modification time is stamped before the delete, so it changes even
		 * when no row is deleted. Returns true only when at least one stroke row was removed.
		 */
		public static boolean deleteWriteStroke(Context context, ContentResolver resolver, NNStroke stroke) {
			final long note_id = Notebooks.getActiveNotebookId(context, stroke.notebook_type, true);
			final ContentValues value = new ContentValues();
			value.put(
					NoteStore.Notebooks.DATE_MODIFIED,
					System.currentTimeMillis()
			);
			resolver.update (
					NoteStore.Notebooks.getContentUri(),
					value,
					NotebookColumns._ID + "=" + note_id,
					null
			);

			int deleteStrokeCount = resolver.delete(NoteStore.Strokes.getContentUri(), _ID + "=? ", new String[]{stroke._id + ""});

			return (deleteStrokeCount > 0);
		}
	}

	/**
	 * Column names of the pens table. ADDRESS is the key every update helper matches on, and TIME
	 * orders pens by last connection.
	 */
	public interface PenColumns {

        public static final String PEN_NAME 			= "pen_name";
		public static final String PEN_MODEL_NAME 		= "pen_model_name";
		public static final String ADDRESS				= "address";
		public static final String TIME 				= "time";
		public static final String PEN_COLOR_INDEX 		= "pen_color_index";
		public static final String PEN_SIZE 			= "pen_size";
		public static final String PEN_COLOR_HISTORY 	= "pen_color_history";
		public static final String PEN_PASSWORD 			= "pen_password";
		public static final String PROTOCOL_VERSION 		= "protocol_version";

		public static final String _ID  = "_id";
		public static final String FULL_ID = "pens._id";
	}

	public static final class Pens implements PenColumns {
		public static final Uri getContentUri() {
			return Uri.parse(NoteStore.CONTENT_AUTHORITY_SLASH + "pens");
		}

		public static final Uri getContentUri(long penId) {
			return ContentUris.withAppendedId(getContentUri(), penId);
		}

		/**
		 * An empty or null address returns null without touching the table. If the model name is
		 * already used as a pen name, suffixes _1 to _999 are tried: with "Pen" and "Pen_1" taken,
		 * the row is stored as "Pen_2". If all 999 are taken, the name is kept unchanged.
		 */
		public static Uri addPen(ContentResolver resolver, String macAddress, String penName,  int protocolVersion) {
			if ( macAddress == null || macAddress.length() == 0 )
				return null;

			Uri penUri = getContentUri();

			ContentValues cv = new ContentValues();

			cv.put(PenColumns.ADDRESS, macAddress);

			cv.put(PenColumns.PEN_MODEL_NAME, penName);
			cv.put(PenColumns.TIME, System.currentTimeMillis());
			cv.put(PenColumns.PROTOCOL_VERSION, protocolVersion);

			if(isSamePenName(resolver, penName)){
				for(int i = 1; i < 1000; i ++){
					String newPenName = penName + "_" + i;
					if(!isSamePenName(resolver, newPenName)) {
						penName = newPenName;
						break;
					}
				}
			}
			cv.put(PenColumns.PEN_NAME, penName);

			return resolver.insert(penUri, cv);
		}

		/**
		 * Follows the update-or-insert pattern shared by the pen setters. It updates the row with
		 * this address, and when no row matched, inserts one carrying the address, the connected
		 * device name as model name, and the current time. It returns 1 after the insert without
		 * checking its result, or -1 for an empty address.
		 */
		public static int updatePenName(ContentResolver resolver, Context context, String address, String penName) {

			if ( address == null || address.length() == 0 )
				return -1;

			Uri penUri = getContentUri();

			ContentValues cv = new ContentValues();

			cv.put(PenColumns.PEN_NAME, penName);
				
			// The address is quoted into the selection as-is.
			int changedRecord = resolver.update(getContentUri(), 
					cv, 
					PenColumns.ADDRESS + "='" + address + "'",
					null);

			// Reuses cv, which already holds the new pen name, so the inserted row gets that name
			// plus the filled-in defaults.
			if ( changedRecord == 0 ) {
				cv.put(PenColumns.ADDRESS, address);
				cv.put(PenColumns.PEN_MODEL_NAME, CommonUtils.getConnectedBTName(context, address));
				cv.put(PenColumns.TIME, System.currentTimeMillis());

				resolver.insert(penUri, cv);

				changedRecord = 1;
			}

			return changedRecord;
		}

		/**
		 * Refreshes the pen's last-connection time, creating the row when the address is new; the
		 * created row uses the connected device name as both model and pen name.
		 */
		public static int updatePen(ContentResolver resolver, Context context, String address) {

			if ( address == null || address.length() == 0 )
				return -1;

			Uri penUri = getContentUri();

			ContentValues cv = new ContentValues();
			cv.put(PenColumns.TIME, System.currentTimeMillis());

			int changedRecord = resolver.update(getContentUri(), 
					cv, 
					PenColumns.ADDRESS + "='" + address + "'",
					null);

			if ( changedRecord == 0 ) {
				cv.put(PenColumns.ADDRESS, address);
				cv.put(PenColumns.PEN_MODEL_NAME, CommonUtils.getConnectedBTName(context, address));
				cv.put(PenColumns.PEN_NAME, CommonUtils.getConnectedBTName(context, address));

				resolver.insert(penUri, cv);

				changedRecord = 1;
			}

			return changedRecord;
		}
		 
		/**
		 * Stores the protocol version for the address, inserting a row with default names and the
		 * current time when none matched.
		 */
		public static int updatePenProtocolVersion(ContentResolver resolver, Context context, String address, int protocolVersion) {

			if ( address == null || address.length() == 0 )
				return -1;

			Uri penUri = getContentUri();

			ContentValues cv = new ContentValues();
			cv.put(PenColumns.PROTOCOL_VERSION, protocolVersion);

			int changedRecord = resolver.update(getContentUri(),
												cv,
												PenColumns.ADDRESS + "='" + address + "'",
												null);

			if ( changedRecord == 0 ) {
				cv.put(PenColumns.ADDRESS, address);
				cv.put(PenColumns.PEN_MODEL_NAME, CommonUtils.getConnectedBTName(context, address));
				cv.put(PenColumns.PEN_NAME, CommonUtils.getConnectedBTName(context, address));
				cv.put(PenColumns.TIME, System.currentTimeMillis());

				resolver.insert(penUri, cv);

				changedRecord = 1;
			}

			return changedRecord;
		}


		/**
		 * Stores the selected color index, with the same insert fallback and return values as the
		 * other setters.
		 */
		public static int updatePenColorIndex(ContentResolver resolver, Context context, String address, int colorIndex) {

			if ( address == null || address.length() == 0 )
				return -1;

			Uri penUri = getContentUri();

			ContentValues cv = new ContentValues();
			cv.put(PenColumns.PEN_COLOR_INDEX, colorIndex);

			int changedRecord = resolver.update(getContentUri(), 
					cv, 
					PenColumns.ADDRESS + "='" + address + "'",
					null);

			if ( changedRecord == 0 ) {
				cv.put(PenColumns.ADDRESS, address);
				cv.put(PenColumns.PEN_MODEL_NAME, CommonUtils.getConnectedBTName(context, address));
				cv.put(PenColumns.PEN_NAME, CommonUtils.getConnectedBTName(context, address));
				cv.put(PenColumns.TIME, System.currentTimeMillis());

				resolver.insert(penUri, cv);

				changedRecord = 1;
			}

			return changedRecord;
		}

		/**
		 * Stores the pen size, with the same insert fallback and return values as the other
		 * setters.
		 */
		public static int updatePenSize(ContentResolver resolver, Context context, String address, int size) {

			if ( address == null || address.length() == 0 )
				return -1;

			Uri penUri = getContentUri();

			ContentValues cv = new ContentValues();
			cv.put(PenColumns.PEN_SIZE, size);

			int changedRecord = resolver.update(getContentUri(), 
					cv, 
					PenColumns.ADDRESS + "='" + address + "'",
					null);

			if ( changedRecord == 0 ) {
				cv.put(PenColumns.ADDRESS, address);
				cv.put(PenColumns.PEN_MODEL_NAME, CommonUtils.getConnectedBTName(context, address));
				cv.put(PenColumns.PEN_NAME, CommonUtils.getConnectedBTName(context, address));
				cv.put(PenColumns.TIME, System.currentTimeMillis());

				resolver.insert(penUri, cv);

				changedRecord = 1;
			}

			return changedRecord;
		}

		/**
		 * Stores the color history string as given, with the same insert fallback.
		 */
		public static int updatePenColorHistory(ContentResolver resolver, Context context, String address,
				String history) {

			if ( address == null || address.length() == 0 )
				return -1;

			Uri penUri = getContentUri();

			ContentValues cv = new ContentValues();
			cv.put(PenColumns.PEN_COLOR_HISTORY, history);

			int changedRecord = resolver.update(getContentUri(), 
					cv, 
					PenColumns.ADDRESS + "='" + address + "'",
					null);

			if ( changedRecord == 0 ) {
				cv.put(PenColumns.ADDRESS, address);
				cv.put(PenColumns.PEN_MODEL_NAME, CommonUtils.getConnectedBTName(context, address));
				cv.put(PenColumns.PEN_NAME, CommonUtils.getConnectedBTName(context, address));
				cv.put(PenColumns.TIME, System.currentTimeMillis());

				resolver.insert(penUri, cv);

				changedRecord = 1;
			}

			return changedRecord;
		}

		/**
		 * Stores the password string for the address, with the same insert fallback.
		 */
		public static int updatePenPassword(ContentResolver resolver, Context context, String address, String password) {

			if ( address == null || address.length() == 0 )
				return -1;

			Uri penUri = getContentUri();

			ContentValues cv = new ContentValues();
			cv.put(PenColumns.PEN_PASSWORD, password);

			int changedRecord = resolver.update(getContentUri(), 
					cv, 
					PenColumns.ADDRESS + "='" + address + "'",
					null);

			if ( changedRecord == 0 ) {
				cv.put(PenColumns.ADDRESS, address);
				cv.put(PenColumns.PEN_MODEL_NAME, CommonUtils.getConnectedBTName(context, address));
				cv.put(PenColumns.PEN_NAME, CommonUtils.getConnectedBTName(context, address));
				cv.put(PenColumns.TIME, System.currentTimeMillis());

				resolver.insert(penUri, cv);

				changedRecord = 1;
			}

			return changedRecord;
		}

		/**
		 * Deletes by row id; used by deleteNullAddress for rows that have no address to match on.
		 */
		private static final int deletePen(ContentResolver resolver, long penId) {
			return resolver.delete(Pens.getContentUri(), PenColumns._ID + "=" + penId, null);
		}

		/**
		 * The address is quoted into the selection; the return value is the number of rows
		 * deleted.
		 */
		public static final int deletePen(ContentResolver resolver, String address) {
			return resolver.delete(Pens.getContentUri(), PenColumns.ADDRESS + "=" + "'" + address + "'", null);
		}

		/**
		 * False for an empty or null address; otherwise true when at least one row has that exact
		 * address.
		 */
		public static final boolean existPen(ContentResolver resolver, String address) {
			if ( address == null || address.length() == 0 )
				return false;

			Cursor cursor = null;
			
			boolean exist = false;
			try {
				Uri uri = Pens.getContentUri();

				cursor = resolver.query(	uri,
						null,
						Pens.ADDRESS + "='" + address + "'",
						null,
						null
					);

				if (cursor != null && cursor.getCount() > 0)
					exist = true;

			} finally {
				if (cursor != null)
					cursor.close();
			}
			
			return exist;			
		}

		/**
		 * Exact, case-sensitive match on pen name. String.valueOf turns a null name into the text
		 * 'null' before escaping. addPen calls this repeatedly to find a free suffix.
		 */
		public static final boolean isSamePenName(ContentResolver resolver, String penName) {
			Cursor cursor = null;

			try {
				Uri uri = Pens.getContentUri();

				cursor = resolver.query(	uri,
						null,
						Pens.PEN_NAME + "=" + DatabaseUtils.sqlEscapeString(String.valueOf(penName)),
						null,
						null
				);

				if (cursor != null && cursor.getCount() > 0)
					return true;

				return false;

			} finally {
				if (cursor != null)
					cursor.close();
			}
		}


		/**
		 * Same name test, but rows of the given address are excluded, so renaming a pen to its
		 * current name does not count as a clash.
		 */
		public static final boolean isSamePenName(ContentResolver resolver, String penName, String address) {
			Cursor cursor = null;

			try {
				Uri uri = Pens.getContentUri();

				cursor = resolver.query(	uri,
						null,
						Pens.PEN_NAME + "=" + DatabaseUtils.sqlEscapeString(String.valueOf(penName))
								+ " AND " + Pens.ADDRESS + "!=" + DatabaseUtils.sqlEscapeString(String.valueOf(address)),
						null,
						null
				);

				if (cursor != null && cursor.getCount() > 0)
					return true;

				return false;

			} finally {
				if (cursor != null)
					cursor.close();
			}
		}

		/**
		 * 가장 최근에 접속한 펜의 정보
		 */
		public static final PenInfo getPenInfo(ContentResolver resolver) {

			return getPenInfo( resolver, null );
		}

		/**
		 * Rows are sorted by TIME descending and only the first is read, so this returns the most
		 * recently connected pen. A null address drops the filter, and null is returned when no
		 * row matches.
		 */
		public static final PenInfo getPenInfo(ContentResolver resolver, String address) {

			PenInfo penInfo = null;
			Uri uri = Pens.getContentUri();
			String where = null;
			
			if ( address != null )
				where = PenColumns.ADDRESS + "='" + address + "'";	
			
			Cursor cursor = null;

			try {
				cursor = resolver.query(	uri,
						null,
						where,
						null,
						PenColumns.TIME + " DESC"
					);

				if (cursor != null) {
					while (cursor.moveToNext()) {
						penInfo = new PenInfo();
						penInfo.penName = cursor.getString(cursor.getColumnIndexOrThrow(Pens.PEN_NAME));
						penInfo.modelName = cursor.getString(cursor.getColumnIndexOrThrow(Pens.PEN_MODEL_NAME));
						penInfo.macAddress = cursor.getString(cursor.getColumnIndexOrThrow(Pens.ADDRESS));
						penInfo.connectTime = cursor.getLong(cursor.getColumnIndexOrThrow(Pens.TIME));
						penInfo.colorIndex = cursor.getInt(cursor.getColumnIndexOrThrow(Pens.PEN_COLOR_INDEX));
						penInfo.size = cursor.getInt(cursor.getColumnIndexOrThrow(Pens.PEN_SIZE));
						penInfo.colorHistory = cursor.getString(cursor.getColumnIndexOrThrow(Pens.PEN_COLOR_HISTORY));
						penInfo.password = cursor.getString(cursor.getColumnIndexOrThrow(Pens.PEN_PASSWORD));
						penInfo.protocolVersion = cursor.getInt(cursor.getColumnIndexOrThrow(Pens.PROTOCOL_VERSION));
						break;
					}
				}
			} finally {
				if (cursor != null)
					cursor.close();
			}

			return penInfo;
		}
			
		/**
		 * 관리하고 있는 펜 리스트
		 */
		public static final ArrayList<PenInfo> getPenInfoList (ContentResolver resolver) {
			// Newest connection first. Rows whose address is null are left out of the list.
			ArrayList<PenInfo> list = new ArrayList<>();
			Uri uri = Pens.getContentUri();
			String where = null;
			
			Cursor cursor = null;

			try {
				cursor = resolver.query(	uri,
						null,
						where,
						null,
						PenColumns.TIME + " DESC"
					);

				// Column indexes are read before the null check below, so a null cursor fails
				// here.
				final int PEN_NAME = cursor.getColumnIndexOrThrow ( Pens.PEN_NAME );
				final int PEN_MODEL_NAME = cursor.getColumnIndexOrThrow ( Pens.PEN_MODEL_NAME );
				final int ADDRESS = cursor.getColumnIndexOrThrow ( Pens.ADDRESS );
				final int TIME = cursor.getColumnIndexOrThrow ( Pens.TIME );
				final int COLOR_INDEX = cursor.getColumnIndexOrThrow ( Pens.PEN_COLOR_INDEX );
				final int PEN_SIZE = cursor.getColumnIndexOrThrow ( Pens.PEN_SIZE );
				final int COLOR_HISTORY = cursor.getColumnIndexOrThrow ( Pens.PEN_COLOR_HISTORY );
				final int PEN_PASSWORD = cursor.getColumnIndexOrThrow ( Pens.PEN_PASSWORD );
				final int PROTOCOL_VERSION = cursor.getColumnIndexOrThrow ( Pens.PROTOCOL_VERSION );

				if (cursor != null) {
					while (cursor.moveToNext()) {
						PenInfo penInfo = new PenInfo();
						penInfo.penName 		= cursor.getString(PEN_NAME);
						penInfo.modelName 	= cursor.getString(PEN_MODEL_NAME);
						penInfo.macAddress 	= cursor.getString(ADDRESS);
						penInfo.connectTime	= cursor.getLong(TIME);
						penInfo.colorIndex 	= cursor.getInt(COLOR_INDEX);
						penInfo.size 			= cursor.getInt(PEN_SIZE);
						penInfo.colorHistory 	= cursor.getString(COLOR_HISTORY);
						penInfo.password 	= cursor.getString(PEN_PASSWORD);
						penInfo.protocolVersion = cursor.getInt(PROTOCOL_VERSION);
						if ( penInfo.macAddress != null ) {
							list.add(penInfo);
						}
					}
				}
			} finally {
				if (cursor != null)
					cursor.close();
			}

			return list;
		}

		/**
		 * Scans every pen and deletes, one by one through deletePen(id), those whose address is
		 * null or empty, while the cursor over the same table is still open.
		 */
		public static final void deleteNullAddress (ContentResolver resolver) {
			ArrayList<PenInfo> list = new ArrayList<>();
			Uri uri = Pens.getContentUri();
			String where = null;

			Cursor cursor = null;

			try {
				cursor = resolver.query(	uri,
						null,
						where,
						null,
						PenColumns.TIME + " DESC"
				);

				final int PEN_NAME = cursor.getColumnIndexOrThrow ( Pens.PEN_NAME );
				final int PEN_MODEL_NAME = cursor.getColumnIndexOrThrow ( Pens.PEN_MODEL_NAME );
				final int ADDRESS = cursor.getColumnIndexOrThrow ( Pens.ADDRESS );
				final int TIME = cursor.getColumnIndexOrThrow ( Pens.TIME );
				final int COLOR_INDEX = cursor.getColumnIndexOrThrow ( Pens.PEN_COLOR_INDEX );
				final int PEN_SIZE = cursor.getColumnIndexOrThrow ( Pens.PEN_SIZE );
				final int COLOR_HISTORY = cursor.getColumnIndexOrThrow ( Pens.PEN_COLOR_HISTORY );
				final int PEN_PASSWORD = cursor.getColumnIndexOrThrow ( Pens.PEN_PASSWORD );

				if (cursor != null) {
					while (cursor.moveToNext()) {
						String address = cursor.getString(ADDRESS);
						if(address == null || address.length() == 0) {
							long id = cursor.getLong(cursor.getColumnIndexOrThrow ( Pens._ID ));
							deletePen(resolver, id);
						}

					}
				}
			} finally {
				if (cursor != null)
					cursor.close();
			}
		}

	}

	/**
	 * Column names of the pages table. getPageId matches only rows whose date_copy is 0, and the
	 * date_* update columns are compared with date_modified by the "having" queries below.
	 */
	public interface PageColumns {
		public static final String NOTEBOOK_ID = "notebook_id";
		public static final String NOTEBOOK_TYPE = "notebook_type";
		public static final String PAGE_NUMBER = "page_number";

		public static final String DATE_CREATED = "date_created";
		public static final String DATE_MODIFIED = "date_modified";
		public static final String DATE_EDIT = "date_edit";
		public static final String DATE_COPY = "date_copy";

        public static final String VOICE_MEMO_COUNT = "voice_memo_count";
        public static final String TAG_COUNT = "tag_count";
        public static final String EN_GUID = "en_page_guid";
		public static final String EN_SYNC = "en_page_sync";
		public static final String EN_HASHTAG = "en_hashtag";

		public static final String ONENOTE_ID = "onenote_page_id";
		public static final String ONENOTE_SYNC = "onenote_page_sync";
		public static final String DATE_DI_UPDATE = "date_di_update";
		public static final String DATE_AUTOSAVE_UPDATE = "date_autosave_update";
		public static final String DATE_AUTOSAVE_GOOGLE_UPDATE = "date_autosave_google_update";
        public static final String AUTOSAVE_GOOGLE_GUID = "autosave_google_guid";

		public static final String _ID = "_id";
		public static final String FULL_ID = "pages._id";
	}

	public static class Pages implements PageColumns {
		
		public static final Uri getContentUri() {
			return Uri.parse(NoteStore.CONTENT_AUTHORITY_SLASH + "pages");
		}

		public static final Uri getContentUri(long pageId) {
			return Uri.parse(NoteStore.CONTENT_AUTHORITY_SLASH + "pages/" + pageId);
		}
		
		/**
		 * Sub-resource URI for one page's strokes, …/pages/<id>/strokes.
		 */
		public static final Uri getContentUriForStrokes(long pageId) {
			return Uri.parse(NoteStore.CONTENT_AUTHORITY_SLASH + "pages/" + pageId + "/strokes");
		}

		/**
		 * static synchronized locks on Pages.class, so the look-up-then-insert pair does not
		 * interleave between threads calling either synchronized overload. getPageIdByInsert and
		 * insertPage are not synchronized. Returns -1 when the page is missing and
		 * insertIfNotExists is false.
		 */
		public synchronized static long getPageIdOrInsertPageIfNotExists(ContentResolver resolver, long notebookId,
				int notebookType, int pageNumber, boolean insertIfNotExists, boolean notifyEnAndOneNoteBusyToServer) {

			long pageId = Pages.getPageId(resolver, notebookId, notebookType, pageNumber);

			if ( pageId == -1 ) {
				if ( insertIfNotExists ) {
					pageId = getPageIdByInsert(resolver, notebookId, notebookType, pageNumber, notifyEnAndOneNoteBusyToServer);
				}
			}
			return pageId;
		}

		/**
		 * Same as the six-argument overload, with the provider notified on insert.
		 */
		public synchronized static long getPageIdOrInsertPageIfNotExists(ContentResolver resolver, long notebookId,
																		 int notebookType, int pageNumber, boolean insertIfNotExists){
			return getPageIdOrInsertPageIfNotExists(resolver, notebookId, notebookType, pageNumber, insertIfNotExists, true);
		}

		/**
		 * A null insert result raises RuntimeException instead of returning -1; the new id is
		 * parsed from the URI's last path segment.
		 */
		public static long getPageIdByInsert(ContentResolver resolver, long notebookId, int notebookType, int pageNumber,
				boolean notifyEnAndOneNoteBusyToServer) {
			Uri uri = insertPage(resolver, notebookId, notebookType, pageNumber, notifyEnAndOneNoteBusyToServer);
			if ( uri == null )
				throw new RuntimeException( "page insert failed.." );
			return Long.valueOf(uri.getLastPathSegment());
		}

		/**
		 * The selection uses page number, notebook id and date_copy = 0; the notebook type is not
		 * part of it. When several rows match, the first one returned wins, and -1 means no match.
		 */
		public static long getPageId(ContentResolver resolver, long notebookId, int notebookType, int pageNumber) {
			long pageId = -1;
			Cursor cursor = null;

			try {
				cursor = 
					resolver.query(getContentUri(), 
							new String[] {Pages._ID},
							Pages.PAGE_NUMBER + "=" + pageNumber + " AND " +
							Pages.NOTEBOOK_ID + "=" + notebookId + " AND " +
							Pages.DATE_COPY + "=" + 0,
							null,
							null
					);
				
				if ( cursor.moveToFirst() && cursor.getCount() > 0 )
					pageId = cursor.getLong(0);
			} finally {
				if (cursor != null)
					cursor.close();
			}

			return pageId;
		}

		/**
		 * Returns page ids in ascending id order, all pages when notebookId is null. The
		 * ConcurrentLinkedQueue lets several threads poll the ids without extra locking.
		 */
		public static Queue<Long> getPageIds ( ContentResolver resolver, Long notebookId ) {
			Cursor cursor = null;
			String where = null;

			String[] column = {Pages._ID};

			if ( notebookId != null )
				where = Pages.NOTEBOOK_ID + "=" + notebookId;

			Queue<Long> ids = new ConcurrentLinkedQueue<>();

			try {
				cursor = resolver.query ( getContentUri(), column, where, null, Pages._ID + " ASC");

				while ( cursor.moveToNext() ) {
					final long id = cursor.getLong( 0 );
					ids.add ( id );
				}

			} finally {
				if (cursor != null)
					cursor.close();
			}

			return ids;
		}

		/**
		 * When notifications are off, nonotify=1 is appended to the URI for the provider to read.
		 * Returns the provider's URI for the new row, or null if the insert failed.
		 */
		public static final Uri insertPage(ContentResolver resolver, long notebookId, int notebookType, int pageNumber,
				boolean notifyEnAndOneNoteBusyToServer) {

			ContentValues values = new ContentValues();
			values.put(Pages.PAGE_NUMBER, pageNumber);
			values.put(Pages.NOTEBOOK_TYPE, notebookType);
			values.put(Pages.NOTEBOOK_ID, notebookId);

			Uri baseUri = getContentUri();
			if ( notifyEnAndOneNoteBusyToServer == false ) {
				baseUri = baseUri.buildUpon().appendQueryParameter( "nonotify", "1" ).build(); // add nonotify parameter
			}
			return resolver.insert(baseUri, values);
		}

		public static final Uri insertPage(ContentResolver resolver, long notebookId, int notebookType, int pageNumber)
        {
			return insertPage ( resolver, notebookId, notebookType, pageNumber, true );
		}

		/**
		 * Encodes source and target page ids in the path; Digital.copyPage inserts against this
		 * URI with no values.
		 */
		static final Uri getContentUriForCopy(long sourceId, long targetId) {
			return Uri.parse(
				NoteStore.CONTENT_AUTHORITY_SLASH + "pages/copy/" + sourceId + "/" + targetId
			);
		}
		
		public static final int deletePage(ContentResolver resolver, long pageId)
        {
			return resolver.delete(Pages.getContentUri(), Pages._ID + "=?", new String[]{String.valueOf(pageId)});
		}

		/**
		 * Deletes the listed page ids in one "IN" selection. The note_deleted broadcast, carrying
		 * bookId, is sent only when at least one page was removed.
		 */
		public static final int deletePages(Context context, long bookId, long[] pages) {
			final Uri uri = Pages.getContentUri();

			final String where = makeWhereInClause(Pages._ID, pages);
			final int pageDeleted = context.getContentResolver().delete(uri, where,null);

			if ( pageDeleted > 0 ) {
				Intent intetnt = new Intent("kr.dravevel.neonote.broadcast.action.note_deleted");
				intetnt.putExtra("kr.dravevel.neonote.broadcast.extra.notebook_id", (long) bookId);
				LocalBroadcastManager.getInstance(context).sendBroadcast(intetnt);
			}

			return pageDeleted;
		}

		public static final NNPage getPage(ContentResolver resolver, long pageId) {

			return getPage ( resolver, pageId, true );
		}

		/**
		 * Always returns an NNPage with the requested id. When no row exists, only the id is set.
		 * An InterruptedException from stroke loading is printed, and the page is returned with
		 * its metadata but without strokes.
		 */
		public static final NNPage getPage(ContentResolver resolver, long pageId, boolean loadStrokes) {
			final NNPage page = new NNPage (pageId);
			Cursor cursor = null;
			
			try {
				cursor = resolver.query(
						getContentUri(pageId),
						null,	// use default projection list
						null,
						null,
						null
				);
				if ( cursor != null && cursor.moveToFirst() ) {
					final int PAGE_NUMBER 		= cursor.getColumnIndexOrThrow ( PageColumns.PAGE_NUMBER 	);
					final int DATE_CREATED 		= cursor.getColumnIndexOrThrow ( PageColumns.DATE_CREATED 	);

					final int DATE_MODIFIED 	= cursor.getColumnIndexOrThrow ( PageColumns.DATE_MODIFIED 	);
					final int DATE_COPY 			= cursor.getColumnIndexOrThrow ( PageColumns.DATE_COPY 		);

					final int NOTEBOOK_ID 		= cursor.getColumnIndexOrThrow ( PageColumns.NOTEBOOK_ID	);
					final int NOTEBOOK_TYPE		= cursor.getColumnIndexOrThrow ( PageColumns.NOTEBOOK_TYPE 	);
					final int EN_GUID			= cursor.getColumnIndexOrThrow ( PageColumns.EN_GUID		);

					final int EN_SYNC			= cursor.getColumnIndexOrThrow ( PageColumns.EN_SYNC 		);
					final int EN_HASHTAG		= cursor.getColumnIndexOrThrow ( PageColumns.EN_HASHTAG		);
					final int ONENOTE_ID		= cursor.getColumnIndexOrThrow ( PageColumns.ONENOTE_ID		);
					final int ONENOTE_SYNC		= cursor.getColumnIndexOrThrow ( PageColumns.ONENOTE_SYNC 	);

					page.page_number = cursor.getInt(PAGE_NUMBER);
					page.date_created = cursor.getLong(DATE_CREATED);
					page.date_modified = cursor.getLong(DATE_MODIFIED);
					page.date_copy = cursor.getLong(DATE_COPY);
					page.notebook_id = cursor.getLong(NOTEBOOK_ID);
					page.notebook_type = cursor.getInt(NOTEBOOK_TYPE);
					page.evernote_guid = cursor.getString(EN_GUID);
					page.evernote_sync_date = cursor.getLong(EN_SYNC);
					page.evernote_hashtag = cursor.getString(EN_HASHTAG);
					page.onenote_id = cursor.getString(ONENOTE_ID);
					page.onenote_sync_date = cursor.getLong(ONENOTE_SYNC);


					// Loads the strokes in a second query, ordered by start time.
					if ( loadStrokes ) {
						// queries strokes for this page
						final ArrayList<NNStroke> strokes = NoteStore.Strokes.getStrokes(
								resolver,
								pageId
						);
						page.addStrokes(strokes);
					}
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			} finally {
				if (cursor != null)
					cursor.close();
			}

			return page;
		}
		
		public static final ArrayList<NNPage> getPages(ContentResolver resolver, long notebookId) {
			
			return getPages ( resolver, notebookId, true );
		}

		/**
		 * Pages ordered by date_modified, oldest first, without strokes. Exceptions are printed
		 * and the pages read so far are returned.
		 */
		public static final ArrayList<NNPage> getPagesSortByModifiedTime(ContentResolver resolver, long notebookId) {

			ArrayList<NNPage> pages = new ArrayList<>(10);
			Cursor cursor = null;

			try {
				cursor = resolver.query(
						getContentUri(),
						null,	// use default projection list
						Pages.NOTEBOOK_ID + "=" + notebookId,
						null,
						Pages.DATE_MODIFIED + " ASC"
				);
				if ( cursor != null ) {
					final int _ID 				= cursor.getColumnIndexOrThrow ( PageColumns._ID	);
					final int PAGE_NUMBER 		= cursor.getColumnIndexOrThrow ( PageColumns.PAGE_NUMBER 	);
					final int DATE_CREATED 		= cursor.getColumnIndexOrThrow ( PageColumns.DATE_CREATED 	);

					final int DATE_MODIFIED 	= cursor.getColumnIndexOrThrow ( PageColumns.DATE_MODIFIED 	);
					final int DATE_COPY 			= cursor.getColumnIndexOrThrow ( PageColumns.DATE_COPY 		);
					final int NOTEBOOK_ID 		= cursor.getColumnIndexOrThrow ( PageColumns.NOTEBOOK_ID	);
					final int NOTEBOOK_TYPE		= cursor.getColumnIndexOrThrow ( PageColumns.NOTEBOOK_TYPE 	);
					final int EN_GUID			= cursor.getColumnIndexOrThrow ( PageColumns.EN_GUID		);

					final int EN_SYNC			= cursor.getColumnIndexOrThrow ( PageColumns.EN_SYNC 		);
					final int EN_HASHTAG		= cursor.getColumnIndexOrThrow ( PageColumns.EN_HASHTAG		);
					final int ONENOTE_ID		= cursor.getColumnIndexOrThrow ( PageColumns.ONENOTE_ID		);
					final int ONENOTE_SYNC		= cursor.getColumnIndexOrThrow ( PageColumns.ONENOTE_SYNC 	);

					NNPage page = null;
					long pageId = 0;

					while ( cursor.moveToNext() ) {

						pageId = cursor.getLong(_ID);
						page = new NNPage (pageId);

						page.page_number = cursor.getInt(PAGE_NUMBER);
						page.date_created = cursor.getLong(DATE_CREATED);
						page.date_modified = cursor.getLong(DATE_MODIFIED);
						page.date_copy = cursor.getLong(DATE_COPY);
						page.notebook_id = cursor.getLong(NOTEBOOK_ID);
						page.notebook_type = cursor.getInt(NOTEBOOK_TYPE);
						page.evernote_guid = cursor.getString(EN_GUID);
						page.evernote_sync_date = cursor.getLong(EN_SYNC);
						page.evernote_hashtag = cursor.getString(EN_HASHTAG);
						page.onenote_id = cursor.getString(ONENOTE_ID);
						page.onenote_sync_date = cursor.getLong(ONENOTE_SYNC);

						pages.add(page);
					}
				}
			} catch( Exception e ) {
				e.printStackTrace();
			} finally {
				if (cursor != null)
					cursor.close();
			}

			return pages;
		}
		
		/**
		 * Pages ordered by page number. With loadStrokes, every page triggers its own strokes
		 * query, so cost grows with page count. An interruption stops the loop, and the pages
		 * collected so far are returned.
		 */
		public static final ArrayList<NNPage> getPages(ContentResolver resolver, long notebookId,  boolean loadStrokes) {
			
			ArrayList<NNPage> pages = new ArrayList<>(10);
			Cursor cursor = null;

			try {
				cursor = resolver.query( 
						getContentUri(),
						null,	// use default projection list
						Pages.NOTEBOOK_ID + "=" + notebookId,
						null, 
						Pages.PAGE_NUMBER + " ASC"
						);
				if ( cursor != null ) {
					final int _ID 				= cursor.getColumnIndexOrThrow ( PageColumns._ID	);
					final int PAGE_NUMBER 		= cursor.getColumnIndexOrThrow ( PageColumns.PAGE_NUMBER 	);
					final int DATE_CREATED 		= cursor.getColumnIndexOrThrow ( PageColumns.DATE_CREATED 	);

					final int DATE_MODIFIED 	= cursor.getColumnIndexOrThrow ( PageColumns.DATE_MODIFIED 	);
					final int DATE_COPY 			= cursor.getColumnIndexOrThrow ( PageColumns.DATE_COPY 		);
					final int NOTEBOOK_ID 		= cursor.getColumnIndexOrThrow ( PageColumns.NOTEBOOK_ID	);
					final int NOTEBOOK_TYPE		= cursor.getColumnIndexOrThrow ( PageColumns.NOTEBOOK_TYPE 	);
					final int EN_GUID			= cursor.getColumnIndexOrThrow ( PageColumns.EN_GUID		);

					final int EN_SYNC			= cursor.getColumnIndexOrThrow ( PageColumns.EN_SYNC 		);
					final int EN_HASHTAG		= cursor.getColumnIndexOrThrow ( PageColumns.EN_HASHTAG		);
					final int ONENOTE_ID		= cursor.getColumnIndexOrThrow ( PageColumns.ONENOTE_ID		);
					final int ONENOTE_SYNC		= cursor.getColumnIndexOrThrow ( PageColumns.ONENOTE_SYNC 	);

					NNPage page = null;
					long pageId = 0;

					while ( cursor.moveToNext() ) {

						pageId = cursor.getLong(_ID);
						page = new NNPage (pageId);

						page.page_number = cursor.getInt(PAGE_NUMBER);
						page.date_created = cursor.getLong(DATE_CREATED);
						page.date_modified = cursor.getLong(DATE_MODIFIED);
						page.date_copy = cursor.getLong(DATE_COPY);
						page.notebook_id = cursor.getLong(NOTEBOOK_ID);
						page.notebook_type = cursor.getInt(NOTEBOOK_TYPE);
						page.evernote_guid = cursor.getString(EN_GUID);
						page.evernote_sync_date = cursor.getLong(EN_SYNC);
						page.evernote_hashtag = cursor.getString(EN_HASHTAG);
						page.onenote_id = cursor.getString(ONENOTE_ID);
						page.onenote_sync_date = cursor.getLong(ONENOTE_SYNC);

						if ( loadStrokes )
							page.addStrokes( Strokes.getStrokes(resolver, pageId) );

						pages.add(page);
					}
				}
			} catch ( InterruptedException e ) {
				e.printStackTrace();
			} finally {
				if (cursor != null)
					cursor.close();
			}
			
			return pages;
		}

		/**
		 * Selects only pages of the notebook whose onenote_page_sync is above 0, ordered by page
		 * number, without strokes.
		 */
		public static final ArrayList<NNPage> getPagesWithOneNoteAndEnNote(ContentResolver resolver, long notebookId) {

			ArrayList<NNPage> pages = new ArrayList<>();
			Cursor cursor = null;
			String where = Pages.ONENOTE_SYNC + " > 0" + " AND " + Pages.NOTEBOOK_ID + "=" + notebookId;
			try {
				cursor = resolver.query(
						getContentUri(),
						null,	// use default projection list
						where,
						null,
						Pages.PAGE_NUMBER + " ASC"
				);
				if ( cursor != null ) {
					final int _ID 				= cursor.getColumnIndexOrThrow ( PageColumns._ID	);
					final int PAGE_NUMBER 		= cursor.getColumnIndexOrThrow ( PageColumns.PAGE_NUMBER 	);
					final int DATE_CREATED 		= cursor.getColumnIndexOrThrow ( PageColumns.DATE_CREATED 	);

					final int DATE_MODIFIED 	= cursor.getColumnIndexOrThrow ( PageColumns.DATE_MODIFIED 	);
					final int DATE_COPY 			= cursor.getColumnIndexOrThrow ( PageColumns.DATE_COPY 		);
					final int NOTEBOOK_ID 		= cursor.getColumnIndexOrThrow ( PageColumns.NOTEBOOK_ID	);
					final int NOTEBOOK_TYPE		= cursor.getColumnIndexOrThrow ( PageColumns.NOTEBOOK_TYPE 	);
					final int EN_GUID			= cursor.getColumnIndexOrThrow ( PageColumns.EN_GUID		);

					final int EN_SYNC			= cursor.getColumnIndexOrThrow ( PageColumns.EN_SYNC 		);
					final int EN_HASHTAG		= cursor.getColumnIndexOrThrow ( PageColumns.EN_HASHTAG		);
					final int ONENOTE_ID		= cursor.getColumnIndexOrThrow ( PageColumns.ONENOTE_ID		);
					final int ONENOTE_SYNC		= cursor.getColumnIndexOrThrow ( PageColumns.ONENOTE_SYNC 	);

					NNPage page = null;
					long pageId = 0;

					while ( cursor.moveToNext() ) {

						pageId = cursor.getLong(_ID);
						page = new NNPage (pageId);

						page.page_number = cursor.getInt(PAGE_NUMBER);
						page.date_created = cursor.getLong(DATE_CREATED);
						page.date_modified = cursor.getLong(DATE_MODIFIED);
						page.date_copy = cursor.getLong(DATE_COPY);
						page.notebook_id = cursor.getLong(NOTEBOOK_ID);
						page.notebook_type = cursor.getInt(NOTEBOOK_TYPE);
						page.evernote_guid = cursor.getString(EN_GUID);
						page.evernote_sync_date = cursor.getLong(EN_SYNC);
						page.evernote_hashtag = cursor.getString(EN_HASHTAG);
						page.onenote_id = cursor.getString(ONENOTE_ID);
						page.onenote_sync_date = cursor.getLong(ONENOTE_SYNC);

						pages.add(page);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (cursor != null)
					cursor.close();
			}

			return pages;
		}

		/**
		 * Collects the pages that have strokes fully inside the time window. distinct=1 asks the
		 * provider for unique page ids, and strokes whose end is not after their start are
		 * excluded.
		 */
		public static final ArrayList<Long> getPageIdsInRange(ContentResolver resolver, long startTimeInMillis, long endTimeInMillis) {
			ArrayList<Long> pageIds = new ArrayList<>(100);
			Cursor cursor = null;

			try {
				cursor = resolver.query(
						Strokes.getContentUri().buildUpon().appendQueryParameter("distinct", "1").build(),
						new String[] { StrokeColumns.PAGE_ID },
						  StrokeColumns.DOT_START + ">=" + startTimeInMillis + " AND "
						+ StrokeColumns.DOT_END + "<=" + endTimeInMillis + " AND "
						+ StrokeColumns.DOT_END + ">" + StrokeColumns.DOT_START,
						null,
						null
				);

				if ( cursor != null ) {
					while ( cursor.moveToNext() ) {
						long pageId = cursor.getLong(0);
						pageIds.add(pageId);
					}
				}
			} finally {
				if (cursor != null)
					cursor.close();
			}

			return pageIds;
		}

		/**
		 * Returns a flat list of pairs, [startTime, pageId, startTime, pageId, …], one pair for
		 * each change of page in start-time order. Strokes on pages 4, 4, 7 starting at 100, 150,
		 * 200 give [100, 4, 200, 7].
		 */
		public static final ArrayList<Long> getPageTimesIdsInRange(ContentResolver resolver, long startTimeInMillis, long endTimeInMillis) {
			ArrayList<Long> pageIds = new ArrayList<>(100);
			Cursor cursor = null;

			try {
				cursor = resolver.query(
						Strokes.getContentUri().buildUpon().appendQueryParameter("distinct", "1").build(),
						new String[] {StrokeColumns.DOT_START,  StrokeColumns.PAGE_ID },
						StrokeColumns.DOT_START + ">=" + startTimeInMillis + " AND "
								+ StrokeColumns.DOT_END + "<=" + endTimeInMillis + " AND "
								+ StrokeColumns.DOT_END + ">" + StrokeColumns.DOT_START,
						null,
						StrokeColumns.DOT_START + " ASC");

				if ( cursor != null ) {
					long before_pageId = -1;
					long pageId = -1;
					long startTime = -1;
					while ( cursor.moveToNext() ) {
						startTime = cursor.getLong(0);
						pageId = cursor.getLong(1);
						if(before_pageId != pageId) {
							pageIds.add(startTime);
							pageIds.add(pageId);
							before_pageId = pageId;
						}
					}
				}
			} finally {
				if (cursor != null)
					cursor.close();
			}
			return pageIds;
		}
		
		/**
		 * Both arguments are validated (guid at most 36 characters, hashtag at most 69, neither
		 * empty), but only the guid column is written here; updatePageEvernoteSyncDate stores the
		 * hashtag. Invalid input raises IllegalArgumentException.
		 */
		public static final boolean setPageEvernoteGuid(ContentResolver resolver, long pageId, String guid, String hashtag) {

			if (	TextUtils.isEmpty(guid) || guid.length() > 36
					|| TextUtils.isEmpty(hashtag) || hashtag.length() > 69
				)
				throw new IllegalArgumentException("Invalid evernote page guid");

			ContentValues values = new ContentValues();

			values.put(PageColumns.EN_GUID, guid);

			return (resolver.update(getContentUri(), values, Pages._ID + "=" + pageId, null) > 0);
		}
		
		/**
		 * Writes the sync time together with the hashtag; an empty hashtag or one longer than 69
		 * characters raises IllegalArgumentException.
		 */
		public static final boolean updatePageEvernoteSyncDate(ContentResolver resolver, long pageId, long modifiedDate, String hashtag) {

			if (TextUtils.isEmpty(hashtag) || hashtag.length() > 69)
				throw new IllegalArgumentException("Invalid evernote page ResourceHashTag");

			ContentValues values = new ContentValues();

			values.put(PageColumns.EN_SYNC, modifiedDate);
			values.put(PageColumns.EN_HASHTAG, hashtag);

			return (resolver.update(getContentUri(), values, Pages._ID + "=" + pageId, null) > 0);
		}

		/**
		 * An empty id raises IllegalArgumentException; true when a page row was updated.
		 */
		public static final boolean setPageOneNoteGuid(ContentResolver resolver, long pageId, String guid) {

			if (TextUtils.isEmpty(guid)) {
				throw new IllegalArgumentException("Invalid evernote page guid");
			}

			ContentValues values = new ContentValues();
			values.put(PageColumns.ONENOTE_ID, guid);

			return (resolver.update(getContentUri(), values, Pages._ID + "=" + pageId, null) > 0);
		}

		public static final boolean updatePageOneNoteSyncDate(ContentResolver resolver, long pageId, long modifiedDate) {
			ContentValues values = new ContentValues();
			values.put(PageColumns.ONENOTE_SYNC, modifiedDate);

			return (resolver.update(getContentUri(), values, Pages._ID + "=" + pageId, null) > 0);
		}

		/**
		 * Returns 0 when the page row does not exist.
		 */
		public static final long getPageEvernoteSyncDate(ContentResolver resolver, long pageId) {
			
			long syncDate = 0;
			Cursor cursor = null;
			
			try {
				cursor = resolver.query(getContentUri(),
										new String[] {PageColumns.EN_SYNC},
										Pages._ID + "=" + pageId,
							 			null,
							 			null
							 		);
		
				if ( cursor != null && cursor.moveToFirst() )
					syncDate = cursor.getLong( 0 );
			}
			finally {
				if ( cursor != null )
					cursor.close();
			}

			return syncDate;
		}

		/**
		 * Returns the int row count from update, widened to long. addTagToPage and deletePageTag
		 * call this to mark a page edited.
		 */
		public static long updatePageEditDate(ContentResolver resolver, long pageId) {
			final ContentValues values = new ContentValues();
			values.put (PageColumns.DATE_EDIT, System.currentTimeMillis());

			return resolver.update(
					getContentUri(),
					values,
					NoteStore.Pages._ID + "=" + pageId,
					null
			);
		}

		public static final Queue<Long> getAllPageIds(ContentResolver resolver) {
			return Pages.getPageIds( resolver, null );
		}

		/**
		 * True when no page with this id belongs to bookId (or the query returned null), so a page
		 * moved to another notebook also counts as deleted.
		 */
		public static boolean isPageDeleted (ContentResolver resolver, long bookId, long pageId) {
			Cursor cursor = null;

			try {
				String where = NoteStore.Pages.NOTEBOOK_ID + "=" + bookId + " AND " +
						NoteStore.makeWhereInClause(NoteStore.Pages.FULL_ID, new long[]{pageId});

				cursor = resolver.query(NoteStore.Pages.getContentUri(), null, where, null, null);

				if (cursor == null)
					return true;
				else if(cursor.getCount() == 0)
					return true;

			} finally {
				if (cursor != null)
					cursor.close();
			}

			return false;
		}

		/**
		 * The condition travels in a "having" query parameter rather than the selection: pages
		 * modified after their date_di_update stamp, restricted to the given notebook types. The
		 * caller owns and must close the returned cursor.
		 */
		public static Cursor getDIUpdatablePageAll(ContentResolver resolver, String[] notebookType) {
			final String having = "(" + PageColumns.DATE_MODIFIED + ">" + PageColumns.DATE_DI_UPDATE + ") AND "+makeWhereInClause(PageColumns.NOTEBOOK_TYPE, notebookType);
			return resolver.query (
					NoteStore.Pages.getContentUri().buildUpon()
							.appendQueryParameter("having", having).build(),
					null,
					null,
					null,
					null
			);
		}

		/**
		 * Pages modified after their autosave stamp; updateAutoSaveUpdateDate moves the stamp
		 * forward, taking the page out of this set until it changes again. The caller closes the
		 * cursor.
		 */
		public static Cursor getAutoSaveUpdatablePageAll(ContentResolver resolver) {
			return resolver.query (
					NoteStore.Pages.getContentUri().buildUpon()
							.appendQueryParameter(
									"having", "(" + PageColumns.DATE_MODIFIED + ">" + PageColumns.DATE_AUTOSAVE_UPDATE + ")"
							).build(),
					null,
					null,
					null,
					null
			);
		}

		/**
		 * Same pattern, against the Google autosave stamp that updateAutoSaveGDUpdateDate moves
		 * forward.
		 */
		public static Cursor getAutoSaveGDUpdatablePageAll(ContentResolver resolver) {
			return resolver.query (
					NoteStore.Pages.getContentUri().buildUpon()
							.appendQueryParameter(
									"having", "(" + PageColumns.DATE_MODIFIED + ">" + PageColumns.DATE_AUTOSAVE_GOOGLE_UPDATE + ")"
							).build(),
					null,
					null,
					null,
					null
			);
		}
		/**
		 * Sets the Google autosave stamp to now, so the page drops out of
		 * getAutoSaveGDUpdatablePageAll until it is modified again.
		 */
		public static long updateAutoSaveGDUpdateDate(ContentResolver resolver, long pageId) {
			final ContentValues values = new ContentValues();
			values.put (PageColumns.DATE_AUTOSAVE_GOOGLE_UPDATE, System.currentTimeMillis());

			return resolver.update(
					getContentUri(),
					values,
					NoteStore.Pages._ID + "=" + pageId,
					null
			);
		}

		/**
		 * An empty id raises IllegalArgumentException; true when a page row was updated.
		 */
		public static final boolean setPageAutoSaveGDGuid(ContentResolver resolver, long pageId, String guid) {

			if (TextUtils.isEmpty(guid)) {
				throw new IllegalArgumentException("Invalid AutoSaveGD page guid");
			}

			ContentValues values = new ContentValues();
			values.put(PageColumns.AUTOSAVE_GOOGLE_GUID, guid);

			return (resolver.update(getContentUri(), values, Pages._ID + "=" + pageId, null) > 0);
		}

		/**
		 * Sets the stamp compared with date_modified in getDIUpdatablePageAll.
		 */
		public static long updateDIUpdateDate(ContentResolver resolver, long pageId)
		{
			final ContentValues values = new ContentValues();
			values.put (PageColumns.DATE_DI_UPDATE, System.currentTimeMillis());

			return resolver.update(
					getContentUri(),
					values,
					NoteStore.Pages._ID + "=" + pageId,
					null
			);
		}

		/**
		 * Sets the stamp compared with date_modified in getAutoSaveUpdatablePageAll.
		 */
		public static long updateAutoSaveUpdateDate(ContentResolver resolver, long pageId)
		{
			final ContentValues values = new ContentValues();
			values.put (PageColumns.DATE_AUTOSAVE_UPDATE, System.currentTimeMillis());

			return resolver.update(
					getContentUri(),
					values,
					NoteStore.Pages._ID + "=" + pageId,
					null
			);
		}
		
	}

	/**
	 * Column names of the voice_memos table, which links a recording path to a page.
	 */
	public interface VoiceMemoColumns {
		String PAGE_ID = "page_id";
		String PATH = "path";
		String _ID = "_id";
	}
	
	public static final class VoiceMemos implements VoiceMemoColumns {

		/**
		 * The content:// style URL for this table
		 */
		public static final Uri getContentUri() {
			return Uri.parse(NoteStore.CONTENT_AUTHORITY_SLASH + "voice_memos");
		}

		/**
		 * The content:// style URL for a single record by ID.
		 */
		static final Uri getContentUri(long id) {
			return Uri.parse(NoteStore.CONTENT_AUTHORITY_SLASH + "voice_memos/" + id);
		}

		/**
		 * Counts distinct recording paths over the notebook's pages, using a subquery on pages, so
		 * one file attached to several pages counts once.
		 */
		public static final int getVoiceMemoFileCount(ContentResolver resolver, long notebookId) {
			
			Cursor cursor = null;

			try {
				String where = 
					VoiceMemos.PAGE_ID + " IN " +
						"(select " + Pages._ID + " from pages" +
						" where pages." + Pages.NOTEBOOK_ID + " = " + notebookId + ")";

				cursor = 
					resolver.query(getContentUri(), 
								   new String[] {"distinct " + VoiceMemoColumns.PATH},
								   where,
								   null,
								   null
					);
				
				return cursor.getCount();
			}
			finally {
				if ( cursor != null )
					cursor.close();
			}
		}
		
		/**
		 * 해당 녹음파일이 있는 페이지ID 목록
		 */
		public static final ArrayList<Long> getPageIds(ContentResolver resolver, String path) {

			// Ids of every page row linked to this exact path; String.valueOf turns a null path
			// into the text 'null' before escaping.
			ArrayList<Long> pageIds = new ArrayList<>();

			Cursor cursor = null;
			
			try {
				cursor = resolver.query(getContentUri(), 
										null,
										VoiceMemoColumns.PATH + "=" + DatabaseUtils.sqlEscapeString(String.valueOf(path)),
										null,
										null);
				
				final int index = cursor.getColumnIndexOrThrow ( VoiceMemos.PAGE_ID );
				while ( cursor.moveToNext() ) {
					final long id = cursor.getLong( index );
					pageIds.add( id );
				}
			}
			finally {
				if ( cursor != null )
					cursor.close();
			}
			
			return pageIds;
		}
		
		/**
		 * An empty path or a page id of 0 or less raises IllegalArgumentException; true when the
		 * provider returned a row URI.
		 */
		public static boolean addVoiceMemo(ContentResolver resolver, String path, long pageId) {

			if ( TextUtils.isEmpty(path) || pageId <= 0 )
				throw new IllegalArgumentException();

			ContentValues values = new ContentValues();
			values.put(VoiceMemos.PAGE_ID, pageId);
			values.put(VoiceMemos.PATH, path);

			return ( resolver.insert(getContentUri(), values) != null );
		}
		
		/**
		 * Deletes one link row by its own id; the return value is the number of rows removed.
		 */
		public static int removeVoiceMemo(ContentResolver resolver, long voiceMemoId) {
			return resolver.delete(getContentUri(), VoiceMemoColumns._ID + "=" + voiceMemoId, null);
		}

		/**
		 * Removes every page link to this path in one delete.
		 */
		public static int removeVoiceMemo(ContentResolver resolver, String path) {
			return resolver.delete(getContentUri(), VoiceMemoColumns.PATH + " =  " + DatabaseUtils.sqlEscapeString(String.valueOf(path)), null);
		}
	}

	/**
	 * Column names of the daily summary view, with one count per activity kind.
	 */
	public interface HistoryDailySummaryColumns {
		String DAY_OF_MONTH			= "day_of_month";
		String YEAR_MONTH			= "year_month";
		String DATE					= "_date";
	
		String SHARE_COUNT			= "share_count";
		String MAIL_COUNT				= "mail_count";
		String RECORD_COUNT			= "record_count";
		String WRITE_COUNT				= "write_count";
		String WRITE_SCHEDULE_COUNT	= "write_schedule_count";
		String RESERVATION_COUNT		= "reservation_count";
		String LOCATION_COUNT			= "location_count";
	}
	
	/**
	 * Column names of per-day activity rows, split into year, month and day.
	 */
	public interface HistoryDailyColumns {
		String _ID					= "_id";
		String YEAR					= "year";
		String MONTH					= "month";
		String DAY_OF_MONTH			= "day_of_month";
	
		String ACTIVITY_COUNT			= "activity_count";
		String RESERVATION_COUNT		= "reservation_count";
	}
	
	/**
	 * Column names of the history table. Activity codes in use here: 0 share, 1 email, 2 record, 3
	 * write, 4 write schedule, 5 reservation, 6 symbol mail. EXTRA holds an email, mail data, or
	 * "notify" for reservations.
	 */
	public interface HistoryColumns {
		String _ID					= "_id";
		String TIME					= "_time";
		String DATE					= "_date";
		
		String TIMESTAMP				= "timestamp";
		String LOCATION				= "location";
		
		public static final String NOTEBOOK_ID = "notebook_id";
		
		public static final String NOTEBOOK_NAME = "notebook_name";
		
		public static final String PAGES = "pages";
		
		public static final String PAGE_ID = "page_id";

		public static final String ACTIVITY = "activity";

		public static final String EXTRA = "extra";
	}

	public static final class History implements HistoryColumns {

		public final static Uri getContentUri() {
			return	Uri.parse( NoteStore.CONTENT_AUTHORITY_SLASH + "history" );
		}

		final static Uri getContentUri(long historyId) {
			return	Uri.parse( NoteStore.CONTENT_AUTHORITY_SLASH + "history/" + historyId );
		}

		/**
		 * Month is one-based, as getTodayReservations passes Calendar.MONTH + 1.
		 */
		public final static Uri getContentUriForDay(int year, int month, int day) {
			return	Uri.parse( NoteStore.CONTENT_AUTHORITY_SLASH + "history/day/" + year + "/" + month + "/" + day );
		}

		/**
		 * True when the page has a reservation (activity 5) whose extra is 'notify'; a page id of
		 * -1 returns false. The page id is placed in both the path and the selection argument.
		 */
		public static boolean isAlamExistsinPage (ContentResolver resolver, int page_id){

			if ( page_id == -1 ) {
				NLog.w("[isAlamExistsinPage] Illegal pageId (empty or null)");
				return false;
			}

			final Uri uri = Uri.parse( NoteStore.CONTENT_AUTHORITY_SLASH + "history/page_id/" + page_id );
			final String[] projection = new String[]{ HistoryColumns._ID };
			final String[] selectionArgs = new String[] { page_id+"" };
			final String whereClause = "page_id" + " = ?" + ") AND ("+"activity" +"=5) AND ("
					+HistoryColumns.EXTRA
					+"= 'notify'";

			boolean exists = false;
			Cursor cursor = null;
			try {
				cursor = resolver.query(uri, projection, whereClause, selectionArgs, null);
				if (cursor != null && cursor.getCount() > 0)
					exists = true;

			} finally {
				if (cursor != null) cursor.close();
			}

			return exists;
		}

		/**
		 * Same test per notebook: activity 5 with extra 'notify' under the notebook's URI; -1
		 * returns false.
		 */
		public static boolean isAlamExistsinNotebook (ContentResolver resolver, int notebook_id){

			if ( notebook_id == -1 ) {
				NLog.w("[isAlamExistsinNotebook] Illegal notebookId (empty or null)");
				return false;
			}

			final Uri uri = Uri.parse( NoteStore.CONTENT_AUTHORITY_SLASH + "history/notebook_id/" + notebook_id );
			final String[] projection = new String[]{ HistoryColumns._ID };
			final String[] selectionArgs = new String[] { notebook_id+"" };
			final String whereClause = "notebook_id" + " = ?" + ") AND ("+"activity" +"=5) AND ("
					+HistoryColumns.EXTRA
					+"= 'notify'";

			boolean exists = false;
			Cursor cursor = null;
			try {
				cursor = resolver.query(uri, projection, whereClause, selectionArgs, null);
				if (cursor != null && cursor.getCount() > 0)
					exists = true;

			} finally {
				if (cursor != null) cursor.close();
			}

			return exists;
		}

		/**
		 * Counts the day's reservations whose extra is not 'notify'. Any negative date part
		 * returns -1, as does a null cursor.
		 */
		public static int getMonthlyAlarm (ContentResolver resolver, int year, int month, int day){

			if ( year < 0 || month < 0 || day < 0 ) {
				NLog.w("[getCalendarMonthAlarm] Illegal date ( less then 0 )");
				return -1;
			}

			int count = -1;

			final Uri uri = NoteStore.History.getContentUriForDay(year, month, day);
			final String[] projection = new String[]{ HistoryColumns._ID };

			final String whereClause = "activity" +"=5"+" AND "+HistoryColumns.EXTRA+"!='notify'";
			final String orderByClause = HistoryColumns.TIME+" ASC";

			Cursor cursor = null;
			try {
				cursor = resolver.query(uri, projection, whereClause, null, orderByClause);

				if( cursor != null ) {
					count = cursor.getCount();
				}

			} finally {
				if (cursor != null) cursor.close();
			}

			return count;
		}

		/**
		 * Counts the day's 'notify' reservations whose page no longer exists in its notebook,
		 * running one isPageDeleted query per history row. Negative date parts return -1.
		 */
		public static int getDeletedAlarmCountbyDate(ContentResolver resolver, int year, int month, int day) {

			if ( year < 0 || month < 0 || day < 0 ) {
				NLog.w("[getCalendarMonthAlarm] Illegal date ( less then 0 )");
				return -1;
			}

			int count = 0;

			final Uri uri = NoteStore.History.getContentUriForDay(year, month, day);
			final String[] projection = new String[]{ HistoryColumns._ID, HistoryColumns.NOTEBOOK_ID, HistoryColumns.PAGE_ID };

			final String whereClause = "activity" +"=5"+" AND "+HistoryColumns.EXTRA+"=='notify'";
			final String orderByClause = HistoryColumns.TIME+" ASC";

			Cursor cursor = null;
			try {
				cursor = resolver.query(uri, projection, whereClause, null, orderByClause);

				if( cursor != null && cursor.moveToFirst()) {
					while (!cursor.isAfterLast()) {
						if (Pages.isPageDeleted(resolver, cursor.getLong(cursor.getColumnIndexOrThrow(HistoryColumns.NOTEBOOK_ID)),
												cursor.getLong(cursor.getColumnIndexOrThrow(HistoryColumns.PAGE_ID))))
							++count;

						cursor.moveToNext();
					}
				}

			} finally {
				if (cursor != null)
					cursor.close();
			}

			return count;
		}

		/**
		 * 해당 기간동안의 기록
		 */
		public static final class Daily implements HistoryDailyColumns {
			
			/**
			 * URI for all daily activity rows.
			 */
			public static final Uri getContentUri() {
				return Uri.parse(NoteStore.CONTENT_AUTHORITY_SLASH + "history/daily");
			}
			
			/**
			 * Per-month URI, e.g. …/history/daily/2/3 for year 2 and month 3.
			 */
			public static final Uri getContentUri(int year, int month) {
				return Uri.parse(NoteStore.CONTENT_AUTHORITY_SLASH + "history/daily/" + year + "/" + month);
			}
		}
		
		public static final class DailySummary implements HistoryDailySummaryColumns {
			
			public static final Uri getContentUri() {
				return Uri.parse(NoteStore.CONTENT_AUTHORITY_SLASH + "history/daily/summary");
			}
			
			/**
			 * Per-day summary URI built from the three parts in order.
			 */
			public static final Uri getContentUriForDay(int year, int month, int day) {
				return Uri.parse(NoteStore.CONTENT_AUTHORITY_SLASH +
									"history/daily/summary/" +
									year + "/" +
									month + "/" +
									day
									);
			}
		}
		
		/**
		 * Records a notebook-level event with the timestamp in seconds (currentTimeMillis / 1000),
		 * the stored address as location, page id 0, and the email as extra.
		 */
		public static Uri addNotebookHistory(Context context,
                                             int activity,
                                             String notebookName,
                                             long notebookId,
                                             String email) {
			String location = PrefHelper.getInstance(context).getFullAddress();
			
			return History.addHistory(
					context.getContentResolver(),
					System.currentTimeMillis()/1000,
					activity,
					notebookName,
					"", //page 관련 처리없음(노트북을 메일이나 sns로 공유시 )
					location, 
					0,
					notebookId,
					email
				);
		}
		
		/**
		 * Returns null and records nothing when no page numbers are given; otherwise stores the
		 * numbers as "2,5,7" text together with the page id.
		 */
		public static Uri addPageHistory(Context context,
                                         int activity,
                                         String notebookName,
                                         int[] pages,
                                         long notebookId,
                                         long pageId,
                                         String email) {

			if ( pages == null || pages.length == 0 )
				return null;

			final String pageNumberString = makePageNumberString(pages);

			String location = PrefHelper.getInstance(context).getFullAddress();

			return History.addHistory(
					context.getContentResolver(),			
					System.currentTimeMillis()/1000,
					activity,
					notebookName,
					pageNumberString, 
					location, 
					pageId,
					notebookId,
					email
			);
		}
		
		/**
		 * Records activity 2; a null or empty page array stores an empty page list rather than
		 * being rejected.
		 */
		public static Uri addRecordHistory (Context context,
                                            String notebookName,
                                            int[] pages,
                                            long pageId,
                                            long notebookId,
                                            String extra) {
			final String pageNumberString = makePageNumberString(pages);

			String location = PrefHelper.getInstance(context).getFullAddress();
			return History.addHistory(
					context.getContentResolver(),			
					System.currentTimeMillis()/1000,
					2,		// record activity
					notebookName,
					pageNumberString,
					location, 
					pageId,
					notebookId,
					extra
				);
		}

		/**
		 * Stores a reservation (activity 5) unless one already exists with the same extra, page,
		 * notebook and timestamp, in which case it returns null. The timestamp is the caller's,
		 * not the current time, and location is stored empty.
		 */
		public static Uri addReservation (ContentResolver resolver,
                                          long timestamp,
                                          String notebookName,
                                          int pageNumber,
                                          long pageId,
                                          long notebookId,
                                          boolean isNotify)
        {
			int count = 0;
			String where = "activity=5 AND ";
			where += "extra='" + ((isNotify == true) ?  "notify" : "") + "' AND ";
			where += "page_id=" + pageId + " AND ";
			where += "notebook_id=" + notebookId + " AND ";
			where += "timestamp=" + timestamp;

			Cursor c = null;
			try {
				c = resolver.query(
						History.getContentUri(),
						new String[]{"Count(" + History._ID + ")"},
						where,
						null,
						null
				);

				// Reads the COUNT(_id) projection, which yields exactly one row.
				if ( c != null && c.moveToNext() )
					count = c.getInt(0);
			} finally {
				if ( c != null )
					c.close();
			}


			if ( count > 0 ) {
				return null;
			}

			// Without notify, extra stays null, and addHistory then leaves the column unset.
			String	extra = null;
			if ( isNotify )
				extra = "notify";

			return History.addHistory(
					resolver,
					timestamp,				
					5,		// reservation activity
					notebookName,
					String.valueOf(pageNumber), 
					"", 
					pageId,
					notebookId,
					extra
				);
		}

		/**
		 * Records activity 6 with the mail data as extra; getHistoryCursorToString chooses its
		 * message by whether that extra is empty.
		 */
		public static Uri addSymbolMailHistory(Context context,String notebookName, int[] pages,
											   long pageId, long notebookId,
											   String mailData) {
			final String pageNumberString = makePageNumberString(pages);

			String location = PrefHelper.getInstance(context).getFullAddress();

			return History.addHistory(
					context.getContentResolver(),
					System.currentTimeMillis()/1000,
					6,		// symbol mail activity
					notebookName,
					pageNumberString,
					location,
					pageId,
					notebookId,
					mailData
			);
		}
		
		/**
		 * Single insert point for all history rows; extra is written only when non-empty, so
		 * callers passing "" or null leave the column unset.
		 */
		public static Uri addHistory (ContentResolver resolver,
                                      long timestamp,				
                                      int activity,
                                      String notebook,
                                      String pages,
                                      String location,
                                      long pageId,
                                      long notebookId,
                                      String extra)
        {
			final Uri uri = History.getContentUri();
			final ContentValues values = new ContentValues();
			values.put(History.TIMESTAMP, timestamp);
			values.put(History.ACTIVITY, activity);
			values.put(History.NOTEBOOK_NAME, notebook);
			values.put(History.PAGES, pages);
			values.put(History.LOCATION, location);
			values.put(History.PAGE_ID, pageId);
			values.put(History.NOTEBOOK_ID, notebookId);
			if(TextUtils.isEmpty(extra) == false)
				values.put(History.EXTRA, extra);

			return resolver.insert(uri, values);
		}

		/**
		 * Updates rows matching activity, notebook and page, with all three bound as string
		 * arguments; true when any row changed.
		 */
		public static boolean updateHistory(ContentResolver resolver, final int activityCode, final long notebook_id,
				final long page_id, ContentValues values) {			

			
			final Uri uri = History.getContentUri();
			final String[] selectionArgs = new String[] { activityCode+"", notebook_id+"", page_id+""};
			final String whereClause = ACTIVITY + "=?" + " AND " + NOTEBOOK_ID + "=?" + " AND " + PAGE_ID + "=? ";

			int count = resolver.update(uri, values, whereClause, selectionArgs);

			return (count>0);
		}

		/**
		 * Matches on notebook id and the escaped old name, so only rows recorded under that name
		 * are rewritten, e.g. when a notebook is renamed.
		 */
		public static boolean updateHistory(ContentResolver resolver, final long notebook_id, final String origin_notebook_name,
				ContentValues values) {
			final Uri uri = History.getContentUri();
			final String whereClause = NoteStore.History.NOTEBOOK_ID + "=" + notebook_id
					+ " AND " + NoteStore.History.NOTEBOOK_NAME + "=" + DatabaseUtils.sqlEscapeString(String.valueOf(origin_notebook_name));
			
			int count = resolver.update(uri, values, whereClause, null);

			return (count>0);
		}

		/**
		 * Today's notify reservations, ordered by time, under the device's default locale
		 * calendar. The caller owns the cursor.
		 */
		public static Cursor getTodayReservations(ContentResolver resolver) {
			Calendar now = Calendar.getInstance(Locale.getDefault());
			return resolver.query(History.getContentUriForDay(now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1,
																	now.get(Calendar.DATE)),
							null,
							ACTIVITY + "=5 AND " + EXTRA +"='notify'",
							null,
							TIME + " ASC");
		}
		
		/**
		 * Calendar History Contents String
		 */
		public static String getHistoryCursorToString(Resources res, Cursor c) {
			// Reads the cursor's current row; the caller must already have moved it to a valid
			// position. A null or closed cursor returns "".
			String calendarEvent = "";
			if (c == null || c.isClosed()) return calendarEvent;

			final int activity = c.getInt(c.getColumnIndexOrThrow(History.ACTIVITY));
			final String noteName = c.getString(c.getColumnIndexOrThrow(History.NOTEBOOK_NAME));
			final String pages = c.getString(c.getColumnIndexOrThrow(History.PAGES));
			final String location = c.getString(c.getColumnIndexOrThrow(History.LOCATION));
			final String email = c.getString(c.getColumnIndexOrThrow(History.EXTRA));
			
			// Share and email choose the notebook-level or page-level message depending on whether
			// pages is empty.
			if ( activity ==  0 ) {		// share
				calendarEvent =  TextUtils.isEmpty(pages) ?
						res.getString(R.string.cal_activity_note_share, noteName, email)
							  :	res.getString(R.string.cal_activity_page_share, noteName, pages, email);
				if ( !TextUtils.isEmpty(location) )
					calendarEvent +=  " - " + location;
			}
			else if ( 1 ==  activity ) {		// email
				calendarEvent =  TextUtils.isEmpty(pages) ?
								res.getString(R.string.cal_activity_note_email, noteName, email)
								:	res.getString(R.string.cal_activity_page_email, noteName, pages, email);
				if ( !TextUtils.isEmpty(location) )
					calendarEvent +=  " - " + location;

			}

			else if ( 2 ==  activity ) {		// record
				calendarEvent =  res.getString(R.string.cal_activity_page_record, noteName, pages, email);
				if ( !TextUtils.isEmpty(location) )
					calendarEvent +=  " - " + location;

			}		
			else if ( 3 ==  activity ) {		// write
				calendarEvent = res.getString(R.string.cal_activity_page_write, noteName, pages);
				if ( !TextUtils.isEmpty(location) )
					calendarEvent +=  " - " + location;

			}
			else if ( 4 ==  activity ) {		// write schedule
				calendarEvent = res.getString(R.string.cal_activity_page_write_schedule, noteName, pages);
				if ( !TextUtils.isEmpty(location) )
					calendarEvent +=  " - " + location;

			} else if ( activity ==  5 ) {		// reservation
				calendarEvent = res.getString(R.string.cal_activity_page_reservation, noteName, pages);		
			} else if ( activity ==  6 ) {		// symbol mail
				if(TextUtils.isEmpty(email) == false)
					calendarEvent =  res.getString(R.string.cal_activity_page_symbol_mail, noteName, pages, email);
				else
					calendarEvent =  res.getString(R.string.cal_activity_page_symbol_mail_empty_to, noteName, pages);
					
				if ( !TextUtils.isEmpty(location) )
					calendarEvent +=  " - " + location;
			}

			// Unknown activity codes fall through and return "".
			return calendarEvent;
		}
	}

	/**
	 * Column names of the tags table; FULL_ID is the qualified id for joined queries.
	 */
	public interface TagColumns {
		
		public static final String PAGE_ID = "page_id";
		
		public static final String NOTEBOOK_TYPE = "notebook_type";
		public static final String NOTEBOOK_ID = "notebook_id";
		
		public static final String PAGE_NUMBER = "page_number";
		
		public static final String NOTEBOOK_NAME = "notebook_name";
		
		public static final String TITLE = "_title";
		
		public static final String PAGE_MODIFIED = "page_modified";
		
		public static final String _ID = "_id";
		public static final String FULL_ID = "tags._id";		
	}
	
	public static final class Tags implements TagColumns {
		
		public static final Uri getContentUri() {
			return Uri.parse(NoteStore.CONTENT_AUTHORITY_SLASH + "tags");
		}

		static final Uri getContentUri(long tagId) {
			return Uri.parse(NoteStore.CONTENT_AUTHORITY_SLASH + "tags/" + tagId);
		}
		
		public static final Uri getContentUriForPage(long pageId) {
			return Uri.parse(NoteStore.CONTENT_AUTHORITY_SLASH + "tags/page/" + pageId);
		}
		
		/**
		 * The key is appended to the path as given, without encoding.
		 */
		public static final Uri getContentUriForSearchPages(String key) {
			return Uri.parse(NoteStore.CONTENT_AUTHORITY_SLASH + "tags/search/" + key);
		}
		
		public static boolean addTagToPage(ContentResolver resolver, long pageId, String tag) {
			return addTagToPage ( resolver, pageId, tag, true );
		}
		/**
		 * An empty tag raises IllegalArgumentException. The page's edit date is updated first when
		 * asked, so it changes even if the insert then fails. Returns true when a row URI came
		 * back.
		 */
		public static boolean addTagToPage(ContentResolver resolver, long pageId, String tag
                , boolean updatePageModifiedDate
        ) {
			if(TextUtils.isEmpty(tag))
				throw new IllegalArgumentException("tag is empty");

			if ( updatePageModifiedDate ){
				Pages.updatePageEditDate ( resolver, pageId );
			}

			final ContentValues values = new ContentValues();
			values.put(Tags.TITLE, tag);
			values.put(Tags.PAGE_ID, pageId);

            return resolver.insert(getContentUri(), values) != null;
		}

		public static boolean deletePageTag(ContentResolver resolver, long page_id, long tag_id) {

			Pages.updatePageEditDate ( resolver, page_id );

			// Matches on a literal tag_id column and page_id; the edit date has already been
			// updated even when nothing gets deleted.
			int count = resolver.delete(Tags.getContentUri(), "tag_id=" + tag_id + " AND " + Tags.PAGE_ID + "=" + page_id, null );

			return ( count > 0 );
		}

		/**
		 * 페이지의 태그 목록
		 */
		public static ArrayList<String> getPageTags(ContentResolver resolver, long pageId) {
			// Reads the _title of each tag row for the page; an empty list means no tags or a null
			// cursor.
			final ArrayList<String> tags = new ArrayList<>();
			Cursor c = null;
			
			try {
				c = resolver.query(getContentUriForPage(pageId),
									null,
									null,
									null,
									null
								);
			
				if ( c != null ) {
					while ( c.moveToNext() ) {
						tags.add( c.getString( c.getColumnIndexOrThrow ( Tags.TITLE ) ) );
					}
				}
			} finally {
				if ( c != null )
					c.close();
			}
			
			return tags;
		}
	}

	/**
	 * Column names of the log table: one pen dot with its position, force and page address, plus
	 * sensor diagnostics.
	 */
	public interface LogColumns {
		public static final String TIME_PEN = "time_pen";
		public static final String ERROR_TYPE = "type";
		public static final String X = "x";
		public static final String Y = "y";
		public static final String FX = "fx";
		public static final String FY = "fy";
		public static final String FORCE = "force";
		public static final String SECTION = "section";
		public static final String OWNER = "owner";
		public static final String BOOK = "book";
		public static final String PAGE = "page";
		public static final String TIME = "time";
		public static final String IMAGE_BRIGHTNESS = "image_brightness";
		public static final String EXPOSURE_TIME = "time_exposure";
		public static final String NDAC_PROCESS_TIME = "time_ndac_process";
		public static final String LABLE_COUNT = "lable_count";
		public static final String NDAC_ERROR_CODE = "error_code_ndac";
		public static final String NDAC_ERROR_COUNT = "error_count_ndac";
		public static final String CLASS_TYPE = "class_type";
		public static final String EXTRA = "extra";

		public static final String _ID = "_id";
		public static final String FULL_ID = "log._id";
	}

	public static final class Log implements LogColumns {
		public static final Uri getContentUri() {
			return Uri.parse(NoteStore.CONTENT_AUTHORITY_SLASH + "log");
		}

		public static final Uri getContentUri(long logId) {
			return ContentUris.withAppendedId(getContentUri(), logId);
		}

		/**
		 * Fills every other field with -1 and extra with "".
		 */
		public static Uri addLog (ContentResolver resolver,
                                  long time_penagree,
                                  int type) {
				return addLog(resolver, time_penagree, type, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1);
		}

		/**
		 * Fills the diagnostic fields with -1 and extra with "".
		 */
		public static Uri addLog (ContentResolver resolver,
                                  long time_penagree,
                                  int type,
                                  int page_section,
                                  int page_owner,
                                  int page_book,
                                  int page_page,
                                  int x,
                                  int y,
                                  int fx,
                                  int fy,
                                  int force,
                                  long timestamp
        ) {

			return addLog(resolver, time_penagree, type, page_section, page_owner, page_book, page_page, x,  y, fx,  fy,  force, timestamp, -1, -1, -1, -1, -1, -1, -1, "");
		}

		/**
		 * Full insert; all values are written as given, so -1 remains in the table as the "not
		 * set" marker.
		 */
		public static Uri addLog (ContentResolver resolver,
                                  long time_penagree,
                                  int type,
                                  int page_section,
                                  int page_owner,
                                  int page_book,
                                  int page_page,
                                  int x,
                                  int y,
                                  int fx,
                                  int fy,
                                  int force,
                                  long timestamp,
                                  int imageBrightness,
                                  long exposureTime,
                                  long processTime,
                                  int labelCount,
                                  int ndacErrCode,
                                  int devClass,
                                  int errorCounterNdac,
                                  String logData)
        {

			final Uri uri = getContentUri();

			final ContentValues values = new ContentValues();
			values.put(Log.TIME_PEN, time_penagree);
			values.put(Log.ERROR_TYPE, type);
			values.put(Log.SECTION, page_section);
			values.put(Log.OWNER, page_owner);
			values.put(Log.BOOK, page_book);
			values.put(Log.PAGE, page_page);
			values.put(Log.X, x);
			values.put(Log.Y, y);
			values.put(Log.FX, fx);
			values.put(Log.FY, fy);
			values.put(Log.FORCE, force);
			values.put(Log.TIME, timestamp);
			values.put(Log.IMAGE_BRIGHTNESS, imageBrightness);
			values.put(Log.EXPOSURE_TIME, exposureTime);
			values.put(Log.NDAC_PROCESS_TIME, processTime);
			values.put(Log.LABLE_COUNT, labelCount);
			values.put(Log.NDAC_ERROR_CODE, ndacErrCode);
			values.put(Log.NDAC_ERROR_COUNT, errorCounterNdac);
			values.put(Log.CLASS_TYPE, devClass);
			values.put(Log.EXTRA, logData);

			return resolver.insert(uri, values);
		}

		public static final ArrayList<LogInfo> getLogInfo (ContentResolver resolver,
				int book_id, int page_num) {
			final Uri uri = Log.getContentUri();

			ArrayList<LogInfo> list = new ArrayList<>();

			// Book and page are compared as quoted strings; SQLite type affinity still lets them
			// match integer columns.
			final String WHERE = BOOK+"='"+book_id+"'"
										+" AND "
										+PAGE+"='"+page_num+"'";

			// Newest log rows first.
			final String ORDER = LogColumns._ID + " DESC";

			Cursor cursor = null;

			try {
				cursor = resolver.query(	uri,
											null,
											WHERE,
											null,
											ORDER
					);

				if (cursor != null) {
					while (cursor.moveToNext()) {
						LogInfo logInfo = new LogInfo();
						logInfo.time_pen = cursor.getLong(cursor.getColumnIndexOrThrow(TIME_PEN));
						logInfo.errorType = cursor.getInt(cursor.getColumnIndexOrThrow(ERROR_TYPE));

						float X = cursor.getInt(cursor.getColumnIndexOrThrow(LogColumns.X));
						float Y = cursor.getInt(cursor.getColumnIndexOrThrow(LogColumns.Y));
						float fX = cursor.getInt(cursor.getColumnIndexOrThrow(FX));
						float fY = cursor.getInt(cursor.getColumnIndexOrThrow(FY));
						// Rebuilds the coordinate from integer and hundredths, as in the stroke
						// blobs: x 12, fx 34 gives 12.34.
						logInfo.X = X + (fX / 100);
						logInfo.Y = Y + (fY / 100);
						logInfo.force = cursor.getInt(cursor.getColumnIndexOrThrow(FORCE));
						logInfo.book = book_id;
						logInfo.page = page_num;

						// skip entries without a pen time
						if(logInfo.time_pen != -1)
							list.add(logInfo);
					}
				}
			} finally {
				if (cursor != null)
					cursor.close();
			}

			return list;
		}

		/**
		 * Looks up log rows whose book equals the stroke's notebook_type and whose page equals its
		 * page_number, then turns each one into a one-dot marker stroke cloned from the given
		 * stroke. Each marker has _id -1, thickness 9, force 225 and a start and end time equal to
		 * the logged pen time.
		 */
		public static final ArrayList<NNStroke>	getErrDotByStroke (NNStroke stroke, ContentResolver resolver) {
			ArrayList<LogInfo> logInfos =
					getLogInfo(resolver,
					stroke.notebook_type,
					stroke.page_number);

			ArrayList<NNStroke> strokes = new ArrayList<>();
			for(LogInfo logInfo : logInfos){
				// red for error type 1, blue otherwise
				int color = (logInfo.errorType == 1) ? 0xFFFF0000 : 0xFF0000FF;

				float[] mX = {logInfo.X};
				float[] mY = {logInfo.Y};
				short[] mForce = {225};
				long[] mTS = {logInfo.time_pen};

				//logInfo 에 해당하도록 strokes 을 clone 후 멤버변수 overwrite
				NNStroke err_stroke = stroke.clone();
				err_stroke._id = -1;
				err_stroke.mThickness = 9;
				err_stroke.mColor = color;
				err_stroke.mX = mX;
				err_stroke.mY = mY;
				err_stroke.mForce = mForce;
				err_stroke.mTS = mTS;
				err_stroke.dot_count = 1;
				err_stroke.ts_dot_start = logInfo.time_pen;
				err_stroke.ts_dot_end = logInfo.time_pen;

				strokes.add(err_stroke);
			}

			return strokes;

		}

		/**
		 * Deletes one log row by id.
		 */
		private static final int deleteLog(ContentResolver resolver, long logId) {
			return resolver.delete(Log.getContentUri(), Log._ID + "=" + logId, null);
		}
	}

	/**
	 * Column names of the transcription rows; FULL_ID uses the page_contents table name.
	 */
	public interface TranscribeColumns {
		public static final String PAGE_ID = "page_id";
		public static final String NOTEBOOK_ID = "notebook_id";
		public static final String NOTEBOOK_NAME = "notebook_name";
		public static final String NOTEBOOK_TYPE = "notebook_type";
		public static final String PAGE_NUMBER = "page_number";
		public static final String CONTENTS = "contents";
		public static final String CONTENTS_WORD = "contents_word";
		public static final String UPTIME = "uptime";
		public static final String LANGUAGE = "language";
		public static final String PAGE_MODIFIED = "page_modified";
		public static final String UPTIME_LONG = "uptime_long";

		public static final String _ID = "_id";
		public static final String FULL_ID = "page_contents._id";
	}

	public static final class Transcribe implements TranscribeColumns {
		
		public static final Uri getContentUri() {
			return Uri.parse(NoteStore.CONTENT_AUTHORITY_SLASH + "transcribe");
		}

		static final Uri getContentUri(long transcribeId) {
			return Uri.parse(NoteStore.CONTENT_AUTHORITY_SLASH + "transcribe/" + transcribeId);
		}
		
		public static final Uri getContentUriForPage(long pageId) {
			return Uri.parse(NoteStore.CONTENT_AUTHORITY_SLASH + "/transcribe/page/" + pageId);
		}
		
		/**
		 * Inserts a new result row (plain text, words string, current time), removes every word
		 * stored earlier for the page, then inserts one word row per recognized word across all
		 * sentences, in order. returnResult must be non-null.
		 */
		public static void updateTranscribeContents(ContentResolver resolver, long pageId, HwrResult returnResult, String contentsWord) {
			final Uri uri = Transcribe.getContentUri();

			final ContentValues values = new ContentValues();
			values.put(Transcribe.PAGE_ID, pageId);
			values.put(Transcribe.CONTENTS, returnResult.getResultPlainText());
            values.put(Transcribe.CONTENTS_WORD, contentsWord);
			values.put(Transcribe.UPTIME, System.currentTimeMillis());
			
			resolver.insert(uri, values);
			
			// page update시 기존에 인식되었던 단어는 모두 삭제
			TranscribeWord.deletePageWord(resolver, pageId);
			
			ArrayList<ArrayList<HwrResult.RecognizeWordResult>> wordList = returnResult.getRecognizeTextResult().wordList;
			for(ArrayList<HwrResult.RecognizeWordResult> sentence : wordList) {
				for(HwrResult.RecognizeWordResult word : sentence) {
					TranscribeWord.insert(resolver, pageId, word.getWordCandidate(), word.getBounds(), word.getStrokesIds());
				}
			}
		}
		
		/**
		 * Inserts a placeholder row with only page id and uptime 0; getNeedToTranscribePages picks
		 * such pages up through its uptime_long = 0 test.
		 */
		public static void insertTranscribeEmptyContents(ContentResolver resolver, long pageId) {
			final Uri uri = Transcribe.getContentUri();

			final ContentValues values = new ContentValues();
			values.put(Transcribe.PAGE_ID, pageId);
			values.put(Transcribe.UPTIME, 0);				// 아직 인식 되지 않았으므로 지금은 시간 비워둠
			
			resolver.insert(uri, values);
		}
		
		/**
		 * A page needs recognition when its words are empty, its uptime_long is 0, or it was
		 * modified after the last recognition; notebook_id -1 means all notebooks. Results are
		 * ordered oldest modification first.
		 */
		public static ArrayList<HwrPageInfo> getNeedToTranscribePages(ContentResolver resolver, long notebook_id) {
            ArrayList<HwrPageInfo> list = new ArrayList<>();
			Cursor c = null;
			String where = null;

            if ( notebook_id == -1 ) {
                where =
                        CONTENTS_WORD + " = '' OR " 						// 아직 한번도 인식안했거나 인식 에러 있는 페이지
                                + UPTIME_LONG + "= 0 OR "
                                + PAGE_MODIFIED + " > " + UPTIME_LONG;			// 페이지 수정된 이후에 인식한 경우
            }
            else{
                where = NOTEBOOK_ID + " = "+notebook_id+" AND ("
                        + CONTENTS_WORD + " = '' OR "
                        + UPTIME_LONG + "= 0 OR "
                        + PAGE_MODIFIED + " > " + UPTIME_LONG+")";
            }
			
			try {
				c = resolver.query(getContentUri(),
						null,
						where,
						null,
						PAGE_MODIFIED + " ASC");

				if ( c != null ) {
					
					final int PAGE_ID_INDEX = c.getColumnIndexOrThrow ( PAGE_ID );
					final int PAGE_NUMBER_INDEX = c.getColumnIndexOrThrow ( PAGE_NUMBER );
					final int NOTEBOOK_TYPE_INDEX = c.getColumnIndexOrThrow ( NOTEBOOK_TYPE );
					final int NOTEBOOK_ID_INDEX = c.getColumnIndexOrThrow ( NOTEBOOK_ID );
					final int PAGE_MODIFIED_INDEX = c.getColumnIndexOrThrow ( PAGE_MODIFIED );
					final int UPTIME_LONG_INDEX = c.getColumnIndexOrThrow ( UPTIME_LONG );
					
					while ( c.moveToNext() ) {
						final long pageId = c.getLong ( PAGE_ID_INDEX );
						final int page_number = c.getInt( PAGE_NUMBER_INDEX );
						final int notebook_type = c.getInt( NOTEBOOK_TYPE_INDEX );
						final long moTime = c.getLong( PAGE_MODIFIED_INDEX );
						final long upTime = c.getLong( UPTIME_LONG_INDEX );
                        final long noteid = c.getLong( NOTEBOOK_ID_INDEX );

						NLog.d("HwrPageInfo info:noteType="+notebook_type+",pageNumber="+page_number+",moTime="+moTime+",upTime="+upTime);
						HwrPageInfo hwrPageInfo = new HwrPageInfo(notebook_type, page_number);
						hwrPageInfo.pageId = pageId;
						// Runs one notebook query per row to set the flag.
						hwrPageInfo.isActivatedNote = !Notebooks.isNotebookArchived(resolver, noteid );	// 해당 노트가 현재 아카이브 되었는지 여부
						list.add(hwrPageInfo);
					}
				}
			} finally {
				if (c != null)
					c.close();
			}

			return list;
		}
		
		/**
		 * Deletes the page's transcription through the page sub-URI with no selection.
		 */
		public static void deletePageTranscribe(ContentResolver resolver, long pageId) {
			resolver.delete(Transcribe.getContentUriForPage(pageId), null, null);
		}
		
		/**
		 * A null or empty keyword lists everything. Otherwise the keyword is matched anywhere in
		 * the contents with LIKE, escaped through sqlEscapeString; % or _ inside the keyword still
		 * act as LIKE wildcards.
		 */
		public static ArrayList<NNNotebook> searchKeyWord(ContentResolver resolver, String keyword) {
            ArrayList<NNNotebook> resultNotebook = new ArrayList<>(); // 노트북
			Cursor c = null;
			String where = null;
			
			if(keyword == null || keyword.equals(""))	// 전체 검색
				where = null;
			else										// 키워드 검색
				where = CONTENTS + " like " + DatabaseUtils.sqlEscapeString("%" + keyword + "%");
			
			try {
				c = resolver.query(getContentUri(),
									null,
									where,
									null,
									NOTEBOOK_ID + " ASC, " + PAGE_ID + " ASC");

				if ( c != null ) {
					final int PAGE_ID_INDEX = c.getColumnIndexOrThrow ( PAGE_ID );
					final int PAGE_NUMBER_INDEX = c.getColumnIndexOrThrow ( PAGE_NUMBER );
					final int NOTEBOOK_ID_INDEX = c.getColumnIndexOrThrow ( NOTEBOOK_ID );
					final int NOTEBOOK_NAME_INDEX = c.getColumnIndexOrThrow ( NOTEBOOK_NAME );
					final int NOTEBOOK_TYPE_INDEX = c.getColumnIndexOrThrow ( NOTEBOOK_TYPE );
					
					NNNotebook notebook = null;
					long pageId = 0, notebookId = -1, lastNotebookId = -1;
					String notebookName = null;
					int pageNumber = 0;
					int notebookType = 0;
					
					// Rows arrive sorted by notebook then page, so each notebook's pages form one
					// run and a new NNNotebook starts only when the id changes. Notebooks A, A, B
					// produce two entries, holding 2 pages and 1 page.
					while ( c.moveToNext() ) {
						pageId = c.getLong(PAGE_ID_INDEX);
						pageNumber = c.getInt(PAGE_NUMBER_INDEX);
						notebookId = c.getLong(NOTEBOOK_ID_INDEX);
						notebookType = c.getInt(NOTEBOOK_TYPE_INDEX);
						notebookName = c.getString(NOTEBOOK_NAME_INDEX);
						
						if(notebookId != lastNotebookId) {				// 노트북이 바뀌면 결과 리스트에 새 노트북 추가
							notebook = new NNNotebook();
							notebook._id = notebookId;
							notebook.name = notebookName;
							resultNotebook.add(notebook);
							lastNotebookId = notebookId;
						}

                        NNPage page = new NNPage( pageId );
                        page.page_number = pageNumber;
                        page.notebook_id = notebookId;
                        page.notebook_type = notebookType;
						
						if(notebook != null)
							notebook.getPages().add(page);
					}
				}
			} finally {
				if (c != null)
					c.close();
			}

			return resultNotebook;
		}
	}

	/**
	 * Column names of the recognized-word rows; STROKE_IDS holds the ids of the strokes forming
	 * the word.
	 */
	public interface TranscribeWordColumns {
		public static final String PAGE_ID = "page_id";
		public static final String CANDIDATE = "candidate";
		public static final String BOUNDS = "bounds";
		public static final String STROKE_IDS = "stroke_ids";

		public static final String _ID = "_id";
		public static final String FULL_ID = "transcribe_word._id";
	}

	public static final class TranscribeWord implements TranscribeWordColumns {
		public static final Uri getContentUri() {
			return Uri.parse(NoteStore.CONTENT_AUTHORITY_SLASH + "transcribe_word");
		}

		static final Uri getContentUri(long transcribeId) {
			return Uri.parse(NoteStore.CONTENT_AUTHORITY_SLASH + "transcribe/" + transcribeId);
		}

		/**
		 * Stroke ids are stored as text with a trailing comma, e.g. {5, 7} becomes "5,7,"; an
		 * empty array stores "".
		 */
		public static void insert(ContentResolver resolver, long pageId, String candidate, String bounds, long[] strokeIds) {
			final Uri uri = TranscribeWord.getContentUri();

			final ContentValues values = new ContentValues();
			values.put(TranscribeWord.PAGE_ID, pageId);
			values.put(TranscribeWord.CANDIDATE, candidate);
			values.put(TranscribeWord.BOUNDS, bounds);

			String string = "";
			for(long strokeId : strokeIds) {
				string += strokeId + ",";
			}

			values.put(TranscribeWord.STROKE_IDS, string);

			resolver.insert(uri, values);
		}
		
		public static int deletePageWord(ContentResolver resolver, long pageId) {
			String where = TranscribeWord.PAGE_ID + "=" + pageId;
			
			return resolver.delete(TranscribeWord.getContentUri(), where, null);
		}
	}

	/**
	 * Archived notebooks share the notebook column names under their own archives URI.
	 */
	public static class Archives implements NotebookColumns {
		public static final Uri getContentUri() {
			return Uri.parse(NoteStore.CONTENT_AUTHORITY_SLASH + "archives");
		}

		public static final Uri getContentUri(long archiveId) {
			return ContentUris.withAppendedId(getContentUri(), archiveId);
		}

		public static final int deleteArchive(ContentResolver resolver, long archiveId) {
			return resolver.delete(getContentUri(), Archives._ID + "=?", new String[]{String.valueOf(archiveId)});
		}
	}


	public static class Notebooks implements NotebookColumns {
		/**
		 * Lock shared by activateNotebook, deactivateNotebook, getActiveNotebookId and
		 * getActiveNotebookInfo, so clearing and setting seal_activated and reading it back do not
		 * interleave within this process. Java monitors are reentrant, so getActiveNotebookId can
		 * call activateNotebook while holding it.
		 */
		public static Object ActLock = new Object();

		public static final Uri getContentUri() {
			return Uri.parse(NoteStore.CONTENT_AUTHORITY_SLASH + "notebooks");
		}

		public static final Uri getContentUri(long notebookId) {
			return ContentUris.withAppendedId(getContentUri(), notebookId);
		}

		/**
		 * Creates a notebook that is already marked activated. A type above 0 takes its name from
		 * NoteInfo; a digital notebook (type 0 or below) is named from the current count of type-0
		 * notebooks and gets a cover index. A name clash, ignoring case, is resolved with a
		 * numbered suffix.
		 */
		public static final Uri insertNote(Context context, int notebookType, boolean notifyEnAndOneNoteBusyToServer) {

			ContentResolver resolver = context.getContentResolver();
			ContentValues values = new ContentValues();
			values.put(Notebooks.TYPE, notebookType);			
			values.put( Notebooks.SEAL_ACTIVATED, 1 );
			String baseName;
			if(notebookType > 0) {
				baseName = Constants.NoteInfo.getNoteName(notebookType);
			}
			else {
				// Counted before the insert, so the first digital notebook is named and covered
				// with count 0.
				int curCount = getDigitalNotebookCount(context.getContentResolver());
				baseName = Constants.NoteInfo.getDigitalNotebookName(context.getResources(), curCount);

				// Cycles through the cover list: with 7 digital notebooks and, say, 5 covers, the
				// cover stored is "2".
				values.put( Notebooks.COVER, String.valueOf( curCount % Constants.NoteInfo.DIGITAL_NOTE_COVER_LIST.length ) );
			}

			// isNotebookNameExists ignores case here, so "notes" clashes with "Notes".
			boolean notunique = isNotebookNameExists(resolver, baseName);
			String name = notunique ? createNotebookNameWithNumbering(resolver, baseName) : baseName;
			values.put(Notebooks.NAME, name);

			Uri baseUri = getContentUri();
			if ( notifyEnAndOneNoteBusyToServer == false ) {
				baseUri = baseUri.buildUpon().appendQueryParameter( "nonotify", "1" ).build(); // add nonotify parameter
			}
			return resolver.insert(baseUri, values);
		}

		/**
		 * Finds names that are the base plus exactly 4 more characters (the "_NNN" suffix), reads
		 * their last three characters as a number, and returns the base with the highest number
		 * plus 1. With "Note_001" and "Note_004" present, "Note" gives "Note_005"; with none, it
		 * gives "Note_001".
		 */
		public static String createNotebookNameWithNumbering(ContentResolver resolver, String name) {
			Uri uri = Notebooks.getContentUri();

			final String[] projections = new String[] {
					"cast(substr(" + Notebooks.NAME + ", length(" + Notebooks.NAME +  ")-2, "+ 3 +") as int) as last_number"
			};
			final String[] args = new String[] { name+"%", name};
			// like ? with "name%" matches the prefix; the length test keeps only names exactly 4
			// characters longer than the base.
			final String selection = Notebooks.NAME + " like ? AND (length(?) = length(" + Notebooks.NAME +  ")-4)";

			int cnt = 0;
			Cursor c = null;
			try {
				c = resolver.query( uri,
						projections,
						selection,
						args,
						"last_number DESC limit 1" );

				if(c != null && c.getCount() > 0 && c.moveToFirst()) {
					cnt = c.getInt( c.getColumnIndexOrThrow( "last_number") );
				}
			} finally {
				if ( c != null )
					c.close();
			}

			return String.format(Locale.getDefault(),"%s_%03d", name, cnt + 1);
		}

		private static int getDigitalNotebookCount(ContentResolver resolver) {
			int cnt = 0;

			Cursor c = null;
			try {
				final String[] projections = new String[] {"count(*)"};
				// Digital notebooks have type 0.
				final String selection = Notebooks.TYPE + " = 0";		//디지털노트 타입 : 0
				c = resolver.query(
						getContentUri(),
						projections,
						selection,
						null,
						null
				);

				if(c != null && c.moveToFirst()) {
					cnt = c.getInt(0);
				}
			} finally {
				if ( c != null )
					c.close();
			}

			return cnt;
		}

		public static final Uri insertNote(Context context, int notebookType) {
			return insertNote ( context, notebookType, true );
		}
		/**
		 * 특정 DateCreated 값으로 노트북 생성
		 */
		public static final Uri insertNote(Context context, int notebookType, long dateCreated, boolean notifyEnAndOneNoteBusyToServer) {

			// Same as the three-argument version, but the caller's creation date is written.
			// getNotebookId relies on this to create a notebook matching its date lookup.
			ContentResolver resolver = context.getContentResolver();
			ContentValues values = new ContentValues();
			values.put(Notebooks.TYPE, notebookType);
			values.put( Notebooks.SEAL_ACTIVATED, 1 );
			values.put(Notebooks.DATE_CREATED, dateCreated);
			String name = null;

			if(notebookType > 0) {
				name = Constants.NoteInfo.getNoteName(notebookType);
			}
			else {
				int curCount = getDigitalNotebookCount(context.getContentResolver());
				name = Constants.NoteInfo.getDigitalNotebookName(context.getResources(), curCount);

				values.put( Notebooks.COVER, String.valueOf( curCount % Constants.NoteInfo.DIGITAL_NOTE_COVER_LIST.length ) );
			}

			boolean notunique = isNotebookNameExists(resolver, name);
			if(notunique) {
				name = createNotebookNameWithNumbering(resolver, name);
			}

			values.put( Notebooks.NAME, name);

			Uri baseUri = getContentUri();
			if ( notifyEnAndOneNoteBusyToServer == false ) {
				baseUri = baseUri.buildUpon().appendQueryParameter( "nonotify", "1" ).build(); // add nonotify parameter
			}

			return resolver.insert(baseUri, values);
		}
		public static final Uri insertNote(Context context, int notebookType, long dateCreated) {
			return insertNote ( context, notebookType, dateCreated, true );
		}
		/**
		 * Clears seal_activated for every notebook of the type, then sets it on noteId, and
		 * broadcasts the new state. The order matters: reversed, the first update would clear the
		 * notebook just activated.
		 */
		public static void activateNotebook(Context context, int noteType, long noteId) {
			synchronized (ActLock) {
				ContentValues v_null = new ContentValues();
				v_null.put( Notebooks.SEAL_ACTIVATED, 0 );

				context.getContentResolver().update(
						NoteStore.Notebooks.getContentUri(),
						v_null,
						NoteStore.Notebooks.TYPE + " = " + noteType,
						null
				);

				ContentValues v_activated = new ContentValues();
				v_activated.put( Notebooks.SEAL_ACTIVATED, 1 );

				context.getContentResolver().update(
						NoteStore.Notebooks.getContentUri(),
						v_activated,
						NoteStore.Notebooks._ID + " = " + noteId,
						null
				);

				notifyNotebookActivation(context, noteType, true);
			}
		}

		/**
		 * Clears seal_activated on every notebook of the type and broadcasts that the type has no
		 * active notebook.
		 */
		public static void deactivateNotebook(Context context, int noteType) {
			synchronized (ActLock) {
				ContentValues value = new ContentValues();
				value.put(Notebooks.SEAL_ACTIVATED, 0);

				context.getContentResolver().update(
						NoteStore.Notebooks.getContentUri(),
						value,
						NoteStore.Notebooks.TYPE + " = " + noteType,
						null
				);

				notifyNotebookActivation(context, noteType, false);
			}
		}

		/**
		 * Local broadcast carrying the activation flag and notebook type, received inside this app
		 * only.
		 */
		static void notifyNotebookActivation(Context context, int noteType, boolean activated) {
			Intent intent = new Intent("kr.dravevel.neonote.broadcast.action.seal_activate_status");
			intent.putExtra("kr.dravevel.neonote.broadcast.extra.status", activated);
			intent.putExtra("kr.dravevel.neonote.broadcast.extra.notebook_type", noteType);
			LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
		}

		public static long getActiveNotebookId(Context context, int notebookType, boolean insertIfNotExists ) {
			return getActiveNotebookId ( context, notebookType, insertIfNotExists, true );
		}

		/**
		 * Returns the single notebook of the type with seal_activated = 1. Zero matches, or more
		 * than one, count as none and give -1. When insertIfNotExists is set, a notebook is then
		 * created and activated, which also clears any other activated notebook of the type. A
		 * failed insert raises RuntimeException.
		 */
		public static long getActiveNotebookId( Context context, int notebookType, boolean insertIfNotExists, boolean notifyEnAndOneNoteBusyToServer) {
			synchronized (ActLock) {
				long activeNotebookId = -1;
				Cursor cursor = null;

				try {
					final String[] projection = new String[] {Notebooks._ID};
					final String where = Notebooks.TYPE + "=" + notebookType + " AND " +
							Notebooks.SEAL_ACTIVATED + "=1";

					cursor = context
							.getContentResolver()
							.query( getContentUri(), projection, where, null, null );

					// A cursor of 2 or more rows gives -1 as well, so duplicate activations are
					// treated as missing.
					if ( cursor.moveToFirst() && cursor.getCount() == 1 ) {
						activeNotebookId = cursor.getLong(0);
					}
				} finally {
					if ( cursor != null )
						cursor.close();
				}

				if ( activeNotebookId == -1 && insertIfNotExists ) {

					Uri uri = insertNote( context, notebookType, notifyEnAndOneNoteBusyToServer );

					if ( uri == null )
						throw new RuntimeException( "notebook insert failed.." );

					activeNotebookId = Long.valueOf(uri.getLastPathSegment());

					activateNotebook(context, notebookType, activeNotebookId);
				}

				return activeNotebookId;
			}
		}
		/**
		 * Returns a map keyed by the column names _id, date_created and date_modified; the map is
		 * empty unless exactly one notebook of the type is activated.
		 */
		public static HashMap<String, Long> getActiveNotebookInfo(Context context, int notebookType) {
			synchronized (ActLock) {
				HashMap<String, Long> notebookInfo = new HashMap<>();

				Cursor cursor = null;

				try {
					final String[] projection = new String[] {Notebooks.DATE_CREATED, Notebooks.DATE_MODIFIED, Notebooks._ID};
					final String where = Notebooks.TYPE + "=" + notebookType + " AND " +
							Notebooks.SEAL_ACTIVATED + "=1";

					cursor = context.getContentResolver().query(getContentUri(), projection, where, null, null);

					if ( cursor.moveToFirst() && cursor.getCount() == 1 ) {
						final long id = cursor.getLong(cursor.getColumnIndex(Notebooks._ID));
						final long date_created = cursor.getLong(cursor.getColumnIndex(Notebooks.DATE_CREATED));
						final long date_modified = cursor.getLong(cursor.getColumnIndex(Notebooks.DATE_MODIFIED));
						notebookInfo.put(Notebooks._ID, id);
						notebookInfo.put(Notebooks.DATE_CREATED, date_created);
						notebookInfo.put(Notebooks.DATE_MODIFIED, date_modified);
					}
				} finally {
					if ( cursor != null )
						cursor.close();
				}

				return notebookInfo;
			}
		}

		/**
		 * Finds the notebook of the type created exactly at dateCreated, or with exactMatch false
		 * the newest one created at or before it. Creation order comes from sorting by
		 * date_created descending. A missing notebook is inserted with that creation date when
		 * asked, but not activated. static synchronized locks on Notebooks.class, a different lock
		 * from ActLock.
		 */
		public static synchronized long getNotebookId ( Context context,
			int notebookType, long dateCreated, boolean exactMatch,  boolean insertIfNotExists, boolean notifyEnAndOneNoteBusyToServer ) {

			long notebookId = -1;
			Cursor cursor = null;

			try {
				final String[] projection = new String[] {Notebooks._ID};
				final String where = Notebooks.TYPE + "=" + notebookType + " AND " +
						Notebooks.DATE_CREATED + ( exactMatch ? "=" : "<=" )
						+ dateCreated;

				cursor = context
					.getContentResolver()
					.query( getContentUri(), projection, where, null, Notebooks.DATE_CREATED + " desc" );

				if ( cursor.moveToFirst() && cursor.getCount() > 0) {
					notebookId = cursor.getLong(0);
				}
			} finally {
				if ( cursor != null )
					cursor.close();
			}

			if ( notebookId == -1 && insertIfNotExists ) {

				Uri uri = insertNote( context, notebookType, dateCreated, notifyEnAndOneNoteBusyToServer );

				if ( uri == null )
					throw new RuntimeException( "notebook insert failed.." );

				notebookId = Long.valueOf(uri.getLastPathSegment());
			}

			return notebookId;
		}
		
		/**
		 * Deletes by id and sends the note_deleted broadcast only when a row was removed.
		 */
		public static final int deleteNote(Context context, long id) {

			final int notebookDeleted = context.getContentResolver().delete(Notebooks.getContentUri(), Notebooks._ID + " = ?", new String[]{String.valueOf(id)});

			if ( notebookDeleted > 0 ) {
				Intent intetnt = new Intent("kr.dravevel.neonote.broadcast.action.note_deleted");
				intetnt.putExtra("kr.dravevel.neonote.broadcast.extra.notebook_id", (long)id);
				LocalBroadcastManager.getInstance(context).sendBroadcast(intetnt);
			}

			return notebookDeleted;
		}

		/**
		 * Only a notebook that is currently activated gets archived: its archive date is set and
		 * seal_activated cleared in one update. The deactivation broadcast is sent only when a row
		 * changed and the given type is above 0.
		 */
		public static final int moveToArchive(Context context, long notebookId, int activatableNotebookType) {

			ContentValues values = new ContentValues();
			values.put(Notebooks.DATE_ARCHIVED, System.currentTimeMillis());
			values.put( Notebooks.SEAL_ACTIVATED, 0 );
			String where = NotebookColumns._ID + "=" + notebookId + " AND " + NotebookColumns.SEAL_ACTIVATED + " = 1";

			int archiveCount = context.getContentResolver().update(getContentUri(), values, where, null);

			if ( archiveCount > 0 && activatableNotebookType > 0) {
				notifyNotebookActivation(context, activatableNotebookType, false);
			}

			return archiveCount;
		}

		/**
		 * Restore is requested through the URI path (archive id and type) with no values, and
		 * success triggers an activation broadcast for the type.
		 */
		public static final int restoreFromArchive(Context context, long archiveId, int activatableNotebookType) {
			Uri uri = Uri.parse(NoteStore.CONTENT_AUTHORITY_SLASH + "notebooks/restore/" + archiveId + "/" + activatableNotebookType);

			int restoreCount = context.getContentResolver().update(uri, null, null, null);

			if ( restoreCount > 0 )
				notifyNotebookActivation(context, activatableNotebookType, true);

			return restoreCount;
		}

		/**
		 * Also stamps date_modified; the return value is the name update's row count, not the
		 * sync-flag result.
		 */
		public static final int updateNotebookName(ContentResolver resolver, long notebookId, String name) {

			ContentValues values = new ContentValues();
			values.put(Notebooks.NAME, name);
			values.put(Notebooks.DATE_MODIFIED, System.currentTimeMillis());

			int count = resolver.update(getContentUri(), values, Notebooks._ID + "=" + notebookId, null);
			// Flag 1 (title changed) makes the next Evernote sync send the new title.
			updateNotebookEvernoteSyncDate(resolver, notebookId, 1);
			return count;
		}

		/**
		 * Only digital notebooks (type 0) accept a cover change here; other types leave 0 rows
		 * changed.
		 */
		public static final int updateNotebookCover(ContentResolver resolver, long notebookId, String cover) {

			ContentValues values = new ContentValues();
			values.put(Notebooks.COVER, cover);
			String where = NotebookColumns._ID + "=" + notebookId + " AND " + NotebookColumns.TYPE + "=0";

			return resolver.update(getContentUri(), values, where, null);
		}

		/**
		 * Null when the notebook id has no row.
		 */
		public static final String getNotebookName(ContentResolver resolver, long notebookId) {

			Uri uri = Notebooks.getContentUri(notebookId);
			String name = null;
			Cursor c = null;

			try {
				c = resolver.query(uri, new String[] {Notebooks.NAME}, null, null, null );
				if ( c != null && c.moveToFirst() && c.getCount() > 0 )
					name = c.getString(0);	// _name 필드만 질의했기 때문에 0번 인덱스로 접근해도 됨
			} finally {
				if ( c != null )
					c.close();
			}

			return name;
		}

		public static final boolean isNotebookNameExists(ContentResolver resolver, String name) {
			return isNotebookNameExists(resolver, name, -1, false);
		}

		public static final boolean isNotebookNameExists(ContentResolver resolver, String name, long note_Id) {
			return isNotebookNameExists(resolver, name, note_Id, false);
		}

		/**
		 * Case-insensitive by default through COLLATE NOCASE; an empty name returns false. A
		 * note_Id above 0 lets a notebook keep its own name: if the only match is that notebook,
		 * the answer is false. If note 5 and note 9 are both named "a", the count is 2 and the
		 * answer is true.
		 */
		public static final boolean isNotebookNameExists(ContentResolver resolver, final String name, long note_Id, final boolean caseSensitive) {
			if (TextUtils.isEmpty(name)) {
				NLog.w("[isNotebookNameExists] Illegal notebookname (empty or null)");
				return false;
			}

			final Uri uri = Notebooks.getContentUri();
			final String[] projection = new String[] { Notebooks._ID };
			final String whereClause = NotebookColumns.NAME + " = ?" + (caseSensitive ? "" : " COLLATE NOCASE ");
			final String[] selectionArgs = new String[] { name };

			boolean exists = false;
			Cursor cursor = null;

			try {
				cursor = resolver.query(uri, projection, whereClause, selectionArgs, null);

				if (cursor != null && cursor.getCount() > 0)
					exists = true;

				if ( note_Id > 0 && exists == true ) {
					cursor.moveToFirst();

					long note_id = cursor.getLong(cursor.getColumnIndexOrThrow(Notebooks._ID));
					if ( note_id == note_Id && cursor.getCount() == 1 )
						exists = false;
					else
						exists = true;
				}

			} finally {
				if (cursor != null)
					cursor.close();
			}

			return exists;
		}

		/**
		 * Reports archived for any existing notebook whose seal_activated is 0, and not archived
		 * when the row is missing or reading it fails.
		 */
		public static final boolean isNotebookArchived(ContentResolver resolver, long notebookId) {
			boolean bArchived = false; // Active
			Cursor cursor = null;

			final Uri uri = Notebooks.getContentUri();
			final String whereClause = Notebooks.FULL_ID + "=" + notebookId;
			cursor = resolver.query(uri, null/*projection*/, whereClause, null/*selection*/, null/*sortOrder*/);
			if ( cursor != null ) {
				try {
					if ( cursor.getCount() > 0 ) {
						cursor.moveToFirst();
						final int isactivated = cursor.getInt( cursor.getColumnIndexOrThrow( Notebooks.SEAL_ACTIVATED ));
						if ( isactivated == 0 )
							bArchived = true;
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (cursor != null)
						cursor.close();
				}
			}

		return bArchived;
		}

		/**
		 * Always returns an NNNotebook; when no row matches, its fields keep their defaults.
		 */
		public static final NNNotebook getNote(ContentResolver resolver, long notebookId) {

			Uri uri = Notebooks.getContentUri();

			NNNotebook notebook = new NNNotebook();
			
			Cursor c = null;

			try {
				c = resolver.query(uri, null, NotebookColumns.FULL_ID + "=" + notebookId, null, null );

				if ( c.moveToFirst() && c.getCount() > 0 )
				{
					final int ID_INDEX = c.getColumnIndexOrThrow ( NotebookColumns._ID );
					final int TYPE_INDEX = c.getColumnIndexOrThrow ( NotebookColumns.TYPE );
					final int NAME_INDEX = c.getColumnIndexOrThrow ( NotebookColumns.NAME );

					final int DATE_CREATED_INDEX = c.getColumnIndexOrThrow ( NotebookColumns.DATE_CREATED );
					final int DATE_MODIFIED_INDEX = c.getColumnIndexOrThrow ( NotebookColumns.DATE_MODIFIED );
					final int DATE_ARCHIVED_INDEX = c.getColumnIndexOrThrow ( NotebookColumns.DATE_ARCHIVED );

					final int COVER_INDEX = c.getColumnIndexOrThrow ( NotebookColumns.COVER );

					final int EN_NOTE_GUID_INDEX = c.getColumnIndexOrThrow ( NotebookColumns.EN_GUID );
					final int EN_NOTE_SYNC_INDEX = c.getColumnIndexOrThrow ( NotebookColumns.EN_SYNC );

					final int ONENOTE_ID_INDEX	= c.getColumnIndexOrThrow ( NotebookColumns.ONENOTE_ID		);
					final int ONENOTE_SYNC_INDEX = c.getColumnIndexOrThrow ( NotebookColumns.ONENOTE_SYNC );
					final int PAGE_COUNT_INDEX = c.getColumnIndexOrThrow ( NotebookColumns.PAGE_COUNT );
					final int TAG_COUNT_INDEX = c.getColumnIndexOrThrow ( NotebookColumns.TAG_COUNT );
					final int SEAL_ACTIVATED_INDEX = c.getColumnIndexOrThrow ( NotebookColumns.SEAL_ACTIVATED );

					notebook._id = c.getLong		( ID_INDEX );
					notebook.type = c.getInt		( TYPE_INDEX );
					notebook.name = c.getString	( NAME_INDEX );
					
					notebook.date_created = c.getLong		( DATE_CREATED_INDEX );
					notebook.date_modified = c.getLong		( DATE_MODIFIED_INDEX );
					notebook.date_archived = c.getLong		( DATE_ARCHIVED_INDEX );
					
					notebook.cover = c.getString	( COVER_INDEX );
					
					notebook.evernote_guid = c.getString	( EN_NOTE_GUID_INDEX );
					notebook.evernote_sync_date = c.getLong( EN_NOTE_SYNC_INDEX );

					notebook.onenote_id = c.getString		( ONENOTE_ID_INDEX );
					notebook.onenote_sync_date = c.getLong( ONENOTE_SYNC_INDEX );
					notebook.page_count = c.getInt( PAGE_COUNT_INDEX );
					notebook.tag_count = c.getInt( TAG_COUNT_INDEX );
					notebook.isSealActivated = (c.getInt( SEAL_ACTIVATED_INDEX ) == 1 ? true : false );

				}
			} finally {
				if ( c != null )
					c.close();
			}
			return notebook;
		}

		/**
		 * Reads every notebook row in provider order into an NNNotebook each, with the same fields
		 * as getNote.
		 */
		public static final ArrayList<NNNotebook>getNotes(ContentResolver resolver) {

			Uri uri = Notebooks.getContentUri();

			NNNotebook notebook = null;		// 노트북

			ArrayList<NNNotebook> notebooks = new ArrayList<>(1000);

			
			Cursor c = null;

			try {
				c = resolver.query(uri, null, null, null, null );

				if ( c != null)
				{
					final int ID_INDEX = c.getColumnIndexOrThrow ( NotebookColumns._ID );
					final int TYPE_INDEX = c.getColumnIndexOrThrow ( NotebookColumns.TYPE );
					final int NAME_INDEX = c.getColumnIndexOrThrow ( NotebookColumns.NAME );

					final int DATE_CREATED_INDEX = c.getColumnIndexOrThrow ( NotebookColumns.DATE_CREATED );
					final int DATE_MODIFIED_INDEX = c.getColumnIndexOrThrow ( NotebookColumns.DATE_MODIFIED );
					final int DATE_ARCHIVED_INDEX = c.getColumnIndexOrThrow ( NotebookColumns.DATE_ARCHIVED );

					final int COVER_INDEX = c.getColumnIndexOrThrow ( NotebookColumns.COVER );

					final int EN_NOTE_GUID_INDEX = c.getColumnIndexOrThrow ( NotebookColumns.EN_GUID );
					final int EN_NOTE_SYNC_INDEX = c.getColumnIndexOrThrow ( NotebookColumns.EN_SYNC );
					final int ONENOTE_ID_INDEX	= c.getColumnIndexOrThrow ( NotebookColumns.ONENOTE_ID		);
					final int ONENOTE_SYNC_INDEX = c.getColumnIndexOrThrow ( NotebookColumns.ONENOTE_SYNC );
					final int PAGE_COUNT_INDEX = c.getColumnIndexOrThrow ( NotebookColumns.PAGE_COUNT );
					final int TAG_COUNT_INDEX = c.getColumnIndexOrThrow ( NotebookColumns.TAG_COUNT );
					final int SEAL_ACTIVATED_INDEX = c.getColumnIndexOrThrow ( NotebookColumns.SEAL_ACTIVATED );

					while ( c.moveToNext() )
					{
						notebook = new NNNotebook();
						notebook._id = c.getLong		( ID_INDEX );
						notebook.type = c.getInt		( TYPE_INDEX );
						notebook.name = c.getString	( NAME_INDEX );
						
						notebook.date_created = c.getLong		( DATE_CREATED_INDEX );
						notebook.date_modified = c.getLong		( DATE_MODIFIED_INDEX );
						notebook.date_archived = c.getLong		( DATE_ARCHIVED_INDEX );
						
						notebook.cover = c.getString	( COVER_INDEX );
						
						notebook.evernote_guid = c.getString	( EN_NOTE_GUID_INDEX );
						notebook.evernote_sync_date = c.getLong( EN_NOTE_SYNC_INDEX );

						notebook.onenote_id = c.getString		( ONENOTE_ID_INDEX );
						notebook.onenote_sync_date = c.getLong( ONENOTE_SYNC_INDEX );
						notebook.page_count = c.getInt( PAGE_COUNT_INDEX );
						notebook.tag_count = c.getInt( TAG_COUNT_INDEX );
						notebook.isSealActivated = (c.getInt( SEAL_ACTIVATED_INDEX ) == 1 ? true : false );
						notebooks.add(notebook);
					}
				}
			} finally {
				if ( c != null )
					c.close();
			}
			
			return notebooks;
		}

		/**
		 * Selects notebooks whose onenote_note_sync is above 0, mapped the same way.
		 */
		public static final ArrayList<NNNotebook> getNotesWithOneNoteAndEnNote(ContentResolver resolver) {

			Uri uri = Notebooks.getContentUri();

			NNNotebook notebook = null;        // 노트북

			ArrayList<NNNotebook> notebooks = new ArrayList<>();

			Cursor c = null;
			String where = NotebookColumns.ONENOTE_SYNC + " > 0" ;

			try {
				c = resolver.query(uri, null, where, null, null);

				if (c != null) {
					final int ID_INDEX = c.getColumnIndexOrThrow(NotebookColumns._ID);
					final int TYPE_INDEX = c.getColumnIndexOrThrow(NotebookColumns.TYPE);
					final int NAME_INDEX = c.getColumnIndexOrThrow(NotebookColumns.NAME);

					final int DATE_CREATED_INDEX = c.getColumnIndexOrThrow(NotebookColumns.DATE_CREATED);
					final int DATE_MODIFIED_INDEX = c.getColumnIndexOrThrow(NotebookColumns.DATE_MODIFIED);
					final int DATE_ARCHIVED_INDEX = c.getColumnIndexOrThrow(NotebookColumns.DATE_ARCHIVED);

					final int COVER_INDEX = c.getColumnIndexOrThrow(NotebookColumns.COVER);

					final int EN_NOTE_GUID_INDEX = c.getColumnIndexOrThrow(NotebookColumns.EN_GUID);
					final int EN_NOTE_SYNC_INDEX = c.getColumnIndexOrThrow(NotebookColumns.EN_SYNC);
					final int ONENOTE_ID_INDEX = c.getColumnIndexOrThrow(NotebookColumns.ONENOTE_ID);
					final int ONENOTE_SYNC_INDEX = c.getColumnIndexOrThrow(NotebookColumns.ONENOTE_SYNC);
					final int PAGE_COUNT_INDEX = c.getColumnIndexOrThrow(NotebookColumns.PAGE_COUNT);
					final int TAG_COUNT_INDEX = c.getColumnIndexOrThrow(NotebookColumns.TAG_COUNT);
					final int SEAL_ACTIVATED_INDEX = c.getColumnIndexOrThrow(NotebookColumns.SEAL_ACTIVATED);

					while (c.moveToNext()) {
						notebook = new NNNotebook();
						notebook._id = c.getLong(ID_INDEX);
						notebook.type = c.getInt(TYPE_INDEX);
						notebook.name = c.getString(NAME_INDEX);

						notebook.date_created = c.getLong(DATE_CREATED_INDEX);
						notebook.date_modified = c.getLong(DATE_MODIFIED_INDEX);
						notebook.date_archived = c.getLong(DATE_ARCHIVED_INDEX);

						notebook.cover = c.getString(COVER_INDEX);

						notebook.evernote_guid = c.getString(EN_NOTE_GUID_INDEX);
						notebook.evernote_sync_date = c.getLong(EN_NOTE_SYNC_INDEX);

						notebook.onenote_id = c.getString(ONENOTE_ID_INDEX);
						notebook.onenote_sync_date = c.getLong(ONENOTE_SYNC_INDEX);
						notebook.page_count = c.getInt(PAGE_COUNT_INDEX);
						notebook.tag_count = c.getInt(TAG_COUNT_INDEX);
						notebook.isSealActivated = (c.getInt(SEAL_ACTIVATED_INDEX) == 1 ? true : false);
						notebooks.add(notebook);
					}
				}
			} finally {
				if (c != null)
					c.close();
			}

			return notebooks;
		}

		public static final ArrayList<NNNotebook> getNotesByType(ContentResolver resolver, int type) {
			return getNotesByType(resolver, type, false);
		}

		/**
		 * With onlyActiveBook, only the activated notebook of the type is returned, so the list
		 * normally holds at most one entry.
		 */
		public static final ArrayList<NNNotebook> getNotesByType(ContentResolver resolver, int type, boolean onlyActiveBook) {
			Uri uri = Notebooks.getContentUri();

			ArrayList<NNNotebook> notebooks = new ArrayList<>();

			NNNotebook notebook = null;
			Cursor c = null;

			try {
				final String where = onlyActiveBook
						?NotebookColumns.TYPE + "=" + type 	+ " AND "+ NotebookColumns.SEAL_ACTIVATED + "=1"
						:NotebookColumns.TYPE + "=" + type;

				c = resolver.query(uri, null, where, null, null );
				if ( c != null) {
					final int ID_INDEX = c.getColumnIndexOrThrow (_ID);
					final int TYPE_INDEX = c.getColumnIndexOrThrow (TYPE);
					final int NAME_INDEX = c.getColumnIndexOrThrow (NAME);

					final int DATE_CREATED_INDEX = c.getColumnIndexOrThrow (DATE_CREATED );
					final int DATE_MODIFIED_INDEX = c.getColumnIndexOrThrow (DATE_MODIFIED);
					final int DATE_ARCHIVED_INDEX = c.getColumnIndexOrThrow (DATE_ARCHIVED);

					final int COVER_INDEX = c.getColumnIndexOrThrow (COVER);

					final int EN_NOTE_GUID_INDEX = c.getColumnIndexOrThrow (EN_GUID);
					final int EN_NOTE_SYNC_INDEX = c.getColumnIndexOrThrow (EN_SYNC);

					final int ONENOTE_ID_INDEX	= c.getColumnIndexOrThrow (ONENOTE_ID);
					final int ONENOTE_SYNC_INDEX = c.getColumnIndexOrThrow (ONENOTE_SYNC);
					final int PAGE_COUNT_INDEX = c.getColumnIndexOrThrow (PAGE_COUNT);
					final int TAG_COUNT_INDEX = c.getColumnIndexOrThrow (TAG_COUNT);
					final int SEAL_ACTIVATED_INDEX = c.getColumnIndexOrThrow (SEAL_ACTIVATED);

					while ( c.moveToNext() )
					{
						notebook = new NNNotebook();
						notebook._id = c.getLong		( ID_INDEX );
						notebook.type = c.getInt		( TYPE_INDEX );
						notebook.name = c.getString	( NAME_INDEX );

						notebook.date_created = c.getLong		( DATE_CREATED_INDEX );
						notebook.date_modified = c.getLong		( DATE_MODIFIED_INDEX );
						notebook.date_archived = c.getLong		( DATE_ARCHIVED_INDEX );

						notebook.cover = c.getString	( COVER_INDEX );

						notebook.evernote_guid = c.getString	( EN_NOTE_GUID_INDEX );
						notebook.evernote_sync_date = c.getLong( EN_NOTE_SYNC_INDEX );

						notebook.onenote_id = c.getString		( ONENOTE_ID_INDEX );
						notebook.onenote_sync_date = c.getLong( ONENOTE_SYNC_INDEX );
						notebook.page_count = c.getInt( PAGE_COUNT_INDEX );
						notebook.tag_count = c.getInt( TAG_COUNT_INDEX );
						notebook.isSealActivated = (c.getInt(SEAL_ACTIVATED_INDEX) == 1 ? true : false);
						notebooks.add(notebook);
					}
				}
			} finally {
				if ( c != null )
					c.close();
			}
			return notebooks;			
		}

		/**
		 * A cover of fewer than 3 characters is a number indexing the digital cover list, taken
		 * modulo the list length; an unparsable value falls back to index 0. A longer cover is a
		 * file path. With no cover, a type above 0 asks NoteChecker and a digital notebook uses a
		 * fixed drawable.
		 */
		public static String getNoteCoverPath(Context context, int notebookType, String cover) {
			String uri = "";
			if(!TextUtils.isEmpty(cover)) {
				if (cover.length() < 3) {
					int coverType = 0;
					try {
						coverType = Integer.parseInt(cover);
					} catch (NumberFormatException e){
						e.printStackTrace();
					}

					uri = "drawable://" + Constants.NoteInfo.DIGITAL_NOTE_COVER_LIST[coverType
											% Constants.NoteInfo.DIGITAL_NOTE_COVER_LIST.length];
				} else {
					uri = "file://" + cover;
				}
			} else {
				uri = (notebookType > 0) ?
						NoteChecker.getInstance(context).getNoteCoverUri(notebookType)
						: "drawable://2131230959";	// default cover of a digital notebook
			}

			return uri;
		}

		public static int getNoteDirection(int notebookType) {
			return Constants.NoteInfo.getNoteDirection(notebookType);
		}

		/**
		 * An empty id or one longer than 36 characters raises IllegalArgumentException; true when
		 * a notebook row was updated.
		 */
		public static final boolean setNotebookEvernoteGuid(ContentResolver resolver, long notebookId, String guid) {

			if (TextUtils.isEmpty(guid) || guid.length() > 36)
				throw new IllegalArgumentException("Invalid evernote notebook guid");

			ContentValues values = new ContentValues();
			values.put(NotebookColumns.EN_GUID, guid);

			return (resolver.update(getContentUri(), values, Notebooks._ID + "=" + notebookId, null) > 0);
		}

		/**
		 * An empty id raises IllegalArgumentException; true when a row was updated.
		 */
		public static final boolean setNotebookOneNoteId(ContentResolver resolver, long notebookId, String guid) {

			if (TextUtils.isEmpty(guid)) {
				throw new IllegalArgumentException("Invalid evernote notebook guid");
			}

			ContentValues values = new ContentValues();
			values.put(NotebookColumns.ONENOTE_ID, guid);

			return (resolver.update(getContentUri(), values, Notebooks._ID + "=" + notebookId, null) > 0);
		}
		
		/**
		 * Overwrites the sync value; updateNotebookName passes 1 here.
		 */
		public static final boolean updateNotebookEvernoteSyncDate(ContentResolver resolver, long notebookId, long syncDate) {

			ContentValues values = new ContentValues();
			values.put(NotebookColumns.EN_SYNC, syncDate);
			
			return (resolver.update(getContentUri(), values, NotebookColumns._ID + "=" + notebookId, null) > 0);
		}

		public static final boolean updateNotebookOneNoteSyncDate(ContentResolver resolver, long notebookId, long syncDate) {

			ContentValues values = new ContentValues();
			values.put(NotebookColumns.ONENOTE_SYNC, syncDate);

			return (resolver.update(getContentUri(), values, NotebookColumns._ID + "=" + notebookId, null) > 0);
		}
		
		/**
		 * Returns 0 when the notebook row does not exist.
		 */
		public static final long getNotebookEvernoteSyncDate(ContentResolver resolver, long notebookId) {
			
			long syncDate = 0;
			Cursor cursor = null;

			try {
				cursor = resolver.query( getContentUri(),
										new String[] { NotebookColumns.EN_SYNC },
										NotebookColumns._ID + "=" + notebookId,
										null,
										null
					);

				if ( cursor != null && cursor.moveToFirst() )
					syncDate = cursor.getLong( 0 );
			} finally {
				if ( cursor != null )
					cursor.close();
			}

			return syncDate;
		}

		/**
		 * Digital notebooks under their own URI.
		 */
		public static class Digital implements NotebookColumns {

			public static final Uri getContentUri() {
				return Uri.parse(NoteStore.CONTENT_AUTHORITY_SLASH + "notebooks/digital");
			}

			public static final Uri getContentUri(long notebookId) {
				return ContentUris.withAppendedId(getContentUri(), notebookId);
			}

			/**
			 * Page copies are requested as an insert on the copy URI with no values; the provider
			 * reads both ids from the path.
			 */
			public static Uri copyPage(ContentResolver resolver, long fromPageId, long toPageId) {
				return resolver.insert(Pages.getContentUriForCopy(fromPageId, toPageId), null);
			}

			/**
			 * Writes the cover through the digital URI, matched by _id; true when a row changed.
			 */
			public static boolean changeCover(ContentResolver resolver, long note_id, String cover) {
				Uri uri = getContentUri();

				ContentValues values = new ContentValues();
				values.put( NotebookColumns.COVER, cover );
				String where = "_id"+"="+note_id;

				int affectCount = resolver.update(uri, values, where, null);

				return affectCount > 0;
			}
		}
	}

	/**
	 * Column names of the notebooks table. SEAL_ACTIVATED marks the one active notebook per type,
	 * and 0 means inactive or archived. TYPE 0 is the digital notebook type.
	 */
	public interface NotebookColumns {
		String _ID = "_id";
		String FULL_ID = "notebooks._id";

		String TYPE = "_type";
		String NAME = "_name";

		String DATE_CREATED       = "date_created";
		String DATE_MODIFIED      = "date_modified";
		String DATE_ARCHIVED      = "date_archived";

		String VOICE_MEMO_COUNT   = "voice_memo_count";
		String TAG_COUNT          = "tag_count";

		String TEMPORARY          = "temporary";

		String EN_GUID            = "en_note_guid";
		String EN_SYNC            = "en_note_sync";

		String ONENOTE_ID         = "onenote_note_id";
		String ONENOTE_SYNC       = "onenote_note_sync";

		String COVER              = "cover";

		String PAGE_COUNT			= "page_count";
		String SEAL_ACTIVATED		= "seal_activated";
	}
}
