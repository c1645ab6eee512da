/*
 * Defines the SQLite schema of the note store as SQL string constants and applies it through the
 * SQLiteOpenHelper callbacks. The schema covers notebooks, pages, strokes, page text, tags,
 * history, voice memos, pens, logs, transcribed words and autosave records. onCreate runs every
 * CREATE statement, and because each uses IF NOT EXISTS, onUpgrade reuses it. onUpgrade first
 * drops indices, triggers and views, then adds columns or drops tables depending on the stored
 * version, calls onCreate to rebuild whatever is absent, and finally drops objects the schema no
 * longer defines. Cleanup lives mostly in triggers, so deleting a notebook cascades to its pages
 * and autosave rows, and from each page to its strokes (unless ref_page_id is set), contents,
 * voice memos and tag links.
 */
package kr.dravevel.neonote.provider;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import kr.dravevel.sdk.util.NLog;

public class NoteSQLiteHelper extends SQLiteOpenHelper {
	// database version
	public final static int DATABASE_VERSION = 124;
	public final static int AUTOSAVE_DATABASE_MIGRATION_VERSION = 124;
	private Context mContext;
	
	// database name
	public static String DATABASE_NAME = "neonote_database.db";

	/**
	 * Opens DATABASE_NAME at DATABASE_VERSION with the default cursor factory; SQLiteOpenHelper
	 * defers onCreate or onUpgrade until a database is first requested, and calls onUpgrade when
	 * the stored version is lower than DATABASE_VERSION.
	 */
	public NoteSQLiteHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		mContext = context;
		NLog.d("[NoteSQLiteHelper]");
	}

	/**
	 * Lets the caller pick the file name, cursor factory and target version, so the same schema
	 * can be opened under another name or version; unlike the default constructor it logs nothing.
	 */
	public NoteSQLiteHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
		mContext = context;
	}

	/**
	 * Date columns default to 0, and the insert triggers treat 0 as unset and replace it with the
	 * current time in milliseconds, so callers may omit them. seal_activated defaults to 1;
	 * onUpgrade archives notebooks whose value is 0.
	 */
	private static final String CREATE_TABLE_NOTEBOOKS = "CREATE TABLE IF NOT EXISTS notebooks(" + "_id integer primary key autoincrement,"
			+ "_type integer not null," + "_name text default 'notebook'," + "date_created integer default 0,"
			+ "date_modified integer default 0," + "date_archived integer default 0," + "cover text,"
			+ "seal_activated integer default 1," + "temporary integer default 0," + "en_note_guid text,"
			+ "en_note_sync integer default 0,"
			+ "onenote_note_id text,"
			+ "onenote_note_sync integer default 0"  // 是否上传到One Note，以及是不是已经更新
			+ ")";
	/**
	 * Each page belongs to a notebook through notebook_id. ref_page_id defaults to 0, and
	 * page_cleanup deletes a page's strokes only while it is 0, so deleting a page with a non-zero
	 * ref_page_id leaves strokes under its id in place.
	 */
	private static final String CREATE_TABLE_PAGES = "CREATE TABLE IF NOT EXISTS pages(" + "_id integer primary key autoincrement,"
			+ "page_number integer not null," + "date_copy integer default 0," + "date_edit integer default 0," + "date_di_update integer default 0,"
			+ "date_autosave_update integer default 0," + "date_autosave_google_update integer default 0," + "notebook_type integer not null,"
			+ "notebook_id integer not null," + "ref_page_id integer default 0,"
			+ "autosave_google_guid text," + "en_page_guid text, "
			+ "en_page_sync integer default 0, " + "en_hashtag text, "
			+ "onenote_page_id text,"
			+ "onenote_page_sync integer default 0,"
			+ "foreign key(notebook_id) references notebooks(_id)" + ")";
	// table strokes
	private static final String CREATE_TABLE_STROKES = "CREATE TABLE IF NOT EXISTS strokes(" + "_id integer primary key autoincrement,"
			+ "color integer default 0," + "thickness integer default 1," + "start integer not null," + "page_id integer not null," + "end integer not null,"
			+ // stroke의 끝 인식 시간
			"dots blob, " + "type integer default 0," + "foreign key(page_id) references pages(_id)" + ")";

	/**
	 * UNIQUE(page_id) keeps at most one text row per page; a second plain insert for the same page
	 * fails with a constraint error, so changing a page's text needs an update or a replacing
	 * insert.
	 */
	private static final String CREATE_TABLE_PAGE_CONTENTS = "CREATE TABLE IF NOT EXISTS page_contents(" + "_id integer primary key autoincrement,"
			+ "contents text default ''," + "contents_word text default ''," + "language text default ''," + "uptime integer not null default 0,"
			+ "page_id integer not null,"
			+ "UNIQUE(page_id), " + "foreign key (page_id) references pages(_id)" + ")";

	/**
	 * Each row ties a candidate word to its bounds and the ids of the strokes it came from, both
	 * kept as text, and to the page it is on.
	 */
	private static final String CREATE_TRANSCRIBE_WORD_INFO = "CREATE TABLE IF NOT EXISTS transcribe_word(" + "_id integer primary key autoincrement,"
			+ "candidate text ," + "bounds text ," + "stroke_ids text ," + "page_id integer not null,"
			+ "foreign key (page_id) references pages(_id)" + ")";

	/**
	 * Titles are unique, so one tag text maps to one row; tag_cleanup removes a tag once its last
	 * page_tag_map link is deleted.
	 */
	private static final String CREATE_TABLE_TAGS = "CREATE TABLE IF NOT EXISTS tags(" + "_id integer primary key autoincrement, "
			+ "_title text unique not null" + ")";
	/**
	 * The composite primary key forbids linking the same tag to the same page twice.
	 */
	private static final String CREATE_TABLE_PAGE_TAG_MAP = "CREATE TABLE IF NOT EXISTS page_tag_map(" + "page_id integer not null,"
			+ "tag_id integer not null," + "foreign key (tag_id) references tags(_id),"
			+ // tag_id
			"foreign key (page_id) references pages(_id)," + // page_id
			"primary key(page_id, tag_id)" + ")";
	/**
	 * timestamp defaults to the insert time in Unix seconds, not milliseconds like the notebook
	 * dates, which is why the views convert it with 'unixepoch'. activity is a code that
	 * history_daily_summary_view splits into counts for values 0 through 5.
	 */
	private static final String CREATE_TABLE_HISTORY = "CREATE TABLE IF NOT EXISTS history(" + "_id integer primary key autoincrement,"
			+ "timestamp integer not null default (strftime('%s', 'now')),"
			+ "activity integer not null," + "notebook_name text not null,"
			+ "pages text default ''," + "extra text default ''," + "location text default '',"
			+ "page_id integer default 0," + "notebook_id integer default 0"
			+ ")";
	/**
	 * Only the file path is kept; deleting a row fires voice_memo_cleanup, which passes that path
	 * to _DELETE_FILE.
	 */
	private static final String CREATE_TABLE_VOICEMEMO = "CREATE TABLE IF NOT EXISTS voice_memos(" + "_id integer primary key autoincrement,"
			+ "path text not null," + "page_id integer not null," + "foreign key(page_id) references pages(_id)" + ")";

	/**
	 * protocol_version is declared without a type, so SQLite gives it no type affinity here;
	 * onUpgrade adds the same column to older pens tables as INTEGER.
	 */
	private static final String CREATE_TABLE_PEN = "CREATE TABLE IF NOT EXISTS pens(" + "_id integer primary key autoincrement,"
			+ "address text ," + "pen_name text ," + "pen_model_name text ," + "pen_color_index integer default -1 ,"
			+ "pen_size integer default 1 ," + "pen_color_history text ," + "pen_password text default ''," + "time integer default 0 ,"
			+ "protocol_version default 1" + ")";

	/**
	 * One row per stroke with transfer and image counters defaulting to -1; the table has no
	 * primary key, and onUpgrade drops it for versions below 120 so onCreate rebuilds it empty.
	 */
	private static final String CREATE_TABLE_STROKES2 = "CREATE TABLE IF NOT EXISTS strokes2(" + "stroke_id integer not null,"
			+ "transfer_type integer default 0,"
			+ "dot_count integer default -1,"
			+ "total_image_count integer default -1,"
			+ "process_image_count integer default -1,"
			+ "success_image_count integer default -1,"
			+ "send_image_count integer default -1,"
			+ "foreign key(stroke_id) references stroke(_id)" + ")";

	/**
	 * Rows of per-dot pen measurements; like strokes2, it is dropped for versions below 120 and
	 * recreated empty, so its stored rows are lost on that upgrade.
	 */
	private static final String CREATE_TABLE_LOG = "CREATE TABLE IF NOT EXISTS log(" + "_id integer primary key autoincrement ,"
			+ "time_pen integer not null default 0 ,"
			+ "type integer ,"
			+ "section integer ,"
			+ "owner integer ,"
			+ "book integer ,"
			+ "page integer ,"
			+ "x integer default 0 ,"
			+ "y integer default 0 ,"
			+ "fx integer default 0 ,"
			+ "fy integer default 0 ,"
			+ "force integer default 0 ,"
			+ "time integer default 0 ,"
			+ "image_brightness integer default 0 ,"
			+ "time_exposure integer default 0 ,"
			+ "time_ndac_process integer default 0 ,"
			+ "lable_count integer default 0 ,"
			+ "error_code_ndac integer default 0 ,"
			+ "class_type integer default 0 ,"
			+ "error_count_ndac integer default 0 ,"
			+ "extra text " + ")";

	/**
	 * Has no foreign keys; notebook_pages_cleanup and notebook_modified_by_page_delete delete
	 * matching rows through notebook_db_id and page_db_id.
	 */
	private static final String CREATE_TABLE_AUTOSAVE = "CREATE TABLE IF NOT EXISTS autosave(" + "_id integer primary key autoincrement,"
			+ "notebook_db_id integer ,"
			+ "page_db_id integer ,"
			+ "user_name text ,"
			+ "save_uid text ,"
			+ "save_hashtag text ,"
			+ "save_type integer ,"
			+ "save_time integer " + ")";

	/**
	 * Exposes every history column plus _date and _time strings in local time, derived from the
	 * Unix-seconds timestamp.
	 */
	private static final String CREATE_VIEW_HISTORY = "CREATE VIEW IF NOT EXISTS history_view AS "
			+ "SELECT *,date(timestamp, 'unixepoch', 'localtime') as _date,time(timestamp, 'unixepoch', 'localtime') as _time FROM history";

	/**
	 * One row per local calendar day. count() skips NULL, so each CASE counts only its activity
	 * code; location_count counts distinct non-empty locations. Example: three rows on one day
	 * with activities 3, 3, 5 and locations 'a', 'a', '' give write_count 2, reservation_count 1
	 * and location_count 1.
	 */
	private static final String CREATE_VIEW_HISTORY_DAILY_SUMMARY = "CREATE VIEW IF NOT EXISTS history_daily_summary_view AS "
			+ "SELECT date(timestamp, 'unixepoch', 'localtime') AS _date, "
			+ "strftime('%Y-%m', timestamp, 'unixepoch', 'localtime') AS year_month, "
			+ "cast(strftime('%d', timestamp, 'unixepoch', 'localtime') as int) AS day_of_month, "
			+ "count(CASE activity WHEN 0 THEN 1 END) AS share_count, "
			+ "count(CASE activity WHEN 1 THEN 1 END) AS mail_count, "
			+ "count(CASE activity WHEN 2 THEN 1 END) AS record_count, "
			+ "count(CASE activity WHEN 3 THEN 1 END) AS write_count, "
			+ "count(CASE activity WHEN 4 THEN 1 END) AS write_schedule_count, "
			+ "count(CASE activity WHEN 5 THEN 1 END) AS reservation_count, "
			+ "count(distinct CASE WHEN LENGTH(location) > 0 THEN location END) AS location_count "
			+ "FROM history GROUP BY date(timestamp, 'unixepoch', 'localtime')";

	/**
	 * Groups history by local day like the summary view, returning year, month and day as
	 * integers. rowid is a bare column in an aggregate, so SQLite takes it from one of that day's
	 * rows, giving each day an _id.
	 */
	private static final String CREATE_VIEW_HISTORY_DAILY = "CREATE VIEW IF NOT EXISTS history_daily_view AS "
			+ "SELECT rowid as _id,cast(strftime('%Y', timestamp, 'unixepoch', 'localtime') as int) as year,"
			+ "cast(strftime('%m', timestamp, 'unixepoch', 'localtime') as int) as month,"
			+ "cast(strftime('%d', timestamp, 'unixepoch', 'localtime') as int) as day_of_month,"
			+ "count(_id) as activity_count, "
			+ "count(CASE activity WHEN 5 THEN 1 END) AS reservation_count "
			+ "FROM history GROUP BY date(timestamp, 'unixepoch', 'localtime')";

	// trigger fired when a notebook is inserted; fills in the creation time.
	private static final String CREATE_TRIGGER_NOTEBOOK_CREATE_TIME_ENSURE =
			"CREATE TRIGGER IF NOT EXISTS notebook_create_time_ensure AFTER INSERT ON notebooks " + "FOR EACH ROW WHEN (NEW._id > 0 AND NEW.date_created = 0)" + "BEGIN "
					+ "UPDATE notebooks set date_created=(strftime('%s','now')||substr(replace(strftime('%f','now'),'.',''),3,3)) where _id = NEW._id; " + "END";
	// trigger fired when a notebook is inserted; fills in the modification time.
	private static final String CREATE_TRIGGER_NOTEBOOK_MODIFIED_TIME_ENSURE =
			"CREATE TRIGGER IF NOT EXISTS notebook_modified_time_ensure AFTER INSERT ON notebooks " + "FOR EACH ROW WHEN (NEW._id > 0 AND NEW.date_modified = 0)"
					+ "BEGIN "
					+ "UPDATE notebooks set date_modified=(strftime('%s','now')||substr(replace(strftime('%f','now'),'.',''),3,3)) where _id = NEW._id; " + "END";

	/**
	 * Removes a deleted notebook's pages and autosave rows; each page deletion in turn fires the
	 * page triggers, which clear that page's strokes, contents, memos, tag links and autosave
	 * rows.
	 */
	private static final String CREATE_TRIGGER_NOTEBOOK_PAGES_CLEANUP = "CREATE TRIGGER IF NOT EXISTS notebook_pages_cleanup AFTER DELETE ON notebooks " +
			"FOR EACH ROW BEGIN " +
			"DELETE FROM pages where notebook_id = OLD._id;" +
			"DELETE FROM autosave where notebook_db_id = OLD._id;" +
			"END";
	// triggers fired when a page is deleted or a page is inserted.
	private static final String CREATE_TRIGGER_NOTEBOOK_MODIFIED_BY_PAGE_INSERT =
			"CREATE TRIGGER IF NOT EXISTS notebook_modified_by_page_insert AFTER INSERT ON pages FOR EACH ROW " + "BEGIN " + "UPDATE notebooks set date_modified="
					+ "(strftime('%s','now')||substr(replace(strftime('%f','now'),'.',''),3,3)) where _id = NEW.notebook_id; " + "END";
	/**
	 * Fires only for pages with notebook_id > 0, then bumps that notebook's date_modified and
	 * removes the page's autosave rows. The time is built as milliseconds in text: strftime('%s')
	 * gives whole seconds, strftime('%f') gives seconds with a fraction such as '07.345', removing
	 * the dot gives '07345', and substr(...,3,3) keeps '345', so 1000 seconds becomes '1000345',
	 * stored as an integer through column affinity.
	 */
	private static final String CREATE_TRIGGER_NOTEBOOK_MODIFIED_BY_PAGE_DELETE =
			"CREATE TRIGGER IF NOT EXISTS notebook_modified_by_page_delete AFTER DELETE ON pages " + "FOR EACH ROW WHEN (OLD.notebook_id > 0) BEGIN "
					+ "UPDATE notebooks set date_modified=(strftime('%s','now')||substr(replace(strftime('%f','now'),'.',''),3,3)) where _id = OLD.notebook_id; " +
					"DELETE FROM autosave where page_db_id = OLD._id;" +
					"END";

	// trigger fired when a page is deleted.
	private static final String CREATE_TRIGGER_PAGE_CLEANUP = "CREATE TRIGGER IF NOT EXISTS page_cleanup AFTER DELETE ON pages " + "FOR EACH ROW BEGIN "
			+ "DELETE FROM strokes WHERE OLD.ref_page_id = 0 AND page_id = OLD._id; "
			+ "DELETE FROM page_contents WHERE page_id = OLD._id; " + "DELETE FROM voice_memos WHERE page_id = OLD._id; "
			+ "DELETE FROM page_tag_map WHERE page_id = OLD._id; " + "END";
	// trigger fired when a page_tag_map item is deleted.
	private static final String CREATE_TRIGGER_TAG_CLEANUP = "CREATE TRIGGER IF NOT EXISTS tag_cleanup AFTER DELETE ON page_tag_map " + "FOR EACH ROW WHEN "
			+ "((SELECT tag_id FROM page_tag_map WHERE tag_id=OLD.tag_id) is null) " + "BEGIN " + "DELETE FROM tags WHERE _id=OLD.tag_id; " + "END";
	/**
	 * Logs every page insert as activity 3, which history_daily_summary_view counts as
	 * write_count. notebook_name comes from a subquery and is declared not null, so inserting a
	 * page whose notebook_id matches no notebook aborts the page insert as well.
	 */
	private static final String CREATE_TRIGGER_HISTORY_PAGE_INSERT = "CREATE TRIGGER IF NOT EXISTS history_page_insert AFTER INSERT ON pages " + "FOR EACH ROW "
			+ "BEGIN " + "INSERT into history (activity, notebook_name, pages, notebook_id, page_id) values("
			+ "3, (select _name from notebooks where _id = NEW.notebook_id), NEW.page_number, NEW.notebook_id, NEW._id);" + "END";
	/**
	 * The body is a SELECT because a trigger body can run only SELECT, INSERT, UPDATE and DELETE;
	 * the SELECT serves to call _DELETE_FILE with the removed row's path.
	 */
	private static final String CREATE_TRIGGER_VOICE_MEMO_CLEANUP = "CREATE TRIGGER IF NOT EXISTS voice_memo_cleanup AFTER DELETE ON voice_memos " + "FOR EACH ROW "
			+ "BEGIN " + "SELECT _DELETE_FILE(old.path);" + "END";

	private static final String CREATE_TRIGGER_STROKE_CREATE_INVALID_PAGE_ID = "CREATE TRIGGER IF NOT EXISTS stroke_created_by_invalid_page_id "
			+ "BEFORE INSERT ON strokes " + "FOR EACH ROW " + "BEGIN "
			+ "SELECT raise(abort, 'invalid page id') WHERE NOT EXISTS (SELECT 1 FROM pages WHERE _id = NEW.page_id); " + "END";

	/**
	 * Serves lookups of a notebook's pages, including the delete by notebook_id in
	 * notebook_pages_cleanup.
	 */
	private static final String CREATE_INDEX_NOTEBOOK_PAGE = "CREATE INDEX IF NOT EXISTS notebook_page_idx ON pages(notebook_id)";
	/**
	 * Serves per-page stroke lookups, including the delete by page_id in page_cleanup.
	 */
	private static final String CREATE_INDEX_PAGE_STROKE = "CREATE INDEX IF NOT EXISTS page_stroke_idx ON strokes(page_id)";
	private static final String CREATE_INDEX_STROKE_START_TIME = "CREATE INDEX IF NOT EXISTS stroke_start_time_idx ON strokes(start)";

	/**
	 * Tables come before triggers because each trigger is attached to a table that must already
	 * exist. Every statement uses IF NOT EXISTS, so on an existing database this creates only what
	 * is missing and leaves data in place, which onUpgrade relies on.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		NLog.d("[NoteSQLiteHelper] onCreate");

		// create tables
		db.execSQL(CREATE_TABLE_NOTEBOOKS);
		db.execSQL(CREATE_TABLE_PAGES);
		db.execSQL(CREATE_TABLE_STROKES);
		db.execSQL(CREATE_TABLE_PAGE_CONTENTS);
		db.execSQL(CREATE_TABLE_TAGS);
		db.execSQL(CREATE_TABLE_PAGE_TAG_MAP);
		db.execSQL(CREATE_TABLE_HISTORY);
		db.execSQL(CREATE_TABLE_VOICEMEMO);

		// create views
		db.execSQL(CREATE_VIEW_HISTORY);
		db.execSQL(CREATE_VIEW_HISTORY_DAILY);
		db.execSQL(CREATE_VIEW_HISTORY_DAILY_SUMMARY);

		// create triggers
		db.execSQL(CREATE_TRIGGER_NOTEBOOK_CREATE_TIME_ENSURE);
		db.execSQL(CREATE_TRIGGER_NOTEBOOK_MODIFIED_TIME_ENSURE);
		db.execSQL(CREATE_TRIGGER_NOTEBOOK_PAGES_CLEANUP);
		db.execSQL(CREATE_TRIGGER_NOTEBOOK_MODIFIED_BY_PAGE_INSERT);
		db.execSQL(CREATE_TRIGGER_NOTEBOOK_MODIFIED_BY_PAGE_DELETE);
		db.execSQL(CREATE_TRIGGER_PAGE_CLEANUP);
		db.execSQL(CREATE_TRIGGER_TAG_CLEANUP);
		db.execSQL(CREATE_TRIGGER_HISTORY_PAGE_INSERT);
		db.execSQL(CREATE_TRIGGER_VOICE_MEMO_CLEANUP);
		db.execSQL(CREATE_TRIGGER_STROKE_CREATE_INVALID_PAGE_ID);

		// indices
		db.execSQL(CREATE_INDEX_NOTEBOOK_PAGE);
		db.execSQL(CREATE_INDEX_PAGE_STROKE);
		db.execSQL(CREATE_INDEX_STROKE_START_TIME);

		// pens, strokes2, log, transcribe_word and autosave have no views, triggers or indices
		// attached to them.
		db.execSQL(CREATE_TABLE_PEN);
		db.execSQL(CREATE_TABLE_STROKES2);

		db.execSQL(CREATE_TABLE_LOG);

		db.execSQL(CREATE_TRANSCRIBE_WORD_INFO);

		db.execSQL(CREATE_TABLE_AUTOSAVE);

	}

	/**
	 * Every block below tests oldVersion alone, so a database runs all blocks whose threshold it
	 * is under: oldVersion 111 runs the 123, 120, 117, 115, 114, 113 and 112 blocks and skips 110
	 * and below. SQLiteOpenHelper runs this inside a transaction, so a failing statement rolls
	 * back the whole upgrade.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		NLog.d("[NoteSQLiteHelper] onUpgrade oldVersion=" + oldVersion + ",newVersion=" + newVersion);
		// drop views and triggers first
		// drop indices
		db.execSQL("DROP INDEX IF EXISTS stroke_start_time_idx");
		// Indices, triggers and views are dropped before any table change so that onCreate
		// rebuilds them from the current definitions; IF EXISTS keeps each drop from failing when
		// the object was never created.
		db.execSQL("DROP INDEX IF EXISTS page_stroke_idx");
		db.execSQL("DROP INDEX IF EXISTS notebook_page_idx");
				
		// drop triggers
		db.execSQL("DROP TRIGGER IF EXISTS stroke_created_by_invalid_page_id");		
		db.execSQL("DROP TRIGGER IF EXISTS history_page_insert");
		db.execSQL("DROP TRIGGER IF EXISTS tag_cleanup");
		db.execSQL("DROP TRIGGER IF EXISTS notebook_create_time_ensure");
		db.execSQL("DROP TRIGGER IF EXISTS notebook_modified_time_ensure");
		db.execSQL("DROP TRIGGER IF EXISTS notebook_pages_cleanup");
		db.execSQL("DROP TRIGGER IF EXISTS page_cleanup");
		db.execSQL("DROP TRIGGER IF EXISTS notebook_modified_by_page_insert");
		db.execSQL("DROP TRIGGER IF EXISTS notebook_modified_by_page_delete");
		// This class has no CREATE statement for notebook_modified_by_page_update, so after an
		// upgrade that trigger stays removed.
		db.execSQL("DROP TRIGGER IF EXISTS notebook_modified_by_page_update");
		db.execSQL("DROP TRIGGER IF EXISTS voice_memo_cleanup");

		// drop views
		db.execSQL("DROP VIEW IF EXISTS history_view");
		db.execSQL("DROP VIEW IF EXISTS history_daily_view");
		db.execSQL("DROP VIEW IF EXISTS history_daily_summary_view");

		NLog.d("onUpgrade oldVersion=" + oldVersion + ",newVersion=" + newVersion);

        // Each column addition checks sqlite_master first because ALTER TABLE ADD on a missing
        // table throws; when the table is absent, onCreate later creates it with the column
        // already in its definition.
        if (oldVersion < 123) {
            Cursor c = db.rawQuery("SELECT DISTINCT tbl_name from sqlite_master where tbl_name = 'page_contents'", null);
            if (c != null) {
                if (c.getCount() > 0) {
                    // 예전 버젼에서 존재하지 않는 새로운 필드, contents_word 추가
                    NLog.d("onUpgrade page_contents=" + c.getCount());
                    // For versions below 98 this column is discarded anyway, since page_contents
                    // is dropped further down and rebuilt by onCreate.
                    db.execSQL("ALTER TABLE page_contents ADD contents_word text default ''");
                }
                c.close();
            }
        }

		if(oldVersion < 120) {
			// Dropped so onCreate rebuilds log and strokes2 with their current columns.
			db.execSQL("DROP TABLE IF EXISTS log");
			db.execSQL("DROP TABLE IF EXISTS strokes2");
		}

		if (oldVersion < 117) {
			Cursor c = db.rawQuery("SELECT DISTINCT tbl_name from sqlite_master where tbl_name = 'pens'", null);
			if (c != null) {
				if (c.getCount() > 0) {
					// Version 117이전에서는 새로운 필드, protocol_version 이 추가 되었
					db.execSQL("ALTER TABLE pens ADD protocol_version INTEGER default 1");
				}
				c.close();
			}
		}

		if (oldVersion < 115) {
			Cursor c = db.rawQuery("SELECT DISTINCT tbl_name from sqlite_master where tbl_name = 'pages'", null);
			if (c != null) {
				if (c.getCount() > 0) {
					// Version 115이전에서는 새로운 필드, autosave_google_guid 에 추가 되었
					db.execSQL("ALTER TABLE pages ADD autosave_google_guid text");
				}
				c.close();
			}
		}

		if (oldVersion < 114) {
			Cursor c = db.rawQuery("SELECT DISTINCT tbl_name from sqlite_master where tbl_name = 'notebooks'", null);
			if (c != null) {
				if (c.getCount() > 0) {
					// Version 114 이전에서는 새로운 필드, onenote_note_id, onenote_note_sync 에 추가 되었
					db.execSQL("ALTER TABLE notebooks ADD onenote_note_id text");
					db.execSQL("ALTER TABLE notebooks ADD onenote_note_sync INTEGER default 0");
				}
				c.close();
			}
			// pages is checked on its own, so its three columns are added whenever pages exists,
			// whether or not notebooks did.
			Cursor c1 = db.rawQuery("SELECT DISTINCT tbl_name from sqlite_master where tbl_name = 'pages'", null);
			if (c1 != null) {
				if (c1.getCount() > 0) {
					// Version 114 이전에서는 새로운 필드, onenote_page_id, onenote_page_sync, date_autosave_google_update 에 추가 되었
					db.execSQL("ALTER TABLE pages ADD onenote_page_id text");
					db.execSQL("ALTER TABLE pages ADD onenote_page_sync INTEGER default 0");
					db.execSQL("ALTER TABLE pages ADD date_autosave_google_update INTEGER default 0");
				}
				c1.close();
			}
		}

		if (oldVersion < 113) {
			Cursor c = db.rawQuery("SELECT DISTINCT tbl_name from sqlite_master where tbl_name = 'pages'", null);
			if (c != null) {
				if (c.getCount() > 0) {
					// Version 113 이전에서는 새로운 필드, date_autosave_update 에 추가 되었
					db.execSQL("ALTER TABLE pages ADD date_autosave_update INTEGER default 0");
				}
				c.close();
			}
		}

		if (oldVersion < 112) {
			Cursor c = db.rawQuery("SELECT DISTINCT tbl_name from sqlite_master where tbl_name = 'pages'", null);
			if (c != null) {
				if (c.getCount() > 0) {
					// Version 112 이전에서는 새로운 필드, date_di_update 에 추가 되었
					db.execSQL("ALTER TABLE pages ADD date_di_update INTEGER default 0");
				}
				c.close();
			}
		}

		if (oldVersion < 110) {
			Cursor c = db.rawQuery("SELECT DISTINCT tbl_name from sqlite_master where tbl_name = 'pages'", null);
			if (c != null) {
				if (c.getCount() > 0) {
					// Version 110 이전에서는 새로운 필드, date_edit 에 추가 되었
					db.execSQL("ALTER TABLE pages ADD date_edit INTEGER default 0");
				}
				c.close();
			}

			// Existing strokes get type 0 from the default.
			Cursor s = db.rawQuery("SELECT DISTINCT tbl_name from sqlite_master where tbl_name = 'strokes'", null);
			if (s != null) {
				if (s.getCount() > 0) {
					db.execSQL("ALTER TABLE strokes ADD type INTEGER default 0");
				}
				s.close();
			}
		}

		if (oldVersion < 106) {
			Cursor s = db.rawQuery("SELECT DISTINCT tbl_name from sqlite_master where tbl_name = 'strokes'", null);
			if (s != null) {
				if (s.getCount() > 0) {
					// Version 106 이전에서는 새로운 필드, end 와 dots blob 이 추가 되었
					db.execSQL("ALTER TABLE strokes ADD end INTEGER");
					// end is added without a default, so strokes that existed before the upgrade
					// hold NULL there, while tables made by onCreate declare it not null.
					db.execSQL("ALTER TABLE strokes ADD dots BLOB");
				}
				s.close();
			}
		}

		if (oldVersion < 98) {
			// page_contents from versions below 98 is discarded rather than migrated; onCreate
			// recreates it empty.
			db.execSQL("DROP TABLE IF EXISTS page_contents");
		}

		// Version 97 이전 버전의 테이블은 모두 지움
		if (oldVersion < 97) {
			// Below 97 the core tables, plus a dots table, are dropped and rebuilt empty by
			// onCreate, so all notes kept in that form are lost.
			db.execSQL("DROP TABLE IF EXISTS voice_memos");
			db.execSQL("DROP TABLE IF EXISTS tags");
			db.execSQL("DROP TABLE IF EXISTS page_tag_map");
			db.execSQL("DROP TABLE IF EXISTS history");
			db.execSQL("DROP TABLE IF EXISTS dots");
			db.execSQL("DROP TABLE IF EXISTS strokes");
			db.execSQL("DROP TABLE IF EXISTS pages");
			db.execSQL("DROP TABLE IF EXISTS notebooks");
		}
		
		// The lower bound matters: below 97 the notebooks table was just dropped, so this UPDATE
		// would fail. Notebooks with seal_activated 0 and no archive time get the current time in
		// milliseconds, matching the millisecond dates the triggers write.
		if( oldVersion < 104 && oldVersion >= 97 ) {
			// any notebook with zero as seal_activated 
			// archive it automatically	
			db.execSQL("UPDATE notebooks set date_archived = " + System.currentTimeMillis() + " WHERE seal_activated=0 AND date_archived=0");
		}

		// re-create tables, views and triggers
		onCreate(db);

		// remove obsolete objects
		// dots are moved into strokes.
		db.execSQL("DROP INDEX IF EXISTS stroke_dot_idx");

		// obsolete triggers
		db.execSQL("DROP TRIGGER IF EXISTS stroke_dots_cleanup");
		// These drops come after onCreate because it never recreates these triggers, so removing
		// them last leaves them absent.
		db.execSQL("DROP TRIGGER IF EXISTS mark_disabled_page");
		db.execSQL("DROP TRIGGER IF EXISTS disabled_page_cleanup");

		// these views are not used anymore.
		db.execSQL("DROP VIEW IF EXISTS tags_view");
		// Views no statement here creates; dropping them removes them for good.
		db.execSQL("DROP VIEW IF EXISTS page_contents_view");
		db.execSQL("DROP VIEW IF EXISTS pages_simple_view");
		db.execSQL("DROP VIEW IF EXISTS notebooks_view");
		db.execSQL("DROP VIEW IF EXISTS pages_view");
		db.execSQL("DROP VIEW IF EXISTS strokes_page_view");
		db.execSQL("DROP VIEW IF EXISTS dots_view");

	}
}
