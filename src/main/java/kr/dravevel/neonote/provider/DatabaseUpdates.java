/*
 * Holds static, versioned database upgrade steps. The 106 step finds strokes whose dots column is
 * null and works through their ids in batches of 1000. For each batch it concatenates the rows of
 * the dots table into one blob per stroke, writes them back in transactions, and then deletes the
 * strokes that are still null. The 107 step runs the audio converter and rewrites voice memo
 * paths. The 108 step copies strokes into pages that reference another page. Every step reports
 * through IDatabaseUpdateProgress.
 */
package kr.dravevel.neonote.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.support.v4.util.LongSparseArray;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;

import kr.dravevel.neonote.audio.AudioConverter;
import kr.dravevel.sdk.util.NLog;

public class DatabaseUpdates {
	private static String TAG = "[DatabaseUpdates]";

	/**
	 * Always returns true. Work is split by stroke id, not by row count, so each batch covers at
	 * most 1000 ids.
	 */
	public static boolean updateDatabaseUnder106(SQLiteDatabase db, IDatabaseUpdateProgress listener) {
		long totalTime = System.currentTimeMillis();

		NLog.d("[DatabaseUpdates] updateDatabaseUnder106 - start");

		int insertSize = 1000;

		int Max = DatabaseUpdates.getMaxColumnData(db);
		int Min = DatabaseUpdates.getMinColumnData(db) - 1;
		// Worked example: with null-dot ids from 5 to 2504, Min is 4 and Range is 2500, so
		// totalWorks is 2500/1000+1 = 3. The batches are (4,1004], (1004,2004] and (2004,3004].
		int Range = Max - Min;
		int totalWorks = (Range / insertSize) + 1;
		long ts;
		Log.d(TAG, " Min / Max = " + Min + " / " + Max);
		Log.d(TAG, " Total works = " + totalWorks);

		// A Max of 0 means there is no stroke id to work on, so nothing is rebuilt or deleted.
		if (Max == 0) {
			return true;
		}
		for (int curwork = 0; curwork < totalWorks; curwork++) {
			ts = System.currentTimeMillis();

			// Ranges are open below and closed above, so subtracting 1 from Min keeps the smallest
			// id inside the first batch.
			int lowID = curwork * insertSize + Min;
			int highID = curwork * insertSize + insertSize + Min;

			DatabaseUpdates.update(db, listener, lowID, highID);
			// Deletion must follow update, so that only strokes that received no dots data in this
			// range are removed.
			DatabaseUpdates.cleannullstrokes(db, lowID, highID);
			Log.d(TAG, " " + curwork + "/" + (totalWorks) + " time = " + (System.currentTimeMillis() - ts));
			// Reports the zero-based batch index, so the last call passes totalWorks-1.
			listener.onProgress(curwork, totalWorks);
		}

		Log.d(TAG, " total time = " + (System.currentTimeMillis() - totalTime));

		NLog.d("[DatabaseUpdates] updateDatabaseUnder106 work complete");
		return true;
	}

	/**
	 * Deletes strokes in (lowid, highid] whose dots are still null after update has run on the
	 * same range.
	 */
	private static void cleannullstrokes(SQLiteDatabase db, long lowid, long highid) {
		StringBuilder selectionBuilder = new StringBuilder("strokes._id").append(" <= ");
		selectionBuilder.append(highid);
		selectionBuilder.append(" and ");
		selectionBuilder.append("strokes._id").append(" > ");
		selectionBuilder.append(lowid);
		selectionBuilder.append(" and ");
		selectionBuilder.append("strokes.dots").append(" IS Null");

		StringBuilder query = new StringBuilder("DELETE ");
		query.append("from ").append("strokes").append(" where ").append(selectionBuilder.toString());
		db.execSQL(query.toString());
	}

	/**
	 * Also used by updateDatabaseUnder106 to detect the empty case. The long result is narrowed to
	 * int.
	 */
	public static int getMaxColumnData(SQLiteDatabase db) {
		StringBuilder builder = new StringBuilder("SELECT MAX(");
		builder.append("strokes._id").append(") FROM ");
		builder.append("strokes").append(" where ");
		builder.append("strokes.dots").append(" IS Null");

		SQLiteStatement statement = db.compileStatement(builder.toString());
		try {
			return (int) statement.simpleQueryForLong();
		} finally {
			statement.close();
		}
	}

	private static int getMinColumnData(SQLiteDatabase db) {
		StringBuilder builder = new StringBuilder("SELECT MIN(");
		builder.append("strokes._id").append(") FROM ");
		builder.append("strokes").append(" where ");
		builder.append("strokes.dots").append(" IS Null");

		SQLiteStatement statement = db.compileStatement(builder.toString());
		try {
			return (int) statement.simpleQueryForLong();
		} finally {
			statement.close();
		}
	}

	/**
	 * Rebuilds the dots blob for each stroke in (nLowID, nHighID] by appending, in stroke_id
	 * order, the data blobs of its rows in the dots table. It also takes the stroke's end time
	 * from the last 8 bytes of the final blob.
	 */
	private static void update(SQLiteDatabase db, IDatabaseUpdateProgress listener, int nLowID, int nHighID) {
		// nLowID를 가진 요소는 빠짐 그이후 nHighID를 가진 요소까지 포함

		long ts = System.currentTimeMillis();

		Cursor c = null;

		LongSparseArray<ContentValues> updateList = new LongSparseArray<>();

		int sizelimit = 16;
		ByteArrayOutputStream bs = new ByteArrayOutputStream(sizelimit);

		long tempStrokeId = -1;

		byte[] buf = null;

		try {

			// Sorting by stroke_id keeps each stroke's rows together, so a change of id marks the
			// end of the previous stroke.
			c = db.query("dots", null, "stroke_id" + " > " + nLowID + " and "
					+ "stroke_id" + " <= " + nHighID, null, null, null, "stroke_id");

			if (c != null) {

				while (c.moveToNext()) {

					long stroke_id = c.getLong(c.getColumnIndexOrThrow("stroke_id"));

					// 스트로크가 바뀜
					if (tempStrokeId != stroke_id) {

						// 1. 기존 바이트충분하면 읽음
						if (bs.size() >= sizelimit) {
							// Only a buffer of at least 16 bytes is saved as a stroke's dots.
							byte[] allBytes = bs.toByteArray();

							// 마지막 점 데이터의 끝 8바이트가 종료 시간
							long end;
							final int len = buf.length;
							// buf still holds the previous stroke's last blob, because this runs
							// before the current row is read. ByteBuffer reads the 8 bytes as a
							// big-endian long.
							end = ByteBuffer.wrap(buf, len - 8, 8).getLong();

							ContentValues values = new ContentValues();
							values.put("dots", allBytes);
							values.put("end", end);
							putStroke(db, updateList, tempStrokeId, values);

							try {
								bs.flush();
								// Clears the buffer so the next stroke starts empty.
								bs.reset();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}

						// 2. 초기화
						tempStrokeId = stroke_id;
					}

					// 3. 바이트정보 더함
					if (stroke_id > 0) {
						// Rows whose stroke_id is 0 or below are not appended.
						buf = c.getBlob(c.getColumnIndexOrThrow("data"));
						bs.write(buf, 0, buf.length);
					}
				}

				// 마지막 스트로크의 점 데이터도 저장
				if (bs.size() >= sizelimit) {
					ContentValues values = new ContentValues();
					values.put("dots", bs.toByteArray());
					// The loop only saves a stroke when the id changes, so the final stroke is
					// handled here with the same 16-byte threshold.
					values.put("end", ByteBuffer.wrap(buf, buf.length - 8, 8).getLong());
					putStroke(db, updateList, tempStrokeId, values);
				}
			}

		} finally {
			if (c != null)
				c.close();
		}

		// Forced, so the strokes still pending are written even when there are 10000 or fewer.
		flushStroke(db, updateList, true);

	}

	/**
	 * Without force, this writes only once more than 10000 updates are pending, and all of them
	 * are applied in a single transaction.
	 */
	private static void flushStroke(SQLiteDatabase db, LongSparseArray<ContentValues> updatedList, boolean force) {

		int size = updatedList.size();
		if (size <= 0 || (size <= 10000 && !force)) {
			return;
		}

		db.beginTransaction();
		try {
			for (int i = 0; i < size; i++) {
				db.update("strokes", updatedList.valueAt(i), "_id" + "=" + updatedList.keyAt(i),
						null);
			}
			db.setTransactionSuccessful();
			// Cleared only after every update succeeds, so pending values remain if an update
			// throws.
			updatedList.clear();

		} finally {
			db.endTransaction();
		}
	}

	private static void putStroke(SQLiteDatabase db, LongSparseArray<ContentValues> updatedList, long strokeId,
			ContentValues values) {
		// Keyed by stroke id, so a second put for the same id replaces the earlier values.
		updatedList.put(strokeId, values);
		flushStroke(db, updatedList, false);
	}

	public static void updateDatabaseUnder107(Context context, SQLiteDatabase db, IDatabaseUpdateProgress listener) {
		NLog.d("[DatabaseUpdates] updateDatabaseUnder107 start");
		AudioConverter converter = new AudioConverter();
		// The converter runs before the path rewrite and receives the same listener. For example,
		// a stored path memo.PCM becomes memo.wav.
		converter.doConvert(context, listener);
		// Matches the extension case-insensitively, and only the last four characters of the
		// stored path are replaced.
		db.execSQL("UPDATE voice_memos SET path = substr(path, 1, length(path)-4) || \".wav\" "
				+ " WHERE length(path) > 0 AND lower(substr(path, length(path)-3, 4)) = \".pcm\"");
		NLog.d("[DatabaseUpdates] updateDatabaseUnder107 complete");
	}
	
	public static void updateDatabaseUnder108(SQLiteDatabase db, IDatabaseUpdateProgress listener) {
		NLog.d("[DatabaseUpdates] updateDatabaseUnder108 start");
		Cursor cursor = null;
		
		try {
			// Selects only pages that reference another page.
			cursor = db.query("pages", null, "ref_page_id" + " > 0", null, null, null, null);
			if(cursor != null) {
				// 스트로크 복사 후 복사한 페이지에 대해서는 ref_page_id 필드를 0으로 초기화해준다.
				ArrayList<Long> pageIds = new ArrayList<Long>();
				int pageIdIndex = cursor.getColumnIndexOrThrow("_id");
				int refPageIdIndex = cursor.getColumnIndexOrThrow("ref_page_id");
				int dateCopyColumnIndex = cursor.getColumnIndexOrThrow("date_copy");
				// 진행률 알려주기 위한 작업
				long pageId, refPageId, dateCopy;
				// Progress starts at 0/total and rises by one per page. When no page matches, the
				// listener is never called.
				int total = cursor.getCount();
				int currentProgress = 0;
				if(total > 0) {
					listener.onProgress(0, total);
				}
				// 스트로크 복사 작업
				while(cursor.moveToNext()) {
					pageId = cursor.getLong(pageIdIndex);
					refPageId = cursor.getLong(refPageIdIndex);
					// The INSERT binds pageId as the new page_id and copies the strokes of
					// refPageId that ended before the page's date_copy.
					dateCopy = cursor.getLong(dateCopyColumnIndex);
					// 복사 시점 이전에 끝난 스트로크만 복사
					db.execSQL("INSERT INTO strokes(color, thickness, start, page_id, end, dots) "
							+ " SELECT color, thickness, start, ? as page_id, end, dots FROM strokes"
							+ " WHERE page_id = ? AND end < ?", new Long[]{pageId, refPageId, dateCopy});
					pageIds.add(pageId);
					listener.onProgress(++currentProgress, total);
				}
				if(pageIds.size() > 0) {
					ContentValues values = new ContentValues();
					values.put("ref_page_id", 0);
					// A single update resets ref_page_id for all copied pages, so a later run will
					// not copy their strokes again.
					db.update("pages", values, "_id" + " IN (" + NoteStore.makeWhereInPlaceHolders(pageIds.toArray(new Long[pageIds.size()])) + ")" , null);
				}
			}
		} finally {
			if(cursor != null)
				cursor.close();
		}
		
		NLog.d("[DatabaseUpdates] updateDatabaseUnder108 complete");
	}

	/**
	 * The return value of onProgress is not read by any caller in this class.
	 */
	public interface IDatabaseUpdateProgress {
		/**
		 * DB 업데이트 진행률을 알려 줌
		 *
		 * @param progress - 작업이 진행된 정도
		 * @param total    - 전체 작업 수
		 */
		boolean onProgress(int progress, int total);
	}
}
